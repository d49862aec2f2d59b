/*
 * Adds drag and drop to the tree widget. The drag modes make DRAGDROP_ALL equal to DRAGDROP_FROM |
 * DRAGDROP_TO (1 | 2 = 3), and there is a drop event name and three insert positions for a dropped
 * node.
 */
package com.telsara.extension.web.form;

/**
 * Tree widget with drag and drop support.
 */
public interface ITreeWidget2
	extends	ITreeWidget
{
	int	DRAGDROP_NONE	=	0;

	int	DRAGDROP_FROM	=	1;

	int	DRAGDROP_TO		=	2;

	int	DRAGDROP_ALL	=	3;

	String	DROP_EVENT	=	"_drop";

	int		INSERT_BEFORE	=	1;

	int		INSERT_CHILD	=	2;

	int		INSERT_AFTER	=	3;

	void	setDragAndDrop	( int	drag );

	void	sendEventOnParentClick	( boolean yesno );

	void	setSubmitOnDrop	( boolean yesno );
}
