package com.calvodex.apminsight.server.dao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.calvodex.apminsight.server.config.AgentConfigAPI;

/**
 * An agent configuration: the common settings (flags kept as 1/0) and the agent-specific ones. The flat form holds the
 * common settings and "agent_specific_info", the agent-specific ones as a JSON string.
 */
public class AgentConfigInfo
{
    private static final List<String> FLAGS = Arrays.asList("sql.capture.enabled", "transaction.trace.enabled",//No I18N
            "transaction.trace.sql.parametrize", "autoupgrade.enabled", "show.instance.port.number", "down.alert.enabled");//No I18N

    private final Map<String, Object> config = new LinkedHashMap<String, Object>();
    private final JSONObject agentSpecific;

    /** The defaults of the agent type (APMInsight-AgentConfig.xml). */
    public AgentConfigInfo(InstanceType type)
    {
        config.putAll(AgentConfigAPI.getDefaultConfig(type.name()));
        agentSpecific = new JSONObject();
    }

    public AgentConfigInfo(JSONObject flatConfig) throws Exception
    {
        for (Object key : flatConfig.keySet())
        {
            if (!"agent_specific_info".equals(key))//No I18N
            {
                config.put((String) key, flatConfig.get(key));
            }
        }
        Object specific = flatConfig.get("agent_specific_info");//No I18N
        agentSpecific = specific == null ? new JSONObject() : (JSONObject) new JSONParser().parse(specific.toString());
    }

    public AgentConfigInfo(Map<String, Object> settings, JSONObject agentSpecific)
    {
        config.putAll(settings);
        this.agentSpecific = agentSpecific;
    }

    public Map<String, Object> getConfigAsMap()
    {
        return new LinkedHashMap<String, Object>(config);
    }

    public JSONObject getAgentSpecificConfig()
    {
        return agentSpecific;
    }

    /** The settings as the agent and the pages take them: flags as booleans, without the modification time. */
    public Map<String, Object> getConfigAsMapForAgent()
    {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, Object> e : config.entrySet())
        {
            if (FLAGS.contains(e.getKey()))
            {
                map.put(e.getKey(), "1".equals(String.valueOf(e.getValue())) || "true".equals(String.valueOf(e.getValue())));//No I18N
            }
            else if (!"last.modified.time".equals(e.getKey()))//No I18N
            {
                map.put(e.getKey(), e.getValue());
            }
        }
        return map;
    }
}
