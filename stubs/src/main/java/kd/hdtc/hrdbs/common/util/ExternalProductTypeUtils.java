/*
 * Stand-in for the HR base library's check of which external transfer product this environment
 * works with. The stand-in reads the system property "hrcc.external.product": "iptm" selects the
 * iptm product (the XK environment); anything else, or no setting, the default ricc product.
 */
package kd.hdtc.hrdbs.common.util;

import java.util.Locale;

public final class ExternalProductTypeUtils {

    /** System property naming the external product: "ricc" (default) or "iptm". */
    public static final String PRODUCT_PROPERTY = "hrcc.external.product";

    private ExternalProductTypeUtils() {
    }

    public static boolean isXKEnvironment() {
        return "iptm".equals(getProductApp());
    }

    /** App number of the external product in use: "iptm" or "ricc". */
    public static String getProductApp() {
        String product = System.getProperty(PRODUCT_PROPERTY, "ricc").trim().toLowerCase(Locale.ROOT);
        return "iptm".equals(product) ? "iptm" : "ricc";
    }
}
