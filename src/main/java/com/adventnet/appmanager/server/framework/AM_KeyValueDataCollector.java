package com.adventnet.appmanager.server.framework;

/** The loaded collector of a script (key=value output) monitor; it runs under the monitor's resource name. */
public class AM_KeyValueDataCollector
{
    private String resourceName;

    public void setResourceName(String resourceName)
    {
        this.resourceName = resourceName;
    }
}
