/*
 * Starts a vSphere simulator process for each test and registers a vCenter monitor group whose
 * poller row points at it. It drives MGMoPoller.pollDueGroups with a shared clock moved a day
 * forward before each poll that should run. The tests read the database to check the groups, hosts
 * and metrics built from the inventory, that unmanaged or maintained groups are skipped, and how
 * many missed polls remove a host that left the inventory. Hosts are removed or added back through
 * the simulator's own API between polls.
 */
package com.calvodex.appmanager.vservers.vmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.PreparedStatement;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.server.framework.MGMoPoller;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.MGUtil;
import com.vmware.vim25.HostConnectSpec;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;

/**
 * A vCenter monitor group polled by the monitor-group poller against the vSphere simulator (stubs/vcsim, built by
 * .ci/run): one datacenter, one cluster of two hosts, one resource pool.
 */
public class AMVCenterPollerTest
{
    /**
     * Started in addVCenterGroup and destroyed after each test. port is where it listens and
     * vcenter is the monitor group's resource id.
     */
    Process vcsim;
    int port;
    int vcenter;
    /** Poll times, a day apart across tests, so the poller finds each group due. */
    static long clock = System.currentTimeMillis();

    /**
     * Binding to port 0 lets the system pick a free port. The first line the process prints must
     * be a URL, and readLine blocks until it arrives. Its port is kept for the poller row and for
     * the test's own vSphere sessions.
     */
    void startSimulator() throws Exception
    {
        File binary = new File("stubs/vcsim/vcsim");
        assertTrue(binary.canExecute(), "stubs/vcsim/vcsim is built by .ci/run");
        vcsim = new ProcessBuilder(binary.getPath(), "-l", "127.0.0.1:0").redirectErrorStream(true).start();
        String url = new BufferedReader(new InputStreamReader(vcsim.getInputStream())).readLine();
        port = new URL(url).getPort();
    }

    @AfterEach
    void stopSimulator()
    {
        vcsim.destroy();
    }

    @BeforeEach
    void addVCenterGroup() throws Exception
    {
        // The simulator starts first because its port goes into the poller row below.
        startSimulator();
        // Each test gets a fresh database, loaded with the shipped rows for 'VMWare ESX/ESXi', the
        // type the host counts below check for.
        TestDatabase.create("vcenter");
        TestDatabase.insertShippedRows("'VMWare ESX/ESXi'");
        vcenter = MGUtil.createManagedApplication("vcenter1", "vcenter1", "", "", null, null, false, 1).getRESOURCEID();
        // The row is tied to the group by HAID and to AMVCenterPoller by class name. Host and port
        // point at the simulator, and user and pass are the same credentials the test logs in with
        // below.
        PreparedStatement ps = AMConnectionPool.getPreparedStatement("insert into AM_MGPOLLER (HAID, POLLERCLASS, \"pollinterval\", \"HOSTNAME\", \"PORT\", \"USERNAME\", \"PASSWORD\", \"VERSION\", \"CredentialDetails\", \"isHostDCviaVC\", \"discoverAndMonitorVM\") values (?, ?, 5, '127.0.0.1', ?, 'user', 'pass', 'TLSv1.2', 'nocm', 'true', '1')");
        ps.setInt(1, vcenter);
        ps.setString(2, AMVCenterPoller.class.getName());
        ps.setInt(3, port);
        ps.executeUpdate();
        ps.close();
    }

    static String one(String query)
    {
        return DBUtil.getSingleDataFromDB(query);
    }

    /**
     * Long.parseLong throws NumberFormatException when the query yields no value, so count queries
     * must always return a row.
     */
    static long count(String query)
    {
        return Long.parseLong(one(query));
    }

