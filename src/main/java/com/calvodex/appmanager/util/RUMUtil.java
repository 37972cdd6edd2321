/*
 * Static helpers for RUM monitors: they keep each monitor's key and threshold in the AM_ARGS table
 * for the RUM type ID, track page-view totals for licensing, and register the agents that report
 * data. Page-view counts flow in three layers: per-monitor rows in AM_RUM_MONITOR_DETAILS,
 * per-server rows in AM_RUM_MAS_DETAILS, and one AM_RUM_SERVER_DETAILS row that holds the count
 * fetched from the admin server. An admin server reads the per-server rows directly. A managed
 * server sums its own monitors, sends its total upward through EnterpriseUtil's queued update
 * file, and caches local plus remote views in pageViewsCountInCache. Most methods catch and log
 * every exception and return a default such as "", 0, -1 or "0" instead of throwing.
 */
package com.calvodex.appmanager.util;

import HTTPClient.HTTPResponse;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.simple.JSONArray;

public class RUMUtil {
	
	/**
	 * Days of data to keep. The static block replaces it from global configuration.
	 */
	public static int noOfDaysToRetainData = 7;
	public static long evalUserPageViewsLimit		= 1000000;
	/**
	 * Text wrapped around both sides of column names so they fit the database in use, as in the
	 * two column-name fields below.
	 */
	public static String sc 						= DBQueryUtil.getSpecialCharToAppend();

	private static DecimalFormat df					= new DecimalFormat("0.00");
	private static String rumKeyColumnName			= sc+"RUMKey"+sc;
	private static String apdexThresholdColumnName	= sc+"apdexThreshold"+sc;
	/**
	 * Read once at class load; getRUMTypeId looks it up again while it is still empty.
	 */
	private static String typeID					= Constants.getTypeId("RUM");

	/**
	 * Browser snippet that loads only when the page exposes performance timing and navigation
	 * data. It sets up window.apmr as a queue of call arguments, appends an async script whose src
	 * is the base URL plus the key text, and chains any earlier window.onerror so errors are also
	 * queued as captureException. $RUMKEY is the text that becomes that key.
	 */
	public static final String RUM_SCRIPT					= "<script type=\"text/javascript\">\n(function(w,d,s,r,k,h,m){\n"
			+ "\tif(w.performance && w.performance.timing && w.performance.navigation) {\n"
			+ "\t\tw[r] = w[r] || function(){(w[r].q = w[r].q || []).push(arguments)}\n"
			+ "\t\th=d.createElement('script');h.async=true;h.setAttribute('src',s+k);\n"
			+ "\t\td.getElementsByTagName('head')[0].appendChild(h);\n\t\t"
			+ "(m = window.onerror),(window.onerror = function (b, c, d, f, g) {\n\t\t"
			+ "m && m(b, c, d, f, g),g || (g = new Error(b)),(w[r].q = w[r].q || []).push([\"captureException\",g]);})\n"
			+ "\t}\n})(window,document,'agentprotocol://agenthost:agentport/RUMScript.js?appKey=','apmr','$RUMKEY');\n"
			+ "</script>\n";
	
	static{
		try{
			// Missing or non-numeric configuration throws, and the catch falls back to 7. A value
			// outside 1 to 30, such as 45, is also reset to 7.
			noOfDaysToRetainData = Integer.parseInt(DBUtil.getGlobalConfigValue("am.rum.nomo.data.retention.days"));
			if(noOfDaysToRetainData<1 || noOfDaysToRetainData>30) {
				noOfDaysToRetainData = 7;//NO I18N
			}
		}catch(Exception ex){
			noOfDaysToRetainData = 7;
		}
	}

	public static String getRUMTypeId(){
		// Retries the lookup so a type ID that was not yet available at class load can still be
		// found later.
		if(StringUtils.isEmpty(typeID)){
			typeID = Constants.getTypeId("RUM");
		}
		return typeID;
	}

	public static String generateRUMKey(int resourceID){
		AMLog.debug("RUMUtil :: generateRUMKey :: Generating RUM Key for resource id :: "+resourceID);
		// The key is 32 random alphanumeric characters followed by the resource ID, so resource
		// 123 yields a 35-character key.
		String randomKey = AMSecurityUtil.getAlphaNumericValue(32);
		return randomKey+""+resourceID;
	}

