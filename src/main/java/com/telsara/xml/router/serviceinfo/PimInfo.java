/*
 * Declares the service nouns of the "pim" product and the version strings each one accepts, as a
 * fixed table built in register(). Each entry pairs a namespace constant with a noun name and one
 * or more versions, and is passed to the add method inherited from ServiceInfo. The constructor is
 * private, so register() is the only place entries are made. Both product getters return the same
 * PRODUCT value, so for every entry here the namespace product and the owning product are the
 * same. Calling register() a second time would build and add the whole table again.
 */
package com.telsara.xml.router.serviceinfo;

import com.telsara.xml.router.ServiceInfo;

public class PimInfo extends ServiceInfo
{
	/**
	 * Returned by both getNamespaceProduct and getOwningProduct. It is public, so other code can
	 * refer to the product name without an instance.
	 */
	public static final String PRODUCT = "pim";

	/**
	 * Some namespaces carry more than one noun: accruals, authorisation, input,
	 * invoicehousekeeping, logicalreceiptnote, matching and selfbilling each have a second noun
	 * registered under the same namespace string.
	 */
	private static final String NS_ACCRUALS = "accruals";
	private static final String NS_ACCRUALSMASTER = "accrualsmaster";
	private static final String NS_AUTHORISATION = "authorisation";
	private static final String NS_BROWSE = "browse";
	private static final String NS_BROWSEREPORTMASTER = "browsereportmaster";
	private static final String NS_BULKLOAD = "bulkload";
	private static final String NS_CAPABILITY = "capability";
	private static final String NS_COMPANY = "company";
	private static final String NS_CREDITNOTE = "creditnote";
	private static final String NS_DEFERREDMATCH = "deferredmatch";
	private static final String NS_DOCUMENTMASTER = "documentmaster";
	private static final String NS_FINANCIALSDOCUMENTMASTER = "financialsdocumentmaster";
	private static final String NS_GROUP = "group";
	private static final String NS_INPUT = "input";
	private static final String NS_INPUTTEMPLATEMASTER = "inputtemplatemaster";
	private static final String NS_INVOICE = "invoice";
	private static final String NS_INVOICEHOUSEKEEPING = "invoicehousekeeping";
	private static final String NS_INVOICEHOUSEKEEPINGMASTER = "invoicehousekeepingmaster";
	private static final String NS_LOGICALRECEIPTNOTE = "logicalreceiptnote";
	private static final String NS_MATCHING = "matching";
	private static final String NS_MATCHINGMASTER = "matchingmaster";
	private static final String NS_POST = "post";
	private static final String NS_PRESENTER = "presenter";
	private static final String NS_PURCHASEINVOICE = "purchaseinvoice";
	private static final String NS_SELFBILLING = "selfbilling";
	private static final String NS_TASKMANAGER = "taskmanager";
	private static final String NS_TOLERANCEMASTER = "tolerancemaster";

	public static void register()
	{
		// Each call carries its own version list, and entries on the same namespace do not share
		// one: the authorisation selector below lists fewer versions than the main authorisation
		// noun.
		add(new PimInfo(NS_ACCRUALS, "PIMAccruals", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_ACCRUALS, "PIMAccrualsSelector", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_ACCRUALSMASTER, "PIMAccrualsMaster", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_AUTHORISATION, "PIMAuthorisation", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_AUTHORISATION, "PIMAuthorisationSelector", "1.0", "11.1"));
		add(new PimInfo(NS_BROWSE, "PIMBrowse", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_BROWSEREPORTMASTER, "PIMBrowseReportMaster", "1.0", "11.2"));
		add(new PimInfo(NS_BULKLOAD, "PIMBulkLoad", "1.0", "11.2", "11.3"));
		add(new PimInfo(NS_CAPABILITY, "PIMCapability", "1.0", "11.2"));
		// The noun need not echo its namespace, since the two are separate strings: here the
		// namespace is company while the noun is PIMCompanyMaster.
		add(new PimInfo(NS_COMPANY, "PIMCompanyMaster", "1.0", "11.2"));
		add(new PimInfo(NS_CREDITNOTE, "PIMCreditNote", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_DEFERREDMATCH, "PIMDeferredMatchSelector", "1.0", "11.1", "11.2"));
		add(new PimInfo(NS_DOCUMENTMASTER, "PIMDocumentMaster", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_FINANCIALSDOCUMENTMASTER, "PIMFinancialsDocumentMaster", "1.0", "11.1"));
		add(new PimInfo(NS_GROUP, "PIMGroup", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_INPUT, "PIMInput", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_INPUT, "PIMInputInvoiceSelector", "1.0", "11.1"));
		add(new PimInfo(NS_INPUTTEMPLATEMASTER, "PIMInputTemplateMaster", "1.0", "11.1", "11.2"));
		add(new PimInfo(NS_INVOICE, "PIMInvoice", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_INVOICEHOUSEKEEPING, "PIMInvoiceHouseKeeping", "1.0", "11.1"));
		add(new PimInfo(NS_INVOICEHOUSEKEEPING, "PIMInvoiceHousekeepingSelector", "1.0", "11.1"));
		add(new PimInfo(NS_INVOICEHOUSEKEEPINGMASTER, "PIMInvoiceHousekeepingMaster", "1.0", "11.1"));
		add(new PimInfo(NS_LOGICALRECEIPTNOTE, "PIMLogicalReceiptNote", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_LOGICALRECEIPTNOTE, "PIMLRNHousekeepingSelector", "1.0", "11.1"));
		add(new PimInfo(NS_MATCHING, "PIMMatching", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_MATCHING, "PIMMatchingSelector", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_MATCHINGMASTER, "PIMMatchingMaster", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_POST, "PIMPostSelector", "1.0", "11.1"));
		add(new PimInfo(NS_PRESENTER, "PIMPresenter", "1.0", "11.1"));
		add(new PimInfo(NS_PURCHASEINVOICE, "PIMPurchaseInvoice", "1.0", "11.1", "11.2", "11.3"));
		add(new PimInfo(NS_SELFBILLING, "PIMSelfBilling", "1.0", "11.1"));
		add(new PimInfo(NS_SELFBILLING, "PIMSelfBillingSelector", "1.0", "11.1"));
		// This is the only entry in this file without "1.0"; its version list holds "11.2" alone.
		add(new PimInfo(NS_TASKMANAGER, "PIMTaskManager", "11.2"));
		add(new PimInfo(NS_TOLERANCEMASTER, "PIMToleranceMaster", "1.0", "11.1", "11.2"));
	}

	/**
	 * Private, so instances exist only through register(). The versions array is forwarded as
	 * given to the ServiceInfo constructor.
	 */
	private PimInfo(String productNamespace, String noun, String... versions)
	{
		super(productNamespace, noun, versions);
	}

	/**
	 * Fixed to PRODUCT, whatever namespace the instance was built with.
	 */
	@Override
	public String getNamespaceProduct()
	{
		return PRODUCT;
	}

	@Override
	public String getOwningProduct()
	{
		return PRODUCT;
	}
}
