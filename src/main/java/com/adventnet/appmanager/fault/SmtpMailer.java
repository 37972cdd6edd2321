package com.adventnet.appmanager.fault;

import java.util.Properties;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SmtpMailer
{

    private final String to;
    private final String from;
    private final String cc;
    private final String subject;

    public SmtpMailer(String to, String from, String cc, String subject)
    {
        this.to = to;
        this.from = from;
        this.cc = cc;
        this.subject = subject;
    }

    /**
     * Sends the body (HTML when html) through the SMTP server of the settings am.smtp.host / am.smtp.port (system
     * properties, default 127.0.0.1:25).
     */
    public void sendMessage(String attachment, String status, boolean html, String body, int priority, Object extra) throws Exception
    {
        Properties p = new Properties();
        p.setProperty("mail.smtp.host", System.getProperty("am.smtp.host", "127.0.0.1"));//No I18N
        p.setProperty("mail.smtp.port", System.getProperty("am.smtp.port", "25"));//No I18N
        MimeMessage msg = new MimeMessage(Session.getInstance(p));
        msg.setFrom(new InternetAddress(from));
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        if (cc != null && !cc.isEmpty())
        {
            msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        }
        msg.setSubject(subject);
        msg.setContent(body, html ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");//No I18N
        Transport.send(msg);
    }
}
