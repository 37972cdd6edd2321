package com.adventnet.appmanager.server.archiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.management.scheduler.Scheduler;

/** One hourly pass over two hours and five minutes of raw rows (every 5 min from T0), then the daily roll-up. */
public class AMDataArchiverImplTest
{
    static final long H = 3600000L;
    static long t0;
    static AMDataArchiverImpl archiver;

    @BeforeAll
    static void archiveOnce() throws Exception
    {
        System.setProperty("webnms.rootdir", System.getProperty("user.dir") + "/working");// as the start sets it; AMSecurityUtil reads it once
        TestDatabase.create("archiver");
        t0 = ArchiverUtil.roundOffBackWard(System.currentTimeMillis()) - 3 * H;
        try (Statement st = AMConnectionPool.getConnection().createStatement())
        {
            st.executeUpdate("insert into AM_ManagedResourceType (RESOURCETYPEID, RESOURCETYPE, RESOURCEGROUP) values (1,'Linux','SYS'),(9001,'ScriptA','SCR'),(9002,'ScriptB','SCR')");
            st.executeUpdate("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, CREATIONTIME) values (100,'host1','Linux'," + (t0 - 400 * 24 * H) + ")");
            st.executeUpdate("insert into AM_ATTRIBUTES values (501,'Linux','Response Time',0),(7001,'ScriptA','ResponseTime',0),(7002,'ScriptA','Value',0)");
            st.executeUpdate("insert into AM_ATTRIBUTES_EXT values (501,'RT','AM_ManagedObjectData','RESPONSETIME','RESID','AM_RESPONSETIME_MinMaxAvgData',1),"
                + "(7002,'V','AM_Script_Numeric_Data_9001','VALUE','RESID','AM_MinMaxAvgData',1)");
            st.executeUpdate("insert into AM_SCRIPT_TABLES values (1,'RowsA',9001),(2,'RowsB',9002)");
            st.executeUpdate("insert into AM_Custom_Archival_Mapping values ('ScriptA','AM_MinMaxAvgData')");
            st.executeUpdate("insert into Event (ENTITY, SEVERITY, TTIME) values ('100_501',1," + (t0 + 30 * 60000L) + ")");
            st.executeUpdate("create table AM_Script_Numeric_Data_9001 (RESID BIGINT, ATTRIBUTEID BIGINT, VALUE BIGINT, COLLECTIONTIME BIGINT)");
            for (int i = 0; i <= 25; i++)
            {
                long t = t0 + i * 5 * 60000L;
                // critical for the first three samples, clear after; response time 100+i
                st.executeUpdate("insert into AM_ManagedObjectData (RESID, COLLECTIONTIME, RESPONSETIME, HEALTH) values (100," + t + "," + (100 + i) + "," + (i < 3 ? 1 : 5) + ")");
                st.executeUpdate("insert into AM_Script_Numeric_Data_9001 values (200,7002," + i + "," + t + ")");
            }
        }
        Scheduler.createScheduler("Archiving");
        archiver = new AMDataArchiverImpl();
        archiver.archiveData();
    }

    static List<String> rows(String sql)
    {
        List<String> out = new ArrayList<String>();
        for (ArrayList row : DBUtil.getRows(sql))
        {
            out.add(String.join(",", row));
        }
        return out;
    }

    /** Health counts per hour and the response-time min/max/sum/count of the window, with progress saved. */
    @Test
    void hourlyPassArchivesRawRows()
    {
        assertEquals(List.of((t0 + H) + ",1,3,10,13", (t0 + 2 * H) + ",1,0,13,13"),
            rows("select ARCHIVEDTIME,DURATION,CRITICALCOUNT,CLEARCOUNT,TOTALCOUNT from AM_ManagedObjectHistoryData order by ARCHIVEDTIME"));
        assertEquals(List.of((t0 + 2 * H) + ",100,1,501,100,124,2800,25"),
            rows("select ARCHIVEDTIME,RESID,DURATION,ATTRIBUTEID,MINVALUE,MAXVALUE,TOTAL,TOTALCOUNT from AM_RESPONSETIME_MinMaxAvgData"));
        assertEquals(String.valueOf(t0 + 2 * H), DBUtil.getSingleDataFromDB(
            "select LASTARCHIVEDTIME from AM_ATTRIBUTES_ARCHIVEDTIME_MAPPING where NAME='AM_ManagedObjectData#AM_RESPONSETIME_MinMaxAvgData#RESPONSETIME#RESID'"));
    }

