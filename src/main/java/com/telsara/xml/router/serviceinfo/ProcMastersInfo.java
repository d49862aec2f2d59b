/*
 * Registers four nouns of the "procmasters" product through the inherited add method, each
 * accepting versions "1.0" and "2.0". Both getters return PRODUCT.
 */
package com.telsara.xml.router.serviceinfo;

import com.telsara.xml.router.ServiceInfo;

public class ProcMastersInfo extends ServiceInfo
{
	public static final String PRODUCT = "procmasters";

	private static final String NS_CAPABILITY = "capability";
	private static final String NS_DOCUMENT = "document";
	private static final String NS_EXTENDEDSUPPLIER = "extendedsupplier";
	private static final String NS_SYSTEMPARAMETERS = "systemparameters";

	public static void register()
	{
		// The noun CadCapability sits under the namespace capability, because the namespace and
		// the noun are separate strings.
		add(new ProcMastersInfo(NS_CAPABILITY, "CadCapability", "1.0", "2.0"));
		add(new ProcMastersInfo(NS_DOCUMENT, "Document", "1.0", "2.0"));
		add(new ProcMastersInfo(NS_EXTENDEDSUPPLIER, "ExtendedSupplier", "1.0", "2.0"));
		add(new ProcMastersInfo(NS_SYSTEMPARAMETERS, "SystemParameters", "1.0", "2.0"));
	}

	/**
	 * Private, so register() alone creates instances.
	 */
	private ProcMastersInfo(String productNamespace, String noun, String... versions)
	{
		super(productNamespace, noun, versions);
	}

	@Override
	public String getOwningProduct()
	{
		return PRODUCT;
	}

	@Override
	public String getNamespaceProduct()
	{
		return PRODUCT;
	}
}
