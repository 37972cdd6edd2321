package com.adventnet.appmanager.util;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The data-collection components turned on or off per monitor type (AM_GLOBAL_DISABLECOLLECTION), loaded at start. */
public class DataCollectionComponent
{
    private static final Map<String, String> componentStatus = new ConcurrentHashMap<String, String>();

    public static void loadComponent()
    {
        componentStatus.clear();
        for (ArrayList row : DBUtil.getRows("select MONITORTYPE, COMPONENTNAME, status from AM_GLOBAL_DISABLECOLLECTION"))//No I18N
        {
            componentStatus.put(row.get(0) + "#" + row.get(1), String.valueOf(row.get(2)));
        }
    }
}
