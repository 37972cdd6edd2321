/*
 * Builds and sends one mail over SMTP, with the sender, the recipients and the subject fixed when
 * the mailer is made. The overload that takes attachments does the work: it logs any failure and
 * returns false. The shorter overload calls it with no attachments and turns false into an
 * IOException. Each send opens a new Session from the current settings, so a changed host or port
 * takes effect on the next mail.
 */
package com.adventnet.appmanager.fault;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.AMAutomaticPortChanger;

public class SmtpMailer
{

    private String from;
    /**
     * One or more addresses, separated by commas, parsed on every send; cc works the same way but
     * may be null or empty.
     */
    private String to;
    private String cc;
    private String subject;

    public SmtpMailer(String from, String to, String cc, String subject)
    {
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.subject = subject;
    }

    /**
     * Sends the mail through the SMTP server of the settings am.smtp.host and am.smtp.port (system properties or
     * conf/AMServer.properties; 127.0.0.1:25 when unset): the message and the extra text as its body (HTML when html is true), the files as attachments. Returns
     * false when sending fails.
     */
    public boolean sendMessage(String message, String status, boolean html, String extraText, int priority, Object headers, ArrayList attachments)
    {
        try
        {
            Properties props = new Properties();
            // A system property wins over conf/AMServer.properties, and that file wins over the
            // built-in default.
            props.put("mail.smtp.host", System.getProperty("am.smtp.host", AMAutomaticPortChanger.props.getProperty("am.smtp.host", "127.0.0.1")));//No I18N
            props.put("mail.smtp.port", System.getProperty("am.smtp.port", AMAutomaticPortChanger.props.getProperty("am.smtp.port", "25")));//No I18N
            MimeMessage mail = new MimeMessage(Session.getInstance(props));
            mail.setFrom(new InternetAddress(from));
            // A malformed address throws here; the catch below turns it into false, and nothing is
            // sent.
            mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            // An empty cc would parse to no addresses, so the CC header is set only when there is
            // text.
            if (cc != null && !cc.isEmpty())
            {
                mail.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            }
            mail.setSubject(subject);
            mail.setSentDate(new Date());
            Multipart parts = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            // A null part counts as empty: message null with extraText "x" gives the body "x".
            String text = (message == null ? "" : message) + (extraText == null ? "" : extraText);
            body.setContent(text, html ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");//No I18N
            parts.addBodyPart(body);
            if (attachments != null)
            {
                for (Object path : attachments)
                {
                    MimeBodyPart file = new MimeBodyPart();
                    // Any element type works through String.valueOf; a file that can't be read
                    // fails the whole send, which is caught below.
                    file.attachFile(new File(String.valueOf(path)));
                    parts.addBodyPart(file);
                }
            }
            mail.setContent(parts);
            Transport.send(mail);
            return true;
        }
        catch (Exception e)
        {
            // This is a debug-level log, written only when am.loglevel is 4 or higher; the status
            // appears nowhere but here.
            AMLog.debug("SmtpMailer: mail to " + to + " (" + status + ") failed: " + e.getMessage());//No I18N
            return false;
        }
    }

    /** The same without attachments; a mail that can't be sent throws. */
    public void sendMessage(String message, String status, boolean html, String extraText, int priority, Object headers) throws Exception
    {
        // Passing null attachments sends the body part alone.
        if (!sendMessage(message, status, html, extraText, priority, headers, null))
        {
            throw new java.io.IOException("SmtpMailer: mail to " + to + " not sent");//No I18N
        }
    }
}
