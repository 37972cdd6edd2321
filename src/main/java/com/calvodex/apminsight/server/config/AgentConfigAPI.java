package com.calvodex.apminsight.server.config;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The agents' default settings, from APMInsight-AgentConfig.xml: &lt;agent type="JAVA"&gt;&lt;setting name=".." value=".."/&gt;
 * ...; type "ALL" gives the settings every type shares. A whole-number value is kept as a Long.
 */
public class AgentConfigAPI
{
    private static final Map<String, Map<String, Object>> defaults = new HashMap<String, Map<String, Object>>();

    public static synchronized void loadConfigFile(String path) throws Exception
    {
        NodeList agents = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getElementsByTagName("agent");//No I18N
        for (int i = 0; i < agents.getLength(); i++)
        {
            Element agent = (Element) agents.item(i);
            Map<String, Object> settings = new LinkedHashMap<String, Object>();
            NodeList list = agent.getElementsByTagName("setting");//No I18N
            for (int j = 0; j < list.getLength(); j++)
            {
                Element s = (Element) list.item(j);
                settings.put(s.getAttribute("name"), typed(s.getAttribute("value")));//No I18N
            }
            defaults.put(agent.getAttribute("type"), settings);//No I18N
        }
    }

    /** The default settings of an agent type (the shared ones overlaid with the type's own). */
    public static synchronized Map<String, Object> getDefaultConfig(String agentType)
    {
        Map<String, Object> config = new LinkedHashMap<String, Object>();
        if (defaults.containsKey("ALL"))//No I18N
        {
            config.putAll(defaults.get("ALL"));//No I18N
        }
        if (defaults.containsKey(agentType))
        {
            config.putAll(defaults.get(agentType));
        }
        return config;
    }

    public static Object typed(String value)
    {
        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return value;
        }
    }
}
