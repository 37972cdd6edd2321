package com.adventnet.appmanager.util;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

public class ParentChildRelationalUtil
{

    /** The groups above the resource, from the top group down to its direct parent (first parent at each step). */
    public static Hashtable<String, ArrayList<String>> getAllParentMGforChildMG(String resourceId, int level)
    {
        ArrayList<String> parents = new ArrayList<String>();
        String current = resourceId;
        while ((current = DBUtil.getSingleValue("select min(PARENTID) from AM_PARENTCHILDMAPPER where CHILDID=?", Long.parseLong(current))) != null && !parents.contains(current))//No I18N
        {
            parents.add(current);
        }
        Collections.reverse(parents);
        Hashtable<String, ArrayList<String>> result = new Hashtable<String, ArrayList<String>>();
        result.put(resourceId, parents);
        return result;
    }

    /** Adds the children of the resource (only monitor groups when groupsOnly), and theirs when recursive, in id order. */
    public static void getAllChildMapper(Vector<String> children, String resourceId, boolean groupsOnly, boolean recursive)
    {
        String query = "select CHILDID from AM_PARENTCHILDMAPPER where PARENTID=?" + (groupsOnly ? " and CHILDID in (select HAID from AM_HOLISTICAPPLICATION)" : "") + " order by CHILDID";//No I18N
        for (ArrayList row : DBUtil.getRowsWithParams(query, Long.parseLong(resourceId)))
        {
            String child = (String) row.get(0);
            if (!children.contains(child))
            {
                children.add(child);
                if (recursive)
                {
                    getAllChildMapper(children, child, groupsOnly, true);
                }
            }
        }
    }

    /** Records whether the discovery (auto) or a user placed the mapping under the top group. */
    public static void addToAutoManualRelationOfAddmTable(long topGroupId, long relationshipId, boolean isAuto)
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into ADDMGROUPAUTOMANUALCONNECTIONS (TOPGROUPID, RELATIONSHIPID, ISAUTOMAPPED) values (?, ?, ?)");//No I18N
            ps.setLong(1, topGroupId);
            ps.setLong(2, relationshipId);
            ps.setString(3, String.valueOf(isAuto));
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            AMLog.debug("ParentChildRelationalUtil.addToAutoManualRelationOfAddmTable: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /** Adds the direct children of the resource (only monitor groups when groupsOnly). */
    public static void getAllChildMapper(Vector<String> children, String resourceId, boolean groupsOnly)
    {
        getAllChildMapper(children, resourceId, groupsOnly, false);
    }
}
