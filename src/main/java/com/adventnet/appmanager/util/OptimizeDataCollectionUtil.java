package com.adventnet.appmanager.util;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The optimized data collection: the monitors whose collection of a component is off (status '0') and those where
 * it is on, per AM_OPTIMIZEDC rows (RESOURCEID, COMPONENTNAME, STATUS).
 */
public class OptimizeDataCollectionUtil
{
    private static final Set<String> disabled = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> enabled = new ConcurrentHashMap<String, String>();

    public static void updateDisableCollectionSet()
    {
        disabled.clear();
        for (ArrayList row : DBUtil.getRows("select RESOURCEID, COMPONENTNAME from AM_OPTIMIZEDC where STATUS='0'"))//No I18N
        {
            disabled.add(row.get(0) + "#" + row.get(1));
        }
    }

    public static void updateEnableCollectionMap()
    {
        enabled.clear();
        for (ArrayList row : DBUtil.getRows("select RESOURCEID, COMPONENTNAME from AM_OPTIMIZEDC where STATUS='1'"))//No I18N
        {
            enabled.put(row.get(0) + "#" + row.get(1), "1");
        }
    }
}
