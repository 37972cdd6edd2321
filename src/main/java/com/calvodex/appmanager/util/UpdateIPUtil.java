/*
 * Looks up monitored servers and services by resource id, checks a requested new IP address or
 * host name, and then rewrites that host across the topology, collection and monitor tables.
 * updateIPInDBAndNmsCache drives the change. It reads current state through getResIdsAndOldIps,
 * rejects requests with isKerberosEnabledForHostAndValidateFQDN and
 * checkIPAddressExistsForOtherHosts, and passes each accepted resource to updateHostnameIP.
 * updateHostnameIP sends server rows to updateHostTables, sends service rows to updateDetailsInDB,
 * and then refreshes the IP-to-node cache. Both update paths report back through the strings
 * "sameIps", "failure" or "success", and each rename restarts the scheduled data collection task
 * under the new name. The read-only helpers resolve names and addresses through DNS with dnsjava
 * so a new value can be proposed before it is applied.
 */
package com.calvodex.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.IPV6Util;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.applnfw.datacollection.server.PerformDataCollection;
import com.adventnet.nms.store.NameToClassName;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.store.relational.CommonTopoToRelational;
import com.me.apm.server.audit.AuditUtil;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Holds only static methods; each query opens its own statement and closes it in a finally block,
 * so callers share no connection state through this class.
 */
public class UpdateIPUtil {

	/**
	 * Returns a map keyed by resource id, each value holding that resource's details, plus one
	 * extra key "resIDList" holding the id list after pruning. Values are typed Object because of
	 * that mixed content. The caller's list is changed in place when service rows are dropped. If
	 * an exception occurs, whatever was collected so far is returned, possibly without
	 * "resIDList".
	 */
	public static HashMap<String, Object> getHostAndAssociatedServiceDetails(List<String> resIdList) {

		String resids_forquery = "(" + EnterpriseUtil.convertListToString(resIdList) + ")";
		HashMap<String, Object> resourceDetailsList = new HashMap<String, Object>();
		PreparedStatement ps = null;
		ResultSet results =  null;
		try {

			// A UNION takes its column names from the first select, so in service rows the
			// RESOURCENAME column carries InetService.TARGETNAME and COMPONENTNAME carries
			// InetService.NAME.
			String getResourceDetailsquery = "select AM_ManagedObject.RESOURCEID, AM_ManagedObject.DISPLAYNAME, AM_ManagedObject.TYPE, AM_ManagedObject.RESOURCENAME, CollectData.TARGETADDRESS, CollectData.COMPONENTNAME from AM_ManagedObject inner join CollectData on AM_ManagedObject.RESOURCENAME=CollectData.RESOURCENAME and AM_ManagedObject.type=CollectData.RESOURCETYPE where RESOURCEID "+DBQueryUtil.getInPreparedStmt(resIdList.size())+" and CollectData.COMPONENTNAME='HOST' union select AM_ManagedObject.RESOURCEID, AM_ManagedObject.DISPLAYNAME, AM_ManagedObject.TYPE, InetService.TARGETNAME, InetService.TARGETADDRESS, InetService.NAME from AM_ManagedObject join InetService on AM_ManagedObject.RESOURCENAME=InetService.NAME where RESOURCEID "+DBQueryUtil.getInPreparedStmt(resIdList.size());
			ps = AMConnectionPool.getConnection().prepareStatement(getResourceDetailsquery);

			// both halves of the union take the same list of resource ids
			int arrSize = resIdList.size() * 2;
			// With three ids the six parameters receive ids 0,1,2,0,1,2 through the modulo; a
			// non-numeric id makes parseInt throw, which the catch below logs.
			for(int i=0;i<arrSize;i++){
				ps.setInt(i+1, Integer.parseInt(resIdList.get(i % resIdList.size())));
			}
			results = ps.executeQuery();

			while(results.next()){


				HashMap<Object, Object> resourceDetailsMap = new HashMap<Object, Object>();

				String id = results.getString("RESOURCEID");
				String ipAddress = results.getString("TARGETADDRESS");
				boolean skip = false;
				// Server rows from the first half carry the literal 'HOST' here; service rows
				// carry the service name instead.
				if("HOST".equals(results.getString("COMPONENTNAME"))) {

					// A server's services are found through its address, so each host entry can
					// list the services that would move with it.
					ArrayList<HashMap<String, String>> servicesforIP = getResourceDetailsForServices(ipAddress, Long.parseLong(id));
					if(servicesforIP.size()>0) {
						resourceDetailsMap.put("services", servicesforIP);
					}
				} else {
					// A service whose address belongs to a server also in this request is dropped,
					// because the server's update already covers it.
					skip = checkServiceIPAlreadyExistsInServer(resIdList, ipAddress);
					if(skip) {
						// id is a String, so this calls List.remove(Object) and deletes the first
						// equal element rather than an index.
						resIdList.remove(id);
						continue;
					}
				}

				resourceDetailsMap.put("resourceid", id);
				resourceDetailsMap.put("dispname", results.getString("DISPLAYNAME"));
				resourceDetailsMap.put("resType", results.getString("TYPE"));
				resourceDetailsMap.put("resourcename", results.getString("RESOURCENAME"));
				resourceDetailsMap.put("ipAddress",ipAddress);


				// If one id yields several rows, the last row read replaces the earlier entry.
				resourceDetailsList.put(id, resourceDetailsMap);
			}
			// Stored under a non-numeric key beside the resource ids, so readers of this map must
			// treat "resIDList" separately.
			resourceDetailsList.put("resIDList", resIdList);

		}catch(Exception exception){

			AMLog.debug("UpdateIPUtil -- Exception caught in getHostAndAssociatedServiceDetails for resIDLis ==> "+resIdList);
			exception.printStackTrace();

		} finally {
			AMConnectionPool.closeResultSet(results);
			AMConnectionPool.closePreparedStatement(ps);
		}

		return resourceDetailsList;
	}

	/**
	 * Answers whether any server monitor with a HOST component at targetAddress is among the
	 * requested ids. It returns false when no such server exists and also when the query fails.
	 */
	private static boolean checkServiceIPAlreadyExistsInServer(final List<String> residList, final String targetAddress) {
		boolean needToSkip = false;
		ResultSet serversIpIdSet = null;
		PreparedStatement ps = null;
		String serverIpIdQuery = null;
		long resID =  0;
		try {
			serverIpIdQuery = "SELECT AM_ManagedObject.RESOURCEID FROM Collectdata INNER JOIN AM_ManagedObject ON Collectdata.RESOURCENAME=AM_ManagedObject.RESOURCENAME AND AM_ManagedObject.TYPE=CollectData.RESOURCETYPE "
					+ "WHERE COMPONENTNAME='HOST' AND TARGETADDRESS=?";
			ps = AMConnectionPool.getPreparedStatement(serverIpIdQuery);
			ps.setString(1, targetAddress);
			serversIpIdSet = ps.executeQuery();
			// Stops at the first matching server; more than one server may share an address, so
			// every row is checked until one is in the list.
			while (serversIpIdSet.next()) {
				resID = serversIpIdSet.getLong("RESOURCEID");
				if(residList.contains(String.valueOf(resID))) {
					needToSkip = true;
					break;
				}
			}
		} catch (final Exception e) {
			AMLog.debug("Exception in UpdateIpUtil -> checkToSkipthisResID for IP "+targetAddress);
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(serversIpIdSet, ps);
		}
		return needToSkip;
	}

