/*
 * Exercises the user session handler singleton against a test database seeded with an
 * administrator and an operator account, and with global settings for a lockout timeout of 1 and
 * an enabled password policy. Fake HttpSession proxies stand in for servlet sessions so the tests
 * can see whether the handler invalidates them. One test walks sessions through registration,
 * counting, listing and closing, then reads the recorded history. The others cover listing a
 * stored row the handler holds no entry for, failed-login counting and locking, the forced
 * password change flag and the kept password history. All tests share the singleton and the seeded
 * rows, so state written by one test stays visible to the next.
 */
package com.adventnet.appmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.db.TestDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class UserSessionHandlerTest
{
    @BeforeAll
    static void data() throws Exception
    {
        System.setProperty("webnms.rootdir", System.getProperty("user.dir") + "/working");
        TestDatabase.create("sessions");
        AMConnectionPool.executeUpdateStmt("insert into AM_UserPasswordTable (USERID, USERNAME, PASSWORD) values (1, 'admin', " + DBQueryUtil.MD5("admin") + "), (2, 'olga', " + DBQueryUtil.MD5("Olga#2024x") + ")");
        AMConnectionPool.executeUpdateStmt("insert into AM_UserGroupTable values ('admin','ADMIN'), ('olga','OPERATOR')");
        DBUtil.insertIntoGlobalConfig("am.admin.usermgmt.accountlockout.timeout", "1");
        DBUtil.insertIntoGlobalConfig("am.admin.usermgmt.pwdpolicy.enabled", "true");
        // Puts the handler's static sessionId counter back to 0 before any test registers a
        // session.
        UserSessionHandler.sessionId = 0;
    }

    /**
     * Builds an HttpSession whose invalidate call only sets the given flag. hashCode and equals
     * use the proxy's identity, so two sessions never compare equal, and every other method
     * answers null.
     */
    private static HttpSession session(AtomicBoolean invalidated)
    {
        return (HttpSession) Proxy.newProxyInstance(UserSessionHandlerTest.class.getClassLoader(), new Class[] {HttpSession.class}, (p, m, a) -> {
            switch (m.getName())
            {
                case "invalidate": invalidated.set(true); return null;
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                default: return null;
            }
        });
    }

    /**
     * Login details under the property keys used for a session row: user name, host, operating
     * system and browser. Only the user and the browser vary between callers.
     */
    private static Properties details(String user, String browser)
    {
        Properties p = new Properties();
        p.setProperty("USERNAME", user);
        p.setProperty("HOSTNAME", "127.0.0.1");
        p.setProperty("OS", "Linux");
        p.setProperty("BROWSER", browser);
        return p;
    }

    @Test
    void sessionsAreRecordedListedAndEnded()
    {
        UserSessionHandler ush = UserSessionHandler.getInstance();
        AtomicBoolean adminGone = new AtomicBoolean();
        AtomicBoolean olgaGone = new AtomicBoolean();
        HttpSession adminSession = session(adminGone);
        HttpSession olgaSession = session(olgaGone);
        ush.setSessionValueForUserId("admin", adminSession, "1", details("admin", "Firefox"));
        ush.setSessionValueForUserId("olga", olgaSession, "2", details("olga", "Chrome"));
        // The operator is registered twice with the same session. The count of 1 below shows that
        // the repeat does not add a second active session.
        ush.setSessionValueForUserId("olga", olgaSession, "2", details("olga", "Chrome"));
        assertEquals(olgaSession, ush.checkSessionForUserId("olga"));

        // The administrator's count reads as own sessions out of all active ones, here 1 out of
        // the 2 registered, while the operator gets a bare count.
        assertEquals("1 out of 2", UserSessionHandler.getUserActiveSessionsCount("admin"));
        assertEquals("1", UserSessionHandler.getUserActiveSessionsCount("olga"));
        // Listing as the administrator returns both users' active sessions. The order is not
        // assumed, so the caller's own row is picked by user name.
        JsonArray active = UserSessionHandler.getUserSessionData("admin", "active", adminSession);
        assertEquals(2, active.size());
        // the caller's own session is marked with id 0
        JsonObject own = active.get(0).getAsJsonObject().get("USERNAME").getAsString().equals("admin") ? active.get(0).getAsJsonObject() : active.get(1).getAsJsonObject();
        assertEquals(0, own.get("SESSIONID").getAsLong());
        assertEquals("Firefox", own.get("BROWSER").getAsString());
        // an operator sees only his own sessions
        assertEquals(1, UserSessionHandler.getUserSessionData("olga", "active", olgaSession).size());

        // Closing with a logout message key must invalidate that session, drop it from the handler
        // and move it to history with a DURATION, while the administrator's session stays valid.
        UserSessionHandler.closeUserSession("olga", "2", "am.logout.user", olgaSession);
        assertTrue(olgaGone.get());
        assertNull(ush.checkSessionForUserId("olga"));
        assertEquals("0", UserSessionHandler.getUserActiveSessionsCount("olga"));
        JsonArray history = UserSessionHandler.getUserSessionData("admin", "history", adminSession);
        assertEquals(1, history.size());
        assertEquals("olga", history.get(0).getAsJsonObject().get("USERNAME").getAsString());
        assertTrue(history.get(0).getAsJsonObject().has("DURATION"));
        assertFalse(adminGone.get());
    }

    /** A session the handler holds no entry for (e.g. one from before a restart) still lists the user's sessions. */
    @Test
    void sessionsAreListedForASessionWithoutAnEntry() throws Exception
    {
        // Inserts an active row straight into the table, so the handler holds no entry for it or
        // for the fresh proxy passed in. The stored SESSIONID 900 must come back as is instead of
        // being marked 0.
        AMConnectionPool.executeUpdateStmt("insert into AM_UserSession (SESSIONID, USERNAME, HOSTNAME, LOGINTIME, OS, BROWSER) values (900, 'vera', '127.0.0.1', 1, 'Linux', 'Chrome')");
        try
        {
            JsonArray active = UserSessionHandler.getUserSessionData("vera", "active", session(new AtomicBoolean()));
            assertEquals(1, active.size());
            assertEquals(900, active.get(0).getAsJsonObject().get("SESSIONID").getAsLong());
        }
        finally
        {
            // Deletes the row in finally so that a failed assertion does not leave an extra active
            // session behind for later tests.
            AMConnectionPool.executeUpdateStmt("delete from AM_UserSession where SESSIONID=900");
        }
    }

    @Test
    void accountsLockAndUnlock()
    {
        UserSessionHandler ush = UserSessionHandler.getInstance();
        // The three calls spell the user name in different cases yet share one failure counter: 1
        // after the first failure, 2 after the second, and 2 read back.
        assertEquals(1, ush.updateLoginFailure("Olga"));
        assertEquals(2, ush.updateLoginFailure("olga"));
        assertEquals(2, ush.getLoginFailCount("OLGA"));
        // Locking returns 1 and the status then equals LOCKED. Unlocking fails while the last
        // argument is false and succeeds when it is true, after which the status is no longer
        // LOCKED.
        assertEquals(1, ush.lockAccount("2", "olga"));
        assertEquals(UserSessionHandler.LOCKED, ush.getLockStatus("2"));
        assertFalse(ush.unlockAccount("2", "olga", false));
        assertTrue(ush.unlockAccount("2", "olga", true));
        assertFalse(UserSessionHandler.LOCKED.equals(ush.getLockStatus("2")));
    }

    /** A user whose row says the password must change reads true. */
    @Test
    void forcedPasswordChangeIsRead() throws Exception
    {
        // Sets the flag for user 1 only, so user 2 keeps its stored value and must read false.
        AMConnectionPool.executeUpdateStmt("update AM_UserPasswordTable set FORCECHANGEPASSWORD=1 where USERID=1");
        assertTrue(UserSessionHandler.getInstance().getForceChangePasswordStatus("1", "admin"));
        assertFalse(UserSessionHandler.getInstance().getForceChangePasswordStatus("2", "olga"));
    }

    @Test
    void passwordHistoryKeepsTheLastFour() throws Exception
    {
        UserSessionHandler ush = UserSessionHandler.getInstance();
        // Six changes for user 2 leave four history rows, so the entries for passwords 1 and 2 are
        // gone. Password 3 is still found in history (false), password 2 is not (true), and
        // password 5 is refused by validatePassword with pwdinhistory.
        for (int i = 1; i <= 6; i++)
        {
            ush.updatePwdHistoryTable(2, "olga", "Passw0rd!" + i);
            // Waits 2 ms so that consecutive history rows are not written within the same
            // millisecond.
            Thread.sleep(2);
        }
        assertEquals(4, DBQueryUtil.getCountValue("select count(*) from AM_UserPasswordHistory where USERID=2"));
        assertFalse(ush.checkForPwdHistory("olga", "Passw0rd!3"));
        assertTrue(ush.checkForPwdHistory("olga", "Passw0rd!2"));
        assertEquals("pwdinhistory", UserUtil.validatePassword("olga", "Passw0rd!5", "Passw0rd!5", "", "updateUser", "true"));
    }
}
