// Stand-in for the AdventNet management scheduler: named schedulers that run tasks at their time.
package com.adventnet.management.scheduler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A named scheduler: each task runs once at its time on one of the scheduler's threads (a periodic task schedules
 * itself again). Tasks given before start() wait for it.
 */
public class Scheduler
{
    private static final Map<String, Scheduler> schedulers = new ConcurrentHashMap<String, Scheduler>();

    private final String name;
    private final ScheduledThreadPoolExecutor executor;
    private final List<Object[]> pending = new ArrayList<Object[]>();
    private boolean started = false;

    private Scheduler(String name, int threads)
    {
        this.name = name;
        this.executor = new ScheduledThreadPoolExecutor(Math.max(1, threads), r -> {
            Thread t = new Thread(r, "Scheduler-" + name);//No I18N
            t.setDaemon(true);
            return t;
        });
    }

    /** The scheduler of that name, or null when none was created. */
    public static Scheduler getScheduler(String name)
    {
        return schedulers.get(name);
    }

    public static Scheduler createScheduler(String name)
    {
        return createScheduler(name, 1);
    }

    /** Creates the named scheduler, or returns the one that has that name already. */
    public static Scheduler createScheduler(String name, int threads)
    {
        return schedulers.computeIfAbsent(name, n -> new Scheduler(n, threads));
    }

    public synchronized void start()
    {
        if (started)
        {
            return;
        }
        started = true;
        for (Object[] p : pending)
        {
            submit((Runnable) p[0], (Long) p[1]);
        }
        pending.clear();
    }

    /** Runs the task once at the given time (epoch milliseconds); a time already past runs it now. */
    public synchronized void scheduleTask(Runnable task, long time)
    {
        if (!started)
        {
            pending.add(new Object[] {task, time});
            return;
        }
        submit(task, time);
    }

    public void scheduleTask(Runnable task, Date time)
    {
        scheduleTask(task, time.getTime());
    }

    private void submit(Runnable task, long time)
    {
        if (executor.isShutdown())
        {
            return;
        }
        executor.schedule(() -> {
            try
            {
                task.run();
            }
            catch (Throwable t)
            {
                System.err.println("Scheduler " + name + ": task " + task.getClass().getName() + " failed: " + t);//No I18N
                t.printStackTrace();
            }
        }, Math.max(0, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    /** Stops every scheduler; tasks not yet due are dropped. */
    public static void stopAllSchedulers()
    {
        for (Scheduler s : schedulers.values())
        {
            s.executor.shutdownNow();
        }
        schedulers.clear();
    }
}
