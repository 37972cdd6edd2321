// Stand-in for the WebNMS application framework's data-collection task
// (com.adventnet.nms.applnfw.datacollection.server.PerformDataCollection): one task per resource and component,
// registered under "resourceName\tcomponentName" and run every pollInterval seconds until stopMonitoring is set
// (the collection itself belongs to the missing platform).
package com.adventnet.nms.applnfw.datacollection.server;

import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PerformDataCollection implements Runnable
{
    private static final Hashtable<String, PerformDataCollection> tasks = new Hashtable<String, PerformDataCollection>();
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "PerformDataCollection");//No I18N
        t.setDaemon(true);
        return t;
    });

    public boolean stopMonitoring = false;
    private final String key;
    private final ScheduledFuture<?> future;

    public PerformDataCollection(String resourceName, String componentName, int pollInterval, boolean pollNow)
    {
        this.key = resourceName + "\t" + componentName;
        tasks.put(key, this);
        long period = Math.max(1, pollInterval);
        future = executor.scheduleWithFixedDelay(this, pollNow ? 1000 : period * 1000, period * 1000, TimeUnit.MILLISECONDS);
    }

    public static Hashtable getScheduledTasks()
    {
        return tasks;
    }

    public void run()
    {
        if (stopMonitoring)
        {
            future.cancel(false);
            tasks.remove(key, this);
        }
    }
}
