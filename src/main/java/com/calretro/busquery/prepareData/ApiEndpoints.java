package com.calretro.busquery.prepareData;

/**
 * Mirror hosts are stored with placeholder separators that BusDataClient.resolveUrl turns into a
 * URL.
 */
public class ApiEndpoints
{
    static String[] mirrorHosts;
    static String[] customHosts;
    static int index;
    
    public static int indexOfHost(final String s) {
        try {
            for (int i = 0; i < ApiEndpoints.mirrorHosts.length; ++i) {
                if (ApiEndpoints.mirrorHosts[i].equals(s)) {
                    return i;
                }
            }
        }
        catch (Exception ex) {}
        // Any failure, an unset list included, reads as not found.
        return -1;
    }
    
    public static String currentHost() {
        // index wraps by the host count, so any non-negative index is valid; a negative one
        // throws.
        return ApiEndpoints.mirrorHosts[ApiEndpoints.index % ApiEndpoints.mirrorHosts.length];
    }
    
    /**
     * n is the attempt number. Attempt 0 keeps the URL; later attempts move a host starting with
     * "calretro" to the custom host after it, or to the first one when it is not listed, wrapping
     * at the end.
     */
    public static String rewriteHost(String s, final int n) {
        if (n != 0) {
            try {
                if (ApiEndpoints.customHosts != null && ApiEndpoints.customHosts.length != 0) {
                    // The host is the text between "://" and the next '/'.
                    final String replaceAll = s.replaceAll(".*:\\/\\/(.*?)\\/.*", "$1");
                    if (!replaceAll.startsWith("calretro")) {
                        return s;
                    }
                    String s2 = null;
                    for (int i = 0; i < ApiEndpoints.customHosts.length; ++i) {
                        if (ApiEndpoints.customHosts[i].equals(replaceAll)) {
                            s2 = ApiEndpoints.customHosts[(i + 1) % ApiEndpoints.customHosts.length];
                            break;
                        }
                    }
                    String s3;
                    if ((s3 = s2) == null) {
                        s3 = ApiEndpoints.customHosts[0];
                    }
                    // Dots are escaped because replaceFirst reads its first argument as a regex.
                    s = s.replaceFirst(replaceAll.replace(".", "\\."), s3);
                }
            }
            catch (Exception ex) {}
        }
        return s;
    }
    
    public static void setIndex(final int index) {
        ApiEndpoints.index = index;
    }
    
    public static void setHosts(final String[] array) {
        ApiEndpoints.mirrorHosts = new String[array.length];
        for (int i = 0; i < ApiEndpoints.mirrorHosts.length; ++i) {
            ApiEndpoints.mirrorHosts[i] = array[i];
        }
    }
    
    public static int randomIndex() {
        return (int)(Math.random() * ApiEndpoints.mirrorHosts.length) % ApiEndpoints.mirrorHosts.length;
    }
    
    public static String hostAt(final int n) {
        return ApiEndpoints.mirrorHosts[n % ApiEndpoints.mirrorHosts.length];
    }
    
    public static void setCustomHosts(final String[] customHosts) {
        ApiEndpoints.customHosts = customHosts;
    }
    
    public static int nextIndex() {
        return (ApiEndpoints.index + 1) % ApiEndpoints.mirrorHosts.length;
    }
    
    public static String schemePrefix(final int n) {
        if (n == 0) {
            return String.valueOf("http") + "://";
        }
        return String.valueOf("http") + "s://";
    }
    
    public static int hostCount() {
        return ApiEndpoints.mirrorHosts.length;
    }
    
    static {
        ApiEndpoints.mirrorHosts = new String[] { "goderxx*techyy*", "calretro2xx*techyy*" };
        ApiEndpoints.customHosts = null;
    }
}
