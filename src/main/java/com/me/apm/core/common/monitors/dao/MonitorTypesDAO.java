/*
 * Reads rows of AM_ManagedResourceType into MonitorType objects, looked up either by resource type
 * names or by numeric type ids. Both methods follow the same path: they build an IN query sized to
 * the input, bind each element in iteration order, map every returned row onto a new MonitorType,
 * and close the result set and statement in finally. Null or empty input returns before any query
 * is built.
 */
package com.me.apm.core.common.monitors.dao;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.core.common.monitors.MonitorException;
import com.me.apm.core.common.monitors.model.MonitorType;
import com.me.apm.core.common.monitors.response.MonitorErrorCode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Holds no fields, so each call prepares and closes its own statement and an instance can be
 * shared between callers.
 */
public class MonitorTypesDAO {

	public MonitorTypesDAO() {
		super();
	}
	
	/**
	 * Returns one MonitorType per matching table row. Names with no row are simply absent, and row
	 * order is whatever the database returns, since the query has no ORDER BY. Null or empty input
	 * yields Collections.emptyList(), which is immutable, so callers must not add to that result.
	 */
	public List<MonitorType> getMonitorTypesFromResourceTypes(Set<String> resourceTypes){
		if (resourceTypes == null || resourceTypes.isEmpty()) {
			return Collections.emptyList();
		}
		List<MonitorType> monitorTypes = new ArrayList<>();
		String query = "SELECT * FROM AM_ManagedResourceType WHERE RESOURCETYPE "+DBQueryUtil.getInPreparedStmt(resourceTypes.size());
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(query);
			// Placeholders are numbered from 1, so the counter is incremented before each bind.
			// For a set of two names, the set's iterator order decides which binds to 1 and which
			// to 2, which makes no difference to an IN match.
			int i= 0;
			for (String resType : resourceTypes) {
				++i;
				ps.setString(i, resType);
			}
			rs = AMConnectionPool.executeQuery(ps);
			while (rs.next()) {
				MonitorType monitorType = new MonitorType();
				monitorType.setResourceTypeId(rs.getLong("RESOURCETYPEID"));
				monitorType.setResourceType(rs.getString("RESOURCETYPE"));
				monitorType.setResourceGroup(rs.getString("RESOURCEGROUP"));
				monitorType.setSubGroup(rs.getString("SUBGROUP"));
				// Only the display name is passed through FormatUtil.getString; every other column
				// is stored exactly as read.
				monitorType.setDisplayName(FormatUtil.getString(rs.getString("DISPLAYNAME")));
				monitorType.setDescription(rs.getString("DESCRIPTION"));
				monitorType.setImagePath(rs.getString("IMAGEPATH"));
				monitorType.setShortName(rs.getString("SHORTNAME"));								
				monitorTypes.add(monitorType);			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MonitorException(MonitorErrorCode.MONITOR_TYPE_RETREIVAL_DB_ERROR.setInfo("methodName", "getTypeIdsForMonitorTypes").setInfo("resultSet", monitorTypes));
		}
		finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		
		return monitorTypes;
	}

	/**
	 * Same lookup, keyed by RESOURCETYPEID. Duplicate ids are each bound, but the IN clause still
	 * matches a row once, so ids [5, 7, 5] make three placeholders and return at most two types. A
	 * null element fails when setLong unboxes it, and that failure surfaces as a MonitorException.
	 */
	public List<MonitorType> getMonitorTypesFromID(List<Long> typeIds) {
		if (typeIds == null || typeIds.isEmpty()) {
			return Collections.emptyList();
		}

		List<MonitorType> monitorTypes = new ArrayList<>();
		String query = "SELECT * FROM AM_ManagedResourceType WHERE RESOURCETYPEID "+DBQueryUtil.getInPreparedStmt(typeIds.size());
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(query);
			int i= 0;
			for (Long typeId : typeIds) {
				++i;
				ps.setLong(i, typeId);
			}
			rs = AMConnectionPool.executeQuery(ps);
			while (rs.next()) {
				MonitorType monitorType = new MonitorType();
				monitorType.setResourceTypeId(rs.getLong("RESOURCETYPEID"));
				monitorType.setResourceType(rs.getString("RESOURCETYPE"));
				monitorType.setResourceGroup(rs.getString("RESOURCEGROUP"));
				monitorType.setSubGroup(rs.getString("SUBGROUP"));
				monitorType.setDisplayName(FormatUtil.getString(rs.getString("DISPLAYNAME")));
				monitorType.setDescription(rs.getString("DESCRIPTION"));
				monitorType.setImagePath(rs.getString("IMAGEPATH"));
				monitorType.setShortName(rs.getString("SHORTNAME"));					
				monitorTypes.add(monitorType);			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MonitorException(MonitorErrorCode.MONITOR_TYPE_RETREIVAL_DB_ERROR.setInfo("methodName", "getDisplayNamesOfMonitorTypes").setInfo("resultSet", monitorTypes));
		}
		finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return monitorTypes;
	}
}
