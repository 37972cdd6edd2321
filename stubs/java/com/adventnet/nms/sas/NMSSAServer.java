// Stand-in for the WebNMS platform's applet server (SAS): only its port setting, which front ends ask for.
package com.adventnet.nms.sas;

public class NMSSAServer
{
    /** The port of the setting webnms.sas.port (0 when no applet server is set up). */
    public static int getNmsSasPort()
    {
        return Integer.getInteger("webnms.sas.port", 0);//No I18N
    }
}
