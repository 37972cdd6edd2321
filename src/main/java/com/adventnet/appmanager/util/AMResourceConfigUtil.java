package com.adventnet.appmanager.util;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Caches the monitors' default credentials (AM_RESOURCECONFIG: resource id -> user name and database name). */
public class AMResourceConfigUtil
{
    private static final Map<String, String[]> resourceConfig = new ConcurrentHashMap<String, String[]>();

    public static void loadAMResourceConfigExtDetails()
    {
        resourceConfig.clear();
        for (ArrayList row : DBUtil.getRows("select RESOURCEID, USERNAME, DBNAME from AM_RESOURCECONFIG"))//No I18N
        {
            resourceConfig.put((String) row.get(0), new String[] {(String) row.get(1), (String) row.get(2)});
        }
    }
}
