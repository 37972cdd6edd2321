package com.adventnet.appmanager.dbcache;

public class ConfMonitorConfiguration
{

    private static final ConfMonitorConfiguration INSTANCE = new ConfMonitorConfiguration();

    public static ConfMonitorConfiguration getInstance()
    {
        return INSTANCE;
    }

    /** Ids (as text) of the configurable-monitor attributes whose values are kept in data tables (AM_CONFMONITOR_DATATABLES). */
    public java.util.ArrayList getAttListInDataTables()
    {
        return new java.util.ArrayList<String>(com.adventnet.appmanager.db.DBQueryUtil.getVectorResponseForQuery("select distinct ATTRIBUTEID from AM_CONFMONITOR_DATATABLES"));//No I18N
    }
}
