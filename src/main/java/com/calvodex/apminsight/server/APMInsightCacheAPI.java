/*
 * Static holder of the cache. getCache returns null before init runs, and getSimpleValue throws
 * NullPointerException then.
 */
package com.calvodex.apminsight.server;

/** Access to the cache that the start registered. */
public class APMInsightCacheAPI
{
    private static APMInsightCache cache;

    public static void init(APMInsightCache apmCache)
    {
        cache = apmCache;
    }

    public static APMInsightCache getCache()
    {
        return cache;
    }

    public static String getCacheKeyWithId(String name, long id)
    {
        // Example: name AGENT_COMMUNICATION_TIME with id 42 gives AGENT_COMMUNICATION_TIME_42.
        return name + "_" + id;
    }

    public static Object getSimpleValue(String cacheKey)
    {
        return cache.getValue(cacheKey);
    }
}
