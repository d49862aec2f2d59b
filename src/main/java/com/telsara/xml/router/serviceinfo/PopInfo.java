/*
 * Declares the "pop" product's service nouns, each with its namespace constant and the version
 * strings it accepts, and passes them to the inherited add method from register(). Each of the
 * thirty-one namespaces here carries exactly one noun, so every constant is used once. The private
 * constructor limits construction to register(). Both overridden getters return PRODUCT, so the
 * namespace product and the owning product are equal for every entry.
 */
package com.telsara.xml.router.serviceinfo;

import com.telsara.xml.router.ServiceInfo;

public class PopInfo extends ServiceInfo
{
	public static final String PRODUCT = "pop";

	private static final String NS_APPPARAMS = "appparams";
	private static final String NS_ASSOCIATION = "association";
	/**
	 * Several namespace strings here, such as authorisation, documentmaster, input and
	 * inputtemplatemaster, also appear in PimInfo. Those entries differ in the PRODUCT value their
	 * getters return.
	 */
	private static final String NS_AUTHORISATION = "authorisation";
	private static final String NS_BUYER = "buyer";
	private static final String NS_CALLOFF = "calloff";
	private static final String NS_CAPABILITYMASTER = "capabilitymaster";
	/**
	 * The namespace string is abbreviated while its noun is POPCommitmentAccounting; the two are
	 * independent values.
	 */
	private static final String NS_COMMITMENTACC = "commitmentacc";
	private static final String NS_CONTRACTMASTER = "contractmaster";
	private static final String NS_CURRENCY = "currency";
	private static final String NS_DATALOAD = "dataload";
	private static final String NS_DOCUMENT = "document";
	private static final String NS_DOCUMENTINFO = "documentinfo";
	private static final String NS_DOCUMENTMASTER = "documentmaster";
	private static final String NS_GOODSRECEIVEDNOTE = "goodsreceivednote";
	private static final String NS_INPUT = "input";
	private static final String NS_INPUTTEMPLATEMASTER = "inputtemplatemaster";
	private static final String NS_ITEM = "item";
	private static final String NS_ITEMHIERARCHY = "itemhierarchy";
	private static final String NS_POPSELECTOR = "popselector";
	private static final String NS_PRICEMATRIXMASTER = "pricematrixmaster";
	private static final String NS_PRINTING = "printing";
	private static final String NS_PROCESSMASTER = "processmaster";
	private static final String NS_PURCHASEORDER = "purchaseorder";
	private static final String NS_RECEIPTING = "receipting";
	private static final String NS_REQUESTFORQUOTE = "requestforquote";
	private static final String NS_REQUISITION = "requisition";
	private static final String NS_RETURNTOSUPPLIER = "returntosupplier";
	private static final String NS_SECURITYREPORTS = "securityreports";
	private static final String NS_SUPPLIERFINDER = "supplierfinder";
	/**
	 * This namespace is tasks while its noun is POPTaskManager, so the namespace and the noun are
	 * worded differently.
	 */
	private static final String NS_TASKS = "tasks";
	private static final String NS_UDFMASTER = "udfmaster";

	public static void register()
	{
		add(new PopInfo(NS_APPPARAMS, "POPAppParams", "1.0", "11.1", "11.2", "11.3"));
		add(new PopInfo(NS_ASSOCIATION, "POPAssociation", "1.0", "11.2"));
		add(new PopInfo(NS_AUTHORISATION, "POPAuthorisation", "1.0", "11.1", "11.2", "11.3"));
		// Only "1.0" is listed for this noun. It is one of two entries here with a single version.
		add(new PopInfo(NS_BUYER, "POPBuyer", "1.0"));
		add(new PopInfo(NS_CALLOFF, "POPCallOff", "1.0", "11.1", "11.2", "11.3"));
		add(new PopInfo(NS_CAPABILITYMASTER, "POPCapabilityMaster", "1.0", "11.1"));
		add(new PopInfo(NS_COMMITMENTACC, "POPCommitmentAccounting", "1.0", "11.1", "11.2", "11.3"));
		add(new PopInfo(NS_CONTRACTMASTER, "POPContractMaster", "1.0", "11.2"));
		add(new PopInfo(NS_CURRENCY, "POPCurrency", "1.0", "11.2"));
		add(new PopInfo(NS_DATALOAD, "POPDataLoad", "1.0", "11.1", "11.2", "11.3"));
		add(new PopInfo(NS_DOCUMENT, "POPDocument", "1.0", "11.1", "11.2", "11.3"));
		add(new PopInfo(NS_DOCUMENTINFO, "POPDocumentInfo", "1.0", "11.1"));
		add(new PopInfo(NS_DOCUMENTMASTER, "POPDocumentMaster", "1.0", "11.1", "11.2", "11.3"));
		add(new PopInfo(NS_GOODSRECEIVEDNOTE, "POPGoodsReceivedNote", "1.0", "11.1", "11.2", "11.3"));
		add(new PopInfo(NS_INPUT, "POPInput", "1.0", "11.2", "11.3"));
		add(new PopInfo(NS_INPUTTEMPLATEMASTER, "POPInputTemplateMaster", "1.0", "11.1", "11.2", "11.3"));
		add(new PopInfo(NS_ITEM, "POPItem", "1.0", "11.1", "11.2", "11.3"));
		add(new PopInfo(NS_ITEMHIERARCHY, "POPItemHierarchy", "1.0", "11.1"));
		add(new PopInfo(NS_POPSELECTOR, "POPSelector", "1.0", "11.3"));
		add(new PopInfo(NS_PRICEMATRIXMASTER, "POPPriceMatrixMaster", "1.0", "11.3"));
		add(new PopInfo(NS_PRINTING, "POPPrinting", "1.0", "11.2", "11.3"));
		add(new PopInfo(NS_PROCESSMASTER, "POPProcessMaster", "1.0", "11.1", "11.2"));
		add(new PopInfo(NS_PURCHASEORDER, "POPPurchaseOrder", "1.0", "11.1", "11.2", "11.3"));
		add(new PopInfo(NS_RECEIPTING, "POPReceipting", "1.0", "11.1", "11.2", "11.3"));
		add(new PopInfo(NS_REQUESTFORQUOTE, "POPRequestForQuote", "1.0", "11.2", "11.3"));
		add(new PopInfo(NS_REQUISITION, "POPRequisition", "1.0", "11.1", "11.2", "11.3"));
		add(new PopInfo(NS_RETURNTOSUPPLIER, "POPReturnToSupplier", "1.0", "11.1", "11.2", "11.3"));
		// This is the only entry here without "1.0"; "11.3" is its single version.
		add(new PopInfo(NS_SECURITYREPORTS, "POPSecurityReports", "11.3"));
		add(new PopInfo(NS_SUPPLIERFINDER, "POPSupplierFinder", "1.0", "11.3"));
		add(new PopInfo(NS_TASKS, "POPTaskManager", "1.0", "11.2"));
		add(new PopInfo(NS_UDFMASTER, "POPUDFMaster", "1.0", "11.3"));
	}

	/**
	 * Private, so register() alone creates instances. The versions arrive as a varargs array and
	 * are passed as given to the ServiceInfo constructor.
	 */
	private PopInfo(String productNamespace, String noun, String... versions)
	{
		super(productNamespace, noun, versions);
	}

	/**
	 * Returns PRODUCT for every instance, whatever namespace it was built with.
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
