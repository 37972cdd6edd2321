package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.logging.AMLog;

/** Told by MemoryWarning when the heap runs low: it logs the use. */
public class MemoryListener
{
    public void memoryUsageLow(long used, long max)
    {
        AMLog.fatal("MemoryWarning: heap use " + (used >> 20) + " MB of " + (max >> 20) + " MB");//No I18N
    }
}
