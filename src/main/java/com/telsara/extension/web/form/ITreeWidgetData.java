/*
 * Describes the data model behind a tree widget: it creates nodes, adds and removes them by id,
 * counts them, keeps one selected node, and finds a node by id or by a path resolved against a UI
 * extension container.
 */
package com.telsara.extension.web.form;

import com.telsara.extension.web.IWebUIExtensionContainer;

/**
 * Tree Widget Data
 */
public interface ITreeWidgetData
{

	ITreeWidgetNode	createNode();

	ITreeWidgetNode	createNode	( String url );

	void	addNode	( ITreeWidgetNode node );

	void	addNode	( String id, ITreeWidgetNode node );

	void	removeNode	( String id );

	int	getNodeCount();

	ITreeWidgetNode	setSelectedNode	( String id );

	ITreeWidgetNode	getSelectedNode();

	ITreeWidgetNode	findNode	( String id );

	ITreeWidgetNode	resolvePath	( IWebUIExtensionContainer	container, String path );
}
