package com.adventnet.appmanager.util;

/** Product-wide settings and state held in memory; ENCODEKEY is read from DBPOLL at start. */
public class Constants
{
    public static String ENCODEKEY = null;
    public static boolean sqlManager = false;
    public static boolean isIt360 = false;

    /** Thresholds held in memory, keyed "resourceid_attributeid"; the value tells an ML (anomaly) threshold. */
    public static final java.util.Map<String, Boolean> thresholdEntries = new java.util.concurrent.ConcurrentHashMap<String, Boolean>();

    public static void addThresholdEntry(Long attributeId, Long resourceId, boolean isMLThreshold)
    {
        thresholdEntries.put(resourceId + "_" + attributeId, isMLThreshold);
    }

    public static void removeThresholdEntry(String attributeId, String resourceId)
    {
        thresholdEntries.remove(resourceId + "_" + attributeId);
    }
}
