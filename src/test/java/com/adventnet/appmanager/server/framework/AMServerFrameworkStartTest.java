/*
 * Starts the whole server once on a fresh database, with a free UDP port for traps and a local
 * tracking endpoint, then checks it in a fixed order. The first test reads the lock file, home
 * paths, setup flags in the global config and the shipped rows; the second sends a trap and waits
 * for its event; the third stops the server and starts it again; the fourth runs the
 * maintenance-window updates. The order matters, since the third test stops and restarts the
 * server that the fourth still uses.
 */
package com.adventnet.appmanager.server.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.startnms.NmsMainBE;
import com.me.tools.zcutil.TrackingEndpoint;

/** The platform start runs AMServerFramework (and APMTracker) on a fresh database, as README's start command does. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AMServerFrameworkStartTest
{
    /**
     * The working directory is used as the product home for the start and for every path the tests
     * check.
     */
    static final String HOME = System.getProperty("user.dir");
    static int trapPort;
    static TrackingEndpoint tracker;

    @BeforeAll
    static void start() throws Exception
    {
        TestDatabase.create("start");
        // Port 0 lets the system pick a free UDP port; the socket is closed at once so the trap
        // listener can bind that port.
        try (DatagramSocket s = new DatagramSocket(0))
        {
            trapPort = s.getLocalPort();
        }
        System.setProperty("traplistener.port", String.valueOf(trapPort));
        // The tracking endpoint also takes a free port, and its URL reaches the server through
        // am.metrack.url, so the shutdown record can be read back in the third test.
        tracker = new TrackingEndpoint(0);
        System.setProperty("am.metrack.url", "http://127.0.0.1:" + tracker.getPort() + "/metrack");
        NmsMainBE.start(HOME);
    }

    @AfterAll
    static void stop()
    {
        // Stops the server started again by the third test, then the endpoint, and clears both
        // properties.
        NmsMainBE.stop();
        tracker.stop();
        System.clearProperty("traplistener.port");
        System.clearProperty("am.metrack.url");
    }

    @Test
    @Order(1)
    void freshStartRunsEveryStepAndIsInitialized()
    {
        // The lock file exists while the server runs; the third test checks it is gone after stop.
        assertTrue(new File(HOME, "am.lock").exists());
        // <rootdir>/../conf and the migration's home are the product home's
        assertEquals(new File(HOME, "working").getPath(), System.getProperty("webnms.rootdir"));
        assertEquals(new File(HOME).getPath() + File.separator, com.calvodex.appmanager.pgdump.AMPgsqlDumpUtil.AM_HOME);
        assertEquals("true", DBUtil.getGlobalConfigValue("AM_PGSQL_InsertQueries"));
        assertEquals("true", DBUtil.getGlobalConfigValue("DEFAULTQUERIESEXECUTED"));
        assertEquals("true", DBUtil.getGlobalConfigValue("DYNAMICQUERIESEXECUTED"));
        assertEquals("true", DBUtil.getGlobalConfigValue("am.server.distribution.ids.inserted"));
        // the template monitors, the script group and the three categories, above the distribution marker (the start of the normal server's block)
        assertEquals(12, DBUtil.getRows("select RESOURCEID from AM_ManagedObject").size());
        assertEquals(1, DBUtil.getRows("select RESOURCEID from AM_ManagedObject where RESOURCEID=10000000 and TYPE='DUMMY'").size());
        // the type rows file the monitor types (and the group type) under the CI types of the help-desk CMDB files
        assertEquals("EC2Instance,HAI,Linux,MYSQL-DB-server,ORACLE-DB-server,Tomcat-server,Windows", DBUtil.getSingleDataFromDB("select string_agg(SUBGROUP, ',' order by SUBGROUP) from AM_ManagedResourceType"));
        // The Tomcat template's DBNAME is stored as an empty string.
        assertEquals("", DBUtil.getSingleDataFromDB("select DBNAME from AM_RESOURCECONFIG, AM_ManagedObject where AM_RESOURCECONFIG.RESOURCEID=AM_ManagedObject.RESOURCEID and RESOURCENAME='TOMCAT-TEMPLATE'"));
        assertNotNull(Scheduler.getScheduler("main"));
    }

    @Test
    @Order(2)
    void aTrapSentToThePortIsRecorded() throws Exception
    {
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping()))
        {
            CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(new UdpAddress("127.0.0.1/" + trapPort), new OctetString("public"));
            target.setVersion(SnmpConstants.version2c);
            PDU pdu = new PDU();
            pdu.setType(PDU.TRAP);
            pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(100)));
            pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.2021.251.1")));
            pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("host-a")));
            // Resends the trap every half second for up to 20 seconds until a Trap event shows up,
            // since a UDP packet can be lost or arrive before the listener is ready.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end)
            {
                snmp.send(pdu, target);
                Thread.sleep(500);
                if (!DBUtil.getRows("select ID from Event where CATEGORY='Trap'").isEmpty())
                {
                    break;
                }
            }
        }
        // The event's entity is the trap OID and its node the sender's address; its text starts
        // with the version and OID and lists each binding as oid=value.
        String text = DBUtil.getSingleDataFromDB("select TEXT from Event where CATEGORY='Trap' and ENTITY='1.3.6.1.4.1.2021.251.1' and NODE='127.0.0.1'");
        assertNotNull(text);
        assertTrue(text.startsWith("v2c trap 1.3.6.1.4.1.2021.251.1"), text);
        assertTrue(text.contains("1.3.6.1.2.1.1.5.0=host-a"), text);
    }

    @Test
    @Order(3)
    void shutdownStopsTheProcessesAndARestartSkipsTheFilesAlreadyRun() throws Exception
    {
        NmsMainBE.stop();
        assertFalse(new File(HOME, "am.lock").exists());
        assertNull(Scheduler.getScheduler("main"));
        // The tracking endpoint must have received a record whose form is "shutdown".
        assertTrue(tracker.getRecords().stream().anyMatch(r -> "shutdown".equals(r.get("form"))));

        // a row that the PostgreSQL insert file adds stays away on the second start: the file is not run again
        com.adventnet.appmanager.db.AMConnectionPool.executeUpdateStmt("delete from AM_SERVERCONFIG where NAME='am.script.deleterow'");
        // Port 0 is set for the restart, so the second start does not ask for the fixed port used
        // by the first one.
        System.setProperty("traplistener.port", "0");
        NmsMainBE.start(HOME);
        assertNotNull(Scheduler.getScheduler("main"));
        // The deleted row stays absent after the restart, which shows the insert file was not run
        // a second time.
        assertNull(DBUtil.getServerConfigValue("am.script.deleterow"));
        // The monitor count is still twelve, so the restart added no shipped rows again.
        assertEquals(12, DBUtil.getRows("select RESOURCEID from AM_ManagedObject").size());
    }

    @Test
    @Order(4)
    void theStartsMaintenanceStepLeavesMonitorsWithAFutureWindowCollecting() throws Exception
    {
        long now = System.currentTimeMillis();
        // Two monitors, one with DCSTARTED 1 and one with 0, each with a maintenance window that
        // starts in one hour and ends in two.
        com.adventnet.appmanager.db.AMConnectionPool.executeUpdateStmt("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DCSTARTED, ACTIONSTATUS) values (20000001,'h1','Linux',1,1),(20000002,'h2','Linux',0,1)");
        com.adventnet.appmanager.db.AMConnectionPool.executeUpdateStmt("insert into AM_MAINTENANCE_RESOURCES (RESOURCEID, STARTTIME, ENDTIME) values (20000001," + (now + 3600000) + "," + (now + 7200000) + "),(20000002," + (now + 3600000) + "," + (now + 7200000) + ")");
        com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil.updateMaintenanceTable();
        com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil.updateAvailabilityStatusUnderMaintenance();
        com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil.updateHealthUnderMaintenance();
        // Both read 1 afterwards: the window has not begun, so the first keeps collecting and the
        // second is set to collect.
        assertEquals("1,1", DBUtil.getSingleDataFromDB("select string_agg(DCSTARTED::text, ',' order by RESOURCEID) from AM_ManagedObject where RESOURCEID in (20000001,20000002)"));
    }
}
