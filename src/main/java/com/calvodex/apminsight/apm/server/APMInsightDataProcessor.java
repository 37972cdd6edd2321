package com.calvodex.apminsight.apm.server;

/**
 * The product side of processing agent data. Agent data arrives through the web tier, which is not in this repository,
 * so the start only registers this handle.
 */
public class APMInsightDataProcessor
{
}
