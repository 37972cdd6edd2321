package com.calvodex.apminsight.server;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class APMInsightConstants
{
    /** Name of a day's trace folder under TRACE_HOME/&lt;instance&gt;/. */
    public static final DateFormat TRACE_DIR_FMT = new SimpleDateFormat("yyyy-MM-dd");//No I18N
}
