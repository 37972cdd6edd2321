package com.adventnet.appmanager.server.framework;

import java.util.Properties;

public interface CustomDCInf
{
    /** Checks the monitor's arguments; the answer holds "authentication" (passed or failed) and "error". */
    Properties CheckAuthentication(Properties props);

    /** Collects one poll of the monitor; the answer is key=value lines (and tables). */
    String callMain(Properties props);
}
