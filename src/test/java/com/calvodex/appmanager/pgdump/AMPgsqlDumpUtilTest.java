package com.calvodex.appmanager.pgdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.DBUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Migration from an old PostgreSQL cluster (initdb'd here on port 15499, run as user postgres) into the test database.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AMPgsqlDumpUtilTest
{
    static final String PGBIN = "/usr/lib/postgresql/15/bin";
    static int OLD_PORT;
    static File home;
    static File working;
    static String db;
    static AMPgsqlDumpUtil util;

    @BeforeAll
    static void setUp() throws Exception
    {
        try (java.net.ServerSocket free = new java.net.ServerSocket(0))
        {
            OLD_PORT = free.getLocalPort();
        }
        String url = TestDatabase.create("pgmig");
        db = url.substring(url.lastIndexOf('/') + 1);
        home = new File("target/pgmig-" + System.nanoTime()).getAbsoluteFile();
        working = new File(home, "working");
        new File(home, "Patch/Postgres_Migration_Backup").mkdirs();
        new File(home, "conf").mkdirs();
        new File(working, "conf").mkdirs();
        Files.writeString(new File(home, "conf/pgsql_migration.properties").toPath(), "threadpool.count=1\ninitial.delay=300\n");
        Files.copy(new File("conf/database_params.conf").toPath(), new File(working, "conf/database_params.conf").toPath());
        AMPgsqlDumpUtil.AM_HOME = home.getPath() + File.separator;
        AMPgsqlDumpUtil.serverHome = working.getPath();
        AMPgsqlDumpUtil.pgsqlPath = working.getPath() + "/pgsql";
        AMPgsqlDumpUtil.oldPgsqlPath = working.getPath() + "/pgsql_9";
        AMPgsqlDumpUtil.DbParamsPath = working.getPath() + "/conf/database_params.conf";
        // another test of this JVM may have made the singleton from the default paths: make it again from these
        for (String f : new String[] {"instance", "pgsqlProps"})
        {
            java.lang.reflect.Field field = AMPgsqlDumpUtil.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, f.equals("instance") ? null : new Properties());
        }
        util = AMPgsqlDumpUtil.getInstance();
        try (Statement st = AMConnectionPool.getConnection().createStatement())
        {
            st.executeUpdate("create table am_hist_a (ID int, VAL varchar(20))");
            st.executeUpdate("create table am_hist_b (ID int, VAL varchar(20))");
            st.executeUpdate("create table am_hist_c (ID int)");
            st.executeUpdate("insert into AM_PostgresMigrationStatus (ID, TABLENAME, STATUS) values (1,'am_hist_a',2),(2,'am_hist_b',2),(3,'am_hist_c',1)");
        }
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        sh("su postgres -c '" + PGBIN + "/pg_ctl -D " + working + "/pgsql_9/data/" + db + " stop -m fast' || true");
    }

    static void sh(String cmd) throws Exception
    {
        Process p = new ProcessBuilder("sh", "-c", cmd).inheritIO().start();
        p.waitFor();
    }

    /** Without the old pgsql_9 folder nothing migrates, and the admin gets one mail about it. */
    @Test
    @Order(1)
    void missingOldFolderMailsOnce() throws Exception
    {
        GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        mail.start();
        System.setProperty("am.smtp.port", "3025");
        try
        {
            DBUtil.insertOrUpdateGlobalConfigValue("GlobalEMailAddress", "apm@127.0.0.1");
            DBUtil.insertOrUpdateGlobalConfigValue("GlobalEMailToAddress", "admin@127.0.0.1");
            assertFalse(util.doPreCheck());
            assertFalse(util.doPreCheck());
            assertEquals(1, mail.getReceivedMessages().length);
            assertEquals("admin@127.0.0.1", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
            Properties p = new Properties();
            p.load(Files.newInputStream(new File(home, "conf/pgsql_migration.properties").toPath()));
            assertEquals("true", p.getProperty("pgfolder.missing.mailalert.sent"));
        }
        finally
        {
            mail.stop();
        }
    }

    /** The pending tables are copied from the old cluster, marked done, and the old cluster is stopped. */
    @Test
    @Order(2)
    void migratesPendingTables() throws Exception
    {
        File bin9 = new File(working, "pgsql_9/bin");
        File bin = new File(working, "pgsql/bin");
        File data = new File(working, "pgsql_9/data/" + db);
        bin9.mkdirs();
        bin.mkdirs();
        for (String exe : new String[] { "pg_ctl", "pg_dump" })
        {
            Files.createSymbolicLink(new File(bin9, exe).toPath(), new File(PGBIN, exe).toPath());
        }
        Files.createSymbolicLink(new File(bin, "psql").toPath(), new File(PGBIN, "psql").toPath());
        sh("chmod -R 755 " + home + " && mkdir -p " + data + " && chown postgres " + data + " " + home + "/Patch/Postgres_Migration_Backup"
            + " && su postgres -c '" + PGBIN + "/initdb -A trust -D " + data + " >/dev/null'"
            + " && su postgres -c '" + PGBIN + "/pg_ctl -w -D " + data + " -o -p" + OLD_PORT + " start >/dev/null'");
        Files.writeString(new File(data, "postgres_ext.conf").toPath(), "port=" + OLD_PORT + "\n");
        Files.writeString(new File(data, "postgresql.conf").toPath(), "logging_collector = on\n", java.nio.file.StandardOpenOption.APPEND);
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + OLD_PORT + "/postgres", "postgres", ""))
        {
            c.createStatement().executeUpdate("create database " + db);
        }
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + OLD_PORT + "/" + db, "postgres", ""))
        {
            Statement st = c.createStatement();
            st.executeUpdate("create table am_hist_a (ID int, VAL varchar(20))");
            st.executeUpdate("create table am_hist_b (ID int, VAL varchar(20))");
            st.executeUpdate("insert into am_hist_a values (1,'one'),(2,'two')");
            st.executeUpdate("insert into am_hist_b values (7,'seven')");
        }
        sh("su postgres -c '" + PGBIN + "/pg_ctl -w -D " + data + " stop -m fast >/dev/null'");

        util.scheduleMigration();
        assertTrue(util.isOldDBStarted());
        assertFalse(util.isMigrationCompleted());
        for (String t : new String[] { "am_hist_a", "am_hist_b" })
        {
            util.new APMPgDumpRunnable(t, 0).run();
        }
        assertEquals("1,2", DBUtil.getRows("select string_agg(ID::text, ',' order by ID) from am_hist_a").get(0).get(0));
        assertEquals("seven", DBUtil.getSingleDataFromDB("select VAL from am_hist_b"));
        assertEquals("0,0,1", DBUtil.getSingleDataFromDB("select string_agg(STATUS::text, ',' order by ID) from AM_PostgresMigrationStatus"));
        assertTrue(util.isMigrationCompleted());
        assertTrue(util.isMigrationFailed());
        assertFalse(new File(data, "postmaster.pid").exists(), "old cluster stopped after the last table");
        assertFalse(new File(working, "_pgMigDump").exists(), "scripts moved to the logs folder");
    }

    /** A pipeline that exits non-zero without error text is a failure, and the old table is backed up. */
    @Test
    @Order(3)
    void nonZeroExitIsFailure() throws Exception
    {
        File bin = new File(working, "pgsql_bad/bin");
        bin.mkdirs();
        Files.writeString(new File(bin, "psql").toPath(), "#!/bin/sh\ncat >/dev/null\nexit 3\n");
        File bkp = new File(home, "Patch/Postgres_Migration_Backup/Failed_Tables_Backup");
        bkp.mkdirs();
        sh("chmod -R 755 " + bin.getParent() + " && chown postgres " + bkp);
        AMPgsqlDumpUtil.pgsqlPath = bin.getParent();
        try (Statement st = AMConnectionPool.getConnection().createStatement())
        {
            st.executeUpdate("update AM_PostgresMigrationStatus set STATUS=2 where ID=1");
        }
        assertTrue(util.createScriptFile());
        try
        {
            util.dump("am_hist_a");
        }
        finally
        {
            util.stopDBServerExternally();
        }
        assertEquals("1", DBUtil.getSingleDataFromDB("select STATUS from AM_PostgresMigrationStatus where ID=1"));
        assertTrue(new File(home, "Patch/Postgres_Migration_Backup/Failed_Tables_Backup/am_hist_a.sql").exists());
    }

    /** A command that writes much error text still gives its output as soon as it ends. */
    @Test
    @Order(4)
    void muchErrorTextDoesNotStallTheOutput() throws Exception
    {
        Object result = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> util.procExec(
            Arrays.asList("sh", "-c", "head -c 200000 /dev/zero | tr '\\0' e >&2; echo done"), working.getPath(), null, true, true));
        assertTrue(result instanceof AMPgsqlDumpUtil.ProcessStreamReader, String.valueOf(result));
        assertEquals("done\n", ((AMPgsqlDumpUtil.ProcessStreamReader) result).outputBuff.toString());
    }
}
