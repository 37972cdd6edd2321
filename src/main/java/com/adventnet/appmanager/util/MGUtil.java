package com.adventnet.appmanager.util;

import java.sql.PreparedStatement;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.dao.AMManagedObject;

public class MGUtil
{

    /**
     * Creates a monitor group (type HAI) with the next id of this server's block: its AM_ManagedObject and
     * AM_HOLISTICAPPLICATION rows. Returns it, or null when it could not be stored.
     */
    public static AMManagedObject createManagedApplication(String name, String resourceName, String description, String owner, Object props, Object parent, boolean isSubGroup, int groupType)
    {
        PreparedStatement ps = null;
        try
        {
            long start = Long.parseLong(EnterpriseUtil.getDistributedStartResourceId());
            long id = Math.max(start + 1, DBQueryUtil.getIncrementedID("RESOURCEID", "AM_ManagedObject", "RESOURCEID >= ? and RESOURCEID < ?", start, start + EnterpriseUtil.RANGE));//No I18N
            long now = System.currentTimeMillis();
            ps = AMConnectionPool.getPreparedStatement("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME, DESCRIPTION, CREATIONTIME) values (?, ?, 'HAI', ?, ?, ?)");//No I18N
            ps.setLong(1, id);
            ps.setString(2, resourceName == null ? name : resourceName);
            ps.setString(3, name);
            ps.setString(4, description);
            ps.setLong(5, now);
            ps.executeUpdate();
            AMConnectionPool.closePreparedStatement(ps);
            ps = AMConnectionPool.getPreparedStatement("insert into AM_HOLISTICAPPLICATION (HAID, TYPE, GROUPTYPE, CREATIONDATE, MODIFIEDDATE) values (?, ?, ?, ?, ?)");//No I18N
            ps.setLong(1, id);
            ps.setInt(2, isSubGroup ? 1 : 0);
            ps.setInt(3, groupType);
            ps.setLong(4, now);
            ps.setLong(5, now);
            ps.executeUpdate();
            AMManagedObject mo = new AMManagedObject();
            mo.setRESOURCEID((int) id);
            return mo;
        }
        catch (Exception e)
        {
            AMLog.debug("MGUtil.createManagedApplication " + name + ": " + e.getMessage());//No I18N
            return null;
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /** The map view of the business service group, null when it has none. */
    public static String getMapViewIdForBSGId(String haid)
    {
        return DBUtil.getSingleValue("select MAPVIEWID from AM_MAPVIEW where BSGID=?", Long.parseLong(haid));//No I18N
    }

    /** Creates the group's map view, owned by the user. */
    public static void createMVForBsg(String haid, String user) throws Exception
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_MAPVIEW (MAPVIEWID, BSGID, OWNER) values (?, ?, ?)");//No I18N
            ps.setLong(1, DBQueryUtil.getIncrementedID("MAPVIEWID", "AM_MAPVIEW"));//No I18N
            ps.setLong(2, Long.parseLong(haid));
            ps.setString(3, user);
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /**
     * Puts the resources in the group (those not in it yet): the parent/child rows, the group's availability and
     * health depending on them, and the group's modified date. The inserts are added to forUpdate (for replication).
     */
    public static void updateManagedApplicationResources(String haid, String user, String[] resourceIds, java.util.Vector forUpdate)
    {
        int groupId = Integer.parseInt(haid);
        java.util.Vector<String> children = new java.util.Vector<String>();
        try
        {
            children.addAll(DBUtil.getChildIdsFromParentChildMapper(groupId));
        }
        catch (java.sql.SQLException e)
        {
            AMLog.debug("MGUtil.updateManagedApplicationResources " + haid + ": " + e.getMessage());//No I18N
            return;
        }
        for (String id : resourceIds)
        {
            int childId = Integer.parseInt(id.trim());
            if (!children.contains(String.valueOf(childId)))
            {
                DBUtil.insertParentChildMapper(groupId, childId);
                new com.adventnet.appmanager.fault.AMAttributesDependencyAdder().addDependentAttributes(groupId, childId);
                forUpdate.add("insert into AM_PARENTCHILDMAPPER (PARENTID, CHILDID) values (" + groupId + ", " + childId + ")");//No I18N
                children.add(String.valueOf(childId));
            }
        }
        try
        {
            DBUtil.executeUpdate("update AM_HOLISTICAPPLICATION set MODIFIEDDATE=? where HAID=?", System.currentTimeMillis(), groupId);//No I18N
        }
        catch (java.sql.SQLException e)
        {
            AMLog.debug("MGUtil.updateManagedApplicationResources " + haid + ": " + e.getMessage());//No I18N
        }
    }
}
