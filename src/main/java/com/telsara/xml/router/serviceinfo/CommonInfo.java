/*
 * Registers each Common service with ServiceInfo through add, pairing a namespace name with a noun
 * and its accepted versions. Unlike AssetsInfo, one namespace name can serve several nouns, and
 * both the owning product and the namespace product are common.
 */
package com.telsara.xml.router.serviceinfo;

import com.telsara.xml.router.ServiceInfo;

/**
 * List of Common services.
 */
public class CommonInfo extends ServiceInfo {

    /**
     * Returned by both getOwningProduct and getNamespaceProduct.
     */
    public static final String PRODUCT = "common";

    /**
     * Per-service namespace names; several of them appear in more than one add call below.
     */
    private static final String NS_ALERTS = "alerts";
    private static final String NS_APPPARAMS = "appparams";
    private static final String NS_ATTACHMENT = "attachment";
    private static final String NS_AUDITTRAIL = "audittrail";
    private static final String NS_CAPABILITYMASTER = "capabilitymaster";
    private static final String NS_COMSELECTORMASTER = "comselectormaster";
    private static final String NS_CONTENTPROVIDERMASTER = "contentprovidermaster";
    private static final String NS_COPYCOMPANY = "copycompany";
    private static final String NS_DATAVIEW = "dataview";
    private static final String NS_EXTENSIONMASTER = "extensionmaster";
    private static final String NS_FINANCEASSET = "financeasset";
    private static final String NS_HOMEPAGE = "homepage";
    private static final String NS_HOMEPAGETEMPLATEMASTER = "homepagetemplatemaster";
    private static final String NS_LOCALSECURITYRULES = "localsecurityrules";
    private static final String NS_LOGGING = "logging";
    private static final String NS_MESSAGETRANSPORT = "messagetransport";
    private static final String NS_POSITIONS = "positions";
    private static final String NS_PRESENTERMASTER = "presentermaster";
    private static final String NS_PRINTFORMATMASTER = "printformatmaster";
    private static final String NS_PRINTING = "printing";
    private static final String NS_SECURITYVARIABLES = "securityvariables";
    private static final String NS_SYSTEMSECURITYMASTER = "systemsecuritymaster";
    private static final String NS_TASKS = "tasks";
    private static final String NS_TASKINFORMATION = "taskinformation";
    private static final String NS_USERGROUPMASTER = "usergroupmaster";
    private static final String NS_USERMASTER = "usermaster";
    private static final String NS_USERPREFERENCES = "userpreferences";
    private static final String NS_WORKFLOWAPI = "workflowapi";


    /**
     * Each add builds one instance whose versions are the trailing arguments in the order written,
     * so UserMaster gets seven, from 1.0 to 11.3.
     */
    public static void register() {
        add(new CommonInfo(NS_ALERTS, "AlertExt", "1.0"));
        add(new CommonInfo(NS_APPPARAMS, "AppParams", "1.0", "11.3"));
        add(new CommonInfo(NS_ATTACHMENT, "Attachment", "1.0"));
        add(new CommonInfo(NS_AUDITTRAIL, "AuditTrail", "1.0"));
        add(new CommonInfo(NS_CAPABILITYMASTER, "CapabilityMaster", "1.0", "2.0", "3.0", "11.3"));
        add(new CommonInfo(NS_COMSELECTORMASTER, "ComSelectorMaster", "1.0"));
        add(new CommonInfo(NS_CONTENTPROVIDERMASTER, "ContentProviderMaster", "1.0", "2.0"));
        add(new CommonInfo(NS_COPYCOMPANY, "CopyCompany", "1.0", "11.3"));
        add(new CommonInfo(NS_DATAVIEW, "DataView", "1.0", "11.3"));
        add(new CommonInfo(NS_EXTENSIONMASTER, "ExtensionMaster", "1.0", "2.0"));
        add(new CommonInfo(NS_FINANCEASSET, "FinanceAsset", "1.0"));
        add(new CommonInfo(NS_HOMEPAGETEMPLATEMASTER, "HomePageTemplateMaster", "1.0"));
        add(new CommonInfo(NS_HOMEPAGE, "HomePage", "1.0", "2.0", "3.0"));
        add(new CommonInfo(NS_LOCALSECURITYRULES, "LocalSecurityRules", "1.0"));
        add(new CommonInfo(NS_LOGGING, "Logging", "1.0", "2.0"));
        add(new CommonInfo(NS_MESSAGETRANSPORT, "MessageTransport", "1.0", "2.0"));
        // Position and PositionHierarchy share the positions namespace and carry the same three
        // versions.
        add(new CommonInfo(NS_POSITIONS, "Position", "1.0", "11.2", "11.3"));
        add(new CommonInfo(NS_POSITIONS, "PositionHierarchy", "1.0", "11.2", "11.3"));
        add(new CommonInfo(NS_PRESENTERMASTER, "PresenterMaster", "1.0", "2.0", "3.0", "11.1"));
        add(new CommonInfo(NS_PRINTFORMATMASTER, "PrintFormatMaster", "1.0", "11.3"));
        add(new CommonInfo(NS_PRINTING, "Printing", "1.0", "11.3"));
        add(new CommonInfo(NS_SECURITYVARIABLES, "SecurityVariables", "1.0"));
        add(new CommonInfo(NS_SYSTEMSECURITYMASTER, "SystemSecurityMaster", "1.0", "2.0"));
        // The namespace tasks pairs with the noun TaskManager.
        add(new CommonInfo(NS_TASKS, "TaskManager", "1.0", "11.2"));
        add(new CommonInfo(NS_TASKINFORMATION, "TaskInformation", "1.0", "11.2"));
        add(new CommonInfo(NS_USERGROUPMASTER, "UserGroupMaster", "1.0"));
        add(new CommonInfo(NS_USERMASTER, "UserMaster", "1.0", "2.0", "3.0", "4.0", "11.1", "11.2", "11.3"));
        // PreferencesMaster and UserPreferences share the userpreferences namespace, each with
        // versions 1.0 and 2.0.
        add(new CommonInfo(NS_USERPREFERENCES, "PreferencesMaster", "1.0", "2.0"));
        add(new CommonInfo(NS_USERPREFERENCES, "UserPreferences", "1.0", "2.0"));
        // Five nouns, from ProcessDefinition to WorkflowSelection, share the workflowapi
        // namespace, each with its own version list.
        add(new CommonInfo(NS_WORKFLOWAPI, "ProcessDefinition", "1.0", "11.3"));
        add(new CommonInfo(NS_WORKFLOWAPI, "Workflow", "1.0", "11.3"));
        add(new CommonInfo(NS_WORKFLOWAPI, "WorkflowAdministration", "1.0", "11.1"));
        add(new CommonInfo(NS_WORKFLOWAPI, "WorkflowImportExport", "1.0"));
        add(new CommonInfo(NS_WORKFLOWAPI, "WorkflowSelection", "1.0"));
    }


    /**
     * Private, so instances come only from register.
     */
    private CommonInfo(String productNamespace, String noun, String... versions) {
        super(productNamespace, noun, versions);
    }

    /**
     * Returns PRODUCT rather than a separate namespace product constant, so namespace product and
     * owning product match for every Common service.
     */
    @Override
    public String getNamespaceProduct() {
        return PRODUCT;
    }

    @Override
    public String getOwningProduct() {
        return PRODUCT;
    }

}
