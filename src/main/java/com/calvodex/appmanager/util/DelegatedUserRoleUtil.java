/*
 * Keeps track of which user or user group owns each configuration item (thresholds, actions,
 * credentials and so on) in AM_CONFIGTOUSER_MAPPING, and answers which configuration IDs and
 * monitored resources a logged-in user may see. A request is first resolved to a numeric user ID
 * through the remote user name or an API key, and that ID then drives the ownership and visibility
 * queries. Users returned by getNonDelegtedAdminIDs are handled separately throughout: they see
 * every configuration of a type and count as owners of all of them. Writes use delete-then-insert,
 * with relationship IDs taken as one above the current maximum.
 */
package com.calvodex.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class DelegatedUserRoleUtil {
	/**
	 * Values stored in the CONFIGTYPE column; every query and write below filters or tags rows by
	 * one of these numbers.
	 */
	public static final int THRESHOLD_CONFIG = 1;
	public static final int ACTIONS_CONFIG = 2;
	public static final int ANOMALY_CONFIG = 3;
	public static final int CREDENTIALS_CONFIG = 4;
	public static final int DOWNTIME_SCHEDULER_CONFIG = 5;
	public static final int SCHEDULED_REPORT_CONFIG = 6;
	public static final int ALARM_ESCALATION_CONFIG = 7;	
	public static final int PROCESS_TEMPLATE_CONFIG = 8;
	public static final int EVENTLOG_RULES_CONFIG = 9;
	
	public static final String CONFIGTOUSERMAPPINGTABLE = "AM_CONFIGTOUSER_MAPPING";
	
	
	/**
	 * Mutable static switch read by getConfigIDsOwnedByUserGroup; when false, only the single
	 * user's rows are returned instead of the group's.
	 */
	public static boolean isShowUserGroupConfigs = true;//If set to false, shows only user created configs
	/**
	 * Default passed by the two-argument getConfigIDsWithViewPerm, so changing it changes what
	 * that overload shows.
	 */
	public static boolean showConfigsByDefaultADMIN=true;
	
	/**
	 * Two placeholders, type then user ID, in the order getConfigIDsOwned binds them.
	 */
	private static String configIDsOwnedByUserQuery = "select CONFIGID from AM_CONFIGTOUSER_MAPPING where CONFIGTYPE=? and USERID=?";
	
	/**
	 * Only one placeholder; getConfigIDsOwned is called with -10 for this query so that it binds
	 * just the type.
	 */
	private static String configIDsOwnedByDefaultAdminQuery = "select CONFIGID from AM_CONFIGTOUSER_MAPPING where CONFIGTYPE=?";
	
	/**
	 * Placeholder order config ID, user ID, type matches the bindings in isOwnedByDelegated.
	 */
	private static String selectQueryForConfsOwnedUser = "select CONFIGID from AM_CONFIGTOUSER_MAPPING where "
			+ " CONFIGID=? and  USERID=? and CONFIGTYPE=?";
	
	private static String selectQueryForConfsOwnedUG = "select CONFIGID from AM_CONFIGTOUSER_MAPPING where "
					+ " CONFIGID=? and  USERGROUPID=? and CONFIGTYPE=?";

	/**
	 * Five placeholders bound in order by addEntryToConfigUserTable, with the relationship ID
	 * first.
	 */
	private static String insertQueryToConfigUserTable = "insert into AM_CONFIGTOUSER_MAPPING "
			+ "(RELATIONSHIPID,CONFIGID, USERID, USERGROUPID, CONFIGTYPE) values (?,?,?,?,?)";

	/**
	 * Builds a new vector on each call holding only types 1 to 5; scheduled report, escalation,
	 * process template and event log types are not in it.
	 */
	public static Vector getConfigTypesToSynch() {
		Vector configTypesToSynch = new Vector();
		configTypesToSynch.add(Integer.valueOf(THRESHOLD_CONFIG));
		configTypesToSynch.add(Integer.valueOf(ACTIONS_CONFIG));
		configTypesToSynch.add(Integer.valueOf(ANOMALY_CONFIG));
		configTypesToSynch.add(Integer.valueOf(CREDENTIALS_CONFIG));
		configTypesToSynch.add(Integer.valueOf(DOWNTIME_SCHEDULER_CONFIG));
		return configTypesToSynch;
	}
	
	/**
	 * Returns -1 when there is neither a remote user nor an API key, when the key yields no
	 * details or no USERID, or when parsing fails, so callers must treat values of 0 or less as
	 * "no user".
	 */
	public static int getLoginUserid(HttpServletRequest request) {
		int userID=-1;
		if(request.getRemoteUser()!=null) {			
			userID=getUserId(request.getRemoteUser());	
		}			
		else if(request.getParameter("apikey")!=null) {//API Case
			try {
				Hashtable<String, String> userDetails = Constants.getUserDetailsForAPIKey(request.getParameter("apikey"));
				if(userDetails!=null) {
					userID= userDetails.get("USERID")!=null ? Integer.parseInt(userDetails.get("USERID")) : -1;
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return userID;
	}
		       
	/**
	 * Any lookup or parse failure, such as a name not found in the database, is swallowed and
	 * gives -1.
	 */
	private static int getUserId(String userName)
	{
		int userId = -1;
		try {
			String id = DBUtil.getUserID(userName);
			userId = Integer.parseInt(id);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return userId;
	}	
	
	public static Vector<String> getAllUserIDinUGfromUserID(int userId) {//Gets the UserID's of all User Group members		
		Vector<String> retVector=new Vector();	
		// The self-join returns every member of every group the user belongs to, the user
		// included; a user who shares several groups with someone gets that ID once per shared
		// group.
		String userGroupIDQuery = "select child.USERID from AM_USERGROUP_OWNERS as parent , "
				+ "AM_USERGROUP_OWNERS as child where parent.USERID=" + userId
				+ " and child.GROUPID=parent.GROUPID";
		ResultSet rs = null;
		boolean isInUserGroup=false;//If not part of User Group, put only his user id
		try {
			rs = AMConnectionPool.executeQueryStmt(userGroupIDQuery);
			while (rs.next()) {		
				isInUserGroup=true;
				retVector.add(String.valueOf(rs.getLong(1)));	
			}
			// Without this fallback a user outside all groups would get an empty list and see
			// nothing of their own.
			if(!isInUserGroup) {//Not part of any User Group
				retVector.add(String.valueOf(userId));	
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}finally {
			AMConnectionPool.closeResultSet(rs);
		}
		return retVector;
	}
	
	public static Vector<String> getUserIDinUserGroup(int userGroupId) {//Gets the UserID's of all User Group members		
		Vector<String> retVector=new Vector();	
		// Joining with AM_UserPasswordTable keeps only group members that still have a row in that
		// table.
		String userGroupIDQuery = "select apt.USERID from AM_USERGROUP_OWNERS ug,AM_UserPasswordTable apt "
				+ "where ug.USERID=apt.USERID and ug.GROUPID=" + userGroupId;
		ResultSet rs = null;
		try {
			rs = AMConnectionPool.executeQueryStmt(userGroupIDQuery);
			while (rs.next()) {		
				retVector.add(String.valueOf(rs.getLong(1)));			
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}finally {
			AMConnectionPool.closeResultSet(rs);
		}
		return retVector;
	}
	
	/**
	 * Picks the next RELATIONSHIPID: on the admin server it is one above the largest ID below
	 * 50000000; elsewhere the base is serverID * 50000000 and it is replaced by the largest ID
	 * above 50000000 if one exists. Example: server index 2 with no rows above 50000000 gives
	 * 100000000 + 1 = 100000001; if the max found is 100000005 it returns 100000006.
	 */
	public static long getNextRelationshipID() {
		long retID = 0;
		int serverID = EnterpriseUtil.getManagedServerIndex();	
		String query = "select MAX(RELATIONSHIPID) from AM_CONFIGTOUSER_MAPPING";
		if (EnterpriseUtil.isAdminServer()) {
			query += " where RELATIONSHIPID < " + 50000000;
		} else {
			retID = (serverID * 50000000L);
			query += " where RELATIONSHIPID > " + 50000000;
		}
		ResultSet result = null;
		try {
			result = AMConnectionPool.executeQueryStmt(query);
			if (result.next()) {
				// A NULL MAX on an empty match reads as 0, so the base value set above is kept.
				if (result.getLong(1) > 0) {
					retID = result.getLong(1);
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			AMConnectionPool.closeStatement(result);
		}
		return (retID + 1);
	}
	/**
	 * Fetches the resource IDs of the logged-in user, if the user is privileged.
	 */
	
	public static Vector<String> getResIDsForUser(HttpServletRequest request) {		
		// The ID is looked up even for unprivileged users, but it is only used inside the
		// privileged branch.
		int userId = getLoginUserid(request);			
		Vector retVector=new Vector();
		try {
			// Users who are not privileged get an empty vector, which
			// isResourceOwnedByDelegatedAdmin reads as "no access".
			if(Constants.isPrivilegedUser(request)) {			
				retVector = getResIDsForPrivilegedUser(String.valueOf(userId));								
			} 			
		} catch (Exception ee) {
			ee.printStackTrace();
		}		
		return retVector;
	}	
	
	public static Vector<String> getResIDsForPrivilegedUser(String userId) {
		Vector<String> retVector = new Vector<String>();
		// Invalid or non-positive IDs give an empty vector without any query.
		if (isValidId(userId)) {
			if (Constants.isUserResourceEnabled()) {
				retVector = Constants.getUserResourceID(userId);// user resources are restricted
			} else {
				retVector = getMonitorsForUser(userId);
			}
		}
		return retVector;
	}
	
	
	/**
	 * Trims and accepts only a positive int: " 12 " is valid, while "0", "-3", "abc" and null are
	 * not.
	 */
	public static boolean isValidId(String userId) {
		boolean valid = false;
		if (userId != null) {
			userId = userId.trim();
			try {
				int id = Integer.parseInt(userId);
				if (id > 0) {
					valid = true;
				}
			} catch (Exception e) {
				valid = false;
			}
		}
		return valid;
	}
	
	public static Vector<String> getConfigIDsWithViewPerm(int userID, int configType) {				
		return getConfigIDsWithViewPerm(userID,configType,showConfigsByDefaultADMIN);
	}
	
	public static Vector<String> getConfigIDsforDelegatedAdmin(HttpServletRequest request) {
		Vector<String> configIds=new Vector();
		// A global setting decides whether delegated admins see the wider view-permission set of
		// actions or only actions they own.
		if(DBUtil.getGlobalConfigValueasBoolean("allowDAdminViewAllActions")){
			configIds=getConfigIDsWithViewPerm(Integer.parseInt(DBUtil.getUserID(request.getRemoteUser())),DelegatedUserRoleUtil.ACTIONS_CONFIG);//get all actions 
		}
		else{
			configIds=getConfigIDsOwnedByUser(Integer.parseInt(DBUtil.getUserID(request.getRemoteUser())),DelegatedUserRoleUtil.ACTIONS_CONFIG);//get user defined actions
		}
		return configIds;
	}
	
	/**
	 * Builds "USERID in (...)" from either the non-delegated admin IDs plus the caller's group
	 * members, or the caller's ID alone, and returns the matching CONFIGIDs of the given type as
	 * strings.
	 */
	public static Vector<String> getConfigIDsWithViewPerm(int userID, int configType, boolean isShowConfigsByDefaultADMINUGMembers) {
		Vector<String> retVector = new Vector();
		String configOwnedByUsersQueryString = "";		
		StringBuilder configOwnedByUsersQuery = new StringBuilder("select CONFIGID from AM_CONFIGTOUSER_MAPPING where CONFIGTYPE=" + configType
				+ " and  USERID in (");
		try {
			if (isShowConfigsByDefaultADMINUGMembers) {				
				// Each piece appended in this branch ends with a comma, so the string always needs
				// the trailing-comma trim below.
				configOwnedByUsersQuery.append(Constants.convertVectorToString(null, getNonDelegtedAdminIDs()));//null is passed to omit the userGroupID conversion
				configOwnedByUsersQuery.append(",");
				Vector<String> userIDVector = getAllUserIDinUGfromUserID(userID);//Gets the list of all users in the same UG, if not in UG, retains the same
				for (String eachUserID : userIDVector) {
					configOwnedByUsersQuery.append(eachUserID);
					configOwnedByUsersQuery.append(",");
				}
			} else {//Shows Configurations created by only that user
				configOwnedByUsersQuery.append(userID);
			}
			configOwnedByUsersQueryString=configOwnedByUsersQuery.toString();
			// Removes the one trailing comma before closing the list; for example "in (1,2,5,7,"
			// becomes "in (1,2,5,7)". In the single-user branch there is no comma and the string
			// is left as it is.
			if(configOwnedByUsersQueryString.lastIndexOf(",")==configOwnedByUsersQueryString.length()-1){
				configOwnedByUsersQueryString= configOwnedByUsersQuery.substring(0,configOwnedByUsersQuery.length()-1);
			}
			configOwnedByUsersQueryString += ")";			
		} catch (Exception ee) {
			ee.printStackTrace();
		}		
		ResultSet set = null;
		try {
			set = AMConnectionPool.executeQueryStmt(configOwnedByUsersQueryString);
			while (set.next()) {
				retVector.add(String.valueOf(set.getLong(1)));
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}finally {
			AMConnectionPool.closeResultSet(set);
		}
		return retVector;
	}
	
	/**
	 * 
	 * @param request
	 * @param configType
	 * @return List of configID's of the particular type that are owned by the user, form the AM_CONFIGTOUSER_MAPPING table
	 */
	public static Vector<String> getConfigIDsOwnedByUser(HttpServletRequest request, int configType) {
		int userID = getLoginUserid(request);			
		// An unresolved login (-1) returns an empty vector instead of querying with an invalid ID.
		if (userID > 0) {
			return getConfigIDsOwnedByUser(userID, configType);
		} else {
			return new Vector();
		}
	}
	
	public static Vector<String> getConfigIDsOwnedByUser(int userID, int configType) {
		Vector<String> nonDelegatedAdminIDs = getNonDelegtedAdminIDs();
		// Delegated users get only rows tagged with their own USERID; non-delegated admins get
		// every config of the type, with no user filter.
		if (!nonDelegatedAdminIDs.contains(String.valueOf(userID))) {
			return getConfigIDsOwned(userID, configType, configIDsOwnedByUserQuery);
		} else {
			return getConfigIDsOwned(-10, configType, configIDsOwnedByDefaultAdminQuery);
		}

	}

	public static Vector<String> getConfigIDsOwnedByUserGroup(int ugID, int userID, int configType) {
		String configIDsOwnedByUGQuery="select CONFIGID from AM_CONFIGTOUSER_MAPPING where  CONFIGTYPE=? and ";
		// Matches rows tagged with the group ID, or with any member's user ID when the group has
		// members; either way parameter 2 is bound to ugID.
		if (isShowUserGroupConfigs) {
			Vector<String> userIDVector = getUserIDinUserGroup(ugID);
			if (userIDVector != null && userIDVector.size() > 0) {
				configIDsOwnedByUGQuery += " (" + ("USERGROUPID=? or " + Constants.getCondition("USERID", userIDVector)) + ")";
			} else {
				configIDsOwnedByUGQuery += " USERGROUPID=? ";
			}
			return getConfigIDsOwned(ugID, configType, configIDsOwnedByUGQuery);
		} else {//Shows Configurations created by only that user
			return getConfigIDsOwned(userID, configType, configIDsOwnedByUserQuery);
		}
	}
	
	/**
	 * Binds the type as parameter 1 and, unless the ID is the -10 marker, the user or group ID as
	 * parameter 2; the query passed in must have exactly that many placeholders.
	 */
	public static Vector<String> getConfigIDsOwned(int ugUserID, int configType, String queryForDelegatedRoleUser) {
		Vector<String> retVector = new Vector();		
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getConnection().prepareStatement(queryForDelegatedRoleUser);
			ps.setInt(1, configType);
			// -10 marks the one-placeholder default admin query; binding a second parameter there
			// would fail and the catch would return an empty vector.
			if (ugUserID != -10) {
				ps.setInt(2, ugUserID);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				retVector.add(String.valueOf(rs.getLong(1)));
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSet(rs);
			AMConnectionPool.closePreparedStatement(ps);
		}
		return retVector;
	}
	
	public static boolean isOwnedByDelegatedUser(int configID, int userID, int configType) {	   		
		Vector<String> nonDelegatedAdminIDs = getNonDelegtedAdminIDs();
		// Delegated users need a matching row; non-delegated admins return true without any query.
		if(!nonDelegatedAdminIDs.contains(String.valueOf(userID))) {
			return isOwnedByDelegated(configID, userID, configType,selectQueryForConfsOwnedUser );
		} else {//Non-delegated admin users are treated as owners
			return true;
		}
	}
	
	public static boolean isOwnedByDelegatedUG(int configID, int ugID, int configType) {	   		
		return isOwnedByDelegated(configID, ugID, configType,selectQueryForConfsOwnedUG );
	}
	
	/**
	 * Returns true once one row matches; no match, or any SQL error, gives false.
	 */
	public static boolean isOwnedByDelegated(int configID, int ugUserID, int configType, String selectQueryForConfs) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getConnection().prepareStatement(selectQueryForConfs);
			ps.setInt(1, configID);
			ps.setInt(2, ugUserID);
			ps.setInt(3, configType);
			rs = ps.executeQuery();			
			if (rs.next()) {
				return true;
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}finally {
			AMConnectionPool.closeResultSet(rs);
			AMConnectionPool.closePreparedStatement(ps);
		}		
		return false;
	}
	
	/**
	 *  This is to add configuration to newly added delegated users
	 * @param request
	 * @param configID
	 * @param configType
	 */
	public static void addEntryToConfigUserTable(HttpServletRequest request, int configID, int configType) {		
		// If a remote user is present this goes through getLoginUserid; the API-key branch is
		// reached only when there is no remote user.
		int userID=-1;
		if(request.getRemoteUser()!=null) {			
			userID=getLoginUserid(request);	
		}			
		else if(request.getParameter("apikey")!=null) {//API Case
			try {
				Hashtable<String, String> userDetails = Constants.getUserDetailsForAPIKey(request.getParameter("apikey"));
				if(userDetails!=null) {
					userID= userDetails.get("USERID")!=null ? Integer.parseInt(userDetails.get("USERID")) : -1;
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		addEntryToConfigUserTable(configID, userID, -1, configType);
	}
	
	/**
	 * Synchronized so that, within this JVM, reading the next relationship ID and inserting with
	 * it do not interleave, which would let two callers take the same ID.
	 */
	public static synchronized void addEntryToConfigUserTable(int configID, int userID, int ugID,int confType) {	
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getConnection().prepareStatement(insertQueryToConfigUserTable);	
			// Rows are written only when at least one owner ID is positive; otherwise nothing is
			// inserted, and the statement is still closed in finally.
			if(userID >0 || ugID>0) {//Checks whether we are inserting a valid ID, DO NOT ENTER if UserGroup or UserID is missing
				ps.setLong(1,getNextRelationshipID());
				// Non-positive values are stored as 0, so a row owned by a group has USERID 0 and
				// one owned by a user has USERGROUPID 0.
				ps.setInt(2, configID>0 ? configID : 0);
				ps.setInt(3, (userID >0 ? userID : 0));
				ps.setInt(4, ugID >0 ? ugID : 0);
				ps.setInt(5, confType>0 ? confType : 0);
				ps.executeUpdate();	
			}			
		} catch (Exception ee) {	
			ee.printStackTrace();
		}finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}
	
	/**
	 * 
	 * @param configID: Config to be moved
	 * @param confType: Config type
	 */
	public static void deleteEntryFromConfigUserTable(int configID, int confType) {
		// -1 for user and group means those columns are not filtered, so every owner row of this
		// config and type is removed.
		deleteEntryFromConfigUserTable(configID, -1, -1, confType);
	}
	
	/**
	 * Each negative argument is left out of the WHERE clause; for example (12, -1, -1, 2) gives
	 * "CONFIGID=? and CONFIGTYPE=?" bound to 12 and 2.
	 */
	public static void deleteEntryFromConfigUserTable(int configID, int userID, int ugID, int confType) {
		StringBuilder deleteQueryFromConfigUserTable = new StringBuilder("delete from AM_CONFIGTOUSER_MAPPING where ");
		PreparedStatement ps = null;
		int argumentCounter=0;
		Vector<Integer> valVector= new Vector();
		StringBuilder deleteQueryCondition=new StringBuilder();
		try {
			if(configID>=0) {
				deleteQueryCondition.append(" CONFIGID=?");
				argumentCounter++;
				valVector.add(configID);
			}
			if(userID>=0) {
				if(argumentCounter>0) {
					deleteQueryCondition.append(" and USERID=?");
				} else {
					deleteQueryCondition.append(" USERID=?");
				}
				argumentCounter++;
				valVector.add(userID);
			}
			if(ugID>=0) {
				if(argumentCounter>0) {
					deleteQueryCondition.append(" and USERGROUPID=?");
				} else {
					deleteQueryCondition.append(" USERGROUPID=?");
				}
				argumentCounter++;
				valVector.add(ugID);
			}
			if(confType>=0) {				
				if(argumentCounter>0) {
					deleteQueryCondition.append(" and CONFIGTYPE=?");
				} else {
					deleteQueryCondition.append(" CONFIGTYPE=?");
				}
				argumentCounter++;
				valVector.add(confType);
			}
			deleteQueryFromConfigUserTable.append(deleteQueryCondition);			
			ps = AMConnectionPool.getConnection().prepareStatement(deleteQueryFromConfigUserTable.toString());
			// Parameters are bound in the same order the conditions were appended, which valVector
			// records.
			for(int n=0;n<valVector.size();n++) {
				ps.setInt(n+1, valVector.get(n));
			}						
			ps.executeUpdate();
		} catch (Exception ee) {
			ee.printStackTrace();
		}finally {
			AMConnectionPool.closePreparedStatement(ps);
		}		
	}	
		
	public static void updateEntryToConfigUserTable(HttpServletRequest request, int configID, int confType) {		
		// An unresolved login gives -1, in which case the delete still runs but the insert is
		// skipped, leaving the config with no owner row.
		int userID=getLoginUserid(request);
		updateEntryToConfigUserTable(userID, -1, configID, confType);
	}
		
	public static void updateEntryToConfigUserTable(int newUserID, int newUGID, int configID, int confType) {
		// The delete must come first: doing the insert first would make this delete remove the new
		// row too.
		deleteEntryFromConfigUserTable(configID, confType);//Deletes the entry for this config irrespective of WHO owns it
		addEntryToConfigUserTable(configID, newUserID, newUGID, confType);
	}
			
	public static Vector getMonitorsOfUser(int userId) {
		return getMonitorsForUser(Integer.toString(userId));
	}
	
	public static Vector<String> getMonitorsForUser(String userId)
	{
		Vector<String> retVector = new Vector<String>();		
		if(!isValidId(userId))
		{
			return retVector;
		}
		// First collects the resource IDs of the holistic applications owned by the user, ordered
		// by RESOURCEID.
		String query = "select RESOURCEID from AM_ManagedObject,AM_HOLISTICAPPLICATION,AM_HOLISTICAPPLICATION_OWNERS,AM_UserPasswordTable where AM_ManagedObject.RESOURCEID=AM_HOLISTICAPPLICATION.HAID and AM_HOLISTICAPPLICATION.HAID=AM_HOLISTICAPPLICATION_OWNERS.HAID and AM_HOLISTICAPPLICATION_OWNERS.OWNERID=AM_UserPasswordTable.USERID and AM_UserPasswordTable.USERID= ? order by RESOURCEID";
		 PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = AMConnectionPool.getPreparedStatement(query);
			ps.setLong(1, Long.parseLong(userId));
			rs = ps.executeQuery();
			while(rs.next())
			{
				retVector.add(String.valueOf(rs.getLong("RESOURCEID")));
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeStatement(rs);
			AMConnectionPool.closePreparedStatement(ps);
		}
		// Child monitors are looked up only when the user owns at least one application; the types
		// listed in the second query are left out.
		if(retVector.size() > 0)
		{
			getVectorAsString(retVector);
			query = "select CHILDID from AM_ManagedObject, AM_PARENTCHILDMAPPER,AM_HOLISTICAPPLICATION,AM_HOLISTICAPPLICATION_OWNERS,AM_UserPasswordTable WHERE AM_PARENTCHILDMAPPER.PARENTID=AM_HOLISTICAPPLICATION.HAID and AM_HOLISTICAPPLICATION.HAID=AM_HOLISTICAPPLICATION_OWNERS.HAID and AM_HOLISTICAPPLICATION_OWNERS.OWNERID=AM_UserPasswordTable.USERID and AM_ManagedObject.RESOURCEID=AM_PARENTCHILDMAPPER.CHILDID and AM_ManagedObject.TYPE NOT IN ( 'VMWare ESX/ESXi_DataStore Details_ROW', 'OVMRepository'," + 
					" 'OVMStorage', 'ClusterNetwork', 'ClusterNetMsg', 'ClusterSharedVolume' ) and AM_UserPasswordTable.USERID=?";
			try
			{
				ps = AMConnectionPool.getPreparedStatement(query);
				ps.setLong(1, Long.parseLong(userId));
				rs = ps.executeQuery();
				while(rs.next())
				{
					retVector.add(String.valueOf(rs.getLong("CHILDID")));
				}
			}catch (Exception e)
			{
				// If the child query fails, the parent IDs gathered so far are still returned.
				return retVector;
			}finally {
				AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
			}
		}
		return retVector;
	}
	
	/**
	 * Joins the entries with ", ", for example ["3","4"] gives "3, 4"; an empty vector gives "".
	 */
	private static String getVectorAsString(Vector<String> retVector) {
		StringBuilder vectAsString=new StringBuilder();
		for(String str: retVector) {
			if(vectAsString.length() > 0) {
				vectAsString.append(", ");
			}
			vectAsString.append(str);
		}		
		return vectAsString.toString();
	}

	/**
	 * True only for a valid positive ID that is not in the non-delegated admin list; invalid IDs
	 * and errors give false.
	 */
	public static boolean isDelegatedAdmin(String userId) {
		try {
			if(!isValidId(userId))
			{
				return false;
			}
			userId = userId.trim();
			Vector<String> nonDelegatedAdminIDs = getNonDelegtedAdminIDs();//DB Call
			return !nonDelegatedAdminIDs.contains(userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/*
	 * this method will return non-delegated users along with Enterprise Admin users
	 */
	public static Vector<String> getNonDelegtedAdminIDs() {
		
		// Selects users whose group is ADMIN, ENTERPRISEADMIN or REPORTER and whose
		// RESTRICTEDADMIN flag is 1; on a database error the list comes back empty or partial.
		String query = "select upt.USERID from AM_UserPasswordTable as upt,AM_UserGroupTable as ugt where upt.USERNAME=ugt.USERNAME and ugt.GROUPNAME in ('ADMIN','ENTERPRISEADMIN','REPORTER') and RESTRICTEDADMIN=1";
		Vector<String> retVector = new Vector();
		ResultSet rs = null;
		try {
			rs = AMConnectionPool.executeQueryStmt(query);
			while (rs.next()) {
				retVector.add(String.valueOf(rs.getLong(1)));
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}finally {
			AMConnectionPool.closeResultSet(rs);
		}
		return retVector;
	 }
	 
	/**
	 * The caller's query must end just before a parenthesized ID list; for example the prefix "...
	 * in " with ["3","4"] becomes "... in (3, 4)". The list becomes "(-1)" when the vector is
	 * empty.
	 */
	public static Vector<String> getCompleteConfigIds(String query, Vector<String> delegatedConfigIdList) {
		String delegConfigIds = "-1";
		delegConfigIds = getVectorAsString(delegatedConfigIdList);
		if(delegConfigIds.isEmpty())
		{
			delegConfigIds = "-1";
		}
		query = query + "(" + delegConfigIds + ")";
		AMLog.debug("DelegatedUserRoleUtil :: getCompleteConfigIds : query to get configID's created by other users :"+query);			
		ResultSet rs = null;
		try {
			rs = AMConnectionPool.executeQueryStmt(query);
			while (rs.next()) {
				// Results are appended to the vector the caller passed in, so that same vector is
				// changed and also returned.
				delegatedConfigIdList.add(String.valueOf(rs.getLong(1)));			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			AMConnectionPool.closeStatement(rs);
		}
		AMLog.debug("DelegatedUserRoleUtil :: getCompleteConfigIds : Final List of ConfigId's:"+delegatedConfigIdList);
		return delegatedConfigIdList;
	}
	/**
	 * This method is used to check whether the user (both admin/delegated) is having permission to access the resource.
	 * @param resId
	 * @param request
	 * @return true/false
	 **/
	public static boolean isResourceOwnedByDelegatedAdmin (long resId , HttpServletRequest request) {
		// The ID is compared in its string form against the user's resource IDs.
		Vector<String> resources = DelegatedUserRoleUtil.getResIDsForUser(request);
		if(resources.contains(String.valueOf(resId))) {
			return true;
		} else {
			return false;
		}
	}

}
