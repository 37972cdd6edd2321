package com.adventnet.appmanager.server.framework.datacollection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.DiscoveryInterface;
import com.adventnet.appmanager.server.framework.NewMonitorUtil;
import com.adventnet.management.scheduler.Scheduler;

/**
 * The data-collection runner of the monitor types in conf/AMDataCollection.xml: adds a monitor once its collector
 * accepts the arguments, and polls each monitor of those types through CustomDCInf.callMain, keeping the answer as the
 * monitor's latest data (AM_CUSTOMDC_LATESTDATA) and a row of availability in AM_ManagedObjectData.
 */
public class CustomDCHandler implements Runnable
{
    /** How often the poll task looks for monitors that are due. */
    static final long CHECK_INTERVAL = 60 * 1000L;

    private static final Map<Integer, Long> nextPollTime = new ConcurrentHashMap<Integer, Long>();

    /** Starts the poll task on the platform's "main" scheduler. */
    public static void start()
    {
        Scheduler.getScheduler("main").scheduleTask(new CustomDCHandler(), System.currentTimeMillis());//No I18N
    }

    public void run()
    {
        try
        {
            pollDueMonitors(System.currentTimeMillis());
        }
        catch (Throwable t)
        {
            AMLog.fatal("CustomDCHandler: poll failed", t);//No I18N
        }
        finally
        {
            AMConnectionPool.releaseConnection();
            Scheduler.getScheduler("main").scheduleTask(this, System.currentTimeMillis() + CHECK_INTERVAL);//No I18N
        }
    }

    /** Polls every monitor of a runner type whose poll interval has passed since its last poll. */
    public static void pollDueMonitors(long now) throws SQLException
    {
        AMDataCollectionHandler handler = AMDataCollectionHandler.getInstance();
        for (String type : handler.getMonitorTypes())
        {
            List<Integer> ids = new ArrayList<Integer>();
            PreparedStatement ps = null;
            ResultSet rs = null;
            try
            {
                ps = AMConnectionPool.getPreparedStatement("select RESOURCEID from AM_ManagedObject where TYPE=?");//No I18N
                ps.setString(1, type);
                rs = ps.executeQuery();
                while (rs.next())
                {
                    ids.add(rs.getInt(1));
                }
            }
            finally
            {
                AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
            }
            for (int id : ids)
            {
                Long due = nextPollTime.get(id);
                if (due == null || due <= now)
                {
                    nextPollTime.put(id, now + handler.getPollInterval(type) * 60 * 1000L);
                    pollMonitor(id, type);
                }
            }
        }
    }

    /**
     * Checks the arguments with the type's collector (discover when it is a DiscoveryInterface, else
     * CheckAuthentication); when they pass, adds the monitor and its arguments. The answer is the collector's, with
     * "resourceid" set when the monitor was added.
     */
    public static Properties addMonitor(String type, String displayName, Properties args) throws Exception
    {
        Object collector = getCollector(type);
        Properties result = collector instanceof DiscoveryInterface ? ((DiscoveryInterface) collector).discover(args) : ((CustomDCInf) collector).CheckAuthentication(args);
        if (!"passed".equals(result.getProperty("authentication")))//No I18N
        {
            return result;
        }
        int resourceId = NewMonitorUtil.mocreate(displayName, displayName, type, -1);
        if (resourceId <= 0)
        {
            throw new SQLException("monitor " + displayName + " of type " + type + " not added");//No I18N
        }
        String table = NewMonitorUtil.getArgsTableName(type);
        List<String> columns = new ArrayList<String>();
        ResultSet rs = null;
        try
        {
            rs = AMConnectionPool.executeQueryStmt("select * from " + table + " where 1=0");//No I18N
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                if (!"resourceid".equalsIgnoreCase(md.getColumnLabel(i)))//No I18N
                {
                    columns.add(md.getColumnLabel(i));
                }
            }
        }
        finally
        {
            AMConnectionPool.closeStatement(rs);
        }
        StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (RESOURCEID");//No I18N
        for (String c : columns)
        {
            sql.append(", ").append(DBQueryUtil.escapeDBColumn(c));
        }
        sql.append(") values (?").append(", ?".repeat(columns.size())).append(')');
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement(sql.toString());
            ps.setLong(1, resourceId);
            for (int i = 0; i < columns.size(); i++)
            {
                ps.setString(i + 2, args.getProperty(columns.get(i)));
            }
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
        result.setProperty("resourceid", String.valueOf(resourceId));//No I18N
        AMLog.info("CustomDCHandler: added " + type + " monitor " + displayName + " as " + resourceId);//No I18N
        return result;
    }

