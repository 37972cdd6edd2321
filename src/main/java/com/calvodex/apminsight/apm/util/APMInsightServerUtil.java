/*
 * Backs the APM Insight web pages: it builds UNION SQL over partitioned raw-data tables for a time
 * window, keeps per-user choices (metrics, default view, service map limit) in the HTTP session,
 * and assembles JSON monitor details from query results and the cache. Three static flag and
 * version pairs are shared by all sessions. Setting a flag true raises its version, each load
 * method records in the session the version it read, and setSessionValues reloads whenever the
 * recorded version differs. Metric choices are written to a properties file by processMetrics and
 * read back by loadMetricsInSession, merged with the defaults. The query, load and fetch methods
 * catch exceptions, log them and return an empty result.
 */
package com.calvodex.apminsight.apm.util;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.APMInsightCommonUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Util Class for ApmInsight.
 */
public class APMInsightServerUtil {
    /**
     * Shared default metric selection, filled lazily by getApmInsightMetrics; its values are
     * Boolean objects, not Strings.
     */
    private static Properties apmInsightMetrics = new Properties();
    private static boolean apminsight_metrics_updated = false;
    private static boolean apminsight_view_status = false;
    private static boolean apminsight_servicemap_limit_status = false;
    /**
     * Each counter counts how often its flag was set true and is never reset, so it only grows.
     */
    private static final AtomicLong apminsight_metrics_version = new AtomicLong();
    private static final AtomicLong apminsight_view_version = new AtomicLong();
    private static final AtomicLong apminsight_servicemap_limit_version = new AtomicLong();

    /**
     * Puts 29 metric keys, where true means selected by default; calling it again rewrites the
     * same values.
     */
    public static void setApmInsightMetrics() {

        apmInsightMetrics.put("apminsight.txn.apdex", true);
        apmInsightMetrics.put("apminsight.txn.count", true);
        apmInsightMetrics.put("apminsight.txn.error", true);
        apmInsightMetrics.put("apminsight.txn.avgrt", true);
        apmInsightMetrics.put("apminsight.txn.minrt", false);
        apmInsightMetrics.put("apminsight.txn.maxrt", false);
        apmInsightMetrics.put("apminsight.txn.totrt", false);
        apmInsightMetrics.put("apminsight.txn.avgcputime", true);
        apmInsightMetrics.put("apminsight.txn.fatal", true);
        apmInsightMetrics.put("apminsight.txn.avgbytesin", true);
        apmInsightMetrics.put("apminsight.txn.minbytesin", false);
        apmInsightMetrics.put("apminsight.txn.maxbytesin", false);
        apmInsightMetrics.put("apminsight.txn.totbytesin", false);
        apmInsightMetrics.put("apminsight.txn.avgbytesout", true);
        apmInsightMetrics.put("apminsight.txn.minbytesout", false);
        apmInsightMetrics.put("apminsight.txn.maxbytesout", false);
        apmInsightMetrics.put("apminsight.txn.totbytesout", false);
        apmInsightMetrics.put("apminsight.trace.respTime", true);
        apmInsightMetrics.put("apminsight.trace.cpuTime", true);
        apmInsightMetrics.put("apminsight.trace.externalcalls", true);
        apmInsightMetrics.put("apminsight.trace.exceptionCount", true);
        apmInsightMetrics.put("apminsight.trace.sqlTime", true);
        apmInsightMetrics.put("apminsight.trace.traceAvgrt", true);
        apmInsightMetrics.put("apminsight.trace.bytesIn", false);
        apmInsightMetrics.put("apminsight.trace.bytesout", false);
        apmInsightMetrics.put("apminsight.trace.memoryUsed", false);
        apmInsightMetrics.put("apminsight.trace.dtcalls", true);
        apmInsightMetrics.put("apminsight.trace.methodcalls", false);
        apmInsightMetrics.put("apminsight.trace.instanceName", true);
    }

    /**
     * Returns the shared instance itself, not a copy, so any change a caller makes affects every
     * later caller.
     */
    public static Properties getApmInsightMetrics() {
        if (apmInsightMetrics.isEmpty()){
            setApmInsightMetrics();
        }
        return apmInsightMetrics;
    }

