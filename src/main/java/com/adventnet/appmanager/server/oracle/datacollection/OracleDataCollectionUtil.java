package com.adventnet.appmanager.server.oracle.datacollection;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;

/**
 * The Oracle collector's settings: which query groups are on for a monitor (its data-collection components), which
 * groups are table sections of the poll output and their column order, and the data types of the tables it fills.
 */
public class OracleDataCollectionUtil
{
    /** Query groups written as "&lt;--table G starts--&gt;" sections of the output. */
    public List<String> confTablesList = Arrays.asList("OracleAlertLogList", "OracleUsers", "OracleProcess", "OracleInvalidObjects", "OracleInvalidIndexes", "OracleRedoLogGroups", "OracleRedoLogMembers", "OracleScheduledJobs", "OracleRecoveryAreaUsage", "OracleRecoveryAreaUsage12", "BLOCKEDSESSIONS");//No I18N
    /** Groups that are table sections for a PDB monitor only (none besides the common ones). */
    public List<String> confTablesListSpecificToPDB = new ArrayList<String>();

    /** Column order of each table section: the column names of the group's queries in conf/application/Oracle.xml. */
    private static final Map<String, String[]> columnOrder = new HashMap<String, String[]>();

    /** The data-collection component that switches each query group (a group not listed is its own component). */
    private static final Map<String, String> groupComponents = new HashMap<String, String>();

    static
    {
        columnOrder.put("TableSpace", new String[] {"tableSpaceName", "status", "contents", "allocatedbytes", "usedBytes", "freeBytes", "allocatedBlocks", "freeBlocks"});//No I18N
        columnOrder.put("OracleAlertLogList", new String[] {"RECORD_ID", "ORIGINATING_TIMESTAMP", "MESSAGE_LEVEL", "MESSAGE_TEXT"});//No I18N
        columnOrder.put("OracleUsers", new String[] {"USERNAME", "ACCOUNT_STATUS", "EXPIRY_DATE", "DAYSTOEXPIRY", "DEFAULT_TABLESPACE"});//No I18N
        columnOrder.put("OracleProcess", new String[] {"PID", "SPID", "PROGRAM", "PGA_USED_MB", "PGA_ALLOC_MB"});//No I18N
        columnOrder.put("OracleInvalidObjects", new String[] {"OWNER", "OBJECT_NAME", "OBJECT_TYPE", "STATUS"});//No I18N
        columnOrder.put("OracleInvalidIndexes", new String[] {"OWNER", "INDEX_NAME", "TABLE_NAME", "STATUS"});//No I18N
        columnOrder.put("OracleRedoLogGroups", new String[] {"GROUPNO", "THREAD", "SEQUENCE", "SIZEMB", "MEMBERS", "ARCHIVED", "STATUS"});//No I18N
        columnOrder.put("OracleRedoLogMembers", new String[] {"GROUPNO", "MEMBER", "STATUS", "TYPE"});//No I18N
        columnOrder.put("OracleScheduledJobs", new String[] {"OWNER", "JOB_NAME", "ENABLED", "STATE", "LAST_START_DATE", "NEXT_RUN_DATE"});//No I18N
        columnOrder.put("OracleRecoveryAreaUsage", new String[] {"FILE_TYPE", "PERCENT_SPACE_USED", "PERCENT_SPACE_RECLAIMABLE", "NUMBER_OF_FILES"});//No I18N
        columnOrder.put("OracleRecoveryAreaUsage12", new String[] {"FILE_TYPE", "PERCENT_SPACE_USED", "PERCENT_SPACE_RECLAIMABLE", "NUMBER_OF_FILES", "CON_ID"});//No I18N
        columnOrder.put("BLOCKEDSESSIONS", new String[] {"WAITING_SESSION", "HOLDING_SESSION", "USERNAME", "SECONDS_IN_WAIT"});//No I18N
        groupComponents.put("TABLESPACESTATUS", "TableSpaceDetailsAndStatus");//No I18N
        groupComponents.put("TABLESPACESTATUSWITHOUTAUTOEXTENSION", "TableSpaceDetailsAndStatus");//No I18N
        groupComponents.put("DBABLOCKERS", "LOCKANDWAITS");//No I18N
        groupComponents.put("DBAWAITERS", "LOCKANDWAITS");//No I18N
        groupComponents.put("LOCKSTATICS", "LOCKANDWAITS");//No I18N
        groupComponents.put("BLOCKEDSESSIONS", "LOCKANDWAITS");//No I18N
    }

