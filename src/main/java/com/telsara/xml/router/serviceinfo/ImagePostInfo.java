/*
 * Declares the single imagepost service, noun Imagepost at version "1.0", whose owning and
 * namespace product names are both "imagepost".
 */
package com.telsara.xml.router.serviceinfo;

import com.telsara.xml.router.ServiceInfo;

public class ImagePostInfo extends ServiceInfo {

    public static final String PRODUCT = "imagepost";

    // Namespaces.
    private static final String NS_IMAGEPOST = "imagepost";

    public static void register() {
        add(new ImagePostInfo(NS_IMAGEPOST, "Imagepost", "1.0"));
    }

    private ImagePostInfo(String productNamespace, String noun, String ... versions) {
        super(productNamespace, noun, versions);
    }

    @Override
    public String getOwningProduct() {
        return PRODUCT;
    }

    @Override
    public String getNamespaceProduct() {
        // Uses the namespace constant, which holds the same string as PRODUCT.
        return NS_IMAGEPOST;
    }

}
