package com.adventnet.appmanager.server.framework.datacollection;

import com.adventnet.appmanager.logging.AMLog;

/** The high-availability pair's data collector: one per server, made at start. */
public class HADataCollector
{
    private static HADataCollector collector;

    public static synchronized HADataCollector getHADataCollector()
    {
        if (collector == null)
        {
            collector = new HADataCollector();
            AMLog.debug("HADataCollector: created");//No I18N
        }
        return collector;
    }
}
