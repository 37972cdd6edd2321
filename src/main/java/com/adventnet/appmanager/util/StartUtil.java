package com.adventnet.appmanager.util;

/** Messages printed on the server's console at start. */
public class StartUtil
{
    public static void printStr(String msg)
    {
        System.out.println(msg);
    }

    public static void printErrStr(String msg)
    {
        System.err.println(msg);
    }
}
