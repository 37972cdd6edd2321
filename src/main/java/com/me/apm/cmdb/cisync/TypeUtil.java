/*
 * Looks up the display name of a CI type in CMDB_TYPE_DETAILS by its internal name and wraps both
 * in a ConfigurationItemType. A missing row and any failure both give null, and a failure is also
 * logged to the CI sync log.
 */
package com.me.apm.cmdb.cisync;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.me.helpdesk.object.ConfigurationItemType;

public class TypeUtil
{
    /** The help desk's CI type of that name (CMDB_TYPE_DETAILS), or null when the desk has none. */
    public static ConfigurationItemType getConfigurationItemType(String ciType)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select DISPLAY_NAME from CMDB_TYPE_DETAILS where TYPE_INTERNAL_NAME=?");//No I18N
            ps.setString(1, ciType);
            rs = ps.executeQuery();
            // Only the first matching row is read; when no row matches, the result is null.
            return rs.next() ? new ConfigurationItemType(ciType, rs.getString(1)) : null;
        }
        catch (Exception e)
        {
            AMLog.logCiSync("TypeUtil.getConfigurationItemType " + ciType + ": " + e.getMessage());//No I18N
            return null;
        }
        finally
        {
            // Runs on every path, including both returns, so the result set and the statement are
            // always closed.
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }
}