	public static void mapRUMKeyToResource(int resourceID,String rumKey){
		AMLog.debug("RUMUtil :: mapRUMKeyToResource :: Mapping RUM Key : "+rumKey+" to resource ID : "+resourceID);
		PreparedStatement ps = null;
		try {
			// This is an UPDATE, so a resource with no existing AM_ARGS row is left unchanged and
			// no error is raised.
			String insertQuery = "UPDATE AM_ARGS_"+getRUMTypeId()+" SET "+rumKeyColumnName+"=? WHERE RESOURCEID=?"; //NO I18N
			ps = AMConnectionPool.getPreparedStatement(insertQuery);
			ps.setString(1, rumKey);
			ps.setInt(2, resourceID);
			AMConnectionPool.executeUpdateStmt(ps);
		} catch (Exception e) {
			AMLog.debug("RUMUtil :: mapRUMKeyToResource :: Exception while mapping RUM Key : "+rumKey+" to resource ID: "+resourceID); // No I18N
			e.printStackTrace();
		}finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}

	public static String getRUMKeyForResource(int resourceId){
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Stays "" when the resource has no row or the query fails.
		String rumKey = "";
		try {
			String query = "SELECT "+rumKeyColumnName+" FROM AM_ARGS_"+getRUMTypeId()+" WHERE RESOURCEID=?"; //NO I18N
			ps = AMConnectionPool.getPreparedStatement(query);
			ps.setInt(1, resourceId);
			rs = AMConnectionPool.executeQuery(ps);
			if(rs.next()){
				// The result column is read by its plain label, not by the wrapped name used in
				// the SELECT.
				rumKey = rs.getString("RUMKey");
			}

		} catch (Exception e) {
			AMLog.debug("RUMUtil :: getRUMKeyForResource :: Exception while getting RUM Key for resource :: ID :"+resourceId); // No I18N
			e.printStackTrace();
		}finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return rumKey;
	}
	
