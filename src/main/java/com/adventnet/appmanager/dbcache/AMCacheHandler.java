package com.adventnet.appmanager.dbcache;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.adventnet.appmanager.util.DBUtil;

public class AMCacheHandler
{

    /** Group id to the device the group depends on (set when a group is bound to a device). */
    private static final Hashtable<String, Object> dependentDevices = new Hashtable<String, Object>();

    /** The device the group depends on, null when none. */
    public static Object getDependentDevice(String haid)
    {
        return dependentDevices.get(haid);
    }
    private static final Map<Integer, java.util.ArrayList> thresholdProfiles = new ConcurrentHashMap<Integer, java.util.ArrayList>();

    /** Caches the threshold profile's row of AM_THRESHOLDCONFIG (when it exists). */
    public static void setThresholdProfileinCache(int thresholdId)
    {
        java.util.ArrayList<java.util.ArrayList> rows = DBUtil.getRowsWithParams("select ID, NAME, TYPE, CRITICALTHRESHOLDCONDITION, CRITICALTHRESHOLDVALUE, WARNINGTHRESHOLDCONDITION, WARNINGTHRESHOLDVALUE, INFOTHRESHOLDCONDITION, INFOTHRESHOLDVALUE from AM_THRESHOLDCONFIG where ID=?", (long) thresholdId);//No I18N
        if (!rows.isEmpty())
        {
            thresholdProfiles.put(thresholdId, rows.get(0));
        }
    }

    /** Entity ("resourceid_attributeid") to the threshold profile mapped to it. */
    private static final Map<String, Long> thresholdConfigurations = new ConcurrentHashMap<String, Long>();

    public static void setThresholdConfiguration(String entity, long thresholdId)
    {
        thresholdConfigurations.put(entity, thresholdId);
    }

    public static void removeThresholdConfiguration(String entity)
    {
        thresholdConfigurations.remove(entity);
    }
}
