/*
 * Exercises the Microsoft 365 tenant monitor and its Exchange Online, SharePoint Online and Teams
 * child monitors, with am.powershell.command pointed at stubs/powershell/pwsh for the whole class.
 * Some tests go through CustomDCHandler and read stored results back with latest() and children().
 * Others call a collector's discover, CheckAuthentication or callMain directly and inspect the
 * returned properties or output text. Each test that calls callMain uses its own resourceid in the
 * 90001–90005 range. Tests that swap in a temporary script restore the command in finally.
 */
package com.me.apm.office365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.datacollection.AMDataCollectionHandler;
import com.adventnet.appmanager.server.framework.datacollection.CustomDCHandler;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.office365.exchangeonline.datacollection.ExchangeOnlineDataCollector;
import com.me.apm.office365.main.datacollection.Office365MainDataCollector;
import com.me.apm.office365.msteams.datacollection.MicrosoftTeamsDataCollector;
import com.me.apm.office365.sharepointonline.datacollection.SharepointOnlineDataCollector;

/** Microsoft 365 monitoring through the data-collection runner, with the PowerShell stand-in (stubs/o365/tenant.properties). */
public class Office365MonitoringTest
{
    /**
     * Resolved to an absolute path once; the tests that swap in a temporary script set this value
     * back afterwards.
     */
    static final String PWSH = new File("stubs/powershell/pwsh").getAbsolutePath();

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDatabase.create("o365");
        AMDataCollectionHandler.getInstance().parse("conf/AMDataCollection.xml");
        System.setProperty("am.powershell.command", PWSH);
    }

    @AfterAll
    static void tearDown()
    {
        System.clearProperty("am.powershell.command");
    }

    /**
     * Only the password, the services list and the ServiceHealth flag vary between tests. discover
     * may rewrite the returned properties, as the check test shows.
     */
    static Properties args(String password, String services, String health)
    {
        Properties p = new Properties();
        p.setProperty("Office365TenantName", "contoso");
        p.setProperty("Office365Useremail", "admin@contoso.onmicrosoft.com");
        p.setProperty("Office365Password", password);
        p.setProperty("Office365Services", services);
        p.setProperty("Timeout", "300");
        p.setProperty("ServiceHealth", health);
        p.setProperty("TenantID", "7d0c5a3e-1f2b-4c6d-8e9f-0a1b2c3d4e5f");
        p.setProperty("ClientID", "3b9e8f7a-6c5d-4e3f-2a1b-0c9d8e7f6a5b");
        p.setProperty("ClientSecret", "app-secret-1");
        return p;
    }

    /** The monitor's latest data: "key" for key=value lines, "TABLE/row/column" for table cells. */
    static Map<String, String> latest(int resourceId) throws Exception
    {
        Map<String, String> data = new HashMap<String, String>();
        PreparedStatement ps = AMConnectionPool.getPreparedStatement("select TABLENAME, ROWKEY, ATTRIBUTE, VALUE from AM_CUSTOMDC_LATESTDATA where RESOURCEID=?");
        ps.setLong(1, resourceId);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            // An empty TABLENAME marks a plain attribute keyed by its name alone; a table cell
            // becomes TABLE/ROWKEY/ATTRIBUTE, for example Licenses/ENTERPRISEPACK/ConsumedUnits.
            data.put(rs.getString(1).isEmpty() ? rs.getString(3) : rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getString(3), rs.getString(4));
        }
        AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        return data;
    }

    static Map<String, Integer> children(int parentId) throws Exception
    {
        Map<String, Integer> ids = new HashMap<String, Integer>();
        // Keyed by TYPE, so each service type maps to one id; two children of one type would keep
        // only the last one read.
        PreparedStatement ps = AMConnectionPool.getPreparedStatement("select TYPE, RESOURCEID from AM_ManagedObject join AM_PARENTCHILDMAPPER on RESOURCEID=CHILDID where PARENTID=?");
        ps.setLong(1, parentId);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            ids.put(rs.getString(1), rs.getInt(2));
        }
        AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        return ids;
    }

    @Test
    void tenantMonitorGetsItsServicesAsChildrenAndEachIsPolled() throws Exception
    {
        Properties added = CustomDCHandler.addMonitor("Office365", "contoso", args("M365-pass-1", "ExchangeOnline,SharepointOnline,MicrosoftTeams", "true"));
        assertEquals("passed", added.getProperty("authentication"), added.getProperty("error"));
        int parent = Integer.parseInt(added.getProperty("resourceid"));
        CustomDCHandler.pollMonitor(parent, "Office365");
        Map<String, String> data = latest(parent);
        assertEquals("3", data.get("TotalUsers"));
        // Table cells are looked up by row key, here a license name and a service name.
        assertEquals("2", data.get("Licenses/ENTERPRISEPACK/ConsumedUnits"));
        assertEquals("serviceDegradation", data.get("ServiceHealth/SharePoint Online/Status"));
        assertEquals("0", data.get("script_availability"));

        Map<String, Integer> children = children(parent);
        // One child per requested service.
        assertEquals(3, children.size(), children.toString());
        // A second parent poll must leave the same three children, not add duplicates.
        CustomDCHandler.pollMonitor(parent, "Office365");
        assertEquals(children, children(parent));

        CustomDCHandler.pollMonitor(children.get("ExchangeOnline"), "ExchangeOnline");
        data = latest(children.get("ExchangeOnline"));
        assertEquals("Exchange Online-contoso", data.get("ExchangeOnlineTenant"));
        assertEquals("3", data.get("TotalMailboxes"));
        assertEquals("serviceOperational", data.get("ServiceHealth/Exchange Online/Status"));
        assertEquals("0", data.get("script_availability"));
        // A successful poll stores no error code.
        assertNull(data.get("custom_dc_error_code"));

        CustomDCHandler.pollMonitor(children.get("SharepointOnline"), "SharepointOnline");
        data = latest(children.get("SharepointOnline"));
        assertEquals("SharePoint Online-contoso", data.get("SharepointOnlineTenant"));
        assertEquals("1500", data.get("StorageUsedMB"));
        assertEquals("0", data.get("script_availability"));

        CustomDCHandler.pollMonitor(children.get("MicrosoftTeams"), "MicrosoftTeams");
        data = latest(children.get("MicrosoftTeams"));
        assertEquals("3", data.get("TotalTeams"));
        assertEquals("120", data.get("TeamChatMessages"));
        assertEquals("serviceOperational", data.get("ServiceHealth/Skype for Business/Status"));
        assertEquals("0", data.get("script_availability"));
    }

    @Test
    void wrongCredentialsAreRefusedWithTheScriptsError() throws Exception
    {
        // A wrong password fails before any monitor is created, so no resourceid is returned.
        Properties result = CustomDCHandler.addMonitor("Office365", "contoso-bad", args("wrong", "ExchangeOnline", "true"));
        assertEquals("failed", result.getProperty("authentication"));
        assertNull(result.getProperty("resourceid"));
        String error = result.getProperty("error");
        // The error joins the tenant and Exchange connection failures and ends with the
        // knowledge-base text, with the script's raw markers removed.
        assertTrue(error.contains(FormatUtil.getString("am.webclient.ps.office365.connectionfailed")), error);
        assertTrue(error.contains(FormatUtil.getString("am.webclient.ps.exo.connectionfailed")), error);
        assertTrue(error.endsWith(FormatUtil.getString("am.webclient.office365.kb")), error);
        assertFalse(error.contains("<--ErrorStarts-->") || error.contains("Error : "), error);

        Properties app = args("M365-pass-1", "ExchangeOnline", "true");
        // The right password with a wrong ClientSecret fails the service-health connection
        // instead.
        app.setProperty("ClientSecret", "wrong");
        result = new Office365MainDataCollector().CheckAuthentication(app);
        assertEquals("failed", result.getProperty("authentication"));
        assertTrue(result.getProperty("error").contains(FormatUtil.getString("am.webclient.ps.servicehealth.connectionfailed")), result.getProperty("error"));

        Properties child = args("wrong", "", "true");
        result = new SharepointOnlineDataCollector().discover(child);
        assertEquals("failed", result.getProperty("authentication"));
        // A child collector puts its own service name before the error.
        assertTrue(result.getProperty("error").startsWith("SharepointOnline : " + FormatUtil.getString("am.webclient.ps.spo.connectionfailed")), result.getProperty("error"));
    }

    @Test
    void checkRefusesShortTimeoutAndTeamsWithoutServiceHealthAndTurnsOffHealthThatIsNotEnabled()
    {
        Properties p = args("M365-pass-1", "ExchangeOnline", "true");
        // 60 is refused by both the tenant and Exchange collectors, while the 300 from args passes
        // in the other tests.
        p.setProperty("Timeout", "60");
        assertEquals(FormatUtil.getString("am.powershell.invalid.timeout"), new Office365MainDataCollector().discover(p).getProperty("error"));
        assertEquals(FormatUtil.getString("am.powershell.invalid.timeout"), new ExchangeOnlineDataCollector().discover(p).getProperty("error"));

        // Teams requested with ServiceHealth false is refused.
        Properties result = new Office365MainDataCollector().discover(args("M365-pass-1", "SharepointOnline,MicrosoftTeams", "false"));
        assertEquals("failed", result.getProperty("authentication"));
        assertEquals(FormatUtil.getString("am.webclient.office365.error.ServiceHealthMandatoryForTeams"), result.getProperty("error"));

        p = args("M365-pass-1", "ExchangeOnline", "false");
        assertEquals("passed", new Office365MainDataCollector().discover(p).getProperty("authentication"));
        // discover rewrites the caller's properties: ServiceHealth becomes False and ClientSecret
        // is cleared when health is off.
        assertEquals("False", p.getProperty("ServiceHealth"));
        assertEquals("", p.getProperty("ClientSecret"));
    }

    @Test
    void pollWithCredentialsNoLongerValidReportsNoConnectivity()
    {
        String noConnectivity = "script_message=" + FormatUtil.getString("am.webclient.ps.ms365.no.connectivity");
        for (CustomDCInf collector : new CustomDCInf[] { new Office365MainDataCollector(),
            new ExchangeOnlineDataCollector(), new SharepointOnlineDataCollector(), new MicrosoftTeamsDataCollector() })
        {
            Properties p = args("wrong", "ExchangeOnline", "true");
            // All four collectors share this resourceid; each must report no connectivity, set the
            // error code and end with availability 1.
            p.setProperty("resourceid", "90001");
            String output = collector.callMain(p);
            assertTrue(output.contains(noConnectivity) && output.contains("custom_dc_error_code=error") && output.endsWith("script_availability=1\n"), collector + ": " + output);
        }
    }

    @Test
    void exchangeAsksForTheMailboxListsItsComponentsSwitchOn() throws Exception
    {
        int parent = Integer.parseInt(CustomDCHandler.addMonitor("Office365", "contoso-exo", args("M365-pass-1", "ExchangeOnline", "true")).getProperty("resourceid"));
        CustomDCHandler.pollMonitor(parent, "Office365");
        int exchange = children(parent).get("ExchangeOnline");
        CustomDCHandler.pollMonitor(exchange, "ExchangeOnline");
        // With no components enabled, the top-mailbox table is not collected.
        assertNull(latest(exchange).get("TopMailboxes/Sales/TotalItemSizeMB"));

        // Enabling both components in AM_DCCOMPONENTS makes the next poll collect them.
        AMConnectionPool.executeUpdateStmt("insert into AM_DCCOMPONENTS (RESOURCEID, COMPONENTNAME, ENABLED) values (" + exchange + ", 'EXOTOPMAILBOXESBYSIZE', true), (" + exchange + ", 'EXOINACTIVEMAILBOXUSERS', true)");
        CustomDCHandler.pollMonitor(exchange, "ExchangeOnline");
        Map<String, String> data = latest(exchange);
        assertEquals("4096", data.get("TopMailboxes/Sales/TotalItemSizeMB"));
        // Sales is listed as inactive with no logon time, shown as -; Alice has no inactive row.
        assertEquals("-", data.get("InactiveMailboxes/Sales/LastLogonTime"));
        assertNull(data.get("InactiveMailboxes/Alice/LastLogonTime"));
        assertEquals("0", data.get("script_availability"));
    }

    @Test
    void teamsUsageReportRunsFirstThenOnlyWhenOnOrWhenItLastFailed() throws Exception
    {
        Properties p = args("M365-pass-1", "", "true");
        p.setProperty("resourceid", "90003");
        // Each call gets a clone because collectors can rewrite the properties. The first run
        // collects usage, and the second, with the component off, does not.
        assertTrue(new MicrosoftTeamsDataCollector().callMain((Properties) p.clone()).contains("TeamChatMessages=120"));
        assertFalse(new MicrosoftTeamsDataCollector().callMain((Properties) p.clone()).contains("TeamChatMessages"));

        // on: the report runs, and here fails on a wrong secret; off again, it runs once more because it failed
        AMConnectionPool.executeUpdateStmt("insert into AM_DCCOMPONENTS (RESOURCEID, COMPONENTNAME, ENABLED) values (90003, 'MSTeamsUsageDATA', true)");
        p.setProperty("ClientSecret", "wrong");
        // With the wrong secret, the enabled report fails and the run ends with availability 1.
        assertTrue(new MicrosoftTeamsDataCollector().callMain((Properties) p.clone()).endsWith("script_availability=1\n"));
        // Turning the component off does not skip the next run, because the last one failed; after
        // that success the report is skipped again.
        AMConnectionPool.executeUpdateStmt("delete from AM_DCCOMPONENTS where RESOURCEID=90003");
        p.setProperty("ClientSecret", "app-secret-1");
        assertTrue(new MicrosoftTeamsDataCollector().callMain((Properties) p.clone()).contains("TeamChatMessages=120"));
        assertFalse(new MicrosoftTeamsDataCollector().callMain((Properties) p.clone()).contains("TeamChatMessages"));
    }

    @Test
    void scriptOverTheTimeoutIsReportedWithTheExchangeHint() throws Exception
    {
        File slow = File.createTempFile("slow-pwsh", ".sh");
        // The script ignores its arguments and sleeps 10 seconds, well past the 1-second Timeout
        // below.
        Files.writeString(slow.toPath(), "#!/bin/sh\nsleep 10\n");
        slow.setExecutable(true);
        System.setProperty("am.powershell.command", slow.getAbsolutePath());
        try
        {
            Properties p = args("M365-pass-1", "", "false");
            p.setProperty("resourceid", "90004");
            p.setProperty("Timeout", "1");
            String output = new ExchangeOnlineDataCollector().callMain(p);
            // The timeout is reported as a health message carrying the Exchange module hint, while
            // availability stays 0.
            assertTrue(output.contains("script_health_message=Error : " + FormatUtil.getString("am.webclient.ps.timeoutexceeded") + FormatUtil.getString("am.webclient.exonline.timeout.error.useexomodule") + "<br>"), output);
            assertTrue(output.endsWith("script_availability=0\n"), output);
        }
        finally
        {
            System.setProperty("am.powershell.command", PWSH);
            slow.delete();
        }
    }

    @Test
    void teamsApiScriptErrorWithoutItsEndMarkerIsReported() throws Exception
    {
        File wrapper = File.createTempFile("teams-pwsh", ".sh");
        // The wrapper answers only the MicrosoftTeamsAPIMetrics call, printing a start marker with
        // no end marker and exiting 0. Every other call runs the PWSH script with the same
        // arguments.
        Files.writeString(wrapper.toPath(), "#!/bin/sh\ncase \"$*\" in *MicrosoftTeamsAPIMetrics*) echo '<--ErrorStarts-->Error : throttled'; exit 0;; esac\nexec '" + PWSH + "' \"$@\"\n");
        wrapper.setExecutable(true);
        System.setProperty("am.powershell.command", wrapper.getAbsolutePath());
        try
        {
            Properties p = args("M365-pass-1", "", "true");
            p.setProperty("resourceid", "90005");
            String output = new MicrosoftTeamsDataCollector().callMain(p);
            // Data from the other scripts still arrives, and the unterminated error sets
            // script_health to 1 and adds the error code.
            assertTrue(output.contains("TotalTeams=3"), output);
            assertTrue(output.contains("script_health=1\n") && output.contains("custom_dc_error_code=error\n"), output);
        }
        finally
        {
            System.setProperty("am.powershell.command", PWSH);
            wrapper.delete();
        }
    }
}
