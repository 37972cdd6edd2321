package com.adventnet.appmanager.server.framework;

import java.util.Hashtable;

/** The script monitors' process: the loaded collector of each monitor, by resource id. */
public class AMScriptProcess
{
    public static Hashtable<String, AM_KeyValueDataCollector> resid_instance = new Hashtable<String, AM_KeyValueDataCollector>();
}
