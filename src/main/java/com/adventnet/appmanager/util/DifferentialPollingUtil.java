package com.adventnet.appmanager.util;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Caches the components polled at their own interval (AM_DIFFERENTIALPOLLING: monitor type, component, minutes). */
public class DifferentialPollingUtil
{
    private static final Map<String, Integer> intervals = new ConcurrentHashMap<String, Integer>();

    public static void cacheDCComponents()
    {
        intervals.clear();
        for (ArrayList row : DBUtil.getRows("select MONITORTYPE, COMPONENTNAME, POLLINTERVAL from AM_DIFFERENTIALPOLLING"))//No I18N
        {
            intervals.put(row.get(0) + "#" + row.get(1), Integer.valueOf((String) row.get(2)));
        }
    }
}
