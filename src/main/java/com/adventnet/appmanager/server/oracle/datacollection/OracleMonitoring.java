/*
 * Collects metrics from an Oracle database or pluggable database for one monitored resource on
 * each getData call. Query groups are read from an XML definition into static maps and run in file
 * order on the supplied JDBC connection. Queries are filtered by database major version,
 * configuration flags and per-resource static-data state, and each result row becomes a Properties
 * keyed by mapped column names. A group's rows are then written as name=value lines or delimited
 * table sections, merged into one tablespace table, or batch-inserted into local tables where
 * chosen columns are checked against configured thresholds. Timeouts and similar errors are
 * returned next to the text.
 */
package com.adventnet.appmanager.server.oracle.datacollection;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.dbcache.AMAttributesCache;
import com.adventnet.appmanager.dbcache.AMCacheHandler;
import com.adventnet.appmanager.fault.AMThresholdApplier;
import com.adventnet.appmanager.fault.FaultUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.NewMonitorUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.nms.applnfw.datacollection.server.ApplnDataCollectionAPI;
import com.adventnet.nms.applnfw.datacollection.server.ApplnDataCollectionInf;
import com.adventnet.nms.applnfw.datacollection.server.model.ApplnData;
import com.adventnet.nms.applnfw.datacollection.server.model.CollectData;
import com.adventnet.nms.applnfw.utils.common.ApplnMonitorUtil;
import com.adventnet.nms.extranet.utils.server.SAXErrorHandler;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.appmanager.util.OracleDBConnectionUtil;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Query definitions and static-data flags are held in static fields shared by every instance.
 * Threshold settings, per-poll severity state and collection times are held per instance.
 */
public class OracleMonitoring implements ApplnDataCollectionInf {

    /**
     * Query groups in XML order: each table name maps to a Vector of maps holding the query text
     * under "query" and its version tag under "version". getData walks this map for
     * ORACLE-DB-server monitors, so a group can depend on flags set by groups before it. The same
     * map object is cleared and refilled on reload.
     */
    private static LinkedHashMap tableQueryMap;
    /**
     * SQL text maps to the Vector of output names for its result columns, where position n names
     * result column n+1. The key is the SQL string, so two groups with identical SQL share
     * whichever mapping was parsed last.
     */
    private static Hashtable queryMap;
    /**
     * Names of groups marked static="true" in the XML. Only the presence of a key is tested; the
     * stored "false" value is never read.
     */
    private static Hashtable staticTablesHash;
    /**
     * Counterparts of the three maps above. They are filled from the same XML layout when the
     * monitor type is OraclePDB, and getData uses them for that type.
     */
    private static LinkedHashMap tableQueryMapPDB;
    private static Hashtable queryMapPDB;
    private static Hashtable staticTablesHashPDB;
    /**
     * Per resource id (an Integer key), this says whether static groups run in the current poll.
     * "false" skips them; a missing key or "true" lets them run. getData leaves "false" after each
     * poll, collectData sets "true" and deleteData removes the entry, so static groups run on a
     * resource's first poll and after each collectData call.
     */
    private static Hashtable collectstaticdata = new Hashtable();
    /**
     * Cache of insert details per resource type. populateTableProperties fills an entry on its
     * first request, the cache is shared by all instances, and an entry is never rebuilt once
     * stored.
     */
    private static HashMap oracleTableDetails = new HashMap();
    private ApplnDataCollectionAPI dcApi;
    /**
     * Records each resource id whose connection was usable in getData; the key and the value are
     * the same id. lastPolledValues maps a resource id to Properties holding "lastCollectionTime"
     * as a string, written by updateCollectionTime.
     */
    private Hashtable conftable = new Hashtable();
    private Hashtable lastPolledValues = new Hashtable();
    /**
     * Attribute id string to its accumulated STATUS, VALUE and MESSAGE per severity, built up
     * during the current poll.
     */
    private Properties attIdVsSeverity = new Properties();
    /**
     * Maps an attribute id string to its threshold Properties (criticalcondition, criticalvalue,
     * warningcondition, warningvalue, clearcondition, clearvalue) as read by
     * getConfiguredAttributeList. Entries are added or replaced but never removed here. An
     * attribute counts as configured when its key is present.
     */
    private HashMap configuredAttributes = new HashMap();
    /**
     * Keys placed in the dcErrors map that getData returns. DBNOTOPENERROR and DBNOTOPENONSTANDBY
     * map to themselves. DBSOCKETREADTIMEOUT maps to the group that timed out. DBSQLTIMEOUT maps
     * to a comma-separated list of groups whose queries hit the query timeout.
     */
    public static final String DBNOTOPENERROR = "DBNOTOPENERROR";
    public static final String DBNOTOPENONSTANDBY = "DBNOTOPENONSTANDBY";
    public static final String DBSOCKETREADTIMEOUT = "DBSOCKETREADTIMEOUT";
    public static final String DBSQLTIMEOUT = "DBSQLTIMEOUT";
    /**
     * Helper that supplies collection switches, column layouts, configured-table lists and
     * alert-log record ids to the methods below.
     */
    OracleDataCollectionUtil oracleDCUtil = new OracleDataCollectionUtil();

    static {
        // Loads the default definition file from the install root when the class is first loaded,
        // so the ORACLE-DB-server maps are usable before initialize is called.
        String xmlName = NmsUtil.AIM_ROOT + "/conf/application/Oracle.xml";
        initializeDataCollection(xmlName, "ORACLE-DB-server");
    }

	/**
	 * Rebuilds the ORACLE-DB-server maps from the given file, replacing the ones loaded by the
	 * static block, then looks up the data collection API by name.
	 */
	public void initialize(String xmlName) {
        initializeDataCollection(xmlName,"ORACLE-DB-server");
        dcApi = (ApplnDataCollectionAPI) NmsUtil.getAPI("ApplnDataCollectionAPI");
    }

    /**
     * Creates fresh empty maps for the given type before parsing. parseAndLoadData only refills
     * maps that already exist, so this must run first for a type. Any type other than the two
     * recognised names leaves every map untouched, and the parsed data is dropped.
     */
    public static void initializeDataCollection(String xmlName,String monType) {
        if ("ORACLE-DB-server".equals(monType)) {
            tableQueryMap = new LinkedHashMap();
            queryMap = new Hashtable();
            staticTablesHash = new Hashtable();
        } else if ("OraclePDB".equals(monType)) {
            tableQueryMapPDB = new LinkedHashMap();
            queryMapPDB = new Hashtable();
            staticTablesHashPDB = new Hashtable();
        }
        parseAndLoadData(xmlName,monType);
    }

