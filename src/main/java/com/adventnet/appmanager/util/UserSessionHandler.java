/*
 * Tracks logged-in HTTP sessions in static in-memory tables and mirrors each recorded login and
 * logout as a row in AM_UserSession. It also runs account lockout and password policy checks. On
 * login, setSessionValueForUserId stores the session under the user name and in a per-user-id set,
 * and calls insertUserSessionDetails, which assigns a database session id kept in userSessionMap;
 * closeUserSession undoes both and stamps the logout time through that id. Lockout combines an
 * in-memory failure counter keyed by lower-cased user name with an AM_UserStatus row whose TIME is
 * compared against the configured timeout in minutes. Settings are read from DBUtil global config
 * values.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calvodex.appmanager.plugin.PluginUtil;
import com.me.apm.server.audit.AuditUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

public class UserSessionHandler{

		/**
		 * Created lazily by getInstance; all state is in static fields, so every instance shares
		 * the same maps and counters.
		 */
		private static UserSessionHandler ush=null;
		// User name / Session, and user id + "_list" / Set of sessions
		public static Hashtable sessMap=new Hashtable();
		
		// LOGGED IN SESSION ID / DB ID
		public static Hashtable<HttpSession, Long> userSessionMap = new Hashtable<HttpSession, Long>();
		
		/**
		 * Next AM_UserSession id; 0 means it has not been loaded yet. insertUserSessionDetails
		 * seeds it from the table and advances it after each successful insert.
		 */
		public static long sessionId = 0;	
		public static boolean accLockoutStatus = false;
		public static boolean singleUserStatus = false;
		/**
		 * Login failure counts as Integer values, keyed by lower-cased user name so that
		 * differently cased logins share one counter.
		 */
		private static Hashtable loginFailCount = new Hashtable();
		/**
		 * Value written to AM_UserStatus.STATUS for a locked account, and the only status that
		 * lockAccount and unlockAccount treat as locked.
		 */
		public static final String LOCKED = "Locked";
	
		public static UserSessionHandler getInstance(){
				if(ush==null){
					ush=new UserSessionHandler();
				}
				return ush;	
		}
	
		// Return session for a user
		public HttpSession checkSessionForUserId(String userId){
			HttpSession hp = null;
			try     {
					// Keys set by setSessionValueForUserId are user names, so passing a user name
					// returns the latest session for that name. Hashtable rejects a null key with
					// an exception, which is caught here, and null is then returned.
					hp = (HttpSession)sessMap.get(userId);
			    } 
			catch(Exception exc)
				   {
					exc.printStackTrace();
				   }
			return hp;
		}
	
		// Set the session entry for the particular user name
		// and keep the session in the set of sessions for the user id.
		// A new session is also recorded in the AM_UserSession table.
		public void setSessionValueForUserId(String username, HttpSession sess, String userid, Properties sessionDetails){
			// A null name or null session records nothing, neither in memory nor in the database.
			if(username != null && sess != null){
				// Replaces any earlier session for this name, so this entry holds only the latest
				// one; older sessions stay reachable only through the id's session set.
				sessMap.put(username,sess);
				// keep session
				try{
					if(userid != null){
						// Locking the class makes the check-then-create of the set atomic, so two
						// concurrent logins for one id end up sharing one set.
						synchronized(UserSessionHandler.class){
						if(sessMap.get(userid+"_list") != null){
							// If list exists already..
							Set<HttpSession> st = (Set)sessMap.get(userid+"_list");
							// A session already in the set gets no second database row, so
							// repeated calls with the same session write one AM_UserSession row.
							if(!st.contains(sess)){
								st.add(sess);
								insertUserSessionDetails(sess,sessionDetails);
								AMLog.debug("UserSessionHandler::setSessionValueForUserId New Session Created for :"+userid +","+username);
							}
						}
						else{
							// List nt created yet. so create new list and add current session.
							Set<HttpSession> st = new HashSet<HttpSession>();
							// The set is synchronized because closeUserSession removes from it
							// without holding the class lock.
							st = Collections.synchronizedSet(st);
							st.add(sess);
							insertUserSessionDetails(sess,sessionDetails);
							AMLog.debug("UserSessionHandler::setSessionValueForUserId New Session Created for :"+userid +","+username);
							sessMap.put(userid+"_list", st);
						}
						}
					}else{
						AMLog.info("UserSessionHandler::setSessionValueForUserId Userid is null!!");
					}
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	
		// removes the session information for a particular user id
		public void removeSessionForUser(String userId){
			// Only the user-name entry is dropped; the id's "_list" set keeps its sessions.
			sessMap.remove(userId);
		}
	
	
		// removes the Account lock failure count for the particular user name 
		public void removeFailureCount(String userName){
			// Lower-casing matches the key form used by updateLoginFailure; a null name throws.
			loginFailCount.remove(userName.toLowerCase());
		}
	
		// removes the session information for all user ids
		public void removeSessionAll(){
			if(!sessMap.isEmpty())
				sessMap.clear();
		}
	
		// sets the login failure count in memory for the particular user id
		public void setLoginFailCount(String userId, int count){
			// userId must parse as an int. The count is stored under the looked-up name,
			// lower-cased. isUnlockTimeArrived calls this with 0, so the next updateLoginFailure
			// stores 1.
			String userName = DBUtil.getUserName(Integer.parseInt(userId));
			loginFailCount.put(userName.toLowerCase(), new Integer(count));
		}
	
		// gets the login failure count in memory for the particular user name
		public int getLoginFailCount(String userName){
			// A user with no entry reads as 1, the same value updateLoginFailure stores for a
			// first failure.
			int count = 1;
			Object cnt = loginFailCount.get(userName.toLowerCase());
			if(cnt != null)
				count = ((Integer)cnt).intValue();
			return count;
		}
	
		// checks the Account unlock time arrived for a particular user id
		public boolean getUnlockTimeArrived(String userId){
			// Has a side effect: when the timeout has passed, the in-memory failure count is reset
			// to 0.
			return isUnlockTimeArrived(userId);
		}
	
		// updates the login failures in memory
		public int updateLoginFailure(String userName){
			try{
				int count = 1;
				// Example: with no entry the count becomes 1; with a stored 2 it becomes 3, which
				// is stored and returned. Any exception, such as a null name, returns 1 and stores
				// nothing.
				userName = userName.toLowerCase();
				// get current failures for the user
				Object cnt = loginFailCount.get(userName);
				// till now the user dint try to login..so making count with 1
				if(cnt != null){
					// get the failure count
					count = ((Integer)cnt).intValue();
					// increase the failure count
					count++;
				}
				// store the updated failure count
				AMLog.debug("Failed count for user: "+ userName +", is " + count);
				loginFailCount.put(userName, new Integer(count));
				return count;
			}
			catch(Exception ex){
				AMLog.debug("Exception while setting the login failure count for user id " + userName);
				return 1;
			}
		}
		 
		// updates the Locked entry in database for the user account
		public int lockAccount(String userId, String userName){
			// Holds the update count. It stays 0 when the account is already locked and the
			// timeout has not passed, and also on error.
			int cnt = 0;
			try{
				Long userID = AMSecurityUtil.parseLong(userId);
				String status = getLockStatus(userId);
				// getLockStatus returns "" both when there is no row and on a query failure, so
				// both cases insert a new lock row.
				if(status == null || status.equals(""))
				{
					// no entry in db, add the locked entry
					long currtime = System.currentTimeMillis();
					// Row values are user id, the Locked status and the lock time in milliseconds;
					// getLockedTime later reads that TIME.
					String lockQuery = "Insert into AM_UserStatus values("+userID+",'"+LOCKED+"',"+currtime+")";
					AMLog.info("Insert query  " + lockQuery);
					cnt = AMConnectionPool.executeUpdateStmt(lockQuery);
					AMLog.debug("Updated locked status for user " + userId + ". Update count " + cnt);
				}
				else if(status.equals(LOCKED))
				{
					//already locked, check unlocktime arrived, if than update the table with current time	
					boolean arrived = isUnlockTimeArrived(userId);
					// A lock whose timeout has passed is restarted by refreshing TIME on the
					// existing row and dropping the in-memory count, rather than by inserting a
					// second row.
					if(arrived)
					{
						long currtime = System.currentTimeMillis();
						String lockQuery = "update AM_UserStatus set TIME="+currtime+" where USERID="+userID+"";
						AMLog.info("Update query " + lockQuery);
						cnt = AMConnectionPool.executeUpdateStmt(lockQuery);
						loginFailCount.remove(userName.toLowerCase());
						AMLog.debug("updated locked status for user "+ userId + ". Update count " + cnt);
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
				AMLog.debug("Exception while updating the Locked status in DB for user id " + userId);
			}
			return cnt;
		}
	
		/**
		 * Returns true only when the row says Locked and either the timeout has passed or forcible
		 * is set. It then deletes the row and drops the failure count. isUnlockTimeArrived is
		 * evaluated before forcible, so even a forced unlock may first reset the count to 0.
		 * Exceptions return false.
		 */
		public boolean unlockAccount(String userId, String userName, boolean forcible){
			boolean unLocked = false;
			try{
				String status = getLockStatus(userId);
				if(status == null || status.equals("")) {
					// no entry in db, return false from here
					return false;
				}
				// Status not locked buy still trying to unlock, then return false
				else if(!status.equals(LOCKED)) {
					return false;
				}
				else if(isUnlockTimeArrived(userId) || forcible)
				{
					String delQuery = "Delete from AM_UserStatus where USERID="+AMSecurityUtil.parseLong(userId);
					int cnt = AMConnectionPool.executeUpdateStmt(delQuery);
					AMLog.debug("Updated locked status for user id " + userId + ". Update count " + cnt); 
					loginFailCount.remove(userName.toLowerCase());
					AMLog.debug("Removed total failure count for user id " + userId + " from cache as unlock time arrived.");
					unLocked = true;
				}
			}
			catch(Exception ex){
				AMLog.debug("Problem while removed the locked entry from db for user id " + userId);
			}
			return unLocked;
		}
	
		// check for unlock time has arrived for the given user id
		private boolean isUnlockTimeArrived(String userId)
		{
			try
			{
				// -1 means there is no lock row or the read failed; such a user is never reported
				// as unlocked.
				long lckdTime = getLockedTime(userId);
				long current = System.currentTimeMillis();
				if(lckdTime == -1)
					return false;
				int maxLockTime = getAccLockTimeoutValue();
				System.out.println("maxLockTime" + maxLockTime);
				// The timeout is in minutes. Example: 30 gives 1,800,000 ms, and a lock taken at T
				// ends only when now − T exceeds that (strictly greater). A timeout of 0, from a
				// missing or unparseable config value, makes any positive elapsed time count.
				long max = maxLockTime * 60 * 1000L;
				long diff = current - lckdTime;
				System.out.println("Diff between loked and current time " + diff);
				if(diff > max)
				{
					// lock timeout is over, reset the failure count
					setLoginFailCount(userId, 0); 
					return true;
				}
				return false;
			}	
			catch(Exception ex){
				System.err.println("Problem in finiding isUnlockTimeArrived for user id "+userId);
				return false;
			}
		}
	
		// gets the Lock status of the user 
		public String getLockStatus(String userId)
		{
			ResultSet rs = null;
			try{
				String status = "";
				String statusQuery = "select STATUS from AM_UserStatus where USERID="+AMSecurityUtil.parseLong(userId);
				rs = AMConnectionPool.executeQueryStmt(statusQuery);
		
				// Only the first matching row's STATUS is used.
				if(rs.next())
				{
					status = rs.getString("STATUS");
				}
				System.out.println("Lock status " + status);
				return status;
			}
			catch(Exception ex){
				System.err.println("Problem while getting the user lock status for user id "+userId);
				return "";
			}
			finally{
				AMConnectionPool.closeResultSet(rs);
			}
		}
	
		// get the time at which the user id was locked
		public long getLockedTime(String userId)
		{
			// Stays -1 when no row exists or the query fails.
			long time = -1;
			ResultSet rs = null;
			try{
				Long userID = AMSecurityUtil.parseLong(userId);
				String statusQuery = "select TIME from AM_UserStatus where USERID="+userID;
				AMConnectionPool.getInstance();
				rs = AMConnectionPool.executeQueryStmt(statusQuery);
		
				if(rs.next()){
					time = rs.getLong("TIME");
				}
				System.out.println("Locked time " + new Date(time));
				return time;
			}
			catch(Exception ex){
				System.err.println("Problem while getting the lock time for user id "+userId);
				return time;
			}	
			finally{
				AMConnectionPool.closeStatement(rs);
			}
		}
		
		
		
		public boolean getAccLockEnabledStatus(){
			boolean status = false;
			try{
				// parseBoolean yields true only for "true" in any case; null or any other text
				// gives false.
				status = Boolean.parseBoolean(DBUtil.getGlobalConfigValue("am.admin.usermgmt.accountlockout.enabled"));
				return status;
			}
			catch(Exception ex){
				System.err.println("Problem while getting the user lock enabled status");
				return status;
			}	
		}
		
		/**
		 * 
		 * @return status of single user session
		 */
		public boolean getSingleUserSessionEnabledStatus(){
			boolean status = false;
			try{
				status = Boolean.parseBoolean(DBUtil.getGlobalConfigValue("am.admin.usermgmt.singleusersession.enabled"));
				return status;
			}
			catch(Exception ex){
				System.err.println("Problem while getting the Single user session enabled status");
				return status;
			}	
		}
		
		public int getAccLockCountValue(){
			int count = 0;	
			try{
				// Threshold of login failures before lockout; a missing or non-numeric value gives
				// 0.
				count = Integer.parseInt(DBUtil.getGlobalConfigValue("am.admin.usermgmt.accountlockout.count"));
				return count;
			}
			catch(Exception ex){
				System.err.println("Problem while getting the Single user session enabled status");
				return count;
			}	
		}
		
		public int getAccLockTimeoutValue(){
			int timeout = 0;
			try{
				// Lock duration in minutes, consumed by isUnlockTimeArrived.
				timeout = Integer.parseInt(DBUtil.getGlobalConfigValue("am.admin.usermgmt.accountlockout.timeout"));
				return timeout;	
			}
			catch(Exception ex){
				System.err.println("Problem while getting the Single user session enabled status");
				return timeout;
			}	
		}
		
		/**
		 * 
		 * @return Maximum Login failure count from the table
		 */
		public int getMaxLoginFailCount(){
			int count = 0;
			
			count = getAccLockCountValue();
			System.out.println("getMaxLoginFailCount" +count);
			return count;
		}
		
		public boolean getPwdPolicyEnabledStatus(){
			return DBUtil.getGlobalConfigValueasBoolean("am.admin.usermgmt.pwdpolicy.enabled");
		}
		
		/**
		 * 
		 * @param userName
		 * @param password
		 * @return boolean value by checking given password with regex
		 */
		public boolean checkwithRegEx(String userName, String password){
			// Lookaheads require at least 8 characters, a digit, a lower-case letter, an
			// upper-case letter and one of the listed punctuation characters; matches() applies
			// the pattern to the whole password.
			String regex = "^.*(?=.{8,})(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[({|,`~.})\'\"!@#$%^&+=_\\-\\?\\[\\]\\*\\><]).*$";
			// Starts true, so if matching throws (for example on a null password) the check
			// reports success.
			boolean state = true;
			try{
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(password);
				state = matcher.matches();
				

			}catch(Exception e){
				AMLog.debug("UserSessionHandler :: checkwithRegEx() :: Exception occurred while checking given password matches with our regex for  "+ userName + " user. Error Message: " +e.getMessage());
				e.printStackTrace();
			}
			return state;
		}
		
		/**
		 * 
		 * @param userName
		 * @param newPassword
		 * @return boolean by checking is there any occurrence of usernamer in new password
		 */
		public boolean checkUserNameAsPwd(String userName, String newPassword){
			int userNameLen = userName.length();
			int userPassLen = newPassword.length();
			int diff = 0;
			
			boolean state = true;
			try{
				// Slides a window the length of the user name across the password, comparing
				// case-insensitively. Example: name "bob" and password "xxBoB1" give diff 3, and
				// window i=2, "BoB", matches, so the method returns false. A password shorter than
				// the name always returns true.
				if(userPassLen >= userNameLen){
					diff = userPassLen - userNameLen;
					for(int i = 0; i <= diff; i++){
						String str = newPassword.substring(i, userNameLen + i);
						String lstrUserName  = userName.toLowerCase();
						String lstr = str.toLowerCase();
						if(lstrUserName.equals(lstr)){
							return false;
						}
					}
				}
			}catch(Exception e){
				AMLog.debug("UserSessionHandler :: checkUserNameAsPwd() :: Exception occurred while checking Username as password for  "+ userName + " user. Error Message: " +e.getMessage());
				e.printStackTrace();
			}
			return state;
		}
		/**
		 * 
		 * @param userID
		 * @param userName
		 * @param password
		 * this function will write/update the password history for the user to a new table AM_UserPasswordHistory.
		 */
		public void updatePwdHistoryTable(int userID,String userName, String password){
			long count = 0;
			long minTimeValue = 0;
			long time = System.currentTimeMillis();
			PreparedStatement ps = null;
			try{
				StringBuffer insertHistoryQuery  = new StringBuffer();
				insertHistoryQuery.append("insert into AM_UserPasswordHistory values( ?, ");
				// The password column's placeholder is wrapped by DBQueryUtil.MD5, the same
				// wrapping checkForPwdHistory compares against, so the plain password is what gets
				// bound.
				insertHistoryQuery.append(DBQueryUtil.MD5("?"));
				insertHistoryQuery.append(", ?)");
				
				ps = AMConnectionPool.getPreparedStatement(insertHistoryQuery.toString());
				ps.setLong(1, userID);
				ps.setString(2, password);
				ps.setLong(3, time);
				ps.executeUpdate();
				String countPwdQuery = "SELECT count(*) FROM AM_UserPasswordHistory WHERE USERID="+userID;
				count = DBQueryUtil.getCountValue(countPwdQuery);
				// The insert happens before counting, so a fifth entry triggers deletion of the
				// row or rows with the oldest TIME. With distinct times, 4 entries remain per
				// user.
				if(count > 4){
					String minTimeQuery = "SELECT min(TIME) FROM AM_UserPasswordHistory WHERE USERID="+userID;
					minTimeValue = DBQueryUtil.getCountValue( minTimeQuery );
					String deleteHistoryPwdQuery = "DELETE FROM AM_UserPasswordHistory WHERE USERID="+userID+" AND "+"TIME="+minTimeValue;
					AMConnectionPool.executeUpdateStmt(deleteHistoryPwdQuery);
					
				}
			}catch(Exception e){ 
				AMLog.debug("UserSessionHandler :: updatePwdHistoryTable() :: Exception occurred while Updating a password in history table for  "+ userName + " user. Error Message: " +e.getMessage());
				e.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}
		}
		/**
		 * 
		 * @param userName
		 * @param password
		 * @return boolean by checking the password with the AM_UserPasswordHistory table for five successive occurrence of old password.
		 */
		public boolean checkForPwdHistory(String userName, String password){
			ResultSet rs = null;
			PreparedStatement ps=null;
			boolean state = true;
			try{
				  ps=AMConnectionPool.getPreparedStatement("SELECT UPH.USERID FROM AM_UserPasswordHistory UPH "
                          +"INNER JOIN AM_UserPasswordTable UPT ON UPT.USERID = UPH.USERID " +
                          		"WHERE UPT.USERNAME=? and UPH.PASSWORD="+DBQueryUtil.MD5("?"));
			    ps.setString(1, userName);
				ps.setString(2, password);
				 rs=ps.executeQuery();
				if(rs.next()){
					state = false;
				}
			}catch(Exception ex){
				AMLog.debug("UserSessionHandler :: checkForPwdHistory() :: Exception occurred while checking password history for  "+ userName + " user. Error Message: " +ex.getMessage());
				ex.printStackTrace();
			}finally{
				AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
			}
			return state;
		}
		/**
		 * 
		 * @param userName
		 * @return boolean by checking given user's Password is empty string or not
		 */
		public boolean checkForEmptyPassword(String userName){
			boolean isEmpty = false;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try{
				// Compares the stored password with DBQueryUtil.MD5 applied to an empty string;
				// only the user name is bound.
				String getUserIDQuery = "select USERID from AM_UserPasswordTable where USERNAME=? and PASSWORD=" + DBQueryUtil.MD5("");
				ps = AMConnectionPool.getPreparedStatement(getUserIDQuery);
				ps.setString(1, userName);
                rs = AMConnectionPool.executeQuery(ps);
				if(rs.next()){
					isEmpty = true;
				}
			}catch(Exception e){
				AMLog.debug("UserSessionHandler :: checkForEmptyPassword() :: Problem while checking whether "+ userName + " user is having empty password. Error Message: " +e.getMessage());
				e.printStackTrace();
			}finally{
				AMConnectionPool.closeResultSet(rs);
				AMConnectionPool.closePreparedStatement(ps);
			}
			return isEmpty;
		}
		
		public static String getUserActiveSessionsCount(String userName) {
			
			ResultSet rs = null;
			PreparedStatement ps = null;
			String toReturn = "0";
			long userSessionCount = 0;
			long totalSessionCount = 0;
            
			try {
				
				// For admin roles the result also includes the total number of open sessions
				// across all users.
				boolean isAdminRole = DBUtil.isAdminRole(userName);
				
				String activeSessionquery = "SELECT COUNT(*) FROM AM_UserSession WHERE LOGOUTTIME = 0  AND USERNAME = ?";
				ps = AMConnectionPool.getPreparedStatement(activeSessionquery);
				ps.setString(1, userName);
				rs = ps.executeQuery();
				if(rs.next()) {
					userSessionCount = rs.getLong(1);
				}
				if(isAdminRole){
					totalSessionCount = DBQueryUtil.getCountValue("SELECT COUNT(*) FROM AM_UserSession WHERE LOGOUTTIME = 0");
				}
				// Example: an admin with 2 open sessions out of 5 open overall gets "2 out of 5".
				// A non-admin leaves the total at 0 and gets "2". Any error returns "0".
				if(totalSessionCount > userSessionCount) {
					toReturn = userSessionCount+" out of "+totalSessionCount;
				}
				else{
					toReturn = String.valueOf(userSessionCount);
				}
				
					
			}catch(Exception e){
				AMLog.debug("UserSessionHandler :: getUserActiveSessionsCount :: Exception while getting active User Sessions Count :: "+e.getMessage());
				e.printStackTrace();
			}
			finally{
				AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
			}
	        return toReturn;		
		}
		
		/**
		 * Being static synchronized serialises the read-and-increment of sessionId across
		 * concurrent logins.
		 */
		public static synchronized void insertUserSessionDetails(HttpSession session, Properties sessionDetails) {
			
			PreparedStatement ps = null;
			try{
				if(sessionId == 0){
					sessionId = DBQueryUtil.getCountValue("SELECT MAX(SESSIONID)+1 FROM AM_UserSession");
					// A result of 0 is replaced by 1, so ids start at 1.
					sessionId = (sessionId == 0) ? 1 : sessionId;
				}
				ps= AMConnectionPool.getPreparedStatement("INSERT INTO AM_UserSession(SESSIONID,USERNAME,HOSTNAME,LOGINTIME,OS,BROWSER) VALUES(?,?,?,?,?,?)");
				ps.setLong(1,sessionId);
				ps.setString(2,sessionDetails.getProperty("USERNAME"));
				ps.setString(3,sessionDetails.getProperty("HOSTNAME"));
				ps.setLong(4,System.currentTimeMillis());
				ps.setString(5,sessionDetails.getProperty("OS"));
				ps.setString(6,sessionDetails.getProperty("BROWSER"));
				ps.executeUpdate();
				// Post-increment stores the id just used, then advances it; this is reached only
				// after the insert succeeds, so a failed insert does not consume an id.
				userSessionMap.put(session, sessionId++);
			}catch(Exception e){
				AMLog.debug("UserSessionHandler :: insertUserSessionDetails :: Exception while inserting User Sessions Details :: "+e.getMessage());
				e.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}
		}
		
		/**
		 * Clears the in-memory entries, records the logout in the database, then invalidates the
		 * session in finally, so the invalidation happens even if the earlier steps throw.
		 */
		public static void closeUserSession(String userName, String userId, String detailMsg, HttpSession session ) {
		    try {
		    sessMap.remove(userName);
			if (sessMap.get(userId+"_list") != null)
			{
				Set<HttpSession> st = (Set)sessMap.get(userId+"_list");
				if (st.contains(session))
					st.remove(session);
				
			}
			updateLogoutSessionDetails(detailMsg, session);
			
			} catch(Exception e){
				AMLog.debug("UserSessionHandler :: closeUserSession :: Exception while getting closing User Sessions :: "+e.getMessage());
				e.printStackTrace();
			}
			finally
			{
				try {
					if (session != null)
						session.invalidate();
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		public static void updateLogoutSessionDetails(String detailMsg, HttpSession session) {
			
			PreparedStatement ps = null;
			try{
				// Sessions never recorded by insertUserSessionDetails, or already logged out, are
				// skipped, so a second call cannot overwrite an existing logout time.
				if(userSessionMap.containsKey(session)) {
					long currentSessionId = userSessionMap.get(session).longValue();
					ps = AMConnectionPool.getPreparedStatement("UPDATE AM_UserSession SET LOGOUTTIME = ?, DETAILS = ? WHERE SESSIONID = ?");
					ps.setLong(1, System.currentTimeMillis());
					ps.setString(2, detailMsg);
					ps.setLong(3, currentSessionId);
					ps.executeUpdate();
					userSessionMap.remove(session);
				}
			}catch(Exception ex){
				AMLog.debug("UserSessionHandler :: updateLogoutSessionDetails :: Exception while getting updating logout Sessions details :: "+ex.getMessage());
				ex.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}
		}
		
		public static JsonArray getUserSessionData(String userName, String type, HttpSession session) {
			
			JsonArray toReturn = new JsonArray();
			ResultSet rs = null;
			PreparedStatement ps = null;
			
			try{
				boolean isAdminRole = DBUtil.isAdminRole(userName);
				// -1 when the caller's session is untracked, so no row matches it because ids
				// start at 1.
				Long currentId = userSessionMap.get(session);
				long currentSessionId = (currentId != null) ? currentId.longValue() : -1;
				StringBuffer query = new StringBuffer();
				// "active" selects open rows; any other type selects closed rows, but only
				// "history" adds the logout fields below. One fixed user name is always excluded.
				if("active".equals(type)) {
					query.append("SELECT SESSIONID, USERNAME, HOSTNAME, OS, BROWSER, LOGINTIME FROM AM_UserSession WHERE USERNAME NOT IN ('systemadmin_enterprise') AND LOGOUTTIME=0");
				} else {
					query.append("SELECT SESSIONID, USERNAME, HOSTNAME, OS, BROWSER, LOGINTIME, LOGOUTTIME, DETAILS FROM AM_UserSession "
							+ " WHERE USERNAME NOT IN ('systemadmin_enterprise') AND LOGOUTTIME!=0");
				}
				// Non-admins see only their own rows, and parameter 1 is bound only in that case.
				if(!isAdminRole) {
					query.append(" AND USERNAME = ?");
				}
				ps = AMConnectionPool.getPreparedStatement(query.toString());
				if(!isAdminRole) {
					ps.setString(1, userName);
				}
				rs = ps.executeQuery();
				
				while(rs.next()){
					JsonObject userSessionsDetails = new JsonObject();
					try{
						long sessionId = rs.getLong("SESSIONID");
						// The caller's own active session is reported with id 0, which marks it
						// apart from the other rows.
						sessionId = ( sessionId == currentSessionId && "active".equals(type) ) ? 0 : sessionId;
						userSessionsDetails.addProperty("SESSIONID" , sessionId);
						userSessionsDetails.addProperty("USERNAME" , rs.getString("USERNAME"));
						userSessionsDetails.addProperty("HOSTNAME" , rs.getString("HOSTNAME"));
						userSessionsDetails.addProperty("OS" , rs.getString("OS"));
						userSessionsDetails.addProperty("BROWSER" , rs.getString("BROWSER"));
						long loginTimeInMilliseconds = rs.getLong("LOGINTIME");
						Date resultdate = new Date(loginTimeInMilliseconds);
						String loginTime = AuditUtil.AUDITTIME.format(resultdate);
						userSessionsDetails.addProperty("LOGINTIME", loginTime);
						if("history".equals(type)) {
							long logoutTimeInMilliseconds = rs.getLong("LOGOUTTIME");
							resultdate = new Date(logoutTimeInMilliseconds);
							String logoutTime = AuditUtil.AUDITTIME.format(resultdate);
							userSessionsDetails.addProperty("LOGOUTTIME" , logoutTime);
							String logoutDetails = FormatUtil.getString(rs.getString("DETAILS"), new String[]{ logoutTime });
							userSessionsDetails.addProperty("LOGOUTDETAILS" , logoutDetails);
							// Example: a difference of 90,061,000 ms gives "1 day(s), 1 hour(s), 1
							// minute(s), 1 second(s)." When seconds are 0, the trailing comma left
							// after trim is replaced by a period. A duration under one second
							// yields an empty string.
							long difference = logoutTimeInMilliseconds - loginTimeInMilliseconds;
							long differenceSeconds = (difference / 1000) % 60;
							long differenceMinutes = (difference / (60 * 1000)) % 60;
							long differenceHours   = (difference / (60 * 60 * 1000)) % 24;
							long differenceDays    = difference / (24 * 60 * 60 * 1000);
							StringBuffer str = new StringBuffer();
							if(differenceDays > 0){
								str.append(differenceDays+" day(s), ");
							}
							if(differenceHours > 0){
								str.append(differenceHours+" hour(s), ");
							}
							if(differenceMinutes > 0){
								str.append(differenceMinutes+" minute(s), ");
							}
							if(differenceSeconds > 0){
								str.append(differenceSeconds+" second(s). ");
							}
							String duration = str.toString().trim();
							int strLength = duration.length();
							if(strLength > 0) {
								duration = str.substring(0, strLength -1) +".";
							}
							userSessionsDetails.addProperty("DURATION", duration);
						}
					}catch(Exception ex) {
						ex.printStackTrace();
					}
					toReturn.add(userSessionsDetails);
				}
				
			}catch(Exception e){
				AMLog.debug("UserSessionHandler :: getUserSessionData :: Exception while getting User Session Data. UserName: "+userName +" :: User Type: "+type+" :: Error Message :: "+e.getMessage());
				e.printStackTrace();
			}
			finally{
				AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
			}
			return toReturn;
		}
		
		/**
		 * 
		 * @param userId
		 * @param userName
		 * @return boolean value by checking User must to Change/Reset the Account Password 
		 */
		public Boolean getForceChangePasswordStatus(String userId, String userName) {
			ResultSet rs = null;
			boolean toReturn = false;
			try {
				// In plugin mode, and for domain users, a forced password change is never
				// reported.
				if(PluginUtil.isPlugin() || UserUtil.isDomainUser(userName)) {
					return toReturn;
				}
				String query = "SELECT FORCECHANGEPASSWORD FROM AM_UserPasswordTable WHERE USERID="+AMSecurityUtil.parseLong(userId);
				rs = AMConnectionPool.executeQueryStmt(query);
				if(rs.next()) {
					String forceChangePassword = rs.getString("FORCECHANGEPASSWORD");
					// Only the stored value "1" means a change is forced; null and any other value
					// mean no change.
					toReturn = (forceChangePassword != null) && "1".equals(forceChangePassword) ? true : false;
				}
			}catch(Exception ex){
				AMLog.debug("UserSessionHandler :: getForceChangePasswordStatus() :: Problem while getting the Force Change Password value for user id: "+userId +" :: Error Message: " +ex.getMessage());
				ex.printStackTrace();
			}finally{
				AMConnectionPool.closeResultSet(rs);
			}
			return toReturn;
		}
		/**
		 * 
		 * @param userId
		 * @param userName
		 * @return boolean value by checking weather the password is expired or not
		 */
			public Boolean isPasswordExpired(String userId, String userName) {
			boolean toReturn = false;
			try {
				if(PluginUtil.isPlugin() || UserUtil.isDomainUser(userName) || 
						!DBUtil.getGlobalConfigValueasBoolean("am.admin.usermgmt.pwdExpiry.enabled")) {
					return toReturn;
				}
				// The newest history TIME counts as the last password change; with no history this
				// gives 0, and the password is not treated as expired.
				String query = "SELECT max(TIME) FROM AM_UserPasswordHistory WHERE USERID="+AMSecurityUtil.parseLong(userId);
				long lastUpdatedTime = DBQueryUtil.getCountValue(query);
				String PasswordExpiredValue = DBUtil.getGlobalConfigValue("am.admin.usermgmt.pwdExpiry.Days");
				long PasswordExpiredDays = PasswordExpiredValue != null ? Long.parseLong(PasswordExpiredValue) : 0;
				
				if(lastUpdatedTime > 0 && PasswordExpiredDays > 0) {
					long currentTime = System.currentTimeMillis();
					long difference = currentTime - lastUpdatedTime;
					// Days are truncated. Example: with a 90-day expiry, a change 89.9 days ago
					// gives 89 and is not expired.
					long differenceDays = difference / (24 * 60 * 60 * 1000);
					toReturn = (differenceDays >= PasswordExpiredDays) ? true: false;
				}
			}catch(Exception ex){
				AMLog.debug("UserSessionHandler :: isPasswordExpired() :: Problem while checking whether Password is expired user: "+userName +" :: Error Message: " +ex.getMessage());
				ex.printStackTrace();
			}
			return toReturn;
		}
	}
