package com.calvodex.appmanager.diagnostics.tools;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies a diagnostic's threshold: a NUMERIC value at or above the critical value is a breach, and the status is
 * failure (1) once the breach has held for the configured number of consecutive polls, clear (5) otherwise.
 */
public class DiagnosticThresholdApplier
{
    private static final DiagnosticThresholdApplier INSTANCE = new DiagnosticThresholdApplier();

    private final Map<String, Integer> breaches = new HashMap<String, Integer>();

    public static DiagnosticThresholdApplier getInstance()
    {
        return INSTANCE;
    }

    public synchronized int applyThreshold(String diagnosticName, double value, String thresholdType, double criticalValue, int consecutivePollCount)
    {
        if (!"NUMERIC".equals(thresholdType) || value < criticalValue)//No I18N
        {
            breaches.remove(diagnosticName);
            return 5;
        }
        int count = breaches.getOrDefault(diagnosticName, 0) + 1;
        breaches.put(diagnosticName, count);
        return count >= Math.max(1, consecutivePollCount) ? 1 : 5;
    }
}
