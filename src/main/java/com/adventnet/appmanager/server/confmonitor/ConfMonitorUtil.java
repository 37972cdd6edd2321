package com.adventnet.appmanager.server.confmonitor;

public class ConfMonitorUtil
{

    private static final ConfMonitorUtil INSTANCE = new ConfMonitorUtil();

    public static ConfMonitorUtil getInstance()
    {
        return INSTANCE;
    }

    /** The quote that wraps the (mixed-case) value columns of the data tables. */
    public static String getSpecialCharToAppend()
    {
        return com.adventnet.appmanager.db.DBQueryUtil.getSpecialCharToAppend();
    }

    /** The data table the attribute used in [from, to]: the one in use since the latest start at or before to; null when none. */
    public String getDataTableForGivenID(String attributeID, long from, long to)
    {
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try
        {
            ps = com.adventnet.appmanager.db.AMConnectionPool.getPreparedStatement("select DATATABLE from AM_CONFMONITOR_DATATABLES where ATTRIBUTEID=? and STARTTIME<=? order by STARTTIME desc");//No I18N
            ps.setLong(1, Long.parseLong(attributeID.trim()));
            ps.setLong(2, to);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
        catch (Exception e)
        {
            com.adventnet.appmanager.logging.AMLog.debug("ConfMonitorUtil.getDataTableForGivenID " + attributeID + ": " + e.getMessage());//No I18N
            return null;
        }
        finally
        {
            com.adventnet.appmanager.db.AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }
}
