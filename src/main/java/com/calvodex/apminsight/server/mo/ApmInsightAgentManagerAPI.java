/*
 * Static holder for the ApmInsightMOManager given to init; each call replaces the previous one.
 */
package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.apm.mo.ApmInsightMOManager;

public class ApmInsightAgentManagerAPI
{
    private static ApmInsightMOManager manager;

    public static void init(ApmInsightMOManager moManager)
    {
        manager = moManager;
    }
}
