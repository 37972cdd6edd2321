package com.calvodex.apminsight.common.logging;

import java.util.logging.Level;

public class LoggingConstants
{
    /** The default log level of the APM Insight logs. */
    public static final Level LOG_LEVEL_DV = Level.INFO;
}
