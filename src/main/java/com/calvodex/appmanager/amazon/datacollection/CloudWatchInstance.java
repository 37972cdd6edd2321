/*
 * Carries what AWSUtil.fetchCloudwatchMetrics builds: newline-separated "MappingName=value" lines,
 * and a TableID to row to MappingName to value map, where -1 marks a missing value. The map is
 * returned as the same object, so a caller's edits show through.
 */
package com.calvodex.appmanager.amazon.datacollection;

import java.util.HashMap;

/** The CloudWatch values of one fetch: scalar lines ("MappingName=value") and tables (TableID, row, MappingName). */
public class CloudWatchInstance
{
    private final String scalarOutput;
    private final HashMap<String, HashMap<String, HashMap<String, Double>>> tabularMetricsData;

    public CloudWatchInstance(String scalarOutput, HashMap<String, HashMap<String, HashMap<String, Double>>> tabularMetricsData)
    {
        this.scalarOutput = scalarOutput;
        this.tabularMetricsData = tabularMetricsData;
    }

    public String getScalarOutput()
    {
        return scalarOutput;
    }

    public HashMap<String, HashMap<String, HashMap<String, Double>>> getTabularMetricsData()
    {
        return tabularMetricsData;
    }
}
