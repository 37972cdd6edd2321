package com.me.apm.server.powershell.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.nms.util.NmsUtil;

public class PowershellUtil
{

    /**
     * Runs a script of conf/scripts/powershell with PowerShell (the setting am.powershell.command, a system property
     * or in conf/AMServer.properties, else powershell.exe) as -Command "&amp; 'script' -HostName 'h' -UserName 'u'
     * -Password 'p' scriptArgs extra": the arguments come in PowerShell's quoting. Answers the script's output (stdout
     * and stderr); a timeout or a failure to run answers an error block "&lt;--ErrorStarts--&gt;Error : text&lt;--ErrorEnds--&gt;".
     */
    public static String getPSOutput(Properties props, String scriptName, boolean isRemote, String scriptArgs, String extra, int timeoutSec)
    {
        String home = NmsUtil.AIM_ROOT;
        List<String> command = new ArrayList<String>();
        command.add(EnterpriseUtil.setting("am.powershell.command", "powershell.exe"));//No I18N
        command.add("-NoProfile");//No I18N
        command.add("-Command");//No I18N
        StringBuilder line = new StringBuilder("& '").append(new File(home, "conf/scripts/powershell/" + scriptName).getPath().replace("'", "''")).append('\'');//No I18N
        for (String name : new String[] { "HostName", "UserName", "Password" })//No I18N
        {
            if (props.getProperty(name) != null)
            {
                line.append(" -").append(name).append(" '").append(props.getProperty(name).replace("'", "''")).append('\'');
            }
        }
        for (String arg : new String[] { scriptArgs, extra })
        {
            if (arg != null && !arg.isEmpty())
            {
                line.append(' ').append(arg);
            }
        }
        command.add(line.toString());
        try
        {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> {
                try (InputStream in = process.getInputStream())
                {
                    in.transferTo(out);
                }
                catch (Exception e)
                {
                    // the process ended
                }
            });
            reader.start();
            if (!process.waitFor(timeoutSec, TimeUnit.SECONDS))
            {
                process.destroyForcibly();
                return "<--ErrorStarts-->Error : " + FormatUtil.getString("am.webclient.ps.timeoutexceeded") + "<--ErrorEnds-->";//No I18N
            }
            reader.join(5000);
            return out.toString(StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            AMLog.debug("PowershellUtil.getPSOutput " + scriptName + ": " + e.getMessage());//No I18N
            return "<--ErrorStarts-->Error : " + e.getMessage() + "<--ErrorEnds-->";//No I18N
        }
    }
}
