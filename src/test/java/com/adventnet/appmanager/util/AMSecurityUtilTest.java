/*
 * Runs AMSecurityUtil's checks against a product root set to working/ and a fresh test database.
 * The areas covered are HTML filtering and encoding, path confinement, redirect whitelisting,
 * detection of SQL that writes, strict number parsing, name and pattern checks, capped
 * deserialization, and the probe and publish keys kept in the database. Setup runs once, so every
 * test shares the root and the database.
 */
package com.adventnet.appmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.AMSecurityUtil.AMFolders;

class AMSecurityUtilTest
{
    /**
     * The product root that getSecureFile's expected paths are built from.
     */
    static File home;

    @BeforeAll
    static void setUp() throws Exception
    {
        home = new File(System.getProperty("user.dir"), "working");
        // Folders such as USERS_FOLDER resolve under this property, so it is set before any test
        // runs.
        System.setProperty("webnms.rootdir", home.getPath());
        TestDatabase.create("security");
    }

    @Test
    void stripsScriptsAndEncodesOutput()
    {
        String clean = AMSecurityUtil.filterHTMLcontent("<p>Disk <b>full</b><script>alert(1)</script><img src=x onerror=alert(2)></p>");
        assertFalse(clean.toLowerCase().contains("script"), clean);
        assertFalse(clean.toLowerCase().contains("onerror"), clean);
        // Allowed markup such as bold survives the filtering; only the script and the event
        // handler are removed.
        assertTrue(clean.contains("<b>full</b>"), clean);
        // longer than the policy's maxInputSize, so the scan fails
        assertFalse(AMSecurityUtil.filterHTMLcontent("<script>alert(1)</script>" + "x".repeat(20000)).contains("script"));
        assertEquals("&lt;script&gt;", AMSecurityUtil.encodeHTML("<script>"));
        assertEquals("<script>", AMSecurityUtil.decodeHTML("&lt;script&gt;"));
        // Form encoding turns the space into "+" and "&" into "%26".
        assertEquals("a+b%26c", AMSecurityUtil.encodeURL("a b&c"));
    }

    @Test
    void refusesPathsOutsideTheirFolder() throws Exception
    {
        File inside = AMSecurityUtil.getSecureFile(AMFolders.USERS_FOLDER, "alice/WebClientState.properties");
        // The returned path is canonical, so it is compared with the canonical form of the
        // expected file.
        assertEquals(new File(home, "users/alice/WebClientState.properties").getCanonicalPath(), inside.getPath());
        // "../" leaves the users folder and is refused with an IOException.
        assertThrows(IOException.class, () -> AMSecurityUtil.getSecureFile(AMFolders.USERS_FOLDER, "../conf/security-regex.properties"));
        // a sibling folder that shares the name's start
        assertThrows(IOException.class, () -> AMSecurityUtil.getSecureFile(AMFolders.USERS_FOLDER, "../users2/x"));
        // with fullpath only the file name counts
        assertEquals(new File(home, "users/passwd").getCanonicalPath(), AMSecurityUtil.getSecureFile(AMFolders.USERS_FOLDER, "/etc/passwd", true).getPath());
    }

    @Test
    void redirectsStayOnWhitelistedPages()
    {
        assertEquals("/showresource.do?resourceid=5", AMSecurityUtil.validateActionForward("/showresource.do?resourceid=5", "/err.jsp", new String[] {"/showresource.do"}));
        // "%2e%2e" is an encoded "..", and the path is refused although it starts with a
        // whitelisted page, so the given fallback is returned.
        assertEquals("/err.jsp", AMSecurityUtil.validateActionForward("/showresource.do/%2e%2e/admin.do", "/err.jsp", new String[] {"/showresource.do"}));
        // An absolute external URL with a null fallback yields ACCESS_RESTRICTED_PAGE.
        assertEquals(AMSecurityUtil.ACCESS_RESTRICTED_PAGE, AMSecurityUtil.validateActionForward("https://evil.example/", null, new String[] {"/showresource.do"}));
        // "." is dropped and "b/.." cancels out, giving "/a/c"; climbing above the root yields
        // null.
        assertEquals("/a/c", AMSecurityUtil.normalize("/a/./b/../c", true));
        assertNull(AMSecurityUtil.normalize("/a/../../etc", true));
    }

    @Test
    void flagsQueriesThatWrite()
    {
        // true means the query writes; a stacked second statement is enough.
        assertTrue(AMSecurityUtil.validateReadOnlyQuery("select 1; drop table t"));
        assertTrue(AMSecurityUtil.validateReadOnlyQuery("  UPDATE t set a=1"));
        assertTrue(AMSecurityUtil.validateReadOnlyQuery("CALL myproc()"));
        // A delete inside a WITH clause counts as writing even though the statement starts as a
        // read.
        assertTrue(AMSecurityUtil.validateReadOnlyQuery("with d as (delete from t returning *) select * from d"));
        assertFalse(AMSecurityUtil.validateReadOnlyQuery("select * from t order by a DESC limit 5"));
        // LASTUPDATE contains "UPDATE" only as part of a column name and is not flagged.
        assertFalse(AMSecurityUtil.validateReadOnlyQuery("select LASTUPDATE, CAUSE from t"));
    }

