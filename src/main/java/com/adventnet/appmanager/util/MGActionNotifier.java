package com.adventnet.appmanager.util;

import java.util.Hashtable;

import com.adventnet.appmanager.logging.AMLog;

/** Tells of changes to monitor groups (MGID, MGNAME, EventType): each change goes to the log of group events. */
public class MGActionNotifier implements Runnable
{
    private static final MGActionNotifier instance = new MGActionNotifier();
    private Hashtable properties = new Hashtable();

    public static MGActionNotifier getInstance()
    {
        return instance;
    }

    /** Group changes are told unless the global setting notifyMGChanges is false. */
    public boolean shouldNotify()
    {
        return !"false".equalsIgnoreCase(DBUtil.getGlobalConfigValue("notifyMGChanges"));//No I18N
    }

    public synchronized void setProperties(Hashtable properties)
    {
        this.properties = properties;
    }

    public synchronized void run()
    {
        AMLog.info("Monitor group " + properties.get("MGID") + " " + properties.get("EventType") + (properties.get("MGNAME") != null ? " (" + properties.get("MGNAME") + ")" : ""));//No I18N
    }
}