    public static boolean getAPMInsightMetricsUpdatedStatus() {
        return apminsight_metrics_updated;
    }

    /**
     * Setting true raises the version, which makes isStale report every session that recorded an
     * older version; setting false leaves the version unchanged.
     */
    public static void setAPMInsightMetricsUpdatedStatus(boolean apminsightmetrics_updated) {
        apminsight_metrics_updated = apminsightmetrics_updated;
        if (apminsightmetrics_updated) apminsight_metrics_version.incrementAndGet();
    }

    public static boolean getAPMInsightViewUpdatedStatus() {
        return apminsight_view_status;
    }

    public static void setAPMInsightViewUpdatedStatus(boolean apminsightview_updated) {
        apminsight_view_status = apminsightview_updated;
        if (apminsightview_updated) apminsight_view_version.incrementAndGet();
    }

    public static boolean getServiceMapLimitStatus() {
        return apminsight_servicemap_limit_status;
    }

    public static void setServiceMapLimitStatus(boolean apminsightmaplimit_updated) {
        apminsight_servicemap_limit_status = apminsightmaplimit_updated;
        if (apminsightmaplimit_updated) apminsight_servicemap_limit_version.incrementAndGet();
    }


    public static String getAPMInsightQuery(String columnDetails, int resourceId, String dataTableName, long startTime, long endTime) {
        ArrayList<String> resIdList = new ArrayList<String>();
        resIdList.add(String.valueOf(resourceId));
        return getAPMInsightQuery(columnDetails, resIdList, dataTableName, startTime, endTime);
    }
    
    /**
     * When both times are 0, the window runs from today's local midnight to now (see
     * getStartTimeAndEndTime).
     */
    public static String getAPMInsightQuery(String columnDetails, ArrayList<String> resourceidsList, String dataTableName, long startTime, long endTime){
        List<String> dbTables = new ArrayList<>();
        try {
            if (startTime == 0 && endTime == 0) {
                Properties prop;
                prop = getStartTimeAndEndTime();
                startTime = Long.parseLong(prop.get("STARTTIME").toString());
                endTime = Long.parseLong(prop.get("ENDTIME").toString());
            }
            // The table name is compared case-insensitively; any name other than apm_ins_apdex_raw
            // selects the JVM metric tables.
            APMDataTableType dtType = dataTableName.equalsIgnoreCase("apm_ins_apdex_raw") ? APMDataTableType.INS_APDEX_DATA : APMDataTableType.JVM_METRIC_DATA;
            if (resourceidsList.size() > 0) {
                // Partition tables are fetched only when an id's application differs from the
                // previous id's. For example, ids mapping to applications 2, 2, 3 fetch twice,
                // while 2, 3, 2 fetch three times. An empty list leaves no tables, giving an empty
                // query.
                long applicationid=-1;
                for (String resourceid : resourceidsList) {
                    long tempAppId=APMInsightDBUtil.getAppIdForInsId(Long.parseLong(resourceid));
                    if(applicationid != tempAppId){
                        applicationid=tempAppId;
                        dbTables.addAll(Arrays.asList(DefaultPartitionHandler.getTables(dtType, DataType.RAW, applicationid, startTime, endTime)));
                    }
                }
            }
            return constructQueryforAPMInsight(columnDetails, dbTables);
        } catch (Exception e) {
            AMLog.debug("[APMInsightServerUtil] [getAPMInsightQuery] Exception in fetching application id for instance id " + e.getMessage());
            return "";
        }
    }

    /**
     * Joins "SELECT cols FROM table" for each table that exists in the database with " UNION ", so
     * a missing partition is skipped silently. For example, tables t1 and t2 with only t1 present
     * give "SELECT a,b FROM t1", and no present tables give "".
     */
    public static String constructQueryforAPMInsight(String columnDetails, List<String> tableList) {
        try {
            Iterator it = tableList.iterator();
            StringBuilder queryList = new StringBuilder();
            while (it.hasNext()) {
                String tableName = (String) it.next();
                if (!DBUtil.isTableExists(tableName)) continue;
                if(queryList.length()>0) queryList.append(" UNION ");
                queryList.append("SELECT " + columnDetails + " FROM " + tableName);
            }
            AMLog.debug("[APMInsightServerUtil] [constructQueryforAPMInsight] APMInsightquery" + queryList.toString());
            return queryList.toString();
        } catch (Exception e) {
            AMLog.debug("[APMInsightServerUtil] [constructQueryforAPMInsight] Exception while Constructing Union Query for APM Insight show polled data option " + e.getMessage());
            return "";
        }
    }


