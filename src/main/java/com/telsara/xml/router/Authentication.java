/*
 * Holds a user's login credentials together with session details recorded after login: the current
 * company, the capability and its timestamp, a token, the password expiry and warning flag, and
 * the permitted company and user codes with their short names. Every public constructor delegates
 * to the eight-argument one. Package-private setters let code in this package record those
 * results, while callers elsewhere mostly read them. The class is Serializable, and none of its
 * fields is transient.
 */
package com.telsara.xml.router;

import com.telsara.xml.Configuration;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Authentication
implements Serializable {
    /**
     * Operating user: constructors without a separate user argument copy authenticationUser here,
     * and setUser can replace it later.
     */
    private String m_user;
    private String m_password;
    /**
     * Read by getSlot only while m_hasSlot is true.
     */
    private int m_slot;
    private boolean m_hasSlot;
    private String m_company;
    private String m_currentCapability;
    private short m_capabTimestamp;
    private String m_newPassword;
    private InetAddress m_userIPAddr;
    private String m_token;
    private Date m_passwordExpiryDate;
    private boolean m_displayWarning;
    /**
     * The code vectors keep the order passed to setCompanies or setCodaUsers, and each map gives a
     * code's short name; the vectors and maps are replaced together.
     */
    private Vector<String> m_companyCodes = new Vector<String>();
    private Vector<String> m_codaUsers = new Vector<String>();
    private Map<String, String> m_companyShortNames = new HashMap<String, String>();
    private Map<String, String> m_codaUserShortNames = new HashMap<String, String>();
    private long m_timestamp;
    private String m_functionalSecurityHash;
    private String m_authenticationUser;
    private String m_domainUser;
    private boolean m_suppressDefaultCodaUser;

    /**
     * Passes slot 0, and because setSlot marks the slot as set, getSlot then returns 0 rather than
     * the configured slot.
     */
    @Deprecated
    public Authentication(String authenticationUser, String password) {
        this(authenticationUser, password, 0, null, null, authenticationUser, null, false);
    }

    public Authentication(String authenticationUser, String password, int slot) {
        this(authenticationUser, password, slot, null, null, authenticationUser, null, false);
    }

    @Deprecated
    public Authentication(String authenticationUser, String password, String company) {
        this(authenticationUser, password, 0, company, null, authenticationUser, null, false);
    }

    public Authentication(String authenticationUser, String password, int slot, String company) {
        this(authenticationUser, password, slot, company, null, authenticationUser, null, false);
    }

    @Deprecated
    public Authentication(String authenticationUser, String password, String company, InetAddress userIPAddr) {
        this(authenticationUser, password, 0, company, null, authenticationUser, userIPAddr, false);
    }

    public Authentication(String authenticationUser, String password, int slot, String company, InetAddress userIPAddr) {
        this(authenticationUser, password, slot, company, null, authenticationUser, userIPAddr, false);
    }

    /**
     * Here the fourth argument is the operating user, not a domain user, so domainUser stays null.
     */
    @Deprecated
    public Authentication(String authenticationUser, String password, String company, String user) {
        this(authenticationUser, password, 0, company, null, user, null, false);
    }

    public Authentication(String authenticationUser, String password, int slot, String company, String user) {
        this(authenticationUser, password, slot, company, null, user, null, false);
    }

    /**
     * Same as the main constructor but with slot fixed at 0.
     */
    @Deprecated
    public Authentication(String authenticationUser, String password, String company, String domainUser, String user, InetAddress userIPAddr, boolean suppressDefaultCodaUser) {
        this(authenticationUser, password, 0, company, domainUser, user, userIPAddr, suppressDefaultCodaUser);
    }

    /**
     * Every other constructor ends here. The slot is stored through setSlot so it counts as
     * explicitly chosen, and the code lists and short-name maps start empty.
     */
    public Authentication(String authenticationUser, String password, int slot, String company, String domainUser, String user, InetAddress userIPAddr, boolean suppressDefaultCodaUser) {
        this.m_authenticationUser = authenticationUser;
        this.m_password = password;
        this.m_domainUser = domainUser;
        this.m_user = user;
        this.setSlot(slot);
        this.m_company = company;
        this.m_userIPAddr = userIPAddr;
        this.m_suppressDefaultCodaUser = suppressDefaultCodaUser;
    }

    public String getUser() {
        return this.m_user;
    }

    public String getDomainUser() {
        return this.m_domainUser;
    }

    public String getAuthenticationUser() {
        return this.m_authenticationUser;
    }

    public String getPassword() {
        return this.m_password;
    }

    /**
     * Returns the stored slot once one has been set; otherwise it reads Configuration.SLOT afresh
     * on each call.
     */
    public int getSlot() {
        if (this.m_hasSlot) {
            return this.m_slot;
        }
        return Configuration.SLOT.getValue();
    }

    public String getCompany() {
        return this.m_company;
    }

    public String getCurrentCapability() {
        return this.m_currentCapability;
    }

    public short getCapabilityTimestamp() {
        return this.m_capabTimestamp;
    }

    public boolean isSuppressDefaultCodaUser() {
        return this.m_suppressDefaultCodaUser;
    }

    public void setSuppressDefaultCodaUser(boolean suppressDefaultCodaUser) {
        this.m_suppressDefaultCodaUser = suppressDefaultCodaUser;
    }

    public String getNewPassword() {
        return this.m_newPassword;
    }

    public InetAddress getUserIPAddr() {
        return this.m_userIPAddr;
    }

    public String getToken() {
        return this.m_token;
    }

    public Date getPasswordExpiryDate() {
        return this.m_passwordExpiryDate;
    }

    public boolean getDisplayWarning() {
        return this.m_displayWarning;
    }

    /**
     * Yields codes in the order setCompanies received them, including repeats.
     */
    public Enumeration<String> getCompanyCodes() {
        return this.m_companyCodes.elements();
    }

    public Enumeration<String> getCodaUserCodes() {
        return this.m_codaUsers.elements();
    }

    /**
     * Returns null for any code that setCompanies did not supply.
     */
    public String getCompanyShortName(String companyCode) {
        return this.m_companyShortNames.get(companyCode);
    }

    public String getCodaUserShortName(String codaUserCode) {
        return this.m_codaUserShortNames.get(codaUserCode);
    }

    /**
     * False until setCompanies is given a non-empty array.
     */
    public boolean hasCompanies() {
        return !this.m_companyCodes.isEmpty();
    }

    public boolean hasCodaUsers() {
        return !this.m_codaUsers.isEmpty();
    }

    public long getTimestamp() {
        return this.m_timestamp;
    }

    /**
     * Package-private, so only code in this package can change the company after construction.
     */
    void setCompany(String company) {
        this.m_company = company;
    }

    void setCurrentCapability(String capability) {
        this.m_currentCapability = capability;
    }

    void setCapabilityTimestamp(short timestamp) {
        this.m_capabTimestamp = timestamp;
    }

    /**
     * Public setters such as this one let callers supply values before a request, such as a
     * requested new password, an address or a token.
     */
    public void setNewPassword(String newPassword) {
        this.m_newPassword = newPassword;
    }

    public void setUserIPAddr(InetAddress userIPAddr) {
        this.m_userIPAddr = userIPAddr;
    }

    public void setToken(String token) {
        this.m_token = token;
    }

    void setPasswordExpiryDate(Date passwordExpiryDate) {
        this.m_passwordExpiryDate = passwordExpiryDate;
    }

    void setDisplayWarning(boolean displayWarning) {
        this.m_displayWarning = displayWarning;
    }

    /**
     * Replaces rather than merges: the vector and the map are both emptied first. Given codes A,
     * B, A, the vector becomes [A, B, A] and the map holds two entries, with A mapped to the
     * second short name. A null array throws NullPointerException after the clearing, leaving both
     * empty.
     */
    void setCompanies(TinyClasses.CompanyKey[] companies) {
        this.m_companyCodes.removeAllElements();
        this.m_companyShortNames.clear();
        for (int i = 0; i < companies.length; ++i) {
            this.m_companyCodes.addElement(companies[i].code);
            this.m_companyShortNames.put(companies[i].code, companies[i].shortName);
        }
    }

    void setUser(String user) {
        this.m_user = user;
    }

    /**
     * Follows the same rules as setCompanies: it replaces the existing entries, keeps repeats in
     * the vector, lets the last short name win in the map, and on a null array clears both before
     * throwing.
     */
    void setCodaUsers(TinyClasses.CodaUserKey[] codaUsers) {
        this.m_codaUsers.removeAllElements();
        this.m_codaUserShortNames.clear();
        for (int i = 0; i < codaUsers.length; ++i) {
            this.m_codaUsers.addElement(codaUsers[i].code);
            this.m_codaUserShortNames.put(codaUsers[i].code, codaUsers[i].shortName);
        }
    }

    void setTimestamp(long timestamp) {
        this.m_timestamp = timestamp;
    }

    public String getFunctionalSecurityHash() {
        return this.m_functionalSecurityHash;
    }

    public void setFunctionalSecurityHash(String string) {
        this.m_functionalSecurityHash = string;
    }

    /**
     * Any value, including 0 or a negative number, counts as set, and nothing in this class clears
     * m_hasSlot again, so getSlot stops falling back to the configuration.
     */
    public void setSlot(int slot) {
        this.m_slot = slot;
        this.m_hasSlot = true;
    }
}
