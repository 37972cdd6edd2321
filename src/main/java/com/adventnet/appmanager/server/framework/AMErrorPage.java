package com.adventnet.appmanager.server.framework;

import java.awt.Desktop;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.nms.util.NmsUtil;

/** Shows a start-up error to the person at the machine: the page is written to working/AMErrorPage.html and opened in the browser. */
public class AMErrorPage
{
    public static void openPage(String message)
    {
        try
        {
            File page = new File(NmsUtil.AIM_ROOT, "working" + File.separator + "AMErrorPage.html");//No I18N
            page.getParentFile().mkdirs();
            Files.write(page.toPath(), ("<html><body><p>" + message + "</p></body></html>").getBytes(StandardCharsets.UTF_8));//No I18N
            if (!java.awt.GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported())
            {
                Desktop.getDesktop().browse(page.toURI());
            }
        }
        catch (Exception e)
        {
            AMLog.debug("AMErrorPage.openPage: " + e.getMessage());//No I18N
        }
    }
}