    /**
     * Returns a fragment that begins with " and ", so it must be appended after an existing WHERE
     * condition. For example, ("COLLECTIONTIME", 100, 200) gives " and COLLECTIONTIME >= 100 and
     * COLLECTIONTIME <= 200". If reading the default window fails it returns "".
     */
    public static String getColtimeCondition(String colTime_val, long startTime, long endTime) {
        String colTimeCondition = "";
        try {
            if (startTime == 0 && endTime == 0) {
                Properties prop;
                prop = getStartTimeAndEndTime();
                startTime = Long.parseLong(prop.get("STARTTIME").toString());
                endTime = Long.parseLong(prop.get("ENDTIME").toString());
            }

            colTimeCondition = " and " + colTime_val + " >= " + startTime + " and " + colTime_val + " <= " + endTime;
        } catch (Exception e) {
            AMLog.debug("[APMInsightServerUtil] [constructQueryforAPMInsight] Exception while construction collection time period condition " + e.getMessage());
        }
        return colTimeCondition;
    }

    /**
     * Both values are stored as Long objects, which is why callers read them back with toString
     * and parseLong.
     */
    public static Properties getStartTimeAndEndTime() {
        Properties timeProp = new Properties();

        long endTime = System.currentTimeMillis();
        Date currentTimeAsDate = new Date(endTime);
        //Gets the current day and sets it to 12:00 AM.
        Calendar cldr = Calendar.getInstance();
        cldr.setTime(currentTimeAsDate);
        // Midnight is taken in the JVM's default time zone, so the window's start depends on the
        // server's locale settings.
        cldr.set(Calendar.HOUR_OF_DAY, 0);
        cldr.set(Calendar.MINUTE, 0);
        cldr.set(Calendar.SECOND, 0);
        cldr.set(Calendar.MILLISECOND, 0);
        long startTime = cldr.getTime().getTime();

        timeProp.put("STARTTIME", startTime);
        timeProp.put("ENDTIME", endTime);

        return timeProp;
    }


    public static void processMetrics(HttpServletRequest request, HttpServletResponse response) {

        try {
            HttpSession session = request.getSession();

            Properties prop = new Properties();
            Properties defaultMetrics = getApmInsightMetrics();

            // An unchecked box sends no parameter, so any key that is absent or not "on"/"true"
            // (case-insensitive) is stored as "false". Values here are Strings, unlike the Boolean
            // defaults.
            for (Object list : defaultMetrics.keySet()) {
                String name = list.toString();
                if (request.getParameter(name) != null && (((request.getParameter(name)).equalsIgnoreCase("on")) || ((request.getParameter(name)).equalsIgnoreCase("true")))) {
                    prop.put(name, "true");
                } else {
                    prop.put(name, "false");
                }

            }

            Boolean applyAll = "on".equalsIgnoreCase(request.getParameter("apminsight.apply.all.mas"));
            prop.put("apminsight.apply.all.mas", applyAll.toString());

            // The file is written before the session is updated, and a failed write does not stop
            // the session update.
            storeMetricsInFile(prop);

            // Other sessions are told to reload only for an admin call on a managed server;
            // otherwise only this session sees the new selection at once.
            if (request.getParameter("callfromadmin") != null && request.getParameter("callfromadmin").equalsIgnoreCase("admin")) {
                if (EnterpriseUtil.isManagedServer()) {
                    setAPMInsightMetricsUpdatedStatus(true);
                }
            }

            session.setAttribute("selectedMetrics", prop);
        } catch (Exception e) {
            AMLog.debug("[APMInsightServerUtil][processMetrics] Exception while saving metrics in session and file. " + e.getMessage());
        }
    }

