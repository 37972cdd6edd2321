package com.adventnet.appmanager.util;

/** Diagnostics of the running server: its start time. */
public class AMDiagnoseUtil
{
    private static long serverStartTime = 0;

    public static void setServerStartTime(long time)
    {
        serverStartTime = time;
    }
}
