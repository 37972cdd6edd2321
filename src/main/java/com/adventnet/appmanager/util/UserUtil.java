/*
 * Static helpers for user accounts that read and write user, group, domain, API-key and
 * business-hours rows through AMConnectionPool. Most methods catch every exception, log or print
 * it, and return a fallback such as false, null or an empty string, so callers see no exceptions.
 * Password-reset links depend on two static maps that must stay paired: getResetPasswordLink
 * creates or reuses a token, validateResetToken checks it, getUserNameForToken resolves it and
 * removeUserToken clears both entries. updateAccPolicy writes account-policy settings to the
 * database, the servlet-context "globalconfig" table and UserSessionHandler flags, and
 * syncUserAccPolicyConfigToMAS pushes the stored values to managed servers.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.appmanager.plugin.PluginUtil;
import com.calvodex.appmanager.util.ADAuthenticationUtil;
import com.me.apm.server.audit.AuditUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds only static members and shared static state, so every caller in the process sees the same
 * token maps and business-hours list.
 */
public class UserUtil {
	
	/**
	 * Maps a user name to that user's current reset-password token. Each key here has its token as
	 * a key in userTokenDetails, because getResetPasswordLink writes both maps and removeUserToken
	 * removes both.
	 */
	public static HashMap<String, String> userTokenMapping = new HashMap<String, String>();
	/**
	 * Maps a reset-password token to a Properties object with "userName" and "tokenExpiryTime".
	 * The expiry time is epoch milliseconds stored as a string, for example "1700000900000".
	 */
	public static HashMap<String, Properties> userTokenDetails = new HashMap<String, Properties>();
	/**
	 * Names of users with business hours. addUserToBusinessHoursCache checks contains before
	 * adding, so each name appears once, and each lookup scans the list linearly.
	 */
	private static ArrayList<String> businessHourUsers = new ArrayList<String>();
	
    /**
     * Only requests whose user is in the OPERATOR role reach the global-config check. Every other
     * role gets true without a database query.
     */
    public static boolean checkOperatorPermission(HttpServletRequest request) {
        if (request.isUserInRole("OPERATOR")) {
            return checkOperatorPermission();
        }
        return true;
    }

