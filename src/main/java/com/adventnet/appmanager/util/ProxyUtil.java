package com.adventnet.appmanager.util;

import java.util.Properties;

public class ProxyUtil
{

    /** The HTTP proxy of the global settings (am.proxy.host, am.proxy.port, am.proxy.user): host, port, user. */
    public static Properties getProxyProps()
    {
        Properties p = new Properties();
        String host = DBUtil.getGlobalConfigValue("am.proxy.host");//No I18N
        if (host != null)
        {
            p.setProperty("host", host);//No I18N
            String port = DBUtil.getGlobalConfigValue("am.proxy.port");//No I18N
            p.setProperty("port", port == null ? "80" : port);//No I18N
            String user = DBUtil.getGlobalConfigValue("am.proxy.user");//No I18N
            if (user != null)
            {
                p.setProperty("user", user);//No I18N
            }
        }
        return p;
    }
}