    /** A custom type without an archive mapping does not stop the next type, whose window comes from its raw table. */
    @Test
    void customTypesArchivedPastUnmappedType()
    {
        assertEquals(List.of((t0 + 2 * H) + ",200,1,7002,0,24,300,25"),
            rows("select ARCHIVEDTIME,RESID,DURATION,ATTRIBUTEID,MINVALUE,MAXVALUE,TOTAL,TOTALCOUNT from AM_MinMaxAvgData"));
    }

    /** The daily roll-up sums the hourly rows before the newest one and stamps them with its time. */
    @Test
    void dailyRollUpSumsHours()
    {
        archiver.new DailyReportGenerator().run();
        assertEquals(List.of((t0 + 2 * H) + ",100,2,3,10,13"),
            rows("select ARCHIVEDTIME,RESID,DURATION,CRITICALCOUNT,CLEARCOUNT,TOTALCOUNT from AM_ManagedObjectHistoryData where DURATION=2"));
        assertEquals("true", DBUtil.getGlobalConfigValue("synchDailyReport"));
    }

    /** The first monthly roll-up sums the daily rows of each whole month, the last one ending 23:00 on last month's end. */
    @Test
    void firstMonthlyRollUpSumsDays() throws Exception
    {
        long end = LocalDate.now().withDayOfMonth(1).minusDays(1).atTime(23, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        try (Statement st = AMConnectionPool.getConnection().createStatement())
        {
            for (int i = 0; i < 60; i++)
            {
                st.executeUpdate("insert into AM_ManagedObjectHistoryData (ARCHIVEDTIME,RESID,DURATION,AVAILABILITYCOUNT,CLEARCOUNT,CRITICALCOUNT,WARNINGCOUNT,TOTALCOUNT) values ("
                    + (end + 12 * H - i * 24 * H) + ",101,2,0,24,0,0,24)");
            }
            archiver.new MonthlyReportGenerator().run();
            List<String> monthly = rows("select max(ARCHIVEDTIME),sum(TOTALCOUNT) from AM_ManagedObjectHistoryData where DURATION=3 and RESID=101");
            st.executeUpdate("delete from AM_ManagedObjectHistoryData where RESID=101");
            assertEquals(List.of(end + "," + (59 * 24)), monthly);
        }
    }

    /** The alert history of each hour, and the newest event time saved at shutdown (inserted, then updated). */
    @Test
    void alertHistoryAndLastArchivedTimeSaved()
    {
        assertEquals(List.of((t0 + H) + ",100,1,0,0"), rows("select ARCHIVEDTIME,RESID,CRITICALCOUNT,WARNINGCOUNT,CLEARCOUNT from AM_EventHistoryData"));
        archiver.shutDown();
        archiver.shutDown();
        assertEquals(List.of("lastArchivedTime," + (t0 + 30 * 60000L)), rows("select NAME,VALUE from AM_GLOBALCONFIG where NAME='lastArchivedTime'"));
    }

    /** Hour rounding: the chunking loop needs the next boundary strictly after the time. */
    @Test
    void hourRounding()
    {
        long t = t0 + 17 * 60000L;
        assertEquals(t0, ArchiverUtil.roundOffBackWard(t));
        assertEquals(t0 + H, ArchiverUtil.nearestHour(t));
        assertEquals(t0 + H, ArchiverUtil.nearestHour(t0));
        assertTrue(ArchiverUtil.getDailyReportGenerationDate(t).getTime() > t);
    }
}
