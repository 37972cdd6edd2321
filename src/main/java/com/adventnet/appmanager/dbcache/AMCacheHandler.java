package com.adventnet.appmanager.dbcache;

import java.util.Hashtable;

public class AMCacheHandler
{

    /** Group id to the device the group depends on (set when a group is bound to a device). */
    private static final Hashtable<String, Object> dependentDevices = new Hashtable<String, Object>();

    /** The device the group depends on, null when none. */
    public static Object getDependentDevice(String haid)
    {
        return dependentDevices.get(haid);
    }
}