    @Test
    void parsesIdsIntoSqlPieces()
    {
        // Surrounding spaces are accepted, while any other extra text throws.
        assertEquals(Long.valueOf(42), AMSecurityUtil.parseLong(" 42 "));
        assertThrows(NumberFormatException.class, () -> AMSecurityUtil.parseLong("4 or 1=1"));
        // The false flag returns null instead of throwing.
        assertNull(AMSecurityUtil.parseLong("4 or 1=1", false));
        assertThrows(NumberFormatException.class, () -> AMSecurityUtil.parseLongArray("1,2,3 or 1=1"));
        assertThrows(NumberFormatException.class, () -> AMSecurityUtil.parseLongtoStr("1;drop", true));
        // The values are joined into an IN condition; trim() allows for padding around it.
        assertEquals("USERID in (1,2)", AMSecurityUtil.getINConditionForLongVector("USERID", new java.util.Vector<String>(java.util.Arrays.asList("1", "2"))).trim());
    }

    @Test
    void checksNamesAndPatterns()
    {
        assertTrue(AMSecurityUtil.isValidName("Web server 1"));
        assertFalse(AMSecurityUtil.isValidName("a\\b"));
        assertFalse(AMSecurityUtil.isValidName("a--b"));
        assertEquals("RESOURCENAME desc", AMSecurityUtil.matchOrderByPattern("RESOURCENAME desc"));
        assertNull(AMSecurityUtil.matchOrderByPattern("1;drop table t"));
        assertEquals("AM_ManagedObject", AMSecurityUtil.matchTableNamePattern("AM_ManagedObject"));
        assertNull(AMSecurityUtil.matchTableNamePattern("t;drop"));
        assertTrue(AMSecurityUtil.validDisplayNameUpdate("Orders DB", "x"));
        assertFalse(AMSecurityUtil.validDisplayNameUpdate("<b>", "x"));
        assertTrue(AMSecurityUtil.validateIPAddress("127.0.0.1"));
        assertFalse(AMSecurityUtil.validateIPAddress("256.1.1.1"));
        // A valid address followed by a newline and more text is rejected as a whole.
        assertFalse(AMSecurityUtil.validateIPAddress("127.0.0.1\nnot an address"));
    }

    @Test
    void deserializesNoMoreObjectsThanTheLimit() throws Exception
    {
        java.util.ArrayList<String> list = new java.util.ArrayList<String>();
        for (int i = 0; i < 10; i++)
        {
            list.add("s" + i);
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes))
        {
            out.writeObject(list);
        }
        // the list and its ten strings are eleven objects
        assertEquals(list, AMSecurityUtil.safeReadObject(java.util.ArrayList.class, java.util.List.of(), 11, 10000, new java.io.ByteArrayInputStream(bytes.toByteArray())));
        // One object short of the eleven needed, so null comes back instead of the list.
        assertNull(AMSecurityUtil.safeReadObject(java.util.ArrayList.class, java.util.List.of(), 10, 10000, new java.io.ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    void keepsProbeAndPublishKeysInTheDatabase() throws Exception
    {
        String probe = AMSecurityUtil.insertOrUpdateProbekey(true);
        // The probe key is 16 characters, and creating it writes an AM_AUDITLOG row of type 256.
        assertEquals(16, probe.length());
        assertEquals(1, AMConnectionPool.executeQueryStmt("select count(*) from AM_AUDITLOG where AUDITTYPE=256").next() ? 1 : 0);
        String again = AMSecurityUtil.insertOrUpdateProbekey(false);
        // A second call produces a different key.
        assertNotEquals(probe, again);

        String key = AMSecurityUtil.getPublishKey("Dashboard");
        // Publish keys are 32 characters and are tied to the name they were made for; an unknown
        // name has none.
        assertEquals(32, key.length());
        assertTrue(AMSecurityUtil.isValidPublishKey("Dashboard", key));
        assertFalse(AMSecurityUtil.isValidPublishKey("Dashboard", key + "x"));
        assertNull(AMSecurityUtil.getPublishKey("Other"));
        // Renewing replaces the key, so the old one stops validating.
        String renewed = AMSecurityUtil.updatePublishKey("Dashboard");
        assertFalse(AMSecurityUtil.isValidPublishKey("Dashboard", key));
        assertTrue(AMSecurityUtil.isValidPublishKey("Dashboard", renewed));
    }
}
