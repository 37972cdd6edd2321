package com.adventnet.appmanager.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import org.json.JSONArray;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Database lookups shared by the product: global settings (AM_GLOBALCONFIG), server settings (AM_SERVERCONFIG)
 * and plain row reads.
 */
public class DBUtil
{
    public static String getGlobalConfigValue(String name)
    {
        return getConfigValue("AM_GLOBALCONFIG", name);//No I18N
    }

    public static boolean getGlobalConfigValueasBoolean(String name)
    {
        return "true".equalsIgnoreCase(getGlobalConfigValue(name));//No I18N
    }

    public static boolean hasGlobalConfigValue(String name)
    {
        return getGlobalConfigValue(name) != null;
    }

    public static void insertIntoGlobalConfig(String name, String value) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_GLOBALCONFIG (NAME, VALUE) values (?, ?)");//No I18N
            ps.setString(1, name);
            ps.setString(2, value);
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /** Returns the number of rows updated (0 when the name has no row). */
    public static int updateGlobalConfigValue(String name, String value)
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("update AM_GLOBALCONFIG set VALUE=? where NAME=?");//No I18N
            ps.setString(1, value);
            ps.setString(2, name);
            return ps.executeUpdate();
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.updateGlobalConfigValue " + name + ": " + e.getMessage());//No I18N
            return 0;
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    public static void insertOrUpdateGlobalConfigValue(String name, String value)
    {
        try
        {
            if (updateGlobalConfigValue(name, value) == 0)
            {
                insertIntoGlobalConfig(name, value);
            }
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.insertOrUpdateGlobalConfigValue " + name + ": " + e.getMessage());//No I18N
        }
    }

    public static String getServerConfigValue(String name)
    {
        return getConfigValue("AM_SERVERCONFIG", name);//No I18N
    }

    public static boolean getServerConfigValueasBoolean(String name)
    {
        return "true".equalsIgnoreCase(getServerConfigValue(name));//No I18N
    }

    private static String getConfigValue(String table, String name)
    {
        return getSingleValue("select VALUE from " + table + " where NAME=?", name);//No I18N
    }

    /** The first column of the query's first row with its ? placeholders set to the values, or null. */
    public static String getSingleValue(String query, Object... params)
    {
        ArrayList<ArrayList> rows = getRowsWithParams(query, params);
        return rows.isEmpty() ? null : (String) rows.get(0).get(0);
    }

    /** Every row of the query, each a list of its column values as strings. */
    public static ArrayList<ArrayList> getRows(String query)
    {
        ArrayList<ArrayList> rows = new ArrayList<ArrayList>();
        ResultSet rs = null;
        try
        {
            rs = AMConnectionPool.executeQueryStmt(query);
            addRows(rs, rows);
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.getRows " + query + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeStatement(rs);
        }
        return rows;
    }

