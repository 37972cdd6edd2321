/*
 * Runs clean-up for registered data managers on one daemon scheduler thread owned by this
 * singleton, so the managers' runs happen one after another, never in parallel.
 */
package com.calvodex.apminsight.framework.datamgmt;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.adventnet.appmanager.logging.AMLog;
import com.calvodex.apminsight.framework.common.ExecutorsUtil;
import com.calvodex.apminsight.server.datamgmt.AbstractDataManager;

/** Runs each registered data manager's clean-up (traces, then raw data) once a day, the first an hour after start. */
public class DataManagementHandler
{
    private static final DataManagementHandler INSTANCE = new DataManagementHandler();
    private final ScheduledExecutorService executor = ExecutorsUtil.getSingleThreadScheduledExecutor();

    public static DataManagementHandler getInstance()
    {
        return INSTANCE;
    }

    public void register(final AbstractDataManager manager)
    {
        // A fixed delay counts from the end of a run, so a slow clean-up pushes later runs back.
        // The catch keeps one failed run from cancelling all later ones. Registering a manager
        // twice schedules it twice.
        executor.scheduleWithFixedDelay(() -> {
            try
            {
                manager.dropTraces();
                manager.dropDataTables();
            }
            catch (Exception e)
            {
                AMLog.debug("APMInsight data management failed: " + e.getMessage(), e);//No I18N
            }
        }, 1, 24, TimeUnit.HOURS);
    }
}
