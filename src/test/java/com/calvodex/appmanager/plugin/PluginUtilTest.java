/*
 * Exercises PluginUtil against a fresh test database for each test and, where OpManager must
 * answer over HTTP, an OpManagerStandIn server. The static block builds one temporary OpManager
 * home and sets am.opm.home to it before any test calls PluginUtil. Each test clears the static
 * OpManager token held in RequestUtil. serveOpManager starts the server and maps the plugin host
 * to its port through an am.endpoint property, and tearDown stops the server and clears that
 * property. The tests cover the plugin's own token kept encrypted with the EAR key, reading
 * OpManager's token from its database, first-time sync and element-based licence counts.
 */
package com.calvodex.appmanager.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.DBUtil;

import standins.OpManagerStandIn;

class PluginUtilTest
{
    /**
     * Static and made once per class load, so every test shares one OpManager home, and the
     * database_params.conf written by one test stays there for later ones.
     */
    private static final File OPM_HOME;
    static
    {
        // The plugin sits two folders under the OpManager home; its startup file switches plugin mode on.
        try
        {
            OPM_HOME = Files.createTempDirectory("opmhome").toFile();
            new File(OPM_HOME, "conf/OpManager").mkdirs();
            Files.writeString(new File(OPM_HOME, "conf/OpManager/opmstartup.properties").toPath(), "webserver.port=8060\n");
            // Set in the static initialiser, so the property exists before any test of this class
            // reaches PluginUtil.
            System.setProperty("am.opm.home", OPM_HOME.getPath());
        }
        catch (Exception e)
        {
            // An I/O failure aborts loading of the test class rather than leaving the final
            // OPM_HOME unassigned.
            throw new ExceptionInInitializerError(e);
        }
    }

    private String dbUrl;
    private OpManagerStandIn opm;

    @BeforeEach
    void setUp() throws Exception
    {
        dbUrl = TestDatabase.create("plugin");
        // RequestUtil.opm_authtoken is static, so a token cached by one test would carry into the
        // next; the OpManager database test relies on it starting as null.
        RequestUtil.opm_authtoken = null;
    }

    @AfterEach
    void tearDown()
    {
        if (opm != null)
        {
            opm.stop();
        }
        // Runs even when no server was started, because clearing an absent system property does
        // nothing.
        System.clearProperty("am.endpoint." + PluginUtil.getPluginHost());
    }

    /**
     * The server is built with the token it expects and the EAR key opm-ear, which firstTimeSync
     * later stores in DBPOLL.
     */
    private void serveOpManager(String token) throws Exception
    {
        opm = new OpManagerStandIn(0, token, "opm-ear");
        System.setProperty("am.endpoint." + PluginUtil.getPluginHost(), "http://127.0.0.1:" + opm.getPort());
    }

    @Test
    void pluginTokenIsStoredEncryptedAndReadBack() throws Exception
    {
        assertNull(PluginUtil.getPluginAuthTokenFromDB(), "no token before one is made");
        // The EAR key goes into DBPOLL under PLUGIN_AUTHTOKEN_EARKEY in the encoded form that
        // DBQueryUtil.decodeToString reads back.
        AMConnectionPool.executeUpdateStmt("insert into DBPOLL values ('PLUGIN_AUTHTOKEN_EARKEY', " + DBQueryUtil.encode("ear-key-1") + ")");

        assertTrue(PluginUtil.generateAndInsertAPMPluginAuthToken("ear-key-1"));

        String token = PluginUtil.getPluginAuthTokenFromDB();
        // A generated token is 32 characters drawn from 0-9 and a-v; the token itself is the
        // failure message, so a mismatch shows it.
        assertTrue(token.matches("[0-9a-v]{32}"), token);
        String stored = PluginUtil.getAuthTokenFromDB("APMPLUGIN");
        // The APMPLUGIN row holds ciphertext, and decrypting it with the EAR key in AES-CBC gives
        // back the plain token returned above.
        assertNotEquals(token, stored);
        assertEquals(token, AMEncryption.decrypt_AES_CBC_withKey("ear-key-1".getBytes(), stored));
        // With the flag false, the given value comes back unchanged; with true, a newly made token
        // takes its place.
        assertEquals("given", PluginUtil.generatePluginAuthToken("APMPLUGIN", "given", false));
        assertNotEquals("given", PluginUtil.generatePluginAuthToken("APMPLUGIN", "given", true));
    }

