package com.calvodex.apminsight.server.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.util.DBUtil;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;

/**
 * Raw data is kept in one table per data kind, application and day (&lt;base&gt;_&lt;appId&gt;_&lt;yyyyMMdd&gt;, made like the base
 * table); apm_partition_info records each with the period it covers.
 */
public class DefaultPartitionHandler
{
    public static String[] getTables(DataTableType type, DataType dataType, long applicationId)
    {
        return getTables(type, dataType, applicationId, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /** The partition tables holding data of the period, oldest first. */
    public static String[] getTables(DataTableType type, DataType dataType, long applicationId, long startTime, long endTime)
    {
        return DBUtil.valuesOrEmpty("select TABLENAME from apm_partition_info where DATATABLETYPE=? and APPLICATIONID=? and ENDTIME>=? and STARTTIME<=? order by STARTTIME", type.toString(), applicationId, startTime, endTime).toArray(new String[0]);//No I18N
    }

    /** Makes the partition of the day of time when it is missing (only for kinds whose base table exists). */
    public static String createPartition(DataTableType type, long applicationId, long time) throws SQLException
    {
        String base = type.getLookupInfo(DataType.RAW, applicationId);
        if (!DBUtil.isTableExists(base))
        {
            return null;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(new Date(time));
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        day.add(Calendar.DATE, 1);
        String table = base + "_" + applicationId + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date(start));//No I18N
        if (DBUtil.isTableExists(table))
        {
            return table;
        }
        AMConnectionPool.executeUpdateStmt("CREATE TABLE IF NOT EXISTS " + table + " (LIKE " + base + " INCLUDING ALL)");//No I18N
        PreparedStatement ps = null;
        try
        {
            ps = DBUtil.getPreparedStatement("insert into apm_partition_info (TABLENAME, DATATABLETYPE, APPLICATIONID, STARTTIME, ENDTIME) values (?,?,?,?,?)", table, type.toString(), applicationId, start, day.getTimeInMillis() - 1);//No I18N
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
        return table;
    }
}
