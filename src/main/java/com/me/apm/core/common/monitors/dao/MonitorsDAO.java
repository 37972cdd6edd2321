/*
 * Reads monitor records from AM_ManagedObject into Monitor objects in four ways: all monitors with
 * their type names through a join to AM_ManagedResourceType, a batch by resource ids, a single
 * record by id, and the parent of a given child through AM_PARENTCHILDMAPPER. Every method wraps
 * any failure in an unchecked MonitorException that carries method context and releases its result
 * set in finally. The class keeps no state between calls.
 */
package com.me.apm.core.common.monitors.dao;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.me.apm.core.common.monitors.MonitorException;
import com.me.apm.core.common.monitors.model.Monitor;
import com.me.apm.core.common.monitors.model.MonitorType;
import com.me.apm.core.common.monitors.response.MonitorErrorCode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class MonitorsDAO {

	public MonitorsDAO() {
		super();
	}
	
	/**
	 * Fills only the display name, the resource id and a MonitorType built from the type name and
	 * the type's display name; every other Monitor field keeps its default. The inner join drops
	 * any monitor whose TYPE has no matching row in the type table, and the types HAI and Network
	 * are excluded outright.
	 */
	public List<Monitor> getAllMonitorsBasicDetails() {
		List<Monitor> monitors = new ArrayList<>();
		ResultSet rs = null;
		// The type's DISPLAYNAME is aliased TYPE_DISPLAYNAME so that it does not clash with the
		// monitor's own DISPLAYNAME, which the loop reads by name.
		String query = "select MO.RESOURCEID, MO.DISPLAYNAME, RT.RESOURCETYPE, RT.DISPLAYNAME AS TYPE_DISPLAYNAME FROM AM_ManagedObject MO, AM_ManagedResourceType RT where MO.TYPE = RT.RESOURCETYPE and MO.TYPE NOT IN ('HAI', 'Network')";
		try {
			rs = AMConnectionPool.executeQueryStmt(query);
			while (rs.next()) {
				Monitor monitor = new Monitor(rs.getString("DISPLAYNAME"), rs.getLong("RESOURCEID"));
				MonitorType type = new MonitorType(rs.getString("RESOURCETYPE"), rs.getString("TYPE_DISPLAYNAME"));
				monitor.setMonitorType(type);
				monitors.add(monitor);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MonitorException(MonitorErrorCode.MONITORS_RETREIVAL_DB_ERROR.setInfo("methodName", "getAllMonitorsBasicDetails").setInfo("resultSet", monitors), ex);
		}
		finally {
			AMConnectionPool.closeResultSet(rs);
		}
		return monitors;
	}
	
	
	
	
	
	
	/**
	 * Unlike the MonitorTypesDAO lookups, null or empty input returns a fresh mutable list. Ids
	 * bind to placeholders 1 to n in list order. An id with no row is left out, and a null element
	 * fails on unboxing and surfaces as a MonitorException.
	 */
	public List<Monitor> getFromAMManagedObject(List<Long> resourceIds) {
		List<Monitor> monitors = new ArrayList<>();
		if (resourceIds == null || resourceIds.isEmpty()) {
			return monitors;
		}
		String query = "SELECT * FROM AM_ManagedObject where AM_ManagedObject.RESOURCEID "+DBQueryUtil.getInPreparedStmt(resourceIds.size());
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(query);
			int i= 0;
			for (Long resId : resourceIds) {
				++i;
				ps.setLong(i, resId);
			}
			rs = AMConnectionPool.executeQuery(ps);
			while (rs.next()) {
				Monitor monitor = new Monitor();
				monitor.setResourceId(rs.getLong("RESOURCEID"));
				monitor.setResourceName(rs.getString("RESOURCENAME"));
				monitor.setType(rs.getString("TYPE"));
				monitor.setDisplayName(rs.getString("DISPLAYNAME"));
				monitor.setDescription(rs.getString("DESCRIPTION"));
				monitor.setDcStarted(rs.getInt("DCSTARTED"));
				// The ACTIONSTATUS column is stored in the field named actionStarted.
				monitor.setActionStarted(rs.getInt("ACTIONSTATUS"));
				monitor.setCreationTime(rs.getLong("CREATIONTIME"));
				monitors.add(monitor);			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MonitorException(MonitorErrorCode.MONITORS_RETREIVAL_DB_ERROR.setInfo("methodName", "getDisplayNamesForResourceIds").setInfo("resultSet", monitors), ex);
		}
		finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}		
		
		return monitors;
	}
	
	
	
	/**
	 * Reads at most the first row for the id and returns null when no row exists, so callers must
	 * check for null. The resource id is taken from the argument rather than from the row.
	 */
	public Monitor getFromAMManagedObject(long resid) {
		ResultSet rs = null;
		Monitor monitor=null;
		try {
			String query = "SELECT * FROM AM_ManagedObject where  AM_ManagedObject.RESOURCEID="+resid;
			rs = AMConnectionPool.executeQueryStmt(query);
			if (rs.next()) {
				monitor = new Monitor();
				monitor.setResourceId(resid);
				monitor.setResourceName(rs.getString("RESOURCENAME"));
				monitor.setType(rs.getString("TYPE"));
				monitor.setDisplayName(rs.getString("DISPLAYNAME"));
				monitor.setDescription(rs.getString("DESCRIPTION"));
				monitor.setDcStarted(rs.getInt("DCSTARTED"));
				monitor.setActionStarted(rs.getInt("ACTIONSTATUS"));
				monitor.setCreationTime(rs.getLong("CREATIONTIME"));
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MonitorException(MonitorErrorCode.MONITORS_RETREIVAL_DB_ERROR.setInfo("methodName", "getMonitorDetails").setInfo("resid", resid), ex);
		}
		finally {
			AMConnectionPool.closeResultSet(rs);
		}
		
		return monitor;
	}

	/**
	 * Finds the AM_ManagedObject row whose RESOURCEID equals the PARENTID mapped to the given
	 * CHILDID. Only the first joined row is used, so a child with several parents yields whichever
	 * one the database returns first. With no mapping, the result is null.
	 */
	public Monitor getParentFromAMManagedObject(long resid) {
		ResultSet rs = null;
		Monitor monitor=null;
		try {
			String query = "SELECT AM_ManagedObject.* FROM AM_ManagedObject,AM_PARENTCHILDMAPPER where PARENTID=RESOURCEID and CHILDID="+resid;
			rs = AMConnectionPool.executeQueryStmt(query);
			if (rs.next()) {
				monitor = new Monitor();
				monitor.setResourceId(rs.getLong("RESOURCEID"));
				monitor.setResourceName(rs.getString("RESOURCENAME"));
				monitor.setType(rs.getString("TYPE"));
				monitor.setDisplayName(rs.getString("DISPLAYNAME"));
				monitor.setDescription(rs.getString("DESCRIPTION"));
				monitor.setDcStarted(rs.getInt("DCSTARTED"));
				monitor.setActionStarted(rs.getInt("ACTIONSTATUS"));
				monitor.setCreationTime(rs.getLong("CREATIONTIME"));
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MonitorException(MonitorErrorCode.MONITORS_RETREIVAL_DB_ERROR.setInfo("methodName", "getMonitorDetails").setInfo("resid", resid), ex);
		}
		finally {
			AMConnectionPool.closeResultSet(rs);
		}
		
		return monitor;
	}
	
	
}