	public static long getMonitorApdexThreshold(String resourceId){
		PreparedStatement ps = null;
		ResultSet rs = null;
		long apdexThreshold = 0;
		try {
			String query = "SELECT "+apdexThresholdColumnName+" FROM AM_ARGS_"+getRUMTypeId()+" WHERE RESOURCEID=?"; //NO I18N
			ps = AMConnectionPool.getPreparedStatement(query);
			// A non-numeric resourceId throws here, and the method returns the default threshold
			// of 0.
			ps.setInt(1, Integer.parseInt(resourceId));
			rs = AMConnectionPool.executeQuery(ps);
			if(rs.next()){
				apdexThreshold = rs.getLong("apdexThreshold"); // No I18N
			}
		}catch(Exception ex){
			AMLog.debug("RUMUtil :: getMonitorApdexThreshold :: Exception while getting apdex threshold of the monitor :: ID :"+resourceId);
			ex.printStackTrace();
		} finally{
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return apdexThreshold;
	}

	public static String calculatePercentage(long userexperience, long totalUsers) {
		// Guards against division by zero. An empty total reports "0" instead of a percentage.
		if(totalUsers == 0){
			return "0";
		}
		NumberFormat nf = new DecimalFormat();
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
		// Uses float division, up to two decimals, no grouping: 1 of 3 gives 33.33, and 1 of 2
		// gives 50.
		return nf.format((((float) userexperience) / totalUsers) * 100);
	}

	public static double calculateThroughput(String count, long startTime, long endTime) {
		try {
			long count1 = Long.parseLong(count);
			// Integer division rounds the span down to whole minutes. A nonzero count over less
			// than a minute divides by zero, the infinite result does not parse back, and the
			// method returns 0.
			long timeDifferenceInMinutes = ((endTime - startTime) / 1000) /60;

			// Rounds the count per minute to two decimals through the shared pattern "0.00". For
			// example, 150 views over 60 minutes gives 2.5.
			return Double.parseDouble(df.format(((double)count1 / timeDifferenceInMinutes)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Appends one [collectionTime, value] pair as its own inner array, the row layout used for
	 * chart series.
	 */
	public static void addRowData(JSONArray result, Object collectionTime, Object value) {
		JSONArray row = new JSONArray();
		row.add(collectionTime);
		row.add(value);
		result.add(row);
	}

	/**
	 * Value -1 means not yet loaded. On servers other than the admin it is filled lazily and
	 * refreshed only through updatePageViewsCountInCache.
	 */
	private static long pageViewsCountInCache = -1;

	public static long getPageViewsCount() {
		// The admin server sums every server's row on each call, so its value is always read fresh
		// rather than served from the cache.
		if (EnterpriseUtil.isAdminServer()) {
			ResultSet rs = null;
			try {
				rs = AMConnectionPool.executeQueryStmt("SELECT SUM(PAGEVIEWS) AS PAGEVIEWS FROM AM_RUM_MAS_DETAILS");
				if (rs.next()) {
					// SUM over an empty table is SQL NULL, which getLong reads as 0.
					pageViewsCountInCache = rs.getLong("PAGEVIEWS");
				}	
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				AMConnectionPool.closeResultSet(rs);
			}
		} else if (pageViewsCountInCache == -1) {
			updatePageViewsCountInCache();
		}
		return pageViewsCountInCache;
	}

	public static void updatePageViewsCountInCache() {
		long pageViews = 0;
		long noOfMonitors = 0;
		ResultSet set = null;
		try {
			// Counting rows along with summing them tells an empty table apart from monitors that
			// have zero views.
			set = AMConnectionPool.executeQueryStmt("SELECT COUNT(PAGEVIEWS) AS MONITORS, SUM(PAGEVIEWS) AS PAGEVIEWS FROM AM_RUM_MONITOR_DETAILS");
			if (set.next()) {
				pageViews = set.getLong("PAGEVIEWS");
				noOfMonitors = set.getLong("MONITORS");
			}
		} catch (Exception ex) {
			AMLog.debug("RUMUtil :: updatePageViewsCountInCache() :: Failed to update page views count :: Message :: "+ex.getMessage());
			ex.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSet(set);
		}
		if (EnterpriseUtil.isManagedServer()) {
			// A managed server queues its local total for its own AM_RUM_MAS_DETAILS row only when
			// it has at least one monitor row.
			if(noOfMonitors > 0){
				String query = "UPDATE AM_RUM_MAS_DETAILS SET PAGEVIEWS="+pageViews+" WHERE SERVERID="+EnterpriseUtil.getDistributedStartResourceId();
				EnterpriseUtil.addUpdateQueryToFile(query);
			}
			try {
				set = AMConnectionPool.executeQueryStmt("SELECT PAGEVIEWSCOUNT FROM AM_RUM_SERVER_DETAILS");
				if (set.next()) {
					// Adds the count that getTotalPageViewsCountFromAdminServer stored for the
					// other servers. For example, 300 local views plus 700 remote views caches
					// 1000.
					pageViews +=  set.getLong("PAGEVIEWSCOUNT");
				}
			} catch (Exception ex) {
				AMLog.debug("RUMUtil :: updatePageViewsCountInCache() :: Failed to get total page views count of other MAS :: Message :: "+ex.getMessage());
				ex.printStackTrace();
			} finally {
				AMConnectionPool.closeResultSet(set);
			}
		}
		pageViewsCountInCache = pageViews;
	}

	public static void registerMonitor(String monitorKey) {
		PreparedStatement ps = null;
		try {
			// The new key starts with zero page views.
			String query = "INSERT INTO AM_RUM_MONITOR_DETAILS VALUES(?,0)";
			ps = AMConnectionPool.getPreparedStatement(query);
			ps.setString(1, monitorKey);
			AMConnectionPool.executeUpdateStmt(ps);
			AMLog.debug("RUMUtil :: registerMonitor() :: RUM Monitor registered for License :: "+monitorKey);
		} catch (Exception ex) {
			AMLog.debug("RUMUtil :: registerMonitor() :: RUM Monitor License registration failed :: Message :: "+ex.getMessage());
			ex.printStackTrace();	
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}

	public static void updateMonitorPageViews(String monitorAPIKey, long pageViews) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		PreparedStatement updatePs = null;
		try {
			String query = "SELECT PAGEVIEWS FROM AM_RUM_MONITOR_DETAILS WHERE MONITORAPIKEY=?";
			ps = AMConnectionPool.getPreparedStatement(query);
			ps.setString(1, monitorAPIKey);
			rs = AMConnectionPool.executeQuery(ps);
			// Turns the incoming delta into a running total. A stored 40 plus a delta of 10 writes
			// 50.
			if (rs.next()) {
				pageViews += rs.getLong("PAGEVIEWS");
			} else {
				// An unknown key is inserted with 0 first, so the UPDATE below then stores the
				// delta as its first total.
				registerMonitor(monitorAPIKey);
			}
			query = "UPDATE AM_RUM_MONITOR_DETAILS SET PAGEVIEWS=? WHERE MONITORAPIKEY=?";
			updatePs = AMConnectionPool.getPreparedStatement(query);
			updatePs.setLong(1, pageViews);
			updatePs.setString(2, monitorAPIKey);
			AMConnectionPool.executeUpdateStmt(updatePs);
		} catch (Exception ex) {
			AMLog.debug("RUMUtil :: updateMonitorPageViews() :: Exception :: "+ex.getMessage());	
			ex.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
			AMConnectionPool.closePreparedStatement(updatePs);
		}
	}

	public static void updateCountAndResetTime() {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			String query = "SELECT * FROM AM_RUM_SERVER_DETAILS";
			rs = AMConnectionPool.executeQueryStmt(query);
			// Creates the single row only when the table is empty, with a zero count, the current
			// time and this month's start. An existing row is left untouched.
			if(!rs.next()){
				query = "INSERT INTO AM_RUM_SERVER_DETAILS VALUES(?,?,?)";
				ps = AMConnectionPool.getPreparedStatement(query);
				ps.setLong(1, 0);
				ps.setLong(2, System.currentTimeMillis());
				ps.setLong(3, getMonthStartTime(false));
				AMConnectionPool.executeUpdateStmt(ps);
			}
		} catch (Exception ex) {
			AMLog.debug("RUMUtil :: updateCountAndResetTime() :: Exception :: Message :: "+ex.getMessage());
			ex.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	public static long getMonthStartTime(boolean nextMonth) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		// Clearing the smaller fields and then setting the day to 1 lands on local midnight of the
		// first of the month. For a clock reading of the 17th at 15:42, the result is the 1st at
		// 00:00:00.000.
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		if (nextMonth) {
			// Calendar rolls the year over, so a December call with true returns January 1 of the
			// next year.
			cal.add(Calendar.MONTH, 1);
		}
		return cal.getTimeInMillis();
	}

	public static void resetPageViewsUsedQuota() {
		try {
			long monthStartTime = getMonthStartTime(false);
			String query; 
			if (EnterpriseUtil.isAdminServer()) {
				// The RESETTIME filter makes the reset idempotent: a server already reset this
				// month is skipped, so repeated runs within a month change nothing.
				String query1 = "UPDATE AM_RUM_MAS_DETAILS SET PAGEVIEWS=0,RESETTIME=" + monthStartTime + " WHERE RESETTIME<" + monthStartTime;
				AMConnectionPool.executeUpdateStmt(query1);
			} else {
				// Unlike the admin branch, this zeroes every monitor without checking when it was
				// last reset.
				query = "UPDATE AM_RUM_MONITOR_DETAILS SET PAGEVIEWS=0";
				AMConnectionPool.executeUpdateStmt(query);
				// Its own AM_RUM_MAS_DETAILS row is not written directly. The update is queued in
				// the file handled by EnterpriseUtil.
				query = "UPDATE AM_RUM_MAS_DETAILS SET PAGEVIEWS=0,RESETTIME=" + monthStartTime + " WHERE SERVERID="+ EnterpriseUtil.getDistributedStartResourceId();
				EnterpriseUtil.addUpdateQueryToFile(query);
				// Removes per-monitor counters whose key no longer belongs to any RUM monitor's
				// AM_ARGS row.
				query = "DELETE FROM AM_RUM_MONITOR_DETAILS WHERE MONITORAPIKEY NOT IN (SELECT "+rumKeyColumnName+" FROM AM_ARGS_"+getRUMTypeId()+")";
				AMConnectionPool.executeUpdateStmt(query);
			}
			// Runs on both server kinds and clears the stored count of the other servers along
			// with its reset time.
			query = "UPDATE AM_RUM_SERVER_DETAILS SET PAGEVIEWSCOUNT=0,RESETTIME=" + monthStartTime;
			AMConnectionPool.executeUpdateStmt(query);
		} catch (Exception ex) {
			AMLog.debug("RUMUtil :: resetPageViewsUsedQuota() :: Failed to reset used quota :: Message :: "+ex.getMessage());
			ex.printStackTrace();
		}
	}

	public static String convertToUpperCase(String toConvert){
		// Null and empty input are returned unchanged. Upper-casing uses the default locale.
		if (!StringUtils.isEmpty(toConvert)) {
			toConvert = toConvert.toUpperCase();
		}
		return toConvert;
	}

	public static String decodeString(String stringToDecode) {
		try {
			// Decodes percent escapes and turns '+' into a space. Malformed escapes throw, and the
			// method then returns the input unchanged.
			return URLDecoder.decode(stringToDecode, StandardCharsets.UTF_8.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stringToDecode;
	}
	
	public static boolean isEmpty(String data){
		// The literal text "null", as produced by string concatenation of a null value, counts as
		// empty too.
		if(data==null || "".equals(data) || "null".equals(data)){  //NO I18N
			return true;
		}
		return false;
	}
	
	public static double getStringAsDouble(String toConvert){
		if(!isEmpty(toConvert)){
			// Non-numeric text that is not empty throws NumberFormatException to the caller; it is
			// not caught here.
			return Double.parseDouble(toConvert);
		}
		return 0;
	}
	
	// periodicity "16" means daily data, anything else is hourly
	public static long getInterval(String periodicity){
		// The result is in milliseconds: one day for "16", otherwise one hour.
		if("16".equals(periodicity)){
			return 86400000L;
		}
		return 3600000L;
	}
	
	public static double calculateThroughput(String count,String periodicity){
		try{
			long count1 = Long.parseLong(count);
			// Divides by the length of the period in minutes: 90 hourly views gives 1.5, and 1440
			// daily views gives 1.0.
			long timeDifferenceInMinutes = 60;
			
			if("16".equals(periodicity)){
				timeDifferenceInMinutes = 24 * 60;
			}
			
			return Double.parseDouble(df.format(((double)count1 / timeDifferenceInMinutes)));
		}catch(Exception e){
			e.printStackTrace();
		}
		return 0;
	}
	
	public static String getScalarData(ArrayList<HashMap> list,String columnName){
		// Reads only the first row. A missing column, an empty value or a null value, which
		// becomes "null" after concatenation, gives "0".
		if(list.size()>0){
			HashMap map = list.get(0);
			if(map.containsKey(columnName)){
				String value = ""+map.get(columnName);
				if(!StringUtils.isEmpty(value) && !value.equals("null")){
					return value;
				}
			}
		}
		return "0";
	}
	
	public static Properties getTimeInProperty(long startTime,long endTime){
		Properties p = new Properties();
		// The values are stored as Long objects, so they must be read with get; getProperty
		// returns null for values that are not strings.
		p.put("STARTTIME",startTime);
		p.put("ENDTIME",endTime);
		return p;
	}
	
	public static String getProperty(HashMap map,String key){
		// Only an absent key yields "0". A key present with a null value yields "null".
		if(map.containsKey(key)){
			return String.valueOf(map.get(key));
		}
		return "0";
	}
	
	public static boolean isRUMMonitorPresent(){
		boolean monitorPresent = false;
		ArrayList<String> resType = new ArrayList<String>();
		resType.add("RUM");
		// True when at least one resource of the RUM type exists.
		if(DBUtil.getResIdsOfGivenResTypes(resType).size() > 0){
			monitorPresent = true;
		}
		return monitorPresent;
	}

	public static long getMASPageViewsCount(String serverId) {
		ResultSet set = null;
		long pageViews = -1;
		try {
			// Sums the page views of every server except the caller. Parsing first rejects
			// non-numeric IDs, which end with the -1 default.
			String query = "SELECT SUM(PAGEVIEWS) AS PAGEVIEWS FROM AM_RUM_MAS_DETAILS WHERE SERVERID!=" + Long.parseLong(serverId);
			set = AMConnectionPool.executeQueryStmt(query);
			if (set.next()) {
				pageViews = set.getLong("PAGEVIEWS");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSet(set);
		}
		return pageViews;
	}

	public static void getTotalPageViewsCountFromAdminServer() {
		if (EnterpriseUtil.isManagedServer() && EnterpriseUtil.isAdminServerRunning()) {
			// Asks the admin server only when a sync key is set.
			if(Constants.getSyncKey()!=null){
				AMLog.info("RUMUtil :: getTotalPageViewsCountFromAdminServer() :: Going to fetch page views count from admin");
				HTTPResponse rsp = null;
				try {
					String requestUri = "/AppManager/json/ApmAdminServices/getRUMTotalPageViewsCount";
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("serverId", EnterpriseUtil.getDistributedStartResourceId());
					rsp = EnterpriseUtil.getResponseFromAdminUsingPostMethod(requestUri, paramMap);
					byte[] data = rsp.getData();
					JSONObject response = new JSONObject(new String(data));
					// A count of -1 leaves the stored row and its UPDATETIME unchanged.
					long count = response.getLong("pageViewsCount");
					if(count!=-1){
						String updateQuery = "UPDATE AM_RUM_SERVER_DETAILS SET PAGEVIEWSCOUNT="+count+",UPDATETIME="+System.currentTimeMillis();
						AMConnectionPool.executeUpdateStmt(updateQuery);
					}
				} catch (IOException e) {
					// Network failure marks the admin server as down in EnterpriseUtil.
					EnterpriseUtil.setAdminServerStatus(false);
					AMLog.debug("RUMUtil :: getTotalPageViewsCountFromAdminServer() :: Admin server is down :: Cannot fetch page views count :: Message :: "+e.getMessage());
				} catch (Exception ex) {
					ex.printStackTrace();
					AMLog.debug("RUMUtil :: getTotalPageViewsCountFromAdminServer() :: Error in getting page views count value from admin server :: Message :: "+ex.getMessage());
				} finally {
					// Closes the response stream even after a failure. Errors while closing are
					// only logged.
					try { if (rsp != null) { rsp.getInputStream().close(); } } catch (Exception e) { AMLog.debug("RUMUtil :: getTotalPageViewsCountFromAdminServer() :: Error in closing input stream :: Message :: "+e.getMessage()); }
				}
			}
		}
	}
	
	public static int checkAndRegisterAgent(HttpServletRequest request,boolean updateAgent){
		int id = -1;
		ResultSet set = null;
		PreparedStatement stmt = null;
		try {
			String agentName = request.getParameter("agentName");
			String query = "SELECT AGENTID FROM AM_RUMAGENTDATA WHERE AGENTNAME=?";
			stmt = AMConnectionPool.getPreparedStatement(query);
			stmt.setString(1, agentName);
			set = AMConnectionPool.executeQuery(stmt);
			PreparedStatement ps = null;
			boolean isNewAgent = false;
			try{
				String agentIp = request.getParameter("agentIP");
				// Missing connection details fall back to "localhost" and to port 8080 for any
				// value that is not an integer.
				if(StringUtils.isEmpty(agentIp)){
					agentIp = "localhost";
				}
				String agentPort = request.getParameter("agentPort");
				if (Constants.isIntegerNumber(agentPort) == false) { 
					agentPort = "8080";
				}

				// No agent with this name: a new ID is taken and a row is inserted only when
				// updateAgent is set and the ID is valid; otherwise the method reports -1.
				if (set.next() == false) {
					id = getMaxAgentID();
					if(id != -1 && updateAgent){
						isNewAgent = true;
						query = "INSERT INTO AM_RUMAGENTDATA (AGENTID,AGENTNAME,AGENTIP,PORT,AGENTVERSION,DISPLAYNAME,CREATIONTIME,LASTUPDATEDTIME,STATUS) VALUES(?,?,?,?,?,?,?,?,?)"; //NO I18N
						ps = AMConnectionPool.getPreparedStatement(query);
						ps.setInt(1, id);
						ps.setString(2, agentName);
						ps.setString(3, agentIp);
						ps.setInt(4, Integer.parseInt(agentPort));
						ps.setString(5, request.getParameter("version"));
						ps.setString(6, agentName);
						ps.setLong(7, System.currentTimeMillis());
						ps.setLong(8, System.currentTimeMillis());
						ps.setInt(9, 0);
					}else{
						id = -1;
					}
				} else {
					// The existing ID is used only on the updateAgent path. The other branch
					// replaces it with the agentId request parameter.
					id = set.getInt(1);
					if(updateAgent) {
						query = "UPDATE AM_RUMAGENTDATA SET AGENTIP=?,AGENTVERSION=?,LASTUPDATEDTIME=?,STATUS=? WHERE AGENTID=?";
						ps = AMConnectionPool.getPreparedStatement(query);
						ps.setString(1, agentIp);
						ps.setString(2, request.getParameter("version"));
						ps.setLong(3, System.currentTimeMillis());
						ps.setInt(4, 0);
						ps.setInt(5 , id);
					}else {
						// A missing or non-numeric agentId throws here. The outer handlers swallow
						// the error, so the method returns -1.
						id = Integer.parseInt(request.getParameter("agentId"));
						query = "UPDATE AM_RUMAGENTDATA SET STATUS=?,PORT=?,LASTUPDATEDTIME=? WHERE AGENTID=?";
						ps = AMConnectionPool.getPreparedStatement(query);
						ps.setInt(1, 0);
						ps.setInt(2, Integer.parseInt(agentPort));
						ps.setLong(3, System.currentTimeMillis());
						ps.setInt(4 , id);
					}
				}
				// One statement serves whichever insert or update branch was prepared.
				AMConnectionPool.executeUpdateStmt(ps);
			}catch(Exception ex){
				// A failed insert returns -1 so the caller does not use an ID that was never
				// stored. A failed update keeps the ID.
				if (isNewAgent) {
					id = -1;
				}
				ex.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			AMConnectionPool.closeResultSetandPrepStmt(set, stmt);
		}
		return id;
	}
	
	private static int getMaxAgentID(){
		int id = -1;
		ResultSet rs = null;
		try{
			rs = AMConnectionPool.executeQueryStmt("SELECT MAX(AGENTID) FROM AM_RUMAGENTDATA");
			// The next ID is the table's maximum plus one, so a maximum of 5 gives 6. An empty
			// table, or one with no positive IDs, starts from this server's distributed start
			// resource ID plus one: a start of 1000 gives 1001.
			if(rs.next() && rs.getInt(1)>0){
				id = rs.getInt(1);
			}else{
				id = Integer.parseInt(EnterpriseUtil.getDistributedStartResourceId());
			}
			id++;
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			AMConnectionPool.closeResultSet(rs);
		}
		return id;
	}
	
	public static void checkAndRegisterMASForRUMLicensing() {
		ResultSet rs = null;
		try {
			// Selects servers that have no licensing row yet, matching each ALLOTED_GLOBAL_RANGE
			// against SERVERID, so each server is registered only once.
			String query = "SELECT SERVERNAME, ALLOTED_GLOBAL_RANGE FROM AM_MAS_SERVER WHERE ALLOTED_GLOBAL_RANGE NOT IN (SELECT SERVERID FROM AM_RUM_MAS_DETAILS)";
			rs = AMConnectionPool.executeQueryStmt(query);
			while (rs.next()) {
				registerMASForRUMLicensing(rs.getString("ALLOTED_GLOBAL_RANGE"), rs.getString("SERVERNAME"));
			}
		} catch (Exception e) {
			AMLog.debug("RUMUtil :: checkAndRegisterMASForRUMLicensing() :: Failed! :: Message :: "+e.getMessage());
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSet(rs);
		}
	}
	
	public static void registerMASForRUMLicensing(String serverid, String servername) {
		AMLog.debug("RUMUtil :: registerMASForRUMLicensing() :: Going to register MAS :: " + serverid + " :: Name :: " + servername);
		PreparedStatement ps = null;
		try {
			// Each server starts with zero page views and this month's start as its reset time,
			// matching the reset filter in resetPageViewsUsedQuota.
			ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_RUM_MAS_DETAILS VALUES(?,?,?)");
			ps.setLong(1, Long.parseLong(serverid));
			ps.setLong(2, 0L);
			ps.setLong(3, getMonthStartTime(false));
			AMConnectionPool.executeUpdateStmt(ps);
		} catch (Exception ex) {
			// Failures, such as a serverid that is not numeric, are logged by message only,
			// without a stack trace.
			AMLog.debug("RUMUtil :: registerMASForRUMLicensing() :: Failed! :: Message :: "+ex.getMessage());
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}
	
	public static long getDayStartTime(long startTime){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(startTime);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		// Returns local midnight of the given instant's day; any time on a given date maps to
		// 00:00:00.000 of that date.
		startTime = calendar.getTime().getTime();
		return startTime;
	}
	
}