    /**
     * Parses into new local maps first and copies them into the static maps only at the end, so a
     * parse failure logs and returns with the previous content intact. Expected layout: each child
     * element of the root is one group. It holds a TABLE element (name, static) and a QUERY-GROUP
     * element whose child elements carry sql and version attributes. Each of those holds one child
     * element per output column, whose name attribute becomes the mapped name.
     */
    public static void parseAndLoadData(String xmlName,String monType) {
        LinkedHashMap tableQueryMapNew = new LinkedHashMap();
        Hashtable queryMapNew = new Hashtable();
        Hashtable staticTablesHashNew = new Hashtable();
        Document document = null;
        File file = new File(xmlName);
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // With validation on, the file is checked against the DTD it declares; SAXErrorHandler
            // receives any validation errors.
            dbf.setValidating(true);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            builder.setErrorHandler(new SAXErrorHandler());
            document = builder.parse(file);
        } catch (Exception e) {
            AMLog.fatal(ApplnMonitorUtil.getString("Oracle data collector "), e);
        }
        if (document == null) {
            return;
        }
        Element root = document.getDocumentElement();
        // Merges adjacent text nodes. The loops below act only on element nodes, so whitespace
        // text between elements is passed over.
        root.normalize();
        NodeList transactionList = root.getChildNodes();
        for (int i = 0; i < transactionList.getLength(); i++) {
            Node transactionNode = transactionList.item(i);
            if (transactionNode.getNodeType() == Node.ELEMENT_NODE) {
                Element transaction = (Element) transactionNode;
                NodeList childList = transaction.getChildNodes();
                Vector queryVector = new Vector();
                String tableName = null;
                String staticData = null;
                for (int j = 0; j < childList.getLength(); j++) {
                    Node childNode = childList.item(j);
                    if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element child = (Element) childNode;
                        if (child.getNodeName().equals("TABLE")) {
                            // getAttribute returns an empty string when the attribute is absent. A
                            // TABLE without static is therefore not static, and a query without
                            // version gets the empty tag, which getData's version filter lets
                            // through on every version.
                            tableName = child.getAttribute("name");
                            staticData = child.getAttribute("static");

                            if (staticData.equalsIgnoreCase("true")) {
                                staticTablesHashNew.put(tableName, "false");
                            }
                        } else if (child.getNodeName().equalsIgnoreCase("QUERY-GROUP")) {
                            NodeList queryList = child.getChildNodes();
                            for (int k = 0; k < queryList.getLength(); k++) {
                                Node queryNode = queryList.item(k);
                                if (queryNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element queryElement = (Element) queryNode;
                                    String queryToBeExecuted = queryElement.getAttribute("sql");
                                    // The tags the filter recognises are Below12C, 12CAndAbove,
                                    // Below19C and 19CAndAbove; any other value runs on every
                                    // version.
                                    String version = queryElement.getAttribute("version");
                                    Map<String, String> queryDetails = new HashMap();
                                    queryDetails.put("query", queryToBeExecuted);
                                    queryDetails.put("version", version);
                                    NodeList mapList = queryElement.getChildNodes();
                                    Vector mapVector = new Vector();
                                    for (int l = 0; l < mapList.getLength(); l++) {
                                        Node mapNode = mapList.item(l);
                                        if (mapNode.getNodeType() == Node.ELEMENT_NODE) {
                                            Element mapElement = (Element) mapNode;
                                            String colName = mapElement.getAttribute("name");
                                            mapVector.add(colName);
                                        }
                                    }
                                    // Column names must follow the SELECT list order, because
                                    // getData reads result column index+1 for the name at index.
                                    queryMapNew.put(queryToBeExecuted, mapVector);
                                    queryVector.add(queryDetails);
                                }
                            }
                        }
                    }
                }
                // A group without a TABLE element is reported and dropped. A TABLE placed after
                // its QUERY-GROUP still works, because the name is used only after all children
                // have been read.
                if (tableName != null) {
                    tableQueryMapNew.put(tableName, queryVector);
                } else {
                    AMLog.fatal(ApplnMonitorUtil.getString("Table Name not specified in Oracle.xml"), null);
                }
            }
        }

        // clear plus putAll keeps the same map objects, so references taken earlier see the new
        // content. A map that was never created stays null and receives nothing.
        if ("ORACLE-DB-server".equals(monType)) {
            if (tableQueryMap != null) {
                tableQueryMap.clear();
                tableQueryMap.putAll(tableQueryMapNew);
            }
            if (queryMap != null) {
                queryMap.clear();
                queryMap.putAll(queryMapNew);
            }
            if (staticTablesHash != null) {
                staticTablesHash.clear();
                staticTablesHash.putAll(staticTablesHashNew);
            }
        } else if ("OraclePDB".equals(monType)) {
            if (tableQueryMapPDB != null) {
                tableQueryMapPDB.clear();
                tableQueryMapPDB.putAll(tableQueryMapNew);
            } 
            if (queryMapPDB != null) {
                queryMapPDB.clear();
                queryMapPDB.putAll(queryMapNew);
            } 
            if (staticTablesHashPDB != null) {
                staticTablesHashPDB.clear();
                staticTablesHashPDB.putAll(staticTablesHashNew);
            }
        }
    }

    @Override
	public ApplnData[] getCollectedData(CollectData coldata) {
        return null;
    }

    /**
     * Keeps one Properties per resource and overwrites its lastCollectionTime entry, creating the
     * Properties on the first call for that resource.
     */
    public void updateCollectionTime(String resourceid, long collectionTime) {
        Properties lastPolledprops = null;
        if (lastPolledValues.containsKey(resourceid)) {
            lastPolledprops = (Properties) lastPolledValues.get(resourceid);
        } else {
            lastPolledprops = new Properties();
        }
        lastPolledprops.put("lastCollectionTime", String.valueOf(collectionTime));
        lastPolledValues.put(resourceid, lastPolledprops);
    }

    /**
     * Returns the cached insert details for a resource type and builds them on the first request.
     * Any exception is printed and yields null, which insertPolledData treats as nothing to
     * insert.
     */
    public Properties getTableDetails(String resourceType) {
        try {
            if (!oracleTableDetails.containsKey(resourceType)) {
                populateTableProperties(resourceType);
            }
            return (Properties) oracleTableDetails.get(resourceType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps a poll group name to its local table, the INSERT text, the column-to-type map filled by
     * getcolNameVsTypes and, for some groups, the columns whose values are checked against
     * thresholds. Each INSERT must have as many placeholders as colVsTypes has columns, because
     * insertPolledData binds one parameter per column in that map's order. An unrecognised type
     * caches an empty Properties, so insertPolledData skips that type on every later call.
     */
    public void populateTableProperties(String resourceType) {
        Properties tableProps = new Properties();
        LinkedHashMap colVsTypes = new LinkedHashMap();
        if (resourceType.equals("SESSIONINFO")) {
            oracleDCUtil.getcolNameVsTypes("SessionInfo", colVsTypes);
            // SessionInfo's componentname column is bound to a fixed value by insertPolledData,
            // not taken from the row.
            tableProps.put("PreparedStatement", "insert into SessionInfo values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            tableProps.put("colVsTypes", colVsTypes);
            tableProps.put("DataTableName", "SessionInfo");
        } else if (resourceType.equals("SESSIONSUMMARY")) {
            oracleDCUtil.getcolNameVsTypes("SessionInfoExt", colVsTypes);
            tableProps.put("PreparedStatement", "insert into SessionInfoExt values (?,?,?,?,?,?)");
            tableProps.put("colVsTypes", colVsTypes);
            tableProps.put("DataTableName", "SessionInfoExt");
            // applyThesholdList holds column names, not attribute ids; insertPolledData resolves
            // each name to an attribute id for the monitor type.
            ArrayList applyThesholdList = new ArrayList();
            applyThesholdList.add("COUNT");
            tableProps.put("applyThesholdList", applyThesholdList);
        } else if (resourceType.equals("SESSIONWAITS")) {
            oracleDCUtil.getcolNameVsTypes("OracleSessionWaits", colVsTypes);
            tableProps.put("PreparedStatement", "insert into OracleSessionWaits values (?,?,?,?,?,?,?,?,?)");
            tableProps.put("colVsTypes", colVsTypes);
            tableProps.put("DataTableName", "OracleSessionWaits");
            ArrayList applyThesholdList = new ArrayList();
            applyThesholdList.add("WAIT_TIME");
            applyThesholdList.add("SECONDS_IN_WAIT");
            applyThesholdList.add("EVENT_OCCURRENCE");
            tableProps.put("applyThesholdList", applyThesholdList);
        } else if (resourceType.equals("BUFFERGETS")) {
            oracleDCUtil.getcolNameVsTypes("OracleBufferGets", colVsTypes);
            tableProps.put("PreparedStatement", "insert into OracleBufferGets values (?,?,?,?,?,?,?)");
            tableProps.put("colVsTypes", colVsTypes);
            tableProps.put("DataTableName", "OracleBufferGets");
            ArrayList applyThesholdList = new ArrayList();
            applyThesholdList.add("BUFFERGETSPEREXEC");
            tableProps.put("applyThesholdList", applyThesholdList);
        } else if (resourceType.equals("DISKREADS")) {
            oracleDCUtil.getcolNameVsTypes("OracleDiskReads", colVsTypes);
            tableProps.put("PreparedStatement", "insert into OracleDiskReads values (?,?,?,?,?,?,?)");
            tableProps.put("colVsTypes", colVsTypes);
            tableProps.put("DataTableName", "OracleDiskReads");
            ArrayList applyThesholdList = new ArrayList();
            applyThesholdList.add("DISKREADSPEREXEC");
            tableProps.put("applyThesholdList", applyThesholdList);
        } else if (resourceType.equals("DBABLOCKERS")) {
            oracleDCUtil.getcolNameVsTypes("OracleBlockers", colVsTypes);
            tableProps.put("PreparedStatement", "insert into OracleBlockers values (?,?,?,?,?,?,?)");
            tableProps.put("colVsTypes", colVsTypes);
            tableProps.put("DataTableName", "OracleBlockers");
        } else if (resourceType.equals("DBAWAITERS")) {
            oracleDCUtil.getcolNameVsTypes("OracleWaiters", colVsTypes);
            tableProps.put("PreparedStatement", "insert into OracleWaiters values (?,?,?,?,?,?,?,?,?)");
            tableProps.put("colVsTypes", colVsTypes);
            tableProps.put("DataTableName", "OracleWaiters");
        } else if (resourceType.equals("LOCKSTATICS")) {
            oracleDCUtil.getcolNameVsTypes("OracleLocks", colVsTypes);
            tableProps.put("PreparedStatement", "insert into OracleLocks values (?,?,?,?,?,?,?,?,?,?,?)");
            tableProps.put("colVsTypes", colVsTypes);
            tableProps.put("DataTableName", "OracleLocks");
            ArrayList applyThesholdList = new ArrayList();
            applyThesholdList.add("LAST_CALL_MINUTE");
            tableProps.put("applyThesholdList", applyThesholdList);
        }
        oracleTableDetails.put(resourceType, tableProps);
    }

    /**
     * Binds each row to the cached INSERT in colVsTypes order, batches all rows and executes the
     * batch once, then raises threshold events for the group's configured attributes. The
     * connection comes from AMConnectionPool, and only the statement is closed here. A failure
     * inside a row is printed and skips addBatch for that row, so the other rows are still
     * inserted.
     */
    public void insertPolledData(String monitorType, String tableName, ArrayList valuesList, Properties resourceDetails) {
        Properties tableProps = getTableDetails(tableName);
        if ((tableProps != null) && (tableProps.get("PreparedStatement") != null)) {
            try {
                java.sql.PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement((String) tableProps.get("PreparedStatement"));
                int resourceId = (Integer) resourceDetails.get("resourceId");
                long collectiontime = (Long) resourceDetails.get("collectiontime");
                ArrayList applyThesholdList = (ArrayList) tableProps.get("applyThesholdList");
                LinkedHashMap colVsTypes = (LinkedHashMap) tableProps.get("colVsTypes");
                AMThresholdApplier apply = new AMThresholdApplier();
                for (Iterator it = valuesList.iterator(); it.hasNext();) {
                    try {
                        Properties values = (Properties) it.next();
                        // A resource id of -1 adds no rows, so the batch stays empty.
                        if (resourceId != -1) {
                            Iterator colIterator = colVsTypes.keySet().iterator();
                            int i = 1;
                            while (colIterator.hasNext()) {
                                boolean valueNotNull = true;
                                String colName = (String) colIterator.next();
                                String colType = (String) colVsTypes.get(colName);
                                // A missing column becomes the literal text "null". The numeric
                                // branches turn it into SQL NULL, but the string branch stores
                                // that text.
                                String value = (values.get(colName) != null) ? ((String) values.get(colName)).trim() : "null";
                                // Resourceid and collectiontime always come from resourceDetails,
                                // not from the row, so every row of a poll shares one id and one
                                // timestamp.
                                if (colName.equalsIgnoreCase("Resourceid")) {
                                    ps.setLong(i, resourceId);
                                	} else if (colName.equalsIgnoreCase("collectiontime")) {
                                    ps.setLong(i, collectiontime);
                                	} else if (colName.equalsIgnoreCase("componentname") && tableName.equals("SESSIONINFO")) {
                                    ps.setString(i, "ORACLE");
                                	} else if ((colType.indexOf("INT") != -1) || (colType.indexOf("INTEGER") != -1)) {
                                    if ((value != null) && (!value.equals("null")) && (!value.trim().equals(""))) {
                                        ps.setLong(i, (long) Double.parseDouble(value));
                                    	} else {
                                        ps.setNull(i, Types.INTEGER);
                                        valueNotNull = false;
                                    }
                                } else if ((colType.indexOf("FLOAT") != -1) || (colType.indexOf("DOUBLE") != -1)) {
                                    if ((value != null) && (!value.equals("null")) && (!value.trim().equals(""))) {
                                        ps.setDouble(i, Double.parseDouble(value));
                                    } else {
                                        ps.setNull(i, Types.DOUBLE);
                                        valueNotNull = false;
                                    	} 	
                                } else {
                                    ps.setString(i, value);
                                }
                                // The parameter index advances for every column, fixed ones
                                // included, so colVsTypes must list exactly the table's columns in
                                // INSERT order.
                                i++;
                                // Thresholds are evaluated per row while binding. The value is
                                // truncated to a long and folded into attIdVsSeverity, which keeps
                                // the worst severity seen for the attribute across all rows of
                                // this poll. A failure here is logged and does not keep the row
                                // out of the batch.
                                if (applyThesholdList != null && applyThesholdList.contains(colName) && valueNotNull) {
                                    try {
                                        int attId = Integer.parseInt(AMAttributesCache.getAttributeId(colName, monitorType));
                                        applyThresholdForAttributes(attId, (long) Double.parseDouble(value), values);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        AMLog.debug("This attribute in Oracle Monitoring failed while applying threshold :: " + colName + " " + value);
                                    }
                                }
                            }
                            ps.addBatch();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A BatchUpdateException only reports its chained exception. The statement is
                // closed whether or not the batch succeeds, and threshold events are still raised
                // afterwards.
                try {
                    ps.executeBatch();
                } catch (BatchUpdateException ex) {
                    if (ex.getNextException() != null) {
                        AMLog.debug("OracleMonitoring: GetNextException for resourceID-->" + resourceId + " " + ex.getNextException().getMessage());
                        ex.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (ps != null) {
                            ps.close();
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
                // Runs once per group after the batch. For each threshold column with a configured
                // threshold, the severity gathered over all rows is applied once, so a group
                // raises at most one event per attribute per poll.
                if (applyThesholdList != null && !applyThesholdList.isEmpty()) {
                    try {
                        for (Iterator iterateThreshold = applyThesholdList.iterator(); iterateThreshold.hasNext();) {
                            String attributeName = (String) iterateThreshold.next();
                            int attId = -1;
                            try {
                                attId = Integer.parseInt(AMAttributesCache.getAttributeId(attributeName, monitorType));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // attId stays -1 when the id lookup fails, and no configured entry has
                            // that key, so the attribute is skipped.
                            if (configuredAttributes.containsKey(String.valueOf(attId))) {
                                Properties severityProps = (Properties) attIdVsSeverity.get(String.valueOf(attId));
                                long value = (Long) severityProps.get("VALUE");
                                String status = (String) severityProps.get("STATUS");
                                // CLEAR is applied without a message. Other statuses use the
                                // message collected for that severity, or an empty one when no
                                // MESSAGE entry exists.
                                if (status.equals("CLEAR")) {
                                    apply.applyThreshold(resourceId, attId, value, collectiontime);
                                    continue;
                                }
                                String message = (severityProps.get("MESSAGE") != null) ? ((Properties) severityProps.get("MESSAGE")).getProperty(status) : "";
                                // For attribute 2433 the message gains one line per
                                // waiting/holding session pair from the latest OracleWaiters
                                // collection of this resource. Those rows are joined to
                                // OracleLocks rows with the same collection time on the holding
                                // session. Both tables are filled by insertPolledData with the
                                // poll's shared collectiontime, so the join matches rows stored in
                                // the same poll.
                                if (attId == 2433) {
                                    ResultSet rsLock = null;
                                    try {
                                        rsLock = AMConnectionPool.executeQueryStmt("select distinct WAITING_SESSION,HOLDING_SESSION,OBJECT_NAME from OracleWaiters waiters,OracleLocks blockers where waiters.COLLECTIONTIME=(select max(COLLECTIONTIME) from OracleWaiters where RESOURCEID=" + resourceId + ") and waiters.RESOURCEID=" + resourceId + " and blockers.RESOURCEID=waiters.RESOURCEID and blockers.COLLECTIONTIME=waiters.COLLECTIONTIME and blockers.SESSION_ID=waiters.HOLDING_SESSION");
                                        while (rsLock.next()) {
                                            long waitingSession = rsLock.getLong("WAITING_SESSION");
                                            long holdingSession = rsLock.getLong("HOLDING_SESSION");
                                            String objectName = rsLock.getString("OBJECT_NAME");
                                            // The resource key is given the holding session,
                                            // object name and waiting session as its arguments, in
                                            // that order.
                                            message = message + FormatUtil.getString("am.webclient.oracle.blockedsession.rca", new String[]{String.valueOf(holdingSession), objectName, String.valueOf(waitingSession)});
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        AMConnectionPool.closeResultSet(rsLock);
                                    }
                                }
                                apply.applyThreshold(resourceId, attId, value, collectiontime, message);
                            }
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            } catch (BatchUpdateException e) {
                e.printStackTrace();
                if (e.getNextException() != null) {
                    e.getNextException().printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Runs one poll for the resource in props. props must carry a numeric resourceid,
	 * RESOURCETYPE, an open JDBC Connection under "Connection" and the DCComponents Properties,
	 * plus host, port and related values used in logs and PDB discovery. Returns null when no
	 * connection is present; otherwise a map with the text under "toReturn" and the error map
	 * under "dcErrors". The connection, statement, result set and prepared statement are closed in
	 * finally. An exception escaping the group loop is logged, and the text built so far is still
	 * returned.
	 */
	public Map<String, Object> getData(Properties props) {
        Map<String, Object> retOutput = new HashMap<String, Object>();
        Map<String, String> dcErrors = new HashMap<String, String>();

        long dcStartTime = System.currentTimeMillis();
        int resourceid = Integer.parseInt(props.getProperty("resourceid"));
        String hostname = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        hostname = props.getProperty("host");
        String monitorType = props.getProperty("RESOURCETYPE");
        Connection con = null;
        StringBuffer toReturn = new StringBuffer();
        Statement stmt = null;
        ResultSetMetaData rsMetaData = null;
        // name=value lines use "=", while table sections separate columns with a tab followed by
        // "|".
        final String delimiter = "=";
        final String tableDelimiter = "\t|";
        LinkedHashMap tableQueryMapTemp = new LinkedHashMap();
        HashMap tableSpaceDetails = new HashMap();
        HashMap SGADetails = new HashMap();
        boolean tableSpaceDCFlag = false;
        List<String> errorsToIgnoreList = new ArrayList<String>();
        // Every query that fails with ORA-00942 is appended to the permission message, which is
        // written as one script_message line. dbNotOpenError, once set, skips tablespace groups
        // and suppresses tablespace consolidation.
        boolean queryPermissionError = false;
        String queryPermissionErrorMessage = "Unable to execute the below Queries as the user specified does not have proper privileges :";
        boolean dbNotOpenError = false;
        try {

            // DCComponents may be null; the tablespace steps after the group loop test it for null
            // before reading its switches.
            Properties dcComponentsStatus = (Properties) props.get("DCComponents");
            // Defaults to 8 when the driver cannot report a major version, so every version check
            // below treats the database as older than 10.
            int DBMajVersion = 8;
            try {
                con = (Connection) props.get("Connection");
                try {
                    DBMajVersion = con.getMetaData().getDatabaseMajorVersion();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                con = null;
            }
            if (con != null) {
                stmt = con.createStatement();

                // Query timeout in seconds. It is 60 unless oracleQueryTimeout parses as an
                // integer, and it applies to every query run through stmt and to the alert-log
                // prepared statement.
                int oracleQueryTimeout = 60;
                try {
                    oracleQueryTimeout = (props.getProperty("oracleQueryTimeout") != null) ? Integer.parseInt(props.getProperty("oracleQueryTimeout")) : oracleQueryTimeout;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stmt.setQueryTimeout(oracleQueryTimeout);
                // resourceDetails carries the id and one collection timestamp taken before any
                // query; every insert and event of this poll shares it.
                Properties resourceDetails = new Properties();
                resourceDetails.put("resourceId", new Integer(resourceid));
                resourceDetails.put("collectiontime", new Long(System.currentTimeMillis()));
                // Threshold settings are reloaded and the per-poll severity state is reset before
                // any group runs, so severities never carry over between polls.
                getConfiguredAttributeList(resourceid, monitorType);
                attIdVsSeverity.clear();

                // Picks the query map for the monitor type. Any other type keeps the empty local
                // map, runs no groups and still produces the dbType line.
                if ("ORACLE-DB-server".equals(monitorType)) {
                    tableQueryMapTemp = tableQueryMap;
                } else if ("OraclePDB".equals(monitorType)) {
                    tableQueryMapTemp = tableQueryMapPDB;
                }
                if (tableQueryMapTemp != null) {
                    Iterator en = tableQueryMapTemp.keySet().iterator();
                    while (en.hasNext()) {
                        String tableName = (String) en.next();
                        // collectDataNow checks the DCComponents switches for this group; a
                        // disabled group is skipped before any static-data or query work.
                        boolean collectDataNow = false;
                        if ("ORACLE-DB-server".equals(monitorType)) {
                            collectDataNow = oracleDCUtil.collectDataNow(dcComponentsStatus, tableName);
                        } else if ("OraclePDB".equals(monitorType)) {
                            collectDataNow = oracleDCUtil.collectDataNowForPDB(dcComponentsStatus, tableName);
                        }
                        if (!collectDataNow) {
                            continue;
                        }
                        // Static groups run only when the resource's static-data entry is absent
                        // or "true". Running one sets the entry to "true", and the end of this
                        // method turns it back to "false". Example: on a resource's first poll the
                        // entry is absent, so static groups run and the entry ends at "false";
                        // later polls skip them until collectData sets "true".
                        if ("ORACLE-DB-server".equals(monitorType)) {
                            if (staticTablesHash != null) {
                                String flag = (String) staticTablesHash.get(tableName);
                                if (flag != null) {
                                    if (collectstaticdata.containsKey(resourceid) && (collectstaticdata.get(resourceid).equals("false"))) {
                                        continue;
                                    } else {
                                        collectstaticdata.put(resourceid, "true");
                                    }
                                }
                            }
                        } else if ("OraclePDB".equals(monitorType)) {
                            if (staticTablesHashPDB != null) {
                                String flag = (String) staticTablesHashPDB.get(tableName);
                                if (flag != null) {
                                    if (OraclePDBMonitoring.collectstaticdata.containsKey(resourceid) && (OraclePDBMonitoring.collectstaticdata.get(resourceid).equals("false"))) {
                                        continue;
                                    } else {
                                        OraclePDBMonitoring.collectstaticdata.put(resourceid, "true");
                                    }
                                }
                            }
                        }

                        // queryOutput collects one Vector of row Properties per executed query of
                        // this group, in definition order.
                        Vector queryVector = (tableQueryMapTemp.get(tableName) != null) ? ((Vector) tableQueryMapTemp.get(tableName)) : new Vector();
                        Vector queryOutput = new Vector();
                        for (int i = 0; i < queryVector.size(); i++) {
                            Map<String, String> queryDetails = (Map<String, String>) queryVector.elementAt(i);
                            if (queryDetails != null) {
                                String sql = queryDetails.get("query");
                                String version = queryDetails.get("version");
                                // A query runs unless its version tag excludes the connected major
                                // version. Example with version 19: Below19C and Below12C are
                                // skipped, while 19CAndAbove and 12CAndAbove run. With version 11,
                                // both AndAbove tags are skipped. An empty or unrecognised tag
                                // runs on every version.
                                if ((!(DBMajVersion >= 19 && version.equalsIgnoreCase("Below19C"))) && (!(DBMajVersion < 19 && version.equalsIgnoreCase("19CAndAbove"))) && (!(DBMajVersion >= 12 && version.equalsIgnoreCase("Below12C"))) && (!(DBMajVersion < 12 && version.equalsIgnoreCase("12CAndAbove")))) {
                                    Vector mapVector = new Vector();
                                    if ("ORACLE-DB-server".equals(monitorType)) {
                                        // With the autoextension setting on, every query of
                                        // TABLESPACESTATUSWITHOUTAUTOEXTENSION is skipped for
                                        // ORACLE-DB-server monitors; the PDB branch reads its own
                                        // setting.
                                        if (DBUtil.getServerConfigValueasBoolean("am.oracle.tablespace.autoextension") && tableName.equalsIgnoreCase("TABLESPACESTATUSWITHOUTAUTOEXTENSION")) {
                                            continue;
                                        } else {
                                            mapVector = (Vector) queryMap.get(sql);
                                        	}
                                    } else if ("OraclePDB".equals(monitorType)) {
                                        if (DBUtil.getServerConfigValueasBoolean("am.oraclepdb.tablespace.autoextension") && tableName.equalsIgnoreCase("TABLESPACESTATUSWITHOUTAUTOEXTENSION")) {
                                            continue;
                                        } else {
                                            mapVector = (Vector) queryMapPDB.get(sql);
                                        	}
                                    }

                                    try {
                                        // A query whose only output column is AverageExecutions is
                                        // skipped when that component is switched off. If
                                        // mapVector is null because the SQL is absent from the
                                        // map, this line throws and the query is skipped.
                                        if (mapVector.size() == 1 && (mapVector.elementAt(0).equals("AverageExecutions")) && (!oracleDCUtil.collectDataNow(dcComponentsStatus, "AVERAGEEXECUTIONS"))) {
                                            continue;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();

                                        continue;
                                    }
                                    // Once any group hits a socket read timeout, this check ends
                                    // every later group's query loop before it runs a query. Those
                                    // groups then have empty output, and the empty-output check
                                    // below ends the group loop.
                                    if (dcErrors.get(DBSOCKETREADTIMEOUT) != null) {
                                        // stop querying once a socket read timeout has occurred in this poll
                                        break;
                                    }
                                    try {
                                        // Skips version-dependent queries. Below 10 these are the
                                        // scheduler, RMAN backup, ASM disk and recovery-area
                                        // queries; below 12, OracleRecoveryAreaUsage12; below 11,
                                        // OracleAlertLogList; on exactly 12,
                                        // OracleRecoveryAreaUsage. Both tablespace groups are also
                                        // skipped once the database is known not to be open.
                                        if ((DBMajVersion < 10 && (sql.indexOf("SCHEDULER_JOB_RUN_DETAILS") != -1 || sql.indexOf("SCHEDULER_JOBS") != -1 || sql.indexOf("SCHEDULER_RUNNING_JOBS") != -1 || sql.indexOf("V$RMAN_BACKUP_JOB_DETAILS") != -1 || sql.indexOf("V$ASM_DISK") != -1 || sql.indexOf("v$recovery_area_usage") != -1)) || (DBMajVersion < 12 && tableName.equalsIgnoreCase("OracleRecoveryAreaUsage12")) || (DBMajVersion < 11 && tableName.equals("OracleAlertLogList")) || (DBMajVersion == 12 && tableName.equalsIgnoreCase("OracleRecoveryAreaUsage")) || ((dbNotOpenError) && (tableName.equalsIgnoreCase("TABLESPACESTATUS") || tableName.equalsIgnoreCase("TABLESPACESTATUSWITHOUTAUTOEXTENSION")))) {
                                            continue;
                                        } else if (DBMajVersion == 10 && tableName.equals("OracleRecoveryAreaUsage")) {
                                            sql = "SELECT FILE_TYPE,NUMBER_OF_FILES,PERCENT_SPACE_RECLAIMABLE,PERCENT_SPACE_USED FROM v$flash_recovery_area_usage order by FILE_TYPE";
                                        }
                                        // Alert-log queries fetch only new records. With a stored
                                        // maximum record id the filter is RECORD_ID greater than
                                        // it; otherwise it is the last 15 minutes (15/1440 of a
                                        // day back from SYSDATE). The group's SQL must already
                                        // contain a WHERE clause that these AND terms extend.
                                        if (sql.indexOf("v$appman_alertlog_ext") != -1 || sql.indexOf("appman_alertlog_view") != -1) {
                                            int maxID = oracleDCUtil.getMaxRecordID(resourceid, monitorType, (Long) resourceDetails.get("collectiontime"));
                                            if (maxID != 0) {
                                                sql = sql + " AND RECORD_ID>" + maxID;
                                            } else {
                                                sql = sql + " AND originating_timestamp > (SYSDATE - 15/1440)";
                                            }
                                            // Each ';'-separated entry of am.oracle.ignorealerts
                                            // adds one NOT LIKE placeholder and a pattern wrapped
                                            // in %. For "abc;xyz" the SQL gains two clauses, bound
                                            // to "%abc%" and "%xyz%". The list is cleared first so
                                            // patterns from an earlier alert-log query are not
                                            // bound again.
                                            String values = DBUtil.getServerConfigValue("am.oracle.ignorealerts");
                                            errorsToIgnoreList.clear();
                                            if (values != null && values.length() > 0) {
                                                List<String> inputTypeList = Arrays.asList(values.split(";"));
                                                for (String errorToIgnore : inputTypeList) {
                                                    sql = sql + " AND MESSAGE_TEXT NOT LIKE ?";
                                                    errorsToIgnoreList.add("%" + errorToIgnore + "%");
                                                }
                                            }
                                            AMLog.info("Oracle : Alert Log query for oracle running in " + resourceid + " @ port: " + props.getProperty("port") + " using the instance name: " + props.getProperty("instance") + " for user name: " + props.getProperty("username") + " is: " + sql);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    long beforequery = System.currentTimeMillis();
                                    try {
                                        // Only alert-log queries go through a PreparedStatement,
                                        // so the ignore patterns are bound as parameters; it gets
                                        // the same timeout as stmt.
                                        if (sql.indexOf("v$appman_alertlog_ext") == -1 && sql.indexOf("appman_alertlog_view") == -1) {
                                            rs = stmt.executeQuery(sql);
                                        }else {
                                            ps=con.prepareStatement(sql);
                                            ps.setQueryTimeout(oracleQueryTimeout);
                                            // Bind positions start at 1 and follow the order the
                                            // patterns were added to errorsToIgnoreList, which is
                                            // refilled for each alert-log query.
                                            for(int j=0;j<errorsToIgnoreList.size();j++) {
                                                ps.setString(j + 1, errorsToIgnoreList.get(j));
                                            }
                                            rs = ps.executeQuery();
                                        	}
                                        long querytime = System.currentTimeMillis() - beforequery;

                                        // Queries slower than 10 seconds are logged at debug level
                                        // and faster ones at info. The seconds shown are
                                        // integer-divided, so 9,999 ms prints 9.
                                        if (querytime > 10000) {
                                            AMLog.debug("Oracle : Query execution in the oracle server took " + querytime / 1000 + " seconds for the oracle running in " + hostname + " at port: " + props.getProperty("port") + " while using the instance name: " + props.getProperty("instancename") + " for user name: " + props.getProperty("username") + " with ResourceID " + resourceid + " while excuting this query: " + sql);
                                        } else {
                                            AMLog.info("Oracle : Query execution in the oracle server took " + querytime / 1000 + " seconds for the oracle running in " + hostname + " at port: " + props.getProperty("port") + " while using the instance name: " + props.getProperty("instance") + " for user name: " + props.getProperty("username") + " with ResourceID " + resourceid + " while excuting this query: " + sql);
                                        }
                                    	} catch (Exception e) {
                                        e.printStackTrace();
                                        String error = e.getMessage();
                                        AMLog.debug("Oracle : Query execution failed for oracle running in " + hostname + " at port: " + props.getProperty("port") + " while using the instance name: " + props.getProperty("instance") + " for user name: " + props.getProperty("username") + " with ResourceID " + resourceid + " while excuting this query: " + sql + " with an error message: " + error);
                                        // ORA-01219 marks the database as not open and ends this
                                        // group's queries. Later groups still run, but the version
                                        // check above skips the tablespace groups.
                                        if (error.indexOf("ORA-01219") != -1) {
                                            dbNotOpenError = true;
                                            dcErrors.put(DBNOTOPENERROR, DBNOTOPENERROR);
                                            break;
                                        } else if (error.indexOf("ORA-00942") != -1) {
                                            queryPermissionError = true;
                                            error = "<br>" + sql;
                                            queryPermissionErrorMessage += error;
                                        }
                                        // A socket read timeout records the group and ends its
                                        // queries; together with the check before each query, this
                                        // stops the poll. ORA-01013 reported as an
                                        // SQLTimeoutException appends the group to the
                                        // DBSQLTIMEOUT list ("A", then "A,B") and ends only that
                                        // group's queries. Any other failure moves on to the next
                                        // query.
                                        if (error.indexOf("Socket read timed out") != -1) {
                                            long querytime = System.currentTimeMillis() - beforequery;
                                            dcErrors.put(DBSOCKETREADTIMEOUT, tableName);
                                            AMLog.debug("OracleMonitoring :: getData() :: " + DBSOCKETREADTIMEOUT + " :: Query execution socket read timed out after " + querytime / 1000 + " seconds with resourceid:" + resourceid + " for queryGroup: " + tableName + " while excuting this query: " + sql);
                                            break;
                                        } else if ((error.indexOf("ORA-01013") != -1) && (e.toString().indexOf("java.sql.SQLTimeoutException") != -1)) {
                                            long querytime = System.currentTimeMillis() - beforequery;
                                            dcErrors.put(DBSQLTIMEOUT, (dcErrors.get(DBSQLTIMEOUT) == null) ? tableName : (dcErrors.get(DBSQLTIMEOUT) + "," + tableName));
                                            AMLog.debug("OracleMonitoring :: getData() :: " + DBSQLTIMEOUT + " :: Query execution timed out after " + querytime / 1000 + " seconds with resourceid:" + resourceid + " for queryGroup: " + tableName + " while excuting this query: " + sql);
                                            break;
                                        }
                                        continue;
                                    }
                                    // Each row becomes a Properties keyed by the mapped names.
                                    // Mapped name n reads result column n+1, so extra result
                                    // columns are ignored.
                                    rsMetaData = rs.getMetaData();
                                    Vector rr = new Vector();
                                    while (rs.next()) {

                                        Properties pp = new Properties();

                                        for (int index = 0; index < mapVector.size(); index++) {
                                            String mapName = (String) mapVector.elementAt(index);
                                            String value = rs.getString(index + 1);
                                            String columnTypeName = rsMetaData.getColumnTypeName(index + 1);
                                            int columnType = rsMetaData.getColumnType(index + 1);
                                            // NUMERIC values with a decimal point are rounded
                                            // half-up to two places and printed as a double:
                                            // "12.345" becomes "12.35" and "3.10" becomes "3.1".
                                            // If BigDecimal cannot parse the text, the value is
                                            // rounded to a whole number instead.
                                            if (Types.NUMERIC == columnType && value != null && value.indexOf(".") != -1) {
                                                try {
                                                    BigDecimal instance = new BigDecimal(value);
                                                    instance = instance.setScale(2, RoundingMode.HALF_UP);
                                                    value = String.valueOf(instance.doubleValue());
                                                } catch (Exception e) {
                                                    double val = Double.parseDouble(value);
                                                    long convertedVal = Math.round(val);
                                                    value = String.valueOf(convertedVal);
                                                }

                                            } else if (columnTypeName != null && columnTypeName.equals("NUMBER") && value != null) {
                                                double val = Double.parseDouble(value);
                                                long convertedVal = Math.round(val);
                                                value = String.valueOf(convertedVal);
                                            } else if (columnTypeName != null && columnTypeName.equals("VARCHAR2") && value != null) {
                                                value = new String(rs.getBytes(index + 1));
                                            }
                                            // SQL NULL is stored as an empty string, never as
                                            // null; addRowsAndColumns relies on this when it tests
                                            // DAYSTOEXPIRY for "".
                                            if (value == null) {
                                                value = "";
                                            }
                                            pp.put(mapName, value);
                                        }
                                        rr.add(pp);
                                    }
                                    // rs is closed after each query. If the loop is left by an
                                    // exception, the finally block at the end closes the last one.
                                    queryOutput.add(rr);
                                    rs.close();
                                }
                            }
                        }
                        // A group with no output is dropped unless its name is in the list below;
                        // groups in that list still write their empty table section or clear their
                        // state. The timeout checks run first: a socket timeout ends the group
                        // loop, and a group already in the SQL-timeout list is skipped even if it
                        // is in that list.
                        if (queryOutput.isEmpty() || (queryOutput.size() == 1 && ((Vector) queryOutput.get(0)).isEmpty())) {
                            if (dcErrors.get(DBSOCKETREADTIMEOUT) != null) {
                                break;
                            }
                            if (dcErrors.get(DBSQLTIMEOUT) != null && Arrays.asList(dcErrors.get(DBSQLTIMEOUT).split(",")).contains(tableName)) {
                                continue;
                            }
                            // When lock-and-wait collection is globally disabled and LOCKSTATICS
                            // has no rows, the lock alarm is cleared with a fixed message.
                            if (oracleDCUtil.getGlobalDisableDataCollection(monitorType, "LOCKANDWAITS") && tableName.equals("LOCKSTATICS")) {
                                clearAlarmsofLocks(resourceid, monitorType, (Long) resourceDetails.get("collectiontime"));
                            }
                            if (!(tableName.matches("OracleAlertLogList|OracleUsers|OracleProcess|OracleInvalidObjects|OracleInvalidIndexes|OracleRedoLogGroups|OracleRedoLogMembers|TABLESPACESTATUS|TABLESPACESTATUSWITHOUTAUTOEXTENSION|OracleScheduledJobs|LOCKSTATICS|BLOCKEDSESSIONS"))) {
                                continue;
                            }
                        }

                        try {
                            // Dispatch by group name. Scalar groups become name=value lines, and a
                            // few become name/value pairs through the utility. Configured tables
                            // become delimited sections, and tablespace groups are merged into one
                            // consolidated table after the loop. REDOPERFORMANCE derives ratios,
                            // and every other group is inserted into local tables with threshold
                            // checks.
                            if (tableName.matches("INSTANCEDETAILS|SGADETAILS|JAVAPOOL|SGASTATUS|INSTANCESTATUS|REDODETAILS|DATABASESIZESTATISTICS")) {
                                iterateAndAddColumns(queryOutput, toReturn, delimiter, resourceid);
                                // The standby test searches all output built so far, not just this
                                // group's lines. A standby control file with a standby role
                                // records DBNOTOPENONSTANDBY. dbNotOpenError stays set only when
                                // openMode=MOUNTED is present, and it then skips the tablespace
                                // groups that come later in XML order.
                                if ((tableName.equals("INSTANCEDETAILS")) && (toReturn.indexOf("controlFileType=STANDBY") != -1) && ((toReturn.indexOf("dbRole=PHYSICAL STANDBY") != -1) || (toReturn.indexOf("dbRole=LOGICAL STANDBY") != -1) || (toReturn.indexOf("dbRole=SNAPSHOT STANDBY") != -1))) {
                                    dcErrors.put(DBNOTOPENONSTANDBY, DBNOTOPENONSTANDBY);
                                    dbNotOpenError = true;
                                    if (toReturn.indexOf("openMode=MOUNTED") == -1) {
                                        dbNotOpenError = false;
                                    }
                                }
                            } else if (tableName.matches("PGA_STATS|OracleRPODetails|OracleBackUpJobsCount")) {
                                oracleDCUtil.getNameVsValues(queryOutput, toReturn, delimiter);
                            } else if ((oracleDCUtil.confTablesList.contains(tableName) || ("OraclePDB".equals(monitorType) && oracleDCUtil.confTablesListSpecificToPDB.contains(tableName)))) {
                                addRowsAndColumns(queryOutput, toReturn, tableDelimiter, tableName, resourceDetails, monitorType);
                            } else if (tableName.matches("TABLESPACESTATUS|TABLESPACESTATUSWITHOUTAUTOEXTENSION") && !dbNotOpenError) { //for consolidated tablespace details
                                tableSpaceDCFlag = true;
                                combineQueryValues(queryOutput, tableSpaceDetails, "tableSpaceName");
                            } else if ("REDOPERFORMANCE".equals(tableName)) {
                                //the values which are calculated using the raw values is done here(client side)
                                calculateUsingRawValues(queryOutput, toReturn, delimiter, tableName, resourceDetails);
                            } else {
                                iterateAndInsertData(queryOutput, resourceDetails, monitorType, tableName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Tablespace data is consolidated only if a tablespace group ran, neither
                    // tablespace group hit the socket timeout, and no group whose name contains
                    // TABLESPACE is in the SQL-timeout list. It is then written when the database
                    // is open and either tablespace switch is on, with temporary tablespace sizes
                    // filled in first.
                    String dcSocketErrorTableName = (dcErrors.get(DBSOCKETREADTIMEOUT) == null) ? "" : (dcErrors.get(DBSOCKETREADTIMEOUT));
                    String dcTimeOutErrorTableName = (dcErrors.get(DBSQLTIMEOUT) == null) ? "" : (dcErrors.get(DBSQLTIMEOUT));
                    boolean consolidateTablespaceData = (tableSpaceDCFlag) && (!("TABLESPACESTATUS".equalsIgnoreCase(dcSocketErrorTableName)) && !("TABLESPACESTATUSWITHOUTAUTOEXTENSION".equalsIgnoreCase(dcSocketErrorTableName))) && (dcTimeOutErrorTableName.indexOf("TABLESPACE") == -1);
                    if ((dcComponentsStatus != null) && !(dbNotOpenError) && (consolidateTablespaceData) && ((dcComponentsStatus.get("TableSpaceDetailsAndStatus") != null && (Boolean) dcComponentsStatus.get("TableSpaceDetailsAndStatus")) || (dcComponentsStatus.get("OraclePDBTableSpaceDetailsAndStatus") != null && (Boolean) dcComponentsStatus.get("OraclePDBTableSpaceDetailsAndStatus")))) {

                        getTemporaryTableSpaceDetails(stmt, tableSpaceDetails, resourceid, monitorType);

                        getConsolidatedData(tableSpaceDetails, toReturn, tableDelimiter, "TableSpace", monitorType);

                    }
                    if (queryPermissionError) {
                        toReturn.append("script_message=" + queryPermissionErrorMessage + "\n");
                    }
                    // tablespace data was not consolidated while tablespace collection is enabled
                    if (!((!(dbNotOpenError) && ((dcComponentsStatus == null) || (consolidateTablespaceData))) || (dcComponentsStatus != null && (dcComponentsStatus.get("TableSpaceDetailsAndStatus") == null || !(Boolean) dcComponentsStatus.get("TableSpaceDetailsAndStatus")) && (dcComponentsStatus.get("OraclePDBTableSpaceDetailsAndStatus") == null || !(Boolean) dcComponentsStatus.get("OraclePDBTableSpaceDetailsAndStatus"))))) {
                        clearTablespaceAlarmsForNotOpen(String.valueOf(resourceid), monitorType);
                    }

                }

                // After a pass with a usable connection, an absent static-data entry is created as
                // "false", so later polls skip static groups unless collectData asks for them.
                conftable.put(resourceid, resourceid);
                if ("ORACLE-DB-server".equals(monitorType)) {
                    if (!collectstaticdata.containsKey(resourceid)) {
                        collectstaticdata.put(resourceid, "false");
                    }
                } else if ("OraclePDB".equals(monitorType)) {
                    if (!OraclePDBMonitoring.collectstaticdata.containsKey(resourceid)) {
                        OraclePDBMonitoring.collectstaticdata.put(resourceid, "false");
                    }
                }

                String dbType = "Non-CDB";
                // On version 12 and above, the isCDB value from this poll is written to the
                // monitor's argument table when it differs from the last poll, with single quotes
                // doubled for the SQL literal. dbType becomes CDB only when isCDB is "yes".
                if ("ORACLE-DB-server".equals(monitorType) && DBMajVersion >= 12) {
                    int oracleBaseId = com.adventnet.appmanager.server.framework.NewMonitorUtil.getBaseId("ORACLE-DB-server");
                    if (!props.getProperty("isCDB").equalsIgnoreCase(props.getProperty("isCDBValueInLastPoll"))) {
                        AMConnectionPool.executeUpdateStmt("update AM_ARGS_" + oracleBaseId + " set " + DBQueryUtil.escapeDBColumn("isCDB") + "='" + props.getProperty("isCDB").replace("'", "''") + "' where RESOURCEID=" + resourceid);
                    }
                    dbType = "yes".equalsIgnoreCase(props.getProperty("isCDB")) ? "CDB" : "Non-CDB";
                    // PDB discovery runs only for a CDB with discoverPDB set to "yes" and no
                    // socket timeout. It writes a childresource block with the header row and one
                    // row per PDB service not yet monitored under either type. PDBs already added
                    // as ORACLE-DB-server monitors are named in a warning under
                    // WarningForAlreadyAddedPDBs; PDBs already added as OraclePDB are left out
                    // without a message.
                    if ("CDB".equalsIgnoreCase(dbType) && "yes".equalsIgnoreCase(props.getProperty("discoverPDB")) && dcErrors.get(DBSOCKETREADTIMEOUT) == null) {
                        ResultSet rsMultitenant = null;
                        try {
                            String pdbList = "";
                            List<String> tempList = new ArrayList<>();
                            int oraclePDBBaseId = NewMonitorUtil.getBaseId("OraclePDB");
                            String host = props.getProperty("host");
                            int port = Integer.parseInt(props.getProperty("port"));
                            int oracleSocketTimeout = Integer.parseInt(props.getProperty("oracleSocketTimeout"));
                            oracleQueryTimeout = Integer.parseInt(props.getProperty("oracleQueryTimeout"));
                            toReturn.append("<--childresource OraclePDB starts-->\n");
                            toReturn.append("Resource Name|Display Name|@Argument-host|@Argument-instance|@Argument-port|@Argument-oracleSocketTimeout|@Argument-oracleQueryTimeout|@Argument-allowEdit\n");
                            rsMultitenant = stmt.executeQuery("select p.NAME as pdbName, s.NAME as instanceName from v$services s join v$pdbs p on s.CON_ID=p.CON_ID");
                            while (rsMultitenant.next()) {
                                String pdbName = rsMultitenant.getString("pdbName");
                                String pdbInstanceName = rsMultitenant.getString("instanceName");
                                long oracleMonitorResourceID = OracleDBConnectionUtil.checkIfPDBAlreadyAdded(host, pdbInstanceName, port, oracleBaseId);
                                long oraclePDBMonitorResourceID = OracleDBConnectionUtil.checkIfPDBAlreadyAdded(host, pdbInstanceName, port, oraclePDBBaseId);

                                if (oracleMonitorResourceID == -1L && oraclePDBMonitorResourceID == -1L) { //-1 means, the monitor is not already added
                                    AMLog.info("[OracleMonitoring getData] Adding Oracle PDB instance for the resourceid : " + resourceid + ", hostName : " + props.getProperty("host") + ", user : " + props.getProperty("username") + ", pdbName : " + pdbName + ", instanceName : " + pdbInstanceName + ", port : " + props.getProperty("port"));
                                    // Each row's fields follow the header order, with allowEdit
                                    // fixed to true.
                                    toReturn.append(pdbName).append("|").append(pdbName).append("|").append(host).append("|").append(pdbInstanceName).append("|").append(port).append("|").append(oracleSocketTimeout).append("|").append(oracleQueryTimeout).append("|").append("true").append("\n");
                                } else if (oracleMonitorResourceID != -1L) { //the monitor is already added under the oracle monitor type.
                                    // pdbList is the comma-joined instance names, for example "A"
                                    // and then "A,B".
                                    if (pdbList.length() >= 1) {
                                        pdbList = pdbList + ",";
                                    }
                                    pdbList = pdbList + pdbInstanceName;
                                    tempList.add(String.valueOf(oracleMonitorResourceID));
                                }
                            }
                            String errorMessage = null;
                            if (tempList.size() > 0) {
                                errorMessage = FormatUtil.getString("am.webclient.oracle.pdb.already.exists.error", new String[]{pdbList, DBUtil.getDisplaynameforResourceID(FormatUtil.join(tempList, ","), true)});
                                dcErrors.put("WarningForAlreadyAddedPDBs", errorMessage);
                            }
                            toReturn.append("<--childresource OraclePDB ends-->\n");
                        } catch (Exception e) {
                            AMLog.debug("[OracleMonitoring getData] Error while adding Oracle PDB instance for the resourceid : " + resourceid + ", hostName : " + props.getProperty("host") + ", user : " + props.getProperty("username") + ", port : " + props.getProperty("port") + ", Message => " + e.getMessage());
                            e.printStackTrace();
                        } finally {
                            if (rsMultitenant != null) {
                                try {
                                    rsMultitenant.close();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }

                // The dbType line is appended after all groups and any PDB block.
                toReturn.append("dbType" + delimiter + dbType +"\n");
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AMLog.fatal(ApplnMonitorUtil.getString(" ERROR FROM ORACLE DATA COLLECTOR for " + resourceid + " running at port " + props.getProperty("port")), ex);
        } finally {
            // Each close has its own try, so a null or failing resource does not stop the others
            // from closing.
            try {
                rs.close();
            } catch (Exception e) {
                rs = null;
            }
            try {
                stmt.close();
            } catch (Exception e) {
                stmt = null;
            }
            try {
                con.close();
            } catch (Exception e) {
                con = null;
            }
            AMConnectionPool.closePreparedStatement(ps);
        }
        long dcEndTime = System.currentTimeMillis();
        AMLog.debug("Oracle : DataCollection for " + resourceid + " running at port " + props.getProperty("port") + " started @ " + FormatUtil.formatDT(String.valueOf(dcStartTime)) + " completed @" + FormatUtil.formatDT(String.valueOf(dcEndTime)) + " and took " + ((dcEndTime - dcStartTime)) + " ms");
        // Static groups that ran this poll are switched off again here, after the finally block;
        // this also happens when the group loop threw.
        if ("ORACLE-DB-server".equals(monitorType)) {
            if ((collectstaticdata.containsKey(resourceid)) && (collectstaticdata.get(resourceid).equals("true"))) {
                collectstaticdata.put(resourceid, "false");
            }
        } else if ("OraclePDB".equals(monitorType)) {
            if ((OraclePDBMonitoring.collectstaticdata.containsKey(resourceid)) && (OraclePDBMonitoring.collectstaticdata.get(resourceid).equals("true"))) {
                OraclePDBMonitoring.collectstaticdata.put(resourceid, "false");
            }
        }
        retOutput.put("toReturn", toReturn.toString());
        retOutput.put("dcErrors", dcErrors);
        return retOutput;
    }

    /**
     * Folds one row's value into the severity state for attId. The first value seen starts as
     * CLEAR. A critical match always takes over, a warning match applies unless the state is
     * already CRITICAL, and a clear match applies only while CLEAR. Critical and warning matches
     * replace VALUE and append the row's text to that severity's message. Example: rows matching
     * warning, then critical, then warning leave STATUS CRITICAL, the critical row's value, and
     * one warning line and one critical line. Threshold values must parse as longs.
     */
    public void applyThresholdForAttributes(int attId, long value, Properties values) {
        Properties thresholdProps = (configuredAttributes.get(String.valueOf(attId)) != null) ? (Properties) configuredAttributes.get(String.valueOf(attId)) : null;
        AMThresholdApplier apply = new AMThresholdApplier();
        Properties severityProps = null;
        if (!attIdVsSeverity.containsKey(String.valueOf(attId))) {
            severityProps = new Properties();
        } else {
            severityProps = (Properties) attIdVsSeverity.get(String.valueOf(attId));
        }
        if (thresholdProps != null) {
            if (severityProps.get("VALUE") == null) {
                severityProps.put("VALUE", new Long(value));
                severityProps.put("STATUS", "CLEAR");
            }
            String status = (String) severityProps.get("STATUS");
            if (apply.doesThresholdMatch(value, thresholdProps.getProperty("criticalcondition"), Long.parseLong(thresholdProps.getProperty("criticalvalue")))) {
                severityProps.setProperty("STATUS", "CRITICAL");
                severityProps.put("VALUE", new Long(value));
                getSeverityMessage(severityProps, attId, values, "CRITICAL");
            } else if (!status.equals("CRITICAL") && apply.doesThresholdMatch(value, thresholdProps.getProperty("warningcondition"), Long.parseLong(thresholdProps.getProperty("warningvalue")))) {
                severityProps.setProperty("STATUS", "WARNING");
                severityProps.put("VALUE", new Long(value));
                getSeverityMessage(severityProps, attId, values, "WARNING");
            } else if (!status.equals("CRITICAL") && !status.equals("WARNING") && apply.doesThresholdMatch(value, thresholdProps.getProperty("clearcondition"), Long.parseLong(thresholdProps.getProperty("clearvalue")))) {
                severityProps.setProperty("STATUS", "CLEAR");
                severityProps.put("VALUE", new Long(value));
            }
        }
        attIdVsSeverity.put(String.valueOf(attId), severityProps);
    }

    /**
     * Builds an HTML fragment describing the row for the known attribute ids and appends it to the
     * text already stored for the given severity under MESSAGE, creating the nested Properties on
     * first use. Other ids append nothing. A missing row value appears as the text "null" through
     * string concatenation.
     */
    public void getSeverityMessage(Properties attIdVsSeverityMsg, int attId, Properties values, String severity) {
        String rawMessage = "";
        //buffer gets
        if (attId == 2422) {
            rawMessage = "<br>Query :<br>" + (String) values.get("QUERY") + "<br>Buffer Gets Per Executions = " + (String) values.get("BUFFERGETSPEREXEC") + "<br>";
        } //disk reads
        else if (attId == 2423) {
            rawMessage = "<br>Query :<br>" + (String) values.get("QUERY") + "<br>Disk Reads Per Executions = " + (String) values.get("DISKREADSPEREXEC") + "<br>";
        } // wait time
        else if (attId == 2424) {
            rawMessage = "<br>Session ID = " + (String) values.get("SID") + ", Event = " + (String) values.get("EVENT") + ", Wait time = " + (String) values.get("WAIT_TIME");
        } // seconds in wait
        else if (attId == 2425) {
            rawMessage = "<br>Session ID = " + (String) values.get("SID") + ", Event = " + (String) values.get("EVENT") + ", Seconds in wait = " + (String) values.get("SECONDS_IN_WAIT");
        } // occurence of events
        else if (attId == 2426) {
            rawMessage = "<br>Event = " + (String) values.get("EVENT") + ", Number of Occurrences = " + (String) values.get("EVENT_OCCURRENCE");
        } // Session Infoext Count
        else if (attId == 2432) {
            rawMessage = "<br>Machine = " + (String) values.get("MACHINE") + ", Program = " + (String) values.get("PROGRAM") + ", Status = " + (String) values.get("STATUS") + ", Count = " + (String) values.get("COUNT");
        } // Last Call Minutes
        else if (attId == 2433) {
            rawMessage = "<br>Object Name = " + (String) values.get("OBJECT_NAME") + ", Session Id = " + (String) values.get("SESSION_ID") + ", Username = " + (String) values.get("SESSION_USERNAME") + ", Serial# = " + (String) values.get("SERIAL") + ", Blocked Session Time = " + (String) values.get("LAST_CALL_MINUTE");
        }
        Properties severityVsMsg = (attIdVsSeverityMsg.get("MESSAGE") != null) ? (Properties) attIdVsSeverityMsg.get("MESSAGE") : new Properties();
        String severityMessage = (severityVsMsg.get(severity) != null) ? (String) severityVsMsg.get(severity) : "";
        severityVsMsg.setProperty(severity, severityMessage + rawMessage);
        attIdVsSeverityMsg.put("MESSAGE", severityVsMsg);
    }

    /**
     * Loads, for this resource, the threshold conditions and values of the seven attributes this
     * class evaluates, keyed by attribute id string; the INFO columns are stored under the clear
     * names. A failure is printed and leaves whatever was loaded before.
     */
    public void getConfiguredAttributeList(int resourceid, String monitorType) {
        String thresholdQuery = "select ATTRIBUTE,CRITICALTHRESHOLDCONDITION,CRITICALTHRESHOLDVALUE,WARNINGTHRESHOLDCONDITION,"
                + "WARNINGTHRESHOLDVALUE,INFOTHRESHOLDCONDITION,INFOTHRESHOLDVALUE from AM_THRESHOLDCONFIG,AM_ATTRIBUTETHRESHOLDMAPPER where AM_THRESHOLDCONFIG.ID=AM_ATTRIBUTETHRESHOLDMAPPER.THRESHOLDCONFIGURATIONID "
                + "and AM_ATTRIBUTETHRESHOLDMAPPER.ID=" + resourceid + " and AM_ATTRIBUTETHRESHOLDMAPPER.ATTRIBUTE in (2422,2423,2424,2425,2426,2432,2433)";
        ResultSet rs = null;
        try {
            rs = AMConnectionPool.executeQueryStmt(thresholdQuery);
            while (rs.next()) {
                String attributeid = rs.getString("ATTRIBUTE");
                String criticalcondition = rs.getString("CRITICALTHRESHOLDCONDITION");
                String criticalvalue = rs.getString("CRITICALTHRESHOLDVALUE");
                String warningcondition = rs.getString("WARNINGTHRESHOLDCONDITION");
                String warningvalue = rs.getString("WARNINGTHRESHOLDVALUE");
                String clearcondition = rs.getString("INFOTHRESHOLDCONDITION");
                String clearvalue = rs.getString("INFOTHRESHOLDVALUE");
                Properties p = new Properties();
                p.put("criticalcondition", criticalcondition);
                p.put("criticalvalue", criticalvalue);
                p.put("warningcondition", warningcondition);
                p.put("warningvalue", warningvalue);
                p.put("clearcondition", clearcondition);
                p.put("clearvalue", clearvalue);
                configuredAttributes.put(attributeid, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds temporary tablespace sizes to tablespaces already in tableSpaceDetails, overwriting
     * their byte and block figures. Temporary tablespaces not already collected are only logged.
     * Uses the caller's statement, so the same query timeout applies.
     */
    public void getTemporaryTableSpaceDetails(Statement stmt, HashMap tableSpaceDetails, int resourceId, String monitorType) {
        String query = "SELECT distinct df.tablespace_name,df.allocated_bytes as ALLOCATED_BYTES, ROUND(((df.allocated_blocks-NVL(ss.used_blocks,0))*t.block_size),2) FREE_BYTES, ROUND((NVL(ss.used_blocks,0)*t.block_size),2) USED_BYTES, "
                + "decode(sign(NVL(df.allocated_blocks,0)-NVL(ss.used_blocks,0)),1,NVL(df.allocated_blocks,0)-NVL(ss.used_blocks,0),0) FREEBLOCKS, NVL(df.allocated_blocks,0) ALLOCATEDBLOCKS "
                + "FROM dba_tablespaces t join (SELECT tablespace_name,sum(bytes) allocated_bytes, sum(blocks) allocated_blocks FROM dba_temp_files GROUP by tablespace_name) df on t.tablespace_name=df.tablespace_name "
                + "left outer join V$sort_segment ss on ss.tablespace_name=df.tablespace_name";
        // && binds tighter than ||, so this reads as (ORACLE-DB-server and its setting) or
        // (OraclePDB and its setting). The second query counts maxbytes and maxblocks wherever
        // they exceed the current size.
        if ("ORACLE-DB-server".equals(monitorType) && (DBUtil.getServerConfigValueasBoolean("am.oracle.tablespace.autoextension")) || "OraclePDB".equals(monitorType) && DBUtil.getServerConfigValueasBoolean("am.oraclepdb.tablespace.autoextension")) {
            query = "SELECT distinct df.tablespace_name,df.allocated_bytes as ALLOCATED_BYTES, ROUND(((df.allocated_blocks-NVL(ss.used_blocks,0))*t.block_size),2) FREE_BYTES, ROUND((NVL(ss.used_blocks,0)*t.block_size),2) USED_BYTES,"
                    + " decode(sign(NVL(df.allocated_blocks,0)-NVL(ss.used_blocks,0)),1,NVL(df.allocated_blocks,0)-NVL(ss.used_blocks,0),0) FREEBLOCKS, NVL(df.allocated_blocks,0) ALLOCATEDBLOCKS FROM dba_tablespaces t join"
                    + " (SELECT tablespace_name,sum(decode(sign(maxbytes-bytes),1,maxbytes,bytes)) allocated_bytes, sum(decode(sign(maxblocks-blocks),1,maxblocks,blocks)) allocated_blocks FROM"
                    + " dba_temp_files GROUP by tablespace_name) df on t.tablespace_name=df.tablespace_name left outer join V$sort_segment ss on ss.tablespace_name=df.tablespace_name";
        }
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                String tableSpaceName = rs.getString("TABLESPACE_NAME");
                Properties tSpaceProps = new Properties();
                if (tableSpaceDetails.containsKey(tableSpaceName)) {
                    tSpaceProps = (Properties) tableSpaceDetails.get(tableSpaceName);
                    tSpaceProps.setProperty("freeBytes", rs.getString("FREE_BYTES"));
                    tSpaceProps.setProperty("usedBytes", rs.getString("USED_BYTES"));
                    tSpaceProps.setProperty("allocatedbytes", rs.getString("ALLOCATED_BYTES"));
                    tSpaceProps.setProperty("allocatedBlocks", rs.getString("ALLOCATEDBLOCKS"));
                    tSpaceProps.setProperty("freeBlocks", rs.getString("FREEBLOCKS"));
                    tSpaceProps.setProperty("tableSpaceName", tableSpaceName);
                } else {
                    AMLog.debug("OracleMonitoring :: getTemporaryTableSpaceDetails() :: No matching tablespace details found for resourceId:" + resourceId + "for temporary tablespace: " + tableSpaceName);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            AMLog.debug("OracleMonitoring :: getTemporaryTableSpaceDetails() ::  Problem getting temporary tablespace details for resourceId:" + resourceId + " using this query:" + query);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Turns the group's row Vector into a list for insertPolledData; nothing is inserted when the
     * resulting list is empty.
     */
    public void iterateAndInsertData(Vector queryOutput, Properties resourceDetails, String resourceType, String tableName) {
        ArrayList dataList = new ArrayList();
        for (int j = 0; j < queryOutput.size(); j++) {
            try {
                Vector vector = (Vector) queryOutput.elementAt(j);
                dataList = new ArrayList(vector);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!dataList.isEmpty()) {
            insertPolledData(resourceType, tableName, dataList, resourceDetails);
        }
    }

    /**
     * Writes one table section from merged rows. The header line comes from the first entry, then
     * each entry becomes one line in the configured column order, with missing or blank values
     * shown as "-". Rows follow HashMap iteration order, which is unspecified. An empty map
     * produces only the start marker, a blank line and the end marker.
     */
    public void getConsolidatedData(HashMap consolidatedMap, StringBuffer toreturn, String delimiter, String tableName, String monitorType) {
        Iterator it = consolidatedMap.keySet().iterator();
        toreturn.append("<--table " + tableName + " starts-->\n");
        StringBuffer valueBuffer = new StringBuffer();
        ArrayList columnOrder = new ArrayList();
        if ("ORACLE-DB-server".equals(monitorType)) {
            columnOrder = oracleDCUtil.getColumnOrder(tableName);
        } else if ("OraclePDB".equals(monitorType)) {
            columnOrder = oracleDCUtil.getColumnOrderForPDBMonitor(tableName);
        }
        boolean frameHeader = true;

        while (it.hasNext()) {
            try {
                String primayKeyvalue = (String) it.next();
                int i = 0;
                Properties props = (Properties) consolidatedMap.get(primayKeyvalue);
                while (i < columnOrder.size()) {
                    try {
                        String columnName = (String) columnOrder.get(i);
                        if (i != 0) {
                            valueBuffer.append(delimiter);
                        }
                        if (frameHeader) {
                            if (i != 0) {
                                toreturn.append(delimiter);
                            }
                            toreturn.append(columnName);
                        }
                        valueBuffer.append((props.getProperty(columnName) != null) && (!(props.getProperty(columnName).trim().equals(""))) ? props.getProperty(columnName) : "-");
                        i++;
                    } catch (Exception e) {
                        i++;
                        e.printStackTrace();
                    }
                }
                valueBuffer.append("\n");
                frameHeader = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        toreturn.append("\n" + valueBuffer);
        toreturn.append("<--table " + tableName + " ends-->\n");
    }

    /**
     * Merges rows from all queries into one Properties per value of primaryColumn, with later rows
     * overwriting earlier keys. Example: rows {tableSpaceName=A, x=1} and {tableSpaceName=A, y=2}
     * give one entry A holding both x and y.
     */
    public void combineQueryValues(Vector queryOutput, HashMap queryValues, String primaryColumn) {
        for (int j = 0; j < queryOutput.size(); j++) {
            Vector vector = (Vector) queryOutput.elementAt(j);
            Iterator itr = vector.iterator();
            while (itr.hasNext()) {
                Properties props = null;
                try {
                    props = (Properties) itr.next();
                    String primaryColumnValue = (String) props.get(primaryColumn);
                    Properties consolidatedprops = null;
                    if (queryValues.containsKey(primaryColumnValue)) {
                        consolidatedprops = (Properties) queryValues.get(primaryColumnValue);
                    } else {
                        consolidatedprops = new Properties();
                        queryValues.put(primaryColumnValue, consolidatedprops);
                    }
                    consolidatedprops.putAll(props);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes a section for a configured table: a header from the column order, then one delimited
     * line per row, with blanks shown as "-" and an absent column shown as "null". The listed
     * tables get their header before any row, so an empty result still has one; other tables take
     * theirs from the first row only. Alert-log levels are counted and user expiry alarms cleared
     * as rows pass.
     */
    public void addRowsAndColumns(Vector queryOutput, StringBuffer toreturn, String delimiter, String tableName, Properties resourceDetails, String resourceType) {
        toreturn.append("<--table " + tableName + " starts-->\n");
        StringBuffer valueBuffer = new StringBuffer();
        int ORAErrorCount16 = 0;
        int ORAErrorCount8 = 0;
        int ORAErrorCount2 = 0;
        int ORAErrorCount1 = 0;
        try {
            ArrayList columnOrder = new ArrayList();
            if ("ORACLE-DB-server".equals(resourceType)) {
                columnOrder = oracleDCUtil.getColumnOrder(tableName);
            } else if ("OraclePDB".equals(resourceType)) {
                columnOrder = oracleDCUtil.getColumnOrderForPDBMonitor(tableName);
            }
            boolean frameHeader = true;
            if (tableName.matches("OracleProcess|OracleInvalidObjects|OracleAlertLogList|OracleInvalidIndexes|OracleRedoLogGroups|OracleRedoLogMembers|BUFFERGETS|DISKREADS|SESSIONINFO|SESSIONSUMMARY|SESSIONWAITS|DBABLOCKERS|DBAWAITERS|LOCKSTATICS|BLOCKEDSESSIONS")) {
                for (int k = 0; k < columnOrder.size(); k++) {
                    if (k != 0) {
                        toreturn.append(delimiter);
                    }
                    toreturn.append((String) columnOrder.get(k));
                }
                frameHeader = false;
            }
            // Maps each user child monitor's display name to its resource id; the OracleUsers
            // handling below uses it to clear expiry alarms.
            Map<String, Integer> userResourceIDMap = new HashMap<String, Integer>();
            ResultSet userListResultSet = null;
            try {
                userListResultSet = AMConnectionPool.executeQueryStmt("SELECT AM_ManagedObject.RESOURCEID, AM_ManagedObject.DISPLAYNAME FROM AM_ManagedObject, AM_PARENTCHILDMAPPER WHERE TYPE='" + resourceType + "_OracleUsers_ROW' AND AM_ManagedObject.RESOURCEID=AM_PARENTCHILDMAPPER.CHILDID AND AM_PARENTCHILDMAPPER.PARENTID=" + (Integer) resourceDetails.get("resourceId"));
                while (userListResultSet.next()) {
                    userResourceIDMap.put(userListResultSet.getString("DISPLAYNAME"), userListResultSet.getInt("RESOURCEID"));
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            } finally {
                AMConnectionPool.closeResultSet(userListResultSet);
            }
            for (int j = 0; j < queryOutput.size(); j++) {
                Vector vector = (Vector) queryOutput.elementAt(j);
                Iterator itr = vector.iterator();
                while (itr.hasNext()) {
                    Properties props = null;
                    try {
                        int i = 0;
                        props = (Properties) itr.next();
                        while (i < columnOrder.size()) {
                            try {
                                String columnName = (String) columnOrder.get(i);
                                if (i != 0) {
                                    valueBuffer.append(delimiter);
                                }
                                if (frameHeader) {
                                    if (i != 0) {
                                        toreturn.append(delimiter);
                                    }
                                    toreturn.append(columnName);
                                }
                                String colVal = (props.getProperty(columnName) != null) ? props.getProperty(columnName) : "null";
                                // to remove the new line contents and to avoid the data corruption while storing them in flat file
                                if (colVal != null && (colVal.trim().contains("\r") || colVal.trim().contains("\n"))) {
                                    // Each run of CR/LF, CR or LF becomes one space, so "a\r\nb"
                                    // and "a\n\nb" both become "a b".
                                    colVal = colVal.replaceAll("(\\r\\n)+|(\\r)+|(\\n)+", " ");
                                }
                                // count alert log entries by message level
                                if (tableName.equals("OracleAlertLogList") && columnName.equals("MESSAGE_LEVEL") && colVal != null) {
                                    // Any other level, blanks included, is not counted; the four
                                    // counters are written after the table section.
                                    switch (colVal) {
                                        case "NORMAL":
                                            ORAErrorCount16++;
                                            break;
                                        case "IMPORTANT":
                                            ORAErrorCount8++;
                                            break;
                                        case "SEVERE":
                                            ORAErrorCount2++;
                                            break;
                                        case "CRITICAL":
                                            ORAErrorCount1++;
                                            break;
                                    }
                                }
                                valueBuffer.append((colVal != null) && !((colVal.trim().equals(""))) ? colVal : "-");
                                i++;
                            } catch (Exception e) {
                                e.printStackTrace();
                                i++;
                            }
                        }
                        // 3083 for ORACLE-DB-server and 78517 for OraclePDB are the attribute ids
                        // that key a user's threshold entity as userResourceId_attId.
                        int DAYSTOEXPIRY_ATTID = 3083;
                        if ("OraclePDB".equals(resourceType)) {
                            DAYSTOEXPIRY_ATTID = 78517;
                        }
                        if (tableName.equals("OracleUsers") && userResourceIDMap.size() > 0) {
                            // An open account whose DAYSTOEXPIRY is empty (SQL NULL becomes "" in
                            // getData) triggers the clear check only when a threshold is
                            // configured for that user's entity.
                            if ("".equals(props.getProperty("DAYSTOEXPIRY")) && "OPEN".equals(props.getProperty("ACCOUNT_STATUS"))) {
                                int userResourceId = userResourceIDMap.get(props.getProperty("USERNAME"));
                                String entity = userResourceId + "_" + DAYSTOEXPIRY_ATTID;
                                if (AMCacheHandler.getThresholdConfiguration(entity) != null) {
                                    AMLog.debug("OracleMonitoring :: addRowsAndColumns :: clearUserAlarm triggered on resourceID:" + (Integer) resourceDetails.get("resourceId") + " for user:" + props.getProperty("USERNAME"));
                                    clearUserDaysToExpiryAlarm(resourceDetails, props.getProperty("USERNAME"), userResourceId, resourceType);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The line break is written even when the row failed part-way, so each row
                    // keeps its own line.
                    valueBuffer.append("\n");
                    frameHeader = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        toreturn.append("\n" + valueBuffer);
        toreturn.append("<--table " + tableName + " ends-->\n");
        if (tableName.equals("OracleAlertLogList")) {
            toreturn.append("ORAErrorCount16=" + ORAErrorCount16 + "\n");
            toreturn.append("ORAErrorCount8=" + ORAErrorCount8 + "\n");
            toreturn.append("ORAErrorCount2=" + ORAErrorCount2 + "\n");
            toreturn.append("ORAErrorCount1=" + ORAErrorCount1 + "\n");
        }
    }

    /**
     * Writes name=value lines for scalar groups. The row index runs up to the size of the first
     * query's result, and for each index every query's row at that index is printed. A query with
     * fewer rows ends the inner loop there, so queries after it are not printed for that index.
     * Key order within a row follows Properties enumeration, which is unspecified. queryOutput
     * must hold at least one result.
     */
    public void iterateAndAddColumns(Vector queryOutput, StringBuffer toreturn, String delimiter, int resourceid) {
        int i = 0;
        while (i < ((Vector) queryOutput.elementAt(0)).size()) {
            try {
                for (int j = 0; j < queryOutput.size(); j++) {
                    Vector rr = (Vector) queryOutput.elementAt(j);
                    Properties props = null;
                    try {
                        props = (Properties) rr.elementAt(i);
                        Enumeration enr = props.keys();
                        while (enr.hasMoreElements()) {
                            String name = (String) enr.nextElement();
                            String value = props.getProperty(name).trim();
                            toreturn.append(name + delimiter + value + "\n");
                        }
                    } catch (Exception ex) {
                        break;
                    }
                }
                i++;
            } catch (Exception e) {
                i++;
                e.printStackTrace();
            }
        }
    }

    /**
     * Derives three percentages from the redo statistic rows by NAME, formatted with at most two
     * decimals. Example: redo writes 200, redo buffer allocation retries 5, redo entries 1000 and
     * redo log space requests 3 give REDO_BUFFER_RETRIES_RATIO=2.5, REDO_SPACE_REQ_RATIO=0.3 and
     * REDO_SPACE_WAIT_RATIO=1.5. A zero denominator writes 0, and a missing statistic counts as 0.
     */
    public void calculateUsingRawValues(Vector queryOutput, StringBuffer toreturn, String delimiter, String tableName, Properties resourceDetails) {
        try {
            if ("REDOPERFORMANCE".equals(tableName)) {
                double redoEntries = 0;
                double redoWrites = 0;
                double redoBufferRetries = 0;
                double redoLogSpaceReqs = 0;
                DecimalFormat dfmt = new DecimalFormat("#.##");

                for (int j = 0; j < queryOutput.size(); j++) {
                    Vector vector = (Vector) queryOutput.elementAt(j);
                    Iterator itr = vector.iterator();
                    while (itr.hasNext()) {
                        Properties props = (Properties) itr.next();
                        String name = props.getProperty("NAME");
                        String value = props.getProperty("VALUE");
                        switch (name) {
                            case "redo entries":
                                redoEntries = Double.parseDouble(value);
                                break;
                            case "redo writes":
                                redoWrites = Double.parseDouble(value);
                                break;
                            case "redo buffer allocation retries":
                                redoBufferRetries = Double.parseDouble(value);
                                break;
                            case "redo log space requests":
                                redoLogSpaceReqs = Double.parseDouble(value);
                                break;
                        }
                    }
                }
                String bufferRetriesRatio = (redoWrites > 0) ? dfmt.format((redoBufferRetries / redoWrites) * 100) : "0";
                String spaceReqRatio = (redoEntries > 0) ? dfmt.format((redoLogSpaceReqs / redoEntries) * 100) : "0";
                String spaceWaitRatio = (redoWrites > 0) ? dfmt.format((redoLogSpaceReqs / redoWrites) * 100) : "0";
                toreturn.append("REDO_BUFFER_RETRIES_RATIO" + delimiter + bufferRetriesRatio + "\n");
                toreturn.append("REDO_SPACE_REQ_RATIO" + delimiter + spaceReqRatio + "\n");
                toreturn.append("REDO_SPACE_WAIT_RATIO" + delimiter + spaceWaitRatio + "\n");
            }
        } catch (Exception e) {
            AMLog.debug("OracleMonitoring :: calculateUsingRawValues :: Error Calculating metrics for query group:" + tableName + " on resourceID:" + (Integer) resourceDetails.get("resourceId"));
            e.printStackTrace();
        }
    }

    /**
     * Removes the resource's static-data entry, given the id as text, so the next poll runs static
     * groups again. A non-numeric name is printed and ignored.
     */
    public void deleteData(String resourcename) {
        try {
            if (resourcename != null) {
                collectstaticdata.remove(Integer.valueOf(resourcename.trim()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for static groups to run on the resource's next poll; a non-numeric or null name throws
     * to the caller.
     */
    public void collectData(String resourcename) {
        collectstaticdata.put(Integer.valueOf(resourcename.trim()), "true");
    }

    /**
     * Raises an event on the lock attribute (2433, or 78681 for OraclePDB) with fixed arguments
     * and a no-blocking-sessions message; other monitor types do nothing.
     */
    private void clearAlarmsofLocks(int resourceid, String monitorType, long collectiontime) {
        AMLog.info("Clearing out Locks alarm for resource ID : " + resourceid);
        if ("ORACLE-DB-server".equals(monitorType)) {
            new AMThresholdApplier().addEvent(String.valueOf(resourceid), "2433", monitorType, 7, String.valueOf(collectiontime), "5", FormatUtil.getString("am.webclient.oracle.noblockingsessions"));
        } else if ("OraclePDB".equals(monitorType)) {
            new AMThresholdApplier().addEvent(String.valueOf(resourceid), "78681", monitorType, 7, String.valueOf(collectiontime), "5", FormatUtil.getString("am.webclient.oracle.noblockingsessions"));
        }
    }

    /**
     * Raises the expiry clear event only when the user's previous severity for the expiry
     * attribute is 4 or 1; any other severity is left unchanged. Lookup failures are logged and
     * swallowed.
     */
    private void clearUserDaysToExpiryAlarm(Properties resourceDetails, String username, int userResourceId, String monitorType) {
        try {
            int oracleResourceId = (Integer) resourceDetails.get("resourceId");
            long collectiontime = (Long) resourceDetails.get("collectiontime");

            int DAYSTOEXPIRY_ATTID = "OraclePDB".equals(monitorType) ? 78517 : 3083;
            AMThresholdApplier atp = new AMThresholdApplier();
            int previousSeverity = Integer.parseInt(atp.getPreviousSeverityAndMessage(userResourceId, DAYSTOEXPIRY_ATTID)[0]);
            if (4 == previousSeverity || 1 == previousSeverity) {
                AMLog.debug("OracleMonitoring :: clearUserDaysToExpiryAlarm :: Triggering Clear Event for Days To Expiry Attribute of resource Id:" + userResourceId + " for user:" + username);
                atp.addEvent(String.valueOf(userResourceId), Integer.toString(DAYSTOEXPIRY_ATTID), monitorType, 6, String.valueOf(collectiontime), String.valueOf(5), "");
            }
        } catch (Exception exc) {
            AMLog.debug("OracleMonitoring :: clearUserDaysToExpiryAlarm :: Error Clearing Days to Expiry Alarm of monitor resourceID:" + (Integer) resourceDetails.get("resourceId") + " for user:" + username + " failed");
            exc.printStackTrace();
        }
    }

    /**
     * For each tablespace child monitor, clears the availability alert (attribute 2997, or 78525
     * for OraclePDB) when its latest event severity is 4 or 1. A child with no event counts as
     * severity 0 and is skipped.
     */
    private void clearTablespaceAlarmsForNotOpen(String resourceid, String monitorType) {
        int TBLSPACE_AVAILATTID = 2997;
        if ("OraclePDB".equals(monitorType)) {
            TBLSPACE_AVAILATTID = 78525;
        }
        Vector<String> tablespaceResIds = DBUtil.getChildMonitorsMatchingType(resourceid, monitorType + "_TableSpace_ROW");
        try {
            HashMap<String, String> latestEvent = null;
            for (String secResID : tablespaceResIds) {
                latestEvent = FaultUtil.getLatestEvent(secResID + "_" + TBLSPACE_AVAILATTID);
                int currentSeverity = 0;
                if (latestEvent != null && latestEvent.get("SEVERITY") != null) {
                    currentSeverity = Integer.parseInt(latestEvent.get("SEVERITY"));
                }
                if ((4 != currentSeverity && 1 != currentSeverity)) {
                    continue;
                } else {
                    AMLog.debug("OracleMonitoring :: clearTablespaceAlarmsForStandby :: Triggering Clear Event for tablespace availability alarm of resource Id:" + secResID + " for Oracle monitor parent resourceid:" + resourceid);
                    FaultUtil.clearAlert(secResID + "_" + TBLSPACE_AVAILATTID);
                }
            }
        } catch (Exception exc) {
            AMLog.debug("OracleMonitoring :: clearTablespaceAlarmsForStandby :: Error Clearing tablespace availability alarm for Oracle monitor parent resourceid:" + resourceid);
            exc.printStackTrace();
        }
    }
}
