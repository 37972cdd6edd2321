package com.calvodex.apminsight.framework.db;

/** A database the APM Insight queries run on; raw data and settings share the product's database (AMConnectionPool). */
public class DBAdapter
{
    private final String name;

    public DBAdapter(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
