package com.adventnet.appmanager.util;

import java.net.InetAddress;

/** The product's base URL, as links in mails and pages give it. */
public class GenURLForHTML
{
    /** The setting am.server.url when given, else http://<this host>:<am.webserver.port, 9090>. */
    public static String getServerUrl()
    {
        String url = EnterpriseUtil.setting("am.server.url", null);//No I18N
        if (url != null && url.length() > 0)
        {
            return url;
        }
        String host = "localhost";//No I18N
        try
        {
            host = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (Exception e)
        {
            // keep localhost
        }
        String port = EnterpriseUtil.setting("am.webserver.port", "9090");//No I18N
        return "http://" + host + ":" + port;//No I18N
    }
}