	/**
	 * Returns the name of another server monitor that already uses givenNewIP, or null when none
	 * does or the query fails. With replaceIP set, the value is compared with TARGETADDRESS.
	 * Otherwise it is compared with the host name in CollectData.RESOURCENAME. Rows of type Node
	 * and the resource itself are excluded, so re-entering a monitor's own value is not reported.
	 */
	public static String checkIPAddressExistsForOtherHosts(final String givenNewIP,final Long resID,final boolean replaceIP) {

		ResultSet rs =  null;
		PreparedStatement ps =  null;
		try {
			// The compared column is chosen by string concatenation, while both values stay bound
			// parameters.
			ps = AMConnectionPool.getPreparedStatement("SELECT CollectData.RESOURCENAME FROM CollectData INNER JOIN AM_ManagedObject ON CollectData.RESOURCENAME=AM_ManagedObject.RESOURCENAME AND AM_ManagedObject.TYPE=CollectData.RESOURCETYPE WHERE "+(replaceIP?"TARGETADDRESS":"Collectdata.RESOURCENAME")+"=? AND CollectData.COMPONENTNAME='HOST' AND CollectData.RESOURCETYPE != 'Node' AND AM_ManagedObject.RESOURCEID != ?");
			ps.setString(1, givenNewIP);
			ps.setLong(2, resID);
			rs = ps.executeQuery();
			if(rs.next()){
				return rs.getString("RESOURCENAME");
			}
		}catch(Exception e){
			AMLog.debug("Exception in UpdateIpUtil -> checkGivenIPAlreadyExist API for IP "+givenNewIP);
			e.printStackTrace();
		}finally{
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return null;

	}

	/**
	 * Lists the services monitored at targetAddress as maps with the keys dispname, resourcename
	 * (the target host name), resType, imagePath, resourcename_service (the service's own resource
	 * name) and targetAddress. resourceid is used only in log messages, and updateDetailsInDB
	 * passes null. On error the entries gathered before the failure are returned.
	 */
	public static ArrayList<HashMap<String, String>> getResourceDetailsForServices(final String targetAddress,final Long resourceid) {

		ResultSet rSet = null;
		PreparedStatement ps = null;
		ArrayList<HashMap<String, String>> servicesforIP = new ArrayList<HashMap<String, String>>();
		try {
			// The first query finds services that have a non-HOST CollectData row at the same
			// address whose resource name matches the InetService name.
			ps = AMConnectionPool.getPreparedStatement("SELECT InetService.TARGETNAME,CollectData.RESOURCENAME, CollectData.RESOURCETYPE, AM_ManagedResourceType.IMAGEPATH, CollectData.DISPLAYNAME FROM InetService INNER JOIN CollectData ON InetService.TARGETADDRESS = CollectData.TARGETADDRESS INNER JOIN AM_ManagedResourceType ON AM_ManagedResourceType.RESOURCETYPE=CollectData.RESOURCETYPE  WHERE CollectData.RESOURCENAME=InetService.NAME AND InetService.TARGETADDRESS = ? AND CollectData.COMPONENTNAME!='HOST'");
			ps.setString(1, targetAddress);
			rSet = ps.executeQuery();
			while(rSet.next()){
				HashMap<String, String> eachServiceforIP = new HashMap<String, String>();
				eachServiceforIP.put("dispname", rSet.getString("DISPLAYNAME"));
				eachServiceforIP.put("resourcename", rSet.getString("TARGETNAME"));
				eachServiceforIP.put("resType", rSet.getString("RESOURCETYPE"));
				eachServiceforIP.put("imagePath", rSet.getString("IMAGEPATH"));
				eachServiceforIP.put("resourcename_service", rSet.getString("RESOURCENAME"));
				eachServiceforIP.put("targetAddress", targetAddress);
				servicesforIP.add(eachServiceforIP);
			}
			// The first statement is closed before the variable is reused; rSet is cleared so the
			// finally block does not reach the already closed result set.
			AMConnectionPool.closeResultSetandPrepStmt(rSet, ps);
			rSet = null;
			// SNMP and JMX monitors are taken straight from InetService and AM_ManagedObject,
			// without any CollectData row.
			ps = AMConnectionPool.getPreparedStatement("SELECT AM_ManagedObject.DISPLAYNAME,InetService.TARGETNAME,AM_ManagedObject.TYPE,AM_ManagedObject.RESOURCENAME,AM_ManagedResourceType.IMAGEPATH FROM InetService INNER JOIN AM_ManagedObject ON InetService.NAME=AM_ManagedObject.RESOURCENAME INNER JOIN AM_ManagedResourceType ON AM_ManagedObject.TYPE=AM_ManagedResourceType.RESOURCETYPE AND AM_ManagedObject.TYPE IN ('SNMP','JMX1.2-MX4J-RMI') AND InetService.TARGETADDRESS = ?");
			ps.setString(1, targetAddress);
			rSet = ps.executeQuery();
			while(rSet.next()){
				HashMap<String, String> eachServiceforIP = new HashMap<String, String>();
				eachServiceforIP.put("dispname", rSet.getString("DISPLAYNAME"));
				eachServiceforIP.put("resourcename", rSet.getString("TARGETNAME"));
				eachServiceforIP.put("resType", rSet.getString("TYPE"));
				eachServiceforIP.put("imagePath", rSet.getString("IMAGEPATH"));
				eachServiceforIP.put("resourcename_service", rSet.getString("RESOURCENAME"));
				eachServiceforIP.put("targetAddress", targetAddress);
				servicesforIP.add(eachServiceforIP);
			}
		} catch (SQLException e) {
			AMLog.debug("Exception in UpdateIpUtil -> getResourcenameforServices API for resourceid "+resourceid);
			e.printStackTrace();
		} catch (Exception e) {
			AMLog.debug("Exception in UpdateIpUtil -> getResourcenameforServices API for resourceid "+resourceid);
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rSet, ps);
		}
		return servicesforIP;

	}

	/**
	 * Returns true, meaning the request must be refused, only when the host has ISKERBEROS set and
	 * the given value is not a fully qualified host name. A missing AM_HOSTINFO row or a query
	 * error yields false.
	 */
	public static boolean isKerberosEnabledForHostAndValidateFQDN(final long resourceid,final String givenNewIP) {

		boolean kerberosConditionPassed = false;
		ResultSet checkKerberosStmt = null;
		try {
			checkKerberosStmt = AMConnectionPool.executeQueryStmt("SELECT ISKERBEROS FROM AM_HOSTINFO WHERE RESOURCEID = " +resourceid);
			if(checkKerberosStmt.next() && checkKerberosStmt.getBoolean("ISKERBEROS") && !IPV6Util.isHostnameFullyQualified(givenNewIP))
			{
				kerberosConditionPassed =   true;
			}
		} catch (SQLException e) {
			AMLog.debug("Exception in UpdateIpUtil -> checkKerberosConditions API for resourceid "+resourceid);
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSet(checkKerberosStmt);
		}
		return kerberosConditionPassed;

	}

