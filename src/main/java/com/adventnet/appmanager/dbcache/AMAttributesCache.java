/*
 * Caches attribute ids under the key resource type + "#" + attribute name: initialize loads every
 * AM_ATTRIBUTES row in bulk, and getAttributeId adds single entries on a miss.
 */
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
        // Between this clear and the refill, lookups from other threads miss and fall back to the
        // single-row query in getAttributeId.
        attributeIds.clear();
        for (java.util.ArrayList row : DBUtil.getRows("select RESOURCETYPE, ATTRIBUTE, ATTRIBUTEID from AM_ATTRIBUTES"))//No I18N
        {
            attributeIds.put(row.get(0) + "#" + row.get(1), (String) row.get(2));
        }
    }

    /** The id of the resource type's attribute (AM_ATTRIBUTES), null when there is none. */
    public static String getAttributeId(String attributeName, String resourceType)
    {
        String id = attributeIds.get(resourceType + "#" + attributeName);
        if (id != null)
        {
            return id;
        }
        id = DBUtil.getSingleValue("select ATTRIBUTEID from AM_ATTRIBUTES where RESOURCETYPE=? and ATTRIBUTE=?", resourceType, attributeName);//No I18N
        // Only found ids are cached, so an attribute with no row is queried again on every call.
        if (id != null)
        {
            attributeIds.put(resourceType + "#" + attributeName, id);
        }
        return id;
    }
}