    /** The columns of the product table in table order, upper-case name to upper-case type name. */
    public void getcolNameVsTypes(String dataTable, LinkedHashMap colVsTypes)
    {
        ResultSet rs = null;
        try
        {
            rs = AMConnectionPool.executeQueryStmt("select * from " + dataTable + " where 1=0");//No I18N
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                colVsTypes.put(md.getColumnLabel(i).toUpperCase(), md.getColumnTypeName(i).toUpperCase());
            }
        }
        catch (Exception e)
        {
            AMLog.fatal("OracleDataCollectionUtil: columns of " + dataTable + " not read", e);//No I18N
        }
        finally
        {
            AMConnectionPool.closeStatement(rs);
        }
    }

    /** True unless the monitor's data-collection components switch the group's component off. */
    public boolean collectDataNow(Properties dcComponents, String group)
    {
        String component = groupComponents.containsKey(group) ? groupComponents.get(group) : group;
        return dcComponents == null || !Boolean.FALSE.equals(dcComponents.get(component));
    }

    /** As collectDataNow, with a PDB monitor's tablespace component. */
    public boolean collectDataNowForPDB(Properties dcComponents, String group)
    {
        if (group.startsWith("TABLESPACESTATUS"))//No I18N
        {
            return dcComponents == null || !Boolean.FALSE.equals(dcComponents.get("OraclePDBTableSpaceDetailsAndStatus"));//No I18N
        }
        return collectDataNow(dcComponents, group);
    }

    /**
     * The highest alert-log RECORD_ID the resource's polls before collectiontime returned (kept with its latest data),
     * 0 when none.
     */
    public int getMaxRecordID(int resourceId, String monitorType, long collectiontime)
    {
        try
        {
            String max = DBUtil.getSingleValue("select max(cast(VALUE as bigint)) from AM_CUSTOMDC_LATESTDATA where RESOURCEID=? and TABLENAME='OracleAlertLogList' and ATTRIBUTE='RECORD_ID' and COLLECTIONTIME<?", (long) resourceId, collectiontime);//No I18N
            return max == null ? 0 : Integer.parseInt(max);
        }
        catch (Exception e)
        {
            AMLog.debug("OracleDataCollectionUtil.getMaxRecordID " + resourceId + ": " + e.getMessage());//No I18N
            return 0;
        }
    }

    /**
     * True when the component's collection is switched off for every monitor of the type (global setting
     * "&lt;monitorType&gt;.&lt;component&gt;.disabled").
     */
    public boolean getGlobalDisableDataCollection(String monitorType, String component)
    {
        return DBUtil.getGlobalConfigValueasBoolean(monitorType + "." + component + ".disabled");//No I18N
    }

    /** Each row as NAME=VALUE when it has a NAME column, else each of its columns as name=value. */
    public void getNameVsValues(Vector queryOutput, StringBuffer out, String delimiter)
    {
        for (int j = 0; j < queryOutput.size(); j++)
        {
            for (Object row : (Vector) queryOutput.elementAt(j))
            {
                Properties props = (Properties) row;
                if (props.getProperty("NAME") != null)//No I18N
                {
                    out.append(props.getProperty("NAME").trim()).append(delimiter).append(props.getProperty("VALUE", "").trim()).append("\n");//No I18N
                    continue;
                }
                for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
                {
                    String name = (String) e.nextElement();
                    out.append(name).append(delimiter).append(props.getProperty(name).trim()).append("\n");
                }
            }
        }
    }

    public ArrayList getColumnOrder(String group)
    {
        String[] columns = columnOrder.get(group);
        return columns == null ? new ArrayList() : new ArrayList(Arrays.asList(columns));
    }

    /** A PDB monitor's sections have the same columns. */
    public ArrayList getColumnOrderForPDBMonitor(String group)
    {
        return getColumnOrder(group);
    }
}
