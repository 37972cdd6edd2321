/*
 * Runs CI sync from monitors to a local help desk server, set up through the mapping file named in
 * cmdb.xml.path and through global config values. Each test gets a fresh database holding a host
 * monitor, a Tomcat monitor as its child, and sync turned on. Each also gets a new desk whose URL
 * is mapped to localhost by a system property. Tests add monitors one at a time or run the resync
 * thread or the scheduler. They then compare the desk's CIs, relationships and tickets with the CI
 * ids stored in AM_CMDB_CI.
 */
package com.me.apm.cmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joor.Reflect;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.me.apm.cmdb.cisync.SDPOD.SDPODCISyncUtil;
import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.ConfigurationItem;

import standin.helpdesk.HelpDeskStandIn;

public class CMDBSyncTest
{
    private static final String HOST = "localhost";//No I18N
    private HelpDeskStandIn desk;

    @BeforeEach
    public void setUp() throws Exception
    {
        TestDatabase.create("cmdb");
        // Clears the static handler so that one left by an earlier test is not reused.
        APMHelpDeskUtil.handler = null;
        // Port 0 lets the desk take a free port. It is built with user apm, password secret and
        // key TECHKEY, and tests pass other values to get its 401 errors.
        desk = new HelpDeskStandIn(0, "apm", "secret", "TECHKEY");
        // Maps HOST to the desk's base URL. Both the useServiceNow instance and the useSdpOd URL
        // name HOST.
        System.setProperty("am.endpoint." + HOST, desk.getBaseUrl());
        // Resource 10000001 (web01, Windows 2012) is the parent of 10000002 (shop-tomcat,
        // Tomcat-server). This pair is expected to become one relationship on the desk.
        String[] sql = {
            "insert into AM_ManagedResourceType (RESOURCETYPEID, RESOURCETYPE, RESOURCEGROUP, SUBGROUP) values (1, 'Windows 2012', 'SYS', 'Windows'), (2, 'Tomcat-server', 'APP', 'Tomcat-server')",
            "insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DESCRIPTION, CREATIONTIME) values (10000001, 'web01', 'Windows 2012', 'Web host', 1), (10000002, 'shop-tomcat', 'Tomcat-server', 'Shop application', 2)",
            "insert into AM_PARENTCHILDMAPPER (PARENTID, CHILDID) values (10000001, 10000002)",
            "insert into AM_GLOBALCONFIG values ('am.cmdb.cisync.enabled', 'true')"};
        for (String s : sql)
        {
            AMConnectionPool.executeUpdateStmt(s);
        }
    }

    @AfterEach
    public void tearDown()
    {
        desk.stop();
        System.clearProperty("cmdb.xml.path");
    }

    /**
     * Tests pass "secret" to connect and any other password to be refused.
     */
    private static void useServiceNow(String password)
    {
        System.setProperty("cmdb.xml.path", new File("conf/CMDB_ServiceNow.xml").getAbsolutePath());
        DBUtil.insertOrUpdateGlobalConfigValue("am.servicenow.protocol", "https");
        DBUtil.insertOrUpdateGlobalConfigValue("am.servicenow.instance", HOST);
        DBUtil.insertOrUpdateGlobalConfigValue("am.servicenow.username", "apm");
        DBUtil.insertOrUpdateGlobalConfigValue("am.servicenow.password", password);
    }

    private static void useSdpOd(String technKey)
    {
        System.setProperty("cmdb.xml.path", new File("conf/CMDB_SDPOD.xml").getAbsolutePath());
        DBUtil.insertOrUpdateGlobalConfigValue("am.sdpod.url", "https://" + HOST + "/app/itdesk");
        DBUtil.insertOrUpdateGlobalConfigValue("am.sdpod.technKey", technKey);
    }

    /**
     * Scans the desk's CIs by name and returns null when none matches. The rename checks use that
     * null to show the old name is gone.
     */
    private JSONObject ciNamed(String name)
    {
        for (JSONObject ci : desk.getCIs())
        {
            if (name.equals(ci.getString("name")))
            {
                return ci;
            }
        }
        return null;
    }

    /**
     * Tests take null to mean that no CI id is stored for the resource.
     */
    private static String ciid(long resId) throws Exception
    {
        return DBUtil.getSingleDataFromDB("select CIID from AM_CMDB_CI where RESOURCEID=" + resId);
    }