    @Test
    public void inventoryBecomesGroupsAndHostsAndAHostGoneForFourPollsIsDeleted() throws Exception
    {
        // Moving the shared clock a day past earlier polls makes the group due on this first call.
        long now = clock += 24 * 3600 * 1000L;
        MGMoPoller.pollDueGroups(now);

        Vector tree = new Vector();
        DBUtil.getChildIDs(tree, String.valueOf(vcenter));
        String in = String.join(",", (Vector<String>) tree);
        // Five children: one datacenter, one cluster, one resource pool and the two hosts.
        assertEquals(5, tree.size(), tree.toString());
        // The three groups are told apart by group types 1009, 1010 and 1012. The parent lookups
        // below check that they nest as vCenter, datacenter, cluster, pool.
        String datacenter = one("select HAID from AM_HOLISTICAPPLICATION where GROUPTYPE='1009' and HAID in (" + in + ")");
        String cluster = one("select HAID from AM_HOLISTICAPPLICATION where GROUPTYPE='1010' and HAID in (" + in + ")");
        String pool = one("select HAID from AM_HOLISTICAPPLICATION where GROUPTYPE='1012' and HAID in (" + in + ")");
        assertEquals(String.valueOf(vcenter), one("select PARENTID from AM_PARENTCHILDMAPPER where CHILDID=" + datacenter));
        assertEquals(datacenter, one("select PARENTID from AM_PARENTCHILDMAPPER where CHILDID=" + cluster));
        assertEquals(cluster, one("select PARENTID from AM_PARENTCHILDMAPPER where CHILDID=" + pool));
        // Both hosts hang under the cluster, not under the datacenter.
        assertEquals(2, count("select count(*) from AM_ManagedObject mo join AM_PARENTCHILDMAPPER p on p.CHILDID=mo.RESOURCEID where mo.TYPE='VMWare ESX/ESXi' and p.PARENTID=" + cluster));
        // hosts polled through the vCenter take its connection
        assertEquals("127.0.0.1", one("select \"HostName\" from AM_ARGS_9110 order by RESOURCEID limit 1"));
        assertEquals(1, count("select count(*) from AM_DASHBOARDS where RESOURCEID=" + cluster));

        // This is the count after one poll. Another poll would show up as a change in this count,
        // which is what the recheck after the second pass relies on.
        assertEquals(16, count("select count(*) from AM_VMWARECLUSTER_METRICS where RESID=" + cluster));
        assertEquals("2", one("select cast(VALUE as int) from AM_VMWARECLUSTER_METRICS where ATTRIBUTEID=7911 and RESID=" + cluster));
        assertEquals(8, count("select count(*) from AM_VMWARERESOURCEPOOL_METRICS where RESID=" + pool));
        // memory reservation is the pool's memory allocation, not its CPU one (the simulator's pool: 961 MB, 4121 MHz)
        assertEquals("961", one("select cast(VALUE as int) from AM_VMWARERESOURCEPOOL_METRICS where ATTRIBUTEID=7945 and RESID=" + pool));

        // a second pass within the poll interval does not poll again
        MGMoPoller.pollDueGroups(now + 1000);
        assertEquals(16, count("select count(*) from AM_VMWARECLUSTER_METRICS where RESID=" + cluster));

        // Opens a separate session on the simulator's /sdk endpoint, and the last argument skips
        // certificate checks.
        ServiceInstance si = new ServiceInstance(new URL("https://127.0.0.1:" + port + "/sdk"), "user", "pass", true);
        HostSystem host = (HostSystem) new InventoryNavigator(si.getRootFolder()).searchManagedEntities("HostSystem")[0];
        String hostName = host.getName();
        // destroy_Task removes the host from the inventory, and waitForTask returns the task's
        // final state.
        assertEquals("success", host.destroy_Task().waitForTask());
        // Each pass checks before it polls. On entering pass 4 the host has missed three polls and
        // is still present. Only the fourth missed poll deletes it: 1 before each pass, 0 after
        // the loop.
        for (int poll = 1; poll <= 4; poll++)
        {
            assertEquals(1, count("select count(*) from AM_ManagedObject where RESOURCENAME='" + hostName + "'"), "poll " + poll);
            MGMoPoller.pollDueGroups(clock += 24 * 3600 * 1000L);
        }
        assertEquals(0, count("select count(*) from AM_ManagedObject where RESOURCENAME='" + hostName + "'"));
        assertEquals(1, count("select count(*) from AM_ManagedObject where TYPE='VMWare ESX/ESXi'"));
        // groups are not created twice
        assertEquals(3, count("select count(*) from AM_HOLISTICAPPLICATION where GROUPTYPE in ('1009','1010','1012')"));
    }

