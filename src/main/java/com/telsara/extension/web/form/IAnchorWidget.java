package com.telsara.extension.web.form;

/**
 * The <code>IAnchorWidget</code> interface is used to manipulate an anchor
 * (hyperlink) widget.
 */
public interface IAnchorWidget extends IWidget {

  public void setOpenInNewWindow(boolean value);

  public boolean getOpenInNewWindow();

  public void setHREF(String href);

  public String getHREF();

  public void setText(String text);

  public String getText();

  /**
   * Target has no matching getter, unlike the other anchor properties.
   */
  public void setTarget(String target);
}
