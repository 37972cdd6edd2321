/*
 * Database helpers for the data-collection runner: API keys, deleting monitors, adding child
 * monitors found in poll output, and reading a monitor's collection components.
 * CustomDCHandler.pollMonitor reads getDCComponents before a poll and passes each poll's output to
 * addChildMonitors afterwards. addChildMonitors parses the blocks and hands each row to
 * addChildMonitor, which creates the child and, if a later step fails, removes it again through
 * deleteMonitor.
 */
package com.adventnet.appmanager.server.framework.datacollection;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.NewMonitorUtil;
import com.adventnet.appmanager.util.DBUtil;

public class DataCollectionDBUtil
{

    /** Gives the user a new random API key (stored encoded). */
    public static void insertAPIKey(String userName) throws Exception
    {
        // Sixteen random bytes give a 32-character key, because %02x writes every byte as two hex
        // digits; a negative byte such as -1 prints as ff.
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder key = new StringBuilder();
        for (byte x : b)
        {
            key.append(String.format("%02x", x));//No I18N
        }
        // The key goes in through a bound placeholder wrapped by DBQueryUtil.encode; a user name
        // that matches no row updates nothing and raises no error.
        PreparedStatement ps = AMConnectionPool.getPreparedStatement("update AM_UserPasswordTable set APIKEY=" + DBQueryUtil.encode("?") + " where USERNAME=?");//No I18N
        try
        {
            ps.setString(1, key.toString());
            ps.setString(2, userName);
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /**
     * Deletes the monitors of the type: their arguments, latest data, parent/child links and AM_ManagedObject rows.
     * Answers the number of monitors deleted.
     */
    public static int deleteMonitor(String[] resourceIds, Properties props, String monitorType)
    {
        int deleted = 0;
        // The argument table is cleared first and AM_ManagedObject last, and only that last query
        // checks TYPE, so an id of another type keeps its AM_ManagedObject row and is not counted.
        String[] queries = { "delete from " + NewMonitorUtil.getArgsTableName(monitorType) + " where RESOURCEID=?", "delete from AM_CUSTOMDC_LATESTDATA where RESOURCEID=?", "delete from AM_PARENTCHILDMAPPER where CHILDID=? or PARENTID=?", "delete from AM_ManagedObject where RESOURCEID=? and TYPE=?" };//No I18N
        for (String id : resourceIds)
        {
            for (String query : queries)
            {
                PreparedStatement ps = null;
                // Each query gets its own statement and try block, so a failed delete or an id
                // that is not a number is logged and the remaining queries and ids still run.
                try
                {
                    ps = AMConnectionPool.getPreparedStatement(query);
                    ps.setLong(1, Long.parseLong(id.trim()));
                    // The link query binds the id to both its placeholders, and the
                    // AM_ManagedObject query binds the type as its second one.
                    if (query.contains("PARENTID"))
                    {
                        ps.setLong(2, Long.parseLong(id.trim()));
                    }
                    else if (query.contains("TYPE"))
                    {
                        ps.setString(2, monitorType);
                    }
                    int rows = ps.executeUpdate();
                    // Only rows removed from AM_ManagedObject are counted: deleting ids 12 and 13
                    // when only 12 exists with this type answers 1.
                    deleted += query.contains("AM_ManagedObject") ? rows : 0;
                }
                catch (Exception e)
                {
                    AMLog.debug("DataCollectionDBUtil.deleteMonitor " + monitorType + " " + id + ": " + e.getMessage());//No I18N
                }
                finally
                {
                    AMConnectionPool.closePreparedStatement(ps);
                }
            }
        }
        AMLog.info("DataCollectionDBUtil.deleteMonitor: " + deleted + " " + monitorType + " monitor(s) deleted");//No I18N
        return deleted;
    }

    /**
     * Adds the child monitors that a poll's output declares and the parent doesn't have yet. A block is
     * "&lt;--childresource TYPE starts--&gt;", a header ("Resource Name|Display Name|@Argument-X|..."), one row per
     * child (cells separated by "|", trimmed), and "&lt;--childresource TYPE ends--&gt;". A child is known by its type
     * and resource name under the parent; its arguments go to the columns of the type's AM_ARGS table.
     */
    public static void addChildMonitors(long parentId, String output)
    {
        String type = null;
        String[] header = null;
        for (String line : output.split("\n"))
        {
            if (line.startsWith("<--childresource ") && line.endsWith(" starts-->"))//No I18N
            {
                // Dropping 17 characters for '<--childresource ' and 10 for ' starts-->' turns
                // '<--childresource Disk starts-->' into type Disk.
                type = line.substring(17, line.length() - 10).trim();
                header = null;
            }
            else if (line.startsWith("<--"))
            {
                // Any other marker line, the ends marker included, closes the block, so lines
                // outside a block are ignored.
                type = null;
            }
            else if (type != null && !line.trim().isEmpty())
            {
                // The -1 limit keeps trailing empty cells, so 'a|b|' gives three cells and an
                // empty last argument stays in line with its header.
                String[] cells = line.split("\\|", -1);
                for (int i = 0; i < cells.length; i++)
                {
                    cells[i] = cells[i].trim();
                }
                // The first non-blank row after the start marker is the header, and each later row
                // is one child.
                if (header == null)
                {
                    header = cells;
                }
                else if (DBUtil.getBaseId(type) != -1)
                {
                    addChildMonitor(parentId, type, header, cells);
                }
            }
        }
    }

    private static void addChildMonitor(long parentId, String type, String[] header, String[] cells)
    {
        String resourceName = null;
        String displayName = null;
        Properties args = new Properties();
        // Cells beyond the shorter of the header and the row are ignored, and so are header names
        // that match none of the three forms.
        for (int i = 0; i < header.length && i < cells.length; i++)
        {
            if ("Resource Name".equals(header[i]))//No I18N
            {
                resourceName = cells[i];
            }
            else if ("Display Name".equals(header[i]))//No I18N
            {
                displayName = cells[i];
            }
            else if (header[i].startsWith("@Argument-"))//No I18N
            {
                // '@Argument-' is 10 characters long, so the header '@Argument-port' stores its
                // cell under 'port'.
                args.setProperty(header[i].substring(10), cells[i]);
            }
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        int childId = -1;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select AM_ManagedObject.RESOURCEID from AM_ManagedObject join AM_PARENTCHILDMAPPER on AM_ManagedObject.RESOURCEID=AM_PARENTCHILDMAPPER.CHILDID where AM_PARENTCHILDMAPPER.PARENTID=? and AM_ManagedObject.TYPE=? and AM_ManagedObject.RESOURCENAME=?");//No I18N
            ps.setLong(1, parentId);
            ps.setString(2, type);
            ps.setString(3, resourceName);
            rs = ps.executeQuery();
            // If a child of this type and resource name is already linked to this parent, nothing
            // is added.
            if (rs.next())
            {
                return;
            }
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
            // Set to null so the finally block does not act on the closed result set.
            rs = null;
            // When the row has no Display Name column, the resource name is used as the display
            // name.
            childId = NewMonitorUtil.mocreate(resourceName, displayName == null ? resourceName : displayName, type, -1);
            if (childId == -1)
            {
                return;
            }
            String table = NewMonitorUtil.getArgsTableName(type);
            List<String> columns = new ArrayList<String>();
            rs = AMConnectionPool.executeQueryStmt("select * from " + table + " where 1=0");//No I18N
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                // Only columns the row gives an argument for are inserted, and a label must equal
                // its argument name exactly, because Properties keys are case-sensitive.
                if (!"resourceid".equalsIgnoreCase(md.getColumnLabel(i)) && args.getProperty(md.getColumnLabel(i)) != null)//No I18N
                {
                    columns.add(md.getColumnLabel(i));
                }
            }
            AMConnectionPool.closeStatement(rs);
            rs = null;
            StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (RESOURCEID");//No I18N
            for (String c : columns)
            {
                // Column names are double-quoted as the metadata returns them, so their case is
                // kept.
                sql.append(", \"").append(c).append('"');
            }
            sql.append(") values (?").append(", ?".repeat(columns.size())).append(')');
            ps = AMConnectionPool.getPreparedStatement(sql.toString());
            ps.setLong(1, childId);
            for (int i = 0; i < columns.size(); i++)
            {
                ps.setString(i + 2, args.getProperty(columns.get(i)));
            }
            ps.executeUpdate();
            // Closed here before the variable is reused for the link insert, because the finally
            // block closes only the last statement.
            AMConnectionPool.closePreparedStatement(ps);
            // The link is inserted last; the existence check above looks for it on later polls.
            ps = AMConnectionPool.getPreparedStatement("insert into AM_PARENTCHILDMAPPER (PARENTID, CHILDID) values (?,?)");//No I18N
            ps.setLong(1, parentId);
            ps.setLong(2, childId);
            ps.executeUpdate();
            AMLog.info("DataCollectionDBUtil: added " + type + " " + resourceName + " as " + childId + " under " + parentId);//No I18N
        }
        catch (Exception e)
        {
            AMLog.debug("DataCollectionDBUtil.addChildMonitor " + type + " " + resourceName + " under " + parentId + ": " + e.getMessage());//No I18N
            // A child created before the failure is deleted again, together with its arguments and
            // links, so no unlinked child is left behind.
            if (childId != -1)
            {
                deleteMonitor(new String[] { String.valueOf(childId) }, null, type);
            }
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /** The monitor's data-collection components (AM_DCCOMPONENTS): component name to Boolean, empty when it has none. */
    public static Properties getDCComponents(long resourceId)
    {
        Properties components = new Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select COMPONENTNAME, ENABLED from AM_DCCOMPONENTS where RESOURCEID=?");//No I18N
            ps.setLong(1, resourceId);
            rs = ps.executeQuery();
            while (rs.next())
            {
                // The values are Boolean objects, not strings, so they must be read with get;
                // Properties.getProperty returns null for them.
                components.put(rs.getString(1), rs.getBoolean(2));
            }
        }
        catch (Exception e)
        {
            // After a database error, whatever was read so far is returned; when that is nothing,
            // pollMonitor passes no DCComponents.
            AMLog.debug("DataCollectionDBUtil.getDCComponents " + resourceId + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return components;
    }
}