    public static void loadMetricsInSession(HttpServletRequest request) {
        try {
            HttpSession session = request.getSession();
            // The version is read before the file, so an update that lands during the read leaves
            // this session recording the older number and reloading on its next request.
            long seenVersion = apminsight_metrics_version.get();
            Properties prop = APMInsightCommonUtil.readAPMInsightMetricsFromFile();
            Properties defaultMetrics = getApmInsightMetrics();
            if (prop != null) {
                AMLog.debug("File exists");
                // Keys already in the file keep their stored value; default keys missing from it
                // are added as Strings, so keys added to the defaults later still appear.
                for (Object list : defaultMetrics.keySet()) {
                    String name = list.toString();
                    if (prop.containsKey(list)) {
                    } else {
                        prop.put(name, defaultMetrics.get(list).toString());
                    }
                }
            } else {
                // When no file exists, the session holds the shared defaults object with Boolean
                // values.
                prop = defaultMetrics;
            }
            session.setAttribute("selectedMetrics", prop);
            // Clears the global flag and records the update count this session has seen, so
            // setSessionValues reloads it only after processMetrics raises the count again.
            setAPMInsightMetricsUpdatedStatus(false);
            session.setAttribute("selectedMetricsVersion", seenVersion);
        } catch (Exception e) {
            AMLog.debug("[APMInsightServerUtil][loadSessionMetrics] Exception while fetching values from the file " + e.getMessage());
        }

    }


    /**
     * Creates the file when it is absent, then replaces its whole content with the given
     * properties.
     */
    private static boolean storeMetricsInFile(Properties prop) {
        boolean success = false;
        try {
            String path = Constants.APMINSIGHT_FILE_PATH;
            File f = new File(path);
            if (!f.exists())
                f.createNewFile();

            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(f);
                prop.store(outStream, "");
                success = true;

            } catch (Exception exe) {
                AMLog.debug("Exception while writing data in file " + exe.getMessage());
            } finally {
                if (outStream != null)
                    try {
                        outStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }

        } catch (Exception e) {
            AMLog.debug("[APMInsightServerUtil][storeMetricsInFile] Exception While Saving Metrics in File " + e.getMessage());
        }
        return success;
    }


    public static void loadDefaultView(HttpServletRequest request) {
        try {
            // Read before the database so that an update racing this load triggers another reload
            // rather than being lost.
            long seenVersion = apminsight_view_version.get();
            String defaultView = DBUtil.getGlobalConfigValue("APMINSIGHTVIEW");
            // An empty or missing global setting falls back to "instances".
            defaultView = (StringUtils.isEmpty(defaultView)) ? "instances" : defaultView;
            HttpSession session = request.getSession();
            session.setAttribute("selectedView", defaultView);
            // Clears the shared flag and records the seen version so that setSessionValues skips
            // reloading until the view is changed again.
            setAPMInsightViewUpdatedStatus(false);
            session.setAttribute("selectedViewVersion", seenVersion);

        } catch (Exception e) {
            AMLog.debug("[APMInsightServerUtil] :: [loadDefaultView] :: Exception while fetching default value " + e.getMessage());
        }
    }

    public static void loadServiceMapLimit(HttpServletRequest request) {
        try {
            long seenVersion = apminsight_servicemap_limit_version.get();
            String previouslimit = DBUtil.getGlobalConfigValue("am.apminsight.servicemap.limit");
            // An empty or missing setting falls back to "10", kept as a String in the session.
            previouslimit = (StringUtils.isEmpty(previouslimit)) ? "10" : previouslimit;
            HttpSession session = request.getSession();
            session.setAttribute("servicemapLimit", previouslimit);
            setServiceMapLimitStatus(false);
            session.setAttribute("servicemapLimitVersion", seenVersion);

        } catch (Exception e) {
            AMLog.debug("[APMInsightServerUtil] :: [loadServiceMapLimit] :: Exception while fetching service map limit value " + e.getMessage());
        }
    }

