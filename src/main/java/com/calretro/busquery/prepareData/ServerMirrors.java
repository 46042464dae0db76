package com.calretro.busquery.prepareData;

public class ServerMirrors
{
    static String[] mirrorHosts;
    static String[] customHosts;
    static int index;
    
    public static int indexOfHost(final String s) {
        try {
            for (int i = 0; i < ServerMirrors.mirrorHosts.length; ++i) {
                if (ServerMirrors.mirrorHosts[i].equals(s)) {
                    return i;
                }
            }
        }
        catch (Exception ex) {}
        return -1;
    }
    
    public static String currentHost() {
        return ServerMirrors.mirrorHosts[ServerMirrors.index % ServerMirrors.mirrorHosts.length];
    }
    
    public static String rewriteHost(String s, final int n) {
        if (n != 0) {
            try {
                if (ServerMirrors.customHosts != null && ServerMirrors.customHosts.length != 0) {
                    final String replaceAll = s.replaceAll(".*:\\/\\/(.*?)\\/.*", "$1");
                    if (!replaceAll.startsWith("calretro")) {
                        return s;
                    }
                    String s2 = null;
                    for (int i = 0; i < ServerMirrors.customHosts.length; ++i) {
                        if (ServerMirrors.customHosts[i].equals(replaceAll)) {
                            s2 = ServerMirrors.customHosts[(i + 1) % ServerMirrors.customHosts.length];
                            break;
                        }
                    }
                    String s3;
                    if ((s3 = s2) == null) {
                        s3 = ServerMirrors.customHosts[0];
                    }
                    s = s.replaceFirst(replaceAll.replace(".", "\\."), s3);
                }
            }
            catch (Exception ex) {}
        }
        return s;
    }
    
    public static void setIndex(final int index) {
        ServerMirrors.index = index;
    }
    
    public static void setHosts(final String[] array) {
        ServerMirrors.mirrorHosts = new String[array.length];
        for (int i = 0; i < ServerMirrors.mirrorHosts.length; ++i) {
            ServerMirrors.mirrorHosts[i] = array[i];
        }
    }
    
    public static int randomIndex() {
        return (int)(Math.random() * ServerMirrors.mirrorHosts.length) % ServerMirrors.mirrorHosts.length;
    }
    
    public static String hostAt(final int n) {
        return ServerMirrors.mirrorHosts[n % ServerMirrors.mirrorHosts.length];
    }
    
    public static void setCustomHosts(final String[] customHosts) {
        ServerMirrors.customHosts = customHosts;
    }
    
    public static int nextIndex() {
        return (ServerMirrors.index + 1) % ServerMirrors.mirrorHosts.length;
    }
    
    public static String schemePrefix(final int n) {
        if (n == 0) {
            return String.valueOf("http") + "://";
        }
        return String.valueOf("http") + "s://";
    }
    
    public static int hostCount() {
        return ServerMirrors.mirrorHosts.length;
    }
    
    static {
        ServerMirrors.mirrorHosts = new String[] { "goderxx*techyy*", "calretro2xx*techyy*" };
        ServerMirrors.customHosts = null;
    }
}