	/**
	 * Builds, for each resource id, a map with the keys RESOURCENAME, DISPLAYNAME, TARGETADDRESS,
	 * TYPE and COMPONENTNAME. The first query covers every resource with CollectData rows. The
	 * second adds or overwrites SNMP and JMX monitors. Only SQLException is caught here, so other
	 * exceptions reach the caller.
	 */
	public static Map<String, HashMap<String, String>> getResIdsAndOldIps(List<String> resids){

		Map<String, HashMap<String, String>> resourceMap = new HashMap<String, HashMap<String, String>>();
		ResultSet results = null;
		PreparedStatement ps = null;
		try{
			String ridsAndOldIpQuery = "SELECT RESOURCEID, InetService.TARGETADDRESS AS INET_IP,AM_ManagedObject.RESOURCENAME,AM_ManagedObject.DISPLAYNAME,CollectData.COMPONENTNAME, AM_ManagedObject.TYPE, CollectData.TARGETADDRESS AS COLLECT_IP from AM_ManagedObject INNER JOIN CollectData ON CollectData.RESOURCENAME=AM_ManagedObject.RESOURCENAME LEFT JOIN InetService ON InetService.NAME=AM_ManagedObject.RESOURCENAME WHERE RESOURCEID "+DBQueryUtil.getInPreparedStmt(resids.size());
			ps = AMConnectionPool.getPreparedStatement(ridsAndOldIpQuery);
			int paramIndex = 1;
			for (String resourceId : resids) {
				ps.setLong(paramIndex++, AMSecurityUtil.parseLong(resourceId));
			}
			results = AMConnectionPool.executeQuery(ps);
			while(results.next()){
				String resId = results.getString("RESOURCEID");
				// An id can match several CollectData or InetService rows; the map is reused, so
				// the last row read decides each key.
				HashMap<String, String> map = resourceMap.get(resId);
				if(map == null){
					map = new HashMap<String,String>();
				}
				map.put("RESOURCENAME",results.getString("RESOURCENAME"));
				map.put("DISPLAYNAME",results.getString("DISPLAYNAME"));
				String componentName = results.getString("COMPONENTNAME");
				map.put("TARGETADDRESS",results.getString("INET_IP"));
				map.put("TYPE", results.getString("TYPE"));
				// Server rows take their address from CollectData instead of InetService, which
				// the LEFT JOIN may leave null.
				if(componentName.equals("HOST")){
					map.put("TARGETADDRESS",results.getString("COLLECT_IP"));
				}
				map.put("COMPONENTNAME",results.getString("COMPONENTNAME"));
				resourceMap.put(resId, map);
			}
			// The first statement is closed here, and the finally block closes the second one.
			AMConnectionPool.closeResultSetandPrepStmt(results, ps);
			ridsAndOldIpQuery = "SELECT AM_ManagedObject.RESOURCEID,InetService.TARGETADDRESS AS INET_IP, AM_ManagedObject.RESOURCENAME, AM_ManagedObject.DISPLAYNAME, AM_ManagedObject.TYPE FROM  InetService INNER JOIN AM_ManagedObject ON InetService.NAME=AM_ManagedObject.RESOURCENAME INNER JOIN AM_ManagedResourceType ON AM_ManagedObject.TYPE=AM_ManagedResourceType.RESOURCETYPE  AND AM_ManagedObject.TYPE IN ('SNMP','JMX1.2-MX4J-RMI') AND AM_ManagedObject.RESOURCEID "+DBQueryUtil.getInPreparedStmt(resids.size());
			ps = AMConnectionPool.getPreparedStatement(ridsAndOldIpQuery);
			paramIndex = 1;
			for (String resourceId : resids) {
				ps.setLong(paramIndex++, AMSecurityUtil.parseLong(resourceId));
			}
			results = AMConnectionPool.executeQuery(ps);
			while(results.next()){
				String resId = results.getString("RESOURCEID");
				HashMap<String, String> map = resourceMap.get(resId);
				if(map == null){
					map = new HashMap<String,String>();
				}
				map.put("RESOURCENAME",results.getString("RESOURCENAME"));
				map.put("DISPLAYNAME",results.getString("DISPLAYNAME"));
				map.put("TARGETADDRESS",results.getString("INET_IP"));
				map.put("TYPE", results.getString("TYPE"));
				// TYPE also serves as COMPONENTNAME, for example "SNMP", so updateHostnameIP sends
				// these monitors to updateDetailsInDB, which then skips the CollectData update for
				// them.
				map.put("COMPONENTNAME",results.getString("TYPE"));
				resourceMap.put(resId, map);
			}
		}
		catch(SQLException e){
			AMLog.debug("UpdateIPUtil --> getResIdsAndOldIps for resids ==> "+resids);
			e.printStackTrace();
		}
		finally{
			AMConnectionPool.closeResultSetandPrepStmt(results, ps);
		}
		return resourceMap;
	}

	/**
	 * Pairs each monitor type, as it appears in resource names and AM_ManagedObject.TYPE, with its
	 * CollectData component name. updateHostnameIP walks every constant when a host change must
	 * also reach all of its services.
	 */
	private enum PRECONFMONITORS{
		MSSQL("MSSQL-DB-server","MSSQL"),
		MYSQL("MYSQL-DB-server","MySQL"),
		DB2("DB2-server","DB2"),
		SYBASE("SYBASE-DB-server","SYBASE"),
		APACHE("Apache-server","APACHE"),
		DOTNET(".NET","DOTNET"),
		ORACLEAS("ORACLE-APP-server","ORACLEAS"),
		JDK("JDK1.5","JDK1.5"),
		SAP("SAP","SAP"),
		WLS("WEBLOGIC","WLS"),
		SNMP("SNMP","SNMP"),
		JMX("JMX1.2-MX4J-RMI","JMX");

		private String monitorType;


		/**
		 * Passed to updateDetailsInDB as comp_type, where "SAP", "SNMP" and "JMX1.2-MX4J-RMI" get
		 * special handling.
		 */
		private String componentName;

		private static Map<String, PRECONFMONITORS> idvsTypeMapper= new Hashtable<String, PRECONFMONITORS>();
		/**
		 * Enum static initializers run after all constants are built, so values() here already
		 * returns every constant for the lookup by monitor type.
		 */
		static
		{
			for(final PRECONFMONITORS ct : PRECONFMONITORS.values())
			{
				idvsTypeMapper.put(ct.getMonitorType(), ct);
			}
		}

		private String getMonitorType() {
			return monitorType;
		}



		private String getComponentName(){
			return componentName;
		}


