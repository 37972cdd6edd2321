/*
 * Periodically sets the last communication time of every application and its instances from their
 * raw apdex partition tables. init schedules a single-thread task that walks all application ids
 * and calls update for each. update takes each instance's newest COLLECTIONTIME across all of the
 * application's partitions and records it through AttributeAndThresholdAPI. It then records the
 * largest of those times for the application itself.
 */
package com.calvodex.apminsight.server.attributes;

import java.util.concurrent.TimeUnit;

import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.calvodex.apminsight.framework.common.ExecutorsUtil;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;

/** Every interval, sets each instance's and application's last communication time from its newest collected data. */
public class ScheduledAttributeUpdater
{
    /** ms; apminsight.properties attribute.update.timeinterval (minutes) sets it. */
    public static long attributeScheduledUpdateInterval = 5 * 60 * 1000L;

    public static void init()
    {
        // With scheduleWithFixedDelay, each run starts one interval after the previous run ends,
        // so passes never overlap, and the first run waits a full interval. The interval is read
        // once here, so changing attributeScheduledUpdateInterval after init has no effect.
        ExecutorsUtil.getSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> {
            try
            {
                for (Long appId : APMInsightDBUtil.getAllApplicationIds())
                {
                    update(appId);
                }
            }
            catch (Exception e)
            {
                // Catching here keeps a failing pass from cancelling the schedule. An exception
                // escaping the task would suppress every later run, but it still ends the rest of
                // the current pass.
                AMLog.debug("APMInsight attribute update failed: " + e.getMessage(), e);//No I18N
            }
        }, attributeScheduledUpdateInterval, attributeScheduledUpdateInterval, TimeUnit.MILLISECONDS);
    }

    static void update(Long appId)
    {
        // -1 means no data. coalesce makes each table query return -1 when the instance has no
        // rows, so an instance with no rows anywhere keeps -1 and is skipped.
        long appTime = -1;
        String[] tables = DefaultPartitionHandler.getTables(APMDataTableType.INS_APDEX_DATA, DataType.RAW, appId);
        for (Long insId : APMInsightDBUtil.getInstanceIdsForAppId(appId))
        {
            long insTime = -1;
            for (String table : tables)
            {
                // Takes the maximum over all partitions; for example, tables giving 1000 and 1500
                // for an instance leave insTime at 1500.
                insTime = Math.max(insTime, DBQueryUtil.getCountValue("select coalesce(max(COLLECTIONTIME),-1) from " + table + " where INSTANCEID=?", insId));//No I18N
            }
            if (insTime != -1)
            {
                AttributeAndThresholdAPI.updateAgentCommunicationTime(insId, insTime);
                appTime = Math.max(appTime, insTime);
            }
        }
        if (appTime != -1)
        {
            AttributeAndThresholdAPI.updateAgentCommunicationTime(appId, appTime);
        }
    }
}
