// Stand-in for the WebNMS platform's log manager: the MISCERR and MISCUSER logs, written through java.util.logging.
package com.adventnet.nms.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NmsLogMgr
{
    public static final NmsLogMgr MISCERR = new NmsLogMgr("MISCERR");//No I18N
    public static final NmsLogMgr MISCUSER = new NmsLogMgr("MISCUSER");//No I18N

    private final Logger logger;

    private NmsLogMgr(String name)
    {
        logger = Logger.getLogger("nms." + name);//No I18N
    }

    public void fail(String msg, Throwable t)
    {
        logger.log(Level.WARNING, msg, t);
    }

    /** Level 1 is the most important; higher levels are details. */
    public void log(String msg, int level)
    {
        logger.log(level <= 1 ? Level.INFO : Level.FINE, msg);
    }
}
