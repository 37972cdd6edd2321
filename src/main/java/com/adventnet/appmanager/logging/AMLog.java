package com.adventnet.appmanager.logging;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import com.adventnet.nms.util.NmsUtil;

/**
 * The product's log: one java.util.logging logger per log file under logs/ of the product home.
 * Log levels as the callers read them: 1 fatal, 2 info, 3 audit, 4 debug (the default, system property am.loglevel).
 */
public class AMLog
{
    private static final Logger MAIN = create("AMServer");//No I18N
    private static final Logger DISCOVERY = create("AMDiscovery");//No I18N
    private static final Logger TRACKER = create("AMTracker");//No I18N
    private static final Logger ALARM_TEMPLATE = create("AMAlarmTemplate");//No I18N
    private static final Logger CISYNC = create("AMCISync");//No I18N
    private static final Logger LICENSE = create("AMLicense");//No I18N
    private static final Logger FILTER = create("AMSecurityFilter");//No I18N

    private static Logger create(String name)
    {
        Logger logger = Logger.getLogger("am." + name);//No I18N
        logger.setLevel(Level.ALL);
        try
        {
            String home = NmsUtil.AIM_ROOT;
            File dir = new File(home, "logs");//No I18N
            dir.mkdirs();
            FileHandler fh = new FileHandler(new File(dir, name + "%g.txt").getPath(), 5 * 1024 * 1024, 3, true);//No I18N
            fh.setFormatter(new SimpleFormatter());
            logger.addHandler(fh);
            logger.setUseParentHandlers(false);
        }
        catch (Exception e)
        {
            // no log folder: the console handler of the root logger keeps the messages
        }
        return logger;
    }

    public static int getLogLevel()
    {
        return Integer.getInteger("am.loglevel", 4);//No I18N
    }

    public static void debug(String msg)
    {
        if (getLogLevel() >= 4)
        {
            MAIN.log(Level.FINE, msg);
        }
    }

    public static void debug(String msg, Throwable t)
    {
        if (getLogLevel() >= 4)
        {
            MAIN.log(Level.FINE, msg, t);
        }
    }

    public static void audit(String msg)
    {
        MAIN.log(Level.CONFIG, msg);
    }

    public static void info(String msg)
    {
        MAIN.log(Level.INFO, msg);
    }

    public static void warning(String msg)
    {
        MAIN.log(Level.WARNING, msg);
    }

    public static void fatal(String msg)
    {
        MAIN.log(Level.SEVERE, msg);
    }

    public static void fatal(String msg, Throwable t)
    {
        MAIN.log(Level.SEVERE, msg, t);
    }

    public static void logDiscoveryInfo(String msg)
    {
        DISCOVERY.info(msg);
    }

    public static void logTrackerInfo(String msg)
    {
        TRACKER.info(msg);
    }

    public static void logAlarmTemplateInfo(String msg)
    {
        ALARM_TEMPLATE.info(msg);
    }

    public static void logCiSync(String msg)
    {
        CISYNC.info(msg);
    }

    public static void logLicenseRegisterInfo(String msg)
    {
        LICENSE.info(msg);
    }

    public static void logFilterDebug(String msg)
    {
        FILTER.fine(msg);
    }

    public static void warning(String msg, Throwable t)
    {
        MAIN.log(Level.WARNING, msg, t);
    }
}
