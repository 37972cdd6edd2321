// Stand-in for the help-desk framework's CISettings: whether monitors are synced to the desk as CIs, and which.
package com.me.helpdesk.object;

import java.util.List;

public class CISettings
{
    private final boolean ciSyncEnabled;
    private final List<String> includeSecondLevelMonitorTypes;
    private final List<String> excludeFirstLevelMonitorTypes;

    public CISettings(boolean ciSyncEnabled, List<String> includeSecondLevelMonitorTypes, List<String> excludeFirstLevelMonitorTypes)
    {
        this.ciSyncEnabled = ciSyncEnabled;
        this.includeSecondLevelMonitorTypes = includeSecondLevelMonitorTypes;
        this.excludeFirstLevelMonitorTypes = excludeFirstLevelMonitorTypes;
    }

    public boolean iscISyncEnabled()
    {
        return ciSyncEnabled;
    }

    public List<String> getIncludeSecondLevelMonitorTypes()
    {
        return includeSecondLevelMonitorTypes;
    }

    public List<String> getExcludeFirstLevelMonitorTypes()
    {
        return excludeFirstLevelMonitorTypes;
    }
}
