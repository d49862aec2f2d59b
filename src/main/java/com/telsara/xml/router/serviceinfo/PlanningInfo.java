/*
 * Registers three planning nouns through the inherited add method, each under its own namespace
 * with "1.0" as its only version. Both getters report PRODUCT as the namespace product and the
 * owning product.
 */
package com.telsara.xml.router.serviceinfo;

import com.telsara.xml.router.ServiceInfo;

public class PlanningInfo extends ServiceInfo
{
	public static final String PRODUCT = "planningm";

	private static final String NS_INTERCOMPANYACCOUNTSMASTER = "intercompanyaccountsmaster";
	private static final String NS_PLIBALANCEMASTER = "plibalancemaster";
	private static final String NS_VERSION = "version";

	public static void register()
	{
		add(new PlanningInfo(NS_INTERCOMPANYACCOUNTSMASTER, "IntercompanyAccountsMaster", "1.0"));
		add(new PlanningInfo(NS_PLIBALANCEMASTER, "PliBalanceMaster", "1.0"));
		add(new PlanningInfo(NS_VERSION, "Version", "1.0"));
	}

	/**
	 * Private, so register() is the only source of instances.
	 */
	private PlanningInfo(String productNamespace, String noun, String... versions)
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
