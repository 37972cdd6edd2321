package com.adventnet.appmanager.server.framework;

import java.util.Properties;

public interface DiscoveryInterface
{
    /** Checks the arguments of a monitor being added; the answer holds "authentication" and "error". */
    Properties discover(Properties props);
}
