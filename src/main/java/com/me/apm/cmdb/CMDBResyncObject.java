/*
 * Selects monitored resource ids from the managed-object table and registers each one as a
 * configuration item through APMHelpDeskUtil.addAsCI. The request constructor captures optional
 * resource id, group and type filters. processData builds a prepared query from those filters plus
 * a creation-time cutoff and a MAS id range. It then binds the filter values in the same order
 * their placeholders were appended and walks the result. Query and iteration failures are logged
 * or printed, so the caller gets an empty or partial id list instead of an exception.
 */
package com.me.apm.cmdb;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.me.apm.cmdb.cisync.CISyncHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CMDBResyncObject implements CISyncHandler {
    private static Logger logger = Logger.getLogger("CMDB");
    /**
     * Each filter list stays null when its parameter is absent, and null or empty both mean that
     * clause is left out of the query.
     */
    private List<String> resourceIds;
    private List<String> resGrps;
    private List<String> resTypes;

    private CMDBResyncObject() {}

    public CMDBResyncObject(HttpServletRequest request) {        
	// A null request, as passed by the resync thread, leaves every filter null, so every eligible
	// resource is selected; getParameter is non-null only when values exist, so getParameterValues
	// returns an array here.
	if (request != null){
	    if(request.getParameter("resourceId")  != null) {
		resourceIds = Arrays.asList(request.getParameterValues("resourceId"));
	    }
	    if(request.getParameter("resGrp")  != null) {
		resGrps = Arrays.asList(request.getParameterValues("resGrp"));
	    }
	    if(request.getParameter("resType")  != null) {
		resTypes = Arrays.asList(request.getParameterValues("resType"));
	    }
	}
    }   

    /**
     * Uses the no-argument query, which is equivalent to modTime 0 and masId 1.
     */
    private List<String> getCMDBResyncResIDs() {
	List<String> toReturn = new ArrayList<String>();
	ResultSet rs = null;
	try{
	    PreparedStatement ps =  getCMDBResyncResIdsQuery();
	    rs = AMConnectionPool.executeQuery(ps);
	    while(rs.next()) {
		toReturn.add(rs.getString("RESOURCEID"));
	    }
	} catch(Exception e) {
	  logger.log(Level.WARNING,"Exception occured {0}",e);
	} finally {
	    AMConnectionPool.closeResultSet(rs);
	}
	return toReturn;
    }

    private List<String> getCMDBResyncResIDs(long modTime, int masId) {
	List<String> toReturn = new ArrayList<String>();
	ResultSet rs = null;
	try{
	    PreparedStatement ps =  getCMDBResyncResIdsQuery(modTime, masId);
	    rs = AMConnectionPool.executeQuery(ps);
	    while(rs.next()) {
		toReturn.add(rs.getString("RESOURCEID"));
	    }
	} catch(Exception e) {
	    logger.log(Level.WARNING,"Exception occured {0}",e);
	} finally {
	    AMConnectionPool.closeResultSet(rs);
	}
	return toReturn;
    }

    private PreparedStatement getCMDBResyncResIdsQuery() throws Exception {
	// modTime 0 drops the creation-time clause, but masId 1 still limits results to that MAS's id
	// block.
	return getCMDBResyncResIdsQuery(0,1);
    }
    
    private PreparedStatement getCMDBResyncResIdsQuery(long modTime, int masId) throws Exception {
	PreparedStatement ps = null;
	StringBuilder query = new StringBuilder();
	StringBuilder criteria = new StringBuilder("");
	// Clauses must be appended in the same order that setValuesInPrepStmt binds them: resource
	// ids, then groups, then types; the modTime and range clauses are literal values, not
	// placeholders, so they do not shift the indexes.
	if(resourceIds !=null && resourceIds.size()>0) {
	    criteria.append(" and mo.RESOURCEID ").append(DBQueryUtil.getInPreparedStmt(resourceIds.size()));
	}
	if(resGrps !=null &&resGrps.size()>0) {
	    criteria.append(" and RESOURCEGROUP ").append(DBQueryUtil.getInPreparedStmt(resGrps.size()));
	}
	if(resTypes !=null &&resTypes.size()>0) {
	    criteria.append(" and TYPE ").append(DBQueryUtil.getInPreparedStmt(resTypes.size()));
	}

	if(modTime > 0) {
	    // Keeps resources created after modTime, plus any that have no CI row yet, because the
	    // left join leaves CIID null for those.
	    criteria.append(" and (mo.CREATIONTIME>").append(modTime).append(" or ci.CIID is NULL)");
	}

	// each MAS owns a block of 10000000 resource ids
	if(masId > 0) {
	    // Both bounds are exclusive; for masId 3 the range is 3*RANGE < RESOURCEID < 4*RANGE, so
	    // 3*RANGE itself is not matched.
	    int startRange = masId*EnterpriseUtil.RANGE;
	    int endRange = startRange + EnterpriseUtil.RANGE;
	    criteria.append(" and mo.RESOURCEID>"+startRange+" and mo.RESOURCEID<"+endRange);
        }
	
	query = new StringBuilder("select mo.RESOURCEID from AM_ManagedObject mo");
	query.append(" left outer join AM_CMDB_CI ci on mo.RESOURCEID =  ci.RESOURCEID");
	// When second-level monitor types are configured, the join becomes a left join, so managed
	// objects whose TYPE has no AM_ManagedResourceType row still appear; otherwise it is an inner
	// join.
	if(APMHDSettingsUtil.getCiSettingsCache().getIncludeSecondLevelMonitorTypes() != null && !APMHDSettingsUtil.getCiSettingsCache().getIncludeSecondLevelMonitorTypes().isEmpty()){
		query.append(" left " );
	} 
        // Fixed exclusions are template types, ids 10 and below, the DUMMY type and "Group of"
        // descriptions; each criteria fragment begins with " and", so it can follow this where
        // clause directly.
        query.append(" join AM_ManagedResourceType mrt on mo.TYPE=mrt.RESOURCETYPE where TYPE not like '%TEMPLATE%'" +
	" and mo.RESOURCEID>10" +
	" and TYPE not like 'DUMMY' and mo.DESCRIPTION not like 'Group of%' ").append(criteria).toString();
	logger.log(Level.FINE,"RESID RETRIEVAL Query for CMDB Resync {0}",query);
	// On failure the exception is only printed, and the caller receives null or a partly bound
	// statement.
	try {
	    ps = AMConnectionPool.getPreparedStatement(query.toString());
	    setValuesInPrepStmt(ps);
	}catch(Exception e) {
	    e.printStackTrace();
	}
	return ps;
    }

    /**
     * Returns every resource that already has a CI row, ignoring all filters.
     */
    public List<String> getCMDBResyncResIDsForUpdatingCIName() {
	String query = "select RESOURCEID from AM_CMDB_CI";
	List<String> toReturn = new ArrayList<String>();
	ResultSet rs = null;
	try {
	    rs = AMConnectionPool.executeQueryStmt(query);
	    while(rs.next()) {
		toReturn.add(rs.getString("RESOURCEID"));
	    }
	} catch(Exception e) {
	    e.printStackTrace();
	} finally {
	    AMConnectionPool.closeStatement(rs);
	}
	return toReturn;
    }

    private void setValuesInPrepStmt(PreparedStatement ps) throws Exception {
	// JDBC indexes start at 1, and each helper call returns the next free index; for example, 2
	// ids, 1 group and 3 types bind to 1–2, 3 and 4–6.
	int placeHolder = 1;
	if(resourceIds !=null && resourceIds.size()>0) {
	    placeHolder = setValuesInPrepStmt(ps, true, placeHolder, resourceIds);
	}
	if(resGrps !=null &&resGrps.size()>0) {
	    placeHolder = setValuesInPrepStmt(ps, false, placeHolder, resGrps);
	}
	if(resTypes !=null &&resTypes.size()>0) {
	    placeHolder = setValuesInPrepStmt(ps, false, placeHolder, resTypes);
	}	
    }

    /**
     * Resource ids are bound as longs, so a non-numeric id throws NumberFormatException out of
     * query building.
     */
    private int setValuesInPrepStmt(PreparedStatement ps, boolean isLongValue, int placeHolder, List<String> list) throws Exception {
	for(int i=0; i<list.size(); i++) {
	    if(isLongValue) {
		long value = Long.parseLong(list.get(i));
		ps.setLong(placeHolder,value);
	    }
	    else {
		ps.setString(placeHolder, list.get(i));
	    }
	    placeHolder++;
	}
	return placeHolder;
    }

    @Override
    public void processData(long modTime, int masId) {
        try{
            // The try wraps the whole loop, so one id that fails to parse or add stops processing
            // of all the ids after it.
            List<String> cmdbResyncResIds = getCMDBResyncResIDs(modTime, masId);
            for(String s : cmdbResyncResIds) {
                APMHelpDeskUtil.addAsCI(Integer.parseInt(s));
                logger.log(Level.FINE,"FINISHED RESYNC FOR RESID  {0}",s);
	    }	
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
