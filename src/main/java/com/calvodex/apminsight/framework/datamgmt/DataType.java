package com.calvodex.apminsight.framework.datamgmt;

/** Kinds of collected data that have a retention period. */
public enum DataType
{
    RAW
}
