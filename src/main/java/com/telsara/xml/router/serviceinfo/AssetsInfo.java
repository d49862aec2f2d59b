/*
 * Registers each Assets service with ServiceInfo through add, pairing a namespace name with the
 * noun that names the service and the versions it accepts. Every entry reports assets as its
 * owning product but eassets as its namespace product.
 */
package com.telsara.xml.router.serviceinfo;

import com.telsara.xml.router.ServiceInfo;

/**
 * List of Assets services.
 */
public class AssetsInfo extends ServiceInfo {

    /**
     * Returned by getOwningProduct for every entry.
     */
    public static final String PRODUCT = "assets";
    /**
     * Returned by getNamespaceProduct; it differs from PRODUCT, unlike in CommonInfo.
     */
    public static final String NS_PRODUCT = "eassets";

    /**
     * Per-service namespace names, each passed as the first constructor argument in register.
     */
    private static final String NS_ACCOUNTMAPPING = "accountmapping";
    private static final String NS_ASSET = "asset";
    private static final String NS_ASSETFINDER = "assetfinder";
    private static final String NS_ASSETLOG = "assetlog";
    private static final String NS_ASSETSELECTOR = "assetselector";
    private static final String NS_ASSETSUPGRADE = "assetsupgrade";
    private static final String NS_BOOKMASTER = "bookmaster";
    private static final String NS_BULKUPLOAD = "bulkupload";
    private static final String NS_BULKUPLOADLOGGING = "bulkuploadlogging";
    private static final String NS_CANCELDEPRECIATION = "canceldepreciation";
    private static final String NS_CATEGORYMASTER = "categorymaster";
    private static final String NS_DEPRECATIONMASTER = "deprecationmaster";
    private static final String NS_DEPRECIATION = "depreciation";
    private static final String NS_DISPOSAL = "disposal";
    private static final String NS_FORECASTING = "forecasting";
    private static final String NS_NUMRULEMASTER = "numrulemaster";
    private static final String NS_POSTINGMASTER = "postingmaster";
    private static final String NS_REVALUATION = "revaluation";
    private static final String NS_TRANSFER = "transfer";
    private static final String NS_YEARPERIODMASTER = "yearperiodmaster";


    /**
     * These services are added only here. Each add builds one instance whose versions are the
     * trailing arguments in the order written, so Asset gets five: 1.0 through 4.0, then 11.3.
     */
    public static void register() {
        add(new AssetsInfo(NS_ACCOUNTMAPPING, "AccountMapping", "1.0"));
        add(new AssetsInfo(NS_ASSET, "Asset", "1.0", "2.0", "3.0", "4.0", "11.3"));
        add(new AssetsInfo(NS_ASSETFINDER, "AssetFinder", "1.0", "2.0"));
        add(new AssetsInfo(NS_ASSETLOG, "AssetLog", "1.0"));
        add(new AssetsInfo(NS_ASSETSELECTOR, "AssetSelector", "1.0"));
        add(new AssetsInfo(NS_ASSETSUPGRADE, "AssetsUpgrade", "1.0"));
        add(new AssetsInfo(NS_BOOKMASTER, "BookMaster", "1.0", "2.0"));
        add(new AssetsInfo(NS_BULKUPLOAD, "BulkUpload", "1.0", "2.0", "11.3"));
        add(new AssetsInfo(NS_BULKUPLOADLOGGING, "BulkUploadLogging", "1.0"));
        add(new AssetsInfo(NS_CANCELDEPRECIATION, "CancelDepreciation", "1.0", "2.0"));
        add(new AssetsInfo(NS_CATEGORYMASTER, "CategoryMaster", "1.0", "2.0", "3.0", "11.3"));
        add(new AssetsInfo(NS_DEPRECIATION, "Depreciation", "1.0", "2.0"));
        add(new AssetsInfo(NS_DEPRECATIONMASTER, "DepreciationMaster", "1.0", "2.0", "3.0"));
        add(new AssetsInfo(NS_DISPOSAL, "Disposal", "1.0", "2.0", "3.0", "11.3"));
        add(new AssetsInfo(NS_FORECASTING, "Forecasting", "1.0", "2.0"));
        add(new AssetsInfo(NS_NUMRULEMASTER, "NumRuleMaster", "1.0", "2.0"));
        // The namespace name and the noun differ here: postingmaster pairs with PostRuleMaster.
        add(new AssetsInfo(NS_POSTINGMASTER, "PostRuleMaster", "1.0", "2.0", "3.0", "4.0", "11.3"));
        add(new AssetsInfo(NS_REVALUATION, "Revaluation", "1.0", "2.0"));
        add(new AssetsInfo(NS_TRANSFER, "Transfer", "1.0", "2.0", "11.3"));
        // Likewise, yearperiodmaster pairs with the noun YearPeriod.
        add(new AssetsInfo(NS_YEARPERIODMASTER, "YearPeriod", "1.0"));
    }


    /**
     * Private, so register is the only place instances are made.
     */
    private AssetsInfo(String productNamespace, String noun, String... versions) {
        super(productNamespace, noun, versions);
    }

    @Override
    public String getNamespaceProduct() {
        return NS_PRODUCT;
    }

    @Override
    public String getOwningProduct() {
        return PRODUCT;
    }

}
