/*
 * Maps each parent monitor id to the set of its child ids from AM_PARENTCHILDMAPPER, skipping
 * parent -1 rows; initialize fills the map, then sets the flag that isHandlerInitialized reports.
 */
package com.adventnet.appmanager.util;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Caches each monitor's child monitors (AM_PARENTCHILDMAPPER), loaded once at start. */
public class ChildMOHandler
{
    private static final Map<String, Set<String>> children = new ConcurrentHashMap<String, Set<String>>();
    private static volatile boolean initialized = false;

    public static boolean isHandlerInitialized()
    {
        return initialized;
    }

    public static synchronized void initialize()
    {
        // Clearing first makes a repeated call replace the old pairs rather than merge with them.
        children.clear();
        for (ArrayList row : DBUtil.getRows("select PARENTID, CHILDID from AM_PARENTCHILDMAPPER where PARENTID<>-1"))//No I18N
        {
            // A repeated parent-child pair adds nothing, since each parent's children form a set.
            children.computeIfAbsent((String) row.get(0), k -> ConcurrentHashMap.newKeySet()).add((String) row.get(1));
        }
        // Set only after the map is filled.
        initialized = true;
    }
}
