package com.adventnet.appmanager.util;

/** Settings for reaching outside products. */
public class ExtProdUtil
{
    /** An HTTP proxy is configured (the https.proxyHost setting). */
    public static boolean isProxyConfigured()
    {
        return !ProxyUtil.getProxyProps().isEmpty();
    }
}
