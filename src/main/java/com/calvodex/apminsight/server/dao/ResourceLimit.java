/*
 * Per-type limits, filled by InsightUtilApi.getUserResourceLimit for each type
 * getLimitableResources returns.
 */
package com.calvodex.apminsight.server.dao;

import java.util.EnumMap;
import java.util.Map;

/** How many resources of each limitable type an application may keep. */
public class ResourceLimit
{
    private final Map<ResourceType, Integer> limits = new EnumMap<ResourceType, Integer>(ResourceType.class);

    public static ResourceType[] getLimitableResources()
    {
        return new ResourceType[] { ResourceType.TRANSACTION };
    }

    public void setLimit(ResourceType type, int limit)
    {
        limits.put(type, limit);
    }

    /**
     * null for a type with no limit set; unboxing it to int would throw.
     */
    public Integer getLimit(ResourceType type)
    {
        return limits.get(type);
    }
}
