/*
 * Tests RUMUtil's counting of page views against a monthly quota on a standalone, a managed and an
 * admin server. Each test gets a fresh database with the shipped rows for RUM. tearDown restores
 * the static role flags, the admin-server status, the sync key and the admin URL property that the
 * tests change. A managed server adds the counts of the other servers, fetched from the admin over
 * HTTP. An admin registers each managed server and sums their counts. A reset zeroes counts whose
 * reset time lies before the month start.
 */
package com.calvodex.appmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;

import standins.AdminServerStandIn;

class RUMUtilTest
{
    @BeforeEach
    void setUp() throws Exception
    {
        TestDatabase.create("rum");
        TestDatabase.insertShippedRows("(9960, 'RUM'");
    }

    @AfterEach
    void tearDown()
    {
        // The role flags are public statics, so a test that sets them would change every later
        // test without this reset.
        EnterpriseUtil.isManagedServer = false;
        EnterpriseUtil.isAdminServer = false;
        EnterpriseUtil.setAdminServerStatus(true);
        Constants.setSyncKey(null);
        System.clearProperty("am.adminserver.url");
    }

    private static String value(String sql)
    {
        return DBUtil.getSingleDataFromDB(sql);
    }

    @Test
    void pageViewsPastTheQuotaAreCountedAndResetAtTheMonthStart() throws Exception
    {
        // Called twice, it still keeps a single server row, whose RESETTIME is the month start.
        RUMUtil.updateCountAndResetTime();
        RUMUtil.updateCountAndResetTime();
        assertEquals("1", value("select count(*) from AM_RUM_SERVER_DETAILS"));
        assertEquals(String.valueOf(RUMUtil.getMonthStartTime(false)), value("select RESETTIME from AM_RUM_SERVER_DETAILS"));

        AMConnectionPool.executeUpdateStmt("insert into AM_ARGS_9960 (RESOURCEID, \"RUMKey\") values (1, 'live')");
        // Views come to the evaluation limit plus 5 under live and 7 under gone, a key that no RUM
        // monitor owns; the cached total counts them all, limit + 12, which is past the limit.
        RUMUtil.updateMonitorPageViews("live", RUMUtil.evalUserPageViewsLimit);
        RUMUtil.updateMonitorPageViews("live", 5);
        RUMUtil.updateMonitorPageViews("gone", 7);
        RUMUtil.updatePageViewsCountInCache();
        assertEquals(RUMUtil.evalUserPageViewsLimit + 12, RUMUtil.getPageViewsCount());
        assertTrue(RUMUtil.getPageViewsCount() > RUMUtil.evalUserPageViewsLimit);

        // RESETTIME 0 lies before the month start, so the reset runs: it zeroes live, removes
        // gone, clears the server count and stamps the month start.
        AMConnectionPool.executeUpdateStmt("update AM_RUM_SERVER_DETAILS set PAGEVIEWSCOUNT=99, RESETTIME=0");
        RUMUtil.resetPageViewsUsedQuota();
        assertEquals("0", value("select PAGEVIEWS from AM_RUM_MONITOR_DETAILS where MONITORAPIKEY='live'"));
        assertEquals("0", value("select count(*) from AM_RUM_MONITOR_DETAILS where MONITORAPIKEY='gone'"), "a key of no RUM monitor is dropped");
        assertEquals("0", value("select PAGEVIEWSCOUNT from AM_RUM_SERVER_DETAILS"));
        assertEquals(String.valueOf(RUMUtil.getMonthStartTime(false)), value("select RESETTIME from AM_RUM_SERVER_DETAILS"));
        RUMUtil.updatePageViewsCountInCache();
        assertEquals(0, RUMUtil.getPageViewsCount());
    }

    @Test
    void managedServerAddsTheOtherServersCountFromTheAdmin() throws Exception
    {
        AdminServerStandIn admin = new AdminServerStandIn(0);
        try
        {
            EnterpriseUtil.isManagedServer = true;
            Constants.setSyncKey("sync");
            System.setProperty("am.adminserver.url", "http://127.0.0.1:" + admin.getPort());
            // This server's own block start; the admin answers with counts for it and for the
            // blocks 10000000 and 20000000 above it.
            long self = Long.parseLong(EnterpriseUtil.getDistributedStartResourceId());
            // Worked sum: 250 + 50 = 300 from the other servers is stored, while this server's own
            // 1000 is left out; adding the local 40 gives 340.
            admin.setPageViews(self, 1000);
            admin.setPageViews(self + 10000000L, 250);
            admin.setPageViews(self + 20000000L, 50);
            RUMUtil.updateCountAndResetTime();
            RUMUtil.updateMonitorPageViews("k", 40);

            RUMUtil.getTotalPageViewsCountFromAdminServer();

            assertEquals("300", value("select PAGEVIEWSCOUNT from AM_RUM_SERVER_DETAILS"));
            RUMUtil.updatePageViewsCountInCache();
            assertEquals(340, RUMUtil.getPageViewsCount());
        }
        finally
        {
            admin.stop();
        }
    }

    @Test
    void adminServerThatDoesNotAnswerIsMarkedDown() throws Exception
    {
        // Opening and closing the socket yields a port with nothing listening, so the request to
        // the admin is refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0))
        {
            closedPort = s.getLocalPort();
        }
        EnterpriseUtil.isManagedServer = true;
        Constants.setSyncKey("sync");
        System.setProperty("am.adminserver.url", "http://127.0.0.1:" + closedPort);

        // The failed request marks the admin server down, which tearDown undoes with
        // setAdminServerStatus(true).
        RUMUtil.getTotalPageViewsCountFromAdminServer();

        assertFalse(EnterpriseUtil.isAdminServerRunning());
    }

    @Test
    void adminRegistersEachManagedServerOnceAndSumsTheOthers() throws Exception
    {
        EnterpriseUtil.isAdminServer = true;
        // Each registered row's SERVERID is the server's ALLOTED_GLOBAL_RANGE, 10000000 or
        // 20000000.
        AMConnectionPool.executeUpdateStmt("insert into AM_MAS_SERVER (ID, SERVERNAME, ALLOTED_GLOBAL_RANGE) values (1, 'mas1', 10000000), (2, 'mas2', 20000000)");
        // The second call adds nothing, because each server is registered once.
        RUMUtil.checkAndRegisterMASForRUMLicensing();
        RUMUtil.checkAndRegisterMASForRUMLicensing();
        assertEquals("2", value("select count(*) from AM_RUM_MAS_DETAILS"));

        // This sets 10 and 20 page views; getMASPageViewsCount for 10000000 returns 20, the other
        // server's count, and the admin's total is 10 + 20 = 30.
        AMConnectionPool.executeUpdateStmt("update AM_RUM_MAS_DETAILS set PAGEVIEWS=SERVERID/1000000");
        assertEquals(20, RUMUtil.getMASPageViewsCount("10000000"));
        assertEquals(30, RUMUtil.getPageViewsCount());

        // Only the 10000000 row gets a reset time before the month start, so only it is zeroed.
        AMConnectionPool.executeUpdateStmt("update AM_RUM_MAS_DETAILS set RESETTIME=0 where SERVERID=10000000");
        RUMUtil.resetPageViewsUsedQuota();
        assertEquals("0", value("select PAGEVIEWS from AM_RUM_MAS_DETAILS where SERVERID=10000000"));
        assertEquals("20", value("select PAGEVIEWS from AM_RUM_MAS_DETAILS where SERVERID=20000000"), "a server already reset this month keeps its count");
    }
}