		PRECONFMONITORS(final String monitorType,final String componentName) {
			this.componentName = componentName;
			this.monitorType =monitorType;
		}

	}
	/**
	 * Routes one resource's change. For a server (COMPONENTNAME "HOST") it calls updateHostTables
	 * and, when updateAllMonitors is set, calls updateDetailsInDB once for each PRECONFMONITORS
	 * kind. Any other resource gets a single updateDetailsInDB call with its own type and
	 * component. It returns null if an exception occurs before a result is set.
	 */
	private static String updateHostnameIP(final String resID,final String newHostname,final String newIp,final String oldIp, final boolean updateAllMonitors, final HashMap<String,String> resourceMap) {
		final String componentName = resourceMap.get("COMPONENTNAME");
		final String oldResourceName = resourceMap.get("RESOURCENAME");
		String monitorType =resourceMap.get("TYPE");
		String toReturn=null;
		try{
			// Maps ".Net" to ".NET" so the type matches the resource name segment used by
			// updateDetailsInDB and the enum.
			if(".Net".equals(monitorType)){
				monitorType=".NET";
			}

			if(componentName.equals("HOST")){
				toReturn = updateHostTables(newIp, newHostname, oldIp, oldResourceName, monitorType );
				if(updateAllMonitors){
					for (final PRECONFMONITORS preMonitors : PRECONFMONITORS.values()) {
						// Only "failure" from a service pass overrides the host result; null or
						// "sameIps" from kinds with no services leave it unchanged.
						if("failure".equals(updateDetailsInDB(newIp, newHostname,oldIp, preMonitors.getMonitorType(), preMonitors.getComponentName()))){
							toReturn = "failure";
						}
					}
				}
			}else{
				toReturn = updateDetailsInDB(newIp, newHostname,oldIp, monitorType, componentName);
			}
			// Runs whatever the update result was; an exception from the cache is logged and the
			// earlier result is still returned.
			updateWebNmsCache(oldIp, newIp, newHostname);

		}catch(final Exception e){
			AMLog.debug("UpdateIPUtil - Exception caught in updateHostnameIP for resid --> "+resID);
			e.printStackTrace();
		}

		return toReturn;

	}
	/**
	 * Renames a server and its interface objects across ten tables. For each table the statement
	 * text is first written through addUpdateQueryToFile and then run as a prepared statement. A
	 * failed statement sets "failure", but later statements still run and earlier ones are not
	 * undone here. It returns "sameIps" when nothing changes and "success" only when every
	 * statement succeeds.
	 */
	private static String updateHostTables(final String newIp,final String newHost,final String oldIp,final String oldResourceName,final String type) throws SQLException{
		String oldHost = null;
		PreparedStatement ps = null;
		String toReturn = null;
		oldHost = oldResourceName;
		final String newResourceName = oldResourceName.replaceAll(oldHost, newHost);
		if(newIp.equals(oldIp) && oldResourceName.equals(newResourceName)){
			toReturn = "sameIps";
		}
		else{
			String query="update TopoObject set IPADDRESS='"+newIp+"', NAME='"+newHost+"' where NAME='"+oldHost+"'";
			EnterpriseUtil.addUpdateQueryToFile(query);
			try{
				ps = AMConnectionPool.getPreparedStatement("UPDATE TopoObject set IPADDRESS=?, NAME=?  where NAME=?");
				ps.setString(1, newIp);
				ps.setString(2, newHost);
				ps.setString(3, oldHost);
				ps.executeUpdate();
			}catch(final Exception e){
				toReturn = "failure";
				e.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}

			// Interface objects are named "IF-" plus the host, for example IF-web01 becoming
			// IF-web02.
			query="update TopoObject set IPADDRESS='"+newIp+"', NAME='IF-"+newHost+"' where NAME='IF-"+oldHost+"'";
			EnterpriseUtil.addUpdateQueryToFile(query);
			try{
				ps = AMConnectionPool.getPreparedStatement("UPDATE TopoObject set IPADDRESS=? , NAME=?  where NAME=?");
				ps.setString(1, newIp);
				ps.setString(2, "IF-"+newHost);
				ps.setString(3, "IF-"+oldHost);
				ps.executeUpdate();
			}catch(final Exception e){
				toReturn = "failure";
				e.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}

			query = "update Node set NAME='"+newHost+"' where NAME='"+oldHost+"'";
			EnterpriseUtil.addUpdateQueryToFile(query);
			try{
				ps = AMConnectionPool.getPreparedStatement("UPDATE Node set NAME=? where NAME=?");
				ps.setString(1, newHost);
				ps.setString(2, oldHost);
				ps.executeUpdate();
			}catch(final Exception e){
				toReturn = "failure";
				e.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}

			// Addresses are found by their parent node, and their NAME is reset to the new
			// interface name.
			query = "update IpAddress set PARENTNODE='"+newHost+"',NAME='IF-"+newHost+"' where PARENTNODE='"+oldHost+"'";
			EnterpriseUtil.addUpdateQueryToFile(query);
			try{
				ps = AMConnectionPool.getPreparedStatement("UPDATE IpAddress set PARENTNODE=? , NAME=?  where PARENTNODE=?");
				ps.setString(1, newHost);
				ps.setString(2, "IF-"+newHost);
				ps.setString(3, oldHost);
				ps.executeUpdate();
			}catch(final Exception e){
				toReturn = "failure";
				e.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}

			query = "update HostDetails set RESOURCENAME='"+newHost+"' where RESOURCENAME='"+oldHost+"'";
			EnterpriseUtil.addUpdateQueryToFile(query);
			try{
				ps = AMConnectionPool.getPreparedStatement("UPDATE HostDetails set RESOURCENAME=? where RESOURCENAME=?");
				ps.setString(1, newHost);
				ps.setString(2, oldHost);
				ps.executeUpdate();
			}catch(final Exception e){
				toReturn = "failure";
				e.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}

			query = "update CollectData set TARGETADDRESS='"+newIp+"', RESOURCENAME='"+newHost+"' where RESOURCENAME='"+oldHost+"'";
			EnterpriseUtil.addUpdateQueryToFile(query);
			try{
				ps = AMConnectionPool.getPreparedStatement("UPDATE CollectData set TARGETADDRESS=?, RESOURCENAME=? where RESOURCENAME=?");
				ps.setString(1, newIp);
				ps.setString(2, newHost);
				ps.setString(3, oldHost);
				ps.executeUpdate();
			}catch(final Exception e){
				toReturn = "failure";
				e.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}

			// The WHERE clause requires an exact match, so REPLACE here turns the whole name into
			// newHost.
			query="update AM_ManagedObject set RESOURCENAME=REPLACE(RESOURCENAME,'"+oldHost+"','"+newHost+"') where RESOURCENAME='"+oldHost+"'";
			EnterpriseUtil.addUpdateQueryToFile(query);
			try{
				ps = AMConnectionPool.getPreparedStatement("UPDATE AM_ManagedObject set RESOURCENAME=REPLACE(RESOURCENAME, ?, ?) where RESOURCENAME=?");
				ps.setString(1, oldHost);
				ps.setString(2, newHost);
				ps.setString(3, oldHost);
				ps.executeUpdate();
			}catch(final Exception e){
				toReturn = "failure";
				e.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}

			// This must follow the RESOURCENAME rename above, because it filters on
			// RESOURCENAME=newHost; only display names starting with the old host in the SYS
			// resource group change, so "web01-prod" becomes "web02-prod".
			query="update AM_ManagedObject set DISPLAYNAME=REPLACE(DISPLAYNAME,'"+oldHost+"','"+newHost+"') where DISPLAYNAME like '"+oldHost+"%' AND RESOURCENAME='"+newHost+"' AND TYPE IN (SELECT RESOURCETYPE FROM AM_ManagedResourceType WHERE RESOURCEGROUP='SYS')";
			EnterpriseUtil.addUpdateQueryToFile(query);
			try{
				ps = AMConnectionPool.getPreparedStatement("UPDATE AM_ManagedObject set DISPLAYNAME=REPLACE(DISPLAYNAME, ?, ?) where DISPLAYNAME like ? AND RESOURCENAME=? AND TYPE IN (SELECT RESOURCETYPE FROM AM_ManagedResourceType WHERE RESOURCEGROUP='SYS')");
				ps.setString(1, oldHost);
				ps.setString(2, newHost);
				ps.setString(3, oldHost+"%");
				ps.setString(4, newHost);
				ps.executeUpdate();
			}catch(final Exception e){
				toReturn = "failure";
				e.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}

			query="update ManagedObject set NAME='"+newHost+"' where NAME='"+oldHost+"'";
			EnterpriseUtil.addUpdateQueryToFile(query);
			try{
				ps = AMConnectionPool.getPreparedStatement("UPDATE ManagedObject set NAME=? where NAME=?");
				ps.setString(1, newHost);
				ps.setString(2, oldHost);
				ps.executeUpdate();
			}catch(final Exception e){
				toReturn = "failure";
				e.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}

			query="update AM_ManagedObject set RESOURCENAME='IF-"+newHost+"' where RESOURCENAME='IF-"+oldHost+"' and TYPE='Interface'";
			EnterpriseUtil.addUpdateQueryToFile(query);
			try{
				ps = AMConnectionPool.getPreparedStatement("UPDATE AM_ManagedObject set RESOURCENAME=? where RESOURCENAME=? and TYPE='Interface'");
				ps.setString(1, "IF-"+newHost);
				ps.setString(2, "IF-"+oldHost);
				ps.executeUpdate();
			}catch(final Exception e){
				toReturn = "failure";
				e.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}

			query="update ManagedObject set NAME='IF-"+newHost+"' where NAME='IF-"+oldHost+"' and TYPE='Interface'";
			EnterpriseUtil.addUpdateQueryToFile(query);
			try{
				ps = AMConnectionPool.getPreparedStatement("UPDATE ManagedObject set NAME=? where NAME=? and TYPE='Interface'");
				ps.setString(1, "IF-"+newHost);
				ps.setString(2, "IF-"+oldHost);
				ps.executeUpdate();
			}catch(final Exception e){
				toReturn = "failure";
				e.printStackTrace();
			}finally{
				AMConnectionPool.closePreparedStatement(ps);
			}

			// Success is reported only if none of the ten statements set "failure".
			if(!"failure".equals(toReturn)){
				toReturn="success";
			}
		}
		// Also reached in the "sameIps" case, where the method returns at once because the names
		// are equal.
		updateScheduleTaskHashTable(newHost, oldResourceName);
		AMLog.debug("HOST :: Host name for Server monitor & Its interface has been updated successfully. New IP"+newHost+"  Old "+oldHost);
		return toReturn;
	}

