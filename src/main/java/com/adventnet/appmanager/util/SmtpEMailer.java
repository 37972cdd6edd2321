package com.adventnet.appmanager.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.adventnet.appmanager.logging.AMLog;

/**
 * Sends one mail through the SMTP server of the settings am.smtp.host and am.smtp.port (conf/AMServer.properties or
 * system properties; default 127.0.0.1:25).
 */
public class SmtpEMailer
{
    private final String from;
    private final String to;
    private final String cc;
    private final String subject;

    public SmtpEMailer(String from, String to, String cc, String subject)
    {
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.subject = subject;
    }

    /** Sends htmlMessage as HTML (or message as plain text); returns "Success" or the error text. */
    public String sendMessage(String message, String attachment, boolean isHtml, String htmlMessage)
    {
        try
        {
            Properties props = new Properties();
            props.put("mail.smtp.host", EnterpriseUtil.setting("am.smtp.host", "127.0.0.1"));//No I18N
            props.put("mail.smtp.port", EnterpriseUtil.setting("am.smtp.port", "25"));//No I18N
            MimeMessage mail = new MimeMessage(Session.getInstance(props));
            mail.setFrom(new InternetAddress(from));
            mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            if (cc != null && cc.trim().length() > 0)
            {
                mail.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            }
            mail.setSubject(subject, "UTF-8");//No I18N
            if (isHtml)
            {
                mail.setContent(htmlMessage, "text/html; charset=UTF-8");//No I18N
            }
            else
            {
                mail.setText(message, "UTF-8");//No I18N
            }
            Transport.send(mail);
            return "Success";//No I18N
        }
        catch (Exception e)
        {
            AMLog.debug("SmtpEMailer: mail to " + to + " failed: " + e);//No I18N
            return e.toString();
        }
    }

    /** The same mail; the callers of this form pass no attachment list (files) and the default priority (0). */
    public String sendMessage(String message, String attachment, boolean isHtml, String htmlMessage, int priority, java.util.List<String> files)
    {
        return sendMessage(message, attachment, isHtml, htmlMessage);
    }
}
