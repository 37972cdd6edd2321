package com.adventnet.appmanager.server.oracle.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.server.framework.datacollection.AMDataCollectionHandler;
import com.adventnet.appmanager.server.framework.datacollection.CustomDCHandler;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;

/** Oracle monitors polled by the data-collection runner against the Oracle stand-in (stubs/oracle/standin.sql). */
class ScheduleOracleDataCollectionTest
{
    /**
     * The monitor type passed to addMonitor and pollMonitor.
     */
    private static final String TYPE = "ORACLE-DB-server";

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDatabase.create("oracle");
        System.setProperty("am.oracle.driver", "standin.oracle.OracleStandIn");
        TestDatabase.insertShippedRows("'ORACLE-DB-server'", "'OraclePDB'");
        // Parsing the data-collection definitions once here is what lets the later addMonitor and
        // poll calls find this type.
        AMDataCollectionHandler.getInstance().parse("conf/AMDataCollection.xml");
    }

    private static Properties args(String password)
    {
        Properties p = new Properties();
        p.setProperty("host", "dbhost");
        p.setProperty("port", "1521");
        p.setProperty("instance", "ORCL");
        p.setProperty("username", "appmon");
        p.setProperty("password", password);
        p.setProperty("isCDB", "no");
        p.setProperty("discoverPDB", "yes");
        p.setProperty("oracleSocketTimeout", "30");
        p.setProperty("oracleQueryTimeout", "30");
        return p;
    }

    /** Points the monitors at a fresh stand-in database and returns a connection to it for changing its data. */
    private static Connection standIn(String name) throws Exception
    {
        System.setProperty("am.oracle.url", "jdbc:standin:oracle:" + name);
        Class.forName("standin.oracle.OracleStandIn");
        return DriverManager.getConnection("jdbc:standin:oracle:" + name, "appmon", "appmon");
    }

    private static int addMonitor(String name) throws Exception
    {
        Properties added = CustomDCHandler.addMonitor(TYPE, name, args("appmon"));
        // The "error" property is the assertion message, so a failed add shows why.
        assertEquals("passed", added.getProperty("authentication"), added.getProperty("error"));
        return Integer.parseInt(added.getProperty("resourceid"));
    }

    private static String value(String sql)
    {
        // Returns one value, or null when no row matches, as the wrong-login test expects.
        return DBUtil.getSingleDataFromDB(sql);
    }

    @Test
    void pollStoresInstanceTablespaceSessionAndWaitDataAndRaisesAndClearsTheBlockedSessionAlarm() throws Exception
    {
        Connection oracle = standIn("job");
        int id = addMonitor("orcl");
        AMConnectionPool.executeUpdateStmt("insert into AM_DCCOMPONENTS (RESOURCEID, COMPONENTNAME, ENABLED) values (" + id + ", 'TableSpaceDetailsAndStatus', true)");
        AMConnectionPool.executeUpdateStmt("insert into AM_THRESHOLDCONFIG (ID, NAME, CRITICALTHRESHOLDCONDITION, CRITICALTHRESHOLDVALUE, WARNINGTHRESHOLDCONDITION, WARNINGTHRESHOLDVALUE, INFOTHRESHOLDCONDITION, INFOTHRESHOLDVALUE) values (7001, 'blocked', 'GT', 10, 'GT', 5, 'LE', 5)");
        // Maps attribute 2433 of this monitor to threshold 7001; its alarm is stored under the
        // entity "<id>_2433".
        AMConnectionPool.executeUpdateStmt("insert into AM_ATTRIBUTETHRESHOLDMAPPER (ID, ATTRIBUTE, THRESHOLDCONFIGURATIONID) values (" + id + ", 2433, 7001)");

        // Polls every monitor due at the given time; the monitor added above has not been polled
        // yet, so it is included.
        CustomDCHandler.pollDueMonitors(System.currentTimeMillis());
        // Rows with an empty TABLENAME hold the monitor's scalar attributes, joined here as
        // name=value pairs for substring checks.
        String output = value("select string_agg(ATTRIBUTE || '=' || VALUE, ',') from AM_CUSTOMDC_LATESTDATA where RESOURCEID=" + id + " and TABLENAME=''");

        assertTrue(output.contains("script_availability=0"), output);
        assertEquals("READ WRITE", value("select VALUE from AM_CUSTOMDC_LATESTDATA where RESOURCEID=" + id + " and TABLENAME='' and ATTRIBUTE='openMode'"));
        assertEquals("19.0.0.0.0", value("select VALUE from AM_CUSTOMDC_LATESTDATA where RESOURCEID=" + id + " and TABLENAME='' and ATTRIBUTE='version'"));
        assertEquals("0.25", value("select VALUE from AM_CUSTOMDC_LATESTDATA where RESOURCEID=" + id + " and ATTRIBUTE='REDO_BUFFER_RETRIES_RATIO'"));
        // USERS: 100 MB allocated, 60 MB free; TEMP gets the temporary-file figures (1024 of 4096 blocks used)
        assertEquals("62914560", value("select VALUE from AM_CUSTOMDC_LATESTDATA where RESOURCEID=" + id + " and TABLENAME='TableSpace' and ROWKEY='USERS' and ATTRIBUTE='freeBytes'"));
        // 3072 is 4096 blocks minus the 1024 used; the USERS figure above is 60 × 1048576 =
        // 62914560 bytes.
        assertEquals("3072", value("select VALUE from AM_CUSTOMDC_LATESTDATA where RESOURCEID=" + id + " and TABLENAME='TableSpace' and ROWKEY='TEMP' and ATTRIBUTE='freeBlocks'"));
        assertEquals("3", value("select count(*) from SessionInfo where RESOURCEID=" + id + " and COMPONENTNAME='ORACLE'"));
        assertEquals("700", value("select SECONDS_IN_WAIT from SessionInfo where RESOURCEID=" + id + " and USERNAME='HR'"));
        assertEquals("enq: TX - row lock contention,db file sequential read", value("select string_agg(EVENT, ',' order by SID) from OracleSessionWaits where RESOURCEID=" + id));
        assertEquals("3000", value("select BUFFERGETSPEREXEC from OracleBufferGets where RESOURCEID=" + id + " and SQL_ID='7h35uxf5uhmm1'"));
        assertEquals("12", value("select LAST_CALL_MINUTE from OracleLocks where RESOURCEID=" + id + " and OBJECT_NAME='ORDERS'"));
        assertEquals("1", value("select SEVERITY from Alert where ENTITY='" + id + "_2433'"));
        assertTrue(value("select MMESSAGE from Alert where ENTITY='" + id + "_2433'").contains(FormatUtil.getString("am.webclient.oracle.blockedsession.rca", new String[] {"41", "ORDERS", "57"})));
        // a container database: the flag is kept and its PDB becomes a child monitor
        assertTrue(output.contains("dbType=CDB"), output);
        // The stored argument has changed from the "no" given in args() to "yes".
        assertEquals("yes", value("select \"isCDB\" from AM_ARGS_9601 where RESOURCEID=" + id));
        assertEquals("0", value("select CONFVALUE from AM_CONFIGURATION_INFO where RESOURCEID=" + id + " and ATTRIBUTEID=75510 and LATEST=1"));
        assertEquals("orclpdb1", value("select a.\"instance\" from AM_ARGS_9602 a, AM_PARENTCHILDMAPPER m where m.PARENTID=" + id + " and m.CHILDID=a.RESOURCEID"));
        // The child PDB monitor gets its own resource id, and the next poll collects it as well.
        String pdb = value("select CHILDID from AM_PARENTCHILDMAPPER where PARENTID=" + id);
        CustomDCHandler.pollDueMonitors(System.currentTimeMillis());
        assertEquals("0", value("select VALUE from AM_CUSTOMDC_LATESTDATA where RESOURCEID=" + pdb + " and ATTRIBUTE='script_availability'"));

        // the blocker commits; its new transaction holds the lock for a minute and nobody waits
        try (Statement s = oracle.createStatement())
        {
            // Removing the waiters and blockers and setting LAST_CALL_ET to 60 seconds leaves one
            // session holding a lock with nobody waiting.
            s.executeUpdate("DELETE FROM DBA_WAITERS");
            s.executeUpdate("DELETE FROM DBA_BLOCKERS");
            s.executeUpdate("UPDATE V$SESSION SET LAST_CALL_ET=60, BLOCKING_SESSION=NULL");
        }
        // A time six minutes ahead makes the monitor due again without waiting.
        CustomDCHandler.pollDueMonitors(System.currentTimeMillis() + 6 * 60 * 1000L);

        assertEquals("5", value("select SEVERITY from Alert where ENTITY='" + id + "_2433'"));
        // PREVIOUSSEVERITY keeps the critical 1 from the first poll, which shows the alarm was
        // cleared rather than created anew.
        assertEquals("1", value("select PREVIOUSSEVERITY from Alert where ENTITY='" + id + "_2433'"));
    }

    @Test
    void aWrongPasswordGivesTheOracleLoginErrorAndTheMonitorIsNotAdded() throws Exception
    {
        // Only the URL setting is needed here; the returned connection is not used.
        standIn("login");
        // Checks the credentials directly, without adding a monitor.
        Properties result = new ScheduleOracleDataCollection().CheckAuthentication(args("wrong"));

        assertEquals("failed", result.getProperty("authentication"));
        assertTrue(result.getProperty("exception").startsWith("ORA-01017"), result.getProperty("exception"));
        assertTrue(result.getProperty("error").startsWith(FormatUtil.getString("am.webclient.discovery.host.authentication.text")), result.getProperty("error"));
        assertEquals("0", result.getProperty("availability"));
        assertEquals("failed", CustomDCHandler.addMonitor(TYPE, "wrong-login", args("wrong")).getProperty("authentication"));
        // A failed authentication leaves no AM_ManagedObject row under the monitor's name.
        assertEquals(null, value("select RESOURCEID from AM_ManagedObject where RESOURCENAME='wrong-login'"));
    }

    @Test
    void anUnreachableServerIsReportedDownThroughTheOracleDriver() throws Exception
    {
        System.clearProperty("am.oracle.url");
        int port;
        // The socket is closed before use, so the borrowed free port has no listener and the
        // connection is refused (ORA-12541).
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        Properties a = args("appmon");
        a.setProperty("host", "127.0.0.1");
        a.setProperty("port", String.valueOf(port));
        // Lowered from the default 30 in args() so the failing attempt ends quickly.
        a.setProperty("oracleSocketTimeout", "5");
        Properties result = new ScheduleOracleDataCollection().CheckAuthentication(a);

        assertEquals("failed", result.getProperty("authentication"));
        // Availability is "1" here, against "0" for the wrong password in the test above.
        assertEquals("1", result.getProperty("availability"));
        assertTrue(result.getProperty("exception").contains("ORA-12541"), result.getProperty("exception"));
        assertTrue(result.getProperty("error").startsWith(FormatUtil.getString("am.webclient.oracle.unknown.error")), result.getProperty("error"));
    }

    @Test
    void aMissingViewIsReportedAndAnOldServerRunsItsOwnQueriesWithoutPdbDiscovery() throws Exception
    {
        Connection oracle = standIn("old");
        try (Statement s = oracle.createStatement())
        {
            // An 11.2 version and a dropped scheduler-jobs view make one query fail and select the
            // older query set.
            s.executeUpdate("UPDATE V$INSTANCE SET VERSION='11.2.0.4.0'");
            s.executeUpdate("DROP TABLE DBA_SCHEDULER_JOBS");
        }
        int id = addMonitor("orcl11");

        // pollMonitor returns the raw collection output for one monitor.
        String output = CustomDCHandler.pollMonitor(id, TYPE);

        assertTrue(output.contains("script_message=Unable to execute the below Queries as the user specified does not have proper privileges :<br>SELECT OWNER, JOB_NAME"), output);
        assertTrue(output.contains("<--table OracleRecoveryAreaUsage starts-->"), output);
        // The old server gets the plain OracleRecoveryAreaUsage table, not the variant suffixed
        // 12, and no child PDB resources.
        assertFalse(output.contains("OracleRecoveryAreaUsage12"), output);
        assertFalse(output.contains("childresource"), output);
        assertTrue(output.endsWith("dbType=Non-CDB\n"), output);
        assertEquals("no", value("select \"isCDB\" from AM_ARGS_9601 where RESOURCEID=" + id));
    }

    @Test
    void aMountedStandbyIsReportedAndItsTablespacesAreSkipped() throws Exception
    {
        Connection oracle = standIn("standby");
        try (Statement s = oracle.createStatement())
        {
            // A standby control file with the database mounted but not open.
            s.executeUpdate("UPDATE V$DATABASE SET CONTROLFILE_TYPE='STANDBY', DATABASE_ROLE='PHYSICAL STANDBY', OPEN_MODE='MOUNTED'");
        }
        int id = addMonitor("orcl-standby");

        String output = CustomDCHandler.pollMonitor(id, TYPE);

        assertTrue(output.contains("DBNOTOPENONSTANDBY=DBNOTOPENONSTANDBY\n"), output);
        // The tablespace table is left out of the output entirely on a mounted standby.
        assertFalse(output.contains("<--table TableSpace"), output);
        assertTrue(output.endsWith("dbType=CDB\n"), output);
    }

    @Test
    void aStaticGroupIsCollectedOnTheFirstPollAndAgainOnlyWhenAskedFor() throws Exception
    {
        standIn("static");
        int id = addMonitor("orcl-static");

        // The first poll includes the static group; a second poll right after it leaves it out.
        assertTrue(CustomDCHandler.pollMonitor(id, TYPE).contains("<--table OracleRedoLogMembers starts-->"));
        assertFalse(CustomDCHandler.pollMonitor(id, TYPE).contains("OracleRedoLogMembers"));
        // collectData asks for the static group again, so only the next poll includes it.
        new OracleMonitoring().collectData(String.valueOf(id));
        assertTrue(CustomDCHandler.pollMonitor(id, TYPE).contains("<--table OracleRedoLogMembers starts-->"));
        assertFalse(CustomDCHandler.pollMonitor(id, TYPE).contains("OracleRedoLogMembers"));
        // Deleting the collection state makes the next poll behave like a first poll.
        new ScheduleOracleDataCollection().deleteDataCollection(id, new Properties());
        assertTrue(CustomDCHandler.pollMonitor(id, TYPE).contains("<--table OracleRedoLogMembers starts-->"));
    }

    @Test
    void theAlertLogTakesTheLastFifteenMinutesFirstAndThenOnlyNewerRecords() throws Exception
    {
        Connection oracle = standIn("alerts");
        int id = addMonitor("orcl-alerts");

        String first = CustomDCHandler.pollMonitor(id, TYPE);
        // The first poll counts only records from the last fifteen minutes, so ORA-01555 is
        // reported and the older ORA-00600 is not.
        assertTrue(first.contains("ORAErrorCount8=0\nORAErrorCount2=1\nORAErrorCount1=1\n") && first.contains("ORA-01555") && !first.contains("ORA-00600"), first);

        try (Statement s = oracle.createStatement())
        {
            s.executeUpdate("INSERT INTO V$APPMAN_ALERTLOG_EXT VALUES (5005, CURRENT_TIMESTAMP, 'IMPORTANT', 'ORA-00060: deadlock detected')");
        }
        // The short sleep makes the second poll run at a later clock time than the inserted
        // record's timestamp.
        Thread.sleep(5);
        String second = CustomDCHandler.pollMonitor(id, TYPE);
        // Only the newly inserted record is counted, and ORA-01555 from the first window is not
        // reported again.
        assertTrue(second.contains("ORAErrorCount16=0\nORAErrorCount8=1\nORAErrorCount2=0\nORAErrorCount1=0\n"), second);
        assertFalse(second.contains("ORA-01555"), second);
    }
}