    /**
     * Counts all resources under the vCenter group found by getChildIDs, so 0 means nothing was
     * discovered.
     */
    static long groups(int vcenter)
    {
        Vector tree = new Vector();
        DBUtil.getChildIDs(tree, String.valueOf(vcenter));
        return tree.size();
    }

    @Test
    public void unmanagedOrMaintainedVCenterIsNotPolled() throws Exception
    {
        // ACTIONSTATUS 0 takes the vCenter out of management, so the due poll creates nothing.
        AMConnectionPool.executeUpdateStmt("update AM_ManagedObject set ACTIONSTATUS=0 where RESOURCEID=" + vcenter);
        MGMoPoller.pollDueGroups(clock += 24 * 3600 * 1000L);
        assertEquals(0, groups(vcenter));

        long now = System.currentTimeMillis();
        AMConnectionPool.executeUpdateStmt("update AM_ManagedObject set ACTIONSTATUS=1 where RESOURCEID=" + vcenter);
        // The maintenance window runs from an hour before to an hour after the wall-clock time,
        // not the advanced poll clock.
        AMConnectionPool.executeUpdateStmt("insert into AM_MAINTENANCE_RESOURCES (RESOURCEID, STARTTIME, ENDTIME) values (" + vcenter + ", " + (now - 3600000) + ", " + (now + 3600000) + ")");
        MGMoPoller.pollDueGroups(clock += 24 * 3600 * 1000L);
        assertEquals(0, groups(vcenter));

        // Ending the window one millisecond before now lets the next due poll discover all five
        // children.
        AMConnectionPool.executeUpdateStmt("update AM_MAINTENANCE_RESOURCES set ENDTIME=" + (now - 1));
        MGMoPoller.pollDueGroups(clock += 24 * 3600 * 1000L);
        assertEquals(5, groups(vcenter));
    }

    @Test
    public void hostBackBeforeItsFourthMissedPollStartsItsCountOver() throws Exception
    {
        // This first poll discovers the hosts, so the host has a resource id to compare at the
        // end.
        MGMoPoller.pollDueGroups(clock += 24 * 3600 * 1000L);
        ServiceInstance si = new ServiceInstance(new URL("https://127.0.0.1:" + port + "/sdk"), "user", "pass", true);
        HostSystem host = (HostSystem) new InventoryNavigator(si.getRootFolder()).searchManagedEntities("HostSystem")[0];
        String hostName = host.getName();
        String hostId = one("select RESOURCEID from AM_ManagedObject where RESOURCENAME='" + hostName + "'");
        // The cluster is looked up before the host is destroyed, because it is needed later to add
        // the host back.
        ClusterComputeResource cluster = (ClusterComputeResource) new InventoryNavigator(si.getRootFolder()).searchManagedEntities("ClusterComputeResource")[0];
        assertEquals("success", host.destroy_Task().waitForTask());
        // Three missed polls, one short of the four that delete a host.
        for (int poll = 1; poll <= 3; poll++)
        {
            MGMoPoller.pollDueGroups(clock += 24 * 3600 * 1000L);
        }
        HostConnectSpec spec = new HostConnectSpec();
        spec.setHostName(hostName);
        spec.setUserName("root");
        spec.setPassword("pass");
        spec.setForce(true);
        // Adds the host back to the same cluster under its old name, so the next poll sees it
        // again.
        assertEquals("success", cluster.addHost_Task(spec, true, null, null).waitForTask());
        MGMoPoller.pollDueGroups(clock += 24 * 3600 * 1000L);
        // seen again, its count starts over: gone for three more polls it is still kept
        host = (HostSystem) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("HostSystem", hostName);
        assertEquals("success", host.destroy_Task().waitForTask());
        for (int poll = 1; poll <= 3; poll++)
        {
            MGMoPoller.pollDueGroups(clock += 24 * 3600 * 1000L);
        }
        // Six missed polls in all, but never four in a row, so the same resource id is kept.
        assertEquals(hostId, one("select RESOURCEID from AM_ManagedObject where RESOURCENAME='" + hostName + "'"));
    }
}
