/*
 * Seeds a test database with an SMS action profile, an admin user in the ADMIN group and three
 * SMS_OUT rows, and routes mail to a local GreenMail SMTP server. It then runs AMServerFramework's
 * ModemConnectivityChecker once with a serial port written into SMSServer.conf. It expects two
 * mails, the modem alert to the admin and one carrying the old unsent text, and expects only the
 * old undispatched SMS row to be deleted. The shipped SMSServer.conf is read first and written
 * back in the finally block, even when an assertion fails.
 */
package com.adventnet.appmanager.server.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class ModemConnectivityCheckerTest
{
    @Test
    void disconnectedModemIsMailedToTheAdminAndOldUnsentSmsAreDeleted() throws Exception
    {
        TestDatabase.create("modem");
        AMConnectionPool.executeUpdateStmt("insert into AM_ACTIONPROFILE (ID, NAME, TYPE) values (1, 'sms', 5)");
        // The admin's EMAILID is the address the first mail is expected to reach.
        AMConnectionPool.executeUpdateStmt("insert into AM_UserPasswordTable (USERID, USERNAME, EMAILID) values (1, 'admin', 'admin@example.test')");
        AMConnectionPool.executeUpdateStmt("insert into AM_UserGroupTable values ('admin', 'ADMIN')");
        // CURR_TIME in epoch ms: two rows 11 minutes old (one of them dispatched), one new
        AMConnectionPool.executeUpdateStmt("insert into SMS_OUT select ID, TEXT, DISPATCH, (extract(epoch from now()) * 1000)::bigint - AGE from (values (1, 'old unsent', null::bigint, 660000), (2, 'old sent', 5, 660000), (3, 'new unsent', null, 0)) as t(ID, TEXT, DISPATCH, AGE)");
        // Port 0 lets the server take a free port; the port actually bound is read back for
        // am.smtp.port.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.start();
        System.setProperty("am.smtp.host", "127.0.0.1");
        System.setProperty("am.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        // the shipped settings have no modem port; the check runs with one set
        Path conf = Path.of("conf", "SMSServer.conf");
        byte[] shipped = Files.readAllBytes(conf);
        try
        {
            Files.writeString(conf, "serial.port=COM1\n");
            // ModemConnectivityChecker is an inner class, so it needs an enclosing
            // AMServerFramework instance; run() is called directly instead of waiting for the
            // scheduler.
            new AMServerFramework().new ModemConnectivityChecker(Scheduler.createScheduler("modemcheck")).run();

            // Waits up to 5000 ms for both mails before reading them.
            assertTrue(smtp.waitForIncomingEmail(5000, 2));
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals("admin@example.test", mails[0].getAllRecipients()[0].toString());
            assertEquals("The GSM modem is not connected", mails[0].getSubject());
            assertTrue(GreenMailUtil.getBody(mails[1]).contains("old unsent"));
            // Row 1 (11 minutes old, no DISPATCH) is gone; row 2 has a DISPATCH value and row 3 is
            // new, so both stay.
            assertEquals(Arrays.asList("2", "3"), DBUtil.getRows("select ID from SMS_OUT order by ID").stream().map(r -> r.get(0)).toList());
        }
        finally
        {
            Files.write(conf, shipped);
            smtp.stop();
        }
    }
}
