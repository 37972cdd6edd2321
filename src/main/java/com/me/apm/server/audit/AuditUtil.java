package com.me.apm.server.audit;

import java.sql.PreparedStatement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONArray;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

public class AuditUtil
{
    public static DateFormat AUDITTIME = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a");//No I18N

    /** Writes one audit entry: its type, the resource it is about, the message key(s) and their arguments. */
    public void addChangestoAudit(int auditType, long resourceId, String messageKey, String[] params, long time)
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_AUDITLOG (AUDITTYPE, RESOURCEID, MESSAGEKEY, PARAMS, AUDITTIME) values (?,?,?,?,?)");//No I18N
            ps.setInt(1, auditType);
            ps.setLong(2, resourceId);
            ps.setString(3, messageKey);
            ps.setString(4, params == null ? null : new JSONArray(params).toString());
            ps.setLong(5, time);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            AMLog.debug("AuditUtil.addChangestoAudit: " + auditType + " " + messageKey + " " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /** Appends keyToAppend to the audit key when the value is given. */
    public static void checkAndAppendAuditMessage(String value, StringBuffer auditKey, String keyToAppend)
    {
        if (value != null && value.trim().length() > 0)
        {
            auditKey.append(keyToAppend);
        }
    }

    /** Writes an entry of a change made by application discovery (2 subgroup added, 5 monitor added, 6 removed): its text. */
    public void insertIntoAuditFromADDM(int auditType, int resourceId, String message)
    {
        addChangestoAudit(auditType, resourceId, message, null, System.currentTimeMillis());
    }
}
