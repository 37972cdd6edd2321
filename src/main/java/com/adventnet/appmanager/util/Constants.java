package com.adventnet.appmanager.util;

/** Product-wide settings and state held in memory; ENCODEKEY is read from DBPOLL at start. */
public class Constants
{
    public static String ENCODEKEY = null;
    public static boolean sqlManager = false;
    public static boolean isIt360 = false;
}
