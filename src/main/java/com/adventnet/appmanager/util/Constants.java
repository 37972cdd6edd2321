package com.adventnet.appmanager.util;

import java.io.File;

/** Product-wide settings and state held in memory; ENCODEKEY is read from DBPOLL at start. */
public class Constants
{
    public static String ENCODEKEY = null;
    public static boolean sqlManager = false;
    public static boolean isIt360 = false;
    public static String WT_CERTFOLDER = System.getProperty("webnms.rootdir") + File.separator + "Cert" + File.separator + "WT" + File.separator;//No I18N
    public static String SCREENSHOT_TEMP_PATH = System.getProperty("webnms.rootdir") + File.separator + "projects" + File.separator + "webscripts" + File.separator + "temp" + File.separator;//No I18N
}
