/*
 * Supplies, for each agent type, a lookup table from a fixed output field name to the key under
 * which that agent reports the value in its environment JSON.
 * APMInsightServerUtil.fetchMonitorDetailsForInstance walks the returned map and copies each
 * reported value into the monitor details under the output name.
 */
package com.calvodex.apminsight.apm.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class APMInsightAPMConstants {

    /**
     * Builds a new LinkedHashMap on every call, so iteration follows insertion order and a caller
     * may change its copy freely. Matching is exact and case-sensitive, so "Java" falls to the
     * final branch (the caller lowercases first), and a null agentType throws
     * NullPointerException.
     */
    public static Map<String, String> GET_AGENT_ENVIRONMENTAL_PARAMETERS(String agentType) {
        Map<String, String> AGENT_ENVIRONMENTAL_PARAMETERS = new LinkedHashMap<String, String>();

        if (agentType.equals("java")) {
            AGENT_ENVIRONMENTAL_PARAMETERS.put("agentInstallPath", "Agent Install Path");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("os", "OS");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("osArch", "OS Arch");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("osVersion", "OS Version");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("javaVersion", "Java Version");
        } else if (agentType.equals("dotnet")) {
            AGENT_ENVIRONMENTAL_PARAMETERS.put("agentInstallPath", "AgentInstallPath");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("os", "OS");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("osArch", "OSArch");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("osVersion", "OSVersion");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("dotNetVersion", ".NET version");
        } else if (agentType.equals("ruby")) {
            // Ruby gets only the version entry, so its monitor details carry no install path or OS
            // fields.
            AGENT_ENVIRONMENTAL_PARAMETERS.put("rubyVersion", "Ruby Version");
        } else if (agentType.equals("nodejs")) {
            AGENT_ENVIRONMENTAL_PARAMETERS.put("agentInstallPath", "AgentInstallPath");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("os", "OS");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("osArch", "OSArch");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("osVersion", "OSVersion");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("nodeJsVersion", "NODEJS version");
        } else if (agentType.equals("php") || agentType.equals("php_windows")) {
            // Both PHP variants share these lowercase snake_case key names.
            AGENT_ENVIRONMENTAL_PARAMETERS.put("agentInstallPath", "installPath");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("os", "os_type");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("osArch", "os_arch");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("osVersion", "os_version");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("phpVersion", "php_version");
        } else {
            // Any unrecognised type, including the empty string, gets the same keys as "dotnet".
            AGENT_ENVIRONMENTAL_PARAMETERS.put("agentInstallPath", "AgentInstallPath");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("os", "OS");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("osArch", "OSArch");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("osVersion", "OSVersion");
            AGENT_ENVIRONMENTAL_PARAMETERS.put("dotNetVersion", ".NET version");
        }
        return AGENT_ENVIRONMENTAL_PARAMETERS;
    }
}
