/*
 * Holder pairing an application id with the instances read for it by
 * APMInsightDBUtil.getApplicationInfo; the counts are derived from that array.
 */
package com.calvodex.apminsight.server.dao;

import java.util.HashSet;
import java.util.Set;

/** An APM Insight application and its instances. */
public class ApplicationInfo
{
    private final Long applicationId;
    private final InstanceInfo[] instances;

    public ApplicationInfo(Long applicationId, InstanceInfo[] instances)
    {
        this.applicationId = applicationId;
        this.instances = instances;
    }

    public Long getApplicationId()
    {
        return applicationId;
    }

    public InstanceInfo[] getInstances()
    {
        return instances;
    }

    public int getInstanceCount()
    {
        return instances.length;
    }

    /**
     * Counts distinct host strings, so hosts a, a, b give 2; a null host counts as one more
     * distinct value.
     */
    public int getHostCount()
    {
        Set<String> hosts = new HashSet<String>();
        for (InstanceInfo i : instances)
        {
            hosts.add(i.getHost());
        }
        return hosts.size();
    }
}
