/*
 * Connects this application, when it runs as a plugin, to a host server. It works out the host
 * name and whether the host's startup file exists. It reads connection settings and an encrypted
 * auth token from the host's database, keeps its own encrypted token in the local
 * AM_PLUGIN_AUTHKEY table, and runs a one-time sync on a background thread. The sync probes hosts,
 * fills the RequestUtil token cache if it is empty, asks for a sync and stores the decryption key
 * it gets back. License helpers call the OPM admin JSON API for element counts and combine them
 * with local per-category counts to decide whether more monitors may be added.
 */
package com.calvodex.appmanager.plugin;

import HTTPClient.NVPair;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.AMErrorPage;
import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.AppManagerUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.StartUtil;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.opm.util.OPMDBParamsParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Every member except firstTimeSync and its thread is static, so the host name, license flags and
 * token cache are shared across the whole process.
 */
public class PluginUtil {
	public static final String FIRST_TIME_SYNC = "FIRST_TIME_SYNC";
	/**
	 * Starts as localhost, is replaced by the static block with the canonical local host name, and
	 * may be replaced again by FirstTimeSyncThread with whichever probe host answered. Every JSON
	 * API call in this class targets it.
	 */
	public static String pluginHost = "localhost";
	private static String fs = File.separator;
	public static String opmPropsLoc = RequestUtil.OPMAN_STARTUP_FILE;
	/**
	 * Field initializers run before the static block, so this first check uses the current startup
	 * file path, and the block only falls back when that file is missing.
	 */
	private static boolean isPlugin = new File(opmPropsLoc).exists(); 
	/**
	 * Cached license flags, written only by isOPMPlusElementBasedLicense and the setter; they keep
	 * their last value when the API call fails.
	 */
	private static boolean isOPMPlusElBasedLic = false;
	private static boolean isOPMPlus = false;
	private static final String OPM_URI = "/apmplugin/api/json/admin";
	private static final String EL_BASED_LICENSE_API = "/isOPMPlusElementBasedLicense";
	private static final String OPMPLUS_LICENSE_COUNT_API = "/getLicenseElementsCount";
	private static final String OPMPLUS_LICENSE_COUNT_UPDATE_API = "/updateUsedSAMBundleCount";
	/**
	 * Resolves to two levels above the working directory, inside a temp_apmlicense folder.
	 */
	public static final String OPM_TEMP_LICENSE_PATH = new StringBuilder(System.getProperty("user.dir")).append(fs).append("..")
            	.append(fs).append("..").append(fs).append("temp_apmlicense").append(fs).append("ApmPlugin_AdventNetLicense.xml").toString();
	
	static {
		try {
			String hostName = InetAddress.getLocalHost().getCanonicalHostName();
			// A canonical name ending in a dot loses that trailing dot, so URLs built from it
			// carry the plain name.
			pluginHost = hostName.endsWith(".") ? hostName.substring(0, hostName.length() - 1) : hostName;
			if(!isPlugin) {
				//Fall back to the old OpManager startup file location
				opmPropsLoc = RequestUtil.OLD_OPMAN_STARTUP_FILE;
				isPlugin = new File(opmPropsLoc).exists(); 
			}
		}catch(Exception e) {
			StartUtil.printErrStr(e.getMessage());
			// Any failure, including the host lookup, falls back to "localhost". The old startup
			// file is still checked.
			pluginHost = "localhost";
			if(!isPlugin) {
				opmPropsLoc = RequestUtil.OLD_OPMAN_STARTUP_FILE;
				isPlugin = new File(opmPropsLoc).exists();
			}
		}
	}
	
	public static boolean isPlugin() {
		return isPlugin;
	}
	
