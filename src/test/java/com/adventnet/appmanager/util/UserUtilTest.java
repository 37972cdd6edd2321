/*
 * Exercises the user utility methods against a test database with three accounts: an
 * administrator, a second ADMIN-group account with an API key and a mail address, and an OPERATOR
 * account listed in AM_DOMAINUSER_MAPPER. Setup turns every user management policy flag off and
 * turns restrictDefaultCredentials on, so each test enables only what it checks. Tests cover
 * moving an admin setting from a properties file into global config, API key lookups and login
 * detail strings, and a reset password mail sent to a local GreenMail SMTP server. They also cover
 * account policy updates queued for managed servers, default credential detection, password rules
 * and per-user language. Servlet request, session and context objects are dynamic proxies that
 * answer only the calls these methods need.
 */
package com.adventnet.appmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.db.TestDatabase;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class UserUtilTest
{
    /**
     * Random 32-character alphanumeric key, stored encoded for the second user. Lookups must
     * return exactly this value.
     */
    static String aliceKey = AMSecurityUtil.getAlphaNumericValue(32);

    @BeforeAll
    static void data() throws Exception
    {
        System.setProperty("webnms.rootdir", System.getProperty("user.dir") + "/working");
        TestDatabase.create("users");
        // RESTRICTEDADMIN is 1 for the administrator and the operator and 0 for the second
        // ADMIN-group account. The account policy test depends on that split.
        AMConnectionPool.executeUpdateStmt("insert into AM_UserPasswordTable (USERID, USERNAME, PASSWORD, APIKEY, EMAILID, RESTRICTEDADMIN) values "
            + "(1, 'admin', " + DBQueryUtil.MD5("admin") + ", " + DBQueryUtil.encode(AMSecurityUtil.getAlphaNumericValue(32)) + ", null, 1), "
            + "(2, 'alice', " + DBQueryUtil.MD5("S3cret!pw") + ", " + DBQueryUtil.encode(aliceKey) + ", 'alice@example.test', 0), "
            + "(3, 'bob', " + DBQueryUtil.MD5("x") + ", null, null, 1)");
        AMConnectionPool.executeUpdateStmt("insert into AM_UserGroupTable values ('admin','ADMIN'), ('alice','ADMIN'), ('bob','OPERATOR')");
        // Maps user 3 in AM_DOMAINUSER_MAPPER. The reset token test expects aduser once a token
        // names that user.
        AMConnectionPool.executeUpdateStmt("insert into AM_DOMAINUSER_MAPPER values (3, 4)");
        // Each key gets the am.admin.usermgmt. prefix and the value false.
        for (String key : new String[] {"accountlockout.enabled", "singleusersession.enabled", "pwdpolicy.enabled", "accountlockout.timeout",
            "accountlockout.count", "forceUpdatePwd.enabled", "pwdExpiry.enabled", "pwdExpiry.Days", "userOperationRestriction.enabled", "businessHours.enabled"})
        {
            DBUtil.insertIntoGlobalConfig("am.admin.usermgmt." + key, "false");
        }
        DBUtil.insertIntoGlobalConfig("restrictDefaultCredentials", "true");
    }

    @Test
    void adminSettingsMoveFromTheServerFileOnce() throws Exception
    {
        // Builds a throwaway home directory holding conf/AMServer.properties with a comment, the
        // server type and the setting to migrate.
        java.io.File home = java.nio.file.Files.createTempDirectory("adminhome").toFile();
        java.nio.file.Path file = new java.io.File(home, "conf/AMServer.properties").toPath();
        java.nio.file.Files.createDirectories(file.getParent());
        java.nio.file.Files.write(file, java.util.List.of("# admin server", "am.server.type=ADMIN", "am.admin.usermgmt.reset.password.token.expiry.time=60"));
        // Saves AIM_ROOT and isAdminServer so the finally block can restore them. Meanwhile
        // migration reads from the temp home and runs as it would on an admin server.
        String root = com.adventnet.nms.util.NmsUtil.AIM_ROOT;
        com.adventnet.nms.util.NmsUtil.AIM_ROOT = home.getPath() + java.io.File.separator;
        EnterpriseUtil.getServerProperties().setProperty("am.admin.usermgmt.reset.password.token.expiry.time", "60");
        boolean admin = EnterpriseUtil.isAdminServer;
        EnterpriseUtil.isAdminServer = true;
        try
        {
            // The first migration copies 60 into global config and strips only that line from the
            // file, leaving the comment and the server type in place.
            AdminUtil.doMigrateAdminConfig();
            assertEquals("60", DBUtil.getGlobalConfigValue("am.admin.usermgmt.reset.password.token.expiry.time"));
            assertEquals(java.util.List.of("# admin server", "am.server.type=ADMIN"), java.nio.file.Files.readAllLines(file));
            // After the value is changed to 45 in the database, a second migration must not
            // overwrite it with the old file value.
            DBUtil.updateGlobalConfigValue("am.admin.usermgmt.reset.password.token.expiry.time", "45");
            AdminUtil.doMigrateAdminConfig();
            assertEquals("45", DBUtil.getGlobalConfigValue("am.admin.usermgmt.reset.password.token.expiry.time"), "the value changed in the database stays");
        }
        finally
        {
            EnterpriseUtil.isAdminServer = admin;
            com.adventnet.nms.util.NmsUtil.AIM_ROOT = root;
            // Removes the migrated row so other tests see no value for this key.
            AMConnectionPool.executeUpdateStmt("delete from AM_GLOBALCONFIG where NAME='am.admin.usermgmt.reset.password.token.expiry.time'");
        }
    }

    @Test
    void apiKeysValidateAndLeadToTheirUser()
    {
        // Only the exact stored key validates. A key altered in its characters and a quoted SQL
        // fragment both fail.
        assertTrue(UserUtil.validateAPIKey(aliceKey));
        assertFalse(UserUtil.validateAPIKey(aliceKey.substring(1) + "x"));
        assertFalse(UserUtil.validateAPIKey("' or ''='"));
        // User name lookup ignores case: Alice finds the alice row.
        assertEquals(aliceKey, UserUtil.getAPIKeyForUser("Alice"));
        assertEquals("alice", UserUtil.getUserNameForAPIKey(aliceKey));
        assertEquals("2", Constants.getUserDetailsForAPIKey(aliceKey).get("USERID"));
        assertNull(Constants.getUserDetailsForAPIKey("nope"));

        // With the right password, the detail string starts with the success, admin and delegated
        // flags, then id, name, key and mail, in that order and separated by semicolons. A wrong
        // password gives a string starting with Authentication:Failure.
        String details = UserUtil.getUserDetailsAsString("alice", "S3cret!pw", false);
        assertTrue(details.startsWith("Authentication:Success;isAdmin:true;isDelegated:true;UserID:2;UserName:alice;APIKey:" + aliceKey + ";EmailID:alice@example.test;"), details);
        assertTrue(UserUtil.getUserDetailsAsString("alice", "wrong", false).startsWith("Authentication:Failure;"));
        // The operator, even with its correct password, is not a valid admin user.
        assertTrue(UserUtil.isValidAdminUser("admin", "admin"));
        assertFalse(UserUtil.isValidAdminUser("bob", "x"));
    }

    @Test
    void resetMailReachesTheSmtpServerWithAWorkingToken() throws Exception
    {
        // Local SMTP server on port 3027. The system properties below point the mail code at it
        // and set the server address used in the reset link.
        GreenMail smtp = new GreenMail(new ServerSetup(3027, "127.0.0.1", "smtp"));
        smtp.start();
        System.setProperty("am.smtp.host", "127.0.0.1");
        System.setProperty("am.smtp.port", "3027");
        System.setProperty("am.server.url", "http://127.0.0.1:9090");
        try
        {
            // Sends the mail to the address stored for the user, then waits up to 5 seconds for
            // one message to arrive.
            UserUtil.sendResetPasswordMail("alice", UserUtil.getUserMailId("alice"));
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("alice@example.test", mail.getAllRecipients()[0].toString());
            String body = GreenMailUtil.getBody(mail);
            // Pulls the 32-character alphanumeric token out of the link in the body. A failed
            // match prints the body.
            Matcher m = Pattern.compile("reset_password_token=([A-Za-z0-9]{32})").matcher(body);
            assertTrue(m.find(), body);
            String token = m.group(1);
            assertTrue(body.contains("http://127.0.0.1:9090/resetPassword.do?method=validateResetPasswordToken"), body);
            assertEquals("noerror", UserUtil.validateResetToken(token));
            assertEquals("alice", UserUtil.getUserNameForToken(token));
            assertEquals("invalidToken", UserUtil.validateResetToken("x"));
            // Sending the mail also writes an audit row of type 243 with the reset-link message
            // key.
            ResultSet rs = AMConnectionPool.executeQueryStmt("select MESSAGEKEY from AM_AUDITLOG where AUDITTYPE=243");
            assertTrue(rs.next());
            assertEquals("am.webclient.reset.password.user.mailid.resetlink.audit", rs.getString(1));

            // an expired token, and a token of a directory user
            UserUtil.userTokenDetails.get(token).setProperty("tokenExpiryTime", "1");
            assertEquals("tokenExpired", UserUtil.validateResetToken(token));
            UserUtil.userTokenDetails.get(token).setProperty("userName", "bob");
            assertEquals("aduser", UserUtil.validateResetToken(token));
            // Removing the token by the account's user name invalidates it, even though its cached
            // userName was changed above.
            UserUtil.removeUserToken("alice");
            assertEquals("invalidToken", UserUtil.validateResetToken(token));
        }
        finally
        {
            // Stops the server in finally so port 3027 is freed even when an assertion fails.
            smtp.stop();
        }
    }

    /**
     * Chains three proxies. The request returns the given remote user, parameters from the map and
     * a session whose servlet context hands out globalConfig for the globalconfig attribute.
     * isUserInRole answers false and every other call answers null.
     */
    private static HttpServletRequest request(String user, Map<String, String> params, Hashtable<String, String> globalConfig)
    {
        ServletContext context = (ServletContext) Proxy.newProxyInstance(UserUtilTest.class.getClassLoader(), new Class[] {ServletContext.class},
            (p, m, a) -> "getAttribute".equals(m.getName()) && "globalconfig".equals(a[0]) ? globalConfig : null);
        HttpSession session = (HttpSession) Proxy.newProxyInstance(UserUtilTest.class.getClassLoader(), new Class[] {HttpSession.class},
            (p, m, a) -> "getServletContext".equals(m.getName()) ? context : null);
        return (HttpServletRequest) Proxy.newProxyInstance(UserUtilTest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (p, m, a) -> {
            switch (m.getName())
            {
                case "getRemoteUser": return user;
                case "getParameter": return params.get(a[0]);
                case "getSession": return session;
                case "isUserInRole": return false;
                default: return null;
            }
        });
    }

    @Test
    void accountPolicyIsSetBySuperAdminsOnlyAndQueuedForManagedServers() throws Exception
    {
        Map<String, String> params = new HashMap<String, String>();
        // Turns on every policy switch, then sets the lockout timeout to 30, the lockout count to
        // 3 and password expiry to 45 days.
        for (String p : new String[] {"accLockout", "singleSession", "pwdPolicy", "accForceUpdatePassword", "pwdExpiry", "userOperationRestriction", "businessHours"})
        {
            params.put(p, "true");
        }
        params.put("accLockoutTimeout", "30");
        params.put("accLockOutCount", "3");
        params.put("pwdExpiryDays", "45");
        Hashtable<String, String> globalConfig = new Hashtable<String, String>();

        // The ADMIN-group account with RESTRICTEDADMIN 0 is refused and the lockout flag stays
        // false. The administrator is accepted, and its values land in global config, in the
        // servlet context table and in the handler's static flags.
        assertFalse(UserUtil.updateAccPolicy(request("alice", params, globalConfig), null));
        assertEquals("false", DBUtil.getGlobalConfigValue("am.admin.usermgmt.accountlockout.enabled"));

        assertTrue(UserUtil.updateAccPolicy(request("admin", params, globalConfig), null));
        assertEquals("3", DBUtil.getGlobalConfigValue("am.admin.usermgmt.accountlockout.count"));
        assertEquals("45", DBUtil.getGlobalConfigValue("am.admin.usermgmt.pwdExpiry.Days"));
        assertEquals("true", globalConfig.get("forceUpdatePassword"));
        assertTrue(UserSessionHandler.accLockoutStatus && UserSessionHandler.singleUserStatus);
        // With userOperationRestriction on, the second admin account is restricted while the
        // administrator is not.
        assertTrue(UserUtil.isUserOperationRestricted("alice"));
        assertFalse(UserUtil.isUserOperationRestricted("admin"));

        // Queues a sync task for all servers that posts the policy to the global config update
        // URI, with the parameters as JSON.
        UserUtil.syncUserAccPolicyConfigToMAS();
        ResultSet rs = AMConnectionPool.executeQueryStmt("select SERVERID, URI, PARAMS from AM_MAS_SYNCTASKS");
        assertTrue(rs.next());
        assertEquals("all", rs.getString(1));
        assertEquals("/AppManager/xml/globalconfig/update", rs.getString(2));
        assertTrue(rs.getString(3).contains("\"accLockOutCount\":\"3\""), rs.getString(3));
    }

    @Test
    void defaultCredentialsAreFlaggedOnlyWhileTheAdminKeepsThem() throws Exception
    {
        // Only the administrator still using the password admin is flagged, and the flag clears
        // once its hash changes.
        assertTrue(UserUtil.isDefaultCredentials("admin"));
        assertFalse(UserUtil.isDefaultCredentials("alice"));
        AMConnectionPool.executeUpdateStmt("update AM_UserPasswordTable set PASSWORD=" + DBQueryUtil.MD5("N3w!passwd") + " where USERID=1");
        assertFalse(UserUtil.isDefaultCredentials("admin"));
        // Restores the default password so that later tests logging in as admin/admin still match.
        AMConnectionPool.executeUpdateStmt("update AM_UserPasswordTable set PASSWORD=" + DBQueryUtil.MD5("admin") + " where USERID=1");
    }

    @Test
    void passwordRules()
    {
        // The expected codes, in order: empty user name, mismatched confirmation, too short,
        // containing the user name in any case, and eight lowercase letters that fail the pattern.
        // Abcdef1! passes every rule.
        assertEquals("userNameempty", UserUtil.validatePassword("", "a", "a", "", "createUser", null));
        assertEquals("pwdnotequal", UserUtil.validatePassword("carol", "Abcdef1!", "Abcdef1?", "", "createUser", null));
        assertEquals("pwdlen", UserUtil.validatePassword("carol", "Ab1!", "Ab1!", "", "createUser", null));
        assertEquals("sameasuser", UserUtil.validatePassword("carol", "xCAROL1!x", "xCAROL1!x", "", "createUser", null));
        assertEquals("notRegEx", UserUtil.validatePassword("carol", "abcdefgh", "abcdefgh", "", "createUser", null));
        assertEquals("noerror", UserUtil.validatePassword("carol", "Abcdef1!", "Abcdef1!", "", "createUser", null));
        // For updateUser with a last argument of false, even mismatched one-character passwords
        // yield noerror.
        assertEquals("noerror", UserUtil.validatePassword("carol", "x", "y", "", "updateUser", "false"));
    }

    /** A new user has no old password (null): the rules still apply. */
    @Test
    void newUsersPasswordIsCheckedWithoutAnOldOne()
    {
        assertEquals("pwdlen", UserUtil.validatePassword("carol", "Ab1!", "Ab1!", null, "createUser", null));
    }

    @Test
    void userLanguageComesFromTheUsersSettings() throws Exception
    {
        // Creates users/<name> folders under the working directory, one with a
        // WebClientState.properties that selects a language and one without.
        java.io.File users = new java.io.File(System.getProperty("user.dir"), "users");
        java.io.File withFile = new java.io.File(users, "lang_fr");
        java.io.File withoutFile = new java.io.File(users, "lang_none");
        withFile.mkdirs();
        withoutFile.mkdirs();
        // The server locale, returned when a user has no settings file.
        System.setProperty("locale", "de_DE");
        try
        {
            java.nio.file.Files.writeString(new java.io.File(withFile, "WebClientState.properties").toPath(), "selectedlanguage=fr_FR\n");
            assertEquals("fr_FR", UserUtil.getUserLanguage("lang_fr"));
            // no settings file: the server's locale, the same on the first call and from the cache
            assertEquals("de_DE", UserUtil.getUserLanguage("lang_none"));
            assertEquals("de_DE", UserUtil.getUserLanguage("lang_none"));
        }
        finally
        {
            // Deletes the settings file before its folder and the folders before users, because
            // File.delete removes only empty directories.
            new java.io.File(withFile, "WebClientState.properties").delete();
            withFile.delete();
            withoutFile.delete();
            users.delete();
        }
    }
}
