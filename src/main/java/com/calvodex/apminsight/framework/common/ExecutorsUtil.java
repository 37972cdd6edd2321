package com.calvodex.apminsight.framework.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ExecutorsUtil
{
    /** A new single-thread scheduler (daemon thread) for the caller alone, so a long task never starves another's. */
    public static ScheduledExecutorService getSingleThreadScheduledExecutor()
    {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "APMInsight-scheduler");//No I18N
            t.setDaemon(true);
            return t;
        });
    }
}
