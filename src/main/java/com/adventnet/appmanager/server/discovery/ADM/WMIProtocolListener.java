package com.adventnet.appmanager.server.discovery.ADM;

/**
 * Discovery of a Windows host: on the host this server runs on, when that is Windows, "netstat -ano" and the
 * Win32_Process list (name, path, id, parent id) give its applications and connections, stored as the command-line
 * listener does. Remote Windows hosts need a WMI connection, which this server does not have: they give no details.
 */
public class WMIProtocolListener extends CLIProtocolListener
{
    protected boolean runsHere()
    {
        return !super.runsHere();
    }

    protected String netstat() throws Exception
    {
        return run("netstat", "-ano");//No I18N
    }

    protected String processes() throws Exception
    {
        return run("powershell", "-NoProfile", "-Command", "Get-CimInstance Win32_Process | ForEach-Object { \"$($_.Name) $($_.ExecutablePath) $($_.ProcessId) $($_.ParentProcessId)\" }");//No I18N
    }

    protected int patternNo()
    {
        return ADMUtil.WMI_PATTERN;
    }
}
