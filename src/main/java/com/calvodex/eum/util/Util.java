package com.calvodex.eum.util;

import java.util.Hashtable;

/** Helpers of the end-user monitoring agents. */
public class Util
{
    /** The config's value for key as text, or def when the config or the key is missing. */
    public static String getProperty(Hashtable config, String key, String def)
    {
        if (config == null || config.get(key) == null)
        {
            return def;
        }
        return config.get(key).toString();
    }

    /** The host as it goes into a URL: an IPv6 address in brackets, anything else unchanged. */
    public static String getLiteralAddress(String host)
    {
        if (host != null && host.indexOf(':') != -1 && !host.startsWith("["))
        {
            return "[" + host + "]";
        }
        return host;
    }
}