    /**
     * "-1" or "" gives "N/A". A millisecond epoch string gives Date.toString in the server's time
     * zone. A null or non-numeric input throws inside the try and also gives "N/A".
     */
    private static String timeStampToDate(String date) {
        try {
            if (date.equals("-1") || date.equals("")) {
                return "N/A";
            }
            long time = Long.parseLong(date);
            Timestamp stamp = new Timestamp(time);
            Date dateToReturn = new Date(stamp.getTime());
            return dateToReturn.toString();
        } catch (Exception e) {
            AMLog.debug("APMInsightServerUtil :: timeStampToDate :: Unable To Convert From TimeStamp To Date :: " + e.getMessage());
            return "N/A";
        }
    }

    public static Object fetchMonitorDetailsForApplication(int applicationId) {
        ArrayList<Object[]> agentDetials = null;
        JSONObject monitorInfo = new JSONObject();
        JSONObject toReturn = new JSONObject();
        try {
            ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
            String query = SQLQueryAPI.getSQLString("get.agentDetails.allbyapp_id", new Object[]{applicationId});
            agentDetials = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            // Only the first row is used; column 0 is the display name and column 1 the agent
            // type. With no rows the catch returns an object without "data".
            Object[] queryValues = agentDetials.get(0);
            monitorInfo.put("displayName", ((queryValues[0] == null) ? "N/A" : queryValues[0].toString()));
            monitorInfo.put("hosts", (String.valueOf(appInfo.getHostCount()) == null) ? "N/A" : String.valueOf(appInfo.getHostCount()));
            monitorInfo.put("agentType", ((queryValues[1] == null) ? "N/A" : queryValues[1].toString()));
            monitorInfo.put("Instances", (String.valueOf(appInfo.getInstanceCount()) == null) ? "N/A" : String.valueOf(appInfo.getInstanceCount()));
            toReturn.put("data", monitorInfo);
        } catch (Exception e) {
            AMLog.debug("APMInsightServerUtil :: fetchMonitorDetailsForApplication :: Error while fetching monitor information for Application :: " + applicationId + " :: Exception :: " + e.getMessage());
        }
        return toReturn;
    }

