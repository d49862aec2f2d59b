/*
 * Describes the finance product's XML services as a fixed table. register builds one FinanceInfo
 * for each service noun, tying it to a namespace string and the interface versions that noun
 * supports, and passes each to ServiceInfo's static add. The constructor is private, so this class
 * creates instances only inside register, and the table exists only once register has run. The two
 * overrides give every instance the same two product names: the owning product "finance" and the
 * namespace product "efinance". The namespace constants are private, so other code sees them only
 * through the instances that carry them.
 */
package com.telsara.xml.router.serviceinfo;

import com.telsara.xml.router.ServiceInfo;

/**
 * A ServiceInfo subtype whose instances differ only in namespace, noun and versions; the
 * product-level answers are constant for the whole class.
 */
public class FinanceInfo extends ServiceInfo {

    /**
     * Owning product name returned for every finance entry by getOwningProduct; being public and
     * static, it can be referenced without an instance.
     */
    public static final String PRODUCT = "finance";

    /** Namespace product. Note different to product. */
    public static final String NS_PRODUCT = "efinance";

    // Namespaces.
    private static final String NS_ACCOUNTGROUPMASTER = "accountgroupmaster";
    /**
     * Each constant below is the productNamespace of at least one register entry. Three of them,
     * elementmaster, statementmaster and transaction, are shared by several nouns, so a namespace
     * alone does not pick out one service.
     */
    private static final String NS_ACCOUNTSUMMARY = "accountsummary";
    private static final String NS_ACCOUNTSUMMARYMASTER = "accountsummarymaster";
    private static final String NS_ALLOCATION = "allocation";
    private static final String NS_APPSERVER = "appserver";
    private static final String NS_ARCHIVE = "archive";
    /**
     * Its only entry uses the noun ArchiveHeaderMaster, which is not a form of this constant's
     * name.
     */
    private static final String NS_ARCHIVEMASTER = "archivemaster";
    private static final String NS_AUDITBALANCE = "auditbalance";
    private static final String NS_AUDITDOCSTATUS = "auditdocstatus";
    private static final String NS_AUDITDOCUMENT = "auditdocument";
    private static final String NS_AUDITSHARED = "auditshared";
    private static final String NS_BALANCE = "balance";
    private static final String NS_BALANCEMASTER = "balancemaster";
    private static final String NS_BANK = "bank";
    private static final String NS_BANKRECONCILIATION = "bankreconciliation";
    private static final String NS_BANKRECONCILIATIONMASTER = "bankreconciliationmaster";
    private static final String NS_BROWSEBALANCEMASTER = "browsebalancemaster";
    private static final String NS_BROWSEBALANCES = "browsebalances";
    private static final String NS_BROWSEDETAILS = "browsedetails";
    private static final String NS_BROWSELEDGER = "browseledger";
    private static final String NS_BROWSEREPORTMASTER = "browsereportmaster";
    private static final String NS_BUDGETSPREADMASTER = "budgetspreadmaster";
    private static final String NS_CAPABILITY = "capability";
    private static final String NS_CHAINMASTER = "chainmaster";
    private static final String NS_COMPANY = "company";
    private static final String NS_COPYCOMPANY = "copycompany";
    private static final String NS_COUNTRY = "country";
    private static final String NS_CURRENCY = "currency";
    private static final String NS_DATABASEMASTER = "databasemaster";
    private static final String NS_DESTINATION = "destination";
    private static final String NS_DESTINATIONMASTER = "destinationmaster";
    private static final String NS_DIARY = "diary";
    private static final String NS_DISTRIBUTIONMASTER = "distributionmaster";
    private static final String NS_DOCUMENTMASTER = "documentmaster";
    private static final String NS_EINVOICEMATCHING = "einvoicematching";
    private static final String NS_ELEMENTFILTERMASTER = "elementfiltermaster";
    /**
     * Shared by three register entries: ElementFinder, ElementMaster and Trader.
     */
    private static final String NS_ELEMENTMASTER = "elementmaster";
    private static final String NS_ELEMENTTEMPLATEMASTER = "elementtemplatemaster";
    private static final String NS_ENTITYMASTER = "entitymaster";
    private static final String NS_EXPANDEDHIERARCHYBUILDER = "expandedhierarchybuilder";
    private static final String NS_EXTERNALXMLSERVER = "externalxmlserver";
    private static final String NS_FINANCIALSWORKFLOW = "financialsworkflow";
    private static final String NS_GROUPMASTER = "groupmaster";
    private static final String NS_HIERARCHYMASTER = "hierarchymaster";
    private static final String NS_HINTMASTER = "hintmaster";
    private static final String NS_INPUT = "input";
    private static final String NS_INPUTTEMPLATE = "inputtemplate";
    private static final String NS_INTERCOMPANY = "intercompany";
    private static final String NS_INTERESTCHARGING = "interestcharging";
    private static final String NS_INTERESTMASTER = "interestmaster";
    private static final String NS_LEDGERMASTER = "ledgermaster";
    private static final String NS_LEDGERUPDATE = "ledgerupdate";
    private static final String NS_LOG = "log";
    private static final String NS_MATCHING = "matching";
    private static final String NS_MATCHINGMASTER = "matchingmaster";
    private static final String NS_MEDIA = "media";
    private static final String NS_PAY = "pay";
    private static final String NS_PAYMASTER = "paymaster";
    private static final String NS_PERIOD = "period";
    private static final String NS_PRESENTER = "presenter";
    private static final String NS_PROGRESS = "progress";
    private static final String NS_RECEIVERMASTER = "receivermaster";
    private static final String NS_REMINDERLETTERS = "reminderletters";
    private static final String NS_REMINDERMASTER = "remindermaster";
    private static final String NS_REVALUATION = "revaluation";
    private static final String NS_RULEMASTER = "rulemaster";
    private static final String NS_SELECTOR = "selector";
    private static final String NS_SELECTORMASTER = "selectormaster";
    private static final String NS_STATEMENT = "statement";
    /**
     * Carries the TransactionMaster noun as well as StatementMaster.
     */
    private static final String NS_STATEMENTMASTER = "statementmaster";
    private static final String NS_STATEMENTPOSTINGMASTER = "statementpostingmaster";
    private static final String NS_SUPPLIERFINDER = "supplierfinder";
    private static final String NS_SYSTEMSECURITY = "systemsecurity";
    private static final String NS_TABLELINK = "tablelink";
    private static final String NS_TAX = "tax";
    private static final String NS_TAXTRANSFER = "taxtransfer";
    private static final String NS_TAXTRANSFERMASTER = "taxtransfermaster";
    private static final String NS_TEN99 = "ten99";
    private static final String NS_TEST = "test";
    /**
     * Used by both the Account and Transaction nouns.
     */
    private static final String NS_TRANSACTION = "transaction";
    private static final String NS_UNDOMATCHING = "undomatching";
    private static final String NS_UNDOMATCHINGMASTER = "undomatchingmaster";
    private static final String NS_USER = "user";
    private static final String NS_YEAR = "year";
    private static final String NS_YEAREND = "yearend";

