/*
 * Reads applications, their instances and profile settings with JDBC through AMConnectionPool.
 * Application ids come from AM_ManagedObject rows of type APM-Insight-Application; instances, with
 * their types and hosts, come from apm_instances; profile settings come from
 * apm_agentconfig_settings. The id lookups go through query, which collects the first column as
 * longs and turns SQL errors into a RuntimeException. getApplicationInfo instead uses
 * DBUtil.getRowsWithParams and parses each column from a string.
 */
package com.calvodex.apminsight.server.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.config.AgentConfigAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;

/** Applications (AM_ManagedObject of type APM-Insight-Application), their instances (apm_instances) and profile settings. */
public class APMInsightDBUtil
{
    /**
     * Runs one query for the ids, then one query per application for its instances. The
     * LinkedHashMap keeps the RESOURCEID order of the id query.
     */
    public static Map<Long, ApplicationInfo> getAllApplicationInfo()
    {
        Map<Long, ApplicationInfo> apps = new LinkedHashMap<Long, ApplicationInfo>();
        for (Long id : getAllApplicationIds())
        {
            apps.put(id, getApplicationInfo(id));
        }
        return apps;
    }

    /** The ids of the applications, without reading their instances. */
    public static List<Long> getAllApplicationIds()
    {
        // Passing null makes query skip the bind, since this SQL has no placeholder.
        return query("select RESOURCEID from AM_ManagedObject where TYPE='APM-Insight-Application' order by RESOURCEID", null);//No I18N
    }

    public static ApplicationInfo getApplicationInfo(long applicationId)
    {
        List<InstanceInfo> instances = new ArrayList<InstanceInfo>();
        for (ArrayList row : DBUtil.getRowsWithParams("select RESOURCEID, TYPE, HOST from apm_instances where APPLICATIONID=? order by RESOURCEID", applicationId))//No I18N
        {
            // Each column arrives as a string: RESOURCEID is parsed with Long.parseLong, and TYPE
            // must name an InstanceType constant. Otherwise valueOf throws
            // IllegalArgumentException and the whole call fails.
            instances.add(new InstanceInfo(Long.parseLong((String) row.get(0)), InstanceType.valueOf((String) row.get(1)), (String) row.get(2)));
        }
        // An application with no instance rows yields an empty array, so getInstanceCount gives 0.
        return new ApplicationInfo(applicationId, instances.toArray(new InstanceInfo[0]));
    }

    /** The application of an instance, -1 when the id is no instance. */
    public static Long getAppIdForInsId(long instanceId)
    {
        List<Long> ids = query("select APPLICATIONID from apm_instances where RESOURCEID=?", instanceId);//No I18N
        // With several rows only the first is used; with none the result is -1 rather than null.
        return ids.isEmpty() ? -1L : ids.get(0);
    }

    public static Long[] getInstanceIdsForAppId(Long applicationId)
    {
        // Ordered by RESOURCEID; the array is empty when the application has no instances.
        return query("select RESOURCEID from apm_instances where APPLICATIONID=? order by RESOURCEID", applicationId).toArray(new Long[0]);//No I18N
    }

    /** The component list cached under cacheName for the application (a copy; empty when none is cached). */
    public static Map<String, String> getComponentsInfoByApp(Long applicationId, String cacheName)
    {
        Map cached = APMInsightCacheAPI.getCache().getMap(APMInsightCacheAPI.getCacheKeyWithId(cacheName, applicationId));
        // Returns a copy, so callers can change the result without touching the cached map.
        return cached == null ? new HashMap<String, String>() : new HashMap<String, String>(cached);
    }

    /** The settings stored for the profile (apm_agentconfig_settings); agent_specific_info holds the agent-specific JSON. */
    public static AgentConfigInfo getAgentConfigForAgentConfigProfileId(Long profileId) throws Exception
    {
        // These stay the result when the profile has no rows: empty settings and an empty
        // agent-specific object.
        Map<String, Object> settings = new LinkedHashMap<String, Object>();
        JSONObject specific = new JSONObject();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select NAME, VALUE from apm_agentconfig_settings where PROFILE_ID=?");//No I18N
            ps.setLong(1, profileId);
            rs = ps.executeQuery();
            while (rs.next())
            {
                if ("agent_specific_info".equals(rs.getString(1)))//No I18N
                {
                    // This row is parsed as JSON instead of typed. A value that is not a JSON
                    // object makes the parse or the cast throw, and the method fails.
                    specific = (JSONObject) new JSONParser().parse(rs.getString(2));
                }
                else
                {
                    // Other values go through AgentConfigAPI.typed, so "30" comes back as Long 30
                    // and "true" stays a String.
                    settings.put(rs.getString(1), AgentConfigAPI.typed(rs.getString(2)));
                }
            }
        }
        finally
        {
            // Runs on success and on failure, so the result set and statement are released either
            // way.
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return new AgentConfigInfo(settings, specific);
    }

    /**
     * A null param means the SQL has no placeholder; otherwise param is bound to the only one as a
     * long. Each row's first column is read with getLong, so a SQL NULL becomes 0.
     */
    private static List<Long> query(String sql, Long param)
    {
        List<Long> ids = new ArrayList<Long>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement(sql);
            if (param != null)
            {
                ps.setLong(1, param);
            }
            rs = ps.executeQuery();
            while (rs.next())
            {
                ids.add(rs.getLong(1));
            }
        }
        catch (SQLException e)
        {
            AMLog.debug("APMInsightDBUtil " + sql + ": " + e.getMessage());//No I18N
            // The error is logged and rethrown unchecked, so callers such as the scheduled tasks
            // catch RuntimeException rather than SQLException.
            throw new RuntimeException("APMInsightDBUtil " + sql, e);//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return ids;
    }
}
