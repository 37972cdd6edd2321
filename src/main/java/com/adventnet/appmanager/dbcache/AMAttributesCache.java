package com.adventnet.appmanager.dbcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.adventnet.appmanager.util.DBUtil;

public class AMAttributesCache
{

    private static final Map<String, String> attributeIds = new ConcurrentHashMap<String, String>();

    /** Caches "resourcetype#attribute" -> attribute id from AM_ATTRIBUTES. */
    public static void initialize()
    {
        attributeIds.clear();
        for (java.util.ArrayList row : DBUtil.getRows("select RESOURCETYPE, ATTRIBUTE, ATTRIBUTEID from AM_ATTRIBUTES"))//No I18N
        {
            attributeIds.put(row.get(0) + "#" + row.get(1), (String) row.get(2));
        }
    }
}
