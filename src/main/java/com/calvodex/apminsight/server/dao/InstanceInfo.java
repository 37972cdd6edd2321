/*
 * Value holder for one instance: its resource id, agent type and host, built from an apm_instances
 * row by APMInsightDBUtil.getApplicationInfo.
 */
package com.calvodex.apminsight.server.dao;

public class InstanceInfo
{
    private final long instanceId;
    private final InstanceType iType;
    private final String host;

    public InstanceInfo(long instanceId, InstanceType iType, String host)
    {
        this.instanceId = instanceId;
        this.iType = iType;
        this.host = host;
    }

    public long getInstanceId()
    {
        return instanceId;
    }

    public InstanceType getiType()
    {
        return iType;
    }

    public String getHost()
    {
        return host;
    }
}
