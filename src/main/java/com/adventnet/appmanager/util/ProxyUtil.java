package com.adventnet.appmanager.util;

import java.util.Properties;

import com.adventnet.appmanager.cloud.utils.CloudUtility;

public class ProxyUtil
{

    /**
     * The proxy to reach the host through: "host" and "port" from the https.proxyHost / https.proxyPort settings;
     * empty (no proxy) when none is set, when the host is listed in http.nonProxyHosts, or when the host's endpoint
     * setting points elsewhere.
     */
    public static Properties proxyCheck(String host)
    {
        Properties proxy = new Properties();
        String proxyHost = System.getProperty("https.proxyHost");//No I18N
        String nonProxy = System.getProperty("http.nonProxyHosts", "");//No I18N
        if (proxyHost == null || proxyHost.isEmpty() || CloudUtility.getEndpoint(host, null) != null)
        {
            return proxy;
        }
        for (String pattern : nonProxy.split("\\|"))
        {
            if (!pattern.isEmpty() && host.matches(pattern.replace(".", "\\.").replace("*", ".*")))
            {
                return proxy;
            }
        }
        proxy.setProperty("host", proxyHost);//No I18N
        proxy.setProperty("port", System.getProperty("https.proxyPort", "443"));//No I18N
        return proxy;
    }

    /** The configured proxy: "host", "port" (and "username", "password" when set) of https.proxy* (ssl) or http.proxy*. */
    public static Properties getProxyProps(boolean ssl)
    {
        String prefix = ssl ? "https." : "http.";//No I18N
        Properties proxy = new Properties();
        String host = System.getProperty(prefix + "proxyHost");//No I18N
        if (host != null && !host.isEmpty())
        {
            proxy.setProperty("host", host);//No I18N
            proxy.setProperty("port", System.getProperty(prefix + "proxyPort", ssl ? "443" : "80"));//No I18N
            if (System.getProperty(prefix + "proxyUser") != null)//No I18N
            {
                proxy.setProperty("username", System.getProperty(prefix + "proxyUser"));//No I18N
                proxy.setProperty("password", System.getProperty(prefix + "proxyPassword", ""));//No I18N
            }
        }
        return proxy;
    }

    /** The configured HTTP proxy (https.proxyHost / https.proxyPort settings): "host" and "port", empty when none. */
    public static Properties getProxyProps()
    {
        Properties proxy = new Properties();
        String proxyHost = System.getProperty("https.proxyHost");//No I18N
        if (proxyHost != null && !proxyHost.isEmpty())
        {
            proxy.setProperty("host", proxyHost);//No I18N
            proxy.setProperty("port", System.getProperty("https.proxyPort", "443"));//No I18N
        }
        return proxy;
    }
}
