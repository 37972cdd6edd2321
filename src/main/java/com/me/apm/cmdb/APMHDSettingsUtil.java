package com.me.apm.cmdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.me.helpdesk.object.CISettings;
import com.me.helpdesk.object.TicketSettings;

/** The help-desk settings, kept in AM_GLOBALCONFIG. */
public class APMHDSettingsUtil
{
    /** deleteSettings type: the alert details held while the help desk was down. */
    static final int ALERTS_DURING_HD_DOWN = 3;
    private static final String HD_DOWN_TIME = "am.helpdesk.downtime";//No I18N

    /**
     * CI sync: am.cmdb.cisync.enabled (true/false), am.cmdb.cisync.includeSecondLevelTypes and
     * am.cmdb.cisync.excludeFirstLevelTypes (comma-separated monitor types).
     */
    public static CISettings getCiSettingsCache()
    {
        return new CISettings(DBUtil.getGlobalConfigValueasBoolean("am.cmdb.cisync.enabled"), getList("am.cmdb.cisync.includeSecondLevelTypes"), getList("am.cmdb.cisync.excludeFirstLevelTypes"));//No I18N
    }

    private static List<String> getList(String name)
    {
        String value = DBUtil.getGlobalConfigValue(name);
        return value == null || value.trim().isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(value.trim().split("\\s*,\\s*")));
    }

    /** The ticket fields: every AM_GLOBALCONFIG am.helpdesk.ticket.&lt;field&gt;. */
    public static TicketSettings getTicketSettingsCache()
    {
        Properties fields = new Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select NAME, VALUE from AM_GLOBALCONFIG where NAME like ?");//No I18N
            ps.setString(1, "am.helpdesk.ticket.%");//No I18N
            rs = ps.executeQuery();
            while (rs.next())
            {
                fields.setProperty(rs.getString(1).substring("am.helpdesk.ticket.".length()), rs.getString(2));//No I18N
            }
        }
        catch (Exception e)
        {
            AMLog.debug("APMHDSettingsUtil.getTicketSettingsCache: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return new TicketSettings(fields);
    }

    /** The help desk went down: keeps the time (the first one, until deleteSettings(3)) so that its alerts are raised later. */
    public static void persistAlertDetails()
    {
        if (DBUtil.getGlobalConfigValue(HD_DOWN_TIME) == null)
        {
            DBUtil.insertOrUpdateGlobalConfigValue(HD_DOWN_TIME, String.valueOf(System.currentTimeMillis()));
        }
    }

    /** The alerts (Alert rows, entity "resourceid_attributeid") changed since the help desk went down, per resource. */
    public static Map<Integer, List<String>> getAlertDetailsDuringHDDown()
    {
        Map<Integer, List<String>> alerts = new HashMap<Integer, List<String>>();
        String downTime = DBUtil.getGlobalConfigValue(HD_DOWN_TIME);
        if (downTime == null)
        {
            return alerts;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select ENTITY from Alert where MODTIME>=? order by MODTIME");//No I18N
            ps.setLong(1, Long.parseLong(downTime));
            rs = ps.executeQuery();
            while (rs.next())
            {
                String entity = rs.getString(1);
                int resId = Integer.parseInt(entity.split("_")[0]);
                alerts.computeIfAbsent(resId, k -> new ArrayList<String>()).add(entity);
            }
        }
        catch (Exception e)
        {
            AMLog.debug("APMHDSettingsUtil.getAlertDetailsDuringHDDown: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return alerts;
    }

    public static void deleteSettings(int type)
    {
        if (type == ALERTS_DURING_HD_DOWN)
        {
            PreparedStatement ps = null;
            try
            {
                ps = AMConnectionPool.getPreparedStatement("delete from AM_GLOBALCONFIG where NAME=?");//No I18N
                ps.setString(1, HD_DOWN_TIME);
                ps.executeUpdate();
            }
            catch (Exception e)
            {
                AMLog.debug("APMHDSettingsUtil.deleteSettings: " + e.getMessage());//No I18N
            }
            finally
            {
                AMConnectionPool.closePreparedStatement(ps);
            }
        }
    }
}