	public static String getPluginHost() {
		return pluginHost;
	}
	/**
	 * Opens a connection to the OpManager DB using OpManager's URL and user name and the APM DB password
	 * @return the connection, or null on failure
	 */
	public static Connection getOpManagerDBConnection() 
	{
		// The password comes from this application's own params file under conf, while the URL and
		// user name come from the host's params file parsed below.
		String apmDbParamsFile = System.getProperty("user.dir")+ File.separator + "conf" + File.separator + "database_params.conf";    
		Connection conn = null;
		String opmDatabaseparamsconf = RequestUtil.OPM_DB_PARAMS_FILE;
		OPMDBParamsParser dbpOPM = null;
		String opmjdbcurl="";
		String username = "";
		String password = "";
		try
		{
			dbpOPM = OPMDBParamsParser.getInstance(new File(opmDatabaseparamsconf));
			opmjdbcurl = dbpOPM.getURL();
			username = dbpOPM.getUserName();
			DBParamsParser dbpAPM = DBParamsParser.getInstance(new File(apmDbParamsFile));
			password = dbpAPM.getPassword();
			conn = DriverManager.getConnection(opmjdbcurl, username, password);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AMLog.debug("PluginUtil.getOpManagerDBConnection() | Exception while trying to get connection for OpManager DB with the username "+ username+" and JDBC Url : "+opmjdbcurl+" due to "+e.getMessage());
		}
		// Null when parsing or connecting fails; a non-null result should be released with
		// closeOpManagerDBConnection.
		return conn;
	}

	/**
	 * closes the opmanager db connection
	 * @param conn
	 */
	public static void closeOpManagerDBConnection(Connection conn) 
	{
		try 
		{
			// Null or already closed connections are skipped, so this can run in a finally block
			// after a failed open.
			if(conn != null && !conn.isClosed()){
				conn.close();
			}
		}
		catch(SQLException e1)
		{
			e1.printStackTrace();
			AMLog.debug("PluginUtil.closeOpManagerDBConnection() | Exception while closing OpManager DB connection due to "+ e1.getMessage());
		}
	}

	/**
	 * fetch the authkey from opmanager db and set in apm as rest api key
	 */
	public static String getPluginAuthTokenFromOpManagerDB()
	{
		String authtoken = null;
		// Only the first matching row is read; the left join yields a null AUTH_KEY when the
		// plugin row has no key.
		String query = "select AUTH_KEY from PluginIntegration integ left join PluginAuthKey on integ.PLUGIN_ID=PluginAuthKey.PLUGIN_ID where PLUGIN_NAME like 'APM_PLUGIN'"; 
		ResultSet rs = null;
		Connection conn = null;
		try
		{

			// If no connection is obtained, the next call throws; the generic catch absorbs it and
			// null is returned.
			conn = getOpManagerDBConnection();
			rs = conn.createStatement().executeQuery(query);
			if(rs.next())
			{
				authtoken = rs.getString("AUTH_KEY");
				String earKey = getEARKeyForAuthToken();
				if(earKey != null)
				{
					// The stored key is AES-CBC encrypted with the key read from DBPOLL. Only a
					// successful decryption is published to RequestUtil.opm_authtoken, which later
					// requests rely on.
					authtoken = AMEncryption.decrypt_AES_CBC_withKey(earKey.getBytes(), authtoken);
					RequestUtil.opm_authtoken  = authtoken;
				}
				else
				{
					AMLog.debug("PluginUtil.getPluginAuthTokenFromOpManagerDB() | EARKey is null | Returning to avoid setting encrypted authtoken in cache");
					authtoken = null;
				}
			}
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if(rs != null){
				try 
				{
					rs.close();
				} 
				catch (SQLException e) 
				{
					e.printStackTrace();
				}
			}

			// Runs on every path, including when the connection was never obtained.
			closeOpManagerDBConnection(conn);
		}
		return authtoken;
	}

	/**
	 * Generates the APM plugin authtoken and stores it in the DB encrypted with the given key
	 * @param earKey
	 * @throws Exception
	 */
	public static boolean generateAndInsertAPMPluginAuthToken(String earKey) throws Exception 
	{
		// The fresh token is stored encrypted; the plain value is not returned, only whether the
		// insert went through.
		String authtoken = generatePluginAuthToken("APMPLUGIN");		 	
		boolean isInserted = insertAuthTokenInDB("APMPLUGIN", authtoken, earKey);
		return isInserted;
	}

