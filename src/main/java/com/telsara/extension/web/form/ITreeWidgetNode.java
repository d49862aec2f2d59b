/*
 * Describes one tree node: an id, display text and URL, child nodes added with or without an id, a
 * link to its parent, and two untyped data slots for the caller's own objects.
 */
package com.telsara.extension.web.form;

/**
 * Tree Node Data
 */
public interface ITreeWidgetNode
{
	String	getID();

	String	getText();

	String	getURL();

	void	setID	( String id );

	void	setText	( String text );

	void	setURL	( String url );

	void	addNode	( ITreeWidgetNode node );

	void	addNode	( String id, ITreeWidgetNode node );

	int	getNodeCount();

	ITreeWidgetNode	getParent();

	void	setData1	( Object data );

	void	setData2	( Object data );

	Object	getData1();

	Object	getData2();
}
