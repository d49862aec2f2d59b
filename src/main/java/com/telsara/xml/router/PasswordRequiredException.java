/*
 * RouterException with fixed text and a one-element argument array of the user value, which
 * getCodaUser also returns.
 */
package com.telsara.xml.router;

public class PasswordRequiredException
  extends RouterException
{
  private String m_codaUser;

  public PasswordRequiredException(String codaUser)
  {
    super(":%PASSWORD_REQUIRED:$", new Object[] {codaUser});

    m_codaUser = codaUser;
  }

  public String getCodaUser()
  {
    return m_codaUser;
  }
}