	public static boolean insertAuthTokenInDB(String type, String authtoken, String earKey) {
		boolean isInserted = false; 

		String query= "insert into AM_PLUGIN_AUTHKEY values (?, ?)";

		PreparedStatement ps = null;

		try {
			// Turns the key into bytes with the platform default charset, the same way the
			// decrypting methods do, so both sides derive the same key bytes.
			String encryptedAuthToken = AMEncryption.encrypt_AES_CBC_withKey(earKey.getBytes(), authtoken);
			ps = AMConnectionPool.getPreparedStatement(query);
			ps.setString(1, type);
			ps.setString(2, encryptedAuthToken);
			AMConnectionPool.executeUpdateStmt(ps);
			// Reached only if encryption, statement preparation and the update all succeed; any
			// exception leaves false.
			isInserted = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			AMConnectionPool.closePreparedStatement(ps);
		}
		return isInserted;
	}

	/**
	 * To fetch the AuthToken based on the type from database
	 * @param type - e.g. APMPLUGIN
	 * @return authToken
	 */

	public static String getAuthTokenFromDB(String type){
		String authtoken = null;
		PreparedStatement ps = null;
		String checkAuthKey = "SELECT AUTHTOKEN FROM AM_PLUGIN_AUTHKEY WHERE TYPE = ?";
		ResultSet rs = null;
		try{
			ps = AMConnectionPool.getPreparedStatement(checkAuthKey);
			ps.setString(1, type);
			rs = AMConnectionPool.executeQuery(ps);
			if(rs.next()){
				// This is the stored, still encrypted string; getPluginAuthTokenFromDB decrypts
				// it.
				authtoken = rs.getString("AUTHTOKEN");
			}
		}catch(Exception e){
			e.printStackTrace();
			AMLog.debug("PluginUtil.getAuthTokenFromDB() | Exception while getting AUTHTOKEN for the type "+ type +" due to "+ e.getMessage());
		}finally{
			// Both close calls run even when the query failed.
			AMConnectionPool.closeStatement(rs);
			AMConnectionPool.closePreparedStatement(ps);
		}
		return authtoken;
	}
	/**
	 * Fetches the plugin authtoken from the APM DB and decrypts it
	 * @return the decrypted authtoken, or null if the token or key is missing
	 */
	public static String getPluginAuthTokenFromDB(){
		String authtoken = getAuthTokenFromDB("APMPLUGIN");
		String earKey = getEARKeyForAuthToken();
		try{
			// The token is returned only in decrypted form. A decryption failure returns null.
			if(authtoken == null || earKey == null) {
				return null;
			}
			authtoken = AMEncryption.decrypt_AES_CBC_withKey(earKey.getBytes(),authtoken);		    	  
		}
		catch(Exception e){
			e.printStackTrace();
			authtoken = null;
		}
		return authtoken;
	}
	