    @Test
    void opManagerTokenIsReadFromItsDatabaseOnlyWithTheEarKey() throws Exception
    {
        // OpManager's database: its tables in a database of their own, named by OpManager's database_params.conf.
        Files.writeString(new File(OPM_HOME, "conf/OpManager/database_params.conf").toPath(), "url " + dbUrl + "\nusername postgres\n");
        // database_params.conf points OpManager at dbUrl, so these tables live in the same test
        // database; PluginAuthKey row 7 matches the PluginIntegration row named APM_PLUGIN.
        AMConnectionPool.executeUpdateStmt("create table PluginIntegration (PLUGIN_ID int, PLUGIN_NAME varchar(50))");
        AMConnectionPool.executeUpdateStmt("create table PluginAuthKey (PLUGIN_ID int, AUTH_KEY text)");
        AMConnectionPool.executeUpdateStmt("insert into PluginIntegration values (7, 'APM_PLUGIN')");
        // The key is encrypted with ear-key-2, which DBPOLL does not hold yet.
        AMConnectionPool.executeUpdateStmt("insert into PluginAuthKey values (7, '" + AMEncryption.encrypt_AES_CBC_withKey("ear-key-2".getBytes(), "opm-token") + "')");

        // While no PLUGIN_AUTHTOKEN_EARKEY is stored, the lookup returns null and the RequestUtil
        // cache stays empty.
        assertNull(PluginUtil.getPluginAuthTokenFromOpManagerDB(), "without the EAR key the encrypted token is not taken");
        assertNull(RequestUtil.opm_authtoken);

        AMConnectionPool.executeUpdateStmt("insert into DBPOLL values ('PLUGIN_AUTHTOKEN_EARKEY', " + DBQueryUtil.encode("ear-key-2") + ")");
        // Once the key is present, the token decrypts to opm-token and is also cached in
        // RequestUtil.opm_authtoken.
        assertEquals("opm-token", PluginUtil.getPluginAuthTokenFromOpManagerDB());
        assertEquals("opm-token", RequestUtil.opm_authtoken);
    }

    @Test
    void firstTimeSyncWithOpManager() throws Exception
    {
        assertTrue(PluginUtil.isPlugin());
        serveOpManager("opm-token");
        RequestUtil.opm_authtoken = "opm-token";

        // The sync finishes on another thread, so the loop below polls up to 300 times every 100
        // ms, about 30 seconds, until OPM_FirstTime_Sync appears.
        new PluginUtil().firstTimeSync();

        for (int i = 0; i < 300 && DBUtil.getGlobalConfigValue("OPM_FirstTime_Sync") == null; i++)
        {
            Thread.sleep(100);
        }
        assertEquals("true", DBUtil.getGlobalConfigValue("OPM_FirstTime_Sync"));
        // The EAR key reported by the OpManager server is saved, encoded, in DBPOLL under
        // OPM_APIKEY_EARKEY.
        assertEquals("opm-ear", DBUtil.getSingleDataFromDB("select " + DBQueryUtil.decodeToString("VALUESTRING") + " from DBPOLL where KEYSTRING='OPM_APIKEY_EARKEY'"));
        // The OPMPlus flag may be set after the sync flag, so it gets its own wait of up to 5
        // seconds.
        for (int i = 0; i < 50 && !PluginUtil.isOPMPlus(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(PluginUtil.isOPMPlus());
        assertTrue(PluginUtil.isOPMPlusElBasedLic());
    }

    @Test
    void elementLicenceRefusesOnlyWhenTheCategoryIsUsedUpAsOpManagerGrantsNoElement() throws Exception
    {
        AMConnectionPool.executeUpdateStmt("insert into AM_ManagedResourceType (RESOURCETYPEID, RESOURCETYPE, RESOURCEGROUP) values (1, 'Linux', 'SYS'), (2, 'Tomcat', 'APP')");
        AMConnectionPool.executeUpdateStmt("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE) values (10, 'l1', 'Linux'), (11, 'l2', 'Linux'), (12, 't1', 'Tomcat')");
        // The flag is static; the finally block turns it back off so later tests do not inherit
        // it.
        PluginUtil.setOPMPlusElBasedLic(true);
        try
        {
            serveOpManager("opm-token");
            RequestUtil.opm_authtoken = "opm-token";
            // OpManager grants MaxLicenseCount 0, so getExtraMonitorCount gives -1.
            Hashtable<String, Integer> counts = PluginUtil.getSAMBundleCountFromOPM();
            assertEquals(0, counts.get("MaxLicenseCount"));
            assertEquals(-1, PluginUtil.getExtraMonitorCount());
            // The seeded rows give SYS two monitors (l1, l2) and APP one (t1), so only the full
            // category is refused once OpManager has no elements to spare.
            assertTrue(PluginUtil.isallowedForOPMPlus("Tomcat"), "the APP category still has room below the bundle size of 2");
            assertFalse(PluginUtil.isallowedForOPMPlus("Linux"), "SYS is at the bundle size and OpManager has no elements left");

            // The count 4 reaches the server, which records it for getReportedSAMBundleCount.
            PluginUtil.updateSAMBundleCountInOPM(4);
            assertEquals(4, opm.getReportedSAMBundleCount());

            RequestUtil.opm_authtoken = "wrong";
            assertTrue(PluginUtil.getSAMBundleCountFromOPM().isEmpty(), "a refused token gives no counts");
        }
        finally
        {
            PluginUtil.setOPMPlusElBasedLic(false);
        }
    }
}