    /** Runs one poll of the monitor and stores what its collector answers; returns that answer. */
    public static String pollMonitor(int resourceId, String type)
    {
        Properties props = NewMonitorUtil.getArgsasProps(type, String.valueOf(resourceId));
        props.setProperty("resourceid", String.valueOf(resourceId));//No I18N
        props.setProperty("RESOURCETYPE", type);//No I18N
        props.setProperty("pollintervalinmin", String.valueOf(AMDataCollectionHandler.getInstance().getPollInterval(type)));//No I18N
        Properties components = DataCollectionDBUtil.getDCComponents(resourceId);
        if (!components.isEmpty())
        {
            props.put("DCComponents", components);//No I18N
        }
        long start = System.currentTimeMillis();
        String output;
        try
        {
            output = ((CustomDCInf) getCollector(type)).callMain(props);
        }
        catch (Exception e)
        {
            AMLog.debug("CustomDCHandler: " + type + " " + resourceId + " poll failed: " + e);//No I18N
            output = "script_availability=1\nscript_message=" + e.getMessage() + "\n";//No I18N
        }
        long now = System.currentTimeMillis();
        try
        {
            store(resourceId, output == null ? "" : output, now, now - start);
        }
        catch (SQLException e)
        {
            AMLog.debug("CustomDCHandler: " + type + " " + resourceId + " data not stored: " + e.getMessage());//No I18N
        }
        DataCollectionDBUtil.addChildMonitors(resourceId, output == null ? "" : output);
        return output;
    }

    private static Object getCollector(String type) throws Exception
    {
        String cls = AMDataCollectionHandler.getInstance().getCollectorClass(type);
        if (cls == null)
        {
            throw new IllegalArgumentException("no collector for monitor type " + type);//No I18N
        }
        return Class.forName(cls).getDeclaredConstructor().newInstance();
    }

    /**
     * Keeps the answer as the monitor's latest data: one row per key=value line (TABLENAME empty), and one row per
     * cell of each "<--table NAME starts-->" block, keyed by the row's first column. script_availability 0 is up; an
     * answer without it is down when it carries custom_dc_error_code=error.
     */
    static void store(int resourceId, String output, long time, long responseTime) throws SQLException
    {
        int availability = output.contains("custom_dc_error_code=error") && !output.contains("script_availability=") ? 0 : 1;//No I18N
        PreparedStatement del = null;
        PreparedStatement ps = null;
        try
        {
            del = AMConnectionPool.getPreparedStatement("delete from AM_CUSTOMDC_LATESTDATA where RESOURCEID=?");//No I18N
            del.setLong(1, resourceId);
            del.executeUpdate();
            ps = AMConnectionPool.getPreparedStatement("insert into AM_CUSTOMDC_LATESTDATA (RESOURCEID, TABLENAME, ROWKEY, ATTRIBUTE, VALUE, COLLECTIONTIME) values (?,?,?,?,?,?)");//No I18N
            String table = null;
            String[] columns = null;
            for (String line : output.split("\n"))
            {
                if (line.startsWith("<--table ") && line.endsWith(" starts-->"))//No I18N
                {
                    table = line.substring(9, line.length() - 10);
                    columns = null;
                }
                else if (line.startsWith("<--"))//No I18N
                {
                    table = null;
                }
                else if (table != null)
                {
                    String[] cells = line.split("\\|");
                    for (int i = 0; i < cells.length; i++)
                    {
                        cells[i] = cells[i].trim();
                    }
                    if (columns == null)
                    {
                        columns = cells;
                        continue;
                    }
                    for (int i = 0; i < cells.length && i < columns.length; i++)
                    {
                        addRow(ps, resourceId, table, cells[0], columns[i], cells[i], time);
                    }
                }
                else if (line.indexOf('=') > 0)
                {
                    String key = line.substring(0, line.indexOf('='));
                    String value = line.substring(line.indexOf('=') + 1);
                    addRow(ps, resourceId, "", "", key, value, time);
                    if ("script_availability".equals(key))//No I18N
                    {
                        availability = "0".equals(value.trim()) ? 1 : 0;
                    }
                }
            }
            ps.executeBatch();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(del);
            AMConnectionPool.closePreparedStatement(ps);
        }
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_ManagedObjectData (RESID, COLLECTIONTIME, RESPONSETIME, AVAILABILITY, HEALTH) values (?,?,?,?,?)");//No I18N
            ps.setLong(1, resourceId);
            ps.setLong(2, time);
            ps.setLong(3, responseTime);
            ps.setInt(4, availability);
            ps.setInt(5, availability == 1 ? 5 : 1);
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    private static void addRow(PreparedStatement ps, int resourceId, String table, String rowKey, String attribute, String value, long time) throws SQLException
    {
        ps.setLong(1, resourceId);
        ps.setString(2, table);
        ps.setString(3, rowKey);
        ps.setString(4, attribute);
        ps.setString(5, value);
        ps.setLong(6, time);
        ps.addBatch();
    }
}