    /**
     * Adds 89 entries, one per namespace and noun pair, in alphabetical order of namespace
     * constant, and every entry lists "1.0" as its first version. Each call to register builds
     * fresh instances and passes them to add again; how repeated entries are treated is decided by
     * add, not here.
     */
    public static void register() {
        // Versions are passed as varargs in ascending order. The lists need not be contiguous:
        // Allocation, for example, goes "1.0", "6.0", "11.1", "11.2".
        add(new FinanceInfo(NS_ACCOUNTGROUPMASTER, "AccountGroupMaster", "1.0", "2.0", "3.0"));
        add(new FinanceInfo(NS_ACCOUNTSUMMARY, "AccountSummary", "1.0", "2.0", "11.2", "11.3"));
        add(new FinanceInfo(NS_ACCOUNTSUMMARYMASTER, "AccountSummaryMaster", "1.0", "11.2"));
        add(new FinanceInfo(NS_ALLOCATION, "Allocation", "1.0", "6.0", "11.1", "11.2"));
        add(new FinanceInfo(NS_APPSERVER, "AppServer", "1.0", "2.0"));
        add(new FinanceInfo(NS_ARCHIVE, "Archive", "1.0", "2.0"));
        add(new FinanceInfo(NS_ARCHIVEMASTER, "ArchiveHeaderMaster", "1.0", "6.0"));
        add(new FinanceInfo(NS_AUDITBALANCE, "AuditBalance", "1.0", "2.0", "3.0"));
        add(new FinanceInfo(NS_AUDITDOCSTATUS, "AuditDocStatus", "1.0"));
        add(new FinanceInfo(NS_AUDITDOCUMENT, "AuditDocument", "1.0"));
        add(new FinanceInfo(NS_AUDITSHARED, "AuditShared", "1.0"));
        add(new FinanceInfo(NS_BALANCE, "Balance", "1.0", "2.0", "3.0"));
        add(new FinanceInfo(NS_BALANCEMASTER, "BalanceMaster", "1.0"));
        add(new FinanceInfo(NS_BANK, "Bank", "1.0", "2.0", "3.0"));
        add(new FinanceInfo(NS_BANKRECONCILIATION, "BankReconciliation", "1.0"));
        add(new FinanceInfo(NS_BANKRECONCILIATIONMASTER, "BankReconciliationMaster", "1.0"));
        add(new FinanceInfo(NS_BROWSEBALANCEMASTER, "BrowseBalanceMaster", "1.0", "2.0"));
        add(new FinanceInfo(NS_BROWSEBALANCES, "BrowseBalances", "1.0", "2.0", "3.0", "11.2"));
        // BrowseDetails, like Statement and Revaluation, lists "1.0", "2.0", "3.0", "6.0", "11.1"
        // and "11.2", skipping "4.0" and "5.0".
        add(new FinanceInfo(NS_BROWSEDETAILS, "BrowseDetails", "1.0", "2.0", "3.0", "6.0", "11.1", "11.2"));
        add(new FinanceInfo(NS_BROWSELEDGER, "BrowseLedger", "1.0"));
        add(new FinanceInfo(NS_BROWSEREPORTMASTER, "BrowseReportMaster", "1.0", "2.0", "3.0", "4.0", "11.2"));
        add(new FinanceInfo(NS_BUDGETSPREADMASTER, "BudgetSpreadMaster", "1.0"));
        add(new FinanceInfo(NS_CAPABILITY, "Capability", "1.0", "2.0", "3.0", "4.0"));
        add(new FinanceInfo(NS_CHAINMASTER, "ChainMaster", "1.0"));
        add(new FinanceInfo(NS_COMPANY, "Company", "1.0", "2.0", "3.0", "4.0", "11.3"));
        add(new FinanceInfo(NS_COPYCOMPANY, "CopyCompany", "1.0", "2.0"));
        add(new FinanceInfo(NS_COUNTRY, "Country", "1.0", "2.0", "3.0"));
        add(new FinanceInfo(NS_CURRENCY, "Currency", "1.0", "2.0", "3.0"));
        add(new FinanceInfo(NS_DATABASEMASTER, "DatabaseMaster", "1.0", "2.0"));
        add(new FinanceInfo(NS_DESTINATION, "Destination", "1.0", "2.0"));
        add(new FinanceInfo(NS_DESTINATIONMASTER, "DestinationMaster", "1.0", "2.0"));
        add(new FinanceInfo(NS_DIARY, "Diary", "1.0"));
        add(new FinanceInfo(NS_DISTRIBUTIONMASTER, "DistributionMaster", "1.0"));
        add(new FinanceInfo(NS_DOCUMENTMASTER, "DocumentMaster", "1.0", "2.0", "3.0", "6.0", "11.1", "11.3"));
        add(new FinanceInfo(NS_EINVOICEMATCHING, "EInvoiceMatching", "1.0"));
        add(new FinanceInfo(NS_ELEMENTFILTERMASTER, "ElementFilterMaster", "1.0"));
        // Three nouns are registered under the same elementmaster namespace, each with its own
        // version list: ElementMaster reaches "11.3", while Trader stops at "3.0".
        add(new FinanceInfo(NS_ELEMENTMASTER, "ElementFinder", "1.0", "2.0", "3.0", "4.0", "11.2"));
        add(new FinanceInfo(NS_ELEMENTMASTER, "ElementMaster", "1.0", "2.0", "3.0", "4.0", "5.0", "6.0", "11.3"));
        add(new FinanceInfo(NS_ELEMENTMASTER, "Trader", "1.0", "2.0", "3.0"));
        add(new FinanceInfo(NS_ELEMENTTEMPLATEMASTER, "ElementTemplateMaster", "1.0", "2.0", "3.0", "11.1"));
        add(new FinanceInfo(NS_ENTITYMASTER, "EntityMaster", "1.0"));
        add(new FinanceInfo(NS_EXPANDEDHIERARCHYBUILDER, "ExpandedHierarchyBuilder", "1.0", "2.0"));
        add(new FinanceInfo(NS_EXTERNALXMLSERVER, "ExternalXMLServer", "1.0"));
        add(new FinanceInfo(NS_FINANCIALSWORKFLOW, "FinancialsWorkflow", "1.0", "2.0"));
        add(new FinanceInfo(NS_GROUPMASTER, "GroupMaster", "1.0", "2.0"));
        add(new FinanceInfo(NS_HIERARCHYMASTER, "HierarchyMaster", "1.0", "2.0", "3.0", "4.0"));
        add(new FinanceInfo(NS_HINTMASTER, "HintMaster", "1.0", "2.0"));
        // Input has the longest list here, nine versions from "1.0" to "11.3".
        add(new FinanceInfo(NS_INPUT, "Input", "1.0", "2.0", "3.0", "4.0", "5.0", "6.0", "11.1", "11.2", "11.3"));
        add(new FinanceInfo(NS_INPUTTEMPLATE, "InputTemplate", "1.0", "2.0", "3.0", "4.0", "5.0", "11.1"));
        add(new FinanceInfo(NS_INTERCOMPANY, "InterCompany", "1.0"));
        add(new FinanceInfo(NS_INTERESTCHARGING, "InterestCharging", "1.0"));
        add(new FinanceInfo(NS_INTERESTMASTER, "InterestMaster", "1.0", "2.0", "3.0"));
        add(new FinanceInfo(NS_LEDGERMASTER, "LedgerMaster", "1.0", "2.0"));
        add(new FinanceInfo(NS_LEDGERUPDATE, "LedgerUpdate", "1.0", "2.0"));
        add(new FinanceInfo(NS_LOG, "Log", "1.0"));
        add(new FinanceInfo(NS_MATCHING, "Matching", "1.0", "2.0", "3.0", "6.0"));
        add(new FinanceInfo(NS_MATCHINGMASTER, "MatchingMaster", "1.0", "6.0"));
        add(new FinanceInfo(NS_MEDIA, "Media", "1.0", "2.0"));
        add(new FinanceInfo(NS_PAY, "Pay", "1.0", "2.0", "3.0", "4.0", "5.0", "11.2"));
        add(new FinanceInfo(NS_PAYMASTER, "PayMaster", "1.0", "2.0", "3.0", "4.0", "5.0"));
        add(new FinanceInfo(NS_PERIOD, "Period", "1.0"));
        add(new FinanceInfo(NS_PRESENTER, "Presenter", "1.0", "2.0", "3.0", "11.1"));
        add(new FinanceInfo(NS_PROGRESS, "Progress", "1.0"));
        add(new FinanceInfo(NS_RECEIVERMASTER, "ReceiverMaster", "1.0"));
        add(new FinanceInfo(NS_REMINDERLETTERS, "ReminderLetters", "1.0", "2.0"));
        add(new FinanceInfo(NS_REMINDERMASTER, "ReminderMaster", "1.0"));
        add(new FinanceInfo(NS_REVALUATION, "Revaluation", "1.0", "2.0", "3.0", "6.0", "11.1", "11.2"));
        add(new FinanceInfo(NS_RULEMASTER, "RuleMaster", "1.0", "2.0"));
        add(new FinanceInfo(NS_SELECTOR, "Selector", "1.0"));
        add(new FinanceInfo(NS_SELECTORMASTER, "SelectorMaster", "1.0", "2.0", "3.0"));
        add(new FinanceInfo(NS_STATEMENT, "Statement", "1.0", "2.0", "3.0", "6.0", "11.1", "11.2"));
        add(new FinanceInfo(NS_STATEMENTMASTER, "StatementMaster", "1.0"));
        // TransactionMaster sits under the statementmaster namespace, not under transaction.
        add(new FinanceInfo(NS_STATEMENTMASTER, "TransactionMaster", "1.0"));
        add(new FinanceInfo(NS_STATEMENTPOSTINGMASTER, "StatementPostingMaster", "1.0"));
        // SupplierFinder jumps straight from "1.0" to "11.3".
        add(new FinanceInfo(NS_SUPPLIERFINDER, "SupplierFinder", "1.0", "11.3"));
        add(new FinanceInfo(NS_SYSTEMSECURITY, "SystemSecurity", "1.0", "2.0"));
        add(new FinanceInfo(NS_TABLELINK, "TableLink", "1.0"));
        add(new FinanceInfo(NS_TAX, "Tax", "1.0", "2.0", "3.0", "11.3"));
        add(new FinanceInfo(NS_TAXTRANSFER, "TaxTransfer", "1.0"));
        add(new FinanceInfo(NS_TAXTRANSFERMASTER, "TaxTransferMaster", "1.0"));
        add(new FinanceInfo(NS_TEN99, "Ten99", "1.0", "2.0"));
        add(new FinanceInfo(NS_TEST, "Test", "1.0"));
        // Account and Transaction share the transaction namespace but support different versions:
        // only Account has "11.3", and only Transaction has "6.0".
        add(new FinanceInfo(NS_TRANSACTION, "Account", "1.0", "2.0", "3.0", "4.0", "11.1", "11.2", "11.3"));
        add(new FinanceInfo(NS_TRANSACTION, "Transaction", "1.0", "2.0", "3.0", "4.0", "6.0", "11.1", "11.2"));
        add(new FinanceInfo(NS_UNDOMATCHING, "UndoMatching", "1.0", "2.0"));
        add(new FinanceInfo(NS_UNDOMATCHINGMASTER, "UndoMatchingMaster", "1.0", "2.0"));
        add(new FinanceInfo(NS_USER, "User", "1.0", "2.0", "3.0", "4.0"));
        add(new FinanceInfo(NS_YEAR, "Year", "1.0"));
        add(new FinanceInfo(NS_YEAREND, "YearEnd", "1.0"));
    }

    /**
     * Forwards the namespace, noun and version array unchanged to ServiceInfo. A call with no
     * versions would pass an empty array, not null.
     */
    private FinanceInfo(String productNamespace, String noun, String ... versions) {
        super(productNamespace, noun, versions);
    }

    /**
     * Returns "efinance" for every instance, while getOwningProduct returns "finance", so the two
     * product answers are unequal for this class.
     */
    @Override
    public String getNamespaceProduct() {
        return NS_PRODUCT;
    }

    /**
     * Returns PRODUCT, "finance", for every entry whatever its namespace.
     */
    @Override
    public String getOwningProduct() {
        return PRODUCT;
    }

}
