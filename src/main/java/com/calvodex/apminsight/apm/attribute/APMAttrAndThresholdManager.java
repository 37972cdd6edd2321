package com.calvodex.apminsight.apm.attribute;

import java.util.List;

import com.adventnet.appmanager.util.DBUtil;
import com.calvodex.apminsight.framework.cache.CacheHolder;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.attributes.Attribute;
import com.calvodex.apminsight.server.dao.ResourceType;

public class APMAttrAndThresholdManager
{
    /** AM_ATTRIBUTES id of the attribute for the resource type, -1 when none. */
    public Long getAttributeId(Attribute attribute, ResourceType resourceType)
    {
        List<String> ids = DBUtil.valuesOrEmpty("select ATTRIBUTEID from AM_ATTRIBUTES where RESOURCETYPE=? and ATTRIBUTE=?", resourceType.getName(), attribute.getName());//No I18N
        return ids.isEmpty() ? -1L : Long.valueOf(ids.get(0));
    }

    /** Caches the agent's last communication time under both names the product reads it by. */
    public void updateAgentCommunicationTime(Long resourceId, Long time)
    {
        for (String name : new String[] { "AGENT_COMMUNICATION_TIME", "AGENT_LAST_COMMUNICATION_TIME" })//No I18N
        {
            String key = APMInsightCacheAPI.getCacheKeyWithId(name, resourceId);
            APMInsightCacheAPI.getCache().addToCache(key, new CacheHolder(key, time));
        }
    }
}