    /**
     * Runs a resync on the shared CMDBResyncThread. join returns after 30 seconds even if the sync
     * is still running.
     */
    private static void resync(com.me.apm.cmdb.cisync.CISyncHandler handler) throws Exception
    {
        CMDBResyncThread thread = CMDBResyncThread.getInstance();
        thread.setResyncObject(handler);
        thread.start();
        thread.join(30000);
    }

    @Test
    public void serviceNowGetsMonitorsAsLinkedCIsAndResyncRenames() throws Exception
    {
        useServiceNow("secret");
        // Added one at a time, host before child. The relationship check below expects the host as
        // parent.
        APMHelpDeskUtil.addAsCI(10000001);
        APMHelpDeskUtil.addAsCI(10000002);

        assertEquals(2, desk.getCIs().size());
        JSONObject host = ciNamed("web01");
        JSONObject app = ciNamed("shop-tomcat");
        assertEquals("cmdb_ci_win_server", host.getString("ci_type"));
        assertEquals("cmdb_ci_app_server_tomcat", app.getString("ci_type"));
        // a field of the root class, filled from the monitor's row
        assertEquals("Shop application", app.getString("short_description"));
        assertEquals("10000002", app.getString("correlation_id"));
        assertEquals(host.getString("id"), ciid(10000001));
        assertEquals(1, desk.getRelationships().size());
        JSONObject rel = desk.getRelationships().get(0);
        assertEquals(host.getString("id"), rel.getString("parent"));
        assertEquals(app.getString("id"), rel.getString("child"));
        assertEquals("Contains::Contained by", rel.getString("type"));

        // Renaming and resyncing must update the existing CI: same id, new name, old name gone,
        // still one relationship.
        AMConnectionPool.executeUpdateStmt("update AM_ManagedObject set RESOURCENAME='shop-prod' where RESOURCEID=10000002");
        resync(new CMDBResyncObject(null));

        assertEquals(2, desk.getCIs().size());
        assertEquals(app.getString("id"), ciNamed("shop-prod").getString("id"));
        assertNull(ciNamed("shop-tomcat"));
        assertEquals(1, desk.getRelationships().size());
    }

    @Test
    public void sdpOdSyncRunsAsAnImportJobAndResyncRenames() throws Exception
    {
        useSdpOd("TECHKEY");
        // With a null handler, the resync sends every seeded monitor.
        resync(null);

        assertEquals(2, desk.getCIs().size());
        JSONObject host = ciNamed("web01");
        JSONObject app = ciNamed("shop-tomcat");
        assertEquals("ci_windows_server", host.getString("ci_type"));
        assertEquals("ci_application_server", app.getString("ci_type"));
        assertEquals("Web host", host.getString("description"));
        assertEquals(app.getString("id"), ciid(10000002));
        assertEquals(1, desk.getRelationships().size());
        assertEquals(host.getString("id"), desk.getRelationships().get(0).getString("from"));
        assertEquals(app.getString("id"), desk.getRelationships().get(0).getString("to"));
        // The job id file is gone once the import job has been polled to its end.
        assertFalse(new File(HelpDeskConstants.SDPCLOUD_JOBID_FILE).exists());

        AMConnectionPool.executeUpdateStmt("update AM_ManagedObject set RESOURCENAME='web01-prod' where RESOURCEID=10000001");
        resync(null);

        assertEquals(2, desk.getCIs().size());
        assertEquals(host.getString("id"), ciNamed("web01-prod").getString("id"));
        assertEquals(1, desk.getRelationships().size());
    }

    @Test
    public void sdpOdSyncStillSendsTheOtherMonitorsWhenACIIdIsNotNumeric() throws Exception
    {
        useSdpOd("TECHKEY");
        // Stores a non-numeric CI id for the host before the sync, so only the Tomcat monitor's id
        // is checked afterwards.
        APMHelpDeskUtil.storeCIID(10000001, "a1b2c3");
        resync(null);

        assertEquals(ciNamed("shop-tomcat").getString("id"), ciid(10000002));
    }

