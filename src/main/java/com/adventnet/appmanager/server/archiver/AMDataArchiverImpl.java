/*
 * Summarises raw monitoring data into min, max, sum and count rows, and rolls health and summary
 * rows up from hourly (DURATION 1) to daily (2) and monthly (3). archiveData drives each pass: it
 * queues the DailyReportGenerator and MonthlyReportGenerator tasks, asks getTimeStamps for each
 * raw table's window, and calls the archive methods, most of which insert summaries stamped with
 * the window end and record that end through insertLastArchivedTime so the next window starts
 * there. Static state is shared between passes: minMaxTime caches windows for one pass,
 * customArchivedList carries tables handled by archiveCustomTypes into the later config loop, and
 * customArchiving maps custom types to archive tables. getAllDetailsForArcheving must fill
 * getValuesForAcheving before getConfigRows reads it, and lastArchivedTime is seeded at class
 * load, refreshed after each pass and persisted by shutDown.
 */
package com.adventnet.appmanager.server.archiver;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.dbcache.ConfMonitorConfiguration;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.confmonitor.ConfMonitorUtil;
import com.adventnet.appmanager.server.datacorrection.AMDataCorrectionUtil;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.APMInsightReportsUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.calvodex.appmanager.pgdump.AMPgsqlDumpUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class AMDataArchiverImpl implements DataArchiver{
    /**
     * Set when archiveData queues a DailyReportGenerator and cleared at the start of that task's
     * run, so archiveData queues a new daily task only after the pending one has started.
     */
    private boolean scheduleForDailyReport = false;
    private boolean scheduleForWeeklyReport = false;
    /**
     * Set by archiveData and WeeklyReportGenerator after they queue a MonthlyReportGenerator, and
     * cleared when that generator's run begins, so no second monthly task is queued while one is
     * waiting.
     */
    private boolean scheduleForMonthlyReport = false;
    /**
     * Seeded from AM_MO_DowntimeData in the static block, overwritten by calculateLastArchivedTime
     * with the newest Event TTIME, and written to AM_GLOBALCONFIG by shutDown; between those
     * points it lives only in memory.
     */
    private static long lastArchivedTime = 0;

    /**
     * Makes shutDown try an update before inserting; only the static block sets it.
     */
    private static boolean update = false;
    /**
     * Maps each key dataTable#archiveTable#valueColumn#residColumn to a comma-separated list of
     * attribute ids; archiveData rebuilds it every pass, before getConfigRows reads it.
     */
    public static Map getValuesForAcheving = null;
    /**
     * One Properties object per key of getValuesForAcheving, holding tableName, archiveDataTable,
     * attributeColumnName, resourceColumnName and attributeID; archiveData walks it in list order.
     */
    public static List config = null;
    /**
     * Maps a custom monitor type, or type#tableName from getKeyforCustom, to the archive table its
     * data goes to; loadCustomArchiving replaces the whole table on each load.
     */
    public static Hashtable customArchiving = null;
    /**
     * Archive tables filled by archiveCustomTypes in the current pass, apart from
     * AM_RESPONSETIME_MinMaxAvgData; archiveDataFromGivenConfig returns early for these so the
     * config loop does not insert a second summary for the same window.
     */
    private static List<String> customArchivedList = null;
    /**
     * Per-type flag read by archiveCustomTypes: a type mapped to YES is skipped once the
     * CONFTABLEMIGRATION global setting is true.
     */
    private static HashMap<String, String> amcreatedMap = new HashMap<String, String>();

    /**
     * Cache of the three-argument getTimeStamps result keyed by the checked raw table name;
     * archiveData clears it at the start of each pass, and within a pass a second lookup of the
     * same table returns the first window even when the attribute or key differ.
     */
    private static HashMap<String, long[]> minMaxTime = new HashMap<String, long[]>();

    static {
        // Runs once at class load: loads the type flags and the custom archive mapping, then seeds
        // lastArchivedTime from the newest downtime or uptime.
        ResultSet set = null;
        try{
            amcreatedMap = DBUtil.getAmcreatedMap();
            loadCustomArchiving();
            AMConnectionPool.getInstance();
            // An aggregate without GROUP BY returns exactly one row even on an empty table, so the
            // branch below runs whenever the query succeeds, with both maxima read as 0 when the
            // table has no rows.
            set= AMConnectionPool.executeQueryStmt("select max(DOWNTIME) as DOWN , max(UPTIME) as UP  from AM_MO_DowntimeData");
            if(set.next())
            {
                // Takes the later of the two maxima; DOWN 1500 and UP 1200 give 1500, and a tie
                // takes DOWN.
                if(set.getLong("DOWN") >= set.getLong("UP"))
                {
                    lastArchivedTime = set.getLong("DOWN");	
                }
                else
                {
                    lastArchivedTime = set.getLong("UP");		
                }
                // When this flag is set, shutDown updates the AM_GLOBALCONFIG row, or inserts it
                // when there is none; otherwise it inserts one.
                update = true;
            }
        }
        catch(Exception exp)
        {
            // On failure lastArchivedTime stays 0 and update stays false, so shutDown will insert
            // rather than update.
            AMLog.fatal("DataArchiver : Cannot the load lastArchivedTime "+exp);
            exp.printStackTrace();
        }
        try{
            // Closed outside the first try so the result set is released even when reading it
            // failed; closeResultSet ignores null.
            closeResultSet(set);
        }catch(Exception e){}
    }//end static block

    /**
     * Rebuilds customArchiving from AM_Custom_Archival_Mapping, taking column 1 as the key and
     * column 2 as the archive table; the fresh Hashtable is assigned before the query, so a failed
     * query leaves an empty map rather than the previous one.
     */
    public static void loadCustomArchiving()
    {
        AMConnectionPool.getInstance();
        String qry = "select * from AM_Custom_Archival_Mapping";
        customArchiving = new Hashtable();
        try{
            ResultSet rs = AMConnectionPool.executeQueryStmt(qry);
            while(rs.next())
            {
                // Hashtable rejects null keys and values, so a row with a null column throws here
                // and the catch ends the load, keeping only the rows read before it.
                customArchiving.put(rs.getString(1),rs.getString(2));
            }
            closeResultSet(rs);
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Builds the customArchiving key for a type's tabular table: ('T', null) or ('T', '') give
     * 'T', and ('T', 'Disks') gives 'T#Disks'.
     */
    public static String getKeyforCustom(String monName,String tableName)
    {
        if(tableName == null || tableName.equals(""))
        {
            return  monName;
        }
        else
        {
            return monName + "#" + tableName;
        }
    }

    /**
     * Reads the LASTARCHIVEDTIME stored by insertLastArchivedTime for a key; returns 0 for a null
     * key, a missing row or an error, which getTimeStamps reads as nothing stored and answers by
     * querying the summary tables instead.
     */
    public long getMaximumArchivedTime(String key)
    {
        ResultSet rs = null;
        PreparedStatement ps =null;
        long archivedtime = 0;

        try
        {
            if(key != null){
                String maxQuery = "select LASTARCHIVEDTIME  as ARCHIVEDTIME from AM_ATTRIBUTES_ARCHIVEDTIME_MAPPING"
                        + " where NAME=?";

                ps = AMConnectionPool.getPreparedStatement(maxQuery);
                ps.setString(1, key);
                rs = AMConnectionPool.executeQuery(ps);
                if(rs.next()){
                    archivedtime = rs.getLong("ARCHIVEDTIME");
                }
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            AMConnectionPool.closeResultSet(rs);
            AMConnectionPool.closePreparedStatement(ps);
        }
        return archivedtime;
    }

    /**
     * For each custom monitor type that is not skipped, summarises its scalar table
     * AM_Script_Numeric_Data_<typeid> into the type's mapped archive table, then each of its
     * tabular tables that has a mapping from AM_SCRIPT_TABULAR_NUMERIC_DATA_<typeid>. It must run
     * before the config loop in archiveData, which relies on customArchivedList.
     */
    public void archiveCustomTypes()
    {
        try
        {
            // Only a default; each type overwrites startTime and endTime before archiving.
            long[] timestamps =  getTimeStamps("AM_Script_Numeric_Data", "SCRIPT", null);
            // A new list on each call, so only archive tables handled in this pass are excluded
            // from the later config loop.
            customArchivedList = new ArrayList<String>();
            long startTime = timestamps[0];
            long endTime	= timestamps[1];
            Hashtable ht = Constants.getCustomMonitors();
            ArrayList nonConftypeIdList = getNonConfMonitors();
            Enumeration en = ht.keys();
            // Reloaded on each pass so mapping rows added while the server runs take effect.
            loadCustomArchiving();
            while(en.hasMoreElements())
            {
                String type = (String)en.nextElement();
                String typeid = Constants.getTypeId(type);
                // getNonConfMonitors returns type ids as strings, matching the String from
                // Constants.getTypeId.
                if(nonConftypeIdList.contains(typeid)) continue;
                if(type != null && amcreatedMap.get(type).equals("YES") && DBUtil.getGlobalConfigValueasBoolean("CONFTABLEMIGRATION")) continue;
                Properties p = (Properties)ht.get(type);
                AMLog.debug("Archieving Conf type::"+type);
                ArrayList tablelists = new ArrayList();
                ArrayList tableids = new ArrayList();
                //Load the script's tables
                try{
                    // TABLENAME and TABLEID arrive in the same row, so index i of tablelists and
                    // tableids refers to the same table below.
                    String qry = "select TABLENAME,TABLEID from AM_SCRIPT_TABLES WHERE SCRIPTID="+typeid;
                    AMConnectionPool.getInstance();
                    ResultSet rs = AMConnectionPool.executeQueryStmt(qry);
                    while(rs.next())
                    {
                        tablelists.add(rs.getString(1));
                        tableids.add(String.valueOf(rs.getLong(2)));
                    }
                    closeResultSet(rs);
                }
                catch(Exception exc)
                {
                    exc.printStackTrace();
                }
                // A type with no Properties entry archives nothing, neither scalar nor tabular.
                if(p != null)
                {
                    String attributeid = p.getProperty("ResponseTime");
                    String rawTableName = "AM_Script_Numeric_Data_"+typeid;
                    // The four-argument lookup is not cached and takes its start from the type's
                    // response-time archive table; it serves as the window when the type has no
                    // reportable attributes.
                    timestamps =  getTimeStamps(rawTableName, "ResponseTime", "",attributeid);
                    startTime = timestamps[0];
                    endTime	= timestamps[1];
                    // May be null when the type has no mapping; archivescalarData then only logs
                    // and stores no time.
                    String archiveTable = (String)customArchiving.get(type);
                    try
                    {
                        // Attributes of this type flagged for reports, with their value and
                        // resource-id columns.
                        String qry = "SELECT ext.ATTRIBUTEID,ext.ATTRIBUTE_SHORTNAME,ext.VALUE_COL,ext.RESID_COL from AM_ATTRIBUTES_EXT as ext, AM_Script_Resource_Attributes_Mapper sram WHERE sram.RESOURCEID=" + typeid +" AND sram.REPORTS='1' and ext.ATTRIBUTEID=sram.ATTRIBUTEID";
                        ArrayList<ArrayList> attInfo = DBUtil.getRows(qry);
                        if(attInfo.size()>0){
                            String tableKey = "AM_MinMaxAvgData";
                            StringBuffer attBuff = new StringBuffer();
                            for(int j=0;j<attInfo.size();j++)
                            {
                                attBuff.append( (String)attInfo.get(j).get(0) );
                                if(j!=attInfo.size()-1){
                                    attBuff.append(",");
                                }
                                String valCol =  (String)attInfo.get(j).get(2);
                                String resIdCol = (String)attInfo.get(j).get(3);
                                // Overwritten on each row, so the key keeps the last row's value
                                // and resource-id columns; its second #-part, the archive table,
                                // is what getTimeStamps uses.
                                tableKey = "custom_"+rawTableName+"#"+archiveTable+"#"+valCol+"#"+resIdCol;
                            }
                            if(attBuff != null && attBuff.length()>0){
                                // With ids 10 and 11 the list is '10,11'; getTimeStamps then reads
                                // the time stored under 'custom_' plus the archive table, the same
                                // key archivescalarData writes, and falls back to max ARCHIVEDTIME
                                // in that table for these ids.
                                timestamps =  getTimeStamps(rawTableName, attBuff.toString(), tableKey);
                                startTime = timestamps[0];
                                endTime   = timestamps[1];
                            }
                        }
                    }
                    catch(Exception exc)
                    {
                        exc.printStackTrace();
                    }
                    // Summarises the scalar rows of this window into archiveTable and records the
                    // window end under custom_<archiveTable>.
                    archivescalarData(startTime,endTime,rawTableName,archiveTable);

                    // The response-time table stays off the list so config rows whose archive
                    // table is the response-time table are still archived by
                    // archiveDataFromGivenConfig.
                    if(archiveTable != null && !archiveTable.equals("AM_RESPONSETIME_MinMaxAvgData"))customArchivedList.add(archiveTable);
                    //Archieve Tabular attribute.
                    rawTableName = "AM_SCRIPT_TABULAR_NUMERIC_DATA_"+typeid;

                    //Archive for Tabular attributes.
                    timestamps =  getTimeStamps(rawTableName, "ResponseTime", "",attributeid);
                    // This tabular window serves any table below that has no reportable
                    // attributes; startTime and endTime are not reset per table, so such a table
                    // reuses whatever window the previous table ended with.
                    startTime = timestamps[0];
                    endTime	= timestamps[1];
                    // Walks the type's tables in query order; tables without a customArchiving
                    // entry for type#tableName are skipped.
                    for(int i=0;i<tableids.size();i++)
                    {
                        String tableid = (String)tableids.get(i);
                        String archive_key = getKeyforCustom(type,(String)tablelists.get(i));
                        archiveTable = (String)customArchiving.get(archive_key);
                        if(archiveTable != null)
                        {
                            try
                            {
                                // Attributes of this table's group with TYPE 0, with their value
                                // and resource-id columns.
                                String qry = "SELECT ext.ATTRIBUTEID,cam.ATTRIBUTENAME,ext.VALUE_COL,ext.RESID_COL from AM_ATTRIBUTES_EXT as ext, AM_CAM_DC_ATTRIBUTES cam,AM_SCRIPT_TABLES st WHERE st.SCRIPTID="+typeid+" AND st.TABLEID="+tableid+" AND cam.GROUPID=st.TABLEID AND cam.TYPE=0 and ext.ATTRIBUTEID=cam.ATTRIBUTEID";
                                ArrayList<ArrayList> attInfo = DBUtil.getRows(qry);
                                if(attInfo.size()>0){
                                    String tableKey = "AM_MinMaxAvgData";
                                    StringBuffer attBuff = new StringBuffer();
                                    for(int j=0;j<attInfo.size();j++)
                                    {
                                        attBuff.append( (String)attInfo.get(j).get(0) );
                                        if(j!=attInfo.size()-1){
                                            attBuff.append(",");
                                        }
                                        String valCol =  (String)attInfo.get(j).get(2);
                                        String resIdCol = (String)attInfo.get(j).get(3);
                                        tableKey = "custom_"+rawTableName+"#"+archiveTable+"#"+valCol+"#"+resIdCol;
                                    }
                                    if(attBuff!=null && attBuff.length() > 0){
                                        // The three-argument lookup caches by raw table name, and
                                        // every table of this type shares
                                        // AM_SCRIPT_TABULAR_NUMERIC_DATA_<typeid>, so after the
                                        // first table each later one in this pass gets the first
                                        // table's window.
                                        timestamps =  getTimeStamps(rawTableName, attBuff.toString(), tableKey);
                                        startTime = timestamps[0];
                                        endTime   = timestamps[1];
                                    }
                                }
                            }
                            catch(Exception exc)
                            {
                                exc.printStackTrace();
                            }
                            // archiveTabularData has no catch of its own, so an exception here
                            // reaches the outer catch and ends the loop over the remaining types.
                            archiveTabularData(startTime,endTime,rawTableName,archiveTable,tableid);
                            if(!archiveTable.equals("AM_RESPONSETIME_MinMaxAvgData"))customArchivedList.add(archiveTable);
                        }
                    }
                }
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Returns the typeid of the first AM_MONITOR_TYPES row named QueryMonitor as a string, or an
     * empty string when there is none or the query fails.
     */
    public String getBaseidForQM()
    {
        AMConnectionPool.getInstance();
        String id = "";
        try
        {
            String q1 = "select typeid from AM_MONITOR_TYPES where typename like 'QueryMonitor'";
            ResultSet rs = AMConnectionPool.executeQueryStmt(q1);
            if(rs.next())
            {
                id = rs.getString(1);
            }
            closeResultSet(rs);
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
        return id;
    }

    /**
     * Runs one archiving pass. It queues the daily and monthly rollup tasks when none is pending,
     * archives script, custom and other sources off the admin server, turns AM_ManagedObjectData
     * into hourly history rows, archives each config row, then corrects availability and refreshes
     * lastArchivedTime. Each source runs from its last archived time to a rounded end given by
     * getTimeStamps.
     */
    public void archiveData()
    {
        if ( !scheduleForDailyReport ) {
            // The task is queued on the Archiving scheduler and clears scheduleForDailyReport when
            // it runs.
            Date d = ArchiverUtil.getDailyReportGenerationDate(System.currentTimeMillis());
            Scheduler.getScheduler("Archiving").scheduleTask(new DailyReportGenerator(), d);
            AMLog.debug("Hourly data archiving into Daily Data is scheduled @ "+d);
            scheduleForDailyReport = true;
        }
        if ( !scheduleForMonthlyReport ) {
            Date d = null;
            // If monthly rows already exist, or every monitor was created after last month's end,
            // the task waits for the regular monthly date; otherwise it runs one second from now
            // so getMonthlyTimeStamp can backfill past months.
            if(isAlreadyArchived("3")){
                d =  ArchiverUtil.getMonthlyReportGenerationDate(System.currentTimeMillis());
            }else{
                d =  new Date(System.currentTimeMillis()+1000);
            }
            AMLog.debug("Monthly Archiving Scheduled @ "+d);
            Scheduler.getScheduler("Archiving").scheduleTask(new MonthlyReportGenerator(), d);
            AMLog.debug("Daily data archiving into Monthly Data is scheduled @ "+d);
            scheduleForMonthlyReport = true;
        }
        // Drops the windows cached by the previous pass before any getTimeStamps call, so this
        // pass sees the tables as they are now.
        minMaxTime.clear();
        minMaxTime = new HashMap<String, long[]>();
        long[] timestamps = null;
        long startTime	= 0;
        long endTime	= 0;
        if(!EnterpriseUtil.isAdminServer())
        {
            // For SCRIPT the window end is the current time rounded back rather than the raw
            // table's newest row.
            timestamps =  getTimeStamps("AM_Script_Numeric_Data", "SCRIPT", null);
            startTime = timestamps[0];
            endTime	= timestamps[1];
            // A start of 0 means the raw table is empty or the lookup failed; nothing is archived
            // then.
            if(startTime != 0)
            {
                archiveScriptData(startTime,endTime);
            }
            else
            {
                AMLog.debug("DataArchiver : No Data in AM_Script_Numeric_Data");
            }
            timestamps =  getTimeStamps("AM_SCRIPT_TABULAR_NUMERIC_DATA", "SCRIPT_ROW", null);
            startTime = timestamps[0];
            endTime	= timestamps[1];
            if(startTime != 0)
            {
                archiveScriptRowData(startTime,endTime);
            }
            else
            {
                AMLog.debug("DataArchiver : No Data in AM_Script_Numeric_Data");
            }
            // Must come before the config loop below: it fills customArchivedList, which
            // archiveDataFromGivenConfig checks.
            archiveCustomTypes();
        }
        // A null attribute takes the start from max ARCHIVEDTIME in AM_ManagedObjectHistoryData,
        // limited to RESID below EnterpriseUtil.RANGE on the admin server.
        timestamps = getTimeStamps("AM_ManagedObjectData", null, null);
        startTime = timestamps[0];
        endTime = timestamps[1];
        // On PostgreSQL the managed-object data, and the response-time rows gated further below,
        // wait until AMPgsqlDumpUtil reports the migration complete; other databases always
        // proceed.
        boolean doArchMOData = !DBQueryUtil.isPgsql() || AMPgsqlDumpUtil.getInstance().isMigrationCompleted();
        if(startTime != 0 && doArchMOData)
        {
            long tempEndTime;
            // While the bounds are more than an hour (3,600,000 ms) apart, each slice ends at
            // ArchiverUtil.nearestHour(startTime) and the next begins there, so each history row
            // is stamped with its own slice's end; the remainder after the loop forms the last
            // slice.
            while ((endTime - startTime) > 60 * 60 * 1000) {
                tempEndTime = ArchiverUtil.nearestHour(startTime);
                archiveAvailabilityAndHealthData(startTime, tempEndTime);
                // Alert history is archived over the same slice bounds.
                archiveAndStoreErrorData(startTime, tempEndTime);
                startTime = tempEndTime;
            }
            archiveAvailabilityAndHealthData(startTime, endTime);
            archiveAndStoreErrorData(startTime, endTime);
        }
        else
        {
            AMLog.debug("No data to archive in AM_ManagedObjectData");
        }

        ResultSet set = null;
        try
        {
            closeResultSet(set);
            // Rebuilt every pass and in this order, because getConfigRows reads the
            // getValuesForAcheving map this call assigns.
            getValuesForAcheving = getAllDetailsForArcheving();
            config = getConfigRows();
            int size  = config.size();
            // Current APM Insight instance table names, matched by prefix against the configured
            // base table names below.
            List<String> tableNameForInsight = APMInsightReportsUtil.getInsightCurrentTableForReports();
            // Attribute ids kept in conf-monitor data tables; for these the midnight check below
            // may swap tableName.
            ArrayList confAttList=ConfMonitorConfiguration.getInstance().getAttListInDataTables();	
            for(int i=0;i<size;i++)
            {
                String tableName				= "";
                String attributeColumnName		= "";
                String attributeID				= "";
                String resourceColumnName		= "";
                String archiveDataTableName		= "";
                boolean isConfMonitorsMidNightArchiving = false;
                try
                {
                    Properties props = (Properties)config.get(i);
                    tableName				= props.getProperty("tableName");
                    attributeID				= props.getProperty("attributeID");
                    try{
                        // For a conf attribute during midnight archiving, asks ConfMonitorUtil
                        // which data table held it in the hour before the current rounded time.
                        // With that rounded time at 1,700,000,000,000 ms the range is
                        // 1,699,996,400,000 to 1,699,999,999,000; a different non-blank answer
                        // replaces tableName for this row.
                        if ( (confAttList.contains(attributeID) && ArchiverUtil.isMidnightArchiving()) ) {
                            long currentTime = System.currentTimeMillis();
                            long zerothHour= ArchiverUtil.roundOffBackWard(currentTime);
                            long eleventhHour = zerothHour - (1000 * 60 * 60);
                            zerothHour = zerothHour - 1000;
                            String dataTableNameForgivenTime=ConfMonitorUtil.getInstance().getDataTableForGivenID(attributeID,eleventhHour,zerothHour);
                            if(dataTableNameForgivenTime != null && !dataTableNameForgivenTime.trim().equals("") && !dataTableNameForgivenTime.equalsIgnoreCase(tableName)){
                                tableName =dataTableNameForgivenTime; 
                            }
                            // Set even when the table did not change; it enables the widening of
                            // an empty window further below.
                            isConfMonitorsMidNightArchiving = true;
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    attributeColumnName		= props.getProperty("attributeColumnName");
                    resourceColumnName		= props.getProperty("resourceColumnName");
                    archiveDataTableName	= props.getProperty("archiveDataTable");
                    long sttime=0l;
                    long ettime=0l;
                    sttime = System.currentTimeMillis();
                    // Built from the possibly replaced tableName in the same layout
                    // archiveDataFromGivenConfig stores, so getTimeStamps finds this row's last
                    // archived time under it.
                    String keyCreation = tableName+"#"+archiveDataTableName+"#"+attributeColumnName+"#"+resourceColumnName;
                    long[] timestamp = null;
                    // Tests the configured name, not the replaced one. For these three raw tables
                    // only the REST API archive table is handled here; other rows of these tables
                    // get nothing in this loop.
                    if(props.getProperty("tableName").equals("AM_Script_Numeric_Data") || props.getProperty("tableName").equals("AM_SCRIPT_TABULAR_NUMERIC_DATA") || props.getProperty("tableName").equals("AM_CAM_DC_ATTRIBUTES"))
                    {
                        if(archiveDataTableName.equals("AM_RestAPI_MinMaxAvgData")){//for Rest API Monitoring 
                            String tempTableName = tableName;
                            ResultSet rs = null;
                            try{
                                // The data table of one fixed attribute id, the last row winning;
                                // on error or no row the configured tableName is used.
                                rs = AMConnectionPool.executeQueryStmt("select DATATABLE from AM_ATTRIBUTES_EXT where ATTRIBUTEID=68505");
                                while(rs.next()){
                                    tempTableName=rs.getString(1);
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }finally{
                                AMConnectionPool.closeResultSet(rs);
                            }
                            // archiveRestAPICustomData stores no time under this key, and the
                            // lookup then falls back to max ARCHIVEDTIME in the REST API archive
                            // table for this row's attributes.
                            timestamp =  getTimeStamps(tempTableName, props.getProperty("attributeID"), keyCreation);
                            startTime = timestamp[0];
                            endTime	= timestamp[1];
                            if(startTime!=0){
                            	archiveRestAPICustomData(startTime,endTime);
                            }else{
                            	AMLog.debug("DataArchiver : No Data for custom attributes in REST API Monitoring");
                            }
                         }
                    }else if(APMInsightReportsUtil.reportSupportedTables != null && APMInsightReportsUtil.reportSupportedTables.contains(tableName)){
                        for(String tempTablename : tableNameForInsight){
                        	// A null result from the pattern check throws at startsWith inside the
                        	// try, which logs and moves on to the next instance table.
                        	String instanceTableName = AMSecurityUtil.matchTableNamePattern(tempTablename);
                        	try{
                                if(instanceTableName.startsWith(tableName)){
                                    String insightkeyCreation = instanceTableName+"#"+archiveDataTableName+"#"+attributeColumnName+"#"+resourceColumnName;
                                    timestamp =  getTimeStamps(instanceTableName, "APMINSIGHT", insightkeyCreation);
                                    startTime = timestamp[0];
                                    endTime   = timestamp[1];
                                    if(startTime != 0)
                                    {
                                        archiveDataFromGivenConfig(instanceTableName, attributeID, attributeColumnName, resourceColumnName, startTime, endTime, archiveDataTableName);
                                    }
                                    else
                                    {
                                        AMLog.debug("DataArchiver :: No Data for APMInsight attributes :: Table name :: "+instanceTableName+" :: Attribute Name :: "+attributeColumnName);
                                    }
                                }
                            }catch(Exception ex){
                                AMLog.debug("DataArchiver :: Error while archiving APMInsight attributes :: Table name :: "+instanceTableName+" :: Attribute Name :: "+attributeColumnName + " :: Error Message :: "+ex.getMessage());
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        // General path: the window starts at the time stored under keyCreation, or
                        // at max ARCHIVEDTIME in the archive table for this row's ids.
                        timestamp =  getTimeStamps(tableName, props.getProperty("attributeID"), keyCreation);
                        startTime = timestamp[0];
                        endTime	= timestamp[1];
                        AMLog.debug("startTime===>"+startTime);
                        AMLog.debug("endTime===>"+endTime);
                        String lowertablename=tableName.toLowerCase();
						// The Oracle list holds lowercase names, so the check uses the lowercased
						// table name.
						ArrayList allOracleTables=getAllOracleDataTables();
                        if(startTime != 0)
                        {
							if(allOracleTables.contains(lowertablename)){
								// Oracle tables are joined to managed objects by composed resource
								// name rather than by resource id.
								archiveOracleData(tableName, attributeID, attributeColumnName, resourceColumnName, startTime, endTime, archiveDataTableName);
								
							   ettime=System.currentTimeMillis()-sttime;
								AMLog.debug("The Archiving Time taken for the table =====>"+archiveDataTableName+ " is===>" +ettime);
							}else{
								// When the midnight window came back empty, with start equal to
								// end, the end is pushed to the current time rounded back so the
								// last interval is still summarised.
								if(isConfMonitorsMidNightArchiving && (startTime == endTime) ){
									AMLog.debug("AMDataArchiver Midnight Archiving startTime ::"+new Date(startTime)+"::"+"Endtime::"+new Date(endTime));
									endTime=ArchiverUtil.roundOffBackWard(System.currentTimeMillis());
									AMLog.debug("AMDataArchiver Midnight Archiving startTime ::"+new Date(startTime)+"::"+"Endtime::"+new Date(endTime));
								}
								// && binds tighter than ?:, so rows reading AM_ManagedObjectData
								// or writing either response-time archive table are archived only
								// when doArchMOData holds, while all other rows are archived. The
								// AM_ResponseTime_MinMaxAvgData row on PostgreSQL before migration
								// completes is therefore skipped.
								boolean doArchRespData = !"AM_ResponseTime_MinMaxAvgData".equalsIgnoreCase(archiveDataTableName) &&
										!"AM_WEBSERVICES_RESPONSETIME_MinMaxAvgData".equalsIgnoreCase(archiveDataTableName) &&
										!"AM_ManagedObjectData".equalsIgnoreCase(tableName) ? true : doArchMOData;
								if(doArchRespData){
									archiveDataFromGivenConfig(tableName, attributeID, attributeColumnName, resourceColumnName, startTime, endTime, archiveDataTableName);
								}
							
								ettime=System.currentTimeMillis()-sttime;
								AMLog.debug("The Archiving Time taken for the table =====>"+archiveDataTableName+ " is===>" +ettime);
							}
                        }
                        else
                        {
                            AMLog.debug("DataArchiver : No Data in table "+tableName+" attribute "+attributeID+" column "+attributeColumnName+" resColumn "+resourceColumnName);
                        }
                    }
                }
                catch(Exception exp)
                {
                    // Per-row catch: a failing row is logged and the loop moves on to the next
                    // row.
                    AMLog.fatal("DataArchiver : Error Occured : Cannot archive data from Table "+tableName+" attribute "+attributeID+" column "+attributeColumnName+" resColumn "+resourceColumnName, exp);
                    exp.printStackTrace();
                }
            }
        }
        catch(Exception exp)
        {
            AMLog.fatal("DataArchiver : Exception in AMDataArchiverImpl.", exp);
        }
        // The sources below are archived only off the admin server, after the config loop.
        if(!EnterpriseUtil.isAdminServer())
        {
            // WSM, CAM and WMI each read a stored key first and fall back to their own summary
            // table; each archive method below stores its key.
            timestamps =  getTimeStamps("AM_WSM_OperationData", "WSM", null);
            startTime = timestamps[0];
            endTime	= timestamps[1];
            if(startTime != 0)
            {
                archiveWSMData(startTime,endTime);
            }
            else
            {
                AMLog.debug("DataArchiver : No Data in AM_WSM_OperationData");
            }
            timestamps =  getTimeStamps("AM_CAM_NUMERIC_DATA", "CAM", null);
            startTime = timestamps[0];
            endTime	= timestamps[1];
            if(startTime != 0)
            {
                archiveCAMData(startTime,endTime);
            }
            else
            {
                AMLog.debug("DataArchiver : No Data in AM_CAM_NUMERIC_DATA");
            }
            timestamps =  getTimeStamps("AM_CAM_COLUMNAR_DATA", "WMI", null);
            startTime = timestamps[0];
            endTime	= timestamps[1];
            if(startTime != 0)
            {
                archiveWMIData(startTime,endTime);
            }
            else
            {
                AMLog.debug("DataArchiver : No Data in AM_CAM_COLUMNAR_DATA");
            }
            // Three inserts summarise process CPU, memory and handles per resource for resources
            // listed in AM_HOST_PROCESS_ENABLEREPORTS, matching the attribute by RESOURCETYPE
            // 'Process' and its name; rows are filtered on DCTIME, this table's time column.
            timestamps =  getTimeStamps("AM_HOST_PROCESS_CPUMEM", "PROCESS", null);
            startTime = timestamps[0];
            endTime   = timestamps[1];
            if(startTime != 0 )
            {
                try
                {				  
                    // Row layout: ARCHIVEDTIME as the window end, RESID, DURATION 1, ATTRIBUTEID,
                    // then min, max, sum and count, with the twelve '-1' literals filling the
                    // remaining columns of the summary table.
                    executeQuery("insert into AM_PROCESS_CPUDETAILS_MinMaxAvgData select "+endTime+",AM_ManagedObject.RESOURCEID,"+1+",AM_ATTRIBUTES.ATTRIBUTEID,min(PCPU),max(PCPU),sum(PCPU),count(PCPU),'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from AM_HOST_PROCESS_CPUMEM,AM_ManagedObject,AM_ATTRIBUTES,AM_HOST_PROCESS_ENABLEREPORTS where AM_ATTRIBUTES.RESOURCETYPE='Process' and AM_ATTRIBUTES.ATTRIBUTE='CPU Usage' and AM_ManagedObject.RESOURCEID in(AM_HOST_PROCESS_ENABLEREPORTS.RESOURCEID) and AM_HOST_PROCESS_CPUMEM.RESOURCEID=AM_ManagedObject.RESOURCEID and AM_HOST_PROCESS_CPUMEM.DCTIME between "+startTime+"  and "+endTime+" group by AM_ManagedObject.RESOURCEID,AM_ATTRIBUTES.ATTRIBUTEID");
                    executeQuery("insert into AM_PROCESS_MEMORYDETAILS_MinMaxAvgData select "+endTime+",AM_ManagedObject.RESOURCEID,"+1+",AM_ATTRIBUTES.ATTRIBUTEID,min(PMEM),max(PMEM),sum(PMEM),count(PMEM),'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from AM_HOST_PROCESS_CPUMEM,AM_ManagedObject,AM_ATTRIBUTES,AM_HOST_PROCESS_ENABLEREPORTS where AM_ATTRIBUTES.RESOURCETYPE='Process' and AM_ATTRIBUTES.ATTRIBUTE='Memory Usage' and AM_ManagedObject.RESOURCEID in(AM_HOST_PROCESS_ENABLEREPORTS.RESOURCEID) and AM_HOST_PROCESS_CPUMEM.RESOURCEID=AM_ManagedObject.RESOURCEID and AM_HOST_PROCESS_CPUMEM.DCTIME between "+startTime+"  and "+endTime+" group by AM_ManagedObject.RESOURCEID,AM_ATTRIBUTES.ATTRIBUTEID");
                    executeQuery("insert into AM_PROCESS_HANDLESDETAILS_MinMaxAvgData select "+endTime+",AM_ManagedObject.RESOURCEID,"+1+",AM_ATTRIBUTES.ATTRIBUTEID,min(PHANDLES),max(PHANDLES),sum(PHANDLES),count(PHANDLES),'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from AM_HOST_PROCESS_CPUMEM,AM_ManagedObject,AM_ATTRIBUTES,AM_HOST_PROCESS_ENABLEREPORTS where AM_ATTRIBUTES.RESOURCETYPE='Process' and AM_ATTRIBUTES.ATTRIBUTE='Handles' and AM_ManagedObject.RESOURCEID in(AM_HOST_PROCESS_ENABLEREPORTS.RESOURCEID) and AM_HOST_PROCESS_CPUMEM.RESOURCEID=AM_ManagedObject.RESOURCEID and AM_HOST_PROCESS_CPUMEM.DCTIME between "+startTime+"  and "+endTime+" group by AM_ManagedObject.RESOURCEID,AM_ATTRIBUTES.ATTRIBUTEID");
                    // executeQuery handles its own failures, so this line runs after the inserts
                    // either way; the trailing space is trimmed by insertLastArchivedTime.
                    insertLastArchivedTime("PROCESS", endTime+" ");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                AMLog.debug("DataArchiver : No Data in AM_HOST_PROCESS_CPUMEM TABLE");
            }
            // The start comes from the stored WLSTHREAD key or from max ARCHIVEDTIME for attribute
            // 235 in AM_THREAD_MinMaxAvgData.
            timestamps =  getTimeStamps("AM_WLS_ThreadData", "WLSTHREAD", null);
            startTime = timestamps[0];
            endTime	= timestamps[1];

            if(startTime != 0)
            {
                archiveWLSThreadData(startTime,endTime);
            }
            else
            {
                AMLog.debug("DataArchiver : No Data in AM_WLS_ThreadData");
            }
        }
        try{
            // Runs after all archiving in the pass; its failure is logged and does not stop the
            // lastArchivedTime refresh.
            AMDataCorrectionUtil.correctAllResourcesForAvailability();
        }catch(Exception exp){
            AMLog.fatal("DataArchiver : Exception in event table archiving ",exp);
        }
        try
        {
            AMLog.debug("FAULT: ArrayList in which we have printed the resourceids which is need to be updated in AM_MO_DOWNTIMEDATA table that is these are the resources currently DOWN====> "+Constants.availabiltyresourceids);
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
        try{
            // Only updates the in-memory value; shutDown writes it to AM_GLOBALCONFIG.
            calculateLastArchivedTime();
        }catch(Exception exp){
            AMLog.fatal("DataArchiver : Exception in event table archiving while calculating LastArchivedTime  ",exp);
        }


    }

    /**
     * Summarises process attributes only for the ids among 717, 718, 719 and 723 flagged
     * ISARCHIVEING. Only 718 or 719 in the list triggers the raw-table window, so with 723 flagged
     * alone the else branch logs and nothing is archived. Each of 718, 719 and 723 then gates its
     * own insert into the CPU, memory or handles summary table.
     */
    private void archiveProcessAttributes() {

		String query = "SELECT ATTRIBUTEID FROM AM_ATTRIBUTES_EXT WHERE ATTRIBUTEID IN (717, 718, 719, 723) AND ISARCHIVEING=1";
		ResultSet rs = null;
		List<Long> attributeList = new ArrayList<Long>();
		long startTime = 0, endTime = 0;
		boolean fetchCPUMemRawTable = false;
		try {
			rs = AMConnectionPool.executeQueryStmt(query);
			while (rs.next()) {
				Long attributeId = rs.getLong("ATTRIBUTEID");
				if (attributeId == 718 || attributeId == 719) {
					fetchCPUMemRawTable = true;
				}
				attributeList.add(attributeId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("AMServicePackFixes14 :: Error occured getting the process attribute archiving details , Message ="
					+ e.getMessage());
		} finally {
			AMConnectionPool.closeResultSet(rs);
		}

		if (fetchCPUMemRawTable == true) {

			// Uses the PROCESS key, the same one archiveData reads and stores.
			long[] timestamps = getTimeStamps("AM_HOST_PROCESS_CPUMEM", "PROCESS", null);
			startTime = timestamps[0];
			endTime = timestamps[1];

			if (startTime != 0 && attributeList.contains(718L)) {

				executeQuery(new StringBuilder()//No I18N
						.append("insert into AM_PROCESS_CPUDETAILS_MinMaxAvgData select ") //No I18N
						.append(endTime).append(",AM_ManagedObject.RESOURCEID,") //No I18N
						.append(1).append(",AM_ATTRIBUTES.ATTRIBUTEID,min(PCPU),max(PCPU),sum(PCPU),count(PCPU),'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from AM_HOST_PROCESS_CPUMEM,AM_ManagedObject,AM_ATTRIBUTES,AM_HOST_PROCESS_ENABLEREPORTS") //No I18N
						.append(" where AM_ATTRIBUTES.RESOURCETYPE='Process' and AM_ATTRIBUTES.ATTRIBUTE='CPU Usage' and AM_ManagedObject.RESOURCEID in(AM_HOST_PROCESS_ENABLEREPORTS.RESOURCEID) and AM_HOST_PROCESS_CPUMEM.RESOURCEID=AM_ManagedObject.RESOURCEID and AM_HOST_PROCESS_CPUMEM.DCTIME between ") //No I18N
						.append(startTime).append("  and ").append(endTime).append(" group by AM_ManagedObject.RESOURCEID,AM_ATTRIBUTES.ATTRIBUTEID").toString()); //No I18N

			}

			if (startTime != 0 && attributeList.contains(719L)) {

				executeQuery(new StringBuilder()//No I18N
						.append("insert into AM_PROCESS_MEMORYDETAILS_MinMaxAvgData select ") //No I18N
						.append(endTime).append(",AM_ManagedObject.RESOURCEID,") //No I18N
						.append(1).append(",AM_ATTRIBUTES.ATTRIBUTEID,min(PMEM),max(PMEM),sum(PMEM),count(PMEM),'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from AM_HOST_PROCESS_CPUMEM,AM_ManagedObject,AM_ATTRIBUTES,AM_HOST_PROCESS_ENABLEREPORTS") //No I18N
						.append(" where AM_ATTRIBUTES.RESOURCETYPE='Process' and AM_ATTRIBUTES.ATTRIBUTE='Memory Usage' and AM_ManagedObject.RESOURCEID in(AM_HOST_PROCESS_ENABLEREPORTS.RESOURCEID) and AM_HOST_PROCESS_CPUMEM.RESOURCEID=AM_ManagedObject.RESOURCEID and AM_HOST_PROCESS_CPUMEM.DCTIME between ") //No I18N
						.append(startTime).append("  and ").append(endTime).append(" group by AM_ManagedObject.RESOURCEID,AM_ATTRIBUTES.ATTRIBUTEID").toString()); //No I18N

			}

			if (startTime != 0 && attributeList.contains(723L)) {

				executeQuery(new StringBuilder()//No I18N
						.append("insert into AM_PROCESS_HANDLESDETAILS_MinMaxAvgData select ")//No I18N
						.append(endTime).append(",AM_ManagedObject.RESOURCEID,")//No I18N
						.append(1).append(",AM_ATTRIBUTES.ATTRIBUTEID,min(PHANDLES),max(PHANDLES),sum(PHANDLES),count(PHANDLES),'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from AM_HOST_PROCESS_CPUMEM,AM_ManagedObject,AM_ATTRIBUTES,AM_HOST_PROCESS_ENABLEREPORTS")//No I18N
						.append(" where AM_ATTRIBUTES.RESOURCETYPE='Process' and AM_ATTRIBUTES.ATTRIBUTE='Handles' and AM_ManagedObject.RESOURCEID in(AM_HOST_PROCESS_ENABLEREPORTS.RESOURCEID) and AM_HOST_PROCESS_CPUMEM.RESOURCEID=AM_ManagedObject.RESOURCEID and AM_HOST_PROCESS_CPUMEM.DCTIME between ")//No I18N
						.append(startTime).append("  and ").append(endTime).append(" group by AM_ManagedObject.RESOURCEID,AM_ATTRIBUTES.ATTRIBUTEID").toString()); //No I18N

			}

			// Stored whenever 718 or 719 is flagged; with an empty raw table the window is 0 and 0
			// is stored, which getMaximumArchivedTime callers read as nothing stored.
			insertLastArchivedTime("PROCESS", endTime + " ");

		} else {
			AMLog.debug("DataArchiver : No Data in AM_HOST_PROCESS_CPUMEM TABLE");
		}

	}

   /**
    * Accepts the id as text; Long.parseLong throws NumberFormatException for null or non-numeric
    * text, outside the lookup's own try.
    */
   private static String getTypefromAttribute(String rawTableName,String attributeid)
    {
        return getTypefromAttribute(rawTableName,Long.parseLong(attributeid));
    }
    /**
     * Finds an attribute's resource type: first from AM_ATTRIBUTES, then through the custom
     * tabular attribute's table and script type, and otherwise the literal 'Script Montior', which
     * is also returned on any error.
     */
    private static String getTypefromAttribute(String rawTableName,long attributeid)
    {
        AMConnectionPool.getInstance();
        try
        {
            String qry = "select RESOURCETYPE from AM_ATTRIBUTES where ATTRIBUTEID="+attributeid;
            ResultSet rs = AMConnectionPool.executeQueryStmt(qry);
            if(rs.next())
            {
                String toreturn = rs.getString(1);
                closeResultSet(rs);
                return toreturn;
            }
            else
            {
                qry = "select RESOURCETYPE from AM_CAM_DC_ATTRIBUTES,AM_SCRIPT_TABLES,AM_ManagedResourceType WHERE AM_CAM_DC_ATTRIBUTES.ATTRIBUTEID="+attributeid+" AND GROUPID=TABLEID AND SCRIPTID=RESOURCETYPEID";
                rs = AMConnectionPool.executeQueryStmt(qry);
                if(rs.next())
                {
                    String toreturn = rs.getString(1);
                    closeResultSet(rs);
                    return toreturn;
                }
                closeResultSet(rs);
            }
            return "Script Montior";
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "Script Montior";
        }
    }

    /**
     * This method returns Raw table time stamp or Archived table time stamp
     * @param rawTableName name of the Raw Table, from which data has to be Archived
     * @return long[] With zero index , holding Start time and with 1st index holding endTime 
     */
    private final long[] getTimeStamps(String rawTableName,String attribute,String Tablekeys,String attributeid)
    {
        // Four-argument variant, uncached: the start is max ARCHIVEDTIME for this attribute in the
        // archive table configured for the ResponseTime attribute of its monitor type, or the raw
        // minimum when nothing is archived. Any failure leaves {0, 0}.
        long[] toReturn = new long[2];
        AMConnectionPool.getInstance();
        toReturn[0] = 0;
        toReturn[1] = 0;
        String montiorType = attributeid;
        ResultSet set = null;
        String query ="";
        query = "select min(COLLECTIONTIME) as mintime,max(COLLECTIONTIME) as maxtime from "+rawTableName;
        long dataTableMinTime 	= 0;
        long dataTableMaxTime 	= 0;
        try
        {
            set = AMConnectionPool.executeQueryStmt(query);//Inner Klog,order begin and end

            if(set.next())
            {
                dataTableMinTime 	= set.getLong("mintime");
                dataTableMaxTime 	= set.getLong("maxtime");
                AMLog.debug("Calling script specific for rawTableName--->"+rawTableName);
                AMLog.debug("DataArchiver : RawTableMinTime : "+new java.util.Date(dataTableMinTime)
                        +" RawTableMaxTime :"+new java.util.Date(dataTableMaxTime)+" for table "
                        +rawTableName+" attribute "+attribute);
                closeResultSet(set);
            } 
            // An empty raw table reads max as 0 and returns {0, 0}.
            if(dataTableMaxTime > 0)
            {

                montiorType = getTypefromAttribute(rawTableName,attributeid);
                // A type without attribute Properties makes p null, the next line throws, and the
                // catch returns {0, 0}.
                Properties p = (Properties)Constants.getAttributeProps(montiorType);
                String responsetimeid = p.getProperty("ResponseTime");
                // Used when AM_ATTRIBUTES_EXT has no row for the ResponseTime attribute.
                String arc_table = "AM_ResponseTime_MinMaxAvgData";
                String qry = "select ARCHIVEDDATA_TABLENAME from AM_ATTRIBUTES_EXT where attributeid="+responsetimeid;
                ResultSet rs = null;
                try{
                    rs = AMConnectionPool.executeQueryStmt(qry);
                    if(rs.next()){
                        arc_table = rs.getString("ARCHIVEDDATA_TABLENAME");
                    }
                }catch(Exception exc){
                    exc.printStackTrace();
                }finally{
                    closeResultSet(rs);
                }
                // The name is checked against the table-name pattern; a null result skips the
                // lookup and returns {0, 0}.
                arc_table = AMSecurityUtil.matchTableNamePattern(arc_table);
                if(arc_table != null){
                    set = AMConnectionPool.executeQueryStmt("select max(ARCHIVEDTIME) as ARCHIVEDTIME from "+arc_table+" where attributeid="+AMSecurityUtil.parseLong(attributeid));//Inner Klog,order begin and end
                    if(set.next())
                    {
                        long LastArchivedTime = set.getLong("ARCHIVEDTIME");
                        long startTime = 0;
                        long endTime	= 0;
                        // With an archived time T the window runs from T to the raw maximum
                        // rounded back; if that equals T the end is rounded forward instead, so
                        // the window is widened rather than empty.
                        if(LastArchivedTime > 0)
                        {
                            toReturn[0] = LastArchivedTime;
                            toReturn[1] = ArchiverUtil.roundOffBackWard(dataTableMaxTime);
                            if(toReturn[0] == toReturn[1])
                            {
                                toReturn[1] = ArchiverUtil.roundOffForWard(dataTableMaxTime);
                            }
                        }
                        else
                        {
                            toReturn[0] = dataTableMinTime;
                            toReturn[1] = ArchiverUtil.roundOffBackWard(dataTableMaxTime);//For custom script attribute's
                        }
                    }
                }
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            closeResultSet(set);
        }
        AMLog.debug("DataArchiver : getTimeStamps1 : toReturn[0]===>" + toReturn[0]);
        AMLog.debug("DataArchiver : getTimeStamps1 : toReturn[1]===>" + toReturn[1]);
        return toReturn;
    }
    
    /**
     * This method returns Raw table time stamp or Archived table time stamp
     * @param rawTableName name of the Raw Table, from which data has to be Archived
     * @return long[] With zero index , holding Start time and with 1st index holding endTime 
     */
    private final long[] getTimeStamps(String rawTableName, String attribute, String Tablekeys)
    {
        // Returns {start, end} for a raw table, choosing the source of the last archived time by
        // attribute: a stored key, a fixed summary table, or the archive table named inside
        // Tablekeys. Results, including {0, 0} after a failure, are cached in minMaxTime for the
        // rest of the pass.
        long[] toReturn = new long[2];
        toReturn[0] = 0;
        toReturn[1] = 0;
        ResultSet set = null;
        String query ="";
        // A name that fails the pattern check returns {0, 0} and is not cached.
        rawTableName = AMSecurityUtil.matchTableNamePattern(rawTableName);
        if(rawTableName != null)
        {
            // Returns the cached array itself; callers only read its two entries.
            if(minMaxTime!=null && minMaxTime.containsKey(rawTableName)){
                return minMaxTime.get(rawTableName);
            }
            // On the admin server managed-object rows are limited to RESID below
            // EnterpriseUtil.RANGE.
            if(EnterpriseUtil.isAdminServer() && rawTableName.equals("AM_ManagedObjectData")) {
                query = "select min(COLLECTIONTIME) as mintime,max(COLLECTIONTIME) as maxtime from "+rawTableName + " where RESID <"+EnterpriseUtil.RANGE;
            }
            else{
                // The process tables keep their time in DCTIME rather than COLLECTIONTIME.
                if ( "AM_HOST_PROCESS_CPUMEM".equalsIgnoreCase(rawTableName) || "AM_HOST_PROCESS_INSTANCE".equalsIgnoreCase(rawTableName) ) {
                    query = "select min(DCTIME) as mintime,max(DCTIME) as maxtime from "+rawTableName;
                }
                else {
                    query = "select min(COLLECTIONTIME) as mintime,max(COLLECTIONTIME) as maxtime from "+rawTableName;
                }
            }
            AMConnectionPool.getInstance();
            long dataTableMinTime = 0;
            long dataTableMaxTime = 0;
            long LastArchivedTime = 0;
            try
            {
                set = AMConnectionPool.executeQueryStmt(query);//Inner Klog,order begin and end
                if(set.next())
                {
                    dataTableMinTime = set.getLong("mintime");
                    dataTableMaxTime = set.getLong("maxtime");
                    AMLog.debug("DataArchiver : RawTableMinTime : "+new java.util.Date(dataTableMinTime)+" RawTableMaxTime :"+new java.util.Date(dataTableMaxTime)+" for table "+rawTableName+" attribute "+attribute);
                } 
                // An empty raw table reads max as 0, leaving {0, 0}.
                if(dataTableMaxTime > 0)
                {
                    closeResultSet(set);
                    set = null;
                    // No attribute means managed-object data; its start is the newest hourly
                    // history row.
                    if(attribute == null)
                    {
                        if(!EnterpriseUtil.isAdminServer())
                        {
                            set = AMConnectionPool.executeQueryStmt("select max(ARCHIVEDTIME) as ARCHIVEDTIME from AM_ManagedObjectHistoryData");//Inner Klog,order begin and end
                        }
                        else
                        {
                            set = AMConnectionPool.executeQueryStmt("select max(ARCHIVEDTIME) as ARCHIVEDTIME from AM_ManagedObjectHistoryData where RESID<"+EnterpriseUtil.RANGE);//Inner Klog,order begin and end
                        }
                    }
                    else
                    {
                        if(attribute.equals("CAM"))
                        {
                            // CAM, like SCRIPT, WMI, EXCHANGE and WLSTHREAD, is looked up only off
                            // the admin server; the fallback reads the response-time table for two
                            // fixed attribute ids.
                            if(!EnterpriseUtil.isAdminServer())
                            {
                                LastArchivedTime = getMaximumArchivedTime("CAM");
                                if(LastArchivedTime==0){
                                    set = AMConnectionPool.executeQueryStmt("select max(ARCHIVEDTIME) as ARCHIVEDTIME from AM_RESPONSETIME_MinMaxAvgData where attributeid in (1862,1752)");//Inner Klog,order begin and end
                                }
                            }
                        }
                        else if(attribute.equals("SCRIPT") || attribute.equals("SCRIPT_ROW")|| attribute.equals("QM_ROW"))
                        {
                            // SCRIPT, SCRIPT_ROW and QM_ROW ignore any stored key and read max
                            // ARCHIVEDTIME for attribute 2202 in AM_RESPONSETIME_MinMaxAvgData.
                            if(!EnterpriseUtil.isAdminServer())
                            {
                                LastArchivedTime = 0;
                                if(LastArchivedTime==0){
                                    set = AMConnectionPool.executeQueryStmt("select max(ARCHIVEDTIME) as ARCHIVEDTIME from AM_RESPONSETIME_MinMaxAvgData where attributeid=2202");//Inner Klog,order begin and end
                                    if(set.next())
                                    {
                                        closeResultSet(set);
                                        set = AMConnectionPool.executeQueryStmt("select max(ARCHIVEDTIME) as ARCHIVEDTIME from AM_RESPONSETIME_MinMaxAvgData where attributeid=2202");//Inner Klog,order begin and end
                                    }
                                    else
                                    {
                                        Hashtable ht = Constants.getCustomMonitors();
                                        Enumeration en = ht.keys();
                                        if(en.hasMoreElements())
                                        {
                                            String type = (String)en.nextElement();
                                            Properties p = (Properties)ht.get(type);
                                            if(p != null)
                                            {
                                                String rstime_id = p.getProperty("ResponseTime");
                                                set = AMConnectionPool.executeQueryStmt("select max(ARCHIVEDTIME) as ARCHIVEDTIME from AM_RESPONSETIME_MinMaxAvgData where attributeid="+AMSecurityUtil.parseLongtoStr(rstime_id));//Inner Klog,order begin and end
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else if(attribute.equals("WMI"))
                        {
                            if(!EnterpriseUtil.isAdminServer())
                            {
                                // WMI falls back to AM_MinMaxAvgData rows whose attribute is
                                // listed in AM_ARCHIVERCONFIG_EXTN.
                                LastArchivedTime = getMaximumArchivedTime("WMI");                                
                                if(LastArchivedTime==0){
                                    set = AMConnectionPool.executeQueryStmt("select max(ARCHIVEDTIME) as ARCHIVEDTIME from AM_MinMaxAvgData,AM_ARCHIVERCONFIG_EXTN where AM_MinMaxAvgData.ATTRIBUTEID=AM_ARCHIVERCONFIG_EXTN.ATTRIBUTEID ");//Inner Klog,order begin and end
                                }
                            }
                        }
                        else if(attribute.equals("EXCHANGE"))
                        {
                            if(!EnterpriseUtil.isAdminServer())
                            {
                                // EXCHANGE falls back to eight fixed attribute ids in
                                // AM_EXCHANGESTATS_MinMaxAvgData.
                                LastArchivedTime = getMaximumArchivedTime("EXCHANGE");                                
                                if(LastArchivedTime==0){
                                    set = AMConnectionPool.executeQueryStmt("select max(ARCHIVEDTIME) as ARCHIVEDTIME from AM_EXCHANGESTATS_MinMaxAvgData where ATTRIBUTEID in (3203,3204,3254,3255,3212,3253,3230,3232)");//Inner Klog,order begin and end
                                }
                            }
                        }
                        else if(attribute.equals("WLSTHREAD"))
                        {
                            if(!EnterpriseUtil.isAdminServer())
                            {
                                LastArchivedTime = getMaximumArchivedTime("WLSTHREAD");                                
                                if(LastArchivedTime==0){
                                    set = AMConnectionPool.executeQueryStmt("select max(ARCHIVEDTIME) as ARCHIVEDTIME from AM_THREAD_MinMaxAvgData where ATTRIBUTEID in (235)");//Inner Klog,order begin and end
                                }
                            }
                        }
                        else if(attribute.equals("PROCESS"))
                        {

							// PROCESS is looked up on the admin server as well; its fallback reads
							// the CPU summary table for attributes 718 and 719.
							LastArchivedTime = getMaximumArchivedTime("PROCESS");
							if (LastArchivedTime == 0) {
								set = AMConnectionPool
										.executeQueryStmt("select max(ARCHIVEDTIME) as ARCHIVEDTIME from AM_PROCESS_CPUDETAILS_MinMaxAvgData where ATTRIBUTEID in (718,719)");//No I18N
							}			
                        }
                        else if(attribute.equals("WSM"))
                        {
                            // WSM falls back to summary rows whose RESID is a known WSM instance.
                            LastArchivedTime = getMaximumArchivedTime("WSM");
                            if(LastArchivedTime==0){
                                set = AMConnectionPool.executeQueryStmt("select max(ARCHIVEDTIME) as ARCHIVEDTIME from AM_WEBSERVICE_MinMaxAvgData mmd,AM_WSM_Instance i where mmd.resid=i.id");//Inner Klog,order begin and end
                            }    
                        }
                        else if("APMINSIGHT".equals(attribute)){
                            LastArchivedTime =  getMaximumArchivedTime(Tablekeys);
                        }
                        else
                        {
                            // Other attributes hold comma-separated ids, and Tablekeys has the
                            // layout raw#archive#valueColumn#residColumn. For
                            // 'T#A_MinMaxAvgData#V#R' the table is A_MinMaxAvgData and the stored
                            // key is the whole string, which archiveDataFromGivenConfig writes; a
                            // key starting with custom_ looks up custom_ plus the archive table
                            // instead. A null Tablekeys keeps AM_MinMaxAvgData and skips the
                            // stored-key lookup.
                            String Tname = "AM_MinMaxAvgData";
                            if(Tablekeys!=null){
                                String[] ArchivedTableNames = Tablekeys.split("#");
                                if(ArchivedTableNames.length > 1){
                                    Tname = ArchivedTableNames[1];
                                }
                                LastArchivedTime = Tablekeys.startsWith("custom_") && ArchivedTableNames.length > 0 ? getMaximumArchivedTime("custom_"+ArchivedTableNames[1]) : getMaximumArchivedTime(Tablekeys);
                            }
                            Tname = AMSecurityUtil.matchTableNamePattern(Tname);
                            if(LastArchivedTime==0 && Tname != null){
                            	if(!EnterpriseUtil.isAdminServer()) {
                                    // The id list passes through getLongArrayasString before going
                                    // into the IN clause.
                                    set = AMConnectionPool.executeQueryStmt("select max(ARCHIVEDTIME) as ARCHIVEDTIME from "+Tname+" where ATTRIBUTEID in ("+ AMSecurityUtil.getLongArrayasString(attribute)+")" );//Inner Klog,order begin and end
                            	}
                            	else {
                               	 set = AMConnectionPool.executeQueryStmt("select max(ARCHIVEDTIME) as ARCHIVEDTIME from "+Tname+" where RESID<"+EnterpriseUtil.RANGE+" and ATTRIBUTEID in ("+ AMSecurityUtil.getLongArrayasString(attribute)+")" );//Inner Klog,order begin and end
                               }
                            }	
                        }
                    } 
                    if(LastArchivedTime == 0 && !"APMINSIGHT".equals(attribute)){// for ApmInsight no need to add to attribute rounding off the current time itself is enough
                        if(set.next())
                        {
                            // max() without GROUP BY gives one row even with no matches, and
                            // getLong reads its null as 0, so an attribute with nothing archived
                            // falls through to the raw minimum below.
                            LastArchivedTime = set.getLong("ARCHIVEDTIME");
                        }
                    }
                    if(LastArchivedTime > 0)
                    {	
                        try{
                            toReturn[0] = LastArchivedTime;
                            // Script windows end at the current time rounded back, whatever the
                            // raw table's newest row.
                            if("SCRIPT".equals(attribute) || "SCRIPT_ROW".equals(attribute) || "QM_ROW".equals(attribute)){
                                toReturn[1] = ArchiverUtil.roundOffBackWard(System.currentTimeMillis());
                            } else {
                                // Otherwise the end is the raw maximum rounded back, unless that
                                // equals the last archived time, in which case the current time
                                // rounded back is used so the window is not empty.
                                long rawMaxRound = ArchiverUtil.roundOffBackWard(dataTableMaxTime);
                                if(rawMaxRound != LastArchivedTime){
                                    AMLog.debug("AMDataArchiverImpl : getTimeStamps : "+rawTableName + " attribute:"+attribute+" dataTableMaxTime:"+dataTableMaxTime+" rawMaxRound:"+rawMaxRound);
                                    toReturn[1] = rawMaxRound;
                                } else {
                                    toReturn[1] = ArchiverUtil.roundOffBackWard(System.currentTimeMillis());
                                    AMLog.debug("AMDataArchiverImpl : getTimeStamps : "+rawTableName + " attribute:"+attribute+" rawMaxRound:"+rawMaxRound+" rawMaxRound = LastArchivedTime So roundoff current time :"+toReturn[1]);
                                }
                            }
                        }catch(Exception ee){
                            ee.printStackTrace();
                            AMLog.debug("AMDataArchiverImpl : getTimeStamps : Error Occured ===> rawTableName:"+rawTableName + " attribute:"+attribute+" error" + ee.getMessage());
                            // If rounding throws, the window falls back to the raw minimum and the
                            // current rounded time.
                            toReturn[0] = dataTableMinTime;
                            toReturn[1] = ArchiverUtil.roundOffBackWard(System.currentTimeMillis());
                            AMLog.debug("AMDataArchiverImpl : getTimeStamps : Error Occured, So replacing with raw table timestamps ===> rawTableName:"+rawTableName + " attribute:"+attribute+" dataTableMinTime="+dataTableMinTime+" dataTableMaxTime="+dataTableMaxTime +" toReturn[1]="+toReturn[1]);
                        }
                    }
                    else
                    {	
                        // Nothing archived yet: the window starts at the oldest raw row.
                        toReturn[0] = dataTableMinTime;
                        if("SCRIPT".equals(attribute) || "SCRIPT_ROW".equals(attribute) || "QM_ROW".equals(attribute)){
                            toReturn[1] = ArchiverUtil.roundOffBackWard(System.currentTimeMillis());
                        } else {
                            toReturn[1] = ArchiverUtil.roundOffBackWard(dataTableMaxTime);
                        }
                    }
                }
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
            }
            finally
            {
                if(set != null){
                    closeResultSet(set);
                }
            }
            AMLog.debug("DataArchiver : getTimeStamps2 : toReturn[0]===>"+toReturn[0]);
            AMLog.debug("DataArchiver : getTimeStamps2 : toReturn[1]===>"+toReturn[1]);
            // Cached even when the result is {0, 0}, so a failed lookup is not retried within the
            // pass.
            minMaxTime.put(rawTableName,toReturn);
        }
        return toReturn;
    }

    /**
     * Archives the alert data between the given times using the event history update query.
     */
    private final void archiveAndStoreErrorData(long startTime, long endTime)
    {
        try
        {
            // Fills alert history for the window with the SQL stored under the eventhistoryupdate
            // key, switching to its admin variant on the admin server; failures are logged and no
            // time is recorded.
            String archiveQuery = DBQueryUtil.getDBQuery(
                        "am.amdataarchiverimpl.eventhistoryupdate",
                        new String[] {String.valueOf(startTime), String.valueOf(endTime)});
            if(EnterpriseUtil.isAdminServer())
            {
                archiveQuery = DBQueryUtil.getDBQuery(
                        "am.amdataarchiverimpl.eventhistoryupdate.admin",
                        new String[] {String.valueOf(startTime), String.valueOf(endTime)});
            }
            AMConnectionPool.executeUpdateStmt(archiveQuery);
        }
        catch(Exception exp)
        {
            AMLog.debug("DataArchiver : Error while archiving Alerts between "+startTime+" and "+endTime+" : "+exp.getMessage());
            exp.printStackTrace();
        }
    }

    /**
     * Summarises Oracle tables that identify resources by name: the raw RESOURCENAME joined with
     * ':' and the file or tablespace name must equal the managed object's RESOURCENAME.
     * RESOURCENAME 'db' and FILE_NAME 'f1' match object 'db:f1'; rollback rows add the tablespace,
     * '_' and the segment name.
     */
    public final static void archiveOracleData(String tableName, String attributeID, String attributeColumnName, String resourceColumnName, long startTime, long endTime, String archiveDataTableName ) 
    {
        try
        {
            AMConnectionPool.getInstance();
            String createKey = tableName+"#"+archiveDataTableName+"#"+attributeColumnName+"#"+resourceColumnName;
            String query = "";
            // Attributes 2411 and 2405 store their time under the fixed keys BUFFER and USERS
            // instead of the composite key.
            if("2411".equals(attributeID)){
                createKey = "BUFFER";
            }
            if("2405".equals(attributeID)){
                createKey = "USERS";
            }
            if("DataFiles".equalsIgnoreCase(tableName))
            {
                // COLLECTIONTIME BETWEEN start and end includes both ends; rows are grouped per
                // resource and attribute, and each summary carries endTime as ARCHIVEDTIME and
                // DURATION 1.
                query = "insert into "+archiveDataTableName+" select "+endTime+",AM_ManagedObject.RESOURCEID,"+1+",ATTRIBUTEID,min("+tableName+"."+attributeColumnName+"),max("+tableName+"."+attributeColumnName+"),sum("+tableName+"."+attributeColumnName+"),count("+tableName+"."+attributeColumnName+"),'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from AM_ManagedObject,AM_ATTRIBUTES,"+tableName+" where "+DBQueryUtil.concat(new String[]{tableName+".RESOURCENAME","':'","DataFiles.FILE_NAME"})+"=AM_ManagedObject.RESOURCENAME and AM_ManagedObject.TYPE=AM_ATTRIBUTES.RESOURCETYPE and AM_ATTRIBUTES.ATTRIBUTEID in ("+attributeID+")   and COLLECTIONTIME between "+startTime+"  and "+endTime+" group by AM_ManagedObject.RESOURCEID,ATTRIBUTEID";
            }
            else if("TableSpaceStatus".equalsIgnoreCase(tableName))
            {
                query = "insert into "+archiveDataTableName+" select "+endTime+",AM_ManagedObject.RESOURCEID,"+1+",ATTRIBUTEID,min("+tableName+"."+attributeColumnName+"),max("+tableName+"."+attributeColumnName+"),sum("+tableName+"."+attributeColumnName+"),count("+tableName+"."+attributeColumnName+"),'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from AM_ManagedObject,AM_ATTRIBUTES,"+tableName+" where "+DBQueryUtil.concat(new String[]{tableName+".RESOURCENAME","':'","TableSpaceStatus.TABLESPACENAME"})+"=AM_ManagedObject.RESOURCENAME and AM_ManagedObject.TYPE=AM_ATTRIBUTES.RESOURCETYPE and AM_ATTRIBUTES.ATTRIBUTEID in ("+attributeID+")   and COLLECTIONTIME between "+startTime+"  and "+endTime+" group by AM_ManagedObject.RESOURCEID,ATTRIBUTEID";
            }
            else if("RollbackData".equalsIgnoreCase(tableName))
            {
                query = "insert into "+archiveDataTableName+" select "+endTime+",AM_ManagedObject.RESOURCEID,"+1+",ATTRIBUTEID,min("+tableName+"."+attributeColumnName+"),max("+tableName+"."+attributeColumnName+"),sum("+tableName+"."+attributeColumnName+"),count("+tableName+"."+attributeColumnName+"),'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from AM_ManagedObject,AM_ATTRIBUTES,"+tableName+" where "+DBQueryUtil.concat(new String[]{tableName+".RESOURCENAME","':'","RollbackData.TABLESPACENAME","'_'","RollbackData.SEGMENTNAME"})+"=AM_ManagedObject.RESOURCENAME and AM_ManagedObject.TYPE=AM_ATTRIBUTES.RESOURCETYPE and AM_ATTRIBUTES.ATTRIBUTEID in ("+attributeID+")   and COLLECTIONTIME between "+startTime+"  and "+endTime+" group by AM_ManagedObject.RESOURCEID,ATTRIBUTEID";

            }

            else
            {
                query = "insert into "+archiveDataTableName+" select "+endTime+",AM_ManagedObject.RESOURCEID,"+1+",ATTRIBUTEID,min("+tableName+"."+attributeColumnName+"),max("+tableName+"."+attributeColumnName+"),sum("+tableName+"."+attributeColumnName+"),count("+tableName+"."+attributeColumnName+"),'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from AM_ManagedObject,AM_ATTRIBUTES,"+tableName+" where "+tableName+".RESOURCENAME=AM_ManagedObject.RESOURCENAME and AM_ManagedObject.TYPE=AM_ATTRIBUTES.RESOURCETYPE and AM_ATTRIBUTES.ATTRIBUTEID in ("+attributeID+")   and COLLECTIONTIME between "+startTime+"  and "+endTime+" group by AM_ManagedObject.RESOURCEID,ATTRIBUTEID";
            }
            // The time is recorded only after the insert succeeds; a failed insert leaves the key
            // unchanged, so the next pass covers this window again.
            try
            {
                AMConnectionPool.executeUpdateStmt(query);
                insertLastArchivedTime(createKey,endTime+" ");
            }
            catch(Exception e)
            {
                e.printStackTrace();

            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Builds and runs the summary insert for one config row, choosing the query by server type,
     * attribute id, archive table and raw table name, then records endTime under the row's
     * composite key. Rows whose archive table was handled by archiveCustomTypes, and
     * AM_CAM_COLUMNAR_DATA_ tables, return without inserting or storing a time.
     */
    public final static void archiveDataFromGivenConfig(String tableName, String attributeID, String attributeColumnName, String resourceColumnName, long startTime, long endTime, String archiveDataTableName ) 
    {
        String query = "";
        String queryASdisk = "";
        String colletiontimecolumn="COLLECTIONTIME";
        try
        {
            if ("AM_HOST_PROCESS_CPUMEM".equalsIgnoreCase(tableName) || "AM_HOST_PROCESS_INSTANCE".equalsIgnoreCase(tableName) ) {
                colletiontimecolumn="DCTIME";
            }
            // Same layout as the keyCreation archiveData passes to getTimeStamps, so the next pass
            // starts where this insert ended.
            String createKey = tableName+"#"+archiveDataTableName+"#"+attributeColumnName+"#"+resourceColumnName;
            if(EnterpriseUtil.isAdminServer())
            {
                // Admin-server queries are limited to resources below EnterpriseUtil.RANGE and
                // skip values of -1.
                if("AM_MinMaxAvgData".equals(archiveDataTableName))
                {
                    query = "insert into AM_MinMaxAvgData select "+endTime+","+tableName+"."+resourceColumnName+","+1+",AM_ATTRIBUTES.ATTRIBUTEID,min("+tableName+"."+attributeColumnName+") as MINVALUE,max("+tableName+"."+attributeColumnName+") as MAXVALUE,sum("+tableName+"."+attributeColumnName+") as TOTAL,count("+tableName+"."+attributeColumnName+") as TOTALCOUNT,'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from "+tableName+",AM_ManagedObject,AM_ATTRIBUTES  where  AM_ATTRIBUTES.ATTRIBUTEID in ("+attributeID+") and AM_ATTRIBUTES.RESOURCETYPE=AM_ManagedObject.TYPE and AM_ManagedObject.RESOURCEID<"+EnterpriseUtil.RANGE+" and AM_ManagedObject.RESOURCEID="+tableName+"."+resourceColumnName+" and "+tableName+"."+colletiontimecolumn+"  between "+startTime+"  and "+endTime+" and "+tableName+"."+attributeColumnName+" <> -1 group by "+tableName+"."+resourceColumnName+",AM_ATTRIBUTES.ATTRIBUTEID";
                }
                else
                {
                    String specialChar="";
                    ArrayList confAttList=ConfMonitorConfiguration.getInstance().getAttListInDataTables();
                    // For conf-monitor attributes the column name is wrapped on both sides in the
                    // character ConfMonitorUtil supplies.
                    if(confAttList.contains(attributeID)){
                        specialChar=ConfMonitorUtil.getSpecialCharToAppend();
                    }
                    query = "insert into "+archiveDataTableName+" select "+endTime+","+tableName+"."+resourceColumnName+","+1+",AM_ATTRIBUTES.ATTRIBUTEID,min("+tableName+"."+specialChar+attributeColumnName+specialChar+") as MINVALUE,max("+tableName+"."+specialChar+attributeColumnName+specialChar+") as MAXVALUE,sum("+tableName+"."+specialChar+attributeColumnName+specialChar+") as TOTAL,count("+tableName+"."+specialChar+attributeColumnName+specialChar+") as TOTALCOUNT,'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from "+tableName+",AM_ManagedObject,AM_ATTRIBUTES  where  AM_ATTRIBUTES.ATTRIBUTEID in ("+attributeID+") and AM_ATTRIBUTES.RESOURCETYPE=AM_ManagedObject.TYPE and AM_ManagedObject.RESOURCEID<"+EnterpriseUtil.RANGE+" and AM_ManagedObject.RESOURCEID="+tableName+"."+resourceColumnName+" and "+tableName+"."+colletiontimecolumn+" between "+startTime+"  and "+endTime+" and "+tableName+"."+specialChar+attributeColumnName+specialChar+" <> -1 group by "+tableName+"."+resourceColumnName+",AM_ATTRIBUTES.ATTRIBUTEID";
                }
            }
            else
            {
            	// When the id list is exactly '5004', rows go to AM_QM_MinMaxAvgData and every
            	// ISARCHIVEING attribute found in the raw table's own ATTRIBUTEID column is
            	// summarised, not only the configured ids.
            	if(attributeID.equals("5004"))
                {
                    query = "insert into AM_QM_MinMaxAvgData select "+endTime+","+tableName+"."+resourceColumnName+","+1+",AM_ATTRIBUTES.ATTRIBUTEID,min("+tableName+"."+attributeColumnName+") as MINVALUE,max("+tableName+"."+attributeColumnName+") as MAXVALUE,sum("+tableName+"."+attributeColumnName+") as TOTAL,count("+tableName+"."+attributeColumnName+") as TOTALCOUNT,'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from "+tableName+",AM_ATTRIBUTES,AM_ATTRIBUTES_EXT where "+tableName+".ATTRIBUTEID = AM_ATTRIBUTES.ATTRIBUTEID  and AM_ATTRIBUTES_EXT.attributeid=AM_ATTRIBUTES.attributeid and AM_ATTRIBUTES_EXT.isarchiveing=1 and "+tableName+".COLLECTIONTIME between "+startTime+"  and "+endTime+" group by "+tableName+"."+resourceColumnName+",AM_ATTRIBUTES.ATTRIBUTEID";
                }
                else if("AM_MinMaxAvgData".equals(archiveDataTableName))
                {
                    String specialChar="";
                    ArrayList confAttList=ConfMonitorConfiguration.getInstance().getAttListInDataTables();
                    if(confAttList.contains(attributeID)){
                        specialChar=ConfMonitorUtil.getSpecialCharToAppend();
                    }
                    query = "insert into AM_MinMaxAvgData select "+endTime+","+tableName+"."+resourceColumnName+","+1+",AM_ATTRIBUTES.ATTRIBUTEID,min("+tableName+"."+specialChar+attributeColumnName+specialChar+") as MINVALUE,max("+tableName+"."+specialChar+attributeColumnName+specialChar+") as MAXVALUE,sum("+tableName+"."+specialChar+attributeColumnName+specialChar+") as TOTAL,count("+tableName+"."+specialChar+attributeColumnName+specialChar+") as TOTALCOUNT,'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from "+tableName+",AM_ManagedObject,AM_ATTRIBUTES  where  AM_ATTRIBUTES.ATTRIBUTEID in ("+attributeID+") and AM_ATTRIBUTES.RESOURCETYPE=AM_ManagedObject.TYPE and AM_ManagedObject.RESOURCEID="+tableName+"."+resourceColumnName+" and "+tableName+"."+colletiontimecolumn+"  between "+startTime+"  and "+endTime+" and "+tableName+"."+specialChar+attributeColumnName+specialChar+" <> -1 group by "+tableName+"."+resourceColumnName+",AM_ATTRIBUTES.ATTRIBUTEID";
                }
                else if((tableName.indexOf("AM_SCRIPT_TABULAR_NUMERIC_DATA")==-1) && (tableName.indexOf("AM_Script_Numeric_Data")==-1) || customArchivedList.contains(archiveDataTableName))
                {
                    // Archive tables handled by archiveCustomTypes this pass return here, with no
                    // insert and no stored time.
                    if(customArchivedList != null && customArchivedList.contains(archiveDataTableName))return;
                    else
                    if("AM_EXCHANGESTATS".equals(tableName) || "AM_VMWARECLUSTER_METRICS".equals(tableName) || "AM_VMWARERESOURCEPOOL_METRICS".equals(tableName) )
                    {
                        // These three tables hold an ATTRIBUTEID column, so rows are matched to
                        // the attribute as well as to the resource.
                        query = "insert into "+archiveDataTableName+" select "+endTime+","+tableName+"."+resourceColumnName+","+1+",AM_ATTRIBUTES.ATTRIBUTEID,min("+tableName+"."+attributeColumnName+") as MINVALUE,max("+tableName+"."+attributeColumnName+") as MAXVALUE,sum("+tableName+"."+attributeColumnName+") as TOTAL,count("+tableName+"."+attributeColumnName+") as TOTALCOUNT,'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from "+tableName+",AM_ManagedObject,AM_ATTRIBUTES  where  AM_ATTRIBUTES.ATTRIBUTEID in ("+attributeID+") and AM_ATTRIBUTES.RESOURCETYPE=AM_ManagedObject.TYPE and AM_ManagedObject.RESOURCEID="+tableName+"."+resourceColumnName+" and AM_ATTRIBUTES.ATTRIBUTEID="+tableName+".ATTRIBUTEID and "+tableName+"."+colletiontimecolumn+"  between "+startTime+"  and "+endTime+" and "+tableName+"."+attributeColumnName+" <> -1 group by "+tableName+"."+resourceColumnName+",AM_ATTRIBUTES.ATTRIBUTEID";
                        AMLog.debug("*********the exchangestats/vmwaremetrics archiving query is====>"+query);
                    }
                     else if( tableName.indexOf("AM_CAM_COLUMNAR_DATA_") != -1)
                    {
                        // Columnar CAM tables return here with no insert and no stored time.
                        AMLog.debug("*********No data archeiveing for AM_CAM_COLUMNAR_DATA_%");
                        return;
                    }
                    else if ("AM_APM_Insight_MinMaxAvgData".equals(archiveDataTableName) && APMInsightReportsUtil.isDerivedAttribute(attributeID)) {
                    	// Derived APM Insight attributes are summarised by APMInsightReportsUtil;
                    	// the time is stored here without a trailing space, which
                    	// insertLastArchivedTime would trim anyway.
                    	APMInsightReportsUtil.archiveDataForDerivedAttributes(tableName, attributeID, attributeColumnName, resourceColumnName, startTime, endTime, archiveDataTableName);
                    	insertLastArchivedTime(createKey, String.valueOf(endTime));
                    	return;
                    }
                    else
                    {
                        String specialChar="";
                        ArrayList confAttList=ConfMonitorConfiguration.getInstance().getAttListInDataTables();
                        if(confAttList.contains(attributeID)){
                            specialChar=ConfMonitorUtil.getSpecialCharToAppend();
                        }
                        query = "insert into "+archiveDataTableName+" select "+endTime+","+tableName+"."+resourceColumnName+","+1+",AM_ATTRIBUTES.ATTRIBUTEID,min("+tableName+"."+specialChar+attributeColumnName+specialChar+") as MINVALUE,max("+tableName+"."+specialChar+attributeColumnName+specialChar+") as MAXVALUE,sum("+tableName+"."+specialChar+attributeColumnName+specialChar+") as TOTAL,count("+tableName+"."+specialChar+attributeColumnName+specialChar+") as TOTALCOUNT,'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from "+tableName+",AM_ManagedObject,AM_ATTRIBUTES  where  AM_ATTRIBUTES.ATTRIBUTEID in ("+attributeID+") and AM_ATTRIBUTES.RESOURCETYPE=AM_ManagedObject.TYPE and AM_ManagedObject.RESOURCEID="+tableName+"."+resourceColumnName+" and "+tableName+"."+colletiontimecolumn+"  between "+startTime+"  and "+endTime+" and "+tableName+"."+specialChar+attributeColumnName+specialChar+" <> -1 group by "+tableName+"."+resourceColumnName+",AM_ATTRIBUTES.ATTRIBUTEID";
                        // For the disk archive table, when the id list text contains any of these
                        // five ids, a second insert covers Disk attributes on AS400_disk objects.
                        if(archiveDataTableName.equals("AM_DISK_MinMaxAvgData")&&(attributeID.contains("711")||attributeID.contains("712")||attributeID.contains("736")||attributeID.contains("737")||attributeID.contains("738"))){
                            queryASdisk = "insert into "+archiveDataTableName+" select "+endTime+","+tableName+"."+resourceColumnName+","+1+",AM_ATTRIBUTES.ATTRIBUTEID,min("+tableName+"."+specialChar+attributeColumnName+specialChar+") as MINVALUE,max("+tableName+"."+specialChar+attributeColumnName+specialChar+") as MAXVALUE,sum("+tableName+"."+specialChar+attributeColumnName+specialChar+") as TOTAL,count("+tableName+"."+specialChar+attributeColumnName+specialChar+") as TOTALCOUNT,'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from "+tableName+",AM_ManagedObject,AM_ATTRIBUTES  where  AM_ATTRIBUTES.ATTRIBUTEID in ("+attributeID+") and AM_ATTRIBUTES.RESOURCETYPE='Disk' and AM_ManagedObject.TYPE='AS400_disk' and AM_ManagedObject.RESOURCEID="+tableName+"."+resourceColumnName+" and "+tableName+"."+colletiontimecolumn+"  between "+startTime+"  and "+endTime+" and "+tableName+"."+specialChar+attributeColumnName+specialChar+" <> -1 group by "+tableName+"."+resourceColumnName+",AM_ATTRIBUTES.ATTRIBUTEID";
                        }
                    }
                }
                else
                {
                    // Script data tables not handled by the custom pass summarise every
                    // ISARCHIVEING attribute in the raw table's ATTRIBUTEID column and filter on
                    // COLLECTIONTIME directly.
                    query = "insert into "+archiveDataTableName+" select "+endTime+","+tableName+"."+resourceColumnName+","+1+",AM_ATTRIBUTES.ATTRIBUTEID,min("+tableName+"."+attributeColumnName+") as MINVALUE,max("+tableName+"."+attributeColumnName+") as MAXVALUE,sum("+tableName+"."+attributeColumnName+") as TOTAL,count("+tableName+"."+attributeColumnName+") as TOTALCOUNT,'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from "+tableName+",AM_ATTRIBUTES,AM_ATTRIBUTES_EXT where "+tableName+".ATTRIBUTEID = AM_ATTRIBUTES.ATTRIBUTEID  and AM_ATTRIBUTES_EXT.attributeid=AM_ATTRIBUTES.attributeid and AM_ATTRIBUTES_EXT.isarchiveing=1 and "+tableName+".COLLECTIONTIME between "+startTime+"  and "+endTime+" group by "+tableName+"."+resourceColumnName+",AM_ATTRIBUTES.ATTRIBUTEID";
                }

            }
            AMLog.debug("*********the archiving query is====>"+query);
            // executeQuery logs its own failures, so the time below is stored whether or not this
            // insert succeeded.
            executeQuery(query);
            
            // queryASdisk is set only in the disk branch; otherwise it stays empty and this step
            // is skipped.
            if(!queryASdisk.equals("")&&queryASdisk.length()>1){
                AMLog.debug("*********the archiving query for AS400 disk is====>"+queryASdisk);
                executeQuery(queryASdisk);
            }
            // Records endTime under createKey; getTimeStamps reads it as the next window's start.
            insertLastArchivedTime(createKey,endTime+" ");
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
    }

    /**
     * Inserts Last Archived information to DB 
     */
    public static void insertLastArchivedTime(String key,String value)
    {	
        // Upsert by select-then-write: an update when the key exists, an insert otherwise. Key and
        // value are trimmed, so '1700000000000 ' stores 1700000000000; a value that does not parse
        // as a long throws inside the try and nothing is written.
        ResultSet set = null;
        PreparedStatement ps = null;
        PreparedStatement ps1 = null;

        try
        {
            String insertquery = "insert into AM_ATTRIBUTES_ARCHIVEDTIME_MAPPING values(?,?)";
            String updatequery = "update AM_ATTRIBUTES_ARCHIVEDTIME_MAPPING set LASTARCHIVEDTIME=? where NAME=?";
            String selectquery = "select LASTARCHIVEDTIME from AM_ATTRIBUTES_ARCHIVEDTIME_MAPPING where NAME=?";
            ps = AMConnectionPool.getPreparedStatement(selectquery);
            ps.setString(1, key.trim());
            set = AMConnectionPool.executeQuery(ps); 
            if(set.next()) 
            {
                ps1 = AMConnectionPool.getPreparedStatement(updatequery);
                ps1.setLong(1, Long.parseLong(value.trim()));
                ps1.setString(2, key.trim());
            }
            else
            {
                ps1 = AMConnectionPool.getPreparedStatement(insertquery);
                ps1.setString(1, key.trim());
                ps1.setLong(2, Long.parseLong(value.trim()));
            }
            AMConnectionPool.executeUpdateStmt(ps1);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            AMConnectionPool.closeResultSet(set);
            AMConnectionPool.closePreparedStatement(ps1);
            AMConnectionPool.closePreparedStatement(ps);
        }
    }


    public static ArrayList getCustomTypeAttributes()
    {
        // A new empty list on every call.
        return new ArrayList();
    }

    /**
     * This method returns all Oracle Archivable tables
     *@return List, holds the table names to archived
     */
    public static ArrayList getAllOracleDataTables()
    {
        // Fixed lowercase names; archiveData lowercases the config table name before checking
        // membership. A new list is built on each call.
        ArrayList toReturn = new ArrayList();
        try
        {
            toReturn.add("instancedetails");
            toReturn.add("instancestatus");
            toReturn.add("oracleblockers");
            toReturn.add("oraclewaiters");
            toReturn.add("rollbackdata");
            toReturn.add("sessioninfo");
            toReturn.add("datafiles");
            toReturn.add("sgadetails");
            toReturn.add("sgastatus");
            toReturn.add("tablespacedetails");
            toReturn.add("tablespacestatus");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return toReturn;
    }


	/**
	 * Groups archivable attribute ids by dataTable#archiveTable#valueColumn#residColumn. Rows
	 * (10,T,A,V,R) and (11,T,A,V,R) become key 'T#A#V#R' with value '10,11'. The LinkedHashMaps
	 * keep the query's ORDER BY, so archiveData visits groups sorted by archive table, data table
	 * and value column.
	 */
	public static Map getAllDetailsForArcheving()
	{
		ResultSet set=null;
		new AMConnectionPool();
		Map data=new LinkedHashMap ();
		try
		{
			Map tempdata = new LinkedHashMap();
			String createKey="";
			Vector v= null;
			String Query = "SELECT DISTINCT ext.ATTRIBUTEID,ext.DATATABLE,ext.ARCHIVEDDATA_TABLENAME,ext.VALUE_COL,ext.RESID_COL FROM AM_ATTRIBUTES_EXT AS ext,AM_ATTRIBUTES AS att, AM_ManagedObject AS mo WHERE att.ATTRIBUTEID=ext.ATTRIBUTEID AND att.TYPE<>3 AND ext.ISARCHIVEING=1 AND mo.TYPE=att.RESOURCETYPE AND mo.TYPE NOT LIKE '%TEMPLATE' ORDER BY ARCHIVEDDATA_TABLENAME,DATATABLE,VALUE_COL";
			// The admin query also limits managed objects to RESOURCEID below
			// EnterpriseUtil.RANGE; both skip template types and attributes of TYPE 3.
			if(EnterpriseUtil.isAdminServer()){
				Query = "SELECT DISTINCT ext.ATTRIBUTEID,ext.DATATABLE,ext.ARCHIVEDDATA_TABLENAME,ext.VALUE_COL,ext.RESID_COL FROM AM_ATTRIBUTES_EXT AS ext,AM_ATTRIBUTES AS att, AM_ManagedObject AS mo WHERE att.ATTRIBUTEID=ext.ATTRIBUTEID AND att.TYPE<>3 AND ext.ISARCHIVEING=1 AND mo.TYPE=att.RESOURCETYPE AND mo.TYPE NOT LIKE '%TEMPLATE' AND RESOURCEID < "+EnterpriseUtil.RANGE+" ORDER BY ARCHIVEDDATA_TABLENAME,DATATABLE,VALUE_COL";
			}
			// In sqlManager mode this query replaces either of the above, listing the resource
			// types directly and dropping the managed-object join and DISTINCT.
			if(Constants.sqlManager){
				Query="select ext.ATTRIBUTEID,ext.DATATABLE,ext.ARCHIVEDDATA_TABLENAME,ext.VALUE_COL,ext.RESID_COL from AM_ATTRIBUTES_EXT as ext,AM_ATTRIBUTES as att where att.ATTRIBUTEID=ext.ATTRIBUTEID and att.TYPE<>3 and ext.ISARCHIVEING=1 and RESOURCETYPE in ('DataBase','Disk','MSSQL-DB-server','Data file','Log file','MSSQL-Subscription','Node','NetInterface','QueryMonitor','QueryMonitor_Execution Time_ROW','Windows 2003') order by ARCHIVEDDATA_TABLENAME,DATATABLE,VALUE_COL";
			}
			set = AMConnectionPool.executeQueryStmt(Query);
			while(set.next())
			{
				String attId = set.getString("ATTRIBUTEID");
				String dataTable = set.getString("DATATABLE");
				String archivedTable = set.getString("ARCHIVEDDATA_TABLENAME");
				String valueColumn = set.getString("VALUE_COL");
				String residColumn = set.getString("RESID_COL");
				// A null column becomes the text 'null' in the key, so the key still has four
				// parts.
				createKey = dataTable+"#"+archivedTable+"#"+valueColumn+"#"+residColumn;
				if(!tempdata.containsKey((Object)createKey))
				{
					v = new Vector();
					tempdata.put(createKey, v);	
				}
				else
				{ v = (Vector)tempdata.get(createKey); }
				// Ids of one key accumulate in the order the query returns them.
				v.add(attId);		
			}
			Set keyset = tempdata.keySet();
			Iterator itr = keyset.iterator();
			while(itr.hasNext())
			{
				String tablename = itr.next().toString();
				Vector attids = (Vector)tempdata.get(tablename);
				String attributeids = getConvertedToString(attids);
				data.put(tablename, attributeids);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{	closeResultSet(set); }
			catch(Exception e)
			{	e.printStackTrace(); }
		}	
		return data;
	}




    /**
     * Joins the elements with commas and no trailing comma: [10, 11, 12] gives '10,11,12', and
     * null or empty gives ''.
     */
    public static String getConvertedToString(Vector RESV){
        StringBuffer condition= new StringBuffer("");
        try{

            if(RESV != null) {
                if(RESV.size() > 0){
                    for (int i=0; i<RESV.size(); i++) {
                        if ((i+1) == RESV.size()) {
                            condition.append(RESV.get(i)+"");
                        }else{
                            condition.append(RESV.get(i)+",");
                        }
                    }//no i18n
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return condition.toString();
    }


    /**
     * Turns each key of getValuesForAcheving into a config row; that map must be set first,
     * otherwise the exception is caught and an empty list is returned.
     */
    public final static List getConfigRows()
    {
        List al = new LinkedList();
        ResultSet set1=null;
        try
        {
            Set keyset = getValuesForAcheving.keySet();
            Iterator itr = keyset.iterator();
            while(itr.hasNext())
            {
                String keys = itr.next().toString();
                String[] temp = keys.split("#");
                // Keys with fewer than four parts are dropped; String.split discards trailing
                // empty strings, so 'T#A#V#' splits into three parts and is dropped.
                if(temp.length > 0 && temp.length>=4)
                {
                    Properties configRow = new Properties();
                    configRow.setProperty("tableName",temp[0]);
                    configRow.setProperty("archiveDataTable",temp[1]);
                    configRow.setProperty("attributeColumnName",temp[2]);
                    configRow.setProperty("resourceColumnName",temp[3]);
                    // attributeID holds the comma-separated id list, which the queries put into IN
                    // clauses.
                    configRow.setProperty("attributeID",getValuesForAcheving.get(keys).toString());
                    al.add(configRow);
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            try{	closeResultSet(set1); }
            catch(Exception e)
            {}
        }	
        return al;
    }


    /**
     * Runs the stored REST API summary query for the window and records no last archived time, so
     * the next window is derived from the archive table itself.
     */
    public final static void archiveRestAPICustomData(long startTime, long endTime){
        String query="";
        try{
            query = DBQueryUtil.getDBQuery(
                    "am.amdataarchiverimpl.archiveRestAPICustomData",
                    new String[] {startTime+"", endTime+""});
            DBQueryUtil.executeUpdateStmt(query);
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Summarises operation execution time per WSM instance under fixed attribute 3506, skipping
     * -1, then runs the stored custom WSM query; the WSM key is stored only when that second
     * update does not throw.
     */
    public final static void archiveWSMData(long startTime, long endTime)
    {
        String query = "insert into AM_WEBSERVICE_MinMaxAvgData select " +
                 endTime+",i.ID,1,3506,min(od.executiontime),max(od.executiontime),sum(od.executiontime)" +
                 ",count(executiontime),'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from " +
                 "AM_WSM_OperationData od,AM_WSM_Instance i where od.instanceid=i.id and od.executiontime<>-1 and " +
                 "od.collectiontime between "+startTime+" and "+endTime+" group by i.id";
        try
        {
            executeQuery(query);
            query = DBQueryUtil.getDBQuery(
                    "am.amdataarchiverimpl.archiveWSMCustomData",
                    new String[] {startTime+"", endTime+""});
            DBQueryUtil.executeUpdateStmt(query);
            insertLastArchivedTime("WSM", endTime+"");
            AMLog.debug("archiveWSMCustomData===>"+query);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Summarises CAM numeric values per resource for attributes listed in AM_ArchiverCAMConfig,
     * skipping -1. executeQuery handles its own failures, so the CAM key is stored in every case.
     */
    public final static void archiveCAMData(long startTime, long endTime)
    {
        executeQuery("insert into AM_MinMaxAvgData select "+endTime+",AM_CAM_DC_RESOURCE_ATTRIBUTES_MAPPER.RESOURCEID,"+1+",AM_ArchiverCAMConfig.ATTRIBUTEID,min(VALUE),max(VALUE),sum(VALUE),count(VALUE),'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from AM_CAM_NUMERIC_DATA,AM_CAM_DC_RESOURCE_ATTRIBUTES_MAPPER,AM_ArchiverCAMConfig where AM_CAM_NUMERIC_DATA.ATTRIBUTEID= AM_CAM_DC_RESOURCE_ATTRIBUTES_MAPPER.ATTRIBUTEID and AM_CAM_DC_RESOURCE_ATTRIBUTES_MAPPER.ATTRIBUTEID = AM_ArchiverCAMConfig.ATTRIBUTEID  and AM_CAM_NUMERIC_DATA.COLLECTIONTIME between "+startTime+"  and "+endTime+" and AM_CAM_NUMERIC_DATA.VALUE <> -1 group by AM_CAM_DC_RESOURCE_ATTRIBUTES_MAPPER.RESOURCEID,AM_ArchiverCAMConfig.ATTRIBUTEID");
        insertLastArchivedTime("CAM", endTime+" ");
    }
    /**
     * Runs the stored WMI summary query; the WMI key is stored only after it completes without an
     * exception.
     */
    public final static void archiveWMIData(long startTime, long endTime)
    {
        String query = "";
        try
        {
            query = DBQueryUtil.getDBQuery(
                    "am.amdataarchiverimpl.archiveWMIData",
                    new String[] {startTime+"", endTime+""});
            DBQueryUtil.executeUpdateStmt(query);
            insertLastArchivedTime("WMI", endTime+"");
            AMLog.debug("archiveWMIData===>"+query);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Summarises busy threads as EXECUTETHREADS minus EXECUTETHREADCURRENTIDLECOUNT under fixed
     * attribute 235, so 20 threads with 5 idle count as 15. Rows whose EXECUTETHREADS is -1 are
     * skipped.
     */
    public final static void archiveWLSThreadData(long startTime, long endTime)
    {
        try{
            executeQuery("insert into AM_THREAD_MinMaxAvgData select "+endTime+",AM_WLS_ThreadData.ID,"+1+",235,MIN(EXECUTETHREADS-EXECUTETHREADCURRENTIDLECOUNT) AS MIN ,MAX(EXECUTETHREADS-EXECUTETHREADCURRENTIDLECOUNT) AS MAX,SUM(EXECUTETHREADS-EXECUTETHREADCURRENTIDLECOUNT)  AS SUM , COUNT(EXECUTETHREADS-EXECUTETHREADCURRENTIDLECOUNT) AS COUNT,'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from AM_WLS_ThreadData where AM_WLS_ThreadData.COLLECTIONTIME between "+startTime+"  and "+endTime+" and AM_WLS_ThreadData.EXECUTETHREADS <> -1 group by AM_WLS_ThreadData.ID");
            insertLastArchivedTime("WLSTHREAD", endTime+" ");
        }catch(Exception exp){
            exp.printStackTrace();
        }
    }

    /**
     * A null or blank archive table logs and stores no time. The key custom_<archivedTable> is the
     * one getTimeStamps reads for custom_ table keys.
     */
    public final static void archivescalarData(long startTime,long endTime,String rawtablename,String archivedTable)
    {
        String query = "";
        try{
            if(archivedTable != null && !archivedTable.trim().equals(""))
            {
                query = DBQueryUtil.getDBQuery(
                        "am.amdataarchiverimpl.archivescalarData",
                        new String[] {startTime+"", endTime+"", rawtablename, archivedTable});
                DBQueryUtil.executeUpdateStmt(query);
                insertLastArchivedTime("custom_"+archivedTable, endTime+" ");
                AMLog.debug("CustomtQuery===>"+query);
            }
            else
            {
                AMLog.debug("CustomtQuery===>Type is null");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * No guard or catch: a null archive table or a failing update throws to the caller. Shares the
     * custom_<archivedTable> key with archivescalarData when both write the same table.
     */
    public final static void archiveTabularData(long startTime,long endTime,String rawtablename,String archivedTable,String tableid)
    {
        String query = DBQueryUtil.getDBQuery(
                "am.amdataarchiverimpl.archiveTabularData",
                new String[] {startTime+"", endTime+"", rawtablename, archivedTable, tableid});
        DBQueryUtil.executeUpdateStmt(query);
        AMLog.debug("CustomtQuery===>"+query);
        insertLastArchivedTime("custom_"+archivedTable, endTime+" ");
    }

    /**
     * getTimeStamps does not read this SCRIPT key back; for SCRIPT it takes the start from
     * AM_RESPONSETIME_MinMaxAvgData.
     */
    public final static void archiveScriptData(long startTime,long endTime)
    {
        String query = DBQueryUtil.getDBQuery(
                "am.amdataarchiverimpl.archiveScriptData",
                new String[] {startTime+"", endTime+""});
        DBQueryUtil.executeUpdateStmt(query);
        AMLog.debug("scriptQuery===>"+query);
        insertLastArchivedTime("SCRIPT", endTime+" ");
    }

    /**
     * Same as archiveScriptData for the tabular script table, under the SCRIPT_ROW key.
     */
    public final static void archiveScriptRowData(long startTime,long endTime)
    {
        String query = DBQueryUtil.getDBQuery(
                "am.amdataarchiverimpl.archiveScriptRowData",
                new String[] {startTime+"", endTime+""});
        DBQueryUtil.executeUpdateStmt(query);
        AMLog.debug("scriptRowQuery===>"+query);
        insertLastArchivedTime("SCRIPT_ROW", endTime+" ");
    }

    /**
     * Summarises a per-id tabular table: id '42' selects AM_SCRIPT_TABULAR_NUMERIC_DATA_42. Every
     * ISARCHIVEING attribute in that table is included, and the time goes under QM_ROW.
     */
    public final static void archiveQMRowData(String archiveTable,String id,long startTime,long endTime)
    {
        String toappend = "_"+id;
        String query =  "insert into "+archiveTable+" select "+endTime+", AM_SCRIPT_TABULAR_NUMERIC_DATA"+toappend+".RESID,"+1+",AM_ATTRIBUTES.ATTRIBUTEID,min(VALUE),max(VALUE),sum(VALUE),count(VALUE),'-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1','-1' from AM_SCRIPT_TABULAR_NUMERIC_DATA"+toappend+",AM_ATTRIBUTES,AM_ATTRIBUTES_EXT where  AM_SCRIPT_TABULAR_NUMERIC_DATA"+toappend+".ATTRIBUTEID = AM_ATTRIBUTES.ATTRIBUTEID  and AM_ATTRIBUTES_EXT.attributeid=AM_ATTRIBUTES.attributeid and AM_ATTRIBUTES_EXT.isarchiveing=1 and AM_SCRIPT_TABULAR_NUMERIC_DATA"+toappend+".COLLECTIONTIME between "+startTime+"  and "+endTime+" group by AM_SCRIPT_TABULAR_NUMERIC_DATA"+toappend+".RESID,AM_ATTRIBUTES.ATTRIBUTEID";
        AMLog.debug("QMQuery===>"+query);
        executeQuery(query);
        insertLastArchivedTime("QM_ROW", endTime+" ");
    }

    /**
     * Runs one update and only logs a failure, so callers cannot tell whether it succeeded.
     */
    private final static void executeQuery(String query)
    {
        AMConnectionPool.getInstance();
        try
        {
            AMConnectionPool.executeUpdateStmt(query);
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
    }

    /**
     * Archives the health counts of every resource from <code>AM_ManagedObjectData</code>
     * into one hourly record per resource in <code>AM_ManagedObjectHistoryData</code>.
     */
    private final void archiveAvailabilityAndHealthData(long startTime, long endTime)
    {
        // Rows come ordered by RESID, so all health groups of one resource are adjacent; counts
        // accumulate until RESID changes, then one DURATION 1 row stamped endTime is batched. Rows
        // (RESID, HEALTH, count) of (7,1,3), (7,5,9) and (8,4,2) give resource 7 critical 3, clear
        // 9, total 12, and resource 8 warning 2, total 2.
        ResultSet set = null;
        String query = "";
        // On the admin server only resources below EnterpriseUtil.RANGE are read; HEALTH -1 rows
        // are skipped in both queries.
        if(EnterpriseUtil.isAdminServer){
            query = "select RESID,HEALTH,count(*) from AM_ManagedObjectData where COLLECTIONTIME between "+startTime+" and "+endTime+" and RESID < "+EnterpriseUtil.RANGE+" and HEALTH <> -1 group by RESID,HEALTH order by RESID";
        }else{
            query = "select RESID,HEALTH,count(*) from AM_ManagedObjectData where COLLECTIONTIME between "+startTime+" and "+endTime+" and HEALTH <> -1 group by RESID,HEALTH order by RESID";
        }
        AMConnectionPool.getInstance();
        int resID = 0;
        int totalCount = 0;
        int uptimeCount = 0;
        int downtimeCount = 0;
        int clearCount = 0;
        int warningCount = 0;
        int criticalCount = 0;
        boolean gotData = false;
        PreparedStatement pst = null;
        try
        {
            pst = AMConnectionPool.getPreparedStatement("insert into AM_ManagedObjectHistoryData (ARCHIVEDTIME,RESID,DURATION,AVAILABILITYCOUNT,CLEARCOUNT,CRITICALCOUNT,WARNINGCOUNT,TOTALCOUNT) values(?,?,?,?,?,?,?,?)");
            set = AMConnectionPool.executeQueryStmt(query);
            while(set.next())
            {
                gotData = true;
                int curresID = set.getInt("RESID");

                // 0 means no resource yet, so the first row opens the first group.
                if(resID ==0)
                {	resID = curresID;	}

                if(resID != curresID)
                {
                    pst.setLong(1, endTime);
                    pst.setInt(2, resID);
                    pst.setInt(3, 1);
                    pst.setLong(4, uptimeCount);
                    pst.setLong(5, clearCount);
                    pst.setLong(6, criticalCount);
                    pst.setLong(7, warningCount);
                    pst.setLong(8, totalCount);
                    AMLog.debug("Archiver : ResourceId : "+resID+" Archived data Bt "+new java.util.Date(startTime)+" and "+new java.util.Date(endTime)+" => CRITICAL : "+criticalCount+" CLEAR : "+clearCount+" WARNING : "+warningCount);
                    pst.addBatch();

                    resID = curresID;
                    totalCount = 0;
                    uptimeCount = 0;
                    downtimeCount = 0;
                    clearCount = 0;
                    warningCount = 0;
                    criticalCount = 0;
                }
                // Every health value adds to the total; values other than 1, 4 and 5 count only
                // there.
                int count = set.getInt(3);
                totalCount += count;
                int health = set.getInt("HEALTH");
                if(health == 1){//Critical
                    criticalCount = count;
                }
                else if(health == 4){//Warning
                    warningCount = count;
                }
                else if(health == 5){//Clear
                    clearCount = count;
                }
            }
            // The last group is not flushed inside the loop, so it is added here; with no rows
            // nothing is batched or inserted.
            if(gotData)
            {
                pst.setLong(1, endTime);
                pst.setInt(2, resID);
                pst.setInt(3, 1);
                pst.setLong(4, uptimeCount);
                pst.setLong(5, clearCount);
                pst.setLong(6, criticalCount);
                pst.setLong(7, warningCount);
                pst.setLong(8, totalCount);
                pst.addBatch();

                AMLog.debug("Archiver : ResourceId : "+resID+" Archived data Bt "+new java.util.Date(startTime)+" and "+new java.util.Date(endTime)+"Archiver => CRITICAL : "+criticalCount+" CLEAR : "+clearCount+" WARNING : "+warningCount);
                AMConnectionPool.executeBatch(pst); 
            }
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
        finally
        {
            closeResultSet(set);
            // pst is null if preparing failed; the exception from close is then ignored.
            try{pst.close();}catch(Exception e){}
        }
    }// end of  Method

    /**
     * Sets lastArchivedTime to the newest Event TTIME; an empty table reads 0 and leaves the
     * previous value. Query failures propagate to the caller, which archiveData catches.
     */
    public final static void calculateLastArchivedTime() throws Exception
    {
    	 AMConnectionPool.getInstance();
       long maxTime = 0;
       String checkQuery = "select max(TTIME) from Event";
       ResultSet set = AMConnectionPool.executeQueryStmt(checkQuery);
       if(set.next()){
           maxTime = set.getLong(1);
       }
       closeResultSet(set);

       if( maxTime > 0 ){
           lastArchivedTime = maxTime;
       }
    }

    /**
     * Writes lastArchivedTime to AM_GLOBALCONFIG: an update when the static block set the flag and
     * the row exists, an insert otherwise.
     */
    public void shutDown()
    {
        try
        {
            AMConnectionPool.getInstance();
            // updated is 0 when the flag is false or no row matched, and either case falls through
            // to the insert.
            int updated = update ? AMConnectionPool.executeUpdateStmt("update AM_GLOBALCONFIG set VALUE='"+String.valueOf(lastArchivedTime)+"' where NAME='lastArchivedTime'") : 0;
            if(updated == 0){
                AMConnectionPool.executeUpdateStmt("insert into AM_GLOBALCONFIG values('lastArchivedTime','"+String.valueOf(lastArchivedTime)+"')");
            }
        }
        catch(Exception exp)
        {
            AMLog.fatal("DataArchiver : Exception while saving the last archived time ",exp);
        }
    }

    /**
     * Closes through AMConnectionPool.closeStatement; null is ignored and errors are logged.
     * Clearing the parameter affects only this local copy.
     */
    private final static void closeResultSet(ResultSet set)
    {
        try
        {
            if(set != null)
            {
                AMConnectionPool.closeStatement(set);
                set = null;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Rolls hourly rows (DURATION 1) into daily rows (DURATION 2), both in
     * AM_ManagedObjectHistoryData and in each archive table DBUtil lists. It is a non-static inner
     * class so run can clear the outer scheduleForDailyReport flag.
     */
    class DailyReportGenerator implements Runnable
    {

        public void run() {
            long currentTime = System.currentTimeMillis();
            // Cleared first so the next archiveData pass queues another daily task even if this
            // run fails.
            scheduleForDailyReport = false;
            ResultSet set = null;
            AMConnectionPool.getInstance();
            PreparedStatement pst = null;
            PreparedStatement pst1 = null;
            long minTimeInHistoryTable = 0;
            long maxTimeInHistoryTable = 0;
            String query = "select min(ARCHIVEDTIME),max(ARCHIVEDTIME) from AM_ManagedObjectHistoryData where DURATION=1 group by DURATION";
            long startTime=0;
            long endTime=0;
            String checkQuery = "select max(ARCHIVEDTIME) as lastArchivedTime from AM_ManagedObjectHistoryData where DURATION=2";
            try
            {
                pst = AMConnectionPool.getPreparedStatement("insert into AM_ManagedObjectHistoryData (ARCHIVEDTIME,RESID,DURATION,AVAILABILITYCOUNT,CLEARCOUNT,CRITICALCOUNT,WARNINGCOUNT,TOTALCOUNT) values(?,?,?,?,?,?,?,?)");
                set = AMConnectionPool.executeQueryStmt(query);
                // GROUP BY DURATION gives no row when no hourly rows exist; both times then stay
                // 0.
                if(set.next()){
                    minTimeInHistoryTable = set.getLong(1);
                    maxTimeInHistoryTable = set.getLong(2);
                }
                closeResultSet(set);

                set = AMConnectionPool.executeQueryStmt(checkQuery);
                // max() without GROUP BY yields a row, so startTime is the last daily time, or 0
                // when there is none, and the range then covers all hourly rows below endTime.
                if(set.next()){
                    startTime = set.getLong(1);
                    endTime   = maxTimeInHistoryTable;			
                }
                else{
                    startTime = minTimeInHistoryTable;
                    endTime	  = maxTimeInHistoryTable;
                }
                closeResultSet(set);
                String qu = "";

                if(EnterpriseUtil.isAdminServer())
                {	
                    // ARCHIVEDTIME >= start and < end: hourly rows at 100, 200 and 300 with no
                    // daily rows give endTime 300, so 100 and 200 are summed into one daily row
                    // stamped 300, and the next run starts at 300 and includes that row.
                    qu = "select RESID,sum(AVAILABILITYCOUNT),sum(CLEARCOUNT),sum(CRITICALCOUNT),sum(WARNINGCOUNT),sum(TOTALCOUNT) from AM_ManagedObjectHistoryData where DURATION=1 and ARCHIVEDTIME >="+startTime+" and ARCHIVEDTIME <"+endTime+" and RESID<"+EnterpriseUtil.RANGE+" group by RESID";
                }
                else
                {
                    qu = "select RESID,sum(AVAILABILITYCOUNT),sum(CLEARCOUNT),sum(CRITICALCOUNT),sum(WARNINGCOUNT),sum(TOTALCOUNT) from AM_ManagedObjectHistoryData where DURATION=1 and ARCHIVEDTIME >="+startTime+" and ARCHIVEDTIME <"+endTime+" group by RESID";
                }
                set = AMConnectionPool.executeQueryStmt(qu);
                while(set.next())
                {
                    pst.setLong(1, endTime);
                    pst.setInt(2, set.getInt(1));
                    pst.setInt(3, 2);
                    pst.setLong(4, set.getLong(2));
                    pst.setLong(5, set.getLong(3));
                    pst.setLong(6, set.getLong(4));
                    pst.setLong(7, set.getLong(5));
                    pst.setLong(8, set.getLong(6));
                    pst.addBatch();
                }
                AMLog.debug("DataArchiver : Executed Houly - Daily data ");
                pst.executeBatch();
                // Set after the history rollup batch, before the archive tables are rolled up.
                EnterpriseUtil.setSynchDailyReport(true);
                closeResultSet(set);
                // Each archive table is rolled up over the same range: min of MINVALUE, max of
                // MAXVALUE, and sums of TOTAL and TOTALCOUNT per resource and attribute.
                ArrayList ATables = DBUtil.getAllArchiveTableNames();
                for(int k=0;k<ATables.size();k++)
                {
                    try
                    {
                        String tableName = ATables.get(k).toString();
                        tableName = AMSecurityUtil.matchTableNamePattern(tableName);
                        if(tableName != null){
                        	  // The statement from the previous table is closed before preparing
                        	  // one for this table's name.
                        	  AMConnectionPool.closePreparedStatement(pst1);
                        	  pst1 = AMConnectionPool.getPreparedStatement("insert into "+tableName+" (ARCHIVEDTIME,RESID,DURATION,ATTRIBUTEID,MINVALUE,MAXVALUE,TOTAL,TOTALCOUNT) values(?,?,?,?,?,?,?,?)");
                              String qu1 = "";
                              if(EnterpriseUtil.isAdminServer())
                              {
                                  qu1 = "select RESID,ATTRIBUTEID,min("+tableName+".MINVALUE),max("+tableName+".MAXVALUE),sum("+tableName+".TOTAL),sum("+tableName+".TOTALCOUNT) from "+tableName+" where DURATION=1 and ARCHIVEDTIME >="+startTime+" and ARCHIVEDTIME <"+endTime+" and RESID<"+EnterpriseUtil.RANGE+" group by RESID,ATTRIBUTEID";
                              }
                              else
                              {
                                  qu1 = "select RESID,ATTRIBUTEID,min("+tableName+".MINVALUE),max("+tableName+".MAXVALUE),sum("+tableName+".TOTAL),sum("+tableName+".TOTALCOUNT) from "+tableName+" where DURATION=1 and ARCHIVEDTIME >="+startTime+" and ARCHIVEDTIME <"+endTime+" group by RESID,ATTRIBUTEID";
                              }
                              set = AMConnectionPool.executeQueryStmt(qu1);
                              while(set.next())
                              {
                                  pst1.setLong(1, endTime);
                                  pst1.setInt(2, set.getInt(1));
                                  pst1.setInt(3, 2);
                                  pst1.setInt(4, set.getInt(2));
                                  pst1.setLong(5, set.getLong(3));
                                  pst1.setLong(6, set.getLong(4));
                                  pst1.setLong(7, set.getLong(5));
                                  pst1.setLong(8, set.getLong(6));
                                  pst1.addBatch();
                              }
                              closeResultSet(set);
                              pst1.executeBatch();	
                        }
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch(Exception exp)
            {
                exp.printStackTrace();
            }
            finally
            {
                closeResultSet(set);
                try{
                    pst.close();
                    pst1.close();
                }catch(Exception e)
                {}
            }
        }		
    }

    class WeeklyReportGenerator implements Runnable
    {
        /**
         * Clears the weekly flag and queues a monthly task when none is pending.
         */
        public void run() {
            scheduleForWeeklyReport = false;
            if ( !scheduleForMonthlyReport ) {
                Date d = ArchiverUtil.getMonthlyReportGenerationDate(System.currentTimeMillis());
                Scheduler.getScheduler("Archiving").scheduleTask(new MonthlyReportGenerator(), d);
                scheduleForMonthlyReport = true;
            }
        }
    }

    /**
     * Rolls daily rows (DURATION 2) in AM_ManagedObjectHistoryData into monthly rows (DURATION 3);
     * archive tables are not rolled up here. When isAlreadyArchived holds it sums one range,
     * otherwise it backfills month by month.
     */
    class MonthlyReportGenerator implements Runnable
    {
        public void run() {
            // Cleared first so archiveData can queue the next monthly task.
            scheduleForMonthlyReport = false;
            long startTime=0;
            long endTime=0;
            ResultSet set = null;
            AMConnectionPool.getInstance();
            java.util.Date date = new java.util.Date(System.currentTimeMillis());
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            PreparedStatement pst = null;
            long minTimeInHistoryTable = 0;
            long maxTimeInHistoryTable = 0;
            Hashtable timeStamps = new Hashtable();
            boolean isArchived = true;
            try
            {
                pst = AMConnectionPool.getPreparedStatement("insert into AM_ManagedObjectHistoryData (ARCHIVEDTIME,RESID,DURATION,AVAILABILITYCOUNT,CLEARCOUNT,CRITICALCOUNT,WARNINGCOUNT,TOTALCOUNT) values(?,?,?,?,?,?,?,?)");
                String query = "select min(ARCHIVEDTIME),max(ARCHIVEDTIME) from AM_ManagedObjectHistoryData where DURATION=2 group by DURATION";
                String checkQuery = "select max(ARCHIVEDTIME) as lastArchivedTime from AM_ManagedObjectHistoryData where DURATION=3";
                set = AMConnectionPool.executeQueryStmt(query);
                if(set.next()){
                    minTimeInHistoryTable = set.getLong(1);
                    maxTimeInHistoryTable = set.getLong(2);
                }
                closeResultSet(set);

                set = AMConnectionPool.executeQueryStmt(checkQuery);
                // Unlike the daily task, a zero result is tested, so with no monthly rows the
                // start falls back to the oldest daily row.
                if(set.next() && set.getLong(1) > 0){
                    startTime = set.getLong(1);
                    endTime   = maxTimeInHistoryTable;			
                }
                else{
                    startTime = minTimeInHistoryTable;
                    endTime	  = maxTimeInHistoryTable;
                }
                closeResultSet(set);
                set = null;
                String qu = "";
                // Nothing is written unless daily data exists and the range is not empty.
                if(startTime>0 && endTime>startTime){
                    // When isAlreadyArchived holds, one range from the last monthly time to the
                    // newest daily time is summed and stamped at 23:00 on the last day of the
                    // previous month, in local time.
                    if(isAlreadyArchived("3")){
                        ArrayList temp = new ArrayList();
                        temp.add(startTime+"");
                        temp.add(endTime+"");
                        timeStamps.put(1, temp);
                        cal.add(Calendar.MONTH, -1);
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);						
                    }
                    else{
                        // Otherwise each slice from getMonthlyTimeStamp is summed and stamped with
                        // its own end.
                        timeStamps = getMonthlyTimeStamp(startTime,endTime);
                        isArchived = false;
                    }
                    // Slices are keyed 1 to n, so the loop reads them in order.
                    for(int j=1; j<=timeStamps.size(); j++)
                    {
                        try
                        {
                            ArrayList tempList = (ArrayList)timeStamps.get(j);
                            String starttime = (String)tempList.get(0);
                            String endtime = (String)tempList.get(1);;
                            if(starttime != null && endtime != null)
                            {
                                if(EnterpriseUtil.isAdminServer())
                                {	
                                    qu = "select RESID,sum(AVAILABILITYCOUNT),sum(CLEARCOUNT),sum(CRITICALCOUNT),sum(WARNINGCOUNT),sum(TOTALCOUNT) from AM_ManagedObjectHistoryData where DURATION=2 and ARCHIVEDTIME >="+starttime+" and ARCHIVEDTIME <"+endtime+" and RESID<"+EnterpriseUtil.RANGE+" group by RESID";
                                }
                                else
                                {
                                    qu = "select RESID,sum(AVAILABILITYCOUNT),sum(CLEARCOUNT),sum(CRITICALCOUNT),sum(WARNINGCOUNT),sum(TOTALCOUNT) from AM_ManagedObjectHistoryData where DURATION=2 and ARCHIVEDTIME >="+starttime+" and ARCHIVEDTIME <"+endtime+" group by RESID";
                                }
                                set = AMConnectionPool.executeQueryStmt(qu);
                                while(set.next())
                                {
                                    // isArchived selects the ARCHIVEDTIME: the fixed
                                    // previous-month stamp or the slice end.
                                    if(isArchived){
                                        pst.setLong(1, cal.getTimeInMillis());
                                    }else{
                                        pst.setLong(1, Long.parseLong(endtime));
                                    }
                                    pst.setInt(2, set.getInt(1));
                                    pst.setInt(3, 3);
                                    pst.setLong(4, set.getLong(2));
                                    pst.setLong(5, set.getLong(3));
                                    pst.setLong(6, set.getLong(4));
                                    pst.setLong(7, set.getLong(5));
                                    pst.setLong(8, set.getLong(6));
                                    pst.addBatch();
                                }
                                AMLog.debug("DataArchiver : Executed Daily - Monthly data ");
                                pst.executeBatch();
                            }
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                closeResultSet(set);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    pst.close();
                }
                catch(Exception e){e.printStackTrace();}
            }
        }
    }

    /**
     * Splits a range into month slices ending at 23:00 on a month's last day. The first slice runs
     * from the end of the month before startTime's month to the end of startTime's month, and each
     * later slice begins where the previous one ended. Slicing stops once a slice end passes
     * endTime, so daily rows after the last complete month end wait for a later run.
     */
    private static Hashtable getMonthlyTimeStamp(long startTime,long endTime)
    {
        Hashtable data = new Hashtable();
        boolean firstTime = true;
        int i =0;
        try
        {	
            while(true)
            {
                i++;
                ArrayList timeStamps = new ArrayList();
                Calendar cal = Calendar.getInstance();
                cal.setTime(new java.util.Date(startTime));
                if(firstTime){
                    cal.add(Calendar.MONTH, -1);
                    firstTime = false;
                }
                // The day is set with getActualMaximum, so months of 28, 29, 30 and 31 days all
                // end on their real last day.
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                Calendar caln = Calendar.getInstance();
                caln.setTime(cal.getTime());
                // Adding a month can land short of the next month's end, so the day is reset to
                // that month's maximum after the add.
                caln.add(Calendar.MONTH, 1);
                caln.set(Calendar.DAY_OF_MONTH, caln.getActualMaximum(Calendar.DAY_OF_MONTH));
                startTime = caln.getTimeInMillis();
                // The only exit besides an exception: a slice that would end after endTime is not
                // added.
                if(endTime < startTime){
                    return data;
                }
                timeStamps.add(cal.getTimeInMillis()+"");
                timeStamps.add(startTime+"");
                data.put(i, timeStamps);

            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * True when a history row with the given DURATION exists, or when the earliest managed object
     * was created after 23:00 on the last day of the previous month, using the local calendar.
     */
    private static boolean isAlreadyArchived(String duration)
    {
        boolean flag = false;
        ResultSet set = null;		
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MONTH, -1);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        try
        {
            AMConnectionPool.getInstance();
            // The duration is concatenated into the query; callers pass '3'.
            String query = "select * from AM_ManagedObjectHistoryData where DURATION="+duration;
            set = AMConnectionPool.executeQueryStmt(query);		
            if(set.next()){
                flag = true;
            }
            closeResultSet(set);
            query = "select min(CREATIONTIME) from AM_ManagedObject";
            set = AMConnectionPool.executeQueryStmt(query);
            // An empty AM_ManagedObject reads min as 0, which is not after the cutoff, so the
            // result then depends only on the history rows.
            while(set.next())
            {
                // Monitors created only after the end of last month have nothing older to archive
                if(set.getLong(1) > cal.getTimeInMillis()){
                    return true;
                }
            }
            return flag ? true : false;
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                closeResultSet(set);
            }catch(Exception e){}
        }
        // Reached only after an exception, which reports false.
        return false;
    }
    
    /**
     * Returns the resource type ids of the NWD, EMO and SAN resource groups.
     */
     public ArrayList getNonConfMonitors(){
          // Type ids are read as strings so archiveCustomTypes can compare them with
          // Constants.getTypeId results.
          AMConnectionPool.getInstance();
          ResultSet rs=null;
          ArrayList networkDeviceList=new ArrayList();
          try{
              String query="select RESOURCETYPEID from AM_ManagedResourceType where RESOURCEGROUP IN('NWD','EMO','SAN')";
              rs=AMConnectionPool.executeQueryStmt(query);
              while(rs.next())
              {
                  networkDeviceList.add(rs.getString("RESOURCETYPEID"));
              }
          } catch (Exception e) {
              e.printStackTrace();
          } finally {
              try {
                  rs.close();
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
          return networkDeviceList;
       }

}
