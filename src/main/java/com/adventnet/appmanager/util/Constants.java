package com.adventnet.appmanager.util;

import java.io.File;

/** Product-wide settings and state held in memory; ENCODEKEY is read from DBPOLL at start. */
public class Constants
{
    public static String ENCODEKEY = null;
    public static boolean sqlManager = false;
    public static boolean isIt360 = false;
    public static String WT_CERTFOLDER = System.getProperty("webnms.rootdir") + File.separator + "Cert" + File.separator + "WT" + File.separator;//No I18N
    public static String SCREENSHOT_TEMP_PATH = System.getProperty("webnms.rootdir") + File.separator + "projects" + File.separator + "webscripts" + File.separator + "temp" + File.separator;//No I18N

    /** The mail address of the first ADMIN-group user ("" when none). */
    public static String initAdminEmailID()
    {
        java.util.Vector<String> mails = com.adventnet.appmanager.db.DBQueryUtil.getVectorResponseForQuery("select EMAILID from AM_UserPasswordTable,AM_UserGroupTable where AM_UserPasswordTable.USERNAME=AM_UserGroupTable.USERNAME and AM_UserGroupTable.GROUPNAME='ADMIN' and EMAILID is not null order by AM_UserPasswordTable.USERID");//No I18N
        return mails.isEmpty() ? "" : mails.get(0);
    }

    private static String rumAPIKey = null;

    /** The RUM agents' API key, cached from DBPOLL at start. */
    public static String getRUMAPIKey()
    {
        return rumAPIKey;
    }

    public static void setRUMAPIKey(String key)
    {
        rumAPIKey = key;
    }

    /** The licence's user type: no licence ships, so this is the free edition ("F"). */
    public static String getUserType()
    {
        return "F";//No I18N
    }

    /** Resources whose availability record is still open (currently down), as last found by the data correction. */
    public static java.util.List<String> availabiltyresourceids = new java.util.ArrayList<String>();

    /** The type id (AM_ManagedResourceType.RESOURCETYPEID) of a monitor type, as text; null when unknown. */
    public static String getTypeId(String type)
    {
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try
        {
            ps = com.adventnet.appmanager.db.AMConnectionPool.getPreparedStatement("select RESOURCETYPEID from AM_ManagedResourceType where RESOURCETYPE=?");//No I18N
            ps.setString(1, type);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
        catch (java.sql.SQLException e)
        {
            com.adventnet.appmanager.logging.AMLog.debug("Constants.getTypeId " + type + ": " + e.getMessage());//No I18N
            return null;
        }
        finally
        {
            com.adventnet.appmanager.db.AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /** The attributes of a monitor type: attribute name (AM_ATTRIBUTES.ATTRIBUTE) to its id as text. */
    public static Object getAttributeProps(String monitorType)
    {
        java.util.Properties p = new java.util.Properties();
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try
        {
            ps = com.adventnet.appmanager.db.AMConnectionPool.getPreparedStatement("select ATTRIBUTE,ATTRIBUTEID from AM_ATTRIBUTES where RESOURCETYPE=?");//No I18N
            ps.setString(1, monitorType);
            rs = ps.executeQuery();
            while (rs.next())
            {
                p.setProperty(rs.getString(1), rs.getString(2));
            }
        }
        catch (java.sql.SQLException e)
        {
            com.adventnet.appmanager.logging.AMLog.debug("Constants.getAttributeProps " + monitorType + ": " + e.getMessage());//No I18N
        }
        finally
        {
            com.adventnet.appmanager.db.AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return p;
    }

    /** The custom (script) monitor types, those with script tables or script attributes: type to its attribute properties. */
    public static java.util.Hashtable getCustomMonitors()
    {
        java.util.Hashtable<String, Object> types = new java.util.Hashtable<String, Object>();
        for (String type : com.adventnet.appmanager.db.DBQueryUtil.getVectorResponseForQuery("select RESOURCETYPE from AM_ManagedResourceType where RESOURCETYPEID in (select SCRIPTID from AM_SCRIPT_TABLES union select RESOURCEID from AM_Script_Resource_Attributes_Mapper)"))//No I18N
        {
            types.put(type, getAttributeProps(type));
        }
        return types;
    }
}
