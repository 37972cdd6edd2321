/*
 * Base class for self-diagnostic checks. A subclass is built from one DiagnosticsConf, which it
 * keeps for its lifetime, and implements diagonise to return its findings. The log method adds the
 * diagnostic's name in front of each message and sends it to the AMLog level that matches the
 * level constant.
 */
package com.calvodex.appmanager.diagnostics.tools;

import java.util.Vector;

import com.adventnet.appmanager.logging.AMLog;
import com.calvodex.appmanager.diagnostics.conf.DiagnosticsConf;
import com.calvodex.appmanager.diagnostics.objects.DiagnosticsData;

/** A self-diagnostic tool: made from one configured diagnostic, it runs its check and returns the results. */
public abstract class AbstractDiagnosticTool
{
    /**
     * Severity codes for log, used as plain ints rather than an enum.
     */
    public static final int TEST = 1;
    public static final int RESULT = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;

    private final DiagnosticsConf conf;

    public AbstractDiagnosticTool(DiagnosticsConf conf) throws Exception
    {
        this.conf = conf;
    }

    public abstract Vector<DiagnosticsData> diagonise() throws Exception;

    public DiagnosticsConf getDiagonisticConf()
    {
        return conf;
    }

    public void log(int level, String msg)
    {
        String text = "[SelfDiagnostics " + conf.getDiagonisticName() + "] " + msg;//No I18N
        // ERROR goes to fatal, WARN to warning and RESULT to info. TEST, and any other number,
        // falls through to debug.
        if (level == ERROR)
        {
            AMLog.fatal(text);
        }
        else if (level == WARN)
        {
            AMLog.warning(text);
        }
        else if (level == RESULT)
        {
            AMLog.info(text);
        }
        else
        {
            AMLog.debug(text);
        }
    }
}
