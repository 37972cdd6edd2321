/*
 * Drives the Azure subscription monitor and its child monitors end to end through CustomDCHandler,
 * with both the management and login endpoints pointed at a local Azure service at
 * azure.getBaseUrl(). setUp seeds that service with one application and subscription, two VMs with
 * a network interface and public IP, storage accounts, SQL databases and Service Bus namespaces
 * with metric samples. It then adds and polls the parent monitor so the children exist for the
 * per-type tests. Those tests find children and stored values through children() and stored(),
 * which query the monitor tables directly. The two tests that change an endpoint or the set of
 * Azure resources put them back before returning.
 */
package com.me.apm.microsoftazure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.server.framework.datacollection.AMDataCollectionHandler;
import com.adventnet.appmanager.server.framework.datacollection.CustomDCHandler;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.microsoftazure.discovery.AzureResourcesDataCollector;
import com.me.apm.microsoftazure.resources.util.AzureFrameworkUtil;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;
import com.me.apm.microsoftazure.sqldatabase.datacollection.AzureSQLDatabaseDataCollector;
import com.me.apm.microsoftazure.storageaccounts.datacollection.AzureStorageDataCollector;
import com.sun.net.httpserver.HttpServer;

import standin.azure.AzureStandIn;

/** Azure monitoring through the data-collection runner against the Azure stand-in. */
public class AzureMonitoringTest
{
    static final String TENANT = "tenant-1";
    static final String CLIENT = "client-1";
    static final String KEY = "key-1";
    static final String SUB = "sub-1";
    /**
     * Common prefix of resource ids in resource group rg1; appending a provider path such as
     * Microsoft.Compute/virtualMachines/vm1 gives a full id.
     */
    static final String RG = "/subscriptions/" + SUB + "/resourceGroups/rg1/providers/";

