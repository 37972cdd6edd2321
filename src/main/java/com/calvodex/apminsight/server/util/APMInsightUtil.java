package com.calvodex.apminsight.server.util;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

public class APMInsightUtil
{
    /** Cache map: profile id -> its settings as JSON. */
    public static final String PROFILE_CACHE = "PROFILEID_VS_CONFIG_INFO";//No I18N
    /** Cache map: monitor id -> the settings its agent takes at its next poll, as JSON. */
    public static final String AGENT_CONFIG_CACHE = "RESOURCEID_VS_AGENT_CONFIG";//No I18N

    /** Stores the profile's settings (apm_agentconfig_settings), replacing the old ones on update. */
    public static void customizeAgentConfigurationOfProfile(Long profileId, InstanceType type, Map<String, Object> config, JSONObject agentSpecific, boolean isUpdate) throws Exception
    {
        PreparedStatement ps = null;
        try
        {
            if (isUpdate)
            {
                ps = AMConnectionPool.getPreparedStatement("delete from apm_agentconfig_settings where PROFILE_ID=?");//No I18N
                ps.setLong(1, profileId);
                ps.executeUpdate();
                AMConnectionPool.closePreparedStatement(ps);
            }
            ps = AMConnectionPool.getPreparedStatement("insert into apm_agentconfig_settings (PROFILE_ID, NAME, VALUE) values (?,?,?)");//No I18N
            for (Map.Entry<String, Object> e : config.entrySet())
            {
                ps.setLong(1, profileId);
                ps.setString(2, e.getKey());
                ps.setString(3, e.getValue() == null ? null : String.valueOf(e.getValue()));
                ps.addBatch();
            }
            ps.setLong(1, profileId);
            ps.setString(2, "agent_specific_info");//No I18N
            ps.setString(3, (agentSpecific == null ? new JSONObject() : agentSpecific).toJSONString());
            ps.addBatch();
            ps.executeBatch();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
        JSONObject cached = new JSONObject();
        cached.putAll(config);
        cached.put("agent_specific_info", agentSpecific);//No I18N
        APMInsightCacheAPI.getCache().addToMap(PROFILE_CACHE, String.valueOf(profileId), cached.toJSONString());
        AMLog.debug("APMInsightUtil: settings of " + type + " profile " + profileId + (isUpdate ? " updated" : " stored"));//No I18N
    }

    /** Hands the profile's settings to the applications and their instances: each agent takes them at its next poll. */
    public static void customizeAssociatedMonitorsAgentConfiguration(List<Long> appIds, Long profileId, String action, AgentConfigInfo config)
    {
        JSONObject json = new JSONObject();
        json.putAll(config.getConfigAsMap());
        json.put("agent_specific_info", config.getAgentSpecificConfig());//No I18N
        json.put("profile_id", profileId);//No I18N
        json.put("action", action);//No I18N
        String value = json.toJSONString();
        for (Long appId : appIds)
        {
            APMInsightCacheAPI.getCache().addToMap(AGENT_CONFIG_CACHE, String.valueOf(appId), value);
            for (Long insId : APMInsightDBUtil.getInstanceIdsForAppId(appId))
            {
                APMInsightCacheAPI.getCache().addToMap(AGENT_CONFIG_CACHE, String.valueOf(insId), value);
            }
        }
    }
}
