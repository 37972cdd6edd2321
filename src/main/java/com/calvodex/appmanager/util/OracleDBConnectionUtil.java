/*
 * Opens an Oracle JDBC connection to a monitored database and reports the outcome in a Properties
 * object. It tries up to three thin-driver URL forms in turn. checkConnectionError turns each
 * failure into a user-facing message, an availability flag and a decision on whether another form
 * is worth trying. The index of the form that worked, or the one that failed with a final error,
 * is stored per resource so that the next call starts with that form. When a resource id is given,
 * the open connection goes back to the caller inside the result, and getOraclePDBList uses this to
 * list pluggable databases before closing it.
 */
package com.calvodex.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBSocketConnection;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.utilities.stringutils.StrUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OracleDBConnectionUtil {

    /**
     * Configuration attribute id under which each resource's preferred URL form index (0, 1 or 2,
     * a position in urlList) is stored. It is read before the first connect and written by
     * insertOrUpdateUrlCache.
     */
    private static int dbConnType_AttId = 75510;

    public static String tcpProtocol = "TCP";
    public static String tcpsProtocol = "TCPS";
    public static String storeType = "JKS";
    /**
     * For TCPS connections this one path serves as both the key store and the trust store, opened
     * with the same password.
     */
    public static String oracleStorePath = Constants.APM_KEYSTORE_PATH;


    /**
     * Reads host, port, username, password and instance from props, plus the optional SSLEnabled,
     * oracleSocketTimeout, resourceid and isCDB. It returns "authentication" (passed or failed),
     * "error", "availability" and "isCDB", adding "connectionTime" on success and "exception" on
     * failure. When resourceid is non-empty and a connection opened, the result also holds the
     * live Connection under "Connection", and the caller must close it.
     */
    public Properties getOracleDBConnection(Properties props) {
        Properties toreturn = new Properties();

        String host = props.getProperty("host");
        String port = props.getProperty("port");

        // Loading the driver class first means a missing driver gets its own failure result before
        // any URL is built; the instance is not used afterwards.
        try {
            Driver driver = (Driver) Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
        } catch (Exception e) {
            AMLog.debug("Oracle : Authentication failed in " + host + " and port :" + port + "Driver not in classpath");
            AMLog.fatal("Oracle : Authentication failed in " + host + " and port :" + port + " as Oracle Driver is not in the classpath of Applications Manager Server.", e);
            toreturn.setProperty("authentication", "failed");
            toreturn.setProperty("error", FormatUtil.getString("am.webclient.discovery.oracle.nodriver.text", new String[]{DBUtil.getHelpLink()}));
            return toreturn;
        }

        String user = props.getProperty("username");
        String pass = props.getProperty("password");
        String instance = props.getProperty("instance");
        boolean isSSLEnabled = "true".equalsIgnoreCase(props.getProperty("SSLEnabled"));
        String protocol = isSSLEnabled ? tcpsProtocol : tcpProtocol;
        Connection con = null;
        DBSocketConnection dbCon = new DBSocketConnection();
        String error = null;
        String exception = null;
        String urlList[] = new String[3];
        String availability = "0";
        long starttime = System.currentTimeMillis();
        long connectiontime = 0;
        Map<String, String> errorInfo = new HashMap<String, String>();
        String resourceid = props.getProperty("resourceid", "");
        String url = null;
        int posOfURL = 0;
        Properties dbConProp = new Properties();
        boolean doConnRetry = false;

        dbConProp.put("userName", user);
        // A password given as the literal "NULL" is sent as an empty password.
        if (pass.equals("NULL")) {
            dbConProp.put("passWord", "");
        } else {
            dbConProp.put("passWord", pass);
        }

        // An explicit oracleSocketTimeout wins; otherwise the value is 5 * (4 *
        // Constants.socketTimeOut), so a socketTimeOut of 10 gives 200, in whatever unit Constants
        // uses.
        int oracleSocketTimeout = props.getProperty("oracleSocketTimeout") != null ? Integer.parseInt(props.getProperty("oracleSocketTimeout")) : 5 * (4 * Constants.socketTimeOut);
        dbConProp.setProperty("oracleSocketTimeout", String.valueOf(oracleSocketTimeout));
        dbConProp.setProperty("driverName", "oracle.jdbc.driver.OracleDriver");
        try {
			try {
			    // The three forms are indexed because the index is cached. Form 0 is
			    // host:port:instance, or a SERVICE_NAME descriptor when SSL is on. Form 1 is a
			    // descriptor naming the instance as SID. Form 2 is a SERVICE_NAME descriptor with
			    // UR=A.
			    urlList[0] = "jdbc:oracle:thin:@" + host + ":" + port + ":" + instance;
                if (isSSLEnabled) {
                    urlList[0] = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=" + protocol + ")(HOST=" + host + ")(PORT=" + port + "))(CONNECT_DATA=(SERVER=DEDICATED)(SERVICE_NAME=" + instance + ")))";
                    // The SSL settings go into the same property set passed to
                    // DBSocketConnection.connect, so they apply to every URL form tried below.
                    dbConProp.setProperty("javax.net.ssl.keyStoreType", storeType);
                    dbConProp.setProperty("javax.net.ssl.keyStore", oracleStorePath);
                    dbConProp.setProperty("javax.net.ssl.keyStorePassword", AMSecurityUtil.getApmKeyStorePassword());
                    dbConProp.setProperty("javax.net.ssl.trustStoreType", storeType);
                    dbConProp.setProperty("javax.net.ssl.trustStore", oracleStorePath);
                    dbConProp.setProperty("javax.net.ssl.trustStorePassword", AMSecurityUtil.getApmKeyStorePassword());
                }
			    urlList[1] = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=" + protocol + ")(HOST=" + host + ")(PORT=" + port + ")))(CONNECT_DATA=(SID=" + instance + ")(SERVER=DEDICATED)))";
			    urlList[2] = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=" + protocol + ")(HOST=" + host + ")(PORT=" + port + "))(CONNECT_DATA=(SERVER=DEDICATED)(SERVICE_NAME=" + instance + ")(UR=A)))";
			
			    url = urlList[0];
			    // With no resource id, the first attempt always uses form 0. With one, it starts
			    // from the cached index when an entry exists.
			    if(!"".equals(resourceid)){
			    	String dbConnectionType = DBUtil.getConfigurationDetails(resourceid, String.valueOf(dbConnType_AttId));
			    	if(!("").equals(dbConnectionType)){
			    		posOfURL = Integer.parseInt(dbConnectionType);
			    		url = urlList[posOfURL];
			    	}
			    }
			
			    try {
			        dbConProp.setProperty("url", url);
			        con = dbCon.connect(dbConProp);
			        connectiontime = System.currentTimeMillis() - starttime;
			    } catch (Exception exp) {
			        exp.printStackTrace();
			        AMLog.debug("ScheduleOracleDataCollection :: CheckAuthentication :: Connection failed for resourceid:" + resourceid + " and for URL: " + url + " due to this Error: " + exp.getMessage());
			        // checkConnectionError fills errorInfo for this attempt and returns true only
			        // for the network, listener and unclassified errors that may succeed with a
			        // different URL form.
			        doConnRetry = checkConnectionError(exp, errorInfo, isSSLEnabled);
			    }
			    if (doConnRetry) {
			    	 // A fresh map keeps the first attempt's details in errorInfo unless this
			    	 // attempt's failure turns out to be final.
			    	 Map<String, String> errorInfo2 = new HashMap<String, String>();
			        try {
			            doConnRetry = false;
			            // The index advances and wraps, so three attempts try each form once.
			            // Starting from cached form 1, the order is 1, then 2, then 0.
			            posOfURL = (posOfURL < urlList.length - 1) ? posOfURL + 1 : 0;
			            url = urlList[posOfURL];
			            dbConProp.setProperty("url", url);
			            con = dbCon.connect(dbConProp);
			            // Clearing errorInfo is what marks success, because the emptiness check
			            // below decides the result, not whether con is null.
			            errorInfo.clear();
			            connectiontime = System.currentTimeMillis() - starttime;
			        } catch (Exception exp) {
			            AMLog.debug("ScheduleOracleDataCollection :: CheckAuthentication :: Connection failed for resourceid:" + resourceid + " and for URL: " + url + " due to this Error: " + exp.getMessage());
			            doConnRetry = checkConnectionError(exp, errorInfo2, isSSLEnabled);
			            // A final error means this form reached the server, so its index is cached
			            // and its message replaces the first attempt's. If a retry is still
			            // indicated, errorInfo keeps the first error and nothing is cached.
			            if (!doConnRetry) {
			                insertOrUpdateUrlCache(resourceid, posOfURL);
			                errorInfo.putAll(errorInfo2);
			            }
			        }
			    }
			
			    // A third and last attempt runs only if the second also asked for a retry. If it
			    // too asks for one, the loop ends with the first attempt's error reported.
			    if (doConnRetry) {
			    	Map<String, String> errorInfo3 = new HashMap<String, String>();
			        try {
			            doConnRetry = false;
			            posOfURL = (posOfURL < urlList.length - 1) ? posOfURL + 1 : 0;
			            url = urlList[posOfURL];
			            dbConProp.setProperty("url", url);
			            con = dbCon.connect(dbConProp);
			            errorInfo.clear();
			            connectiontime = System.currentTimeMillis() - starttime;
			        } catch (Exception exp) {
			            AMLog.debug("ScheduleOracleDataCollection :: CheckAuthentication :: Connection failed for resourceid:" + resourceid + " and for URL: " + url + " due to this Error: " + exp.getMessage());
			            doConnRetry = checkConnectionError(exp, errorInfo3, isSSLEnabled);
			            if (!doConnRetry) {
			                insertOrUpdateUrlCache(resourceid, posOfURL);
			                errorInfo.putAll(errorInfo3);
			            }
			        }
			    }
			
			    // errorInfo is empty only when the first attempt succeeded or a later one
			    // succeeded and cleared it.
			    if (errorInfo.isEmpty()) {
			        try {
			            // Reading the server and driver versions is only for logging; if it fails,
			            // the shorter message is logged and success still stands.
			            AMLog.debug("Oracle : Connection succeeded for oracle version - " + con.getMetaData().getDatabaseProductVersion() + " (by using a JDBC driver of version - " + con.getMetaData().getDriverVersion() + ") running in " + host + " at port: " + port + " while using the instance name: " + instance + " for user name: " + user);
			        } catch (Exception e) {
			            AMLog.debug("Oracle : Connection succeeded for " + host + " at port: " + port + " while using the instance name: " + instance + " for user name: " + user);
			        }
			        toreturn.setProperty("authentication", "passed");
			        toreturn.setProperty("error", "Authentication Details are correct");
			        // Caches the working form's index so the next call for this resource starts
			        // with it.
			        insertOrUpdateUrlCache(resourceid, posOfURL);
			        toreturn.setProperty("connectionTime", connectiontime + "");
			    } else {
			        exception = errorInfo.get("dbError");
			        error = errorInfo.get("customError");
			        availability = errorInfo.get("availability");
			
			        toreturn.setProperty("authentication", "failed");
			        // The message shown combines the classified text, a localized label, and the
			        // raw driver message word-wrapped at 75 characters.
			        toreturn.setProperty("error", error + "<br>" + FormatUtil.getString("Error Message") + ":<br>" + StrUtil.wrapWord(exception, 75, " "));
			        toreturn.setProperty("exception", exception);
			        AMLog.debug("Oracle : Connection failed for " + host + " at port: " + port + " while using the instance name: " + instance + " for user: " + user + " due to this Error: " + error);
			    }
			} catch (Exception exp) {
			    AMLog.debug("ScheduleOracleDataCollection :: CheckAuthentication :: Error on trying to make connection for " + host + " at port: " + port + " while using the instance name: " + instance + " for user name: " + user);
			    exp.printStackTrace();
		}
        }finally{
            try {
            	// isCDB is passed through as given; only a value of "no" with a release 12 or
            	// later connection triggers the query, which may change it to "yes".
            	String isCDB = props.containsKey("isCDB") ? props.getProperty("isCDB") : "";
                if ("no".equalsIgnoreCase(isCDB) && con != null && con.getMetaData().getDatabaseMajorVersion() >= 12) {
                    // from version 12 on, check whether the connection is to a container database
                    Statement stmt = null;
                    ResultSet rs = null;
                    try {
                        stmt = con.createStatement();
                        // CON_ID 1 is the root container, so the connection is labelled CDB only
                        // when it sits in the root; any other container id counts as a PDB.
                        rs = stmt.executeQuery("select decode(sys_context('USERENV','CON_ID'),1,'CDB','PDB') TYPE from DUAL");
                        if (rs.next()) {
                            boolean isContainer = "CDB".equalsIgnoreCase(rs.getString("TYPE")) ? true : false;
                            if (isContainer) {
                                isCDB = "yes";
                            }
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        AMLog.debug("ScheduleOracleDataCollection :: CheckAuthentication :: Error on trying to update isPDB property for " + host + " at port: " + port + " while using the instance name: " + instance + " for user name: " + user);
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                        if (stmt != null) {
                            try {
                                stmt.close();
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                }
            	toreturn.put("isCDB", isCDB);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
        	try{
        		// The connection is kept open for the caller only when a resource id was given;
        		// otherwise it is closed here.
        		if(resourceid!=null && !"".equals(resourceid) && con!=null){
        			toreturn.put("Connection", con);
        		}else{
        			con.close();
        		}
        	}catch(Exception e){
        		e.printStackTrace();
        		con = null;
        	}
        }
        // Availability stays "0" on success and on final errors, and becomes "1" only for the
        // classified network, listener and unknown errors.
        toreturn.setProperty("availability", availability);
        return toreturn;
    }

    /**
     * Checks the driver message against substrings in a fixed order, and the first match wins.
     * Credential, locked or expired account, privilege, driver and SSL problems are final and set
     * availability "0". Network, listener, messages containing 12518 and unmatched errors ask for
     * a retry. All of these set availability "1" except 12518, which sets "0". Every branch sets
     * dbError, customError and availability in the given map.
     */
    private boolean checkConnectionError(Exception exp, Map<String, String> errorInfo, boolean isSSLEnabled) {
        boolean doConnRetry = false;

        String exceptionMsg = exp.getMessage();
        String exceptionStr = exp.toString();

        if (exceptionMsg.indexOf("ORA-28040: No matching authentication protocol") != -1) { //No I18N
            errorInfo.put("dbError", exceptionMsg);
            errorInfo.put("customError", FormatUtil.getString("am.webclient.oracle.troubleShoot.upgradeDriver"));
            errorInfo.put("availability", "0");
        } else if ((exceptionMsg.indexOf("7") != -1) && (exceptionStr.indexOf("ArrayIndexOutOfBoundsException") != -1)) {
            errorInfo.put("dbError", exceptionMsg);
            errorInfo.put("customError", FormatUtil.getString("am.webclient.oracle.replace.classes12.zip.file"));
            errorInfo.put("availability", "0");
        } else if ((exceptionMsg.indexOf("ORA-01017") != -1) || (exceptionMsg.indexOf("invalid arguments in call") != -1)) {
            errorInfo.put("dbError", exceptionMsg);
            errorInfo.put("customError", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
            errorInfo.put("availability", "0");
        } else if ((exceptionMsg.indexOf("ORA-28000") != -1) || (exceptionMsg.indexOf("the account is locked") != -1)) {
            errorInfo.put("dbError", exceptionMsg);
            errorInfo.put("customError", FormatUtil.getString("am.webclient.oracle.userLocked.error"));
            errorInfo.put("availability", "0");
        } else if ((exceptionMsg.indexOf("ORA-28001") != -1) || (exceptionMsg.indexOf("the password has expired") != -1)) {
            errorInfo.put("dbError", exceptionMsg);
            errorInfo.put("customError", FormatUtil.getString("am.webclient.oracle.userExpired.error"));
            errorInfo.put("availability", "0");
        } else if ((exceptionMsg.indexOf("invalid") != -1) && (exceptionMsg.indexOf("denied") != -1)) {
            errorInfo.put("dbError", exceptionMsg);
            errorInfo.put("customError", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
            errorInfo.put("availability", "0");
        } else if (exceptionMsg.indexOf("ORA-00942") != -1) {
            errorInfo.put("dbError", exceptionMsg);
            errorInfo.put("customError", FormatUtil.getString("am.webclient.oracle.noPrivileges.error"));
            errorInfo.put("availability", "0");
        } else if (isSSLEnabled && (exceptionMsg.indexOf("Remote host closed connection during handshake") != -1)
                || (exceptionMsg.indexOf("handshake_failure") != -1)) {
            errorInfo.put("dbError", exceptionMsg);
            errorInfo.put("customError", FormatUtil.getString("am.webclient.oracle.handshakeFailed.error"));
            errorInfo.put("availability", "0");
        } else if (!isSSLEnabled ? false : (exceptionMsg.indexOf("Got minus one from a read call") != -1)) {
            errorInfo.put("dbError", exceptionMsg);
            errorInfo.put("customError", FormatUtil.getString("am.webclient.oracle.sslConnection.error"));
            errorInfo.put("availability", "0");
        } else if (!isSSLEnabled ? false : (exceptionMsg.indexOf("PKIX path building failed") != -1)
                || (exceptionMsg.indexOf("unable to find valid certification path") != -1)) {
            errorInfo.put("dbError", exceptionMsg);
            errorInfo.put("customError", FormatUtil.getString("am.webclient.oracle.nocertificate.error"));
            errorInfo.put("availability", "0");
        } else if ((exceptionMsg.indexOf("Network") != -1) && (exceptionMsg.indexOf("not") != -1) && (exceptionMsg.indexOf("establish") != -1) && (exceptionMsg.indexOf("connection") != -1)) {
            doConnRetry = true;
            errorInfo.put("dbError", exceptionMsg);
            errorInfo.put("customError", FormatUtil.getString("am.webclient.oracle.network.error"));
            errorInfo.put("availability", "1");
        } else if ((exceptionMsg.indexOf("ERR=12505") != -1) || (exceptionMsg.indexOf("ORA-12505") != -1) || (exceptionMsg.indexOf("Listener refused the connection") != -1)) {
            doConnRetry = true;
            errorInfo.put("dbError", exceptionMsg);
            errorInfo.put("customError", FormatUtil.getString("am.webclient.oracle.error"));
            errorInfo.put("availability", "1");
        } else if (exceptionMsg.indexOf("12518") != -1) {
            doConnRetry = true;
            errorInfo.put("dbError", exceptionMsg);
            errorInfo.put("customError", FormatUtil.getString("am.webclient.oracle.instancenotrunning"));
            errorInfo.put("availability", "0");
        } else {
            doConnRetry = true;
            errorInfo.put("dbError", exceptionMsg);
            errorInfo.put("customError", FormatUtil.getString("am.webclient.oracle.unknown.error"));
            errorInfo.put("availability", "1");
        }
        return doConnRetry;
    }

    /**
     * Writes the form index only when no value is stored or the stored value differs, so repeated
     * successes on the same form cause no write. resourceid must parse as an int.
     */
    private void insertOrUpdateUrlCache(String resourceid, int posOfURL) {
        if (!(resourceid == null || ("").equals(resourceid))) {
            // Check if entry present before updating cache
            String dbConnectionType = DBUtil.getConfigurationDetails(resourceid, String.valueOf(dbConnType_AttId));
            if (("").equals(dbConnectionType) || !dbConnectionType.equals(String.valueOf(posOfURL))) {
                Map<Integer, String> confDetails = new HashMap<Integer, String>();
                confDetails.put(dbConnType_AttId, String.valueOf(posOfURL));
                DBUtil.insertConfigurationDetails(confDetails, Integer.parseInt(resourceid), System.currentTimeMillis(), false);
            }
        }
    }

    public static void closeConnection(Connection con) {
        try {
            if (con != null) {
                con.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the Statement that produced rs rather than rs itself.
     */
    public static void closeStatement(ResultSet rs){
        try {
            if (rs != null) {
                rs.getStatement().close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For a PreparedStatement only the result set is closed and the statement stays open. For any
     * other statement type, the owning statement is closed through closeStatement.
     */
    public static void closeResultSet(ResultSet rs){
        try{
            if (rs != null) {
                if(rs.getStatement() instanceof PreparedStatement){
                    rs.close();
                }else{
                    closeStatement(rs);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Scans every row of the argument table for the given resource type and matches host, instance
     * and port exactly. If several rows match, the last one read wins. It returns -1 when nothing
     * matches, when resTypeId is -1 or when the query fails.
     */
    public static long checkIfPDBAlreadyAdded(String hostName, String instanceName, int modifiedPort, int resTypeId){
        long resourceID = -1;
        ResultSet rs1 = null;
        try{
            if(resTypeId != -1){
                rs1 = AMConnectionPool.executeQueryStmt("select RESOURCEID, HOST, INSTANCE, PORT from AM_ARGS_" + resTypeId);
                while(rs1.next()){
                    String hname = rs1.getString("HOST");
                    String insName = rs1.getString("INSTANCE");
                    // PORT is read as a string and parsed, so a non-numeric value ends the scan in
                    // the catch block with whatever id was found so far.
                    int port = Integer.parseInt(rs1.getString("PORT"));
                    if(hname.equals(hostName) && insName.equals(instanceName) && port == modifiedPort){
                        resourceID = rs1.getLong("RESOURCEID");
                    }
                }
            }
        }catch(Exception ex){
            AMLog.info("[OracleDBConnectionUtil checkIfPDBAlreadyAdded] Error while checking if the Oracle PDB instance is already available. hostName : " + hostName +
                    ", instanceName : " + instanceName + ", port : " + modifiedPort + " Message => " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            AMConnectionPool.closeResultSet(rs1);
        }
        return resourceID;
    }

    /**
     * Connects through getOracleDBConnection and returns one Hashtable per service row found in
     * the container, minus excluded PDB names. A connection is handed back only when props carries
     * a non-empty resourceid; otherwise the list is empty. Every failure is swallowed, so callers
     * get an empty or partial list rather than an exception.
     */
    public List getOraclePDBList(long resourceID, ArrayList excludePDBList, Properties props){
        List pdbList = new ArrayList();
        Connection connection = null;
        Statement stmt = null;
        java.sql.ResultSet rsMultitenant = null;
        try {
            Properties dcProps = getOracleDBConnection(props);
            if (dcProps.get("Connection") != null) {
                connection = (Connection) dcProps.get("Connection");
                // props must also hold numeric port, oracleSocketTimeout and oracleQueryTimeout
                // values. A missing one fails parsing here and yields an empty list.
                int cdbInstancePort = Integer.parseInt(props.getProperty("port")), cdbInstanceSocketTimeout = Integer.parseInt(props.getProperty("oracleSocketTimeout"));
                int cdbInstanceQueryTimeout = Integer.parseInt(props.getProperty("oracleQueryTimeout"));
                stmt = connection.createStatement();
                // The join yields one row per service, so a PDB with several services gives
                // several entries that differ only in InstanceName.
                rsMultitenant = stmt.executeQuery("select p.NAME as pdbName, s.NAME as instanceName from v$services s join v$pdbs p on s.CON_ID=p.CON_ID");
                while (rsMultitenant.next()) {
                    String pdbName = rsMultitenant.getString("pdbName");
                    String pdbInstanceName = rsMultitenant.getString("instanceName");
                    if(excludePDBList !=null && excludePDBList.contains(pdbName)){
                        continue;
                    }
                    Hashtable pdbMap = new Hashtable();
                    pdbMap.put("PDBName",pdbName);
                    pdbMap.put("InstanceName", pdbInstanceName);
                    // Each PDB entry copies the container's port and timeouts, since PDBs are
                    // reached through the same listener.
                    pdbMap.put("Port",cdbInstancePort);
                    pdbMap.put("oracleSocketTimeout",cdbInstanceSocketTimeout);
                    pdbMap.put("oracleQueryTimeout",cdbInstanceQueryTimeout);
                    pdbList.add(pdbMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (rsMultitenant != null) {
                try {
                    rsMultitenant.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Closes the connection that getOracleDBConnection handed over, since this method owns
            // it once it is taken from dcProps.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return pdbList;
    }

}