    public static Object fetchMonitorDetailsForInstance(int instanceId) {
        ArrayList<Object[]> agentDetials = null;
        JSONObject monitorInfoValues = new JSONObject();
        JSONObject toReturnData = new JSONObject();
        try {
            String query = SQLQueryAPI.getSQLString("get.agentDetails.allbyins_id", new Object[]{instanceId});
            agentDetials = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            // Column order as used below: 0 host, 1 port, 2 agent type, 3 agent version, 4 display
            // name, 5 creation time.
            Object[] queryValues = agentDetials.get(0);
            monitorInfoValues.put("displayName", ((queryValues[4] == null) ? "N/A" : queryValues[4].toString()));
            try {
                // Resolves the host name through DNS on every call, so a slow resolver delays the
                // response.
                monitorInfoValues.put("ipAddress", (queryValues[0] == null) ? "N/A" : (InetAddress.getByName(queryValues[0].toString())).getHostAddress()); //hostAddress as an information for monitor details
            } catch (UnknownHostException e) {
                monitorInfoValues.put("ipAddress", "Unable to resolve IP Address");
            }
            monitorInfoValues.put("monitorCreationTime", timeStampToDate((queryValues[5] == null) ? null : queryValues[5].toString()));

            monitorInfoValues.put("agentType", ((queryValues[2] == null) ? "N/A" : queryValues[2].toString()));

            monitorInfoValues.put("host", ((queryValues[0] == null) ? "N/A" : queryValues[0].toString()));
            monitorInfoValues.put("agentVersion", queryValues[3].toString());
            // A port of "0" is shown as "N/A".
            monitorInfoValues.put("port", ((queryValues[1].toString()).equals("0") ? "N/A" : queryValues[1].toString()));
            try {
                // A missing cache entry makes toString or parseLong throw, which the inner catch
                // turns into "N/A" without failing the whole result.
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", instanceId);
                Object temp = APMInsightCacheAPI.getSimpleValue(cacheKey);
                Long lastCommunication = Long.parseLong(temp.toString());
                monitorInfoValues.put("lastCommunicationTime", (timeStampToDate(lastCommunication.toString()) == null) ? "N/A" : timeStampToDate(lastCommunication.toString()));
            } catch (Exception e) {
                AMLog.debug("APminsightServerUtil :: fetchMonitorDetailsForInstance :: Unable to fetch Last Communication Time " + e.getMessage());
                monitorInfoValues.put("lastCommunicationTime", "N/A");
            }

            String envVariablesQuery = SQLQueryAPI.getSQLString("get.appenvironment.byins", new Object[]{instanceId});
            String instanceConfig = "";

            try {
                // The column may come back as a String or a Clob; a Clob causes a
                // ClassCastException, and the query is then run again to read the Clob instead.
                instanceConfig = (String) SQLQueryAPI.getResultFromColumn(envVariablesQuery, 1, (String) null, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            } catch (ClassCastException e) {
                Object instanceConfigObject = SQLQueryAPI.getResultFromColumn(envVariablesQuery, 1, (String) null, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                if (instanceConfigObject instanceof Clob) {
                    // Clob positions start at 1, so this reads the full text.
                    instanceConfig = (((Clob) instanceConfigObject).getSubString(1, (new Long(((Clob) instanceConfigObject).length())).intValue()));
                }
            }

            long resourceId = instanceId;
            // The instance id serves as the resource id for decryption, so the stored text must
            // have been encrypted for that instance.
            instanceConfig = InsightUtilApi.getDecryptedValue(resourceId, instanceConfig);

            JSONObject agentEnvInfo = null;
            // Text that is not a JSON object throws here, and the outer catch then returns an
            // object without "data".
            agentEnvInfo = (JSONObject) (new JSONParser()).parse(instanceConfig.trim());
            // Lowercasing matches the lowercase agent-type keys expected by
            // GET_AGENT_ENVIRONMENTAL_PARAMETERS.
            Map<String, String> agentEnvironmentalVariables = APMInsightAPMConstants.GET_AGENT_ENVIRONMENTAL_PARAMETERS(queryValues[2].toString().toLowerCase());

            for (Map.Entry<String, String> keyValue : agentEnvironmentalVariables.entrySet()) {
                //to check in instanceConfig row for the values ,Since some of them may be Empty
                monitorInfoValues.put(keyValue.getKey(), ((agentEnvInfo.get(keyValue.getValue()) == null) ? "N/A" : agentEnvInfo.get(keyValue.getValue())));
            }

            toReturnData.put("data", monitorInfoValues);

        } catch (Exception e) {
            AMLog.debug("APMInsightServerUtil :: fetchMonitorDetailsForApplication :: Error while fetching monitor information for instanceId :: " + instanceId + " :: Exception :: " + e.getMessage());
        }
        return toReturnData;
    }


    public static HttpServletRequest setSessionValues(HttpServletRequest request) {
        HttpSession session = request.getSession();
        // A request without a "method" parameter throws NullPointerException here, because nothing
        // in this method catches it.
        if (request.getParameter("method").equals("showAppData")) {
            // Reloads when the session never loaded the value, or when an admin update raised the
            // shared version since the session last loaded it.
            if ((session.getAttribute("selectedMetrics") == null) || (isStale(session, "selectedMetricsVersion", apminsight_metrics_version))) {
                loadMetricsInSession(request);
            }
            if ((session.getAttribute("servicemapLimit") == null) || (isStale(session, "servicemapLimitVersion", apminsight_servicemap_limit_version))) {
                loadServiceMapLimit(request);
            }
        } else if (request.getParameter("method").equals("viewAPMInsightHome")) {
            if ((session.getAttribute("selectedView") == null) || (isStale(session, "selectedViewVersion", apminsight_view_version))) {
                loadDefaultView(request);
            }
        }
        return request;
    }

    /**
     * A recorded version that is absent or not a Long counts as 0. For example, a shared version
     * of 3 and a recorded version of 2 make the session stale, while 3 and 3 do not.
     */
    private static boolean isStale(HttpSession session, String versionName, AtomicLong version) {
        Object seen = session.getAttribute(versionName);
        return version.get() != ((seen instanceof Long) ? (Long) seen : 0L);
    }
}