	private static String getEARKeyForAuthToken() {
		String earKey = null;
		try {
			// The value column is decoded inside the SQL through DBQueryUtil so the row holds a
			// string. Only the first column of the first row is used, and null means no row or a
			// failed query.
			ArrayList<ArrayList> earKeyRow = DBUtil.getRows("SELECT " + DBQueryUtil.decodeToString ("VALUESTRING")+" AS EARKEY FROM DBPOLL WHERE KEYSTRING = 'PLUGIN_AUTHTOKEN_EARKEY'");

			if(earKeyRow.size()>0)    
			{        
				earKey = (String) earKeyRow.get(0).get(0);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return earKey;
	}

	public static String generatePluginAuthToken(String type) throws Exception
	{
		// Always produces a fresh token, since no existing token is passed in.
		return generatePluginAuthToken(type, null, false);
	}


	public static String generatePluginAuthToken(String type, String authtoken, boolean isRegenerate) throws Exception{
		// An existing token is returned untouched unless regeneration is asked for.
		if(!isRegenerate && authtoken != null){
			AMLog.debug("Authtoken is already available");
		}
		else
		{
			// A 15-character random alphanumeric seed is hashed with SHA-256, so the token does
			// not expose the seed.
			String encodeKey = AMSecurityUtil.getAlphaNumericValue(15);
			String encoding = "ISO-8859-1";
			try 
			{
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				byte[] encodeKeyByte = encodeKey.getBytes(encoding);
				if(!encodeKey.equals("0"))
				{
					md.update(encodeKeyByte);
				}
				//Hash the random key
				byte[] cipher = md.digest();

				//	Maps each of the first 16 digest bytes to two characters
				//	from a 32 character alphabet.
				char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v'};
				// Only the first 16 of the 32 digest bytes are used, giving a 32-character token.
				char[] toReturn = new char[32];
				for (int i = 0; i < 16; i++) 
				{
					final int low = (cipher[i] & 0xF);
					// Masking the high nibble and shifting right by 3 gives an even index from 0
					// to 30. For byte 0xAB, high is 0xA0 >> 3 = 20 ('k') and low is 0xB = 11
					// ('b'), so the pair is "kb".
					final int high = (cipher[i] & 0xF0) >> 3; 
					toReturn[2*i] = hex[high];
					toReturn[2*i + 1] = hex[low];
				}
				authtoken = new String(toReturn);
			} 
			catch (NoSuchAlgorithmException e) 
			{
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
		}

		// If hashing or encoding fails, the token passed in is returned, which is null for the
		// one-argument form.
		return authtoken;
	}

	/**
	 * Returns at once: the sync runs on its own thread, and the build number is stored right away
	 * without waiting for the sync to finish.
	 */
	public void firstTimeSync() {
		try {
			if(isPlugin()) {
				FirstTimeSyncThread fSyncThread = new FirstTimeSyncThread();
				fSyncThread.start();
				DBUtil.insertOrUpdateGlobalConfigValue("plugin_build", AppManagerUtil.getString("product.build.number")); //Stores the plugin build number
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Inner, non-static thread class, so it has to be created through a PluginUtil instance, as
	 * firstTimeSync does.
	 */
	class FirstTimeSyncThread extends Thread {
		public FirstTimeSyncThread() {

		}
		@Override
		public void run()
		{
			AMLog.debug("PluginUtil : FirstTimeSyncThread has been started");
			Properties props = new Properties();
			try {
				boolean sendReqToSyncUsers = false;
				// Five probes: attempts 0 to 2 use pluginHost, attempt 3 uses localhost and
				// attempt 4 uses 127.0.0.1. The first host that answers with a code under 300 and
				// a body containing success wins.
				for(int i =0;i<5;i++) {
					String tempHost = pluginHost;
					if(i == 3) {
						tempHost = "localhost";
					}else if(i == 4) {
						tempHost = "127.0.0.1";
					}
					props = RequestUtil.getRequestResponse("/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet", tempHost);
					// A missing respCode counts as 400, a failure.
					int rspCode = Integer.valueOf(props.getProperty("respCode", "400"));
					if(rspCode < 300) {
						if(props.getProperty("response", "failed").toLowerCase().contains("success")) {
							sendReqToSyncUsers = true;
							// Writes the working host into the shared static, so every later
							// request in this class goes to it.
							pluginHost = tempHost;
							AMLog.debug("PluginUtil : Successfully got connection for user syncing using the Host:"+tempHost+"..!! ##########");
							break;
						}else {
							AMLog.debug("PluginUtil : "+i+": Failed to get connection for user syncing using Host:"+tempHost+", Response code:"+props.getProperty("respCode")+", Response:"+props.getProperty("response")+"..!! ##########");
						}
					}else {
						AMLog.debug("PluginUtil : Unable to reach the host:"+tempHost+", Response code:"+props.getProperty("respCode")+", Response:"+props.getProperty("response"));
					}
					// Reached only after a failed attempt, so when all five fail the thread waits
					// 5 seconds after each, about 25 seconds in all.
					Thread.sleep(5000);
				}
				
				// When running as a service no error page is opened; messages go only to the
				// console.
				boolean isService = "true".equals(System.getProperty("am.server.service"));
				if(sendReqToSyncUsers) {
					StringBuilder url = new StringBuilder("/AppManagerServlet").append("?action=initiateSync");
					// The sync request needs the cached token. If the DB fetch also fails, the
					// error is shown but the request is still sent.
					if(RequestUtil.opm_authtoken == null) {
						AMLog.debug("PluginUtil : AuthToken is null, so initiating the process of fetching it from OpManager DB");
						getPluginAuthTokenFromOpManagerDB();
						if(RequestUtil.opm_authtoken == null){
							String kbLink = "https://support.example/portal/en/kb/articles/couldn-t-login-to-applications-manager-plugin";
							String clientErrMsg = "Problem in fetching AuthToken from OpManager DB. <br>"+
							"Hint: Applications Manager plugin might be facing an issue with connecting OpManager database <br>"+
							"Please visit <a href=\""+kbLink+"\" target=\"_blank\"><b><i><u>this</u></i></b></a> document for troubleshooting steps";
							// The console copy turns <br> into new lines, puts the kbLink URL in
							// front of the anchor and then cuts out the whole anchor element,
							// leaving plain text.
							StringBuilder errMsg = new StringBuilder(clientErrMsg.replace("<br>", "\n"));
							errMsg.insert(errMsg.indexOf("<a "), kbLink);
							errMsg.delete(errMsg.indexOf("<a"), errMsg.indexOf("</a>")+4);
							StartUtil.printStr("PluginUtil : "+errMsg);
							if(!isService) {
								AMErrorPage.openPage(clientErrMsg);
							}
						}
					}
					AMLog.debug("PluginUtil : Generated URL: FirstTimeSyncThread: "+url);
					props = RequestUtil.getRequestResult(url.toString(), pluginHost);
				
					// A missing SyncResult counts as false.
					String syncStatus = props.getProperty("SyncResult", "false");
					AMLog.info("After sync is complete with result :"+syncStatus);
					// An error is shown only when the sync failed and the response carries a
					// message.
					if("false".equalsIgnoreCase(syncStatus) && props.containsKey("ErrorMessage")) {
						if(!isService) {
							AMErrorPage.openPage(props.getProperty("ErrorMessage"));
						}
						StartUtil.printStr("PluginUtil : "+props.getProperty("ErrorMessage").replace("<br>", "\n"));
					}
				
					// The result is stored whether the sync succeeded or not.
					DBUtil.insertOrUpdateGlobalConfigValue("OPM_FirstTime_Sync", syncStatus);
					// The key for decrypting the OPM API key is cached in RequestUtil and
					// persisted only when present; a missing key leaves the cache null.
					RequestUtil.decryptionKeyForOpmApikey = props.getProperty("EARKeyForAPIKey",null);
					boolean isdecryptionKeyReceived = RequestUtil.decryptionKeyForOpmApikey != null ;
					if(isdecryptionKeyReceived)
					{
						RequestUtil.insertEARKeyInDBPoll();
					}
					AMLog.debug("PluginUtil : Decryption key received from OpManager? "+isdecryptionKeyReceived);
				}else {
					String errMsg = "Unable to make a successful connection with OpManager.<br>"
									+ "1.Please verify if OpManager is up and running<br>"
									+ "2.Please check your proxy and other network configurations that might restrict Applications Manager plugin to reach OpManager<br>"
									+ "3.Please add OpManager URL with hostname (localhost or 127.0.0.1) i.e. https://localhost:8060 as URL Monitor in Applications Manager plugin which will help you to find the exact cause";
					if(!isService) {
						AMErrorPage.openPage(errMsg);
					}
					StartUtil.printStr("PluginUtil : "+errMsg.replace("<br>", "\n"));
				}

				// Runs after both branches, so the license flags are refreshed even when no host
				// answered. Element-based licensing triggers a recount of SAM categories.
				if(isOPMPlusElementBasedLicense()) {
					Constants.refreshSAMCategoryCount();
				}
			}catch(Exception e) {
				e.printStackTrace();										   
				AMLog.debug("PluginUtil : Exception in FirstTimeSyncThread : "+e.getMessage());
			}
		}
	}
	
	/**
	 * Refreshes both static license flags from the admin API, fetching the auth token first if the
	 * cache is empty. Each flag changes only when its key is present and not null. On a null
	 * response or an exception, the previous isOPMPlusElBasedLic value is returned.
	 */
	private static boolean isOPMPlusElementBasedLicense() {
		if(RequestUtil.opm_authtoken == null) {
			getPluginAuthTokenFromOpManagerDB();
		}
		try {
			JSONObject response = RequestUtil.getJSONResponse(OPM_URI.concat(EL_BASED_LICENSE_API), pluginHost);
			AMLog.debug("SAMBUNDLE: elBasedLicenseAPI response:"+response);
			if(response != null) {
				if(!response.isNull("isElementBasedLicense")) {
					AMLog.debug("SAMBUNDLE: elBasedLicenseAPI: isElementBasedLicense -" + response.getString("isElementBasedLicense"));
					String elBasedLic = response.getString("isElementBasedLicense");
					// Any value other than the string true sets the flag to false.
					isOPMPlusElBasedLic = "true".equals(elBasedLic)?true:false;
				}
				if(response.has("isOPMPLUS") && !response.isNull("isOPMPLUS")) {
					AMLog.debug("SAMBUNDLE: elBasedLicenseAPI: isOPMPLUS - " + response.getBoolean("isOPMPLUS"));
					isOPMPlus = response.getBoolean("isOPMPLUS");
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return isOPMPlusElBasedLic ;
	}

	/**
	 * Returns an empty table when the response is null, lacks MaxLicenseCount or fails to parse;
	 * otherwise both keys are set.
	 */
	public static Hashtable<String, Integer> getSAMBundleCountFromOPM() {
		Hashtable<String, Integer> licenseCount = new Hashtable<String, Integer>();
	    	if(RequestUtil.opm_authtoken == null) {
	    		getPluginAuthTokenFromOpManagerDB();
	    	} 
	    	try {
	    		JSONObject response = RequestUtil.getJSONResponse(OPM_URI.concat(OPMPLUS_LICENSE_COUNT_API), pluginHost);
			AMLog.debug("SAMBUNDLE: getSAMBundleCountFromOPM response:"+response);
	    		if(response != null && !response.isNull("MaxLicenseCount")) {
	    			int maxLicCount = -1;
		    		String maxCount = response.getString("MaxLicenseCount");
		    		// "unlimited" is stored as -1. Any other value must parse as an int, or the
		    		// exception leaves the table empty.
		    		if(!"unlimited".equals(maxCount)) {
		    			maxLicCount = Integer.parseInt(maxCount);
		    		}
		    		int usedElementsCount = response.getInt("UsedElementsCount");
			    	AMLog.debug("SAMBUNDLE: getSAMBundleCountFromOPM maxLicCount:"+maxLicCount+", usedElementsCount:"+usedElementsCount);
			    	licenseCount.put("MaxLicenseCount",maxLicCount);
			    	licenseCount.put("UsedElementsCount",usedElementsCount);
	    		}
	    	}catch (Exception e) {
				e.printStackTrace();
			}
	    	return licenseCount;
	}

	/**
	 * Sends the count as the form field Count by POST. The response is only logged, and failures
	 * are swallowed.
	 */
	public static void updateSAMBundleCountInOPM(int usedCount) {
    	if(RequestUtil.opm_authtoken == null) {
    		getPluginAuthTokenFromOpManagerDB();
    	} 
    	try {
    		NVPair nvPair = new NVPair("Count", String.valueOf(usedCount));
    		NVPair[] formElement = { nvPair };
	    	JSONObject response = RequestUtil.getJSONResponse(OPM_URI.concat(OPMPLUS_LICENSE_COUNT_UPDATE_API), pluginHost, formElement, RequestUtil.Method.POST);
	    	AMLog.debug("SAMBUNDLE: updateSAMBundleCountInOPM response:"+response);
    	}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns index 0 of the counts list: the OPM maximum minus the OPM used count.
	 */
	public static int getAllowedCountForOPMPlus(){
		int allowedCount = 0;
		ArrayList<Integer> counts = getConsumedCountDetailsInSAMCategory(null);
		allowedCount = counts.get(0); 
		return allowedCount;
	}

	/**
	 * Builds a list of up to three ints: [0] is the OPM max minus used, [1] is the
	 * OPMPLUS_USED_COUNT entry from the local SAM counts, and [2] is the managed count for
	 * samCategory, or [0] again when samCategory is null. For max 100 and used 40, [0] is 60. An
	 * exception part way through, such as a missing key, returns the entries added so far.
	 */
	public static ArrayList<Integer> getConsumedCountDetailsInSAMCategory(String samCategory){
		ArrayList<Integer> counts = new ArrayList<Integer>();
		Hashtable<String, Integer> samBundleCount = getSAMBundleCountFromOPM();
		int allowedCount = 0;
		try{
			int maxLicCount = samBundleCount.get("MaxLicenseCount"); // This will be -1 if the license is unlimited
			int usedElementsCount = samBundleCount.get("UsedElementsCount");
			allowedCount = maxLicCount - usedElementsCount;
			counts.add(allowedCount);

			//Get SAMCategory counts
			ConcurrentHashMap<String, Integer> samUsedCount = Constants.getSAMCategoryCount(true);
			int usedMaxCountInAPM = samUsedCount.get(Constants.SAM_BUNDLE.OPMPLUS_USED_COUNT.toString());
			counts.add(usedMaxCountInAPM);
			if(samCategory != null ){
				// Reads the key samCategory + "_MANAGED", whereas
				// getAllowedCountForOPMPlusForSAMCategory reads the bare category key.
				counts.add(samUsedCount.get(samCategory + "_MANAGED"));
			}else{
				counts.add(allowedCount);
			}
			AMLog.logLicenseRegisterInfo("[SAMBUNDLE] [getAllowedCountsForOPMPlusForCategory] - Count from OPM MaxLicenseCount: "+maxLicCount+" allowedCount:"+allowedCount+" usedMaxCount : "+usedMaxCountInAPM+" counts:"+counts+" for samCategory:"+samCategory);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return counts;
	}
	
	/**
	 * The counts are fetched from OPM. If the used element count exceeds the licensed maximum, the excess (used count - max count) is returned. Else, -1 is returned.
	 * @return
	 */
	public static int getExtraMonitorCount() {
		Hashtable<String, Integer> samBundleCount = getSAMBundleCountFromOPM();
		// -1 means no excess. For max 50 and used 55, allowedCount is -5, so 5 is returned.
		int extraCount = -1;
		try {
			int maxLicCount = samBundleCount.get("MaxLicenseCount"); // This will be -1 if the license is unlimited
			int usedElementsCount = samBundleCount.get("UsedElementsCount");
			int allowedCount = maxLicCount - usedElementsCount;
			if(allowedCount < 0) {
				extraCount = -allowedCount;
				AMLog.logLicenseRegisterInfo("Extra monitor count from OPM:"+extraCount);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return extraCount;
	}

	public static int getAllowedCountForOPMPlus(String monitorType){
		// Maps the monitor type to its SAM category first; isallowedForOPMPlus uses the same
		// mapping.
		String samCategory = Constants.getSAMCategoryForType(monitorType);
		return getAllowedCountForOPMPlusForSAMCategory(samCategory);
	}

	/**
	 * Get Allowed Count using UsedMax(A) and Consumed count in Category(B). (A-B) -> Remaining monitors count in category
	 * If that is not positive, the remaining count from OPM (max count - used count) is used; else -1.
	 
	 * @param samCategory
	 * @return
	 */
	private static int getAllowedCountForOPMPlusForSAMCategory(String samCategory){
		// Missing keys in either table are not caught here, so the unboxing exception reaches the
		// caller.
		Hashtable<String, Integer> samBundleCount = getSAMBundleCountFromOPM();
		int maxLicCount= samBundleCount.get("MaxLicenseCount"); // This will be -1 if the license is unlimited
		int usedCountFromOPM = samBundleCount.get("UsedElementsCount");
		
		ConcurrentHashMap<String, Integer> samUsedCount = Constants.getSAMCategoryCount();
		int usedMaxCount = samUsedCount.get(Constants.SAM_BUNDLE.OPMPLUS_USED_COUNT.toString());
		int categUsedCount = samUsedCount.get(samCategory); 
		int maxallowedInCategory = usedMaxCount -categUsedCount;
		//Calculate from OPM
		int allowedCountFromOPM = maxLicCount - usedCountFromOPM;
		AMLog.logLicenseRegisterInfo("[SAMBUNDLE]FreeEditionDetails - getNumberOfMonitorsPermitted(monitorType) - Count from OPM MaxLicenseCount: "+maxLicCount+"Computed allowed count - MaxAllowedCount: "+maxallowedInCategory+", allowedCountFromOPM:"+allowedCountFromOPM);
		// Example: a used max of 20 and a category count of 5 gives 15. With a category count of
		// 20 instead, the OPM remainder is tried, so max 100 and used 90 gives 10. If both
		// remainders are 0 or less, -1 is returned.
		if(maxallowedInCategory>0){
			return maxallowedInCategory;
		}else if(allowedCountFromOPM > 0){
			return allowedCountFromOPM;
		}else{
			return -1;
		}
	}

	/**
	 * 
	 * Allowed unless both the remaining category count and the remaining OPM count are exhausted
	 * @param samCategory
	 * @return
	 */
	public static boolean isallowedForOPMPlusForSAMCategory(String samCategory){
		// Uses the cached flag without calling the API; when element-based licensing is off, every
		// category is allowed.
		if(isOPMPlusElBasedLic()){
			ArrayList<Integer> counts = getConsumedCountDetailsInSAMCategory(samCategory);
			int maxallowed = counts.get(0);
			int usedMaxCountInAPM = counts.get(1);
			int usedCategoryCount = counts.get(2);
			int remainingCategCount = (usedMaxCountInAPM-usedCategoryCount);
			// Blocked only when both are used up. A used max of 10, a category count of 10 and an
			// OPM remainder of 0 gives false; either remainder being positive gives true.
			if(remainingCategCount<=0 && maxallowed <= 0){
				return false;
			}else{
				return true;
			}
		}else{
			return true;
		}
	}

	public static boolean isallowedForOPMPlus(String monitorType){
		String samCategory = Constants.getSAMCategoryForType(monitorType);
		return isallowedForOPMPlusForSAMCategory(samCategory);
	}

 /**
 * @param isOPMPlusElBasedLic the isOPMPlusElBasedLic to set
 */
public static void setOPMPlusElBasedLic(boolean isOPMPlusElBasedLic) {
	// Overrides the flag that isOPMPlusElementBasedLicense also writes; whichever writes last
	// wins.
	PluginUtil.isOPMPlusElBasedLic = isOPMPlusElBasedLic;
}

/**
 * @return the isOPMPlusElBasedLic
 */
public static boolean isOPMPlusElBasedLic() {
	return isOPMPlusElBasedLic;
}


	/**
	 * Holds the last isOPMPLUS value read from the admin API, false until one is read.
	 */
	public static boolean isOPMPlus() {
		return isOPMPlus;
	}
}