    @Test
    public void startResumesPollingTheJobOfTheJobIdFile() throws Exception
    {
        useSdpOd("TECHKEY");
        ConfigurationItem ci = SDPODCISyncUtil.getCI("web01", "Windows", "ci_windows_server", 10000001, 0);
        // Submits the job directly, then writes its id and a newline to the job id file, as a
        // start would find it.
        long jobId = APMHelpDeskUtil.getHandler().submitImportJob(Arrays.asList(ci));
        File jobFile = new File(HelpDeskConstants.SDPCLOUD_JOBID_FILE);
        try (FileWriter out = new FileWriter(jobFile))
        {
            out.write(jobId + "\n");
        }

        // as the start does
        Reflect.on("com.me.apm.cmdb.cisync.SDPOD.SDPODCISyncHandler").call("startPollJob", new Object[] {jobId});
        // Waits up to 100 × 100 ms, that is 10 seconds, for the poll to remove the file.
        for (int i = 0; i < 100 && jobFile.exists(); i++)
        {
            Thread.sleep(100);
        }

        assertFalse(jobFile.exists());
        // Finishing the job also stores the CI id the desk gave web01.
        assertEquals(ciNamed("web01").getString("id"), ciid(10000001));
    }

    @Test
    public void wrongKeyGivesTheDesksErrorAndSendsNothing() throws Exception
    {
        useServiceNow("wrong");
        HandlerConf conf = new HandlerConf(System.getProperty("cmdb.xml.path"));
        ConfigurationItem ci = SDPODCISyncUtil.getCI("web01", "Windows", "cmdb_ci_win_server", 10000001, 0);
        // Calling the mediator directly surfaces the desk's 401 text in the exception.
        Exception e = assertThrows(Exception.class, () -> new ServiceNowAPMMediator(conf).addOrUpdateCI(ci));
        assertTrue(e.getMessage().contains("401: User Not Authenticated"), e.getMessage());

        // The same refusal through addAsCI does not throw, sends no CI and stores no CI id.
        APMHelpDeskUtil.addAsCI(10000001);
        assertTrue(desk.getCIs().isEmpty());
        assertNull(ciid(10000001));
        // the desk answered, so it is not taken as down
        assertNull(DBUtil.getGlobalConfigValue("am.helpdesk.downtime"));

        useSdpOd("WRONGKEY");
        HandlerConf sdpConf = new HandlerConf(System.getProperty("cmdb.xml.path"));
        e = assertThrows(Exception.class, () -> new SDPODAPMMediator(sdpConf).addOrUpdateCI(ci));
        assertTrue(e.getMessage().contains("401: Invalid technician key or token"), e.getMessage());
        // with the OAuth model the access token is used instead of the technician key
        DBUtil.insertOrUpdateGlobalConfigValue("SDPODOAuthModel", "true");
        DBUtil.insertOrUpdateGlobalConfigValue("am.sdpod.accessToken", "TECHKEY");
        // Succeeds because the access token equals the key the desk was built with.
        new SDPODAPMMediator(sdpConf).addOrUpdateCI(ci);
        assertEquals(1, desk.getCIs().size());
    }

