package com.calvodex.apminsight.apm.attribute;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.calvodex.apminsight.framework.cache.CacheHolder;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.attributes.Attribute;
import com.calvodex.apminsight.server.dao.ResourceType;

public class APMAttrAndThresholdManager
{
    /** AM_ATTRIBUTES id of the attribute for the resource type, -1 when none. */
    public Long getAttributeId(Attribute attribute, ResourceType resourceType)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select ATTRIBUTEID from AM_ATTRIBUTES where RESOURCETYPE=? and ATTRIBUTE=?");//No I18N
            ps.setString(1, resourceType.getName());
            ps.setString(2, attribute.getName());
            rs = ps.executeQuery();
            return rs.next() ? rs.getLong(1) : -1L;
        }
        catch (SQLException e)
        {
            AMLog.debug("APMAttrAndThresholdManager.getAttributeId " + attribute + ": " + e.getMessage());//No I18N
            return -1L;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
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