    /** Adds each row of rs to rows, as a list of its column values as strings. */
    private static void addRows(ResultSet rs, ArrayList<ArrayList> rows) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next())
        {
            ArrayList<String> row = new ArrayList<String>();
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                row.add(rs.getString(i));
            }
            rows.add(row);
        }
    }

    /** The first column of the first row, or null. */
    public static String getSingleDataFromDB(String query)
    {
        ArrayList<ArrayList> rows = getRows(query);
        return rows.isEmpty() ? null : (String) rows.get(0).get(0);
    }

    public static boolean isTableExists(String table)
    {
        ResultSet rs = null;
        try
        {
            rs = AMConnectionPool.getConnection().getMetaData().getTables(null, null, table.toLowerCase(), null);
            return rs.next();
        }
        catch (SQLException e)
        {
            return false;
        }
        finally
        {
            AMConnectionPool.closeResultSet(rs);
        }
    }

    /** The tables named table or table_&lt;suffix&gt; (a table's partitions), in the order the database lists them. */
    public static ArrayList<String> getTablesOfName(String table)
    {
        ArrayList<String> tables = new ArrayList<String>();
        try (ResultSet rs = AMConnectionPool.getConnection().getMetaData().getTables(null, null, table.toLowerCase() + "%", new String[] { "TABLE" }))//No I18N
        {
            while (rs.next())
            {
                String name = rs.getString("TABLE_NAME");//No I18N
                if (name != null && (name.equalsIgnoreCase(table) || name.toLowerCase().startsWith(table.toLowerCase() + "_")))
                {
                    tables.add(name);
                }
            }
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.getTablesOfName " + table + ": " + e.getMessage());//No I18N
        }
        return tables;
    }

    /** The OS of each EC2 instance monitor (resource id to OS), as kept in AM_Amazon_EC2InstanceOSMAPPING. */
    public static Map<String, String> ec2InstanceOSMapping = loadEc2InstanceOSMapping();

    private static Map<String, String> loadEc2InstanceOSMapping()
    {
        Map<String, String> map = new ConcurrentHashMap<String, String>();
        try
        {
            for (ArrayList row : getRows("select RESOURCEID, INSTANCEOS from AM_Amazon_EC2InstanceOSMAPPING"))//No I18N
            {
                map.put((String) row.get(0), (String) row.get(1));
            }
        }
        catch (Exception e)
        {
            AMLog.debug("DBUtil: EC2 instance OS mapping not loaded: " + e.getMessage());//No I18N
        }
        return map;
    }

    /** The type id of a monitor type (AM_ManagedResourceType.RESOURCETYPEID), -1 when the type is unknown. */
    public static int getBaseId(String monitorType)
    {
        String id = getSingleValue("select RESOURCETYPEID from AM_ManagedResourceType where RESOURCETYPE=?", monitorType);//No I18N
        return id == null ? -1 : Integer.parseInt(id);
    }

    /** The user's id, "-1" when there is no such user. */
    public static String getUserID(String userName)
    {
        String id = getSingleValue("select USERID from AM_UserPasswordTable where USERNAME=?", userName);//No I18N
        return id == null ? "-1" : id;//No I18N
    }

    public static String getUserName(int userId)
    {
        return getSingleValue("select USERNAME from AM_UserPasswordTable where USERID=?", userId);//No I18N
    }

    /** The user is in the ADMIN or ENTERPRISEADMIN group. */
    public static boolean isAdminRole(String userName)
    {
        return hasUserRow("select 1 from AM_UserGroupTable where USERNAME=? and GROUPNAME in ('ADMIN','ENTERPRISEADMIN')", userName);//No I18N
    }

    /** An admin who is not a delegated admin (RESTRICTEDADMIN 0 marks a delegated one). */
    public static boolean isSuperAdmin(String userName)
    {
        return hasUserRow("select 1 from AM_UserPasswordTable p, AM_UserGroupTable g where p.USERNAME=g.USERNAME and p.USERNAME=?"//No I18N
                + " and g.GROUPNAME in ('ADMIN','ENTERPRISEADMIN') and coalesce(p.RESTRICTEDADMIN,1)<>0", userName);//No I18N
    }

    private static boolean hasUserRow(String query, String userName)
    {
        return getSingleValue(query, userName) != null;
    }

    /** Monitors under each subgroup of a group, by subgroup id and managed-server index; kept until deleteBussinessViewCache. */
    private static final Hashtable<String, Hashtable<String, Hashtable<String, JSONArray>>> bussinessViewCache = new Hashtable<String, Hashtable<String, Hashtable<String, JSONArray>>>();

    /** The display name of the resource, "" when there is none. */
    public static String getDisplaynameforResourceID(String resourceId)
    {
        try
        {
            String name = getSingleValue("select DISPLAYNAME from AM_ManagedObject where RESOURCEID=?", Long.parseLong(resourceId.trim()));//No I18N
            return name == null ? "" : name;
        }
        catch (NumberFormatException e)
        {
            AMLog.debug("DBUtil.getDisplaynameforResourceID " + resourceId + ": " + e.getMessage());//No I18N
            return "";
        }
    }

    /** Adds the child under the parent; returns the relationship id, -1 when the row could not be written. */
    public static long insertParentChildMapper(int parentId, int childId)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_PARENTCHILDMAPPER (PARENTID, CHILDID) values (?, ?) returning RELATIONSHIPID");//No I18N
            ps.setInt(1, parentId);
            ps.setInt(2, childId);
            rs = ps.executeQuery();
            return rs.next() ? rs.getLong(1) : -1;
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.insertParentChildMapper " + parentId + "," + childId + ": " + e.getMessage());//No I18N
            return -1;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    public static void deleteBussinessViewCache()
    {
        bussinessViewCache.clear();
    }

    /** For each subgroup under the group (at any depth): its direct monitors, by managed-server index. */
    public static Hashtable<String, Hashtable<String, JSONArray>> getAllMonitorsUnderSubGroupForMonitorGroup(String haid, boolean useCache)
    {
        Hashtable<String, Hashtable<String, JSONArray>> result = useCache ? bussinessViewCache.get(haid) : null;
        if (result != null)
        {
            return result;
        }
        result = new Hashtable<String, Hashtable<String, JSONArray>>();
        Vector<String> groups = new Vector<String>();
        groups.add(haid);
        for (int i = 0; i < groups.size(); i++)
        {
            for (ArrayList row : getRowsWithParams("select m.CHILDID, h.HAID from AM_PARENTCHILDMAPPER m left join AM_HOLISTICAPPLICATION h on m.CHILDID=h.HAID where m.PARENTID=?", Long.parseLong(groups.get(i))))//No I18N
            {
                String child = (String) row.get(0);
                if (row.get(1) != null)
                {
                    groups.add(child);
                    result.put(child, new Hashtable<String, JSONArray>());
                }
                else if (i > 0)
                {
                    String mas = String.valueOf(EnterpriseUtil.getManagedServerIndex(Integer.parseInt(child)));
                    result.get(groups.get(i)).computeIfAbsent(mas, k -> new JSONArray()).put(Integer.parseInt(child));
                }
            }
        }
        bussinessViewCache.put(haid, result);
        return result;
    }

    /** The managed server that already monitors the host (by its resource name), -1 when none does. */
    public static int getMASIdtoAddServiceMonitor(HashMap<String, String> props)
    {
        String id = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select min(RESOURCEID) from AM_ManagedObject where RESOURCENAME=? and RESOURCEID >= ?");//No I18N
            ps.setString(1, props.get("host"));//No I18N
            ps.setLong(2, EnterpriseUtil.RANGE);
            rs = ps.executeQuery();
            id = rs.next() ? rs.getString(1) : null;
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.getMASIdtoAddServiceMonitor: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return id == null ? -1 : EnterpriseUtil.getManagedServerIndex(Integer.parseInt(id));
    }

    /** AM_ATTRIBUTES of an attribute: TYPE, DISPLAYNAME, UNITS, ATTRIBUTE, ATTRIBUTEID, RESOURCETYPE; null when unknown. */
    public static String[] getAttributeDetails(String attributeId)
    {
        return getAttributeRow("select TYPE, DISPLAYNAME, UNITS, ATTRIBUTE, ATTRIBUTEID, RESOURCETYPE from AM_ATTRIBUTES where ATTRIBUTEID=?", attributeId);//No I18N
    }

    /**
     * AM_ATTRIBUTES_EXT of an attribute: DATATABLE, RESID_COL, VALUE_COL, COLTIME_COL, ARCHIVEDDATA_TABLENAME, ATTID_COL
     * ("-1" when the table holds one attribute), EXPRESSION ("" when none); null when unknown.
     */
    public static String[] getAttributeExtDetails(String attributeId)
    {
        String[] row = getAttributeRow("select DATATABLE, RESID_COL, VALUE_COL, COLTIME_COL, ARCHIVEDDATA_TABLENAME, ATTID_COL, EXPRESSION from AM_ATTRIBUTES_EXT where ATTRIBUTEID=?", attributeId);//No I18N
        if (row != null)
        {
            row[5] = row[5] == null ? "-1" : row[5];
            row[6] = row[6] == null ? "" : row[6];
        }
        return row;
    }

    private static String[] getAttributeRow(String query, String attributeId)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement(query);
            ps.setLong(1, Long.parseLong(attributeId));
            rs = ps.executeQuery();
            if (!rs.next())
            {
                return null;
            }
            String[] row = new String[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++)
            {
                row[i] = rs.getString(i + 1);
            }
            return row;
        }
        catch (SQLException | NumberFormatException e)
        {
            AMLog.debug("DBUtil.getAttributeRow " + attributeId + ": " + e.getMessage());//No I18N
            return null;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /** The parent monitor of a child monitor (AM_PARENTCHILDMAPPER), -1 when it has none. */
    public static int getParentIdForChildMo(int childId)
    {
        String id = getSingleValue("select PARENTID from AM_PARENTCHILDMAPPER where CHILDID=?", (long) childId);//No I18N
        return id == null ? -1 : Integer.parseInt(id);
    }
    public static boolean isInsertQueriesInserted = false;
    private static final Map<String, String> serverConfigCache = new HashMap<String, String>();
    private static final Map<String, Set<String>> attributeCache = new HashMap<String, Set<String>>();
    private static final Map<String, String> userIds = new HashMap<String, String>();
    private static final List<String> orderedTabIds = new ArrayList<String>();
    private static final List<String> resourceTypes = new ArrayList<String>();

    public static void insertOrUpdateServerConfigValue(String name, String value)
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_SERVERCONFIG (NAME, VALUE) values (?, ?) on conflict (NAME) do update set VALUE=excluded.VALUE");//No I18N
            ps.setString(1, name);
            ps.setString(2, value);
            ps.executeUpdate();
            synchronized (serverConfigCache)
            {
                serverConfigCache.put(name, value);
            }
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.insertOrUpdateServerConfigValue " + name + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    public static void loadAllServerConfigsToCache()
    {
        synchronized (serverConfigCache)
        {
            serverConfigCache.clear();
            for (ArrayList row : getRows("select NAME, VALUE from AM_SERVERCONFIG"))//No I18N
            {
                serverConfigCache.put((String) row.get(0), (String) row.get(1));
            }
        }
    }

    /** The ids (of those given) of the attributes whose reports are enabled. */
    public static ArrayList<String> getReportEnabledAttributes(ArrayList<Integer> ids)
    {
        ArrayList<String> enabled = new ArrayList<String>();
        for (ArrayList row : getRowsWithParams("select ATTRIBUTEID from AM_ATTRIBUTES_EXT where REPORTS_ENABLED=1 and ATTRIBUTEID" + com.adventnet.appmanager.db.DBQueryUtil.getInPreparedStmt(ids.size()), ids.toArray()))//No I18N
        {
            enabled.add((String) row.get(0));
        }
        return enabled;
    }

    /** attribute id -> its any-condition value in AM_RCARULESMAPPER, for those of the given ids that have one. */
    public static Properties getAnyConditionValueForAttributes(ArrayList<Integer> ids)
    {
        Properties p = new Properties();
        for (ArrayList row : getRowsWithParams("select ATTRIBUTE, ANYCONDITIONVALUE from AM_RCARULESMAPPER where ANYCONDITIONVALUE is not null and ATTRIBUTE" + com.adventnet.appmanager.db.DBQueryUtil.getInPreparedStmt(ids.size()), ids.toArray()))//No I18N
        {
            p.setProperty((String) row.get(0), (String) row.get(1));
        }
        return p;
    }

    private static void cacheAttributes(String name, String where)
    {
        Set<String> ids = new HashSet<String>();
        for (ArrayList row : getRows("select ATTRIBUTEID from AM_ATTRIBUTES where " + where))//No I18N
        {
            ids.add((String) row.get(0));
        }
        synchronized (attributeCache)
        {
            attributeCache.put(name, ids);
        }
    }

    public static void loadQueryMOnitorAttributes() { cacheAttributes("QueryMonitor", "RESOURCETYPE='QueryMonitor'"); }//No I18N
    public static void loadWindowsAttributes() { cacheAttributes("Windows", "RESOURCETYPE like 'Windows%'"); }//No I18N
    public static void loadtype1Attributes() { cacheAttributes("type1", "TYPE=1"); }//No I18N
    public static void loadtype3Attributes() { cacheAttributes("type3", "TYPE=3"); }//No I18N
    public static void loadtype4Attributes() { cacheAttributes("type4", "TYPE=4"); }//No I18N
    public static void loadConfigurationDetails() { cacheAttributes("config", "TYPE=2"); }//No I18N

    /** The database components whose collection is turned off. */
    public static void loadDisableDBIds() { cacheDisabled("disabledDB", "COMPONENTNAME<>'JOBS'"); }//No I18N

    /** The job components whose collection is turned off. */
    public static void loadDisableJobIds() { cacheDisabled("disabledJobs", "COMPONENTNAME='JOBS'"); }//No I18N

    private static void cacheDisabled(String name, String where)
    {
        Set<String> ids = new HashSet<String>();
        for (ArrayList row : getRows("select MONITORTYPE, COMPONENTNAME from AM_GLOBAL_DISABLECOLLECTION where status='0' and " + where))//No I18N
        {
            ids.add(row.get(0) + "#" + row.get(1));
        }
        synchronized (attributeCache)
        {
            attributeCache.put(name, ids);
        }
    }

    /** Caches user name -> user id. */
    public static void getUserIdForUserName()
    {
        synchronized (userIds)
        {
            userIds.clear();
            for (ArrayList row : getRows("select USERNAME, USERID from AM_UserPasswordTable"))//No I18N
            {
                userIds.put((String) row.get(0), (String) row.get(1));
            }
        }
    }

    /** The tabs' order (AM_GLOBALCONFIG am.tabs.order, ids joined by commas). */
    public static void cacheOrderedTabIdList()
    {
        String order = getGlobalConfigValue("am.tabs.order");//No I18N
        synchronized (orderedTabIds)
        {
            orderedTabIds.clear();
            if (order != null)
            {
                for (String id : order.split(","))
                {
                    orderedTabIds.add(id.trim());
                }
            }
        }
    }

    public static void loadresourceTypeList()
    {
        synchronized (resourceTypes)
        {
            resourceTypes.clear();
            for (ArrayList row : getRows("select RESOURCETYPE from AM_ManagedResourceType order by RESOURCETYPEID"))//No I18N
            {
                resourceTypes.add((String) row.get(0));
            }
        }
    }

    /** MySQL and MSSQL keep a password key row in DBPOLL; PostgreSQL has none to update. */
    public static void updatePwdKey()
    {
        AMLog.debug("DBUtil.updatePwdKey: nothing to update on this database");//No I18N
    }

    /** Registers this host as the local end-user-monitoring agent (AM_GLOBALCONFIG am.localagent.name) once. */
    public static void insertLocalAgentinDB() throws Exception
    {
        if (!hasGlobalConfigValue("am.localagent.name"))//No I18N
        {
            insertIntoGlobalConfig("am.localagent.name", java.net.InetAddress.getLocalHost().getHostName());//No I18N
        }
    }

    /** Monitor type to its AMCREATED flag ("YES" for the types the product itself made). */
    public static java.util.HashMap<String, String> getAmcreatedMap()
    {
        java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
        for (ArrayList row : getRows("select RESOURCETYPE, AMCREATED from AM_ManagedResourceType"))//No I18N
        {
            map.put((String) row.get(0), String.valueOf(row.get(1)));
        }
        return map;
    }

    /** The archive tables named by the attribute settings (AM_ATTRIBUTES_EXT.ARCHIVEDDATA_TABLENAME). */
    public static ArrayList getAllArchiveTableNames()
    {
        ArrayList<String> tables = new ArrayList<String>();
        for (ArrayList row : getRows("select distinct ARCHIVEDDATA_TABLENAME from AM_ATTRIBUTES_EXT where ARCHIVEDDATA_TABLENAME is not null order by 1"))//No I18N
        {
            tables.add((String) row.get(0));
        }
        return tables;
    }

    /** The query's statement with its ? placeholders set to params in order. */
    public static PreparedStatement getPreparedStatement(String query, Object... params) throws SQLException
    {
        PreparedStatement ps = AMConnectionPool.getPreparedStatement(query);
        for (int i = 0; i < params.length; i++)
        {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** Runs the update with its ? placeholders set to params in order; the number of rows it changed. */
    public static int executeUpdate(String query, Object... params) throws SQLException
    {
        PreparedStatement ps = getPreparedStatement(query, params);
        try
        {
            return AMConnectionPool.executeUpdateStmt(ps);
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /** First-column values of the query, its ? bound to params in order. */
    private static java.util.Vector<String> values(String query, Object... params) throws SQLException
    {
        java.util.Vector<String> values = new java.util.Vector<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = getPreparedStatement(query, params);
            rs = ps.executeQuery();
            while (rs.next())
            {
                values.add(rs.getString(1));
            }
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return values;
    }

    /** The same, empty when the query fails. */
    public static java.util.Vector<String> valuesOrEmpty(String query, Object... params)
    {
        try
        {
            return values(query, params);
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil " + query + ": " + e.getMessage());//No I18N
            return new java.util.Vector<String>();
        }
    }

    /** Adds the monitors of the given type under the group and its subgroups (once each). */
    public static void getAllChildsinTree(java.util.Vector<Integer> monitors, int groupId, String resourceType)
    {
        for (String child : valuesOrEmpty("select CHILDID from AM_PARENTCHILDMAPPER where PARENTID=? order by CHILDID", (long) groupId))//No I18N
        {
            int id = Integer.parseInt(child);
            if (!valuesOrEmpty("select HAID from AM_HOLISTICAPPLICATION where HAID=?", (long) id).isEmpty())//No I18N
            {
                if (id != groupId)
                {
                    getAllChildsinTree(monitors, id, resourceType);
                }
            }
            else if (resourceType.equals(getResourceType(child)) && !monitors.contains(id))
            {
                monitors.add(id);
            }
        }
    }

    public static java.util.Vector<String> getResIdsOfGivenResTypes(String resourceType)
    {
        return valuesOrEmpty("select RESOURCEID from AM_ManagedObject where TYPE=? order by RESOURCEID", resourceType);//No I18N
    }

    /** The child resources of the resource that are of the given type. */
    public static java.util.Vector<String> getChildMonitorsMatchingType(String resourceId, String resourceType)
    {
        return valuesOrEmpty("select pc.CHILDID from AM_PARENTCHILDMAPPER pc, AM_ManagedObject mo where pc.PARENTID=? and mo.RESOURCEID=pc.CHILDID and mo.TYPE=? order by 1", Long.parseLong(resourceId), resourceType);//No I18N
    }

    /** The resource's type (AM_ManagedObject.TYPE), null when unknown. */
    public static String getResourceType(String resourceId)
    {
        java.util.Vector<String> types = valuesOrEmpty("select TYPE from AM_ManagedObject where RESOURCEID=?", Long.parseLong(resourceId.trim()));//No I18N
        return types.isEmpty() ? null : types.get(0);
    }

    public static ArrayList<String> getChildIdsFromParentChildMapper(int resourceId) throws SQLException
    {
        return new ArrayList<String>(values("select CHILDID from AM_PARENTCHILDMAPPER where PARENTID=? order by CHILDID", (long) resourceId));//No I18N
    }

    /** The children of all the given resources. */
    public static java.util.Vector getChildMonitors(java.util.Vector parentIds)
    {
        java.util.Vector<String> children = new java.util.Vector<String>();
        for (Object parent : parentIds)
        {
            children.addAll(valuesOrEmpty("select CHILDID from AM_PARENTCHILDMAPPER where PARENTID=? order by CHILDID", Long.parseLong(String.valueOf(parent))));//No I18N
        }
        return children;
    }

    /** The name of a threshold profile (AM_THRESHOLDCONFIG), null when none. */
    public static String returnThresholdName(long thresholdId)
    {
        java.util.Vector<String> names = valuesOrEmpty("select NAME from AM_THRESHOLDCONFIG where ID=?", thresholdId);//No I18N
        return names.isEmpty() ? null : names.get(0);
    }

    /** The ids of the monitors (AM_ManagedObject) of the given types; owner is not used to narrow them. */
    public static Long[] getResourceIdForType(String[] types, String owner)
    {
        ArrayList<Long> ids = new ArrayList<Long>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select RESOURCEID from AM_ManagedObject where TYPE = any (?) order by RESOURCEID");//No I18N
            ps.setArray(1, AMConnectionPool.getConnection().createArrayOf("varchar", types));//No I18N
            rs = ps.executeQuery();
            while (rs.next())
            {
                ids.add(rs.getLong(1));
            }
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.getResourceIdForType: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return ids.toArray(new Long[0]);
    }

    /** The resource ids of monitors of any of the given types. */
    public static java.util.Vector<String> getResIdsOfGivenResTypes(ArrayList<String> resourceTypes)
    {
        java.util.Vector<String> ids = new java.util.Vector<String>();
        for (String type : resourceTypes)
        {
            ids.addAll(getResIdsOfGivenResTypes(type));
        }
        return ids;
    }

    /** Every row of the query with its ? placeholders set to the values, each row a list of column values as strings. */
    public static ArrayList<ArrayList> getRowsWithParams(String query, Object... params)
    {
        ArrayList<ArrayList> rows = new ArrayList<ArrayList>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = getPreparedStatement(query, params);
            rs = ps.executeQuery();
            addRows(rs, rows);
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.getRowsWithParams " + query + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return rows;
    }

    /** The product's help page, named in messages that send the user to the documentation. */
    public static String getHelpLink()
    {
        String link = getServerConfigValue("am.help.link");//No I18N
        return link == null ? "/help/index.html" : link;//No I18N
    }

    /** The latest configuration value of the attribute for the resource (AM_CONFIGURATION_INFO), "" when none. */
    public static String getConfigurationDetails(String resourceId, String attributeId)
    {
        try
        {
            String value = getSingleValue("select CONFVALUE from AM_CONFIGURATION_INFO where RESOURCEID=? and ATTRIBUTEID=? and LATEST=1", Long.parseLong(resourceId.trim()), Integer.parseInt(attributeId.trim()));//No I18N
            return value == null ? "" : value;
        }
        catch (Exception e)
        {
            AMLog.debug("DBUtil.getConfigurationDetails " + resourceId + " " + attributeId + ": " + e.getMessage());//No I18N
            return "";
        }
    }

    /**
     * Stores each attribute's value as the resource's latest configuration value (the earlier one stays as history);
     * with onlyIfChanged, a value equal to the latest one is not written again. Returns false when a write failed.
     */
    public static boolean insertConfigurationDetails(Map<Integer, String> attIdToValue, int resourceId, long time, boolean onlyIfChanged)
    {
        boolean written = true;
        for (Map.Entry<Integer, String> entry : attIdToValue.entrySet())
        {
            if (onlyIfChanged && getConfigurationDetails(String.valueOf(resourceId), String.valueOf(entry.getKey())).equals(entry.getValue()))
            {
                continue;
            }
            PreparedStatement ps = null;
            try
            {
                ps = AMConnectionPool.getPreparedStatement("update AM_CONFIGURATION_INFO set LATEST=0 where RESOURCEID=? and ATTRIBUTEID=?");//No I18N
                ps.setLong(1, resourceId);
                ps.setInt(2, entry.getKey());
                ps.executeUpdate();
                AMConnectionPool.closePreparedStatement(ps);
                ps = AMConnectionPool.getPreparedStatement("insert into AM_CONFIGURATION_INFO (RESOURCEID, ATTRIBUTEID, CONFVALUE, COLLECTIONTIME, LATEST) values (?,?,?,?,1)");//No I18N
                ps.setLong(1, resourceId);
                ps.setInt(2, entry.getKey());
                ps.setString(3, entry.getValue());
                ps.setLong(4, time);
                ps.executeUpdate();
            }
            catch (SQLException e)
            {
                AMLog.debug("DBUtil.insertConfigurationDetails " + resourceId + " " + entry.getKey() + ": " + e.getMessage());//No I18N
                written = false;
            }
            finally
            {
                AMConnectionPool.closePreparedStatement(ps);
            }
        }
        return written;
    }

    /** The display names of the comma-separated resource ids, joined by ", " (or by new lines when not commaSeparated). */
    public static String getDisplaynameforResourceID(String resourceIds, boolean commaSeparated)
    {
        List<String> names = new ArrayList<String>();
        for (String id : resourceIds.split(","))
        {
            if (!id.trim().isEmpty())
            {
                names.add(getDisplaynameforResourceID(id));
            }
        }
        return String.join(commaSeparated ? ", " : "\n", names);//No I18N
    }

    /** Adds the ids of every resource under the resource (its whole sub-tree in AM_PARENTCHILDMAPPER) to out. */
    public static void getChildIDs(java.util.Vector out, String resourceId)
    {
        for (String child : valuesOrEmpty("select CHILDID from AM_PARENTCHILDMAPPER where PARENTID=? order by CHILDID", Long.parseLong(resourceId)))//No I18N
        {
            if (!out.contains(child))
            {
                out.add(child);
                getChildIDs(out, child);
            }
        }
    }

    /** The id of the resource of the type with the resource name, null when there is none. */
    public static String getResourceIdForResourceNameAndType(String resourceName, String type)
    {
        java.util.Vector<String> ids = valuesOrEmpty("select RESOURCEID from AM_ManagedObject where RESOURCENAME=? and TYPE=? order by RESOURCEID", resourceName, type);//No I18N
        return ids.isEmpty() ? null : ids.get(0);
    }
}
