/*
 * Works out which monitors a monitor-group or monitor-type alarm template should reach, applies or
 * deletes that template's threshold and action configuration, strips template-derived
 * configuration when monitors leave a group, and writes audit entries for each change. Applying
 * runs from applyTemplateConfiguration into getResourceIDsToApplyForTemplate, which gathers
 * candidates and narrows them through removeResIDswithMonitorGroupTemplates and
 * removeResourceIdsToNotApply. Removal runs through removeThresholdsforMonitor, which first asks
 * getResourceIDswithTemplateApplied which monitors really carry the group's template. A group ID
 * of 0 stands for a monitor-type template throughout. State is shared only through caller-supplied
 * vectors and JSONObjects and the static AuditUtil.
 */
package com.adventnet.appmanager.fault;

import com.adventnet.appmanager.db.AMBatchStmtExecutor;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.dbcache.AMCacheHandler;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.AMPredefinedThresholdConfiguration;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.ParentChildRelationalUtil;
import com.calvodex.apm.anomaly.AnomalyAPIImpl;
import com.me.apm.server.audit.AuditUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class ThresholdAssociationUtil {

	/**
	 * Sentinel for "nothing to show". getNameForIds returns it for a missing key or a failed
	 * lookup. The String overload of checkAndAppendAuditMessage drops the audit key when a value
	 * equals it, compared case-insensitively.
	 */
	private static final String EMPTY_KEY = "-";
	
	/**
	 * Shared by every method that writes an audit record. It is public and not final, so other
	 * code can reassign it.
	 */
	public static AuditUtil auditUtil = new AuditUtil();
	
	/**
	 * Removes from tempresourceIDs each monitor that already has its own mapping for the
	 * attribute, meaning a threshold configuration or action that belongs to no template for the
	 * resource type. resourceidList must be the same IDs as a comma string. The removed IDs are
	 * stored in resIDsNotApplied under "IndividualMonitorResIDs", and on an admin server they are
	 * also added to resIDsToNotApplyTemplate.
	 */
	public static void removeResourceIdsToNotApply(int attributeID, String resourceidList, Vector<Integer> tempresourceIDs,String resourceType,int attribType,Vector<Integer> resIDsToNotApplyTemplate,JSONObject resIDsNotApplied,int thresholdType){
		// The first SELECT finds threshold mappings whose configuration ID is not a template
		// configuration. The UNION finds anomaly mappings whose resource ID is not a template
		// owner ID. prepareWithResourceType binds resourceType to all four placeholders.
		String checkQuery="SELECT DISTINCT (ATM.ID) FROM AM_ATTRIBUTETHRESHOLDMAPPER AS ATM, AM_PredefinedThreshold AS PT WHERE ATM.ID IN ("+resourceidList+") AND ATM.ATTRIBUTE = "+attributeID+" AND ATM.ATTRIBUTE=PT.ATTRIBUTEID AND PT.RESOURCETYPE = ? AND ATM.THRESHOLDCONFIGURATIONID NOT IN (SELECT THRESHOLDCONFIGURATIONID FROM AM_PredefinedThreshold WHERE ATTRIBUTEID ="+attributeID+" AND RESOURCETYPE = ?)";
		checkQuery+=" UNION SELECT DISTINCT (ATM.RESOURCEID) AS ID FROM AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER AS ATM, AM_PredefinedThreshold AS PT WHERE ATM.RESOURCEID IN ("+resourceidList+") AND ATM.ATTRIBUTEID="+attributeID+" AND ATM.ATTRIBUTEID=PT.ATTRIBUTEID AND PT.RESOURCETYPE = ? AND ATM.RESOURCEID NOT IN (SELECT ID FROM AM_PredefinedThreshold WHERE ATTRIBUTEID ="+attributeID+" AND RESOURCETYPE = ?)";
		// For attribute types 1 and 2 the whole query is replaced, so only action mappings are
		// checked and the anomaly UNION is dropped. Two placeholders remain.
		if(attribType == 2 || attribType == 1){
			checkQuery="SELECT DISTINCT (AAM.ID) FROM AM_ATTRIBUTEACTIONMAPPER AS AAM, AM_PredefinedAction AS PA WHERE AAM.ID IN ("+resourceidList+") AND AAM.ATTRIBUTE = "+attributeID+" AND AAM.ATTRIBUTE=PA.ATTRIBUTEID AND PA.RESOURCETYPE = ? AND AAM.ACTIONID NOT IN (SELECT ACTIONID FROM AM_PredefinedAction WHERE ATTRIBUTEID ="+attributeID+" AND RESOURCETYPE = ?)";
		}
		ResultSet rs =null;
		PreparedStatement ps = null;
		int resourceIDtoRemove = 0;
		
		Vector<Integer> resIDRemovedIDsList = new Vector<Integer>();
		try {
			ps = prepareWithResourceType(checkQuery, resourceType);
			rs = ps.executeQuery();
			while (rs.next()) {
				resourceIDtoRemove = rs.getInt("ID");
				// getInt returns 0 for SQL NULL, so a null ID is never taken as a monitor.
				if(resourceIDtoRemove != 0){
					// Integer.valueOf forces Vector.remove(Object). With a plain int, ID 5 would
					// instead remove the element at position 5.
					tempresourceIDs.remove(Integer.valueOf(resourceIDtoRemove));
					resIDRemovedIDsList.add(resourceIDtoRemove);
					if(EnterpriseUtil.isAdminServer())
					{
						resIDsToNotApplyTemplate.add(resourceIDtoRemove);
					}
				}
			}
			if(resIDRemovedIDsList.size() > 0){
 				// A Vector [12, 15] becomes "12, 15", the form later resolved to display names for
 				// the audit.
 				String resIDs = resIDRemovedIDsList.toString().replace("[", "").replace("]", "");
 				resIDsNotApplied.put("IndividualMonitorResIDs", resIDs);
 			}
		} catch (Exception e) {			
			// A failure is logged and swallowed. IDs removed before the failure stay removed, and
			// the rest stay in the list.
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: removeResourceIdsToNotApply() :: Exception occured while executing query :: "+checkQuery);
			e.printStackTrace();
		}finally{
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
	/**
	 * Builds the monitors a template should be applied to, then filters them in order. It starts
	 * from the group's tree or every monitor of the type. It drops monitors whose other groups
	 * have a template for the attribute. It expands to child resources for secondary-level
	 * attributes. For type templates it drops monitors covered by group templates. Unless
	 * overrideConfig is set, it drops individually configured monitors. The three caller-owned
	 * collections are filled as side effects, and a new vector is returned.
	 */
	public static Vector<Integer> getResourceIDsToApplyForTemplate(int groupID,String attrResourceType,boolean isMGTemplate, boolean isMonTypeTemplate, boolean overrideConfig, String resourceType,String isSecondaryLevelAttr, int attributeID,int attribType,Vector<Integer> resIdsinMultipleGroups,String deleteConfigType,Vector<Integer> resIDsToNotApplyTemplate,JSONObject resIDsNotApplied,int thresholdType)
	{
		Vector<Integer> monitorResIDs = new Vector<Integer>();
		// Resource IDs the template is applied to, including secondary level resources where applicable
		Vector<Integer> tempresourceIDs = new Vector<Integer>();
		Vector<Integer> toremove = new Vector<Integer>();
		
		if (isMGTemplate) {
			// The group tree is collected into monitorResIDs by DBUtil.
			DBUtil.getAllChildsinTree(monitorResIDs, groupID, resourceType);
		} else {
			Vector<String> tempresidsOfGivenResType = DBUtil.getResIdsOfGivenResTypes(resourceType);
			for (String tempResID : tempresidsOfGivenResType) {
				// The contains check keeps each monitor ID once.
				if(!monitorResIDs.contains(Integer.parseInt(tempResID)))
					monitorResIDs.add(Integer.parseInt(tempResID));
			}
		}
		
		// A type template (groupID 0) breaks on the first pass, so no monitor gets the other-group
		// lookup. groupID != 0 is tested first, so no query runs for it either.
		for(int resourceID:monitorResIDs)
		{
			// Skip monitors whose other monitor groups already have a template for this attribute, unless monitor configurations are being deleted
			if(groupID != 0 && isMultipleGroupTemplateApplicable(resourceID, attributeID, attribType, groupID,thresholdType) && !"deleteMonConfig".equals(deleteConfigType)) {
				// resIdsinMultipleGroups is owned by the caller and may already hold IDs, so
				// duplicates are skipped.
				if(!resIdsinMultipleGroups.contains(resourceID))
				{
					resIdsinMultipleGroups.add(resourceID);
				}
				// Removal waits until after the loop, because removing from monitorResIDs inside
				// the for-each would throw ConcurrentModificationException.
				toremove.add(resourceID);
				continue;
			}
			// No group check is needed for monitor type templates
			if(groupID == 0){
				break;
			}
		}
		
		for(int tempidtoremove:toremove)
		{
			// The cast selects remove(Object), so the value is removed rather than the element at
			// that index.
			monitorResIDs.remove((Object)tempidtoremove);
		}
		
		// isSecondaryLevelAttr is the same on every pass. Either each monitor is replaced by its
		// matching child and third-level resources, leaving the monitor itself out, or the first
		// pass copies every monitor and breaks. For example, monitors [10, 11] on a non-secondary
		// attribute give [10, 11] after one pass.
		for(int resID:monitorResIDs)
		{
			if(isSecondaryLevelAttr != null && isSecondaryLevelAttr.equals("true")){
					Vector<String> secondaryLevelResIDs = new Vector<String>();
					secondaryLevelResIDs = DBUtil.getChildMonitorsMatchingType(String.valueOf(resID), attrResourceType);
					Vector<String> thirdLevelResourceIDs = DBQueryUtil.getThirdLevelMOResourceIDs(resID,attrResourceType);
					if(!thirdLevelResourceIDs.isEmpty())
					{
						secondaryLevelResIDs.addAll(thirdLevelResourceIDs);
					}
					for(String secResID:secondaryLevelResIDs){
						// The same child can come from both lookups or from two parents, so each
						// ID is kept once.
						if(!tempresourceIDs.contains(Integer.parseInt(secResID)))
							tempresourceIDs.add(Integer.parseInt(secResID));
					}
			} else {
				tempresourceIDs.addAll(monitorResIDs);
				break;
			}
		}
		
		try {
			// The list is reported in the audit under "resIdsinMultipleGroups". It can include IDs
			// the caller collected before this call.
			if(resIdsinMultipleGroups.size() > 0){
				String multipleGroupResId = resIdsinMultipleGroups.toString().replace("[", "").replace("]", "");
				resIDsNotApplied.put("resIdsinMultipleGroups", multipleGroupResId);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		// This string is built once, before either filter runs. It serves as the IN list for
		// removeResourceIdsToNotApply, and IDs already removed by the group-template filter are
		// simply not found again.
		String resourceIDList = tempresourceIDs.toString().replace("[", "").replace("]", "");
		AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: getResourceIDsToApplyForTemplate() :: isMonitorGroupTemplate :: "+isMGTemplate+" isMonitorTypeTemplate :: "+isMonTypeTemplate+" :: List of RESOURCEIDs in MG/Type :: " + resourceIDList.toString());
		// Filtering is only needed when there are resource IDs to apply the template to
		if (!resourceIDList.isEmpty()) {
			// The group-template filter runs before the individual-configuration filter, and both
			// mutate tempresourceIDs in place.
			if(isMonTypeTemplate)
			{
				removeResIDswithMonitorGroupTemplates(tempresourceIDs, attributeID, attribType,resourceType,resIDsToNotApplyTemplate,resIDsNotApplied,thresholdType);
			}

			// When overrideConfig is true, individually configured monitors are kept, so the
			// template replaces their settings.
			if (!overrideConfig) {
				removeResourceIdsToNotApply(attributeID, resourceIDList, tempresourceIDs,resourceType,attribType,resIDsToNotApplyTemplate,resIDsNotApplied,thresholdType);
				AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: after removeResourceIdsToNotApply : attributeID:"+attributeID+" tempresourceIDs:"+tempresourceIDs);
			}
		}

		AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: getResourceIDsToApplyForTemplate() :: isMonitorGroupTemplate :: "+isMGTemplate+" isMonitorTypeTemplate :: "+isMonTypeTemplate+" :: List of RESOURCEIDs to Apply MG/Type Template :: " + resourceIDList.toString());
		return tempresourceIDs;
	}

	/**
	 * For a monitor-type template, removes from tempresourceIDs every monitor whose mapping for
	 * the attribute comes from a template with a nonzero owner ID, meaning a monitor-group
	 * template. It records those IDs under "MonitorGroupRemovedResIDs" and, on an admin server, in
	 * resIDsToNotApplyTemplate.
	 */
	public static void removeResIDswithMonitorGroupTemplates(Vector<Integer> tempresourceIDs, int attributeID, int attribType, String resourceType,Vector<Integer> resIDsToNotApplyTemplate, JSONObject resIDsNotApplied,int thresholdType) {
		String monitorResIDList = tempresourceIDs.toString().replace("[", "").replace("]", "");
		AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: Monitor Type Template :: RESOURCEIDS For Monitor Type :: " + resourceType+" :: "+monitorResIDList);
		String query = "SELECT DISTINCT (ATM.ID) FROM AM_ATTRIBUTETHRESHOLDMAPPER AS ATM, AM_PredefinedThreshold AS PT WHERE ATM.ID IN (" + monitorResIDList + ") AND ATM.ATTRIBUTE = " + attributeID + " AND ATM.ATTRIBUTE=PT.ATTRIBUTEID AND PT.RESOURCETYPE = ? AND ATM.THRESHOLDCONFIGURATIONID IN (SELECT THRESHOLDCONFIGURATIONID FROM AM_PredefinedThreshold WHERE ATTRIBUTEID =" + attributeID +" AND RESOURCETYPE = ? AND ID != 0)";
		// For thresholdType 2 the anomaly mapper is checked, and the resource ID is matched
		// against nonzero template owner IDs.
		if(thresholdType == 2)
		{
			query = "SELECT DISTINCT (ATM.RESOURCEID) AS ID FROM AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER  AS ATM, AM_PredefinedThreshold AS PT WHERE ATM.RESOURCEID IN (" + monitorResIDList + ") AND ATM.ATTRIBUTEID = " + attributeID + " AND PT.RESOURCETYPE = ? AND ATM.RESOURCEID IN (SELECT ID FROM AM_PredefinedThreshold WHERE ATTRIBUTEID =" + attributeID +" AND RESOURCETYPE = ? AND ID != 0)";
		}		
		// This check comes last, so for attribute types 1 and 2 the action query wins even when
		// thresholdType is 2.
		if (attribType == 2 || attribType == 1) {
			query = "SELECT DISTINCT (AAM.ID) FROM AM_ATTRIBUTEACTIONMAPPER AS AAM, AM_PredefinedAction AS PA WHERE AAM.ID IN (" + monitorResIDList + ") AND AAM.ATTRIBUTE = " + attributeID + " AND AAM.ATTRIBUTE=PA.ATTRIBUTEID AND PA.RESOURCETYPE = ? AND AAM.ACTIONID IN (SELECT ACTIONID FROM AM_PredefinedAction WHERE ATTRIBUTEID =" + attributeID +" AND RESOURCETYPE = ? AND ID != 0)";
		}
		ResultSet rs = null;
		PreparedStatement ps = null;
		int resourceIDtoRemove = 0;
		Vector<Integer> resIDsNotAppliedList = new Vector<Integer>();
		try {
			ps = prepareWithResourceType(query, resourceType);
			rs = ps.executeQuery();
			while (rs.next()) {
				resourceIDtoRemove = rs.getInt("ID");
				if (resourceIDtoRemove != 0) {
					tempresourceIDs.remove(Integer.valueOf(resourceIDtoRemove));
					resIDsNotAppliedList.add(resourceIDtoRemove);
					if(EnterpriseUtil.isAdminServer())
					{
						resIDsToNotApplyTemplate.add(resourceIDtoRemove);
					}
				}
			}
			if(resIDsNotAppliedList.size() > 0){
 				String resIDs = resIDsNotAppliedList.toString().replace("[", "").replace("]", "");
 				resIDsNotApplied.put("MonitorGroupRemovedResIDs", resIDs);
 			}
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: Monitor Type Template ::" + resourceType + " :: After removing resourceIDs with Monitor Group Templates associated :: " + monitorResIDList);
		} catch (Exception e) {
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: removeResIDswithMonitorGroupTemplates() :: Exception occured while executing query :: " + query);
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
	
	/**
	 * Returns true when the monitor belongs to at least one group besides groupID that has a
	 * template row for the attribute. The monitor's groups come from parent-child rows whose
	 * parent is in AM_HOLISTICAPPLICATION. If either query fails, the count stays 0 and the result
	 * is false.
	 */
	public static boolean isMultipleGroupTemplateApplicable(int resID,int attributeID,int attribType,Integer groupID,int thresholdType){
		// -1 means the attribute type has to be looked up
		if(attribType == -1){
        	attribType = getAttributeType(attributeID);
        }
		
		boolean isMultipleGroupTemplate = false;
		int templateCount = 0;
		Vector<Integer> groups = new Vector<Integer>();
		ResultSet rs = null;
		String checkquery = "select HAID from AM_PARENTCHILDMAPPER, AM_HOLISTICAPPLICATION where AM_PARENTCHILDMAPPER.PARENTID=AM_HOLISTICAPPLICATION.HAID and AM_PARENTCHILDMAPPER.CHILDID="+resID;
		try {
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil:isMultipleGroupTemplateApplicable: checkquery:"+checkquery);
			rs = AMConnectionPool.executeQueryStmt(checkquery);
			while(rs.next())
			{
				groups.add(rs.getInt("HAID"));
			}
		} catch (Exception e) {	
			e.printStackTrace();
		}finally{
			AMConnectionPool.closeResultSet(rs);
		}
		String groupsList = "";
		// groupID is declared Integer, so this resolves to Vector.remove(Object) and removes the
		// group's own ID by value.
		groups.remove(groupID);// only the monitor's other groups are checked
		// With no other groups the count stays 0, and the second query is never run.
		if(groups.size() > 0)
		{
			groupsList = groups.toString().replace("[", "").replace("]", "");
			String templateCheckqry = "SELECT COUNT(*) FROM AM_PredefinedThreshold WHERE ATTRIBUTEID="+attributeID+" AND ID IN ("+groupsList+")";
			// For thresholdType 2, only template rows whose THRESHOLDCONFIGURATIONID is '-1' are
			// counted.
			if(thresholdType == 2)
			{
				templateCheckqry=templateCheckqry+" AND THRESHOLDCONFIGURATIONID='-1'";
			}
			// Attribute types 1 and 2 count action templates instead. For thresholdType 2 these
			// are limited to severities 1 and 5.
			if(attribType == 2 || attribType == 1)
			{
				templateCheckqry="SELECT COUNT(*) FROM AM_PredefinedAction WHERE ATTRIBUTEID="+attributeID+" AND ID IN ("+groupsList+")";
				if(thresholdType == 2)
				{
					templateCheckqry=templateCheckqry+" AND SEVERITY IN (1, 5)";
				}
			}
			try {
				rs = AMConnectionPool.executeQueryStmt(templateCheckqry);
				if(rs.next())
				{
					templateCount = rs.getInt(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				AMConnectionPool.closeResultSet(rs);
			}
		}
		// Any nonzero count means true. For example, other groups [7, 9] with one matching row
		// give count 1 and return true.
		isMultipleGroupTemplate = (templateCount==0)?false:true;
		AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: isMultipleGroupTemplate :: "+isMultipleGroupTemplate+" Duplicate Template MG Groups :: " + groupsList);
		return isMultipleGroupTemplate;
	}
	

	/**
	 * Deletes only the template definition rows, threshold first and then action, for one
	 * attribute, owner ID and resource type. Per-monitor mappings are not touched. If the first
	 * delete throws, the second is skipped and the error is logged.
	 */
	public static void deletePredefinedTemplate(int attributeID, int groupID, String resourceType)
	{
		try {
			String query = new StringBuilder("DELETE FROM AM_PredefinedThreshold WHERE ATTRIBUTEID='").append(attributeID).append("' AND ID=").append(groupID).append(" AND RESOURCETYPE = ?").toString();
			executeUpdateWithResourceType(query, resourceType);
			query = new StringBuilder("DELETE FROM AM_PredefinedAction WHERE ATTRIBUTEID='").append(attributeID).append("' AND ID=").append(groupID).append(" AND RESOURCETYPE = ?").toString();
			executeUpdateWithResourceType(query, resourceType);
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: deleteTemplate :: Exception occured while deleting template for ATTRIBUTE :: " + attributeID + " GROUPID :: " + groupID + " RESOURCETYPE ::" + resourceType + " Exception :: " + e.getMessage());
		}
	}
	
	
	/**
	 * Entry point for a template change, chosen by deleteConfigType. "deleteTemplate" removes only
	 * the definition. "deleteMonConfig" removes the template's configuration from the selected
	 * monitors and then the definition. Any other value applies the template to the selected
	 * monitors. Each path ends in one audit record built from a comma-separated key list and a
	 * params array. Every monitor passed to updateThreshold is also added to resourceIDsToSynch.
	 */
	public static void applyTemplateConfiguration(int groupID, String attrResourceType, JSONObject thresholdAndActionDetails, boolean isMGTemplate, boolean isMonTypeTemplate, boolean overrideConfig, 
			String resourceType, String isSecondaryLevelAttr, String deleteConfigType,int attributeID,int attribType,Vector<Integer> resIdsinMultipleGroups,Vector<Integer> resIDsToNotApplyTemplate,String resIDsToNotApplyfromAdminStr,
			Vector<Integer> resourceIDsToSynch, String resIDsToSynchfromAdminStr, int thresholdType) 
	{
		try {
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: applyTemplateConfiguration :: Inside attributeID:"+attributeID+" attribType:"+attribType+" groupID:" + groupID+" attrResourceType:"+attrResourceType+" isMGTemplate:"+isMGTemplate+" isMonTypeTemplate:"+isMonTypeTemplate+" overrideConfig:"+overrideConfig+" isSecondaryLevelAttr:"+isSecondaryLevelAttr+" deleteConfigType:"+deleteConfigType+" thresholdType :"+thresholdType);
			// Default audit action for the apply path. Both delete paths overwrite it.
			int auditActionId = 216;
			String[] params = new String[0];
			// getString throws when "fromAdmin" is missing. That jumps to the outer catch before
			// anything is changed or audited.
			String fromAdmin = thresholdAndActionDetails.getString("fromAdmin");
			StringBuffer auditMessage = new StringBuffer();
			String attributeName = DBQueryUtil.getAttributeNameForAttributeIds(String.valueOf(attributeID), resourceType);
			// This path changes no monitor mappings and adds nothing to resourceIDsToSynch.
			if("deleteTemplate".equals(deleteConfigType))
			{
				deletePredefinedTemplate(attributeID, groupID, resourceType);
				auditActionId = 217;
				if(groupID != 0)
				{
					// Keys and params must line up. With a group, the group's display name is the
					// third param.
					auditMessage.append("am.audit.at.del2").append(",am.audit.at.del3").append(",am.audit.at.cr4");
					checkAndAppendAuditMessage(Boolean.parseBoolean(fromAdmin), auditMessage, ",am.audit.at.cr10");
					params = new String[]{resourceType,attributeName,DBUtil.getDisplaynameforResourceID(String.valueOf(groupID))};
				}
				else
				{
					auditMessage.append("am.audit.at.del1").append(",am.audit.at.cr4");
					checkAndAppendAuditMessage(Boolean.parseBoolean(fromAdmin), auditMessage, ",am.audit.at.cr10");
					params = new String[]{resourceType,attributeName};
				}
			}
			else
			{			
				Vector<Integer> resourceIDsToApply = new Vector<Integer>();
				JSONObject resIDsNotApplied = new JSONObject();
				// Selection also runs for "deleteMonConfig". In that mode the other-group skip is
				// turned off, so monitors that also sit in other templated groups are included.
				resourceIDsToApply = getResourceIDsToApplyForTemplate(groupID, attrResourceType, isMGTemplate, isMonTypeTemplate,
						overrideConfig, resourceType, isSecondaryLevelAttr,attributeID,attribType,resIdsinMultipleGroups,deleteConfigType,resIDsToNotApplyTemplate,resIDsNotApplied,thresholdType);
				// "-" equals EMPTY_KEY, so the monitor-name audit keys are left out when no
				// monitor is selected.
				String resourceNameToApply = "-";
				if (resourceIDsToApply.size() > 0) {
					resourceNameToApply = DBQueryUtil.getDisplayNameFromIds(resourceIDsToApply.toString().replace("[", "").replace("]", ""));
				}
				try {
					// On a managed server, IDs the admin sent as a comma string such as "3, 8" are
					// excluded. If any entry is not numeric, parsing throws before removeAll runs,
					// so no ID is excluded.
					if (EnterpriseUtil.isManagedServer() && resIDsToNotApplyfromAdminStr!=null && !"".equals(resIDsToNotApplyfromAdminStr)) {
						List<Integer> resIDsToNotApplyfromAdmin = new ArrayList<Integer>();
						for(String tempid : resIDsToNotApplyfromAdminStr.split(","))
						{
							resIDsToNotApplyfromAdmin.add(Integer.parseInt(tempid.trim()));
						}
						resourceIDsToApply.removeAll(resIDsToNotApplyfromAdmin);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: resIDsToNotApplyfromAdmin :: Exception from Configure Alarms template changes :: GROUPID :: " + groupID + " ATTRIBUTEID :: " + attributeID + " EXCEPTION :: " + e.getMessage());
				}				
				if("deleteMonConfig".equals(deleteConfigType))
				{
					// The map holds this attribute and its monitors. removeThresholdsforMonitor
					// returns only the monitors that carried this group's template, and that list
					// replaces resourceIDsToApply. The update loop below then runs on those
					// monitors alone.
					if(!resourceIDsToApply.isEmpty()){
						HashMap<Integer, Vector> thresholdMap = new HashMap<Integer,Vector>();
						thresholdMap.put(attributeID, resourceIDsToApply);
						resourceIDsToApply = removeThresholdsforMonitor(resourceIDsToApply,thresholdMap,attribType,groupID,resourceType,thresholdType);//attribType is recalculated internally
					}

					// Monitors listed by the admin server get the same removal, separately from
					// the local selection.
					if (EnterpriseUtil.isManagedServer() && resIDsToSynchfromAdminStr != null && !"".equals(resIDsToSynchfromAdminStr)) {
						Vector<Integer> resourceIDsToSynchfromAdmin = new Vector<Integer>();
						String tempresIDsToSynchfromAdmin[] = resIDsToSynchfromAdminStr.split(",");
						for(String tempid : tempresIDsToSynchfromAdmin)
						{
							resourceIDsToSynchfromAdmin.add(Integer.parseInt(tempid.trim()));
						}
						HashMap<Integer, Vector> thresholdMap = new HashMap<Integer,Vector>();
						thresholdMap.put(attributeID, resourceIDsToSynchfromAdmin);
						resourceIDsToSynchfromAdmin = removeThresholdsforMonitor(resourceIDsToSynchfromAdmin,thresholdMap,attribType,groupID,resourceType,thresholdType);//attribType is recalculated internally
					}
					// The definition is deleted only after the mappings are removed.
					// getResourceIDswithTemplateApplied joins against the definition rows, so
					// deleting them first would leave it matching nothing.
					deletePredefinedTemplate(attributeID, groupID, resourceType);
					
					auditActionId = 218;
					if(groupID != 0)
					{
						auditMessage.append("am.audit.at.del2").append(",am.audit.at.del4").append(",am.audit.at.cr4");
						checkAndAppendAuditMessage(Boolean.parseBoolean(fromAdmin), auditMessage, ",am.audit.at.cr10");
						checkAndAppendAuditMessage(resourceNameToApply, auditMessage, ",am.audit.at.del5");
						String mgName = DBUtil.getDisplaynameforResourceID(String.valueOf(groupID));
						// An empty group display name is replaced by a fixed label so the audit
						// param is not blank.
						if(mgName.equals(""))
							mgName = "Admin Monitor group";
						
						params = new String[]{resourceType,attributeName,resourceNameToApply,mgName};
					}
					else
					{
						auditMessage.append("am.audit.at.del1").append(",am.audit.at.cr4");
						checkAndAppendAuditMessage(Boolean.parseBoolean(fromAdmin), auditMessage, ",am.audit.at.cr10");
						checkAndAppendAuditMessage(resourceNameToApply, auditMessage, ",am.audit.at.del5");
						params = new String[]{resourceType,attributeName,resourceNameToApply};
					}
					
				}
				else
				{
					// Optional keys below are appended only when their value is not "-". The
					// params array still has a fixed length and order.
					if(groupID != 0)
					{
						auditMessage.append("am.audit.at.cr2").append(",am.audit.at.cr3").append(",am.audit.at.cr4");
					}
					else
					{
						auditMessage.append("am.audit.at.cr1").append(",am.audit.at.cr4");
					}
					// A threshold name of "-1" is shown as localized text instead of the raw
					// value.
					String thresholdName = getNameForIds(thresholdAndActionDetails,"thresholdId");
					if(thresholdName.equals("-1")){
						thresholdName = FormatUtil.getString("am.webclient.forecast.machinelearning.text");
					}
					checkAndAppendAuditMessage(thresholdName, auditMessage, ",am.audit.at.cr5");
					String criticalActions = getNameForIds(thresholdAndActionDetails,"criticalActions");
					checkAndAppendAuditMessage(criticalActions, auditMessage, ",am.audit.at.cr6");
					String warningActions = getNameForIds(thresholdAndActionDetails,"warningActions");
					checkAndAppendAuditMessage(warningActions, auditMessage, ",am.audit.at.cr7");
					String clearActions = getNameForIds(thresholdAndActionDetails,"clearActions");
					checkAndAppendAuditMessage(clearActions, auditMessage, ",am.audit.at.cr8");
					checkAndAppendAuditMessage(overrideConfig, auditMessage, ",am.audit.at.cr9");
					checkAndAppendAuditMessage(Boolean.parseBoolean(fromAdmin), auditMessage, ",am.audit.at.cr10");
					checkAndAppendAuditMessage(resourceNameToApply, auditMessage, ",am.audit.at.cr11");
					// This key is filled by removeResourceIdsToNotApply, and its IDs are resolved
					// to display names. If that method removed nothing, the key is absent, the
					// value is "-" and cr12 is left out.
					String existingThreshold = getNameForIds(resIDsNotApplied,"IndividualMonitorResIDs");
					checkAndAppendAuditMessage(existingThreshold, auditMessage, ",am.audit.at.cr12");
					
					if(groupID != 0)
					{
						String mgName = DBUtil.getDisplaynameforResourceID(String.valueOf(groupID));
						if(mgName.equals(""))
							mgName = "Admin Monitor group";

						// A group template reports monitors skipped because another group has a
						// template for the attribute.
						String multipleThreshold = getNameForIds(resIDsNotApplied,"resIdsinMultipleGroups");
						checkAndAppendAuditMessage(multipleThreshold, auditMessage, ",am.audit.at.cr14");
						
						params = new String[]{resourceType,attributeName,thresholdName,criticalActions,warningActions,clearActions,resourceNameToApply,existingThreshold,multipleThreshold,mgName};
					}
					else
					{
						// A type template reports monitors skipped because a monitor-group
						// template already covers them.
						String multipleThreshold = getNameForIds(resIDsNotApplied,"MonitorGroupRemovedResIDs");
						checkAndAppendAuditMessage(multipleThreshold, auditMessage, ",am.audit.at.cr13");
						  
						params = new String[]{resourceType,attributeName,thresholdName,criticalActions,warningActions,clearActions,resourceNameToApply,existingThreshold,multipleThreshold};
					}
				
				}
				// Each ID is added to resourceIDsToSynch before updateThreshold, so it is listed
				// even if the update fails. A failure is logged and the loop moves on.
				for(int resIDToApply: resourceIDsToApply){
					try {	
						resourceIDsToSynch.add(resIDToApply);
						AMPredefinedThresholdConfiguration.updateThreshold(resIDToApply, groupID,attrResourceType,attributeID, overrideConfig, thresholdType);
					} catch (Exception e) {
						e.printStackTrace();
						AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: applyTemplateConfiguration :: Exception from Configure Alarms template changes :: GROUPID :: " + groupID + " ATTRIBUTEID :: " + attributeID + " EXCEPTION :: " + e.getMessage());
					}
				}
			}
			// The audit is written once, with resource ID 0. If an earlier step throws into the
			// outer catch, no audit is written.
			auditUtil.addChangestoAudit(auditActionId, 0L, auditMessage.toString(), params, System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: applyTemplateConfiguration :: Exception from Configure Alarms template changes :: GROUPID :: " + groupID + " ATTRIBUTEID :: " + attributeID + " EXCEPTION :: " + e.getMessage());
		}
	}

	/**
	 * When a monitor leaves group groupID, finds the monitor's mappings, and those of its child
	 * and third-level resources, that match the group's template. Each matched attribute ID is
	 * added once to thresholdRemovedAttributeList, and the matches are removed. A query failure is
	 * logged and the loop goes on, so true is returned unless an exception escapes the outer try.
	 */
	public static boolean removeThresholdsforDisAssociatedMonitor(int resourceID, int groupID, Vector<Integer> thresholdRemovedAttributeList)
	{
		
		try {
			Vector<Integer> resourceIdsToApply = new Vector<Integer>();
			String resourceType = DBUtil.getResourceType(String.valueOf(resourceID));
			ArrayList<String> resIDs = new ArrayList<String>();
			try {
				resIDs = DBUtil.getChildIdsFromParentChildMapper(resourceID);
				Vector<String> thirdLevelResourceIDs =DBQueryUtil.getThirdLevelMOResourceIDs(resourceID);
				if(!thirdLevelResourceIDs.isEmpty())
				{
				resIDs.addAll(thirdLevelResourceIDs);
				}
			} catch (Exception e1) {
				AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: removeThresholdsforMonitor :: Exception occured while getting child monitors for MONITOR :: "+resourceID+" from MONITOR-GROUP :: "+groupID+" Exception :: "+e1.getMessage());
				e1.printStackTrace();
			}
			// The monitor is added after its children, so it is still checked when the child
			// lookup fails.
			resIDs.add(String.valueOf(resourceID));
			String resIDsToQuery = resIDs.toString() .replace("[", "") .replace("]", ""); 
			ArrayList<String> queriesList =  new ArrayList<String>();
			PreparedStatement ps = null;
			// The three queries cover threshold mappings that use the template's configuration,
			// anomaly mappings for attributes with a group template, and action mappings that use
			// the template's action. Each binds groupID and then resourceType.
			queriesList.add("SELECT DISTINCT ATM.ID,ATM.ATTRIBUTE FROM AM_ATTRIBUTETHRESHOLDMAPPER AS ATM,AM_PredefinedThreshold AS PT WHERE PT.ID=? AND ATM.ATTRIBUTE=PT.ATTRIBUTEID AND ATM.THRESHOLDCONFIGURATIONID =PT.THRESHOLDCONFIGURATIONID AND PT.RESOURCETYPE=? AND ATM.ID IN (" + resIDsToQuery + ")");
			queriesList.add("SELECT DISTINCT ATM.RESOURCEID AS ID,ATM.ATTRIBUTEID AS ATTRIBUTE FROM AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER AS ATM,AM_PredefinedThreshold AS PT WHERE PT.ID=? AND ATM.ATTRIBUTEID=PT.ATTRIBUTEID AND PT.RESOURCETYPE=? AND ATM.RESOURCEID IN (" + resIDsToQuery + ")");
			queriesList.add("SELECT DISTINCT AAM.ID,AAM.ATTRIBUTE FROM AM_ATTRIBUTEACTIONMAPPER AS AAM,AM_PredefinedAction AS PA WHERE PA.ID=? AND AAM.ATTRIBUTE=PA.ATTRIBUTEID AND AAM.ACTIONID =PA.ACTIONID AND PA.RESOURCETYPE=? AND AAM.ID IN (" + resIDsToQuery + ")");
			int attributeID = 0;
			int resIDTemp = 0;
			HashMap<Integer, Vector> thresholdActionMap = new HashMap<Integer, Vector>();
			ResultSet rs = null;
			for (String query : queriesList) {
				try {
					AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: QUERIES TO CHECK MGTEMPLATE ASSOCIATION :: "+query);
					ps = AMConnectionPool.getPreparedStatement(query);
					ps.setInt(1, groupID);
					ps.setString(2, resourceType);
					rs = AMConnectionPool.executeQuery(ps);
					while (rs.next()) {
						attributeID = rs.getInt("ATTRIBUTE");
						resIDTemp = rs.getInt("ID");
						if (!thresholdRemovedAttributeList.contains(attributeID)) {
							thresholdRemovedAttributeList.add(attributeID);
						}
						// The map groups resource IDs by attribute, and it accumulates across all
						// three queries. A resource can appear more than once under one attribute.
						Vector<Integer> resIdsTodelete = thresholdActionMap.get(attributeID) != null ? thresholdActionMap.get(attributeID) : new Vector<Integer>();
						resIdsTodelete.add(resIDTemp);
						thresholdActionMap.put(attributeID, resIdsTodelete);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: removeThresholdsforMonitor :: Exception occured while removing thresholds when de-associating MONITOR :: "+resourceID+" from MONITOR-GROUP :: "+groupID+" Exception :: "+e.getMessage());
				} finally {
					AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
				}
				// Removal runs after each query, on everything gathered so far. For example,
				// {101:[5]} from the threshold query is removed as type 1. The anomaly query adds
				// {202:[5]}, and both keys are then processed as type 2. The action query
				// processes both again as type 1. The empty resourceIdsToApply is only a
				// placeholder and the result is discarded.
				if(query.indexOf("AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER")!=-1)
				{
					removeThresholdsforMonitor(resourceIdsToApply, thresholdActionMap, -1,groupID, resourceType,2);//attribType value is -1 and will be calculated internally
				}
				else
				{
					removeThresholdsforMonitor(resourceIdsToApply, thresholdActionMap, -1,groupID, resourceType,1);//attribType value is -1 and will be calculated internally
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * For each attribute key, looks up the attribute's type and narrows the listed monitors to
	 * those carrying the group's template. It queues mapping deletes, clears per-entity caches and
	 * alerts, and for anomalies deletes through AnomalyAPIImpl right away. All queued deletes run
	 * in one batch at the end. It returns the narrowed list of the last key visited, in HashMap
	 * order, or the input list when the map is empty.
	 */
	public static Vector<Integer> removeThresholdsforMonitor(Vector<Integer> resourceIDsToApply,HashMap<Integer, Vector> thresholdMaptoDelete,int attribType, int groupID,String resourceType,int thresholdType)
	{
		String resourceIDList = "";
		String delquery = "";
		int attributeID;
		ArrayList<String> deleteQueriesList =  new ArrayList<String>();
		AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: removeThresholdsforMonitor :"+resourceType+" resourceIDsToApply:"+resourceIDsToApply.toString()+" attribType:"+attribType+" thresholdMaptoDelete:"+thresholdMaptoDelete);
		for (Integer key : thresholdMaptoDelete.keySet()) {
			try{
				attributeID = (int) key;
				// The attribute type is looked up again for each key, so the attribType argument,
				// often -1, is never used.
				attribType = getAttributeType(attributeID);
				Vector<Integer> resourceIDsList = (Vector<Integer>) thresholdMaptoDelete.get(key);
				resourceIDsToApply = getResourceIDswithTemplateApplied(resourceIDsList,attributeID,resourceType,attribType,groupID,thresholdType);
				AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: removeThresholdsforMonitor :: getResourceIDswithTemplateApplied :: "+resourceIDsToApply.toString());
				if (!resourceIDsToApply.isEmpty()) {
					resourceIDList = resourceIDsToApply.toString().replace("[", "").replace("]", "");
					delquery = "delete from AM_ATTRIBUTETHRESHOLDMAPPER where ID in (" + resourceIDList + ") and ATTRIBUTE =" + attributeID;
					// Threshold mapper rows are deleted only for thresholdType 1. Action mapper
					// and action status rows are deleted for both types.
					if(thresholdType == 1)
					{
						deleteQueriesList.add(delquery);
					}
					delquery = "delete from AM_ATTRIBUTEACTIONMAPPER where ID in (" + resourceIDList + ") and ATTRIBUTE =" + attributeID;
					deleteQueriesList.add(delquery);
					delquery = "delete from AM_ATTRIBUTEACTIONSTATUS where RESOURCEID in (" + resourceIDList + ") and ATTRIBUTEID =" + attributeID;
					deleteQueriesList.add(delquery);
					// On a managed server the mapper deletes are also written out through
					// EnterpriseUtil.addUpdateQueryToFile. The action status delete is not.
					if (EnterpriseUtil.isManagedServer()) {
						if(thresholdType == 1)
						{
							EnterpriseUtil.addUpdateQueryToFile("delete from AM_ATTRIBUTETHRESHOLDMAPPER where ID in (" + resourceIDList + ") and ATTRIBUTE =" + attributeID);
						}
						EnterpriseUtil.addUpdateQueryToFile("delete from AM_ATTRIBUTEACTIONMAPPER where ID in (" + resourceIDList + ") and ATTRIBUTE =" + attributeID);
					}
					for (int resIDToremove : resourceIDsToApply) {
						// The entity key is resourceId_attributeId. For example, resource 5 and
						// attribute 101 give "5_101", which is used for the cache and alert
						// cleanup.
						String entity = resIDToremove + "_" + attributeID;
						if(thresholdType == 1)
						{
							Constants.removeThresholdEntry(String.valueOf(attributeID), String.valueOf(resIDToremove));
							AMCacheHandler.removeThresholdConfiguration(entity);
						}
						FaultUtil.deleteAlertsForEntity(entity);
					}

					// Retry and consecutive-poll rows are cleared only for attribute types 1 and
					// 2, and only outside the anomaly path.
					if ((attribType == 2 || attribType == 1) && thresholdType != 2) {
						delquery = "delete from AM_RETRIES_CONFIG where RESOURCEID in (" + resourceIDList + ") and ATTRIBUTEID =" + attributeID;
						deleteQueriesList.add(delquery);
						String updateQuery = "delete from AM_CONSECUTIVE_POLLSDATA where RESOURCEID in (" + resourceIDList + ") and ATTRIBUTEID =" + attributeID;
						deleteQueriesList.add(updateQuery);
					}
					
					// Anomaly removal runs once per resource, immediately, before the batch below
					// executes.
					if(thresholdType == 2){
						for(int resId : resourceIDsToApply){
							AnomalyAPIImpl.getInstance().deleteAnomaly((long)resId, (long)attributeID);
						}
						if(EnterpriseUtil.isManagedServer()){
							EnterpriseUtil.addUpdateQueryToFile("DELETE FROM AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER WHERE RESOURCEID IN (" + resourceIDList+ ") and ATTRIBUTEID =" + attributeID);
						}
					}
					
					AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: Removed ThresholdConfiguration for RESOURCEIDS :: " + resourceIDList);
				}
			} catch (Exception e) {
				AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: Exception occurred for removeThresholdsforMonitor key :: " + key + " :: " + thresholdMaptoDelete + " Exception ::" + e.getMessage());
				e.printStackTrace();
			}
		}

		// The batch runs once for all keys. If it fails, the cache, alert and anomaly removals
		// already done are not rolled back.
		try {
			if (!deleteQueriesList.isEmpty()) {
				AMBatchStmtExecutor.executeBatch(deleteQueriesList);
			}
		} catch (Exception e) {
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: Failed to delete threshold entries for :: " + thresholdMaptoDelete + " Exception ::" + e.getMessage());
			e.printStackTrace();
		}
		return resourceIDsToApply;
	}
	
	/**
	 * Returns the IDs from resourceIDsList whose mapping for attributeID uses the threshold
	 * configuration, anomaly entry or action of the template owned by groupID for resourceType. It
	 * returns an empty vector on error.
	 */
	public static Vector<Integer> getResourceIDswithTemplateApplied(Vector<Integer> resourceIDsList,int attributeID,String resourceType,int attribType,int groupID,int thresholdType)
	{
		Vector<Integer> resourceIDstoRemove = new Vector<Integer>();
		// Spaces are stripped, so [5, 9] becomes "5,9".
		String resourceIDList = resourceIDsList.toString().replace("[", "").replace("]", "").replace(", ", ",");
		String query="SELECT DISTINCT (ATM.ID) FROM AM_ATTRIBUTETHRESHOLDMAPPER AS ATM,AM_PredefinedThreshold AS PT where ATM.ID IN ("+resourceIDList+") AND ATM.ATTRIBUTE = "+attributeID+" AND ATM.ATTRIBUTE = PT.ATTRIBUTEID AND ATM.THRESHOLDCONFIGURATIONID = PT.THRESHOLDCONFIGURATIONID AND PT.ID ="+groupID+" AND PT.RESOURCETYPE =?";
		// The checks run in order. The action query, chosen last, wins over the anomaly query, and
		// each variant has one placeholder.
		if(thresholdType == 2)
		{
			query="SELECT DISTINCT (ATM.RESOURCEID) AS ID FROM AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER AS ATM,AM_PredefinedThreshold AS PT where ATM.RESOURCEID IN ("+resourceIDList+") AND ATM.ATTRIBUTEID = "+attributeID+" AND ATM.ATTRIBUTEID = PT.ATTRIBUTEID AND PT.ID ="+groupID+" AND PT.RESOURCETYPE =?";
		}
		if(attribType == 2 || attribType == 1 || attributeID==721) // attribute 721 is also configured through actions
		{
			query="SELECT DISTINCT (AAM.ID) FROM AM_ATTRIBUTEACTIONMAPPER AS AAM,AM_PredefinedAction AS PA where AAM.ID IN ("+resourceIDList+") AND AAM.ATTRIBUTE = "+attributeID+" AND AAM.ATTRIBUTE = PA.ATTRIBUTEID AND AAM.ACTIONID = PA.ACTIONID AND PA.ID ="+groupID+" AND PA.RESOURCETYPE =?";
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: getResourceIDswithTemplateApplied Query for attributeid :: "+attributeID+" :: attribType "+attribType+" :: "+query);
			ps = AMConnectionPool.getPreparedStatement(query);
			ps.setString(1, resourceType);
			rs = ps.executeQuery();
			while(rs.next())
			{
				int id =rs.getInt("ID");
				resourceIDstoRemove.add(id);
			}
		} catch (Exception e) {		
			e.printStackTrace();
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: getResourceIDswithTemplateApplied :: Exception ::"+e.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return resourceIDstoRemove;
	}
	
	/**
	 * Returns the attribute's TYPE, or 0 when no row is found or the query fails. Callers test for
	 * 1 and 2, so 0 takes the threshold path.
	 */
	public static int getAttributeType(int attributeid)
	{
		int attribType = 0;
		String getAttrTypeqry = "SELECT TYPE FROM AM_ATTRIBUTES WHERE ATTRIBUTEID ="+attributeid;
		ResultSet rs = null;
		try{
			rs = AMConnectionPool.executeQueryStmt(getAttrTypeqry);
			if(rs.next())					{
				attribType = rs.getInt("TYPE");
			}
		}catch(Exception e)	{
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSet(rs);
		}
		return attribType;
	}
	
	/**
	 * Single-monitor form of the check in removeResourceIdsToNotApply. isaction forces the action
	 * tables whatever the attribute type. isaction is unboxed outside the try, so null makes the
	 * call throw NullPointerException.
	 */
	public static boolean hasIndividualMonitorThresholdConfiguration(int resourceid, String resourceType, int attributeID,int thresholdType, Boolean isaction) {
		// Checks whether the monitor has a configuration for this attribute that does not come from a template
		Boolean hasConfig = false;
		String checkQuery = "SELECT DISTINCT (ATM.ID) FROM AM_ATTRIBUTETHRESHOLDMAPPER AS ATM, AM_PredefinedThreshold AS PT WHERE ATM.ID="+ resourceid + " AND ATM.ATTRIBUTE = " + attributeID + " AND ATM.ATTRIBUTE=PT.ATTRIBUTEID AND PT.RESOURCETYPE = ? AND ATM.THRESHOLDCONFIGURATIONID NOT IN (SELECT THRESHOLDCONFIGURATIONID FROM AM_PredefinedThreshold WHERE ATTRIBUTEID ="+ attributeID + " AND RESOURCETYPE = ?)";
		if(thresholdType == 2)
		{
			checkQuery = "SELECT DISTINCT(ATM.RESOURCEID) AS ID FROM AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER AS ATM, AM_PredefinedThreshold AS PT WHERE ATM.RESOURCEID="+ resourceid + " AND ATM.ATTRIBUTEID=" + attributeID + " AND ATM.ATTRIBUTEID=PT.ATTRIBUTEID AND PT.RESOURCETYPE=? AND ATM.RESOURCEID NOT IN (SELECT ID FROM AM_PredefinedThreshold WHERE ATTRIBUTEID="+ attributeID + " AND RESOURCETYPE=?)";
		}
		int attribType = getAttributeType(attributeID);
		if (attribType == 2 || attribType == 1 || isaction == true) {
			checkQuery = "SELECT DISTINCT (AAM.ID) FROM AM_ATTRIBUTEACTIONMAPPER AS AAM, AM_PredefinedAction AS PA WHERE AAM.ID="+ resourceid + " AND AAM.ATTRIBUTE = " + attributeID + " AND AAM.ATTRIBUTE=PA.ATTRIBUTEID AND PA.RESOURCETYPE = ? AND AAM.ACTIONID NOT IN (SELECT ACTIONID FROM AM_PredefinedAction WHERE ATTRIBUTEID ="+ attributeID + " AND RESOURCETYPE = ?)";
		}
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: hasIndividualMonitorThresholdConfiguration() :"+"checkQuery:" + checkQuery);
			ps = prepareWithResourceType(checkQuery, resourceType);
			rs = ps.executeQuery();
			// Any row means an individual configuration exists. A query failure leaves the result
			// false.
			if (rs.next()) {
				hasConfig = true;
			}else{
				hasConfig = false;
			}
		} catch (Exception e) {
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: hasIndividualMonitorThresholdConfiguration() :: Exception occured while executing query :: " + checkQuery);
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return hasConfig;
	}

	/**
	 * Binds resourceType to every '?' found by scanning the SQL text, numbering from 1. The
	 * four-placeholder threshold query gets parameters 1 to 4. Closing the statement is left to
	 * the caller.
	 */
	private static PreparedStatement prepareWithResourceType(String query, String resourceType) throws Exception {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement(query);
		int index = 1;
		for (int i = query.indexOf('?'); i != -1; i = query.indexOf('?', i + 1)) {
			ps.setString(index++, resourceType);
		}
		return ps;
	}

	/**
	 * Closes the statement in finally whether or not the update succeeds.
	 */
	private static void executeUpdateWithResourceType(String query, String resourceType) throws Exception {
		PreparedStatement ps = prepareWithResourceType(query, resourceType);
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
	
	/**
	 * Audits which attributes a newly added monitor receives from monitor-group templates and
	 * which from monitor-type templates of its resource type. A null group lookup means no group
	 * templates apply. The record is written only when at least one attribute is found.
	 */
	public static void auditForNewMonitorTemplateAssociation(int resourceId) {
		try {
			String resourceType = DBUtil.getResourceType(String.valueOf(resourceId));
			String mgIDQuery = "select MO.RESOURCEID from AM_ManagedObject MO, AM_PARENTCHILDMAPPER PC where MO.RESOURCEID = PC.PARENTID and MO.TYPE='HAI' and  PC.CHILDID = " + resourceId;
			String mgID = DBQueryUtil.getStringResponseForQuery(mgIDQuery);
			Vector<String> mgTemplateAppliedAttributeIDs;
			if (mgID != null) {
				String mgTemplateQuery = "Select PT.ATTRIBUTEID from AM_PredefinedThreshold PT where PT.ID in (" + mgID + ") AND PT.RESOURCETYPE ='"+ resourceType +"' Union Select PA.ATTRIBUTEID from AM_PredefinedAction PA where PA.ID in (" + mgID + " ) AND PA.RESOURCETYPE ='"+ resourceType +"'";
				mgTemplateAppliedAttributeIDs = DBQueryUtil.getVectorResponseForQuery(mgTemplateQuery);
			} else {
				mgTemplateAppliedAttributeIDs = new Vector<String>();
			}
			String monitorTypeTemplateQuery = "Select PT.ATTRIBUTEID from AM_PredefinedThreshold PT where PT.ID=0 AND PT.RESOURCETYPE ='"+ resourceType +"' Union Select PA.ATTRIBUTEID from AM_PredefinedAction PA where PA.ID=0 AND PA.RESOURCETYPE ='"+ resourceType +"'";
			Vector<String> monitorTypeTemplateAppliedAttributeIDs = DBQueryUtil.getVectorResponseForQuery(monitorTypeTemplateQuery);

			String mgTemplateAppliedAttributeNames = "-";
			String monitorTypeTemplateAppliedAttributeNames = "-";
			String auditMessage = "am.audit.at.nm1";
			if (mgTemplateAppliedAttributeIDs.size() > 0) {
				auditMessage += ",am.audit.at.nm2";
				// An attribute covered by both kinds is reported only under the group template.
				// This matches the type-template path, which skips monitors that have a group
				// template.
				monitorTypeTemplateAppliedAttributeIDs.removeAll(mgTemplateAppliedAttributeIDs);
				mgTemplateAppliedAttributeNames = DBQueryUtil.getAttributeNameForAttributeIds(	mgTemplateAppliedAttributeIDs.toString().replace("[", "").replace("]", ""), resourceType);
			}
			if(monitorTypeTemplateAppliedAttributeIDs.size() > 0) {
				auditMessage += ",am.audit.at.nm3";
				monitorTypeTemplateAppliedAttributeNames = DBQueryUtil.getAttributeNameForAttributeIds(	monitorTypeTemplateAppliedAttributeIDs.toString().replace("[", "").replace("]", ""), resourceType);
			}
			if (mgTemplateAppliedAttributeIDs.size() > 0 || monitorTypeTemplateAppliedAttributeIDs.size() > 0) {
				String resourceDetails = DBQueryUtil.getDisplayNameFromIds(String.valueOf(resourceId));
				String[] params = new String[] { resourceType, resourceDetails, mgTemplateAppliedAttributeNames, monitorTypeTemplateAppliedAttributeNames };
				auditUtil.addChangestoAudit(219, resourceId, auditMessage, params, System.currentTimeMillis());
			}
		} catch (Exception e) {
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: auditForNewMonitorTemplateAssociation() :: Exception occured while adding audit entry for new monitor :: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * After a monitor joins a group, audits the attributes whose mappings on the monitor or its
	 * child and third-level resources match the group's template. It writes nothing when the
	 * lookup returns null.
	 */
	public static void auditForMonitorAssosiationInMG(int groupId, int resourceId) {
		try {
			String resourceType = DBUtil.getResourceType(String.valueOf(resourceId));
			Vector parentId = new Vector();
			parentId.add(resourceId);
			Vector childIDs = DBUtil.getChildMonitors(parentId);

			Vector<String> thirdLevelResourceIDs =DBQueryUtil.getThirdLevelMOResourceIDs(resourceId);
	    	if(!thirdLevelResourceIDs.isEmpty())
			{
				childIDs.addAll(thirdLevelResourceIDs);
			}
			StringBuffer resourceIDs = new StringBuffer();
			resourceIDs.append(resourceId);
			// The IN list starts with the monitor, followed by its children, as in "5,12,13".
			if (childIDs.size() > 0) {
				resourceIDs.append(",").append( childIDs.toString().replace("[", "").replace("]", ""));
			}
			String query = "select PT.ATTRIBUTEID from AM_PredefinedThreshold PT, AM_ATTRIBUTETHRESHOLDMAPPER AT where AT.ATTRIBUTE=PT.ATTRIBUTEID AND AT.THRESHOLDCONFIGURATIONID=PT.THRESHOLDCONFIGURATIONID AND PT.ID=" + groupId + " AND PT.RESOURCETYPE ='"+ resourceType +"' AND AT.ID in ( " + resourceIDs + " ) Union Select PA.ATTRIBUTEID from AM_PredefinedAction PA, AM_ATTRIBUTEACTIONMAPPER AA where AA.ATTRIBUTE=PA.ATTRIBUTEID AND AA.ACTIONID=PA.ACTIONID AND PA.ID=" + groupId + " AND PA.RESOURCETYPE ='"+ resourceType +"' AND AA.ID in ( " + resourceIDs + " )";
			String groupTemplateConfiguredAttributeIds = DBQueryUtil.getStringResponseForQuery(query);
			String groupTemplateConfiguredAttributeNames = "-";
			if (groupTemplateConfiguredAttributeIds != null) {
				groupTemplateConfiguredAttributeNames = DBQueryUtil.getAttributeNameForAttributeIds( groupTemplateConfiguredAttributeIds, resourceType);
				String groupName = DBQueryUtil.getDisplayNameFromIds(String.valueOf(groupId));
				String auditMessage = "am.audit.at.mg1";
				String resourceDetails = DBQueryUtil.getDisplayNameFromIds(String.valueOf(resourceId));
				String[] params = new String[] { groupName, resourceType, resourceDetails, groupTemplateConfiguredAttributeNames };
				auditUtil.addChangestoAudit(219, resourceId, auditMessage, params, System.currentTimeMillis());
			}
		} catch (Exception e) {
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: auditForMonitorAssosiationInMG() :: Exception occured while adding audit entry for monitor association in monitor group Template  :: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Audits the template attributes removed from a monitor that left a group. It then checks
	 * which of those attributes the monitor itself, not its children, still has mappings for, and
	 * if any remain it appends mg3 with their names. isMGDeletion chooses the message for a
	 * whole-group removal. An empty attribute list writes nothing.
	 */
	public static void auditForRemovedTemplateForDisAssociatedMonitor(int resourceID, int groupID, Vector<Integer> thresholdRemovedAttributeList, boolean isMGDeletion) {
		try {
			if(thresholdRemovedAttributeList.size() > 0 ) {
				String templateRemovedAttributeIds = thresholdRemovedAttributeList.toString().replace("[","").replace("]","");
				String resourceType = DBUtil.getResourceType(String.valueOf(resourceID));
				String query = "select ATTRIBUTE from AM_ATTRIBUTETHRESHOLDMAPPER where ID ="+resourceID+" and ATTRIBUTE in ("+templateRemovedAttributeIds+") Union select ATTRIBUTE from AM_ATTRIBUTEACTIONMAPPER where ID ="+resourceID+" and ATTRIBUTE in ("+templateRemovedAttributeIds+")";
				String newTemplateConfiguredAttributeIds = DBQueryUtil.getStringResponseForQuery(query);
				String newTemplateConfiguredAttributeNames = "-";
				String auditMessage = isMGDeletion ? "am.audit.at.mg4" : "am.audit.at.mg2";
				if(newTemplateConfiguredAttributeIds != null) {
					auditMessage +=",am.audit.at.mg3";
					newTemplateConfiguredAttributeNames = DBQueryUtil.getAttributeNameForAttributeIds( newTemplateConfiguredAttributeIds, resourceType);
				}
				String groupName = DBQueryUtil.getDisplayNameFromIds(String.valueOf(groupID));
				String resourceDetails = DBQueryUtil.getDisplayNameFromIds(String.valueOf(resourceID));
				String templateRemovedAttributeNames = DBQueryUtil.getAttributeNameForAttributeIds( templateRemovedAttributeIds, resourceType);
				String[] params = new String[] { groupName, resourceType, resourceDetails, templateRemovedAttributeNames, newTemplateConfiguredAttributeNames };
				auditUtil.addChangestoAudit(219, resourceID, auditMessage, params, System.currentTimeMillis());
			}
		} catch (Exception e) {
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: auditForRemovedTemplateForDisAssociatedMonitor() :: Exception occured while adding audit entry when monitor group Template is removed for that monitor :: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Audits the attributes mapped on a child resource when it is added or deleted, using the
	 * parent's resource type. Nothing is written when no mapping is found. A parent ID of 0 or
	 * less gives "-" as the parent name.
	 */
	public static void auditForNewRowTemplateAssociationOrDeletion(int childResourceID, int parentIDforChildMO, boolean isAddition) {
		try {
			String query = "select ATTRIBUTE from AM_ATTRIBUTETHRESHOLDMAPPER where ID ="+childResourceID+" Union select ATTRIBUTE from AM_ATTRIBUTEACTIONMAPPER where ID ="+childResourceID;
			String newTemplateConfiguredAttributeIds = DBQueryUtil.getStringResponseForQuery(query);
			if(newTemplateConfiguredAttributeIds != null) {
				String resourceType = DBUtil.getResourceType(String.valueOf(parentIDforChildMO));
				String newTemplateConfiguredAttributeNames = DBQueryUtil.getAttributeNameForAttributeIds( newTemplateConfiguredAttributeIds, resourceType);
				String parentResourceName = "-";
				if(parentIDforChildMO > 0) {
					parentResourceName = DBQueryUtil.getDisplayNameFromIds(String.valueOf(parentIDforChildMO));
				}
				String childResourceName = DBQueryUtil.getDisplayNameFromIds(String.valueOf(childResourceID));
				String auditMessage = "am.audit.at.new.row";
				if(!isAddition) {
					auditMessage = "am.audit.at.delete.row";
				}
				String[] params = new String[] { resourceType, parentResourceName, childResourceName, newTemplateConfiguredAttributeNames };
				auditUtil.addChangestoAudit(219, childResourceID, auditMessage, params, System.currentTimeMillis());
			}
		} catch (Exception e) {
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: auditForNewRowTemplateAssociationOrDeletion() :: Exception occured while dd audit entry for new row Template association or deletion :: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns the IDs stored under a key into names. "thresholdId" is parsed as a long and looked up
	 * as a threshold name. A key containing "Actions" is looked up as action IDs. Any other key is
	 * read as resource IDs. A missing key or an exception returns "-", and a null lookup returns
	 * the raw stored value.
	 */
	private static String getNameForIds(JSONObject obj, String jsonKey){
		try {
			if(!obj.has(jsonKey)){
				return EMPTY_KEY;
			}
			String toReturn = null;
			if("thresholdId".equalsIgnoreCase(jsonKey)){
				toReturn = DBUtil.returnThresholdName(Long.parseLong(obj.getString(jsonKey)));
			}else if(jsonKey.contains("Actions")){
				toReturn = DBQueryUtil.getActionNameForActionIds(obj.getString(jsonKey));
			}else{
				toReturn = DBQueryUtil.getDisplayNameFromIds(obj.getString(jsonKey));
			}
			if(toReturn == null){
				toReturn = obj.getString(jsonKey);
			}
			return toReturn;
		} catch (Exception e) {
			AMLog.logAlarmTemplateInfo("ThresholdAssociationUtil :: getNameForIds() :: Exception occured while getting name :: " + e.getMessage());
			e.printStackTrace();
		}
		return EMPTY_KEY;
	}
	
	private static void checkAndAppendAuditMessage(boolean condition,StringBuffer auditMessage,String auditKey){
		if(condition){
			auditMessage.append(auditKey);
		}
	}
	
	/**
	 * Compares case-insensitively, so only the exact sentinel "-" suppresses the key.
	 */
	private static void checkAndAppendAuditMessage(String valueNeedToCheck,StringBuffer auditMessage,String auditKey){
		if(!EMPTY_KEY.equalsIgnoreCase(valueNeedToCheck)){
			auditMessage.append(auditKey);
		}
	}
	
	
	
	/**
	 * Removes a whole group's templates. For each child mapping of the group, it strips the
	 * template configuration, deletes the parent-child row, updates thresholds with 0 and audits
	 * as a group deletion. The template definitions are deleted last, because the removal queries
	 * join against them. The first exception stops the loop, leaving later children and the
	 * definitions in place.
	 */
	public static void removeThresholdsforDisAssociatedMonitor(String groupId) {
		try {
			Long groupID = AMSecurityUtil.parseLong(groupId);
			Vector<String> resourceIds = new Vector<String>();
			ParentChildRelationalUtil.getAllChildMapper(resourceIds, groupId, false);
			Iterator<String> itr = resourceIds.iterator();
			while (itr.hasNext()) {
				int resourceId = Integer.parseInt(itr.next());
				Vector<Integer> thresholdRemovedAttributeList = new Vector<Integer>();
				ThresholdAssociationUtil.removeThresholdsforDisAssociatedMonitor(resourceId, Integer.parseInt(groupId),thresholdRemovedAttributeList);
				// The parent-child row is deleted before the audit, so the audit's
				// remaining-mapping check runs after the monitor has left the group.
				AMConnectionPool.executeUpdateStmt("DELETE FROM AM_PARENTCHILDMAPPER WHERE PARENTID=" + groupID + " AND CHILDID=" + resourceId);
				AMPredefinedThresholdConfiguration.updateThreshold(resourceId, 0);
				ThresholdAssociationUtil.auditForRemovedTemplateForDisAssociatedMonitor(resourceId, Integer.parseInt(groupId), thresholdRemovedAttributeList,true);
			}
			AMConnectionPool.executeUpdateStmt("DELETE FROM AM_PredefinedThreshold WHERE ID=" + groupID);
			AMConnectionPool.executeUpdateStmt("DELETE FROM AM_PredefinedAction WHERE ID=" + groupID);
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("ThresholdAssociationUtil :: removeThresholdsforDisAssociatedMonitor() | Error while removing template for the group :: " + groupId + ". Error message is : " + e.getMessage());
		}
	}
}
