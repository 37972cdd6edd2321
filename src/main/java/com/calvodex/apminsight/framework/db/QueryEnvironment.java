/*
 * Picks the DBAdapter for raw data and for other queries; SQLQueryAPI.initialize stores one.
 */
package com.calvodex.apminsight.framework.db;

public abstract class QueryEnvironment
{
    public abstract DBAdapter getRawDataDBAdapter();

    public abstract DBAdapter getDefaultAdapter();
}
