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

public class PowershellUtil
{

    /**
     * Runs a script of conf/scripts/powershell with PowerShell (the setting am.powershell.command, else
     * powershell.exe): arguments -HostName, -UserName, -Password from props, then scriptArgs and extra. Answers the
     * script's output (stdout and stderr), or the failure's text.
     */
    public static String getPSOutput(Properties props, String scriptName, boolean isRemote, String scriptArgs, String extra, int timeoutSec)
    {
        String home = System.getProperty("webnms.rootdir", System.getProperty("user.dir"));
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("am.powershell.command", "powershell.exe"));//No I18N
        command.add("-NoProfile");//No I18N
        command.add("-File");//No I18N
        command.add(new File(home, "conf/scripts/powershell/" + scriptName).getPath());//No I18N
        for (String name : new String[] { "HostName", "UserName", "Password" })//No I18N
        {
            if (props.getProperty(name) != null)
            {
                command.add("-" + name);
                command.add(props.getProperty(name));
            }
        }
        for (String arg : new String[] { scriptArgs, extra })
        {
            if (arg != null && !arg.isEmpty())
            {
                command.add(arg);
            }
        }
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
                return "am.webclient.ps.timeoutexceeded";//No I18N
            }
            reader.join(5000);
            return out.toString(StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            AMLog.debug("PowershellUtil.getPSOutput " + scriptName + ": " + e.getMessage());//No I18N
            return "Error : " + e.getMessage();//No I18N
        }
    }
}
