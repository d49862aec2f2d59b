package com.telsara.extension.web.form;

/**
	Base interface for a Web UI widget.
*/
public interface IWidget 
{
	/**
	 * Sizes and alignments are taken as strings, so callers pass them already formatted.
	 */
	void	setCSSClass (String aCSS);
	void	setVAlign (String align);	//..same as in <td valign=xxx>
	void	setHAlign (String align);	//..same as in <td align=xxx>
	void	setHeight (String height);
	void	setWidth (String width);

	/**
	 * tooltip text.
	 * @param aTip
	 */
	void	setTip(String aTip);
}
