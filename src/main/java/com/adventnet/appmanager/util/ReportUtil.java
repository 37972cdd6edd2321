package com.adventnet.appmanager.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportUtil
{

    private static final Map<String, String[]> attributeDetails = new ConcurrentHashMap<String, String[]>();

    /** Caches attribute id -> {resource type, display name, units} for the reports. */
    public static void loadAllAttributeDetails()
    {
        attributeDetails.clear();
        for (java.util.ArrayList row : DBUtil.getRows("select ATTRIBUTEID, RESOURCETYPE, DISPLAYNAME, UNITS from AM_ATTRIBUTES"))//No I18N
        {
            attributeDetails.put((String) row.get(0), new String[] {(String) row.get(1), (String) row.get(2), (String) row.get(3)});
        }
    }

    /** The ids of the monitors of the type in the group and its subgroups, each followed by a comma. */
    public static StringBuffer getAllMonitorsInMG(String haid, Object owner, String type)
    {
        java.util.Vector<Integer> monitors = new java.util.Vector<Integer>();
        DBUtil.getAllChildsinTree(monitors, Integer.parseInt(haid), type);
        StringBuffer ids = new StringBuffer();
        for (Integer id : monitors)
        {
            ids.append(id).append(',');
        }
        return ids;
    }
}
