/*
 * Collects usage statistics from the database and pushes them through the METrack client on a
 * timer. callMain starts a TrackerStarter thread only for admin-server or professional builds on
 * hosts outside the excluded domain. That thread sets up a one-shot timer and a repeating timer,
 * and each firing checks the usagestatistics global config before calling dataUpload. dataUpload
 * starts a METrack thread, waits two minutes, then runs updateDetails, sendUsageDetails and
 * sendLicenceDetails in that order with the same proxy properties. shutDown asks METrack to shut
 * down under similar build and config conditions.
 */
package com.calvodex.metrack.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.FreeEditionDetails;
import com.adventnet.appmanager.util.AppManagerUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.ExtProdUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.adventnet.appmanager.util.SWMgmtUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.calvodex.appmanager.plugin.PluginUtil;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.LoadQuery;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Implements RunProcessInterface so the host can start tracking through callMain and poll
 * isInitialized.
 */
public class APMTracker implements RunProcessInterface {

    /**
     * Set to true at the end of callMain whether or not the tracker thread was started or an
     * exception occurred.
     */
    private boolean isInitialized = false;
    /**
     * Keys from the "All" query group whose result is read as a single row, storing the column
     * named after the key under that same key.
     */
    private static ArrayList<String> singleColumnQuery = new ArrayList<>();
    /**
     * Keys from the "All" query group whose rows are name/count pairs, each row becoming its own
     * property.
     */
    private static ArrayList<String> doubleColumnQuery;
    /**
     * Tables read as NAME/VALUE rows into inputload in list order, so a name present in both
     * tables keeps the METRACK_CLOUD value.
     */
    private static ArrayList<String> trackerTableDetails;

    static {
        singleColumnQuery.add("windowstype");
        singleColumnQuery.add("cpucorecount");
        singleColumnQuery.add("AvgMGassociatedCount");
        singleColumnQuery.add("DBINITIALISED");

        doubleColumnQuery = new ArrayList<>();
        doubleColumnQuery.add("configCnt");

        trackerTableDetails = new ArrayList<>();
        trackerTableDetails.add("METRACK");
        trackerTableDetails.add("METRACK_CLOUD");
    }

