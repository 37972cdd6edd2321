/*
 * Static helpers backed by the product. init stores an ApmReferencedUtil and a licence handler,
 * and the retention and decryption calls delegate to that util, so init must run first. The class
 * also reads resource limits from global config and schedules hourly creation of raw-data
 * partitions for every application and data table type. It also deletes a profile's stored
 * settings together with its cached entry.
 */
package com.calvodex.apminsight.server.util;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.calvodex.apminsight.apm.util.ApmReferencedUtil;
import com.calvodex.apminsight.framework.common.ExecutorsUtil;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.license.APMInsightLicenseHandler;

public class InsightUtilApi
{
    private static ApmReferencedUtil referencedUtil;
    private static APMInsightLicenseHandler licenseHandler;

    public static void init(ApmReferencedUtil util, APMInsightLicenseHandler handler)
    {
        referencedUtil = util;
        licenseHandler = handler;
    }

    /** Days raw data is kept. */
    public static int getRawDataRetentionPeriod()
    {
        return referencedUtil.getRawDataRetentionPeriod();
    }

    /** Per limitable kind, the global setting am.apminsight.&lt;shortname&gt;.limit (default 1000). */
    public static ResourceLimit getUserResourceLimit()
    {
        ResourceLimit limit = new ResourceLimit();
        for (ResourceType type : ResourceLimit.getLimitableResources())
        {
            String value = DBUtil.getGlobalConfigValue("am.apminsight." + type.getShortName().toLowerCase() + ".limit");//No I18N
            // For TRANSACTION the key is am.apminsight.txn.limit. A missing value gives 1000, "
            // 500 " is trimmed to 500, and a non-numeric value throws NumberFormatException.
            limit.setLimit(type, value == null ? 1000 : Integer.parseInt(value.trim()));
        }
        return limit;
    }

    /** The product has one account, so every resource belongs to user 1. */
    public static long getActualUserId()
    {
        return 1L;
    }

    public static List<Long> getAllApplicationIds()
    {
        return APMInsightDBUtil.getAllApplicationIds();
    }

    /** Every hour: makes today's and tomorrow's raw-data partitions of every application. */
    public static void schedulePartitionTablesSwapperTask()
    {
        // With an initial delay of 0, this runs once at once and then every hour.
        ExecutorsUtil.getSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            // now is taken once, so every application and type in this pass uses the same instant.
            long now = System.currentTimeMillis();
            List<Long> appIds;
            try
            {
                appIds = getAllApplicationIds();
            }
            catch (RuntimeException e)
            {
                AMLog.debug("APMInsight partition swap skipped: " + e.getMessage());//No I18N
                // A failed id lookup skips only this pass; returning instead of throwing keeps the
                // scheduled task alive for the next hour.
                return;
            }
            for (Long appId : appIds)
            {
                for (APMDataTableType type : APMDataTableType.values())
                {
                    try
                    {
                        // Each application and type is tried separately, so one SQL error does not
                        // stop the others.
                        DefaultPartitionHandler.createPartition(type, appId, now);
                        // Adding 24 hours creates tomorrow's partition ahead of time, so data
                        // arriving just after midnight already has a table. Repeating this hourly
                        // does no harm, because createPartition returns an existing table as it
                        // is.
                        DefaultPartitionHandler.createPartition(type, appId, now + 24 * 60 * 60 * 1000L);
                    }
                    catch (Exception e)
                    {
                        AMLog.debug("APMInsight partition of " + type + " for " + appId + " failed: " + e.getMessage());//No I18N
                    }
                }
            }
        }, 0, 1, TimeUnit.HOURS);
    }

    /** Drops the stored settings of a profile and its cached copy. */
    public static void deleteAgentConfiguration(String id, String cacheName) throws Exception
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("delete from apm_agentconfig_settings where PROFILE_ID=?");//No I18N
            // id must be a decimal number; otherwise parseLong throws before the delete runs, and
            // the finally still closes the statement.
            ps.setLong(1, Long.parseLong(id));
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
        // The cache entry is removed only after the delete succeeds; if the delete throws, the
        // cached copy stays.
        APMInsightCacheAPI.getCache().removeFromMap(cacheName, id);
    }

    public static String getDecryptedValue(long resourceId, String value)
    {
        return referencedUtil.getDecryptedValue(resourceId, value);
    }
}
