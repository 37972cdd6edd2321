// Stand-in for the AdventNet management scheduler: named schedulers that run tasks at their time.
package com.adventnet.management.scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Scheduler
{

    private static final Map<String, Scheduler> schedulers = new HashMap<String, Scheduler>();
    private final ScheduledExecutorService runner;

    private Scheduler(String name)
    {
        runner = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Scheduler-" + name);//No I18N
            t.setDaemon(true);
            return t;
        });
    }

    /** The scheduler of that name (made on first use). */
    public static synchronized Scheduler getScheduler(String name)
    {
        return schedulers.computeIfAbsent(name, Scheduler::new);
    }

    /** Runs the task once, at the given time (milliseconds since the epoch; a past time runs it now). */
    public void scheduleTask(Runnable task, long time)
    {
        runner.schedule(task, Math.max(0, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }
}
