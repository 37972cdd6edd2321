/*
 * Sets up two java.util.logging loggers, one for the collector and one for agents, each writing
 * rotating files under logs/ of NmsUtil.AIM_ROOT. Until initialize succeeds, getLogger and
 * getClientLogger return the same loggers without file output.
 */
package com.calvodex.apminsight.common.logging;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import com.adventnet.nms.util.NmsUtil;

/** The APM Insight logs: the collector log and the agents' (client) log, under logs/ of the product home. */
public class APMInsightLogger
{
    private static final Logger LOGGER = Logger.getLogger("apminsight.collector");//No I18N
    private static final Logger CLIENT = Logger.getLogger("apminsight.client");//No I18N
    private static boolean initialized;

    public static synchronized void initialize(String name)
    {
        // The level from LoggingConfig is applied before the initialized check, so calling
        // initialize again after LoggingConfig.setLevel changes the level without adding handlers
        // twice.
        LOGGER.setLevel(LoggingConfig.level);
        CLIENT.setLevel(LoggingConfig.level);
        if (initialized)
        {
            return;
        }
        try
        {
            File dir = new File(NmsUtil.AIM_ROOT, "logs");//No I18N
            dir.mkdirs();
            addHandler(LOGGER, new File(dir, name + "%g.txt"));//No I18N
            addHandler(CLIENT, new File(dir, name + "_client%g.txt"));//No I18N
            // Set only once both handlers are attached, so a start that failed is tried again on
            // the next call.
            initialized = true;
        }
        catch (Exception e)
        {
            LOGGER.warning("APM Insight log files cannot be opened: " + e.getMessage());//No I18N
        }
    }

    private static void addHandler(Logger logger, File file) throws Exception
    {
        // Up to three files of 5 MB each, appended to across restarts; %g is the rotation number,
        // giving e.g. name0.txt and name1.txt.
        FileHandler fh = new FileHandler(file.getPath(), 5 * 1024 * 1024, 3, true);
        fh.setFormatter(new SimpleFormatter());
        logger.addHandler(fh);
    }

    public static Logger getLogger()
    {
        return LOGGER;
    }

    public static Logger getClientLogger()
    {
        return CLIENT;
    }
}
