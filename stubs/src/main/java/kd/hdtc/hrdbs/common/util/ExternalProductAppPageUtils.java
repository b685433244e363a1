/*
 * Stand-in for the HR base library's page numbers of the external transfer product (ricc or iptm,
 * see ExternalProductTypeUtils): its config items, three-level config item tree, pack schemes and
 * data packets. Each number is the product's app number followed by the page's own name, the form
 * the business layer itself uses for the config item page ("ricc_configitems").
 */
package kd.hdtc.hrdbs.common.util;

public final class ExternalProductAppPageUtils {

    private ExternalProductAppPageUtils() {
    }

    public static String getConfItemPage() {
        return page("configitems");
    }

    public static String getConfItemThreePage() {
        return page("configitemthree");
    }

    public static String getPackSchemePage() {
        return page("packscheme");
    }

    public static String getDataPacketPage() {
        return page("datapacket");
    }

    private static String page(String name) {
        return ExternalProductTypeUtils.getProductApp() + "_" + name;
    }
}
