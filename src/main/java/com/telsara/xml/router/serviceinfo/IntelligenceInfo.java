/*
 * Lists the intelligence product's XML services. register creates one IntelligenceInfo for each
 * noun and passes it to ServiceInfo's static add: 50 entries in all, each at version "1.0" only.
 * Many nouns share a namespace, with twenty Dimension nouns under dimensions and eighteen Map
 * nouns under maps, so the noun rather than the namespace tells these entries apart. Both product
 * overrides return "intelligence", so here the namespace product and the owning product are the
 * same.
 */
package com.telsara.xml.router.serviceinfo;

import com.telsara.xml.router.ServiceInfo;

public class IntelligenceInfo extends ServiceInfo {

    public static final String PRODUCT = "intelligence";

    // Namespaces.
    private static final String NS_BUDGET = "budget";
    /**
     * Fourteen namespace constants serve fifty entries. Some map to nouns unlike their own names,
     * such as budget to BudgetHistory and pickers to LocationPicker.
     */
    private static final String NS_COMPANYPARAMETERS = "companyparameters";
    private static final String NS_DIMENSIONS = "dimensions";
    private static final String NS_EVENTVIEWER = "eventviewer";
    private static final String NS_GLOBALPARAMETERS = "globalparameters";
    private static final String NS_KPIRESULT = "kpiresult";
    private static final String NS_KPIWIZARD = "kpiwizard";
    private static final String NS_MAPS = "maps";
    private static final String NS_PARAMSLOOKUP = "paramslookup";
    private static final String NS_PICKERS = "pickers";
    private static final String NS_SOURCESYSTEM = "sourcesystem";
    private static final String NS_STATISTICS = "statistics";
    private static final String NS_SUMMARYBALANCE = "summarybalance";
    private static final String NS_SUMMARYQUANTITY = "summaryquantity";

    /**
     * Entries run in alphabetical order of noun, which is why LocationPicker under pickers sits
     * between KPIWizard and the maps block. Every call passes exactly one version, "1.0"; adding a
     * version to a service means extending that call's varargs.
     */
    public static void register() {
        add(new IntelligenceInfo(NS_BUDGET, "BudgetHistory", "1.0"));
        add(new IntelligenceInfo(NS_COMPANYPARAMETERS, "CompanyParameters", "1.0"));
        // Twenty nouns share the dimensions namespace; each is a separate instance with the same
        // namespace and version.
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionAddressCategory", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionAsset", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionAssetBook", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionAssetField", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionBudget", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionCompany", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionCostCentre", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionCurrency", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionCustomer", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionDocumentType", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionEmployee", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionGeneral", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionNominal", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionPeriod", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionProduct", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionProject", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionQuantityDescription", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionSubAccount", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionSupplier", "1.0"));
        add(new IntelligenceInfo(NS_DIMENSIONS, "DimensionUser", "1.0"));
        add(new IntelligenceInfo(NS_EVENTVIEWER, "EventViewer", "1.0"));
        add(new IntelligenceInfo(NS_GLOBALPARAMETERS, "GlobalParameters", "1.0"));
        add(new IntelligenceInfo(NS_KPIRESULT, "KPIResult", "1.0"));
        add(new IntelligenceInfo(NS_KPIWIZARD, "KPIWizard", "1.0"));
        // LocationPicker is the only noun in the pickers namespace.
        add(new IntelligenceInfo(NS_PICKERS, "LocationPicker", "1.0"));
        // Eighteen nouns share the maps namespace. Several echo a Dimension noun, such as MapAsset
        // and DimensionAsset, but not every one does; MapHierarchy, for example, has no Dimension
        // counterpart.
        add(new IntelligenceInfo(NS_MAPS, "MapAddressCategory", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapAsset", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapAssetBook", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapAssetField", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapBudgetCode", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapCompany", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapCompanyBank", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapCompanyPicker", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapCurrency", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapDocumentType", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapElement", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapElementType", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapGeneral", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapGroupCode", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapHierarchy", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapPeriod", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapQuantityDescription", "1.0"));
        add(new IntelligenceInfo(NS_MAPS, "MapUser", "1.0"));
        add(new IntelligenceInfo(NS_PARAMSLOOKUP, "ParamsLookup", "1.0"));
        add(new IntelligenceInfo(NS_SOURCESYSTEM, "SourceSystem", "1.0"));
        add(new IntelligenceInfo(NS_STATISTICS, "Statistics", "1.0"));
        add(new IntelligenceInfo(NS_SUMMARYBALANCE, "SummaryBalance", "1.0"));
        add(new IntelligenceInfo(NS_SUMMARYQUANTITY, "SummaryQuantity", "1.0"));
    }

    /**
     * Private, so register is the only caller in this class; it forwards namespace, noun and
     * versions to ServiceInfo unchanged.
     */
    private IntelligenceInfo(String productNamespace, String noun, String ... versions) {
        super(productNamespace, noun, versions);
    }

    /**
     * Returns PRODUCT, so unlike the finance class the namespace product equals the owning
     * product, "intelligence".
     */
    @Override
    public String getNamespaceProduct() {
        return PRODUCT;
    }

    /**
     * Returns the same constant as getNamespaceProduct, so changing PRODUCT changes both answers.
     */
    @Override
    public String getOwningProduct() {
        return PRODUCT;
    }

}