    /**
     * The arguments are ignored. A failure in the host lookup or edition checks is printed and no
     * thread starts, but isInitialized still becomes true.
     */
    public void callMain(String[] strings) {
        try {
            String domainName = InetAddress.getLocalHost().getCanonicalHostName();
            // The hostname is lowercased before the check, so any letter case of the excluded
            // domain is rejected; a null name is also rejected.
            boolean isValidDomain = (domainName != null && !domainName.toLowerCase().contains("corp.example"));
            Boolean isValidBuildType = EnterpriseUtil.isAdminServer() || (EnterpriseUtil.isProfEdition());
            if (isValidDomain && isValidBuildType) {
                // Timer setup runs on a separate thread so callMain returns at once.
                Thread t = new Thread(new TrackerStarter(), "APMTrackerStarter");
                t.start();
                AMLog.logTrackerInfo("APMTracker :: ME Tracker Thread is Initialized");
            } else if (!isValidDomain) {
                AMLog.logTrackerInfo("APMTracker :: ME Tracker Thread is not Initialized. Reason: Build installed in our internal domain.");
            } else {
                AMLog.logTrackerInfo("APMTracker :: ME Tracker Thread is not Initialized. Reason: Build type is different.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        isInitialized = true;
    }

    /**
     * Non-static inner class so the timer tasks can call dataUpload on the enclosing APMTracker.
     */
    class TrackerStarter implements Runnable {

        @Override
        public void run() {
            try {
                // To schedule a timer task immediately upon server start  one min delay
                Timer timer = new Timer();
                // One-shot task fired 60,000 ms after scheduling; its finally cancels this Timer
                // so the timer thread ends after that single run, whether it succeeds or fails.
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        try {
                            // The config is read at each firing, so turning usagestatistics on or
                            // off takes effect on the next run without a restart.
                            boolean isUpload = DBUtil.getGlobalConfigValueasBoolean("usagestatistics");
                            if (isUpload) {
                                dataUpload();
                                AMLog.logTrackerInfo("APMTracker :: Immediate scheduler is initialized at: "+System.currentTimeMillis());
                            } else if (!isUpload) {
                                AMLog.logTrackerInfo("APMTracker :: Data was not updated to the ME Tracker Application. Reason: User disabled the data push.");
                            }
                        } catch (Exception ex) {
                            AMLog.logTrackerInfo("APMTracker ::  Exception occurred while scheduling the immediate tracker with one min delay at: "+System.currentTimeMillis()+" :: Error: "+ex.getMessage());
                            ex.printStackTrace();
                        } finally {
                            // Cancelling inside the task is allowed by java.util.Timer and lets
                            // the currently running task finish.
                            timer.cancel();
                        }
                    }
                }, (1 * 60 * 1000));	//can set delay from here
                // 30 * 60 * 1000 = 1,800,000 ms before the first repeating run.
                long delay = (30 * 60 * 1000);  // initial delay of 30 minutes
                // 168 hours, one week: 168 * 60 * 60 * 1000 = 604,800,000 ms, computed in int
                // arithmetic and still below Integer.MAX_VALUE before widening to long.
                long timeperiod = (168 * 60 * 60 * 1000);   //can set execution time s period from here

                // updating based on user type
                if ("T".equals(FreeEditionDetails.getFreeEditionDetails().getUserType())) {
                    // User type "T" shortens the period to 24 hours = 86,400,000 ms.
                    timeperiod = (24 * 60 * 60 * 1000);
                }
                Timer time = new Timer();
                // Fixed-rate schedule: first run after 30 minutes, then once per period measured
                // from the planned start times.
                time.scheduleAtFixedRate(new TimerTask() {

                    @Override
                    public void run() {
                        // Exceptions are caught inside the task because one escaping a TimerTask
                        // would end the Timer thread and stop all later runs.
                        try {
                            boolean isUpload = DBUtil.getGlobalConfigValueasBoolean("usagestatistics");
                            if (isUpload) {
                                dataUpload();
                                AMLog.logTrackerInfo("APMTracker :: Tracker scheduler is initialized at: "+System.currentTimeMillis());
                            } else if (!isUpload) {
                                AMLog.logTrackerInfo("APMTracker :: Data was not updated to the ME Tracker Application. Reason: User disabled the data push.");
                            }
                        } catch (Exception ex) {
                            AMLog.logTrackerInfo("APMTracker :: Exception occurred while scheduling the tracker with 30 mins delay at: "+System.currentTimeMillis()+" :: "+" Error: "+ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                }, delay, timeperiod); //can set delay from here
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Loads information to the tracker application using ClientAPI
     */
    private void dataUpload() throws Exception {
        //If Proxy Server is properly configured then use ProxyProps
        boolean isProxyConnection = ExtProdUtil.isProxyConfigured();
        // Built just below with the same arguments except the last integer, which depends on the
        // database type.
        METrack me;

        // If webnms.rootdir is unset, string concatenation yields paths starting with "null".
        String productHome = System.getProperty("webnms.rootdir");
        String confdir = productHome + File.separator + "conf";
        // Stays null when no proxy is configured, and that null is what reaches METrack and the
        // three send methods.
        Properties proxyProp = null;

        if (isProxyConnection) {
            proxyProp = ProxyUtil.getProxyProps();
        }

        // Last constructor argument is 3 for PostgreSQL, 2 for SQL Server and 1 for any other
        // database.
        if (DBQueryUtil.isPgsql()) {
            me = new METrack(confdir, productHome, null, null, null,
                    false, proxyProp, null, 3);
        } else if (DBQueryUtil.isMssql()) {
            me = new METrack(confdir, productHome, null, null, null,
                    false, proxyProp, null, 2);
        } else {
            me = new METrack(confdir, productHome, null, null, null,
                    false, proxyProp, null, 1);
        }
        // METrack is a Runnable, so its own work runs on a separate thread.
        Thread metrack = new Thread(me);
        metrack.start();
        // The following steps start after a fixed 120,000 ms wait instead of joining the METrack
        // thread, and the calling timer thread is blocked for that time.
        Thread.sleep(2 * 60 * 1000);

        // Name details are updated before the usage and licence records are sent.
        updateDetails(proxyProp);     //To update the latest name change
        sendUsageDetails(proxyProp);
        sendLicenceDetails(proxyProp);
        AMLog.logTrackerInfo("APMTracker :: dataUpload :: Data has updated to the ME Tracker Application");
    }

    /**
     * If user Changes the Name this will update the changed name
     */
    private void updateDetails(Properties proxyprop) {
        // Delegates to the static METrack call with the same proxy properties.
        METrack.updateUserDetails(proxyprop);
    }

    /**
     * This method is used for sending usage details of the AppManager to ME
     * Tracker
     */
    private void sendUsageDetails(Properties proxyProps) {

        // Four records are filled here and sent together at the end; the web apps one is sent
        // under the name "inputWebTeam".
        Properties inputload = new Properties();
        Properties inputfault = new Properties();
        Properties inputintegration = new Properties();
        Properties inputWebApps = new Properties();

        // A failure outside the per-query catches skips the final send, so none of the four
        // records are sent on that run.
        try {
            ResultSet rs = null;
            String BuildNumber = AppManagerUtil.getString("product.build.number");
            // Query definitions are fetched through the tracker client using the view named by the
            // "queryview" conf property, so the SQL text is not held in this class.
            Element selectQueryEle = METrack.getZCUtil().viewRecord(METrack.getZCUtil().getConfValue().getProperty("queryview"), null, proxyProps).getDocumentElement();
            LoadQuery lq = new LoadQuery(selectQueryEle);
            // Each group is a Properties of key to SQL, and the key doubles as the result column
            // holding the type name.
            Properties faultQueries = lq.getLoadQuery("fault");
            // BuildNumber is set before the query results, so a returned type named "BuildNumber"
            // would replace it.
            inputfault.setProperty("BuildNumber", BuildNumber);
            loadValuesInProperties(faultQueries, inputfault);

            // Added to get Integration Details
            Properties integrationQueries = lq.getLoadQuery("integration");
            inputintegration.setProperty("BuildNumber", BuildNumber);
            loadValuesInProperties(integrationQueries, inputintegration);

            // Added to get Web Apps Details
            Properties WebAppsQueries = lq.getLoadQuery("webapps");
            inputWebApps.setProperty("BuildNumber", BuildNumber);
            loadValuesInProperties(WebAppsQueries, inputWebApps);

            // The "All" group is dispatched by key: monitortype, then doubleColumnQuery, then
            // singleColumnQuery; any other key is ignored.
            Properties mainQueries = lq.getLoadQuery("All");
            Enumeration primaryValues = mainQueries.propertyNames();
            inputload.setProperty("BuildNumber", BuildNumber);

            while (primaryValues.hasMoreElements()) {
                String key = (String) primaryValues.nextElement();
                // On PostgreSQL monitortype is in neither list, so this loop skips it.
                if("monitortype".equals(key) && !DBQueryUtil.isPgsql()) {
                    try {
                        String query = mainQueries.getProperty(key);
                        rs = AMConnectionPool.executeQueryStmt(query);
                        // Removes whitespace, hyphens, slashes and dots from type names, e.g.
                        // "Windows 2008/R2" becomes "Windows2008R2".
                        Pattern pattern = Pattern.compile("[\\s\\-\\/\\.]");
                        while (rs.next()) {
                            String type = rs.getString(key);
                            // A null type column makes matcher throw NullPointerException, which
                            // the catch logs, dropping the rest of this key's rows.
                            Matcher mat = pattern.matcher(type);
                            inputload.setProperty(mat.replaceAll(""), rs.getString("count"));
                        }
                    } catch (Exception ex) {
                        AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Exception occurred while executing the Query. Query Name :: "+key+" :: Error Message :: "+ex.getMessage());
                        ex.printStackTrace();
                    } finally {
                        // rs is shared across all queries here, so each result set is closed
                        // before the variable is reused.
                        AMConnectionPool.closeResultSet(rs);
                    }
                }else if (doubleColumnQuery.contains(key)) {
                    try {
                        String query = mainQueries.getProperty(key);
                        rs = AMConnectionPool.executeQueryStmt(query);
                        while (rs.next()) {
                            String type = rs.getString(key);
                            String value = rs.getString("count");
                            inputload.setProperty(type, value);
                        }
                    } catch (Exception ex) {
                        AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Exception occurred while executing the Query. Query Name :: "+key+" :: Error Message :: "+ex.getMessage());
                        ex.printStackTrace();
                    } finally {
                        AMConnectionPool.closeResultSet(rs);
                    }
                } else if (singleColumnQuery.contains(key)) {
                    try {
                        String query = mainQueries.getProperty(key);
                        rs = AMConnectionPool.executeQueryStmt(query);
                        // Only the first row is read; with no rows the key is left unset.
                        if (rs.next()) {
                            inputload.setProperty(key, rs.getString(key));
                        }
                    } catch (Exception ex) {
                        AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Exception occurred while executing the Query. Query Name :: "+key+" :: Error Message :: "+ex.getMessage());
                        ex.printStackTrace();
                    } finally {
                        AMConnectionPool.closeResultSet(rs);
                    }
                }
            }

            // The PostgreSQL group is handled like monitortype above: every row's type is stripped
            // of the same characters and paired with its count.
            if (DBQueryUtil.isPgsql()) {
                Properties pgsqlQueries = lq.getLoadQuery("POSTGRESQL");
                Enumeration pgsqlValues = pgsqlQueries.propertyNames();
                while (pgsqlValues.hasMoreElements()) {
                    String key = (String) pgsqlValues.nextElement();
                    try {
                        String query = pgsqlQueries.getProperty(key);
                        rs = AMConnectionPool.executeQueryStmt(query);
                        Pattern pattern = Pattern.compile("[\\s\\-\\/\\.]");
                        while (rs.next()) {
                            String type = rs.getString(key);
                            Matcher mat = pattern.matcher(type);
                            inputload.setProperty(mat.replaceAll(""), rs.getString("count"));
                        }
                    } catch (Exception ex) {
                        AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Exception occurred while executing the Query. Query Name :: "+key+" :: Error Message :: "+ex.getMessage());
                        ex.printStackTrace();
                    } finally {
                        AMConnectionPool.closeResultSet(rs);
                    }
                }
            }
            
            // The did value is sent only when that global config exists.
            if (DBUtil.hasGlobalConfigValue("did")) {
                inputload.setProperty("did", DBUtil.getGlobalConfigValue("did"));
            }
            // Plugin flags are sent as the strings "true" or "false".
            String isOPMPlus = PluginUtil.isOPMPlus() ? "true" : "false";
            String isOPMPlusElBasedLic = PluginUtil.isOPMPlusElBasedLic() ? "true" : "false";
            String isPlugin = PluginUtil.isPlugin() ? "true" : "false";           
            inputload.setProperty("IsOPMPlus", isOPMPlus);
            inputload.setProperty("IsOPMPlusElementBasedLicense", isOPMPlusElBasedLic);
            inputload.setProperty("IsPlugin",isPlugin);
            String tableName = null;
            Iterator<String> tablesList = trackerTableDetails.iterator();
            while (tablesList.hasNext()) {
                tableName = tablesList.next();
                try {
                    // Table names come only from the fixed trackerTableDetails list; a missing
                    // table is logged and the next one is tried.
                    rs = AMConnectionPool.executeQueryStmt("select NAME,VALUE from " +tableName);
                    while (rs.next()) {
                        String name = rs.getString("NAME");
                        String value = rs.getString("VALUE");
                        inputload.setProperty(name, value);
                    }
                } catch (Exception ex) {
                    AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Table Name : " +tableName+" :: Exception occurred while executing the default query of METRACK table. Error Message :: "+ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    AMConnectionPool.closeResultSet(rs);
                }
            }
            
            try {
                String productHome = System.getProperty("webnms.rootdir");
                File f = new File(productHome + File.separator + "blog" + File.separator + "customerInfo.txt");
                // File.lastModified returns 0 when the file does not exist, so a missing file
                // yields the epoch instant instead of an error.
                long lastModifiledTime = f.lastModified();
                // Appending "" turns the Date into its default toString text.
                inputload.setProperty("InstalledDate", new Date(lastModifiledTime) + "");
            } catch (Exception ex) {
                AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Exception occurred while collecting the InstalledDate. Error Message :: "+ex.getMessage());
                ex.printStackTrace();
            }
            
            try {
                StringBuffer query = new StringBuffer();
                String typeId = Constants.getTypeId("RBM");
                // Counts non-parent RBM monitors per browserType from the args table whose suffix
                // is the RBM type id, with column names escaped for the current database.
                query.append("SELECT ").append(DBQueryUtil.escapeDBColumn("browserType")).append(" AS EUMType, Count(*) AS value FROM AM_ARGS_").append(typeId).append(" WHERE ").append(DBQueryUtil.escapeDBColumn("isParent")).append("='false' GROUP BY ").append(DBQueryUtil.escapeDBColumn("browserType"));
                AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: EUM Args Query :: "+query.toString());
                rs = AMConnectionPool.executeQueryStmt(query.toString());
                while (rs.next()) {
                    String type = rs.getString("EUMType");
                    // "1" maps to Firefox and "2" to Chrome; every other value, null included,
                    // maps to Edge, so several such values overwrite the same key with the last
                    // row's count.
                    type = "1".equals(type) ? "TotalFirefoxMonitors" : ("2".equals(type) ? "TotalChromeMonitors" : "TotalEdgeMonitors");
                    String value = rs.getString("value");
                    // These counts go into the web apps record, not inputload.
                    inputWebApps.setProperty(type, value);
                }
            } catch (Exception ex) {
                AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Exception occurred while collecting EUM Monitor count for each browser type from args table. Error Message :: "+ex.getMessage());
                ex.printStackTrace();
            } finally {
                AMConnectionPool.closeResultSet(rs);
            }

            ApplicationData appData = new ApplicationData();
            appData.addRecord("inputload", inputload);
            appData.addRecord("inputfault", inputfault);
            appData.addRecord("inputintegration", inputintegration);
            appData.addRecord("inputWebTeam", inputWebApps);
 
            // One call sends all four records together.
            METrack.updateMultiFormdData(appData, proxyProps);
            AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Usage Data has updated in ME Tracker.");
        } catch (Exception e) {
            AMLog.logTrackerInfo("APMTracker :: sendUsageDetails :: Exception occurred while sending data. Error Message :: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * To load values to Properties during running Queries *
     */
    private void loadValuesInProperties(Properties queryProps, Properties resultProps) {
        // One shared result set variable, closed after each query in the finally.
        ResultSet rs = null;
        try {
            // Each key is run separately; a failing query is logged and the loop moves on to the
            // next key.
            Enumeration queryValues = queryProps.propertyNames();
            while (queryValues.hasMoreElements()) {
                String key = (String) queryValues.nextElement();
                try {
                    String query = queryProps.getProperty(key);
                    rs = AMConnectionPool.executeQueryStmt(query);
                    while (rs.next()) {
                        // Rows are read as the type from the column named after the key and the
                        // number from "value", unlike the "count" column used in sendUsageDetails.
                        String type = rs.getString(key);
                        String value = rs.getString("value");
                        // Properties.setProperty rejects null, so a null type or value throws and
                        // ends that key's remaining rows through the catch.
                        resultProps.setProperty(type, value);
                    }
                } catch (Exception ex) {
                    AMLog.logTrackerInfo("APMTracker :: loadValuesInProperties :: Exception occurred while executing the Query. Query Name :: "+key+" :: Error Message :: "+ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    AMConnectionPool.closeResultSet(rs);
                }
            }
        } catch (Exception e) {
            AMLog.logTrackerInfo("APMTracker :: loadValuesInProperties :: Exception occurred while loading the Query output. Error Message :: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /*
     * To send Licence Details Which Plugins are using
     */
    private void sendLicenceDetails(Properties proxyProp) {
        
        // The add-on status properties are sent unchanged as the "inputlicense" record.
        Properties addontypes = FreeEditionDetails.getFreeEditionDetails().getAddonStatus();
        
        METrack.updateRecord(addontypes, "inputlicense", proxyProp);
    }

    @Override
    public boolean isInitialized() {
        // True once callMain has run, even if tracking was not started.
        return isInitialized;
    }

    public void shutDown() {
        try {
            // On the admin server the software info is written first, regardless of the usage
            // setting.
            if (EnterpriseUtil.isAdminServer()) {
                SWMgmtUtil.writeDownMASSWInfo();
            }
            boolean isUpload = DBUtil.getGlobalConfigValueasBoolean("usagestatistics");
            // Only when usage statistics are enabled, and for the admin server, professional
            // edition or cloud edition; the cloud case is one callMain does not check.
            if (isUpload && (EnterpriseUtil.getServerType().equals(EnterpriseUtil.ADMIN_SERVER) || EnterpriseUtil.isProfEdition() || EnterpriseUtil.isCloudEdition())) {
                boolean isProxyConnection = ExtProdUtil.isProxyConfigured();
                // The proxy setting decides which METrack.shutdown overload is used.
                if (isProxyConnection) {
                    Properties proxyProp = ProxyUtil.getProxyProps();
                    METrack.shutdown(proxyProp);
                } else {
                    METrack.shutdown();
                }
            }
        }catch(Exception ex) {
            AMLog.logTrackerInfo("APMTracker :: shutDown :: Exception occurred while shutdown ME Tracker. Error Message :: "+ex.getMessage());
            ex.printStackTrace();
        }
    }
}
