/*
 * Sets usage thresholds on the JVM heap pools once, and passes the JVM's threshold-exceeded
 * notifications to every registered listener along with the runtime's used and maximum heap. The
 * single instance is built lazily by the synchronized getter, so the thresholds and the
 * notification listener are installed only once.
 */
package com.adventnet.appmanager.server.framework;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.NotificationEmitter;

/**
 * Watches the heap: when a heap pool passes the share of its maximum given by am.memory.warning.percent (default 90),
 * each listener is told.
 */
public class MemoryWarning
{
    private static MemoryWarning memoryWarning;
    /**
     * Copy-on-write, so listeners can be added while a notification is iterating over them.
     */
    private final List<MemoryListener> listeners = new CopyOnWriteArrayList<MemoryListener>();

    private MemoryWarning()
    {
        int percent = Integer.getInteger("am.memory.warning.percent", 90);//No I18N
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
        {
            // A pool with no defined maximum reports -1 and is skipped, since no percentage of it
            // can be taken.
            if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported() && pool.getUsage().getMax() > 0)
            {
                // Example: a 1000 MB maximum at the default 90 percent gives a 900 MB threshold.
                pool.setUsageThreshold(pool.getUsage().getMax() * percent / 100);
            }
        }
        ((NotificationEmitter) ManagementFactory.getMemoryMXBean()).addNotificationListener((n, handback) -> {
            if (MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED.equals(n.getType()))
            {
                Runtime rt = Runtime.getRuntime();
                for (MemoryListener l : listeners)
                {
                    l.memoryUsageLow(rt.totalMemory() - rt.freeMemory(), rt.maxMemory());
                }
            }
        }, null, null);
    }

    public static synchronized MemoryWarning getMemoryWarning()
    {
        if (memoryWarning == null)
        {
            memoryWarning = new MemoryWarning();
        }
        return memoryWarning;
    }

    public void addListener(MemoryListener listener)
    {
        listeners.add(listener);
    }
}