    /**
     * Returns true when at least one of the two operator settings has VALUE "true". For example,
     * allowOperatorManage=false with allowOperatorUnmanageAndReset=true gives true. It returns
     * false when both are something else, when neither row exists, or when the query fails before
     * any "true" row is read.
     */
    public static boolean checkOperatorPermission() {
        boolean toret = false;

        String query = "select NAME,VALUE from AM_GLOBALCONFIG where NAME in ('allowOperatorManage','allowOperatorUnmanageAndReset')";

        ResultSet rs = null;

        try {
            rs = AMConnectionPool.executeQueryStmt(query);
            while (rs.next()) {
                String val = rs.getString("VALUE");
                if (val.equals("true")) {
                    toret = true;
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            // The result set is closed through the pool helper in every case, including when the
            // query threw.
            AMConnectionPool.closeStatement(rs);
        }
        return toret;
    }

    /**
     * Resolves a user's language in this order: the Constants.userLanguage cache, then
     * "selectedlanguage" in users/<user>/WebClientState.properties under the working directory,
     * then the "locale" system property. Each resolved value is cached for the next call. The
     * "en_US" default comes back only when reading the properties file throws before a value is
     * assigned, and in that case nothing is cached.
     */
    public static String getUserLanguage(String user) {
        String language = "en_US", userdir = System.getProperty("user.dir") + File.separator + "users" + File.separator + user, file = null;

        // Once an entry is cached, the file is never read again for that user by this method, so a
        // later edit to the file is not seen until the cache entry is replaced elsewhere.
        if(Constants.userLanguage.containsKey(user)){
            return Constants.userLanguage.get(user);
        }
        File f;
        FileInputStream fin = null;
        if (new File(userdir).exists()) {
            try {
                file = userdir + File.separator + "WebClientState.properties";
                f = new File(file);
                // The user directory exists but has no state file, so the locale property is
                // cached and returned without opening a stream.
                if (!f.exists()) {
                    Constants.userLanguage.put(user, System.getProperty("locale"));
                    return System.getProperty("locale");
                }
                fin = new FileInputStream(file);
                Properties props = new Properties();
                props.load(fin);

                language = props.getProperty("selectedlanguage");

                // The file exists but has no "selectedlanguage" key, so the system locale is used.
                // An empty value is kept as it is.
                if(language == null){
                    language = System.getProperty("locale");
                }

                // The cache is written only after a successful load. An exception skips this line,
                // so the next call tries the file again.
                Constants.userLanguage.put(user, language);

            } catch (Exception exe) {
                exe.printStackTrace();
            } finally {
                try {
                    if (fin != null) {
                        fin.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no user directory at all, the system locale is both the answer and the cached
            // value.
            language = System.getProperty("locale");
            Constants.userLanguage.put(user, language);
        }
        return language;
    }

    /**
     * Prefers the language stored on the current thread by MyThreadLocal and falls back to the
     * "locale" system property when none is set.
     */
    public static String getUserLanguage() {
        String userLang = MyThreadLocal.getUserLanguage();
        if (userLang == null) {
            userLang = System.getProperty("locale");
        }
        return userLang;
    }

    /**
     * Lists every user name except 'systemadmin_enterprise', in the order the database returns. On
     * a query failure the rows read so far are returned, which may be an empty list.
     */
    public static List<String> getAllUsers() {
        List<String> list = new ArrayList<String>();
        String query = "select USERNAME from AM_UserPasswordTable where USERNAME NOT IN ('systemadmin_enterprise')";
        ResultSet rs = null;
        try {
            rs = AMConnectionPool.executeQueryStmt(query);
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AMConnectionPool.closeStatement(rs);
        }
        return list;
    }

    /**
     * Returns true when the user has a row in AM_DOMAINUSER_MAPPER joined on USERID. The name is
     * bound as given, with no case folding, and false is returned on no match or on error.
     */
    public static boolean isDomainUser(String userName) {
        boolean toReturn = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query = "SELECT AM_UserPasswordTable.USERID FROM AM_DOMAINUSER_MAPPER,AM_UserPasswordTable where AM_UserPasswordTable.USERID=AM_DOMAINUSER_MAPPER.USERID AND AM_UserPasswordTable.USERNAME=?";
            ps = AMConnectionPool.getPreparedStatement(query);
            ps.setString(1, userName);
            rs = AMConnectionPool.executeQuery(ps);
            if (rs.next()) {
                toReturn = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return toReturn;
    }

    public static String getSupportMailID() {
        Wield w = Wield.getInstance();
        // A license user type of "R" with nonzero evaluation days selects the product talkback
        // address, using the OEM string on OEM builds.
        if (w.getUserType().equalsIgnoreCase("R") && w.getEvaluationDays() != 0) {
            return OEMUtil.isOEM() ? OEMUtil.getOEMString("product.talkback.mailid") : FormatUtil.getString("product.talkback.mailid");
        } else if ((OEMUtil.isOEM()) && OEMUtil.getOEMString("itom.talkback.mailid") != null && !"".equals(OEMUtil.getOEMString("itom.talkback.mailid"))) {
            return OEMUtil.getOEMString("itom.talkback.mailid");
        } else {
            return FormatUtil.getString("itom.talkback.mailid");
        }
    }
    
    /**
     * Returns true only when both arguments are non-empty and a stored user with this exact name
     * and password belongs to the ADMIN or DEMO group. The password is hashed inside SQL by
     * wrapping the second placeholder in DBQueryUtil.MD5, so it is bound as plain text.
     */
    public static boolean isValidAdminUser(String username, String password){
    	if(username != null && !"".equals(username) && password != null && !"".equals(password)){
    		ResultSet rs = null;
    		PreparedStatement ps = null;
    		try{
    			ps = AMConnectionPool.getPreparedStatement("select GROUPNAME from AM_UserPasswordTable,AM_UserGroupTable where AM_UserGroupTable.USERNAME=AM_UserPasswordTable.USERNAME and AM_UserPasswordTable.USERNAME=? and PASSWORD="+DBQueryUtil.MD5("?"));
    			ps.setString(1, username);
    			ps.setString(2, password);
    			rs = ps.executeQuery();
    			// A user can have several group rows, so the loop stops at the first ADMIN or DEMO
    			// row. If none matches, it falls through to false.
    			while(rs.next()){
    				if("ADMIN".equals(rs.getString("GROUPNAME")) || "DEMO".equals(rs.getString("GROUPNAME"))){
    					return true;
    				}
    			}
    		}catch(Exception e){
    			AMLog.debug("UserUtil.isValidAdminUser() | Exception while validating the user | Username="+username+" | Exception="+e.getMessage());
    			e.printStackTrace();
				} finally {
					AMConnectionPool.closeResultSet(rs);
					AMConnectionPool.closePreparedStatement(ps);
				}
    	}
    	return false;
    }

	/**
	 * Builds a semicolon-separated "key:value;" summary of a user, for example
	 * "Authentication:Success;isAdmin:false;UserID:7;UserName:bob;APIKey:…;EmailID:NA;GroupName:USER;Description:NA;".
	 * With isAuthenticated true the user is found by name alone. Otherwise the password hash must
	 * also match. In both cases the name match ignores case because both sides are upper-cased.
	 */
	public static String getUserDetailsAsString(String user_name,String password, boolean isAuthenticated){
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer result = null;
		try{
			result = new StringBuffer();
			String query = null;
			if(isAuthenticated) {
				query =  "SELECT AM_UserPasswordTable.USERID, AM_UserPasswordTable.USERNAME,"+DBQueryUtil.decodeToString("AM_UserPasswordTable.APIKEY")
	            +" AS APIKEY , AM_UserPasswordTable.EMAILID, AM_UserPasswordTable.DESCRIPTION, AM_UserGroupTable.GROUPNAME"
	            +",AM_UserPasswordTable.RESTRICTEDADMIN" // Delegated Admin
	            +" FROM AM_UserPasswordTable LEFT OUTER JOIN AM_UserGroupTable ON AM_UserGroupTable.USERNAME = " +
	            		"AM_UserPasswordTable.USERNAME WHERE UPPER(AM_UserPasswordTable.USERNAME) = ? ORDER BY AM_UserGroupTable.GROUPNAME";	
				// The connection comes straight from the pool, and the finally block closes only
				// this statement.
				ps = AMConnectionPool.getConnection().prepareStatement(query);
				ps.setString(1, user_name.toUpperCase());
			} else {
				query =  "SELECT AM_UserPasswordTable.USERID, AM_UserPasswordTable.USERNAME,"+DBQueryUtil.decodeToString("AM_UserPasswordTable.APIKEY")
	            +" AS APIKEY , AM_UserPasswordTable.EMAILID, AM_UserPasswordTable.DESCRIPTION, AM_UserGroupTable.GROUPNAME"
	            +",AM_UserPasswordTable.RESTRICTEDADMIN" // Delegated Admin
	            +" FROM AM_UserPasswordTable LEFT OUTER JOIN AM_UserGroupTable ON AM_UserGroupTable.USERNAME = " +
	            		"AM_UserPasswordTable.USERNAME WHERE UPPER(AM_UserPasswordTable.USERNAME) = ? AND " +
	            		"AM_UserPasswordTable.PASSWORD="+DBQueryUtil.MD5("?")+" ORDER BY AM_UserGroupTable.GROUPNAME";
	
				ps = AMConnectionPool.getConnection().prepareStatement(query);
				ps.setString(1, user_name.toUpperCase());
				// On MSSQL the password is bound as its platform-charset bytes. Every other
				// database gets it as a string for the MD5 expression in the query.
				if(DBQueryUtil.isMssql()){
					byte[] passwordAsBytes =password.getBytes();
					ps.setBytes(2, passwordAsBytes);
				}else{
					ps.setString(2, password);
				}
			}
			
			rs = ps.executeQuery();
			// Rows arrive sorted by GROUPNAME, and every row rewrites the buffer until an ADMIN or
			// ENTERPRISEADMIN row is reached. After that, adminCheck is false and later rows are
			// ignored. So the summary shows the admin row if there is one, otherwise the last row.
			// For example, groups DEMO and USER report USER, while ADMIN and OPERATOR report
			// ADMIN.
			boolean adminCheck = true;
			while(rs.next()){
				if (adminCheck){
					result.setLength(0);
					result.append("Authentication:Success;");
					if("ADMIN".equalsIgnoreCase(rs.getString("GROUPNAME")) || "ENTERPRISEADMIN".equalsIgnoreCase(rs.getString("GROUPNAME"))){
						adminCheck = false;
						// An admin row also records isDelegated, which is true when
						// RESTRICTEDADMIN is 0 and false for any other value. Non-admin rows omit
						// the key.
						result.append("isAdmin:true;");
						//Delegated Admin
						result.append("isDelegated:"+(rs.getInt("RESTRICTEDADMIN") == 0 ? "true;" : "false;"));
					}else{
						result.append("isAdmin:false;");
					}
					result.append("UserID:"+rs.getString("USERID").trim()+";");
					result.append("UserName:"+rs.getString("USERNAME").trim()+";");
					result.append("APIKey:"+rs.getString("APIKEY").trim()+";");
					// EMAILID, GROUPNAME and DESCRIPTION print "NA" when null or blank after
					// trimming. A user with no group row from the outer join therefore shows
					// "GroupName:NA" and isAdmin:false.
					result.append("EmailID:"+((rs.getString("EMAILID") != null && rs.getString("EMAILID").trim().length() > 0) ? rs.getString("EMAILID").trim() : "NA")+";");
					result.append("GroupName:"+((rs.getString("GROUPNAME") != null && rs.getString("GROUPNAME").trim().length() > 0) ? rs.getString("GROUPNAME").trim() : "NA")+";");
					result.append("Description:"+((rs.getString("DESCRIPTION") != null && rs.getString("DESCRIPTION").trim().length() > 0) ? rs.getString("DESCRIPTION").trim() : "NA")+";");	
				}
			}
			
			// An empty buffer means no row matched, either from an unknown name or, in the
			// password path, a wrong password.
			if(result.length() == 0){
				result.append("Authentication:Failure;");
				result.append("No records found for the user:"+user_name);
			}
		}catch(Exception e){
			e.printStackTrace();
			// The failure text is appended after whatever the buffer already holds, so a failure
			// midway through a row can leave partial success fields before it.
			result.append("Authentication:Failure;");
			result.append("Exception while processing the request");
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
		return result.toString();
	}

    /**
     * Finds keys whose decoded value equals the argument in SQL, then compares again in Java with
     * String.equals, which is case-sensitive. It returns true only if some row matches exactly,
     * and false when there are no rows or on error.
     */
    public static boolean validateAPIKey(String apiKey) {
        String APIKey="";
        ResultSet rs = null;
        boolean validateKey = false;
        PreparedStatement ps = null;

        try{ 
            String query = "SELECT "+DBQueryUtil.decodeToString("APIKEY") + " AS APIKEY FROM AM_UserPasswordTable WHERE "+DBQueryUtil.decodeToString("APIKEY")+" = ?";
            ps = AMConnectionPool.getPreparedStatement(query);
            ps.setString(1, apiKey);
            rs = ps.executeQuery();

            while(rs.next()){
            	APIKey = rs.getString("APIKEY");
                if(APIKey.equals(apiKey)){
                    validateKey = true;
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
           AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }

        return validateKey;
    }   
    
    /**
     * Returns the decoded API key of the first user whose name matches ignoring case. It returns
     * null when there is no such user or the query fails.
     */
    public static String getAPIKeyForUser(String userName){
    	ResultSet rs = null;
    	String APIKey = null;
    	PreparedStatement ps = null;
    	
    	try{
    		String query = "SELECT "+DBQueryUtil.decodeToString("APIKEY") + " AS APIKEY FROM AM_UserPasswordTable WHERE UPPER(USERNAME) = ?";
    		ps = AMConnectionPool.getPreparedStatement(query);
    		ps.setString(1, userName.toUpperCase());
    		rs = ps.executeQuery();
    		if(rs.next()){
    			APIKey = rs.getString("APIKEY");
    		}
    	}catch(Exception e){
		e.printStackTrace();
	}finally{
		AMConnectionPool.closeResultSet(rs);
		AMConnectionPool.closePreparedStatement(ps);
	}
    	return APIKey;
    } 
    // Delegated Admin
    public static void auditForFirstLoginUserCreation(Properties userDetails){
    	// Builds a comma-joined list of audit message keys. It always starts with the first-login
    	// creation key, and AuditUtil.checkAndAppendAuditMessage adds the domain, user group and
    	// monitor-group keys depending on their values. A missing or non-numeric "userId" throws
    	// NumberFormatException before anything is written, which the catch logs, so no audit
    	// entry is added.
    	try {
			StringBuffer auditKey = new StringBuffer();
			auditKey.append("am.audit.UM.cufl,");
			long userId = Long.parseLong(userDetails.getProperty("userId"));
			String userName = userDetails.getProperty("userName");
			String role = userDetails.getProperty("role");
			String restrictedAdmin = userDetails.getProperty("restrictedAdmin");
			// A restrictedAdmin value of "0" replaces the role shown in the audit with the
			// delegated-administrator label. Any other value, including null, keeps the role
			// property as it is.
			if("0".equals(restrictedAdmin))
				role = "Delegated ADMINISTRATOR";
			// The property is read under the key "domianName" exactly as spelled, so callers must
			// store the domain under that key.
			String domainName = userDetails.getProperty("domianName");
			AuditUtil.checkAndAppendAuditMessage(domainName, auditKey, "am.audit.UM.cu2,");
			String userGroup = userDetails.getProperty("usergroup");
			AuditUtil.checkAndAppendAuditMessage(userGroup, auditKey, "am.audit.UM.cu3,");
			String monitorGroup = userDetails.getProperty("monitorGroup");
			AuditUtil.checkAndAppendAuditMessage(monitorGroup, auditKey, "am.audit.UM.cu4,");
			// The parameters keep a fixed order of name, role, domain, user group and monitor
			// group, whichever message keys were appended.
			String[] params = new String[]{userName,role,domainName,userGroup,monitorGroup};
			// Drops the trailing comma. For example, "am.audit.UM.cufl,am.audit.UM.cu3," becomes
			// "am.audit.UM.cufl,am.audit.UM.cu3".
			String auditMessage = auditKey.substring(0, auditKey.length()-1);
			AuditUtil auditUtil = new AuditUtil();
			auditUtil.addChangestoAudit(243, userId, auditMessage, params, System.currentTimeMillis());
		} catch (Exception e) {
			AMLog.debug("UserUtil :: auditForFirstLoginUserCreation() :: Exception occured while adding audit entry for User creation on"
			        + " First login  :: " + e.getMessage());
			e.printStackTrace();
		}
    }
    
    public static String getUserGroupNameForIds(String groupIds) {
        String toReturn = "";
        try {
            // The parsed array is discarded, so this call matters only if it throws. A throw skips
            // the query and leaves the empty string as the result.
            AMSecurityUtil.parseLongArray(groupIds);
            // The id list is spliced into the IN clause as given, for example "1,4,7", after the
            // parse above accepted it.
            String userGroupQuery = "SELECT GROUPNAME FROM AM_USERGROUP_CONFIG WHERE GROUPID IN ("+groupIds+")";
            toReturn = DBQueryUtil.getStringResponseForQuery(userGroupQuery);
        } catch (Exception e) {
            AMLog.debug("UserUtil :: getUserGroupNameForIds() :: Exception occured while getting user group name for  :: "+groupIds);
            e.printStackTrace();
        }
        return toReturn;
    }
    
    public static String getUserNameForIds(String userIds) {
        String toReturn = "";
        try {
            // As with group ids, a throwing parse skips the query and "" is returned.
            AMSecurityUtil.parseLongArray(userIds);
            String userQuery = "SELECT USERNAME FROM AM_UserPasswordTable WHERE USERID IN ("+userIds+")";
            toReturn = DBQueryUtil.getStringResponseForQuery(userQuery);
        } catch (Exception e) {
            AMLog.debug("UserUtil :: getUserNameForIds() :: Exception occured while getting user name for  :: "+userIds);
            e.printStackTrace();
        }
        return toReturn;
    }
    
    public static String getUserGroupNameForUserId(String userId) {
        String toReturn = "";
        try {
            // The single id is parsed first, and a throw skips the query. The id is then
            // concatenated into the WHERE clause as given.
            AMSecurityUtil.parseLong(userId);
            String userGroupQuery = "SELECT UGC.GROUPNAME FROM AM_USERGROUP_CONFIG UGC INNER JOIN AM_USERGROUP_OWNERS UGO ON UGC.GROUPID = UGO.GROUPID WHERE UGO.USERID="+userId;
            toReturn = DBQueryUtil.getStringResponseForQuery(userGroupQuery);
        } catch (Exception e) {
            AMLog.debug("UserUtil :: getUserGroupNameForUserId() :: Exception occured while getting user group name for  user Id:: "+userId);
            e.printStackTrace();
        }
        return toReturn;
    }
    
    public static String getDomainNameForIds(String domainIds) {
        String toReturn = "";
        try {
            // A throwing parse skips the domain lookup and returns the empty string.
            AMSecurityUtil.parseLongArray(domainIds);
            String userQuery = "SELECT DOMAINNAME FROM AM_DOMAINCONTROLLERS WHERE ID IN ("+domainIds+")";
            toReturn = DBQueryUtil.getStringResponseForQuery(userQuery);
        } catch (Exception e) {
            AMLog.debug("UserUtil :: getDomainNameForIds() :: Exception occured while getting domain name for  :: "+domainIds);
            e.printStackTrace();
        }
        return toReturn;
    }
    
    /**
     * Builds the canonical working directory plus users/<userName>/ with a trailing separator, for
     * example "/opt/app/users/bob/" on Unix. If resolving the canonical path throws, the bare user
     * name is returned instead of a path.
     */
    public static String getUserDirectoryForUserName(String userName) {
        String toReturn = userName;
        try {
            toReturn = new File(".").getCanonicalPath() + File.separator + "users" + File.separator + userName + File.separator;
        } catch (Exception e) {
            AMLog.debug("UserUtil :: getUserDirectoryForUserName() :: Exception occured while User Name Path for  :: "+userName);
            e.printStackTrace();
        }
        return toReturn;
    }
    
    /**
     * Returns true only when all of the following hold: this is not a plugin build, it is not a
     * managed server with SSO on, the name is "admin" ignoring case, the
     * restrictDefaultCredentials setting is true, the local host name lacks the fixed domain
     * fragment, and the ADMIN row still holds the hash of the default password. The result starts
     * as true, so an exception, for example from the host-name lookup, returns true.
     */
    public static Boolean isDefaultCredentials(String userName) {
        Boolean toReturn = true;
        ResultSet rs = null;
        try {
            String domainName = InetAddress.getLocalHost().getCanonicalHostName();
            // Any one of these conditions ends the check early with false, without querying the
            // password table.
            if(PluginUtil.isPlugin() || (EnterpriseUtil.isManagedServer() && Constants.isSsoEnabled()) || !"admin".equalsIgnoreCase(userName) || !DBUtil.getGlobalConfigValueasBoolean("restrictDefaultCredentials")) {
                toReturn = false;
            } else if(domainName!= null && domainName.toLowerCase().contains("vendor-intranet.example")){
				toReturn = false;	
			}else{
                StringBuffer query = new StringBuffer();
                // The stored hash is compared with the MD5 of the literal default password,
                // computed in SQL by DBQueryUtil.MD5. If no row matches, the password has been
                // changed and the result is false.
                query.append("SELECT USERNAME FROM AM_UserPasswordTable WHERE UPPER(USERNAME) = 'ADMIN' AND PASSWORD = ");
                query.append(DBQueryUtil.MD5("admin").trim());
                rs = AMConnectionPool.executeQueryStmt(query.toString());
                if(!rs.next()){
                	toReturn = false;
                }
            }
        } catch (Exception e) {
            AMLog.debug("UserUtil :: isDefaultCredentials() :: Exception occured while checking the default credentails for admin user Error Message  :: "+e.getMessage());
            e.printStackTrace();
        } finally {
			AMConnectionPool.closeResultSet(rs);
		}
        return toReturn; 
    }
    
    /**
     * Returns the GROUPID of the exactly named user group as a decimal string. It returns null
     * when no group has that name or on error.
     */
    public static String getIdForUserGroupName(String userGroupName) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        String toReturn = null;
        try {
            ps = AMConnectionPool.getPreparedStatement("select GROUPID from AM_USERGROUP_CONFIG where GROUPNAME =?");
            ps.setString(1, userGroupName);
            rs = ps.executeQuery();
            if(rs.next()){
            	toReturn = String.valueOf(rs.getLong("GROUPID"));
            }
    	}catch(Exception e){
	    	AMLog.debug("UserUtil :: getIdForUserGroupName() :: Exception occured while getting User Group Id for "+userGroupName+" :: Error Message :: "+e.getMessage());
	    	e.printStackTrace();
    	}finally{
    		AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
    	}
        return toReturn;
    }
    
    /**
     * Returns the USERID for an exact name match as a string, never for 'systemadmin_enterprise'.
     * It returns null when no such user exists or on error.
     */
    public static String getIdForUserName(String userName) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        String toReturn = null;
        try {
            ps = AMConnectionPool.getPreparedStatement("select USERID from AM_UserPasswordTable where USERNAME NOT IN ('systemadmin_enterprise') and USERNAME=?");
            ps.setString(1, userName);
            rs = ps.executeQuery();
            if(rs.next()){
            	toReturn = String.valueOf(rs.getLong("USERID"));
            }
    	}catch(Exception e){
	    	AMLog.debug("UserUtil :: getIdForUserName() :: Exception occured while getting User Id for "+userName+" :: Error Message :: "+e.getMessage());
	    	e.printStackTrace();
    	}finally{
    		AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
    	}
        return toReturn;
    }
    
    public static Boolean isValidUserName(String userName) {
    	// The one-argument form treats the call as not coming from AAM, so only null names and
    	// plugin builds skip validation.
    	return isValidUserName(userName, false);
    }
    
    public static Boolean isValidUserName(String userName, Boolean isAPICallFromAAM) {
        Boolean toReturn = false;
        try {
            boolean isPlugin= PluginUtil.isPlugin();
            // Validation is skipped, and true returned, for a null name, on plugin builds, or when
            // the call is flagged as coming from AAM. Only the remaining cases reach
            // AMSecurityUtil.isValidName.
            if(userName == null || isPlugin || isAPICallFromAAM) {                
                toReturn = true;
                AMLog.debug("UserUtil :: isValidUserName() :: UserName validation is skipped for :: "+userName+" :: Plugin Build :: "+isPlugin+" :: isAPICallFromAAM :: "+isAPICallFromAAM);
            } else {
                toReturn = AMSecurityUtil.isValidName(userName);
                if(!toReturn) {
                    AMLog.debug("UserUtil :: isValidUserName() :: UserName :: "+userName+" is invalid.");
                }
            }
        } catch (Exception e) {
            AMLog.debug("UserUtil :: isValidUserName() :: Exception occured while validating the UserName :: "+userName+" :: Error Message  :: "+e.getMessage());
            e.printStackTrace();
        }
        return toReturn;
    }
    
    /**
     * Returns a three-valued result: TRUE when the user-resource pair has a row, FALSE when it
     * does not, and null when the query throws. Callers that unbox the result must handle null.
     */
    public static Boolean isResourceAssociated(long userId, long resourceId){
    	ResultSet rs = null;
    	PreparedStatement ps = null;
    	try{
    		 ps = AMConnectionPool.getPreparedStatement("select RESOURCEID from AM_USERRESOURCESTABLE where USERID=? and RESOURCEID=?");
    		 ps.setLong(1, userId);
    		 ps.setLong(2, resourceId);
    		 rs = ps.executeQuery();
    		 if(rs.next()){
    			 return Boolean.TRUE;
    		 }
    		 return Boolean.FALSE;
    	}catch(Exception e){
    		AMLog.debug("[UserUtil][method=isResourceAssociated] Error occured. Resourceid="+resourceId+" userId"+userId);
    		e.printStackTrace();
    	}finally{
    		AMConnectionPool.closeResultSet(rs);
    		AMConnectionPool.closePreparedStatement(ps);
    	}
    	
    	return null;
    }

	public static void syncUserAccPolicyConfigToMAS() {
		// A null server id makes the sync target every managed server ("all").
		syncUserAccPolicyConfigToMAS(null);
	}
	
	/**
	 * Reads the stored values of the account-policy settings and queues them as a POST to the
	 * global-config update endpoint through MASSyncUtil. The parameter names match the request
	 * parameters that updateAccPolicy reads, so a managed server can apply them the same way.
	 * Failures are only logged, with no stack trace and nothing returned.
	 */
	public static void syncUserAccPolicyConfigToMAS(String serverId) {
	
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("accLockout", DBUtil.getGlobalConfigValue("am.admin.usermgmt.accountlockout.enabled"));
			params.put("accLockoutTimeout", DBUtil.getGlobalConfigValue("am.admin.usermgmt.accountlockout.timeout"));
			params.put("accLockOutCount", DBUtil.getGlobalConfigValue("am.admin.usermgmt.accountlockout.count"));
			params.put("singleSession", DBUtil.getGlobalConfigValue("am.admin.usermgmt.singleusersession.enabled"));
			params.put("pwdPolicy", DBUtil.getGlobalConfigValue("am.admin.usermgmt.pwdpolicy.enabled"));
			params.put("accForceUpdatePassword", DBUtil.getGlobalConfigValue("am.admin.usermgmt.forceUpdatePwd.enabled"));
			params.put("pwdExpiry", DBUtil.getGlobalConfigValue("am.admin.usermgmt.pwdExpiry.enabled"));
			params.put("pwdExpiryDays", DBUtil.getGlobalConfigValue("am.admin.usermgmt.pwdExpiry.Days"));
			// User Operation Restriction
			params.put("userOperationRestriction", DBUtil.getGlobalConfigValue("am.admin.usermgmt.userOperationRestriction.enabled"));
			// User Operation Restriction End
			//Add/Edit User based on Business Hours
			params.put("businessHours", DBUtil.getGlobalConfigValue("am.admin.usermgmt.businessHours.enabled"));
			//Add/Edit User based on Business Hours End
			params.put("tabname", "AccPolicytab");
			// These two markers travel with the settings so the receiving update endpoint can tell
			// where the values came from.
			params.put("apicallfrom", "admin");
			if (serverId == null) {
				MASSyncUtil.addTasktoSync(params, "/AppManager/xml/globalconfig/update", "all", "POST", 9, 2);
			} else {
				MASSyncUtil.addTasktoSync(params, "/AppManager/xml/globalconfig/update", serverId, "POST", 9, 2);
			}

		} catch (Exception e) {
			AMLog.debug("UserConfigurationUtil :: syncUserAccPolicyConfigToMAS() :: Exception occured while sync account policy  :: " + e.getMessage());
		}
	}
	 /**
	  * Saves account-policy settings from request parameters. Outside plugin builds the caller
	  * must be a super admin, except 'systemadmin_enterprise' on an SSO-enabled managed server.
	  * Each value is written to the database, then mirrored into the servlet-context
	  * "globalconfig" table, and then the lockout and single-session flags are set on
	  * UserSessionHandler. It returns false on denial or any exception. Writes made before an
	  * exception stay in place.
	  */
	 public static boolean updateAccPolicy(HttpServletRequest request, HttpServletResponse response) {
	 	try {
	 		// Outside plugin builds, only the super admin may update login security settings.
	 		if (PluginUtil.isPlugin() == false) {
	 			// Calls without a container login, such as API calls, have no remote user, so the
	 			// user is found from the "apikey" parameter instead.
	 			String userName = request.getRemoteUser();
	 			if (userName == null) {
	 				userName = UserUtil.getUserNameForAPIKey(request.getParameter("apikey"));
	 			}
	 			if (!DBUtil.isSuperAdmin(userName)){
	 				// The SSO exception needs all three conditions: a managed server, the
	 				// "am.sso.enabled" setting true, and the exact name 'systemadmin_enterprise'.
	 				if((EnterpriseUtil.isManagedServer() == true && DBUtil.getGlobalConfigValueasBoolean("am.sso.enabled") == true) && ("systemadmin_enterprise".equals(userName))) {
	 					//skip admin validation
	 				} else {
	 					return false;
	 				}
	 			}
	 		}

            String accLockout = request.getParameter("accLockout");
            String singleSession = request.getParameter("singleSession");
            String pwdPolicy = request.getParameter("pwdPolicy");
            String accLockoutTimeout = request.getParameter("accLockoutTimeout");
            String accLockOutCount = request.getParameter("accLockOutCount");
            String accForceUpdatePassword = request.getParameter("accForceUpdatePassword");
            String pwdExpiry = request.getParameter("pwdExpiry");
            String pwdExpiryDays = request.getParameter("pwdExpiryDays");
            // User Operation Restriction
            String userOperationRestriction=request.getParameter("userOperationRestriction");
            // User Operation Restriction End
            //Add/Edit User based on Business Hours Start
            String businessHours = request.getParameter("businessHours");
            //Add/Edit User based on Business Hours End

            // password policy, force update password, pwd expiry and user operation restriction are not allowed in plugin build.
            if((PluginUtil.isPlugin() == true) && ("true".equalsIgnoreCase(pwdPolicy) || "true".equals(accForceUpdatePassword) || "true".equals(pwdExpiry) || "true".equals(userOperationRestriction))){
            	return false;
            }
            

            // A parameter missing from the request is written as null, so every setting in this
            // block is overwritten on each call, not only the ones sent.
            DBUtil.updateGlobalConfigValue("am.admin.usermgmt.accountlockout.enabled",accLockout);
    		DBUtil.updateGlobalConfigValue("am.admin.usermgmt.singleusersession.enabled",singleSession);
    		DBUtil.updateGlobalConfigValue("am.admin.usermgmt.pwdpolicy.enabled",pwdPolicy);
    		DBUtil.updateGlobalConfigValue("am.admin.usermgmt.accountlockout.timeout",accLockoutTimeout);
    		DBUtil.updateGlobalConfigValue("am.admin.usermgmt.accountlockout.count",accLockOutCount);
    		DBUtil.updateGlobalConfigValue("am.admin.usermgmt.forceUpdatePwd.enabled",accForceUpdatePassword);
    		DBUtil.updateGlobalConfigValue("am.admin.usermgmt.pwdExpiry.enabled",pwdExpiry);
    		//User Operation Restriction
    		DBUtil.updateGlobalConfigValue("am.admin.usermgmt.userOperationRestriction.enabled",userOperationRestriction);
    		//User Operation Restriction End
    		DBUtil.updateGlobalConfigValue("am.admin.usermgmt.businessHours.enabled",businessHours);
            // The servlet-context copy uses short keys, and the force-update flag is stored as
            // "forceUpdatePassword", not the request name "accForceUpdatePassword". Readers of
            // "globalconfig" must use these keys.
            Hashtable hash = (Hashtable)request.getSession().getServletContext().getAttribute("globalconfig");
            hash.put("accLockout",accLockout);
            hash.put("accLockoutTimeout",accLockoutTimeout);
            hash.put("accLockOutCount",accLockOutCount);
            hash.put("singleSession",singleSession);
            hash.put("pwdPolicy",pwdPolicy);
            hash.put("forceUpdatePassword",accForceUpdatePassword);
            hash.put("pwdExpiry",pwdExpiry);
            //Add/Edit User based on Business Hours Start
            hash.put("businessHours",businessHours);
            //Add/Edit User based on Business Hours End
    		hash.put("userOperationRestriction",userOperationRestriction);
            // Expiry days are saved only when pwdExpiry is "true" and the days parse to a positive
            // integer. For example, "30" is saved, while "0" keeps the old value. A non-numeric
            // value throws here after all other settings were saved, so the method returns false.
            if ("true".equals(pwdExpiry) && pwdExpiryDays != null && Integer.parseInt(pwdExpiryDays) > 0) {
	    		DBUtil.updateGlobalConfigValue("am.admin.usermgmt.pwdExpiry.Days",pwdExpiryDays);
                hash.put("pwdExpiryDays",pwdExpiryDays);
            }
	    	// Boolean.parseBoolean turns a missing or non-"true" value into false, so these flags
	    	// switch off when their parameter is absent.
	    	UserSessionHandler.accLockoutStatus = Boolean.parseBoolean(accLockout);
	    	UserSessionHandler.singleUserStatus = Boolean.parseBoolean(singleSession);
	    	return true;
	 	} catch(Exception e) {
	 		AMLog.debug("UserConfigurationUtil :: syncUserAccPolicyConfigToMAS() :: Exception occured while sync account policy  :: "+e.getMessage());
	 	}
	 	return false;
	 }
	 
	 /**
	  * Returns the stored e-mail for an exact name match. It returns null when the user is not
	  * found, the column is null, or the query fails.
	  */
	 public static String getUserMailId(String userName) {
			String toReturn = null;
			ResultSet rs = null;
			PreparedStatement ps = null;
			try {
				String query = "SELECT EMAILID FROM AM_UserPasswordTable WHERE USERNAME=?";
				ps = AMConnectionPool.getPreparedStatement(query);
				ps.setString(1, userName);
				rs = AMConnectionPool.executeQuery(ps);
				if (rs.next()) {
					toReturn = rs.getString("EMAILID");
				}
			} catch (Exception e) {
	    	    AMLog.debug("UserUtil :: getUserMailId() :: Exception occured while getting user Mail Id. Error Message: " + e.getMessage());
				e.printStackTrace();
			} finally {
				AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
			}
			return toReturn;
		}
	 
	 public static String getUserNameForToken(String resetPasswordToken) {
			String userName = null;
			
			// The token must be present in userTokenDetails, as validateResetToken checks, before
			// this lookup is used.
			Properties userDetails = userTokenDetails.get(resetPasswordToken);
			userName= userDetails.getProperty("userName");
			
			return userName;
	 }
	 
	 /**
	  * Synchronized on the class, like getResetPasswordLink, which calls this method while already
	  * holding the same lock. It removes the user's token from both maps so no orphaned token
	  * stays valid.
	  */
	 public static synchronized void removeUserToken(String userName) {
	        try {
	            if(userTokenMapping.containsKey(userName)) {
	                String resetPasswordToken = userTokenMapping.get(userName);
	                if(userTokenDetails.containsKey(resetPasswordToken)) {
	                    userTokenDetails.remove(resetPasswordToken);
	                }
	                userTokenMapping.remove(userName);
	            }
	        } catch (Exception ex) {
	            AMLog.debug("UserUtil :: removeUserToken() :: Exception occured while removing the reset password for the user. Error Message: " + ex.getMessage());
	            ex.printStackTrace();
	        }
	    }
	 
	 /**
	  * Sends a reset-password link to the user's address. If that address is null or empty, it
	  * sends to the admin address and uses a different audit message key. The link comes from
	  * getResetPasswordLink, and the subject and body are resource-bundle texts filled with the
	  * user name, product name, server URL and link. After sending, an audit entry with user id 0
	  * is added. Any failure is logged and nothing is thrown.
	  */
	 public static void sendResetPasswordMail(String userName, String userMailId) {
	        try {
	            String smtpMailId = Constants.EMAIL_ADDRESS;
	            String toMailId = userMailId;
	            String auditMessage = "am.webclient.reset.password.user.mailid.resetlink.audit";
	            if(userMailId == null || "".equals(userMailId)) {
	                toMailId = Constants.ADMIN_EMAIL_ADDRESS;
	                auditMessage = "am.webclient.reset.password.admin.mailid.resetlink.audit";
	            }
	            String productURL = GenURLForHTML.getServerUrl();
	            String resetPasswordURL = getResetPasswordLink(userName, productURL);
	            String mailSubject = FormatUtil.getString("am.webclient.reset.password.mail.subject.text", new String[]{OEMUtil.getOEMString("product.name")});
	            String mailContent = FormatUtil.getString("am.webclient.reset.password.mail.content.text", new String[]{userName, OEMUtil.getOEMString("product.name"), productURL, resetPasswordURL});
	            SmtpEMailer mailer = null;
	            // The recipient is passed as both the second and third constructor arguments.
	            mailer = new SmtpEMailer(smtpMailId, toMailId, toMailId, mailSubject);
	            mailer.sendMessage("", null, true, mailContent, 0, null);
	            AuditUtil auditUtil = new AuditUtil();
	            auditUtil.addChangestoAudit(243, 0l, auditMessage, new String[]{userName}, System.currentTimeMillis());
	        } catch(Exception e) {
	            AMLog.debug("UserUtil :: sendResetPasswordMail() :: Exception occured while sending the reset password. Error Message: " + e.getMessage());
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * Returns the server URL plus the validation path and a token, creating a new token or
	     * reusing the user's current one. Token lifetime is the configured number of minutes. It
	     * falls back to 15 when the setting is missing, empty, not positive or not numeric. For
	     * example, with 15 minutes and now = T, the expiry is T + 900000 ms. The method is
	     * synchronized so the two maps are always updated together.
	     */
	    private static synchronized String getResetPasswordLink(String userName, String productURL) {
	        StringBuffer toReturn = new StringBuffer();
	        toReturn.append(productURL);
	        String resetToken = "0";
	        boolean newTokenRequired = true;
	        boolean isPasswordExpiryOnMultipleReq = DBUtil.getGlobalConfigValueasBoolean("am.admin.usermgmt.reset.password.token.expiry");
	        long expiryTimeLimit = 15l;
	        try {
	        	String expiryTimeValue = DBUtil.getGlobalConfigValue("am.admin.usermgmt.reset.password.token.expiry.time");
	            // Long.parseLong throws on a non-numeric value, and the catch then leaves
	            // expiryTimeLimit at its 15-minute default.
	            expiryTimeLimit = expiryTimeValue != null && !"".equals(expiryTimeValue) && (Long.parseLong(expiryTimeValue) > 0) ? Long.parseLong(expiryTimeValue) : 15l;
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
	        long currentTime = System.currentTimeMillis();
	        // When the multiple-request expiry setting is off and the user has a token that has
	        // not expired, that token is reused and the earlier link keeps working. When the
	        // setting is on, every request issues a fresh token, which replaces the old one.
	        if(!isPasswordExpiryOnMultipleReq && userTokenMapping.containsKey(userName)) {
	            resetToken = userTokenMapping.get(userName);
	            long expiryTime =Long.parseLong(userTokenDetails.get(resetToken).get("tokenExpiryTime").toString()); 
	            if(currentTime < expiryTime) {
	                newTokenRequired = false;
	            }
	        }
	        if(newTokenRequired) {
	            // Clears any older token for the user first so the old token no longer resolves in
	            // userTokenDetails.
	            removeUserToken(userName);
	            // The new token is a 32-character alphanumeric value from AMSecurityUtil. Its
	            // expiry is fixed here and is not extended when the token is reused.
	            resetToken = AMSecurityUtil.getAlphaNumericValue(32);
	            long expiryTime = currentTime + Duration.ofMinutes(expiryTimeLimit).toMillis();
	            userTokenMapping.put(userName, resetToken);
	            Properties userDetails = new Properties();
	            userDetails.put("userName", userName);
	            userDetails.put("tokenExpiryTime", String.valueOf(expiryTime));
	            userTokenDetails.put(resetToken, userDetails);
	        }
	        toReturn.append("/resetPassword.do?method=validateResetPasswordToken&reset_password_token=");
	        toReturn.append(resetToken);
	        return toReturn.toString();
	    }
	    
	    /**
	     * Sends the password-changed notice to the user's address, or to the admin address when
	     * that is null or empty. The admin address is always the third constructor argument.
	     * Unlike the reset mail, it adds no audit entry.
	     */
	    public static void sendSuccessMailForPasswordUpdate(String userName, String userMailId) {
	        try {
	            String smtpMailId = Constants.EMAIL_ADDRESS;
	            String productURL = GenURLForHTML.getServerUrl();
	            String toMailId = (userMailId != null && !"".equals(userMailId)) ? userMailId : Constants.ADMIN_EMAIL_ADDRESS;
	            String mailSubject = FormatUtil.getString("am.webclient.reset.password.success.mail.subject.text", new String[]{OEMUtil.getOEMString("product.name")});
	            String mailContent = FormatUtil.getString("am.webclient.reset.password.success.mail.content.text", new String[]{userName, OEMUtil.getOEMString("product.name"), productURL});
	            SmtpEMailer mailer = null;
	            mailer = new SmtpEMailer(smtpMailId, toMailId, Constants.ADMIN_EMAIL_ADDRESS, mailSubject);
	            mailer.sendMessage("", null, true, mailContent, 0, null);
	        } catch(Exception e) {
	            AMLog.debug("UserUtil :: sendResetPasswordMail() :: Exception occured while sending the reset password. Error Message: " + e.getMessage());
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * Returns a status string, checked in this order: "plugin", "SSO", "invalidToken" for an
	     * unknown token, "invalidUser" when DBUtil.getUserID returns "-1", "aduser" when the user
	     * maps to a domain, "tokenExpired", and otherwise "noerror". Because of this order, an
	     * expired token for a deleted user reports "invalidUser". Validation does not consume or
	     * remove the token.
	     */
	    public static String validateResetToken(String resetPasswordToken) {
	        String toReturn = "noerror";
	        if(PluginUtil.isPlugin()) {
	            toReturn = "plugin";
	        } else if(Constants.isSsoEnabled()) {
	            toReturn = "SSO";
	        } else if(userTokenDetails.containsKey(resetPasswordToken)) {
	            long currentTime = System.currentTimeMillis();
	            Properties userDetails = userTokenDetails.get(resetPasswordToken);
	            String userName = userDetails.getProperty("userName");
	            long expiryTime = Long.parseLong(userDetails.getProperty("tokenExpiryTime").toString());
	            if("-1".equals(DBUtil.getUserID(userName))) {
	                toReturn = "invalidUser";
	            } else if(ADAuthenticationUtil.getDomainIDforUser(userName) != -1) {
	                toReturn = "aduser";
	            } else if(currentTime > expiryTime) {
	                toReturn = "tokenExpired";
	            }
	        } else {
	            toReturn = "invalidToken";
	        }
	        AMLog.debug("UserUtil :: validateResetToken() :: Reset Password token is validated and the response message is " + toReturn);
	        return toReturn;
	    }
	    
	    /**
	     * To remove the existing session of user if the user's password is reset.
	     * 
	     * @param userName
	     */
	    public static void removeExistingSessionForUser(String userName) {
			// Finds the user's session set in UserSessionHandler.sessMap under the key
			// "<userId>_list". For each session it records logout details, then invalidates it,
			// and finally removes the map entry. A failure on one session is caught inside the
			// loop so the remaining sessions are still invalidated.
			try {
				Hashtable ht = UserSessionHandler.sessMap;
				String userId = DBUtil.getUserID(userName);
				if (ht != null && !ht.isEmpty() && userName != null) {
					Set<HashSet> sessions = (Set<HashSet>) ht.get(userId + "_list");
					if (sessions != null) {
						// Iterates while holding the set's own monitor, so other code that also
						// locks the set before changing it cannot change it during the loop.
						synchronized (sessions) {
							Iterator<HashSet> itr = sessions.iterator();
							while (itr.hasNext()) {
								try {
									HttpSession hs = (HttpSession) itr.next();
									if (hs != null) {
										UserSessionHandler.updateLogoutSessionDetails("am.webclient.reset.password.session.delete.user.msg", hs);
										hs.invalidate();
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
						// The entry is removed only after every session in it has been processed.
						ht.remove(userId + "_list");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				AMLog.debug("UserUtil :: removeExistingSessionForUser() :: Exception while retrieving session list");
			}
		}

	    // User Operation Restriction
	    public static boolean isUserOperationRestricted(String userName){
	    	// The result defaults to true, so an exception while reading settings leaves
	    	// operations restricted.
	    	boolean toReturn=true;
	    	try {
	    		boolean isPlugin=PluginUtil.isPlugin();
	    		boolean isSSOEnabledMASServer=(EnterpriseUtil.isManagedServer() && (Constants.isSsoEnabled() || DBUtil.getGlobalConfigValueasBoolean("am.sso.enabled")));
	    		boolean isUserOperationRestrictedForNormalAdmin=DBUtil.getGlobalConfigValueasBoolean("am.admin.usermgmt.userOperationRestriction.enabled");
    			// Restriction is off for plugin builds, for managed servers with SSO enabled by
    			// either the constant or the "am.sso.enabled" setting, and whenever the
    			// restriction setting is off.
    			if(isPlugin || isSSOEnabledMASServer || !isUserOperationRestrictedForNormalAdmin){
		    		toReturn=false;
		    		AMLog.debug("UserUtil :: isUserOperationRestricted() :: User Operation is not restricted. Plugin Build: "+isPlugin+" :: SSO Enabled MAS Server: "+isSSOEnabledMASServer+" :: isUserOperationRestrictedForNormalAdmin: "+isUserOperationRestrictedForNormalAdmin);
		    	}else if(isUserOperationRestrictedForNormalAdmin && userName!=null && DBUtil.isSuperAdmin(userName)){
		    		toReturn=false;
					AMLog.debug("UserUtil :: isUserOperationRestricted() :: User Operation Restriction is Disabled for Super Admin Account");
				}else{
					AMLog.debug("UserUtil :: isUserOperationRestricted() :: User Operation is Restricted");
				}
			}catch(Exception ex){
				AMLog.debug("UserUtil :: isUserOperationRestricted() :: Exception occured while checking user operation restriction  :: "+ex.getMessage());
				ex.getMessage();
			}
			return toReturn;
	    }
	    // User Operation Restriction End. 
	    
	    /**
	     * validatePassword - This method is used to validate the password
	     * @param userName - userName to validate the password
	     * @param password - password to be validate
	     * @param confirmPassword - confirm password to be validate
	     * @param oldPassword - old password to be validate
	     * @param method - specify the implementation of this method
	     * @param updateChk - used to check whether we have to update the details for the given user
	     * @return errType - to validate password
	     */
	    public static String validatePassword(String userName, String password, String confirmPassword, String oldPassword, String method, String updateChk) {
	            //Type of error
	            String errType = "noerror";
	            try {
	            	// An empty or null name is reported first, and no password check runs.
	            	if(userName == null || "".equals(userName)) {
	            		errType = "userNameempty";
	            	} else if (method != null && ("createUser".equals(method) || ("updateUser".equals(method) && updateChk != null && !"false".equals(updateChk)))) {
	                    errType = updatepwdCheck(userName,password,confirmPassword,oldPassword,method);
	                }
	            } catch (Exception ex) {
	                AMLog.debug("UserUtil :: validatePassword() :: Exception occurred while validating the given password for  "+userName+" user. Error Message: " + ex.getMessage());
	                ex.printStackTrace();
	            }
	            return errType;
	    }
	    
	    /**
	     * updatepwdCheck - This method is used to check the password
	     * @param userName - userName to validate the password
	     * @param password - password to be validate
	     * @param confirmPassword - confirm password to be validate
	     * @param oldpassword - old password to be validate
	     * @param method - specify the implementation of this method
	     * @return errType - to validate password
	     */
	    public static String updatepwdCheck(String userName, String password, String confirmPassword, String oldpassword, String method) {
	        // Checks in a fixed order and returns the first failure: "pwdempty",
	        // "confirmpwdempty", "pwdnotequal", "sameasoldpwd", "pwdlen", "sameasuser",
	        // "notRegEx", then "pwdinhistory". For example, password "abc" with matching
	        // confirmation and a different old password returns "pwdlen". A null oldpassword never
	        // equals a non-null password, so the old-password check then passes.
	        String errType = "noerror";
	        //Getting the instance for UserSessionHandler
	        UserSessionHandler ush = UserSessionHandler.getInstance();
	    	if (password != null && !"".equals(password)){
	            if (confirmPassword != null && !"".equals(confirmPassword)) {
	                if (!password.equals(confirmPassword)) {
	                	errType = "pwdnotequal";
	                	return errType;
	                }
	                if (password.equals(oldpassword)) {
	                    errType = "sameasoldpwd";
	                    return errType;
	                } else {
	                    int pwdLen = password.length();
	                    // The length must be between 8 and 255 characters inclusive: 8 and 255
	                    // pass, while 7 and 256 fail.
	                    if (!(pwdLen >= 8 && pwdLen <=255)) {
	                        errType = "pwdlen";
	                        return errType;
	                    }
	                    // UserSessionHandler reports a failing check as false, and each false maps
	                    // to its error code here.
	                    if (!(ush.checkUserNameAsPwd(userName, password))) {
	                    	errType = "sameasuser";
	                    	return errType;
	                    }
                    	if (!(ush.checkwithRegEx(userName, password))) {
	                    	errType = "notRegEx";
	                    	return errType;
	                    }
	                    // The history check applies only to updates with the password policy
	                    // enabled, because a new user has no history.
	                    if ("updateUser".equals(method) && ush.getPwdPolicyEnabledStatus() && !(ush.checkForPwdHistory(userName, password))) {
	                    	errType = "pwdinhistory";
	                    	return errType;
	                    }
	                }
	            } else {
	            	errType = "confirmpwdempty";
	            	return errType;
	            }
	        } else {
	        	errType = "pwdempty";
	        	return errType;
	        }
	    	return errType;
	    }
	    
	   /**
	    * Returns the name of the first user whose decoded API key equals the argument, as compared
	    * by the database. It returns null when none matches or on error, which updateAccPolicy
	    * then passes to its super-admin check.
	    */
	   public static String getUserNameForAPIKey(String apiKey){
	   	String userName = null;
	   	ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer query = new StringBuffer();
		try {
			query.append("SELECT USERNAME FROM AM_UserPasswordTable WHERE ");
			query.append(DBQueryUtil.decodeToString("APIKEY")).append(" = ?");
			ps = AMConnectionPool.getPreparedStatement(query.toString());
			ps.setString(1, apiKey);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				userName = rs.getString("USERNAME");
			}
		} catch (Exception e) {
			AMLog.debug("UserUtil :: getUserNameForAPIKey() :: Exception occured while fetching username for the given API Key  :: " + e.getMessage());
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return userName;   	
	   }
	   //Add/Edit User based on Business Hours Start
	    public static void insertUserBusinessHoursMapper(long userId, long businessHoursId, int businessHoursType) {
	        PreparedStatement ps = null;
	        try {
	            // Inserts one mapping row for a user. Nothing here checks for an existing row, so
	            // saveUserBusinessHoursDetails decides between insert and update.
	            ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_USER_BUSINESSHOURSMAPPER(USERID,BUSINESSHOURSID,BUSINESSHOURSTYPE) VALUES(?,?,?)");
	            ps.setLong(1, userId);
	            ps.setLong(2, businessHoursId);
	            ps.setInt(3, businessHoursType);
	            AMConnectionPool.executeUpdateStmt(ps);
	        } catch(Exception e) {
	            AMLog.debug("UserUtil :: insertUserBusinessHoursMapper :: Exception while inserting the Business Hours mapping for the User. ErrorMessage: "+e.getMessage());
	            e.printStackTrace();
	        } finally {
	            AMConnectionPool.closePreparedStatement(ps);
	        }
	    }
	    
	    /**
	     * Updates every mapping row for the user. It returns true whenever the statement runs
	     * without an exception, including when no row matched, so true does not prove that a
	     * mapping exists.
	     */
	    public static boolean updateUserBusinessHoursMapper(long userId, long businessHoursId, int businessHoursType) {
	        PreparedStatement ps = null;
	        boolean toRet = false;
	        try {
	            ps = AMConnectionPool.getPreparedStatement("UPDATE AM_USER_BUSINESSHOURSMAPPER SET BUSINESSHOURSID=?, BUSINESSHOURSTYPE=? WHERE USERID=?");
	            ps.setLong(1, businessHoursId);
	            ps.setInt(2, businessHoursType);
	            ps.setLong(3, userId);
	            AMConnectionPool.executeUpdateStmt(ps);
	            toRet = true;
	        } catch(Exception e) {
	            AMLog.debug("UserUtil :: updateUserBusinessHoursMapper :: Exception while updating the Business Hours mapping for the User. ErrorMessage: "+e.getMessage());
	            e.printStackTrace();
	        } finally {
	            AMConnectionPool.closePreparedStatement(ps);
	        }
	        return toRet;
	    }
	    
	    public static void deleteUserBusinessHoursMapping(long userId) {
	        PreparedStatement ps = null;
	        try {
	            // Removes every business-hours mapping for one user.
	            ps = AMConnectionPool.getPreparedStatement("DELETE FROM AM_USER_BUSINESSHOURSMAPPER WHERE USERID=?");
	            ps.setLong(1, userId);
	            AMConnectionPool.executeUpdateStmt(ps);
	        } catch(Exception e) {
	            AMLog.debug("UserUtil :: deleteUserBusinessHoursMapping :: Exception while deleting the Business Hours mapping for the User. ErrorMessage: "+e.getMessage());
	            e.printStackTrace();
	        } finally {
	            AMConnectionPool.closePreparedStatement(ps);
	        }
	    }
	    
	    public static void removeUserBusinessHoursMapping(long businessHourId) {
	        PreparedStatement ps = null;
	        try {
	            // Removes this business-hours id from every user it is mapped to.
	            ps = AMConnectionPool.getPreparedStatement("DELETE FROM AM_USER_BUSINESSHOURSMAPPER WHERE BUSINESSHOURSID=?");
	            ps.setLong(1, businessHourId);
	            AMConnectionPool.executeUpdateStmt(ps);
	        } catch(Exception e) {
	            AMLog.debug("UserUtil :: removeUserBusinessHoursMapping :: Exception while removing the Business Hours mapping for the User during the business hour deletion. ErrorMessage: "+e.getMessage());
	            e.printStackTrace();
	        } finally {
	            AMConnectionPool.closePreparedStatement(ps);
	        }
	    }
	    
	    /**
	     * Always returns "businessHourAssociatedToUser" as "true" or "false", because it is set in
	     * finally even when the query fails. "selectedBusinessHourID" and "businessType" are
	     * present only when a row exists, taken from the first row.
	     */
	    public static Properties getUserAssociatedBusinessDetails(long userId) {
	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        Properties prop = new Properties();
	        boolean businessHourAssociatedToUser = false;
	        try {
	            ps = AMConnectionPool.getPreparedStatement("SELECT BUSINESSHOURSID, BUSINESSHOURSTYPE FROM AM_USER_BUSINESSHOURSMAPPER WHERE USERID=?");
	            ps.setLong(1, userId);
	            rs = AMConnectionPool.executeQuery(ps);
	            if(rs.next()) {
	                businessHourAssociatedToUser = true;
	                prop.setProperty("selectedBusinessHourID", rs.getString("BUSINESSHOURSID"));
	                prop.setProperty("businessType", rs.getString("BUSINESSHOURSTYPE"));
	            }
	        } catch(Exception e) {
	            AMLog.debug("UserUtil :: getUserAssociatedBusinessDetails :: Exception while getting the Business Hours mapping for the User. ErrorMessage: "+e.getMessage());
	            e.printStackTrace();
	        } finally{
	            prop.setProperty("businessHourAssociatedToUser", String.valueOf(businessHourAssociatedToUser));
	            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
	        }
	        return prop;
	    }
	    
	    public static void saveUserBusinessHoursDetails(Long userId, String isBusinessHourAssociatedToUser, String actualBussinessID, String selectedBusinessHourID, String businessType) {
	        // Any non-null flag, even "false", means the user should keep a mapping. A non-empty
	        // actualBussinessID means a mapping already exists, so it is updated; otherwise a new
	        // one is inserted. For example, flag "on" with actual "" inserts, while flag null with
	        // actual "3" deletes.
	        if(isBusinessHourAssociatedToUser != null) {
	            // selectedBusinessHourID must parse as a long whenever the flag is set. A null or
	            // non-numeric value throws NumberFormatException to the caller, because this
	            // method catches nothing.
	            Long businessID = Long.parseLong(selectedBusinessHourID);
	            // A missing type defaults to 1.
	            int executeDuringBH = businessType != null ? Integer.parseInt(businessType) : 1;
	            if(actualBussinessID != null && !"".equals(actualBussinessID)) {
	                updateUserBusinessHoursMapper(userId, businessID, executeDuringBH);
	            } else {
	                insertUserBusinessHoursMapper(userId, businessID, executeDuringBH);
	            }
	        } else {
	            if(actualBussinessID != null && !"".equals(actualBussinessID)) {
	            	deleteUserBusinessHoursMapping(userId);
	            }
	        }
	    }
	    public static void addUserToBusinessHoursCache(String userName){
	    	// The contains check keeps each name once, so repeated adds do not grow the list.
	    	if(!businessHourUsers.contains(userName)){
	    		businessHourUsers.add(userName);
	    	}
	    }
	    
	    public static boolean isUserHasBusinessHours(String userName){
	    	return businessHourUsers.contains(userName);
	    }
	    
	    public static void removeUserFromBusinessHoursCache(String userName){
	    	// Removes the first matching entry, which is the only one because adds skip
	    	// duplicates.
	    	businessHourUsers.remove(userName);
	    }
	  //Add/Edit User based on Business Hours End
	    
	    public static Boolean isValidUserId(long userId) {
	        ResultSet rs = null;
	        PreparedStatement ps = null;
	        boolean isValidUser = false;
	        try {
	            // The join with AM_UserGroupTable means a user with no group row is reported
	            // invalid, even though the user row exists.
	            ps = AMConnectionPool.getPreparedStatement("SELECT DISTINCT(USERID) FROM AM_UserPasswordTable UPT, AM_UserGroupTable UGT where UPT.USERNAME=UGT.USERNAME and UPT.USERID=?");
	            ps.setLong(1, userId);
	            rs = AMConnectionPool.executeQuery(ps);
	            if (rs.next()) {
	            	isValidUser=true;
	            }
	        } catch (Exception e) {
	            AMLog.debug("UserUtil :: isValidUserId() :: Exception while checking whther the user id: "+userId+" is valid user. ErrorMessage: "+e.getMessage());
	            e.printStackTrace();
	        } finally {
	            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
	        }
	        return isValidUser;    
	    }
}
