package com.adventnet.appmanager.util;

/** Helpers for host names and IPv4/IPv6 addresses. */
public class IPV6Util
{
    /** True for a fully qualified host name: dotted, and not an IPv4 or IPv6 address. */
    public static boolean isHostnameFullyQualified(String host)
    {
        if (host == null || host.indexOf(':') != -1 || host.matches("\\d+(\\.\\d+){3}"))//No I18N
        {
            return false;
        }
        String name = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        return name.indexOf('.') > 0 && !name.endsWith(".");
    }
}
