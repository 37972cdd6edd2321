package com.adventnet.appmanager.dbcache;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

public class ConfMonitorConfiguration
{

    private static final ConfMonitorConfiguration instance = new ConfMonitorConfiguration();

    public static ConfMonitorConfiguration getInstance()
    {
        return instance;
    }

    /**
     * The arguments of a configurable monitor type: the columns of its table AM_ARGS_&lt;typeid&gt; other than RESOURCEID,
     * each with its "Name"; null when the type is unknown.
     */
    public ArrayList<Properties> getNewMonitorArguments(String resourceType)
    {
        ResultSet rs = null;
        try
        {
            String typeId = com.adventnet.appmanager.util.DBUtil.getSingleValue("select RESOURCETYPEID from AM_ManagedResourceType where RESOURCETYPE=?", resourceType);//No I18N
            if (typeId == null)
            {
                return null;
            }
            ArrayList<Properties> args = new ArrayList<Properties>();
            rs = AMConnectionPool.getConnection().getMetaData().getColumns(null, null, "am_args_" + typeId, null);//No I18N
            while (rs.next())
            {
                String name = rs.getString("COLUMN_NAME");//No I18N
                if (!"resourceid".equalsIgnoreCase(name))
                {
                    Properties p = new Properties();
                    p.setProperty("Name", name);//No I18N
                    args.add(p);
                }
            }
            return args;
        }
        catch (Exception e)
        {
            AMLog.debug("ConfMonitorConfiguration.getNewMonitorArguments " + resourceType + ": " + e.getMessage());//No I18N
            return null;
        }
        finally
        {
            AMConnectionPool.closeResultSet(rs);
        }
    }

    /** Monitor types defined by configuration (conf monitors); none ship in this repository. */
    private final java.util.Set<String> confMonitorTypes = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public boolean isConfMonitor(String resourceType)
    {
        return resourceType != null && confMonitorTypes.contains(resourceType);
    }

    /** Ids (as text) of the configurable-monitor attributes whose values are kept in data tables (AM_CONFMONITOR_DATATABLES). */
    public java.util.ArrayList getAttListInDataTables()
    {
        return new java.util.ArrayList<String>(com.adventnet.appmanager.db.DBQueryUtil.getVectorResponseForQuery("select distinct ATTRIBUTEID from AM_CONFMONITOR_DATATABLES"));//No I18N
    }
}
