/*
 * Tests AAMMonitorAdder.addMonitor on an admin server with two managed servers in group east, each
 * allowed 10 monitors. Before each test, a fresh database holds both servers, two monitors in
 * mas1's id block and monitor group 500 with a predefined MySQL threshold. mas2 is served by
 * ManagedServerStandIn, which is reached through an am.endpoint property for its host.
 * EnterpriseUtil's per-server monitor count map is cleared each time, because the tests read the
 * count it keeps for mas2. Each call returns a map whose response-code shows success or which
 * check stopped the add.
 */
package com.calvodex.appmanager.server.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;

import standins.ManagedServerStandIn;

/** Adding a monitor on the admin server: it goes to the least loaded managed server, then into the group. */
public class AAMMonitorAdderTest
{
    /**
     * Answers as managed server 2 and receives the added monitor; it is stopped after each test.
     */
    private ManagedServerStandIn mas;

    @BeforeEach
    public void servers() throws Exception
    {
        // the working folder of the product home, as the start sets it
        System.setProperty("webnms.rootdir", System.getProperty("user.dir") + "/working");
        TestDatabase.create("aam");
        // The arguments 2 and key2 match the ID and APIKEY of the mas2 row inserted below.
        mas = new ManagedServerStandIn(0, 2, "key2");
        System.setProperty("am.endpoint.mas2.example.lan", "http://127.0.0.1:" + mas.getPort());
        // The map is shared, so without clearing it an earlier add would raise the count of 1
        // checked after an add.
        EnterpriseUtil.getMasMonitorCountMap().clear();
        // Ids 10000001 and 10000002 fall in mas1's block, so mas1 carries two monitors and mas2
        // none, which makes mas2 the least loaded. Group 500's threshold for MYSQL-DB-server
        // (attribute 3001, threshold 7) later shows up on the new monitor.
        String[] sql = {
            "insert into AM_MAS_SERVER (ID, DISPLAYNAME, HOST, SSLPORT, APIKEY, MASGROUP, MAXMONITORS) values (1, 'mas1', 'mas1.example.lan', 8443, 'key1', 'east', 10), (2, 'mas2', 'mas2.example.lan', 8444, 'key2', 'east', 10)",
            "insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME) values (10000001, 'web1', 'Linux', 'web1'), (10000002, 'web1_80', 'Apache-server', 'web1 Apache'), (500, 'Shop', 'HAI', 'Shop')",
            "insert into AM_PredefinedThreshold values (500, 3001, 'MYSQL-DB-server', 7)"};
        for (String s : sql)
        {
            AMConnectionPool.executeUpdateStmt(s);
        }
    }

    @AfterEach
    public void stop()
    {
        mas.stop();
        System.clearProperty("am.endpoint.mas2.example.lan");
    }

    /**
     * Describes a MySQL monitor on db9:3306 to be put into group 500; each call builds a new set,
     * so a test can change it freely.
     */
    private static Properties mysql()
    {
        Properties info = new Properties();
        info.setProperty("monitorType", "MYSQLDB:3306");
        info.setProperty("host", "db9");
        info.setProperty("port", "3306");
        info.setProperty("username", "apm");
        info.setProperty("haid", "500");
        return info;
    }

    @Test
    public void monitorGoesToTheLeastLoadedServerAndIntoTheGroup() throws Exception
    {
        HashMap<String, String> result = AAMMonitorAdder.addMonitor(mysql());

        // 4000 is success: the monitor takes mas2's first id, 20000001, mas2's count becomes 1,
        // and the monitor is mapped under group 500 with attribute 3001 and threshold 7.
        assertEquals("4000", result.get("response-code"), result.toString());
        assertEquals("true", result.get("addStatus"));
        assertEquals("mas2", result.get("managedServerDispName"));
        assertEquals("20000001", result.get("resourceId"));
        assertEquals(Integer.valueOf(1), EnterpriseUtil.getMasMonitorCountMap().get(2));
        assertEquals("20000001", DBUtil.getSingleDataFromDB("select CHILDID from AM_PARENTCHILDMAPPER where PARENTID=500"));
        assertEquals("3001 7", DBUtil.getSingleDataFromDB("select ATTRIBUTE||' '||THRESHOLDCONFIGURATIONID from AM_ATTRIBUTETHRESHOLDMAPPER where ID=20000001"));

        // the managed server has it already: not counted again
        result = AAMMonitorAdder.addMonitor(mysql());
        assertEquals("4509", result.get("response-code"));
        assertEquals("false", result.get("addStatus"));
        assertEquals(Integer.valueOf(1), EnterpriseUtil.getMasMonitorCountMap().get(2));
    }

    @Test
    public void earlyFailuresGiveTheirCodes() throws Exception
    {
        Properties info = mysql();
        // Group west has no managed servers, so the add fails before a server is chosen: 4498 when
        // the call comes from the REST API, 4499 otherwise.
        info.setProperty("masGroupName", "west");
        info.setProperty("fromRESTAPI", "true");
        assertEquals("4498", AAMMonitorAdder.addMonitor(info).get("response-code"));
        info.setProperty("fromRESTAPI", "false");
        assertEquals("4499", AAMMonitorAdder.addMonitor(info).get("response-code"));

        // With a limit of 2 each, mas1 is full with its two monitors and mas2 is full with the
        // rows 20000005 and 20000006, so the add fails with 4500.
        AMConnectionPool.executeUpdateStmt("update AM_MAS_SERVER set MAXMONITORS=2");
        AMConnectionPool.executeUpdateStmt("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE) values (20000005, 'a', 'Linux'), (20000006, 'b', 'Linux')");
        assertEquals("4500", AAMMonitorAdder.addMonitor(mysql()).get("response-code"));

        // A MySQL monitor for the same host db9 in mas1's block is found before any request, which
        // gives 4497 with its id and the server's display name and SSL port.
        AMConnectionPool.executeUpdateStmt("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE) values (10000009, 'db9', 'MYSQL-DB-server')");
        HashMap<String, String> result = AAMMonitorAdder.addMonitor(mysql());
        assertEquals("4497", result.get("response-code"));
        assertEquals("10000009", result.get("existingResid"));
        assertEquals("The monitor exists already in the managed server mas1:8443.", result.get("message"));
    }

    @Test
    public void aFailureBeforeTheRequestIsNotReportedAsAnExistingMonitor() throws Exception
    {
        Properties info = mysql();
        // With selectedServer set to the display name mas2, the add fails with addStatus false and
        // no response-code at all, so it cannot be read as 4497.
        info.setProperty("selectedServer", "mas2");
        HashMap<String, String> result = AAMMonitorAdder.addMonitor(info);
        assertEquals("false", result.get("addStatus"));
        assertNull(result.get("response-code"), result.toString());
    }
}