	/**
	 * Stops the scheduled data collection task registered under the old host name
	 * and starts a new one for the renamed host.
	 *
	 * @param newHost
	 * @param oldHost name the existing scheduled task is registered under
	 */
	public static void updateScheduleTaskHashTable(final String newHost,final String oldHost){
		// Must run after CollectData has been renamed, because it finds the row by newHost. The
		// old task's key is oldHost, a tab and the component name, for example "web01\tHOST". If
		// CollectData has no row, nothing happens. If no task is registered under that key, the
		// dereference throws, the catch logs it, and no new task is started.
		AMLog.debug("HOST UPDATE IP: [PerfomnDataCollection object update] oldhost: "+oldHost+" \tnewhost: "+newHost);
		if(oldHost.equals(newHost))
			return;
		int pollInterval = 0;
		String resourceName ="";
		String componentName="";
		ResultSet rs = null;
		PreparedStatement ps =null;
		try
		{
			ps = AMConnectionPool.getPreparedStatement("SELECT RESOURCENAME,COMPONENTNAME,POLLINTERVAL FROM CollectData WHERE RESOURCENAME=?");
			ps.setString(1, newHost);
			rs = ps.executeQuery();
			if(rs.next())
			{
				resourceName = rs.getString(1);
				componentName = rs.getString(2);
				pollInterval = rs.getInt(3);

				Hashtable tasks = PerformDataCollection.getScheduledTasks();
				final PerformDataCollection pdc = (PerformDataCollection)tasks.get(oldHost+"\t"+componentName);
				// The old task is flagged to stop before its replacement is created, so two
				// collectors do not run for one resource under different names.
				pdc.stopMonitoring = true;
				new PerformDataCollection(resourceName,componentName,pollInterval,false);
			}

		} catch (final Exception ex) {
			ex.printStackTrace();
		}finally{
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}


	/**
	 * Returns a server's host name from its HOST row in CollectData. Otherwise it returns a
	 * service's target host name from InetService, or null if neither exists or the query fails.
	 * The numeric id is placed directly into the SQL text.
	 */
	public static String getResourceNamefromResID(final Long resID) {

		ResultSet getDetailsforService =null, resultSet =null;
		String oldResourceName = null;
		try {
			getDetailsforService = AMConnectionPool.executeQueryStmt("SELECT CollectData.RESOURCENAME FROM AM_ManagedObject INNER JOIN CollectData ON AM_ManagedObject.RESOURCENAME=CollectData.RESOURCENAME WHERE RESOURCEID="+resID+" AND COMPONENTNAME='HOST'");
			if(getDetailsforService.next()) {
				oldResourceName = getDetailsforService.getString("RESOURCENAME");
			}else {
				resultSet = AMConnectionPool.executeQueryStmt("SELECT TARGETNAME FROM AM_ManagedObject INNER JOIN InetService ON AM_ManagedObject.RESOURCENAME=InetService.NAME WHERE RESOURCEID="+resID );
				if(resultSet.next()){
					oldResourceName = resultSet.getString("TARGETNAME");
				}
			}
		}catch(final Exception e) {
			e.printStackTrace();
			AMLog.debug("UpdateIPUtil.java : getResourceNamefromResID : Exception while fetching resourcename for service : "+resID);
		}finally{
			AMConnectionPool.closeResultSet(getDetailsforService);
			AMConnectionPool.closeResultSet(resultSet);
		}

		return oldResourceName;

	}


	/**
	 * Resolves through DNS with dnsjava. For "resolveall" and "replaceHost", the value is treated
	 * as an IP address and reverse-resolved with a PTR query. For any other type it is
	 * forward-resolved with an A query. The first PTR target or A address found is returned, or
	 * null on any failure.
	 */
	public static String getResolvedname(final String givenIpOrHostName,final String choosenType){
		String resolvedname = null;
		try{

			final SimpleResolver resolver = new SimpleResolver();
			// dnsjava's SimpleResolver takes this timeout in seconds.
			resolver.setTimeout(10);
			Lookup lookupObj = null;
			if("resolveall".equalsIgnoreCase(choosenType) || "replaceHost".equalsIgnoreCase(choosenType)){
				// ReverseMap.fromAddress needs an address literal; a host name makes it throw, and
				// the catch returns null.
				lookupObj = new Lookup(ReverseMap.fromAddress(givenIpOrHostName), Type.PTR);
			}
			else{
				lookupObj = new Lookup(givenIpOrHostName, Type.A);
			}
			lookupObj.setResolver(resolver);
			lookupObj.setCache(null);
			// Lookup.run returns null when the lookup fails; the loop then throws, and the result
			// stays null.
			final Record[] records = lookupObj.run();
			for(final Record record : records){
				if(record instanceof PTRRecord){
					final PTRRecord ptr = (PTRRecord)record;
					// A PTR target prints as an absolute name with a trailing dot, such as
					// "web01.example.com.".
					resolvedname = ptr.getTarget().toString();
					break;
				}else if(record instanceof ARecord){
					final ARecord atr = (ARecord)record;
					resolvedname = atr.getAddress().getHostAddress();
					break;
				}
			}

		}catch(final Exception e){
			AMLog.debug("Exception in UpdateIpUtil -> getResolvedname API for IP/Hostname :"+givenIpOrHostName);
			e.printStackTrace();
		}
		return resolvedname;
	}


	private static void updateWebNmsCache(final String oldIp,final  String newIp,final  String newHostname) throws NmsStorageException, UserTransactionException {
		final CommonTopoToRelational ctr = new CommonTopoToRelational();
		final NameToClassName ipaddressCache = ctr.getIpAddressToNodeNameCache();
		ipaddressCache.remove(oldIp+"true");
		ipaddressCache.add(newIp+"true", newHostname);
	}
	/**
	 * Renames the services found at oldIp whose resource names contain "_" followed by type. It
	 * returns null when no service exists at oldIp or none of them matches. Otherwise it returns
	 * "sameIps" for an unchanged service, "failure" if a statement failed, or "success". The
	 * result is reassigned for each matching service.
	 */
	private static String updateDetailsInDB(final String newIp,final  String newHost,final String oldIp,final String type,final String comp_type){
		String query =null;
		PreparedStatement ps = null;
		String oldHost = null;
		String oldResourceName = null;
		String toReturn = null;
		try{
			final ArrayList<HashMap<String, String>> servicesList_map =  getResourceDetailsForServices(oldIp, null);
			if(servicesList_map.size()<1) {
				return null;
			}
			for (int count = 0;count<servicesList_map.size();count++){
				try{
					oldResourceName = servicesList_map.get(count).get("resourcename_service");
					// Skips the three-character "IF-" prefix up to the type segment, so
					// "IF-web01_SAP" with type SAP gives web01; names without "_SAP" make
					// substring throw, and that service is skipped.
					oldHost = oldResourceName.substring(3,oldResourceName.indexOf("_"+type));
				}catch(final Exception e){
					continue;
				}
				final String newResourceName = oldResourceName.replaceAll(oldHost, newHost);
				if(newIp.equals(oldIp) && oldResourceName.equals(newResourceName)){
					toReturn = "sameIps";
				}
				else{
					// SNMP and JMX monitors are not updated in CollectData, matching
					// getResourceDetailsForServices, which finds them without CollectData.
					if(!"SNMP".equalsIgnoreCase(comp_type) && !"JMX1.2-MX4J-RMI".equalsIgnoreCase(comp_type)){
						query="UPDATE CollectData SET TARGETADDRESS='"+newIp+"', RESOURCENAME=REPLACE(RESOURCENAME,'"+oldHost+"','"+newHost+"') WHERE RESOURCENAME LIKE 'IF-"+oldHost+"_"+type+"%' AND COMPONENTNAME='"+comp_type+"'";
						EnterpriseUtil.addUpdateQueryToFile(query);
						try{
							// In LIKE the underscore in the pattern matches any single character,
							// not only a literal underscore.
							ps = AMConnectionPool.getPreparedStatement("UPDATE CollectData set TARGETADDRESS=?, RESOURCENAME=REPLACE(RESOURCENAME, ?, ?) where RESOURCENAME like ? and COMPONENTNAME=?");
							ps.setString(1, newIp);
							ps.setString(2, oldHost);
							ps.setString(3, newHost);
							ps.setString(4, "IF-"+oldHost+"_"+type+"%");
							ps.setString(5, comp_type);
							ps.executeUpdate();
						}catch(final Exception e){
							toReturn = "failure";
							e.printStackTrace();
						}finally{
							AMConnectionPool.closePreparedStatement(ps);
						}
					}

					query="update AM_ManagedObject set RESOURCENAME=REPLACE(RESOURCENAME,'"+oldHost+"','"+newHost+"') where RESOURCENAME like 'IF-"+oldHost+"_"+type+"%'";
					EnterpriseUtil.addUpdateQueryToFile(query);
					try{
						ps = AMConnectionPool.getPreparedStatement("UPDATE AM_ManagedObject set RESOURCENAME=REPLACE(RESOURCENAME, ?, ?) where RESOURCENAME like ?");
						ps.setString(1, oldHost);
						ps.setString(2, newHost);
						ps.setString(3, "IF-"+oldHost+"_"+type+"%");
						ps.executeUpdate();
					}catch(final Exception e){
						toReturn = "failure";
						e.printStackTrace();
					}finally{
						AMConnectionPool.closePreparedStatement(ps);
					}

					query="update ManagedObject set NAME=REPLACE(NAME,'"+oldHost+"','"+newHost+"') where NAME like 'IF-"+oldHost+"_"+type+"%' and TYPE='"+type+"'";
					EnterpriseUtil.addUpdateQueryToFile(query);
					try{
						// type is placed into the SQL text while the other values are bound
						// parameters.
						ps = AMConnectionPool.getPreparedStatement("UPDATE ManagedObject set NAME=REPLACE(NAME, ?, ?) where NAME like ? and TYPE='"+type+"'");
						ps.setString(1, oldHost);
						ps.setString(2, newHost);
						ps.setString(3, "IF-"+oldHost+"_"+type+"%");
						ps.executeUpdate();
					}catch(final Exception e){
						toReturn = "failure";
						e.printStackTrace();
					}finally{
						AMConnectionPool.closePreparedStatement(ps);
					}

					query="update InetService set TARGETADDRESS='"+newIp+"', NAME=REPLACE(NAME,'"+oldHost+"','"+newHost+"'),INTERFACENAME='IF-"+newHost+"',TARGETNAME='"+newHost+"' where NAME like 'IF-"+oldHost+"_"+type+"%' and TARGETNAME='"+oldHost+"'";
					EnterpriseUtil.addUpdateQueryToFile(query);
					try{
						// Both the service name pattern and TARGETNAME=oldHost must match, so only
						// services bound to this host are repointed to the new address and
						// interface.
						ps = AMConnectionPool.getPreparedStatement("UPDATE InetService set TARGETADDRESS=?, NAME=REPLACE(NAME, ?, ?), INTERFACENAME=?, TARGETNAME=? where NAME like ? and TARGETNAME=?");
						ps.setString(1, newIp);
						ps.setString(2, oldHost);
						ps.setString(3, newHost);
						ps.setString(4, "IF-"+newHost);
						ps.setString(5, newHost);
						ps.setString(6, "IF-"+oldHost+"_"+type+"%");
						ps.setString(7, oldHost);
						ps.executeUpdate();
					}catch(final Exception e){
						toReturn = "failure";
						e.printStackTrace();
					}finally{
						AMConnectionPool.closePreparedStatement(ps);
					}

					// SAP settings may store the host as its full name, its address or its short
					// name. All three forms are derived from oldHost through InetAddress, and any
					// matching row is replaced. An exception here is only logged and does not mark
					// the result as failed.
					if(comp_type.equals("SAP")){
						try{
							final String fqdn = InetAddress.getByName(oldHost).getCanonicalHostName();
							final String ip = InetAddress.getByName(oldHost).getHostAddress();
							// The lazy match with the lookahead takes the text before the first
							// dot, so "web01.example.com" gives "web01"; with no dot the full name
							// is kept.
							final Pattern pattern = Pattern.compile("(.+?)(?=\\.)");
							final Matcher matcher = pattern.matcher(fqdn);
							String host = fqdn;
							if (matcher.find()) {
								host = matcher.group(1);
							}
							String preparedStatementquery = null;
							if(DBQueryUtil.isAdminPgsql()){
								query="update AM_SAP_Config set HOST='"+newHost+"' where (HOST ilike '"+fqdn+"') OR (HOST ilike '"+ip+"') OR (HOST ilike '"+host+"')";
							}else{
								query="update AM_SAP_Config set HOST='"+newHost+"' where (HOST like '"+fqdn+"') OR (HOST like '"+ip+"') OR (HOST like '"+host+"')";
							}
							// ilike compares case-insensitively on PostgreSQL; other databases use
							// like.
							if(DBQueryUtil.isPgsql()){
								preparedStatementquery = "UPDATE AM_SAP_Config set HOST=? where (HOST ilike ?) OR (HOST ilike ?) OR (HOST ilike ?)";
							}else{
								preparedStatementquery = "UPDATE AM_SAP_Config set HOST=? where (HOST like ?) OR (HOST like ?) OR (HOST like ?)";
							}
							EnterpriseUtil.addUpdateQueryToFile(query);
							ps = AMConnectionPool.getPreparedStatement(preparedStatementquery);
							ps.setString(1, newHost);
							ps.setString(2, fqdn);
							ps.setString(3, ip);
							ps.setString(4, host);
							ps.executeUpdate();
						}catch(final Exception e1){
							e1.printStackTrace();
						}finally{
							AMConnectionPool.closePreparedStatement(ps);
						}
					}
					// Restarts the service's collection task under its renamed resource name; the
					// call returns at once when the name did not change.
					updateScheduleTaskHashTable(newResourceName, oldResourceName);
					if(!"failure".equals(toReturn)){
						toReturn = "success";
					}
					AMLog.debug(type+":: Host name for "+type+" monitor has been updated successfully.New IP"+newHost+"  Old "+oldHost);
				}

			}
		}catch(final Exception e){
			AMLog.debug("Exception in UpdateIpUtil -> updateDetailsInDB API for IP Address :"+oldIp+" with component type :"+comp_type);
			e.printStackTrace();
		}
		return toReturn;
	}


	/**
	 * Applies the requested change to every resource and returns a JSON object mapping each
	 * resource id to a localized message. Resources refused by the Kerberos check or the duplicate
	 * check get a message and are skipped. The mode flags are tried in the order replaceHostIP,
	 * replaceHost, replaceIP. A successful change is also written to the audit log.
	 */
	public static JSONObject updateIPInDBAndNmsCache(final List<String> resIDList,final Map<String, Boolean> params,final JSONObject jsonInputObj){

		String oldResName = null;
		final AuditUtil au = new AuditUtil();
		final Map<String, HashMap<String, String>> resourceIdVsIPMap = getResIdsAndOldIps(resIDList);
		final JSONObject responseJsonObj = new JSONObject();
		final StringBuffer updateMessage = new StringBuffer();
		try{
			// The params map must hold all four keys; unboxing a missing key throws, the catch
			// below handles it, and an empty response is returned.
			final boolean replaceHostAndIP = params.get("replaceHostIP");
			final boolean replaceHostAlone = params.get("replaceHost");
			final boolean replaceIPAlone  = params.get("replaceIP");
			final boolean updateAllMonitors = params.get("updateAllMonitors");


			for (final Map.Entry<String,HashMap<String, String>> entrySet : resourceIdVsIPMap.entrySet()) {

				final String resID = entrySet.getKey();
				final HashMap<String,String> resourceMap = entrySet.getValue();
				oldResName = resourceMap.get("RESOURCENAME");
				final String displayName = resourceMap.get("DISPLAYNAME");
				final String oldIp = resourceMap.get("TARGETADDRESS");

				// For resource 1001, a host change reads "newResourceName_1001" and an IP-only
				// change reads "1001".
				final String givenIp_Hostname = (replaceHostAlone || replaceHostAndIP ?  jsonInputObj.getString("newResourceName_"+resID):jsonInputObj.getString(resID));

				final boolean ip_hostNotinDomain = UpdateIPUtil.isKerberosEnabledForHostAndValidateFQDN(Long.parseLong(resID), givenIp_Hostname);
				if(ip_hostNotinDomain){
					responseJsonObj.put(resID, FormatUtil.getString("am.webclient.updateip.monitors.kerberosmessage",new String[]{displayName}));
					continue;
				}//check for kerberos enabled hosts

				// Passing replaceIPAlone makes the duplicate check compare addresses in IP-only
				// mode and host names otherwise.
				final String existingServerMonitorsWithGivenIp = UpdateIPUtil.checkIPAddressExistsForOtherHosts(givenIp_Hostname, Long.valueOf(resID), replaceIPAlone);
				if(existingServerMonitorsWithGivenIp != null){
					responseJsonObj.put(resID, FormatUtil.getString(FormatUtil.getString("am.webclient.updateip.existing.server",new String[]{existingServerMonitorsWithGivenIp.toString()})));
					continue;
				} // check to ensure same IP/Host Exists for other monitor

				final StringBuffer servicesName = new StringBuffer();
				final String resTypeForServer = resourceMap.get("COMPONENTNAME");
				// Service display names are gathered only for servers changed together with all
				// their services, so the success message and the audit entry can name them.
				if(updateAllMonitors && ("HOST").equals(resTypeForServer)){
					final ArrayList<HashMap<String, String>> servicesList =  UpdateIPUtil.getResourceDetailsForServices(oldIp, Long.valueOf(resID));
					for (int serviceCount = 0; serviceCount < servicesList.size(); serviceCount++) {
						servicesName.append(", ").append(servicesList.get(serviceCount).get("dispname"));
					}
				}

				final String resNameForAudit = UpdateIPUtil.getResourceNamefromResID(Long.valueOf(resID));

				String auditIP = null,auditHN = null;
				// JSONObject.getString throws when a key is absent, so both keys must exist for
				// every id in every mode; otherwise the remaining resources are not processed.
				final String newIp = jsonInputObj.getString(resID);
				final String newHostname = jsonInputObj.getString("newResourceName_"+resID);


				updateMessage.setLength(0);
				if(replaceHostAndIP){
					String temp = UpdateIPUtil.updateHostnameIP(resID, newHostname, newIp, oldIp, updateAllMonitors,resourceMap);
					updateMessage.append(temp);
					auditIP = newIp;auditHN = newHostname;
				}else if(replaceHostAlone){
					// Passes the old address as the new one, so only the name changes.
					String temp = UpdateIPUtil.updateHostnameIP(resID, newHostname, oldIp, oldIp, updateAllMonitors,resourceMap);
					updateMessage.append(temp);
					auditIP = oldIp;auditHN = newHostname;
				}else if(replaceIPAlone){
					// Passes the current name as the new host name, so only the address changes.
					String temp = UpdateIPUtil.updateHostnameIP(resID, resNameForAudit,newIp, oldIp, updateAllMonitors,resourceMap);
					updateMessage.append(temp);
					auditIP = newIp;auditHN = resNameForAudit;
				}

				// StringBuffer.append(null) appends "null", which matches none of these checks, so
				// a resource whose update returned null gets no response entry.
				if(updateMessage.indexOf("sameIps") != -1){
					responseJsonObj.put(resID, FormatUtil.getString(FormatUtil.getString("am.webclient.updateip.monitors.helpmessage",new String[]{displayName})));
				}else if(updateMessage.indexOf("failure") != -1){
					responseJsonObj.put(resID, FormatUtil.getString(FormatUtil.getString("am.webclient.updateip.monitors.failuremessage",new String[]{displayName})));
				}else if(updateMessage.indexOf("success") != -1){
					// servicesName starts with ", ", so a host with one service yields text such
					// as "web01, MySQL-1".
					responseJsonObj.put(resID, FormatUtil.getString(FormatUtil.getString("am.webclient.updateip.monitors.successmessage",new String[]{displayName+servicesName.toString()})));
					au.addChangestoAudit(242, Long.parseLong(resID), "am.webclient.updateip.success.audit", new String[]{displayName+servicesName,auditIP,auditHN}, System.currentTimeMillis());
				}
			}
		}catch(final Exception ex){
			ex.printStackTrace();
		}
		return responseJsonObj;
	}



	/**
	 * Returns a JSON object mapping each resource id to an object {address: name}. Server rows
	 * take these values from CollectData and service rows from InetService. A null or empty list
	 * returns an empty object at once.
	 */
	public static JSONObject getHostnameAndIPfromDB(List<String> resIdsList) {

		ResultSet results = null;
		final JSONObject resolvedDetailsJObject = new JSONObject();
		PreparedStatement ps = null;
		if(resIdsList == null || resIdsList.isEmpty()){
			return resolvedDetailsJObject;
		}
		try{
			String getResourceDetailsquery = "select CollectData.TARGETADDRESS, AM_ManagedObject.RESOURCEID, AM_ManagedObject.RESOURCENAME from AM_ManagedObject join CollectData on AM_ManagedObject.RESOURCENAME=CollectData.RESOURCENAME and AM_ManagedObject.type=CollectData.RESOURCETYPE where RESOURCEID "+DBQueryUtil.getInPreparedStmt(resIdsList.size())+" and CollectData.COMPONENTNAME='HOST' union select InetService.TARGETADDRESS, AM_ManagedObject.RESOURCEID, InetService.TARGETNAME from AM_ManagedObject join InetService on AM_ManagedObject.RESOURCENAME=InetService.NAME where RESOURCEID "+DBQueryUtil.getInPreparedStmt(resIdsList.size());
			ps = AMConnectionPool.getPreparedStatement(getResourceDetailsquery);
			// The first half of the UNION uses parameters 1 to n and the second half uses n+1 to
			// 2n; with two ids they fill positions 1 and 3, then 2 and 4.
			int psIndexSetOne = 1;
			int psIndexSetTwo = resIdsList.size() + 1;
			for (String resourceId : resIdsList) {
				ps.setString(psIndexSetOne++, resourceId);
				ps.setString(psIndexSetTwo++, resourceId);
			}
			results = AMConnectionPool.executeQuery(ps);

			while(results.next()){

				final JSONObject innerResolvedDetailsJObject = new JSONObject();
				String resID = results.getString("RESOURCEID");
				innerResolvedDetailsJObject.put(results.getString("TARGETADDRESS"), results.getString("RESOURCENAME"));
				// If an id has several rows, the later row's object replaces the earlier one.
				resolvedDetailsJObject.put(resID, innerResolvedDetailsJObject);
			}
		}
		catch(Exception e){
			AMLog.debug("UpdateIPUtil -- Exception caught in getHostnameAndIPfromDB for resIdsList --> "+resIdsList);
			e.printStackTrace();
		}
		finally{
			AMConnectionPool.closeResultSetandPrepStmt(results, ps);
		}

		return resolvedDetailsJObject;
	}



	/**
	 * Treats every value as an IP address and reverse-resolves it, substituting a localized "not
	 * resolved" message when DNS returns nothing. A non-String value makes the cast throw.
	 */
	public static JSONObject getResolvednames(final JSONObject jupdateDetailsObj) throws JSONException{
		final Iterator<String> jsonkeys = jupdateDetailsObj.keys();
		final JSONObject resolvedDetailsJObject = new JSONObject();
		while(jsonkeys.hasNext()){
			final String eachkey = jsonkeys.next();
			final String givenIP = (String) jupdateDetailsObj.get(eachkey);
			String resolvedname = UpdateIPUtil.getResolvedname(givenIP, "resolveall");
			if(resolvedname==null) {
				resolvedname = FormatUtil.getString("am.webclient.updateip.notresolve");
			}
			resolvedDetailsJObject.put(eachkey, resolvedname);
		}
		return resolvedDetailsJObject;
	}


	/**
	 * Proposes a resolved value for each resource, depending on choosenType. For "replaceIP" it
	 * forward-resolves the current host name to an address. For "replaceHost" and "resolveall" it
	 * reverse-resolves the stored address to a name.
	 */
	public static JSONObject resolveHostNamendIP(final List<String> resIdsList, final String choosenType) throws JSONException {

		final JSONObject resolvedDetailsJObject = new JSONObject();
		final Map<String, HashMap<String, String>> resourceIdVsNameInDB = UpdateIPUtil.getResIdsAndOldIps(resIdsList);
		String resolveddetails = null;
		String resourceId = null;
		boolean needToResolve = true;
		String hostOrIP;
		HashMap<String, String> map;

		for (final Map.Entry<String,HashMap<String, String>> entrySet : resourceIdVsNameInDB.entrySet()) {

			resourceId = entrySet.getKey();
			map = entrySet.getValue();
			needToResolve = true;

			if("replaceIP".equalsIgnoreCase(choosenType)){
				hostOrIP = UpdateIPUtil.getResourceNamefromResID(Long.valueOf(resourceId));
				// A monitor whose stored name equals its address was added by IP, so no DNS query
				// is made and the address is returned as it is.
				if(hostOrIP.equals(map.get("TARGETADDRESS"))){
					needToResolve = false;
					resolveddetails = hostOrIP;
				}
			}else{
				hostOrIP = map.get("TARGETADDRESS");
			}

			if(needToResolve){
				// "replaceIP" is neither "resolveall" nor "replaceHost", so getResolvedname runs
				// an A query here; the other types run a PTR query.
				resolveddetails = UpdateIPUtil.getResolvedname(hostOrIP, choosenType);
				if(resolveddetails==null) {
					resolveddetails = FormatUtil.getString("am.webclient.updateip.notresolve");
				}
			}
			resolvedDetailsJObject.put(resourceId, resolveddetails);
		}
		return resolvedDetailsJObject;
	}

}
