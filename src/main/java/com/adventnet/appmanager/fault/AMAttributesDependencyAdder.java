/*
 * Writes dependency rows into AM_RCAMAPPER that tie a parent resource's attribute to a child's:
 * one method links a group to a child, the other links a monitor's health to its own availability.
 * Each method prepares one insert, logs any failure at debug level without rethrowing, and closes
 * the statement in finally.
 */
package com.adventnet.appmanager.fault;

import java.sql.PreparedStatement;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

public class AMAttributesDependencyAdder
{

    /** Makes the group's availability (17) and health (18) depend on the child's. */
    public void addDependentAttributes(int parentId, int childId)
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_RCAMAPPER (PARENTRESOURCEID, PARENTATTRIBUTEID, CHILDRESOURCEID, CHILDATTRIBUTEID) values (?, ?, ?, ?)");//No I18N
            // The loop runs twice on one statement, for 17 then 18, giving rows
            // (parent,17,child,17) and (parent,18,child,18); if the first insert throws, the
            // second is not attempted.
            for (int attribute = 17; attribute <= 18; attribute++)
            {
                ps.setInt(1, parentId);
                ps.setInt(2, attribute);
                ps.setInt(3, childId);
                ps.setInt(4, attribute);
                ps.executeUpdate();
            }
        }
        catch (Exception e)
        {
            AMLog.debug("AMAttributesDependencyAdder " + parentId + "," + childId + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /** The monitor's health (18) depends on its availability (17). */
    public void addInterDependentAttributes(int resourceId)
    {
        PreparedStatement ps = null;
        try
        {
            // The attribute ids are fixed in the SQL and both placeholders get the same id, so
            // resource 5 gives the row (5, 18, 5, 17).
            ps = AMConnectionPool.getPreparedStatement("insert into AM_RCAMAPPER (PARENTRESOURCEID, PARENTATTRIBUTEID, CHILDRESOURCEID, CHILDATTRIBUTEID) values (?, 18, ?, 17)");//No I18N
            ps.setInt(1, resourceId);
            ps.setInt(2, resourceId);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            AMLog.debug("AMAttributesDependencyAdder " + resourceId + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }
}
