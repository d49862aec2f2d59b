/*
 * Adds to IWidget a binding to a named field, a switch for drawing tree lines, and the names of
 * the node toggle and click events.
 */
package com.telsara.extension.web.form;

/**
 * Tree widget.
 */
public interface ITreeWidget
	extends	IWidget
{
	String	NODE_TOGGLE_EVENT	=	"_toggle";

	String	NODE_CLICK_EVENT	=	"_click";

	void	bindValueOf	( String fieldName );

	void	drawTreeLines	( boolean yesno );
}
