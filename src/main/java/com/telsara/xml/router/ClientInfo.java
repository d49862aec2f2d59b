/*
 * Holds the current thread's calling context: a product name, a route, a three-state funcsec flag
 * and whether this side originated the call. The static setters never change an existing instance;
 * they build a new ClientInfo from the current one's fields and install it in the thread-local
 * slot. That slot is empty until a context is set and again after clearCurrent. setAttributes
 * writes product and funcsec into outgoing SAX attributes as origin and funcsec, and
 * fromAttributes reads them back into a non-originator context.
 */
package com.telsara.xml.router;

import com.telsara.core.BoolUtil;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.AttributeList;
import org.xml.sax.helpers.AttributeListImpl;

public class ClientInfo
{
  /**
   * Each thread sees only its own value, and get returns null on a thread that has not set one.
   */
  private static ThreadLocal<ClientInfo> s_current = new ThreadLocal<ClientInfo>();

  public static void setCurrent(ClientInfo entryPointSpec)
  {
    s_current.set(entryPointSpec);
  }

  public static void setCurrent(String appID, Route route, Boolean needFuncsec, boolean originator)
  {
    setCurrent(new ClientInfo(appID, route, needFuncsec, originator));
  }

  public static void setCurrent(String appID, Route route, Boolean needFuncsec)
  {
    setCurrent(new ClientInfo(appID, route, needFuncsec, true));
  }

  public static void clearCurrent()
  {
    s_current.set(null);
  }

  public static ClientInfo getCurrent()
  {
    ClientInfo ret = s_current.get();
    return ret;
  }

  public static Route getCurrentRoute()
  {
    ClientInfo current = getCurrent();

    return current != null ? current.getRoute() : null;
  }

  public static String getCurrentProduct()
  {
    ClientInfo current = getCurrent();

    return current != null ? current.getProduct() : null;
  }

  public static Boolean getCurrentNeedFuncsec()
  {
    ClientInfo current = getCurrent();

    return current != null ? current.getNeedFuncsec() : null;
  }

  /**
   * The other fields are carried over from the current context. With no current context, the
   * product and funcsec stay null and originator defaults to true.
   */
  public static void setCurrentRoute(Route route)
  {
    ClientInfo current = getCurrent();
    if (current != null)
      setCurrent(new ClientInfo(current.getProduct(), route, current.getNeedFuncsec(), current.isOriginator()));
    else
      setCurrent(new ClientInfo(null, route, null, true));
  }

  /**
   * Sets funcsec to false rather than null, so setAttributes still emits a funcsec attribute, with
   * a false value.
   */
  public static void clearCurrentFuncsecRequired()
  {
    ClientInfo current = getCurrent();
    if (current != null)
      setCurrent(current.getProduct(), current.getRoute(), false, current.isOriginator());
    else
      setCurrent(null, null, false, true);
  }

  private final String  m_product;
  private final Route   m_route;
  private Boolean       m_needFuncsec;
  private final boolean m_originator;

  public ClientInfo(String product, Route route, Boolean needFuncsec)
  {
    this(product, route, needFuncsec, true);
  }

  public ClientInfo(String product, Route route, Boolean needFuncsec, boolean originator)
  {
    // intern makes equal product names share one String instance.
    m_product = product != null ? product.intern() : null;
    m_route = route;
    m_needFuncsec = needFuncsec;
    m_originator = originator;
  }

  public String getProduct()
  {
    return m_product;
  }

  public Route getRoute()
  {
    return m_route;
  }

  public Boolean getNeedFuncsec()
  {
    return m_needFuncsec;
  }

  public boolean isOriginator()
  {
    return m_originator;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    sb.append('[');
    sb.append(m_product);
    sb.append(", ");
    sb.append(m_route);
    sb.append(", ");
    // A null funcsec prints as "null", which keeps it distinct from true and false.
    sb.append(m_needFuncsec != null ? (m_needFuncsec ? "funcsec, " : "nofuncsec, ") : "null, ");
    sb.append(m_originator ? "originator" : "follow-on");
    sb.append(']');

    return sb.toString();
  }

  /**
   * A null input is treated as empty. Passing the attributes through a map collapses duplicate
   * names to the last value and drops the input order, because output follows HashMap iteration
   * order.
   */
  public AttributeList setAttributes(AttributeList input)
  {
    // Create a map of all the input arguments, copying the unhandled ones verbatim
    Map<String,String> values = new HashMap<String, String>();
    if (input != null)
    {
      for (int i = 0; i < input.getLength(); i++)
        values.put(input.getName(i), input.getValue(i));
    }

    // Add the property we set in every call
    String product = getProduct();
    Boolean funcsec = getNeedFuncsec();
    // The incoming origin and funcsec are removed first, so a null product or funcsec leaves that
    // attribute out rather than passing on the caller's value. For example, input origin="x" with
    // a null product yields no origin at all.
    values.remove("origin");
    values.remove("funcsec");
    if (product != null)
      values.put("origin", product);
    if (funcsec != null)
      values.put("funcsec", BoolUtil.boolToXML(funcsec));

    // Convert the map back into attributes
    AttributeListImpl ret = new AttributeListImpl();
    for (Map.Entry<String, String> entry : values.entrySet())
      ret.addAttribute(entry.getKey(), null, entry.getValue());

    return ret;
  }

  /**
   * input must be non-null. A missing origin falls back to defaultProduct, a missing funcsec gives
   * null, and the result is always marked as not the originator.
   */
  public static ClientInfo fromAttributes(AttributeList input, String defaultProduct, Route route)
  {
    String funcsec = input.getValue("funcsec");
    String product = input.getValue("origin");

    return new ClientInfo(product != null ? product : defaultProduct,
                          route,
                          funcsec != null ? BoolUtil.boolFromXML(funcsec) : null,
                          false);
  }
}
