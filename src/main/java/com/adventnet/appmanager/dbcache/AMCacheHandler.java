package com.adventnet.appmanager.dbcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.adventnet.appmanager.util.DBUtil;

public class AMCacheHandler
{

    private static final Map<Integer, java.util.ArrayList> thresholdProfiles = new ConcurrentHashMap<Integer, java.util.ArrayList>();

    /** Caches the threshold profile's row of AM_THRESHOLDCONFIG (when it exists). */
    public static void setThresholdProfileinCache(int thresholdId)
    {
        java.util.ArrayList<java.util.ArrayList> rows = DBUtil.getRows("select ID, NAME, TYPE, CRITICALTHRESHOLDCONDITION, CRITICALTHRESHOLDVALUE, WARNINGTHRESHOLDCONDITION, WARNINGTHRESHOLDVALUE, INFOTHRESHOLDCONDITION, INFOTHRESHOLDVALUE from AM_THRESHOLDCONFIG where ID=" + thresholdId);//No I18N
        if (!rows.isEmpty())
        {
            thresholdProfiles.put(thresholdId, rows.get(0));
        }
    }
}
