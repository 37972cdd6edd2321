package com.adventnet.appmanager.dbcache;

public class ConfMonitorConfiguration
{
    private static final ConfMonitorConfiguration INSTANCE = new ConfMonitorConfiguration();

    /** Monitor types defined by configuration (conf monitors); none ship in this repository. */
    private final java.util.Set<String> confMonitorTypes = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static ConfMonitorConfiguration getInstance()
    {
        return INSTANCE;
    }

    public boolean isConfMonitor(String resourceType)
    {
        return resourceType != null && confMonitorTypes.contains(resourceType);
    }
}
