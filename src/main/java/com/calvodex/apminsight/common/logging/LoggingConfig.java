package com.calvodex.apminsight.common.logging;

import java.util.logging.Level;

public class LoggingConfig
{
    /** The log of the server that collects agent data. */
    public static final String COLLECTOR_LOGGER = "apminsight";//No I18N

    static Level level = LoggingConstants.LOG_LEVEL_DV;

    public static void setLevel(Level newLevel)
    {
        level = newLevel;
    }
}
