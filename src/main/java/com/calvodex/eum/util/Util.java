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
}
