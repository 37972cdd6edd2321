package com.adventnet.appmanager.util;

/** Settings for reaching outside products. */
public class ExtProdUtil
{
    /** An HTTP proxy is configured (global setting am.proxy.host). */
    public static boolean isProxyConfigured()
    {
        String host = DBUtil.getGlobalConfigValue("am.proxy.host");//No I18N
        return host != null && !host.trim().isEmpty();
    }
}
