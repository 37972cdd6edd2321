package com.adventnet.appmanager.server.framework;

import java.sql.PreparedStatement;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;

public class AMPredefinedThresholdConfiguration
{

    /** Applies the group's template for the monitor's type to the monitor, attribute by attribute. */
    public static void updateThreshold(int resourceId, int groupId, String resourceType)
    {
        for (String attribute : DBUtil.valuesOrEmpty("select ATTRIBUTEID from AM_PredefinedThreshold where ID=? and RESOURCETYPE=? union select ATTRIBUTEID from AM_PredefinedAction where ID=? and RESOURCETYPE=?", (long) groupId, resourceType, (long) groupId, resourceType))//No I18N
        {
            boolean anomaly = DBUtil.valuesOrEmpty("select ATTRIBUTEID from AM_PredefinedThreshold where ID=? and ATTRIBUTEID=? and THRESHOLDCONFIGURATIONID=-1", (long) groupId, Long.parseLong(attribute)).size() > 0;//No I18N
            updateThreshold(resourceId, groupId, resourceType, Integer.parseInt(attribute), true, anomaly ? 2 : 1);
        }
    }

    /**
     * The owner of the template that now covers the resource's attribute: the group when it has one, else another
     * monitor group of the resource that has one, else the monitor type's template (0); -1 when none covers it.
     */
    private static long templateOwner(int resourceId, int groupId, int attributeId)
    {
        java.util.List<Long> owners = new java.util.ArrayList<Long>();
        if (groupId != 0)
        {
            owners.add((long) groupId);
        }
        for (String parent : DBUtil.valuesOrEmpty("select PARENTID from AM_PARENTCHILDMAPPER where CHILDID=? and PARENTID in (select HAID from AM_HOLISTICAPPLICATION) order by PARENTID", (long) resourceId))//No I18N
        {
            owners.add(Long.parseLong(parent));
        }
        owners.add(0L);
        for (long owner : owners)
        {
            if (!DBUtil.valuesOrEmpty("select ATTRIBUTEID from AM_PredefinedThreshold where ID=? and ATTRIBUTEID=? union select ATTRIBUTEID from AM_PredefinedAction where ID=? and ATTRIBUTEID=?", owner, attributeId, owner, attributeId).isEmpty())//No I18N
            {
                return owner;
            }
        }
        return -1;
    }

    /**
     * Maps the resource's attribute to the template that now covers it (see templateOwner): its threshold (thresholdType 1)
     * or the anomaly mapping (thresholdType 2), and its actions. The callers have already left out the resources whose
     * own configuration is kept (overrideConfig false). Nothing changes when no template covers the attribute.
     */
    public static void updateThreshold(int resourceId, int groupId, String attrResourceType, int attributeId, boolean overrideConfig, int thresholdType)
    {
        long owner = templateOwner(resourceId, groupId, attributeId);
        if (owner < 0)
        {
            return;
        }
        String entity = resourceId + "_" + attributeId;
        try
        {
            if (thresholdType == 2)
            {
                if (DBUtil.valuesOrEmpty("select ID from AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER where RESOURCEID=? and ATTRIBUTEID=?", (long) resourceId, (long) attributeId).isEmpty())//No I18N
                {
                    update("insert into AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER (ID, RESOURCEID, ATTRIBUTEID, TYPE) values (?, ?, ?, 0)",//No I18N
                        com.adventnet.appmanager.db.DBQueryUtil.getIncrementedID("ID", "AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER"), resourceId, attributeId);//No I18N
                }
                com.adventnet.appmanager.util.Constants.addThresholdEntry((long) attributeId, (long) resourceId, true);
            }
            else
            {
                java.util.List<String> thresholds = DBUtil.valuesOrEmpty("select THRESHOLDCONFIGURATIONID from AM_PredefinedThreshold where ID=? and ATTRIBUTEID=? and THRESHOLDCONFIGURATIONID<>-1", owner, attributeId);//No I18N
                String threshold = thresholds.isEmpty() ? null : thresholds.get(0);
                if (threshold != null)
                {
                    update("delete from AM_ATTRIBUTETHRESHOLDMAPPER where ID=? and ATTRIBUTE=?", resourceId, attributeId);//No I18N
                    update("insert into AM_ATTRIBUTETHRESHOLDMAPPER (ID, ATTRIBUTE, THRESHOLDCONFIGURATIONID) values (?, ?, ?)", resourceId, attributeId, Long.parseLong(threshold));//No I18N
                    com.adventnet.appmanager.util.Constants.addThresholdEntry((long) attributeId, (long) resourceId, false);
                    com.adventnet.appmanager.dbcache.AMCacheHandler.setThresholdConfiguration(entity, Long.parseLong(threshold));
                }
            }
            if (!DBUtil.valuesOrEmpty("select ACTIONID from AM_PredefinedAction where ID=? and ATTRIBUTEID=?", owner, attributeId).isEmpty())//No I18N
            {
                update("delete from AM_ATTRIBUTEACTIONMAPPER where ID=? and ATTRIBUTE=?", resourceId, attributeId);//No I18N
                update("insert into AM_ATTRIBUTEACTIONMAPPER (ID, ATTRIBUTE, ACTIONID, SEVERITY) select ?, ATTRIBUTEID, ACTIONID, SEVERITY from AM_PredefinedAction where ID=? and ATTRIBUTEID=?", resourceId, owner, attributeId);//No I18N
            }
        }
        catch (Exception e)
        {
            AMLog.debug("AMPredefinedThresholdConfiguration.updateThreshold " + entity + ": " + e.getMessage());//No I18N
        }
    }

    /** Applies, attribute by attribute, the templates that now cover the resource (after it joined or left groupId). */
    public static void updateThreshold(int resourceId, int groupId)
    {
        String type = com.adventnet.appmanager.util.DBUtil.getResourceType(String.valueOf(resourceId));
        PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        java.util.List<long[]> attributes = new java.util.ArrayList<long[]>();
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select A.ATTRIBUTEID, (select min(THRESHOLDCONFIGURATIONID) from AM_PredefinedThreshold where ATTRIBUTEID=A.ATTRIBUTEID) from AM_ATTRIBUTES A where A.RESOURCETYPE=? order by 1");//No I18N
            ps.setString(1, type);
            rs = ps.executeQuery();
            while (rs.next())
            {
                attributes.add(new long[] {rs.getLong(1), rs.getLong(2)});
            }
        }
        catch (Exception e)
        {
            AMLog.debug("AMPredefinedThresholdConfiguration.updateThreshold " + resourceId + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        for (long[] a : attributes)
        {
            long owner = templateOwner(resourceId, groupId, (int) a[0]);
            boolean anomaly = !DBUtil.valuesOrEmpty("select ATTRIBUTEID from AM_PredefinedThreshold where ID=? and ATTRIBUTEID=? and THRESHOLDCONFIGURATIONID=-1", owner, a[0]).isEmpty();//No I18N
            updateThreshold(resourceId, groupId, type, (int) a[0], false, anomaly ? 2 : 1);
        }
    }

    private static void update(String query, Object... params) throws java.sql.SQLException
    {
        PreparedStatement ps = DBUtil.getPreparedStatement(query, params);
        try
        {
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }
}
