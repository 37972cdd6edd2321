package com.adventnet.appmanager.server.framework;

/**
 * The adder of the monitors given to the start on its command line; the start waits (up to three minutes) until it is
 * done. This build's start takes no monitors on its command line, so there is never anything pending.
 */
public class MonitorsAdder
{
    private static volatile boolean cmdone = true;

    public static boolean isCmdone()
    {
        return cmdone;
    }
}
