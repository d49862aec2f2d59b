/*
 * A value pair of session key and route name, with equality and hashing that treat null fields as
 * equal to each other so instances can serve as map keys. toString prints the route as its Route
 * ordinal rather than its name.
 */
package com.telsara.xml.router;

class ConnectionSettings
{
  private final String m_sessionKey;
  private final String m_route;

  public ConnectionSettings(String sessionKey, String route)
  {
    m_sessionKey = sessionKey;
    m_route = route;
  }

  public String getSessionKey()
  {
    return m_sessionKey;
  }

  public String getRoute()
  {
    return m_route;
  }

  @Override
  public boolean equals(Object s)
  {
    // Any non-ConnectionSettings argument gives false; otherwise the call goes to the typed
    // overload, which compares both fields.
    return s instanceof ConnectionSettings && equals((ConnectionSettings)s);
  }

  public static boolean equals(ConnectionSettings s1, ConnectionSettings s2)
  {
    // Two nulls count as equal, while a null and a non-null do not.
    return s1 == null ? s2 == null : s1.equals(s2);
  }

  public boolean equals(ConnectionSettings s)
  {
    if (s == null)
      return false;

    if (m_sessionKey == null)
    {
      if (s.m_sessionKey != null)
        return false;
    }
    else if (!m_sessionKey.equals(s.m_sessionKey))
      return false;

    if (m_route == null)
    {
      if (s.m_route != null)
        return false;
    }
    else if (!m_route.equals(s.m_route))
      return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Fields that are equal give equal hashes, and a null field contributes 0.
    return (m_sessionKey == null ? 0 : m_sessionKey.hashCode()) ^
           (m_route == null ? 0 : m_route.hashCode());
  }

  @Override
  public String toString()
  {
    StringBuilder s = new StringBuilder();

    s.append('[');

    if (m_sessionKey == null)
      s.append("<null>");
    else
      s.append(m_sessionKey);

    s.append(';');

    // Route.valueOf throws IllegalArgumentException if m_route is not the name of a Route
    // constant.
    if (m_route == null)
      s.append("<null>");
    else
      s.append(Route.valueOf(m_route).ordinal());

    s.append(']');

    return s.toString();
  }
}
