/*
 * RouterException built with fixed text and no arguments. It carries the expiry date and two flags
 * for the caller: whether to show a warning and whether to record a logoff.
 */
package com.telsara.xml.router;

import java.util.Date;

public class PasswordExpiredException
  extends RouterException
{
  private Date m_passwordExpiryDate;
  private boolean m_displayWarning;
  private boolean m_recordLogoff;

  public PasswordExpiredException(Date passwordExpiryDate,
    boolean displayWarning,
    boolean recordLogoff)
  {
    super(":%PASSWORD_EXPIRED", null);

    m_passwordExpiryDate = passwordExpiryDate;
    m_displayWarning = displayWarning;
    m_recordLogoff = recordLogoff;
  }

  public Date getPasswordExpiryDate()
  {
    return m_passwordExpiryDate;
  }

  public boolean getDisplayWarning()
  {
    return m_displayWarning;
  }

  public boolean getRecordLogoff()
  {
    return m_recordLogoff;
  }
}
