/*
 * One shared instance, reached through getInstance, holds whether the integration is on;
 * setServiceNow sets it.
 */
package com.adventnet.appmanager.util;

/** The ServiceNow integration's state, set at start. */
public class ServiceNowIntegUtil
{
    private static final ServiceNowIntegUtil instance = new ServiceNowIntegUtil();
    /**
     * Off until set.
     */
    private boolean serviceNow = false;

    public static ServiceNowIntegUtil getInstance()
    {
        return instance;
    }

    public void setServiceNow(boolean on)
    {
        serviceNow = on;
    }
}
