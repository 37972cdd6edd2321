package com.calvodex.apminsight.server.dao;

/** Agent types, as stored in apm_instances.TYPE and apm_agentconfig_profile.AGENT_TYPE. */
public enum InstanceType
{
    JAVA, DOTNET, DOTNET_CORE, DOTNET_SERVICE, DOTNET_DESKTOP, DOTNET_AZURE_APP_SERVICE, PHP, PHP_WINDOWS, NODEJS, RUBY
}
