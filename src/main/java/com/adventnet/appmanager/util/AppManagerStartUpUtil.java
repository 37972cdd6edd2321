package com.adventnet.appmanager.util;

/** Start-up helpers: the HTML frame of the mails the server sends on its own (placeholders ~title~ and ~message~). */
public class AppManagerStartUpUtil
{
    private static final AppManagerStartUpUtil INSTANCE = new AppManagerStartUpUtil();

    public static AppManagerStartUpUtil getInstance()
    {
        return INSTANCE;
    }

    public String getHTMLMailTemplate()
    {
        return "<html><body><table border=\"0\" cellpadding=\"5\" cellspacing=\"1\" width=\"100%\">"//No I18N
            + "<tr><td><font face=\"verdana, helvetica, arial\" size=\"3\"><b>~title~</b></font></td></tr>"//No I18N
            + "<tr><td><font face=\"verdana, helvetica, arial\" size=\"2\">~message~</font></td></tr>"//No I18N
            + "</table></body></html>";//No I18N
    }
}
