package com.adventnet.appmanager.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.appmanager.logging.AMLog;

/** The MIB files the SNMP monitors resolve names with: the files under <home>/mibs, listed at start. */
public class SNMPUtil
{
    private static final List<String> mibs = new ArrayList<String>();

    public static synchronized void loadAllMibs()
    {
        mibs.clear();
        File[] files = new File(System.getProperty("webnms.rootdir", "."), "mibs").listFiles();//No I18N
        if (files != null)
        {
            for (File f : files)
            {
                if (f.isFile())
                {
                    mibs.add(f.getName());
                }
            }
        }
        AMLog.debug("SNMPUtil: " + mibs.size() + " MIB files");//No I18N
    }
}
