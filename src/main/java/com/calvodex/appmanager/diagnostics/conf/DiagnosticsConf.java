/*
 * Immutable holder that stores its five values exactly as given, with no parsing or checking.
 */
package com.calvodex.appmanager.diagnostics.conf;

/** One configured diagnostic (conf/SelfDiagnostics.xml): its name, the tool class that runs it and its threshold. */
public class DiagnosticsConf
{
    private final String name;
    private final String toolClass;
    private final String thresholdType;
    private final String criticalValue;
    private final int consecutivePollCount;

    public DiagnosticsConf(String name, String toolClass, String thresholdType, String criticalValue, int consecutivePollCount)
    {
        this.name = name;
        this.toolClass = toolClass;
        this.thresholdType = thresholdType;
        this.criticalValue = criticalValue;
        this.consecutivePollCount = consecutivePollCount;
    }

    public String getDiagonisticName()
    {
        return name;
    }

    public String getToolClass()
    {
        return toolClass;
    }

    public String getThresholdType()
    {
        return thresholdType;
    }

    /**
     * Returned as the configured text; nothing here turns it into a number or checks it against
     * thresholdType.
     */
    public String getCriticalValue()
    {
        return criticalValue;
    }

    /**
     * Kept as given; this class does not check that it is at least one.
     */
    public int getConsecutivePollCount()
    {
        return consecutivePollCount;
    }
}