    static AzureStandIn azure;
    /**
     * Resource id of the subscription monitor created in setUp, shared by every test that looks up
     * its children.
     */
    static int parent;

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDatabase.create("azure");
        AMDataCollectionHandler.getInstance().parse("conf/AMDataCollection.xml");
        azure = new AzureStandIn(0);
        // Both endpoints use one base URL, so token requests and resource requests reach the same
        // local service.
        System.setProperty("am.endpoint.management.azure.com", azure.getBaseUrl());
        System.setProperty("am.endpoint.login.microsoftonline.com", azure.getBaseUrl());
        // Registers KEY as the valid secret for CLIENT in TENANT; args(KEY) authenticates, and any
        // other key is refused, as refusesWrongKeyAndOrgModeOffWindows checks.
        azure.addApplication(TENANT, CLIENT, KEY);
        azure.addSubscription(SUB, TENANT);
        String vm = RG + "Microsoft.Compute/virtualMachines/vm1";
        azure.addResource(vm(vm, "PowerState/running", RG + "Microsoft.Network/networkInterfaces/nic1"));
        azure.addResource(vm(RG + "Microsoft.Compute/virtualMachines/vm2", "PowerState/deallocated", null));
        azure.addResource(new JSONObject().put("id", RG + "Microsoft.Network/networkInterfaces/nic1").put("name", "nic1").put("properties", new JSONObject()
            .put("macAddress", "00-0D-3A-00-00-01").put("ipConfigurations", new JSONArray().put(new JSONObject().put("properties", new JSONObject()
                .put("privateIPAddress", "10.0.0.4").put("publicIPAddress", new JSONObject().put("id", RG + "Microsoft.Network/publicIPAddresses/ip1")))))));
        azure.addResource(new JSONObject().put("id", RG + "Microsoft.Network/publicIPAddresses/ip1").put("name", "ip1").put("properties", new JSONObject().put("ipAddress", "127.0.0.2")));
        // Only the Standard account becomes a child monitor; the Premium one is counted in
        // NumofAzurePremiumStorageAccounts and gets no child.
        azure.addResource(account("store1", "Standard_LRS"));
        azure.addResource(account("premium1", "Premium_LRS"));
        // The server and its master database are listed, but discovery is expected to create
        // children only for db1 and vdb. vdb's kind includes vcore, which the SQL polling test
        // uses to check that DTU metrics are skipped.
        azure.addResource(new JSONObject().put("id", RG + "Microsoft.Sql/servers/srv1").put("name", "srv1"));
        azure.addResource(new JSONObject().put("id", RG + "Microsoft.Sql/servers/srv1/databases/master").put("name", "master"));
        azure.addResource(database("db1", "v12.0,user"));
        azure.addResource(database("vdb", "v12.0,user,vcore"));
        String ns = RG + "Microsoft.ServiceBus/namespaces/ns1";
        azure.addResource(new JSONObject().put("id", ns).put("name", "ns1").put("location", "westeurope").put("sku", new JSONObject().put("tier", "Standard"))
            .put("properties", new JSONObject().put("status", "Active").put("serviceBusEndpoint", "https://ns1.servicebus.windows.net:443/").put("createdAt", "2021-03-15T14:37:05.123Z")));
        azure.addResource(new JSONObject().put("id", ns + "/topics/orders").put("name", "orders").put("properties", new JSONObject().put("subscriptionCount", 3)
            .put("maxSizeInMegabytes", 1024).put("sizeInBytes", 5242880).put("status", "Active").put("countDetails", new JSONObject().put("activeMessageCount", 7)
                .put("deadLetterMessageCount", 0).put("transferMessageCount", 0).put("transferDeadLetterMessageCount", 0))));
        // ns2 is Disabled, so its poll reports the namespace unavailable with an inactive-state
        // message.
        azure.addResource(new JSONObject().put("id", ns.replace("ns1", "ns2")).put("name", "ns2").put("properties", new JSONObject().put("status", "Disabled")));
        // With the two values given per metric, the VM CPU averages to (10+30)/2 = 20.0 and the
        // SQL CPU to (40+60)/2 = 50.0. Ingress 150+150 and IncomingMessages 25+25 are summed to
        // 300 and 50 by the polls below.
        azure.setMetric(vm, "Percentage CPU", 10, 30);
        azure.setMetric(RG + "Microsoft.Storage/storageAccounts/store1/blobServices/default", "Ingress", 150, 150);
        azure.setMetric(RG + "Microsoft.Sql/servers/srv1/databases/db1", "cpu_percent", 40, 60);
        azure.setMetric(ns, "IncomingMessages", 25, 25);
        // Adding the monitor checks the credentials first; the error property is the assertion
        // message, so a failed check shows why.
        Properties added = CustomDCHandler.addMonitor("MicrosoftAzure", "Azure subscription", args(KEY));
        assertEquals("passed", added.getProperty("authentication"), added.getProperty("error"));
        parent = Integer.parseInt(added.getProperty("resourceid"));
        // Polling the parent once here creates the child monitors that the per-type tests look up.
        CustomDCHandler.pollMonitor(parent, "MicrosoftAzure");
    }

    @AfterAll
    static void tearDown()
    {
        // Stops the local service and clears both endpoint overrides so no later test class
        // inherits them.
        azure.stop();
        System.clearProperty("am.endpoint.management.azure.com");
        System.clearProperty("am.endpoint.login.microsoftonline.com");
    }

    /**
     * Builds a VM resource named after the last path segment of id. Its instance view holds a
     * succeeded provisioning status followed by the given power state, and the network profile is
     * added only when nic is not null.
     */
    static JSONObject vm(String id, String power, String nic)
    {
        JSONObject properties = new JSONObject().put("hardwareProfile", new JSONObject().put("vmSize", "Standard_B2s")).put("osProfile", new JSONObject().put("adminUsername", "azureuser").put("computerName", "vm"))
            .put("storageProfile", new JSONObject().put("osDisk", new JSONObject().put("osType", "Linux").put("name", "osdisk").put("diskSizeGB", 30)))
            .put("instanceView", new JSONObject().put("statuses", new JSONArray().put(new JSONObject().put("code", "ProvisioningState/succeeded")).put(new JSONObject().put("code", power))));
        if (nic != null)
        {
            properties.put("networkProfile", new JSONObject().put("networkInterfaces", new JSONArray().put(new JSONObject().put("id", nic))));
        }
        // For RG + "Microsoft.Compute/virtualMachines/vm2", lastIndexOf('/') + 1 starts the name
        // at vm2.
        return new JSONObject().put("id", id).put("name", id.substring(id.lastIndexOf('/') + 1)).put("location", "westeurope").put("properties", properties);
    }

    static JSONObject database(String name, String kind)
    {
        // maxSizeBytes 268435456000 is 250 × 1024³, which the SQL test expects back as DBMaxSize
        // 250.
        return new JSONObject().put("id", RG + "Microsoft.Sql/servers/srv1/databases/" + name).put("name", name).put("location", "westeurope").put("kind", kind)
            .put("sku", new JSONObject().put("tier", "Standard")).put("properties", new JSONObject().put("status", "Online").put("maxSizeBytes", 268435456000L).put("creationDate", "2021-03-15T14:37:05Z"));
    }

    static JSONObject account(String name, String sku)
    {
        // The sku name decides whether an account counts as Premium; statusOfPrimary is what the
        // storage poll stores as StorageAccStatus.
        return new JSONObject().put("id", RG + "Microsoft.Storage/storageAccounts/" + name).put("name", name).put("location", "westeurope").put("sku", new JSONObject().put("name", sku))
            .put("properties", new JSONObject().put("provisioningState", "Succeeded").put("statusOfPrimary", "available"));
    }

    /**
     * Manual discovery of the four services. Callers pass a wrong key to test refusal, or an empty
     * one when credentials come from a stored OAuth provider, and then change DiscoveryMode or add
     * properties on the returned object.
     */
    static Properties args(String key)
    {
        Properties p = new Properties();
        p.setProperty("SubscriptionID", SUB);
        p.setProperty("TenantID", TENANT);
        p.setProperty("ClientID", CLIENT);
        p.setProperty("AppKey", key);
        p.setProperty("DiscoveryMode", "Manual");
        p.setProperty("AzureServices", "VirtualMachines,StorageAccounts,SQLDatabases,ServiceBus");
        p.setProperty("Timeout", "300");
        return p;
    }

    /** Child monitors under the parent: resource name to id. */
    static Map<String, Integer> children(int parentId, String type) throws Exception
    {
        Map<String, Integer> ids = new HashMap<String, Integer>();
        // The join keeps only objects mapped as children of parentId. Names are the map keys, so
        // two children with one name would collapse into one entry.
        PreparedStatement ps = AMConnectionPool.getPreparedStatement("select RESOURCENAME, RESOURCEID from AM_ManagedObject join AM_PARENTCHILDMAPPER on RESOURCEID=CHILDID where PARENTID=? and TYPE=?");
        ps.setLong(1, parentId);
        ps.setString(2, type);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            ids.put(rs.getString(1), rs.getInt(2));
        }
        AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        return ids;
    }

    /** The stored latest value of the monitor's attribute (in a table when tableName is not empty). */
    static String stored(int resourceId, String tableName, String attribute) throws Exception
    {
        PreparedStatement ps = AMConnectionPool.getPreparedStatement("select VALUE from AM_CUSTOMDC_LATESTDATA where RESOURCEID=? and TABLENAME=? and ATTRIBUTE=?");
        ps.setLong(1, resourceId);
        ps.setString(2, tableName);
        ps.setString(3, attribute);
        ResultSet rs = ps.executeQuery();
        // Null when no row exists, which is how tests check that an attribute was not collected.
        String value = rs.next() ? rs.getString(1) : null;
        AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        return value;
    }

    @Test
    void discoversTheSubscriptionsResourcesAsChildren() throws Exception
    {
        // This poll returns the collector's key=value output text, which holds the summary counts
        // checked next.
        String output = CustomDCHandler.pollMonitor(parent, "MicrosoftAzure");
        // Two VMs are provisioned but only vm1 is running, giving 2 and 1 on adjacent output
        // lines.
        assertTrue(output.contains("NumOfAzureVMsProvisioned=2\nNumofAzureVMsRunning=1"), output);
        assertTrue(output.contains("NumofAzurePremiumStorageAccounts=1"), output);
        assertTrue(output.contains("NumofAzureSQLDatabases=2"), output);
        // Availability 0 is the up state here; the deallocated VM and the disabled namespace below
        // report 1.
        assertEquals("0", stored(parent, "", "script_availability"));
        assertEquals(2, children(parent, "AzureVirtualMachine").size());
        // Only store1 becomes a child even though two accounts exist; premium1 shows up only in
        // the count above.
        assertEquals(Set.of("store1"), children(parent, "AzureStorageAccount").keySet());
        assertEquals(Set.of("db1", "vdb"), children(parent, "AzureSQLDatabase").keySet());
        assertEquals(Set.of("ns1", "ns2"), children(parent, "AzureARMServiceBus").keySet());
        // The inventory row holds a JSON array whose first element counts resources by provider
        // type; two VMs were seeded.
        JSONObject inventory = new JSONArray(com.adventnet.appmanager.util.DBUtil.getSingleDataFromDB("select VALUE from METRACK_CLOUD where NAME='AzureInventory'")).getJSONObject(0);
        assertEquals(2, inventory.getJSONObject("ResourceTypes").getInt("Microsoft.Compute/virtualMachines"));
    }

    @Test
    void pollsVirtualMachines() throws Exception
    {
        Map<String, Integer> vms = children(parent, "AzureVirtualMachine");
        CustomDCHandler.pollMonitor(vms.get("vm1"), "AzureVirtualMachine");
        assertEquals("PowerState/running", stored(vms.get("vm1"), "", "VMStatus"));
        assertEquals("127.0.0.2", stored(vms.get("vm1"), "", "IP"));
        // 20.0 is the mean of the samples 10 and 30 set for vm1.
        assertEquals("20.0", stored(vms.get("vm1"), "", "CPUUtilization"));
        assertEquals("0", stored(vms.get("vm1"), "", "script_availability"));
        CustomDCHandler.pollMonitor(vms.get("vm2"), "AzureVirtualMachine");
        // vm2 is deallocated, so its poll marks it unavailable and stores no CPU value.
        assertEquals("1", stored(vms.get("vm2"), "", "script_availability"));
        assertNull(stored(vms.get("vm2"), "", "CPUUtilization"));
    }

    @Test
    void pollsStorageAccount() throws Exception
    {
        int store = children(parent, "AzureStorageAccount").get("store1");
        CustomDCHandler.pollMonitor(store, "AzureStorageAccount");
        assertEquals("available", stored(store, "", "StorageAccStatus"));
        // The two Ingress samples of 150 sum to the 300 named in the message.
        assertEquals("3600.0", stored(store, "", "BlobTotalIngress"), "300 over the 5-minute window is 3600 an hour");
        assertEquals("0", stored(store, "", "script_availability"));
    }

    @Test
    void pollsSqlDatabasesDtuMetricsOnlyOutsideVCore() throws Exception
    {
        Map<String, Integer> dbs = children(parent, "AzureSQLDatabase");
        CustomDCHandler.pollMonitor(dbs.get("db1"), "AzureSQLDatabase");
        assertEquals("Online", stored(dbs.get("db1"), "", "DBStatus"));
        // 268435456000 bytes divided by 1024³ gives 250.
        assertEquals("250", stored(dbs.get("db1"), "", "DBMaxSize"));
        // 50.0 averages the cpu_percent samples 40 and 60; DTUPercent is 0.0 because no DTU metric
        // was set for db1.
        assertEquals("50.0", stored(dbs.get("db1"), "", "CPUPercent"));
        assertEquals("0.0", stored(dbs.get("db1"), "", "DTUPercent"));
        CustomDCHandler.pollMonitor(dbs.get("vdb"), "AzureSQLDatabase");
        // vdb's kind contains vcore, so CPUPercent is 0.0 with no samples set and DTUPercent is
        // not stored at all.
        assertEquals("0.0", stored(dbs.get("vdb"), "", "CPUPercent"));
        assertNull(stored(dbs.get("vdb"), "", "DTUPercent"));
    }

    @Test
    void pollsServiceBusNamespaces() throws Exception
    {
        Map<String, Integer> namespaces = children(parent, "AzureARMServiceBus");
        int sb = namespaces.get("ns1");
        CustomDCHandler.pollMonitor(sb, "AzureARMServiceBus");
        assertEquals("Active", stored(sb, "", "Namespace-Status"));
        // The two IncomingMessages samples of 25 sum to 50.0, and the rate 10.0 matches 50 spread
        // over five minutes.
        assertEquals("50.0", stored(sb, "", "IncomingMessages"));
        assertEquals("10.0", stored(sb, "", "IncomingMessagesRate"));
        // Topic values live in the Topic Metrics table, so that name is passed instead of the
        // empty string used for plain attributes.
        assertEquals("3", stored(sb, "Topic Metrics", "Topic-SubscriptionCount"));
        assertEquals("0", stored(sb, "", "script_availability"));
        CustomDCHandler.pollMonitor(namespaces.get("ns2"), "AzureARMServiceBus");
        assertEquals("1", stored(namespaces.get("ns2"), "", "script_availability"));
        // The expected message is built from the namespace name and its Disabled status with the
        // same resource key.
        assertEquals(FormatUtil.getString("am.azure.arm.namespace.inactive.state", new String[] { "ns2", "Disabled" }), stored(namespaces.get("ns2"), "", "script_message"));
    }

    @Test
    void removesChildrenAzureNoLongerHas() throws Exception
    {
        // Two extra resources appear in Azure, and the next parent poll must add them as children.
        azure.addResource(vm(RG + "Microsoft.Compute/virtualMachines/gone", "PowerState/running", null));
        azure.addResource(database("gonedb", "v12.0,user"));
        CustomDCHandler.pollMonitor(parent, "MicrosoftAzure");
        assertTrue(children(parent, "AzureVirtualMachine").containsKey("gone"));
        assertTrue(children(parent, "AzureSQLDatabase").containsKey("gonedb"));

        // After removal the next poll must delete those children, leaving the seeded sets; this
        // also restores the state other tests expect.
        azure.removeResource(RG + "Microsoft.Compute/virtualMachines/gone");
        azure.removeResource(RG + "Microsoft.Sql/servers/srv1/databases/gonedb");
        CustomDCHandler.pollMonitor(parent, "MicrosoftAzure");
        assertEquals(Set.of("vm1", "vm2"), children(parent, "AzureVirtualMachine").keySet());
        assertEquals(Set.of("db1", "vdb"), children(parent, "AzureSQLDatabase").keySet());
        assertEquals(1, children(parent, "AzureStorageAccount").size());
        // Exactly two audit rows of type 265 are expected for the parent after these polls.
        ResultSet rs = AMConnectionPool.executeQueryStmt("select count(*) from AM_AUDITLOG where AUDITTYPE=265 and RESOURCEID=" + parent);
        rs.next();
        assertEquals(2, rs.getInt(1));
        AMConnectionPool.closeStatement(rs);
    }

    @Test
    void refusesWrongKeyAndOrgModeOffWindows() throws Exception
    {
        // A wrong AppKey fails authentication with the manual-mode message and creates no monitor,
        // so no resourceid comes back.
        Properties result = CustomDCHandler.addMonitor("MicrosoftAzure", "wrong key", args("not-the-key"));
        assertEquals("failed", result.getProperty("authentication"));
        assertEquals(FormatUtil.getString("am.webclient.azure.discovery.errormsg.manual.authfailed"), result.getProperty("error"));
        assertNull(result.getProperty("resourceid"));

        Properties org = args(KEY);
        // AzureOrgAccount mode is checked directly through CheckAuthentication and fails with its
        // own mode message, not the credential error above.
        org.setProperty("DiscoveryMode", "AzureOrgAccount");
        Properties orgResult = AzureResourcesDataCollector.getInstance().CheckAuthentication(org);
        assertEquals("failed", orgResult.getProperty("authentication"));
        assertEquals(FormatUtil.getString("am.webclient.newresourcetypes.msazure.psmode.text"), orgResult.getProperty("error"));
    }

    @Test
    void oauthModeUsesTheStoredProvider() throws Exception
    {
        azure.addRefreshToken(TENANT, CLIENT, "refresh-1");
        // Provider 7 holds the tenant, client, key and refresh token registered with the local
        // service. Because AppKey is empty, authentication can pass only through this row.
        AMConnectionPool.executeUpdateStmt("insert into AM_AZURE_OAUTHPROVIDER (PROVIDERID, TENANTID, CLIENTID, CLIENTSECRET, REFRESHTOKEN) values (7, '" + TENANT + "', '" + CLIENT + "', '" + KEY + "', 'refresh-1')");
        Properties p = args("");
        p.setProperty("DiscoveryMode", "AzureOAuth");
        p.setProperty("OAuthVal", "7");
        assertEquals("passed", AzureResourcesDataCollector.getInstance().CheckAuthentication(p).getProperty("authentication"));
        // No provider row has id 8, so the same properties now fail.
        p.setProperty("OAuthVal", "8");
        assertEquals("failed", AzureResourcesDataCollector.getInstance().CheckAuthentication(p).getProperty("authentication"));
    }

    @Test
    void reportsTheErrorOfAFailingMetricGroup() throws Exception
    {
        // &amp; is the XML escape for & inside an attribute; parsing turns it back into the query
        // separator.
        String query = "/providers/microsoft.insights/metrics?api-version=2018-01-01&amp;timespan=##timespan##&amp;metricnames=##MetricNames##";
        java.io.File xml = java.io.File.createTempFile("azure-groups", ".xml");
        xml.deleteOnExit();
        // Group Missing names a storage account that does not exist and fails. Group Present
        // resolves ##AzureResourceID## to store1 and succeeds.
        java.nio.file.Files.writeString(xml.toPath(), "<Groups><Group ID=\"Missing\" GROUP=\"SCALAR\" HOSTNAME=\"management.azure.com\" URLPATH=\"" + RG + "Microsoft.Storage/storageAccounts/nosuch" + query
            + "\" REPLACETAGS=\"##timespan##\"><Metric NAME=\"Ingress\" MAPPINGNAME=\"MissingIngress\" STATISTIC=\"total\"/></Group>"
            + "<Group ID=\"Present\" GROUP=\"SCALAR\" HOSTNAME=\"management.azure.com\" URLPATH=\"##AzureResourceID##/blobServices/default" + query
            + "\" REPLACETAGS=\"##AzureResourceID##,##timespan##\"><Metric NAME=\"Ingress\" MAPPINGNAME=\"PresentIngress\" STATISTIC=\"total\"/></Group></Groups>");
        Properties props = AzureResourcesUtil.getAccessTokenProps("1", "AzureStorageAccount", args(KEY));
        // With this flag set, the test expects getData to put the failing group's response into
        // errorResponse, which the last assertion reads.
        props.put("toCheckResponseIfError", true);
        HashMap<String, String> tags = new HashMap<String, String>();
        tags.put("##AzureResourceID##", RG + "Microsoft.Storage/storageAccounts/store1");
        tags.put("##timespan##", "PT1H");
        HashMap<String, String> keys = new HashMap<String, String>();
        keys.put("MonitorType", "GroupErrorTest");
        keys.put("filePath", xml.getPath());
        keys.put("providerId", "-1");
        keys.put("status", "RUNNING");
        // Only the Present group yields a value: store1's Ingress samples total 300.0, and the
        // Missing group adds no output line.
        assertEquals("PresentIngress=300.0\n", AzureFrameworkUtil.getInstance().getData(props, "1", tags, keys));
        assertTrue(props.getProperty("errorResponse", "").contains("ResourceNotFound"), "the first group's failure is reported: " + props);
    }

    @Test
    void subscriptionCheckAnsweringAnEmptyBodyMarksTheSubscriptionDown() throws Exception
    {
        // Port 0 takes any free port; the handler answers 200 with length -1, which in HttpServer
        // means no body.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        empty.start();
        // Only the management endpoint is redirected; the login endpoint still reaches the local
        // Azure service, so only management requests get the empty reply.
        System.setProperty("am.endpoint.management.azure.com", "http://127.0.0.1:" + empty.getAddress().getPort());
        try
        {
            String output = AzureResourcesDataCollector.getInstance().callMain(args(KEY));
            // The empty reply marks the subscription down, with the auth-failed message naming
            // SUB.
            assertTrue(output.contains("script_availability=1\n"), output);
            assertTrue(output.contains("script_message=" + FormatUtil.getString("am.webclient.azure.discovery.errormsg.authfailed", new String[] { SUB }) + "\n"), output);
        }
        finally
        {
            // Restored in finally so later tests reach the seeded resources even if an assertion
            // fails.
            System.setProperty("am.endpoint.management.azure.com", azure.getBaseUrl());
            empty.stop(0);
        }
    }

    @Test
    void storageAccountAzureDoesNotHaveIsReportedOnce() throws Exception
    {
        Properties p = args(KEY);
        // An existing child's id is borrowed, while the account name and resource id point at an
        // account Azure does not have.
        p.setProperty("resourceid", String.valueOf(children(parent, "AzureStorageAccount").get("store1")));
        p.setProperty("StorageResourceGroupName", "rg1");
        p.setProperty("StorageAccName", "nosuch");
        p.setProperty("StorageResourceID", RG + "Microsoft.Storage/storageAccounts/nosuch");
        Properties result = new AzureStorageDataCollector().CheckAuthentication(p);
        assertEquals("failed", result.getProperty("authentication"));
        // The not-found message naming the account and group must appear exactly once, wrapped in
        // the discovery-failed message.
        assertEquals(FormatUtil.getString("am.webclient.azure.discovery.failed", new String[] { FormatUtil.getString("am.azure.resource.not.found", new String[] { "nosuch", "rg1" }) }), result.getProperty("error"));
    }

    @Test
    void sqlDatabaseUserNameWithoutPasswordAsksForBoth()
    {
        Properties p = new Properties();
        p.setProperty("DBServer", "srv1");
        p.setProperty("DBName", "db1");
        p.setProperty("Timeout", "30");
        p.setProperty("pollintervalinmin", "5");
        // A user name is set with no password, and the check fails asking for both.
        p.setProperty("DBUserName", "sqladmin");
        Properties result = new AzureSQLDatabaseDataCollector().CheckAuthentication(p);
        assertEquals("failed", result.getProperty("authentication"));
        assertEquals(FormatUtil.getString("am.webclient.azure.sqldatabase.editMonitor.fillInUsernamePwd"), result.getProperty("error"));
    }
}
