/*
 * Two database helpers for the credential manager, each opening and closing its own prepared
 * statement. One looks up a monitor's resource name by id; the other records a
 * credential-to-resource row. Both log failures at debug level and never throw.
 */
package com.adventnet.appmanager.server.framework.credentialManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

public class CredentialManagerUtil
{

    /** The resource name of the monitor, null when there is none. */
    public String getResourceNameFromResourceID(String resourceId)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select RESOURCENAME from AM_ManagedObject where RESOURCEID=?");//No I18N
            // A resourceId that is not a number throws NumberFormatException here, and the catch
            // turns it into null, the same result as an unknown id.
            ps.setLong(1, Long.parseLong(resourceId));
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
        catch (Exception e)
        {
            AMLog.debug("CredentialManagerUtil.getResourceNameFromResourceID " + resourceId + ": " + e.getMessage());//No I18N
            return null;
        }
        finally
        {
            // Runs after the return value has been computed, so the result set is read before it
            // closes.
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /** Records that the resource uses the stored credential. */
    public void addToCredentialToResourceMap(Long credentialId, int resourceId)
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_CREDENTIAL_RESOURCE_MAP (CREDENTIALID, RESOURCEID) values (?, ?)");//No I18N
            // A null credentialId fails here on unboxing; the catch logs it and no row is added.
            ps.setLong(1, credentialId);
            ps.setInt(2, resourceId);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            AMLog.debug("CredentialManagerUtil.addToCredentialToResourceMap " + credentialId + "," + resourceId + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }
}
