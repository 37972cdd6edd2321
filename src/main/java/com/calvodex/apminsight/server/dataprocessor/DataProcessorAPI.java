/*
 * Static holder for the APMInsightDataProcessor given to init; a later init replaces it.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.apm.server.APMInsightDataProcessor;

public class DataProcessorAPI
{
    private static APMInsightDataProcessor processor;

    public static void init(APMInsightDataProcessor dataProcessor)
    {
        processor = dataProcessor;
    }
}
