package com.adventnet.appmanager.util;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

/** What restricted users (operators) see: the resources of the groups they own, in AM_USERRESOURCESTABLE. */
public class RestrictedUsersViewUtil
{
    /** Users whose resource rows must be worked out again. */
    public static Collection<String> usersToBeUpdatedInResourcesTable = Collections.synchronizedSet(new HashSet<String>());

    public static void insertIntoAMUserResourcesTable(long userId, long resourceId)
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_USERRESOURCESTABLE (USERID, RESOURCEID) values (?, ?)");//No I18N
            ps.setLong(1, userId);
            ps.setLong(2, resourceId);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            AMLog.debug("RestrictedUsersViewUtil.insertIntoAMUserResourcesTable " + userId + "," + resourceId + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /** True when the user (by id) is in the OPERATOR group. */
    public static boolean isRestrictedRole(String userId)
    {
        return com.adventnet.appmanager.db.DBQueryUtil.getCountValue("select count(*) from AM_UserPasswordTable p join AM_UserGroupTable g on p.USERNAME=g.USERNAME where g.GROUPNAME='OPERATOR' and p.USERID=?", Long.parseLong(userId)) > 0;//No I18N
    }

    /** Adds the restricted owners of the groups above the group. */
    public static void getParentMGsOwners(Vector<String> owners, String haid)
    {
        Vector<String> parents = new Vector<String>(ParentChildRelationalUtil.getAllParentMGforChildMG(haid, 0).get(haid));
        for (String parent : parents)
        {
            for (ArrayList row : DBUtil.getRowsWithParams("select OWNERID from AM_HOLISTICAPPLICATION_OWNERS where HAID=?", Long.parseLong(parent)))//No I18N
            {
                String owner = (String) row.get(0);
                if (!owners.contains(owner) && isRestrictedRole(owner))
                {
                    owners.add(owner);
                }
            }
        }
    }
}
