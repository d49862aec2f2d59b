package com.telsara.extension;

import java.util.Locale;

public interface IExtensionEnvironment {
  /**
   * @return Returns a locale for the current company and/or user.
   */
  public Locale getLocale();

  public boolean containsFinance();

  public String getCurrentCompany();

  public int getMaxPeriods();

  public int getCurrentPeriod();

  /**
   * Decimal places of the home currency, returned as a short rather than an int.
   */
  public short getHomeCurrencyDPs();

  /**
   * Unlike the locale, company and period getters above, obtaining a router can fail with
   * ExtensionException, so callers must handle it.
   */
  public IRouter getRouter(String nameServer, int port, String name)
      throws ExtensionException;

  /**
   * Gets the attribute of the currently logged in user.
   * 
   * @param router
   *          An IRouter instance contains the attribute information.
   * @return The attribute of the current user.
   * @throws ExtensionException
   *           The exception contains the reason why this method cannot get the
   *           attribute.
   */
  public String getRouterAuthentication(IRouter router)
      throws ExtensionException;

  /**
   * @return The user name of the currently logged in user.
   */
  public String getUser() throws ExtensionException;

  /**
   * Returns the Capability string for this session.
   * 
   * @return The capability of the current session.
   * @throws ExtensionException
   *           If there is a problem getting the capability.
   */
  public String getCapability() throws ExtensionException;

}
