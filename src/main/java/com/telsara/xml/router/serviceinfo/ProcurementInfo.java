/*
 * Registers the Order and Requisition nouns of the "procurement" product through the inherited add
 * method, each under its own namespace with version "1.0" only. Both getters return PRODUCT.
 */
package com.telsara.xml.router.serviceinfo;

import com.telsara.xml.router.ServiceInfo;

public class ProcurementInfo extends ServiceInfo
{
	public static final String PRODUCT = "procurement";

	private static final String NS_ORDER = "order";
	private static final String NS_REQUISITION = "requisition";

	public static void register()
	{
		add(new ProcurementInfo(NS_ORDER, "Order", "1.0"));
		add(new ProcurementInfo(NS_REQUISITION, "Requisition", "1.0"));
	}

	/**
	 * Private, so only register() can construct instances.
	 */
	private ProcurementInfo(String productNamespace, String noun, String... versions)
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