    @Test
    public void deskDownMailsAndRaisesTheHeldAlertsWhenBack() throws Exception
    {
        // The SMTP server starts on port 0. The port is read back after start and handed over
        // through am.smtp.port.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        mail.start();
        System.setProperty("am.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        try
        {
            // Seeds user 1 with an email address before any mail is sent.
            AMConnectionPool.executeUpdateStmt("insert into AM_UserPasswordTable (USERID, USERNAME, EMAILID) values (1, 'admin', 'admin@example.com')");
            useServiceNow("secret");
            // With the desk stopped, the add cannot connect. This sets am.helpdesk.downtime and
            // sends the first mail.
            desk.stop();
            APMHelpDeskUtil.addAsCI(10000001);
            assertTrue(DBUtil.getGlobalConfigValue("am.helpdesk.downtime") != null);
            assertEquals(1, mail.getReceivedMessages().length);
            // An alert for entity 10000001_701 raised while the desk is down. Once the desk is
            // back, it is expected as a ticket whose description is that entity.
            AMConnectionPool.executeUpdateStmt("insert into Alert (ENTITY, SEVERITY, MODTIME) values ('10000001_701', 1, " + System.currentTimeMillis() + ")");

            // The new desk gets a new port, so the endpoint property has to be set again.
            desk = new HelpDeskStandIn(0, "apm", "secret", "TECHKEY");
            System.setProperty("am.endpoint." + HOST, desk.getBaseUrl());
            // This add reaches the desk. It clears the downtime, sends the second mail and raises
            // the held alert.
            APMHelpDeskUtil.addAsCI(10000001);

            assertEquals(1, desk.getCIs().size());
            assertEquals(1, desk.getTickets().size());
            assertEquals("10000001_701", desk.getTickets().get(0).getString("description"));
            assertNull(DBUtil.getGlobalConfigValue("am.helpdesk.downtime"));
            assertEquals(2, mail.getReceivedMessages().length);
        }
        finally
        {
            mail.stop();
            System.clearProperty("am.smtp.port");
            // Stops the mailer task so it does not outlive this test.
            APMHelpDeskUtil.stopMailerTask();
        }
    }

    @Test
    public void excludedTypesAndMonitorsOfOtherServersAreNotSynced() throws Exception
    {
        useSdpOd("TECHKEY");
        // A second Windows host with no parent-child row. It is expected to be left out even
        // though its type is not excluded.
        AMConnectionPool.executeUpdateStmt("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DESCRIPTION, CREATIONTIME) values (20000001, 'web02', 'Windows 2012', 'Other server', 3)");
        // Excluding Tomcat-server leaves only web01 to sync.
        DBUtil.insertOrUpdateGlobalConfigValue("am.cmdb.cisync.excludeFirstLevelTypes", "Tomcat-server");
        resync(null);

        assertEquals(1, desk.getCIs().size());
        assertEquals("web01", desk.getCIs().get(0).getString("name"));
    }

    @Test
    public void fieldsComeFromAttributeDataTablesAndNameJoinedTables() throws Exception
    {
        // Fields come two ways. A field whose CMDB_FIELDS entry holds an attribute id is resolved
        // through AM_ATTRIBUTES_EXT to a data table and its value, id and resource columns. A
        // field naming a table is read from that table, here the InetService row named web01.
        // memory is declared on ci_asset, the parent type of ci_windows_server. Attribute 701 has
        // two rows: '16 GB' with LATEST=1 and '8 GB' with 0.
        String[] sql = {
            "create table AM_TEST_DATA (RESID BIGINT, ATTID INT, VAL VARCHAR(50), LATEST INT)",
            "insert into AM_TEST_DATA values (10000001, 701, '16 GB', 1), (10000001, 701, '8 GB', 0), (10000001, 702, '4', 1)",
            "insert into AM_ATTRIBUTES_EXT (ATTRIBUTEID, DATATABLE, VALUE_COL, RESID_COL, ATTID_COL) values (701, 'AM_TEST_DATA', 'VAL', 'RESID', 'ATTID'), (702, 'AM_TEST_DATA', 'VAL', 'RESID', 'ATTID')",
            "insert into InetService (NAME, PORTNO) values ('web01', 8080)",
            "insert into CMDB_TYPE_DETAILS values ('ci_asset', null, 'Asset', null), ('ci_windows_server', 'ci_asset', 'Windows Server', 'Windows')",
            "insert into CMDB_FIELDS values ('ci_asset', 'memory', '701', null, null), ('ci_windows_server', 'cpus', '702', null, null), ('ci_windows_server', 'port', 'PORTNO', 'INETSERVICE', 'PORTNO')"};
        for (String s : sql)
        {
            AMConnectionPool.executeUpdateStmt(s);
        }
        ConfigurationItem ci = SDPODCISyncUtil.getCI("web01", "Windows", "ci_windows_server", 10000001, 0);
        Map<Long, ConfigurationItem> cis = new HashMap<Long, ConfigurationItem>();
        cis.put(10000001L, ci);
        // Fills the fields of each CI in the map, keyed by resource id, from the field metadata of
        // ci_windows_server.
        SDPODCISyncUtil.addFieldsData(SDPODCISyncUtil.getFieldsMetaInfo("Windows", "ci_windows_server"), cis);

        assertEquals("16 GB", ci.getFields().get("memory"));
        assertEquals("4", ci.getFields().get("cpus"));
        assertEquals("8080", ci.getFields().get("port"));
    }

    @Test
    public void scheduledSyncSendsServiceNowEveryMonitor() throws Exception
    {
        useServiceNow("secret");
        Scheduler.createScheduler("main").start();
        APMHelpDeskUtil.scheduleCISync();
        // Waits up to 10 seconds until both CIs have arrived and the thread returned by
        // getInstance is in state NEW.
        for (int i = 0; i < 100 && (desk.getCIs().size() < 2 || CMDBResyncThread.getInstance().getState() != Thread.State.NEW); i++)
        {
            Thread.sleep(100);
        }

        assertEquals(2, desk.getCIs().size());
        assertEquals(1, desk.getRelationships().size());
    }
}
