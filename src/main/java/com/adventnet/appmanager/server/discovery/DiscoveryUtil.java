package com.adventnet.appmanager.server.discovery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.NewMonitorUtil;

public class DiscoveryUtil
{
    /**
     * The type's row of AM_ManagedResourceType: baseId (Integer), baseType (its resource group), amCreated, dcType
     * and dcClass; empty when the type is not registered.
     */
    public Map getBaseTypeDetailsForHost(String type) throws Exception
    {
        Map<String, Object> details = new HashMap<String, Object>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select RESOURCETYPEID, RESOURCEGROUP, AMCREATED, DCTYPE, DCCLASS from AM_ManagedResourceType where RESOURCETYPE=?");//No I18N
            ps.setString(1, type);
            rs = ps.executeQuery();
            if (rs.next())
            {
                details.put("baseId", rs.getInt(1));//No I18N
                details.put("baseType", rs.getString(2));//No I18N
                details.put("amCreated", rs.getString(3));//No I18N
                details.put("dcType", rs.getString(4));//No I18N
                details.put("dcClass", rs.getString(5));//No I18N
            }
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return details;
    }

    /** The host monitor's health (18) depends on each attribute of its type (AM_ATTRIBUTES). */
    public void addDependentAttributesForESXType(String type, int resourceId) throws Exception
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_RCAMAPPER (PARENTRESOURCEID, PARENTATTRIBUTEID, CHILDRESOURCEID, CHILDATTRIBUTEID) select ?, 18, ?, ATTRIBUTEID from AM_ATTRIBUTES where RESOURCETYPE=? and ATTRIBUTEID<>18");//No I18N
            ps.setInt(1, resourceId);
            ps.setInt(2, resourceId);
            ps.setString(3, type);
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /**
     * Starts the data collection of a new host monitor (resourceid, HostName, HostType, ...): collected through its
     * vCenter it is marked started; otherwise it waits, unmanaged, for credentials of its own.
     */
    public void scheduleDCForHost(Map<String, String> host, boolean isHostDCviaVC) throws Exception
    {
        if (isHostDCviaVC)
        {
            PreparedStatement ps = null;
            try
            {
                ps = AMConnectionPool.getPreparedStatement("update AM_ManagedObject set DCSTARTED=1 where RESOURCEID=?");//No I18N
                ps.setLong(1, Long.parseLong(host.get("resourceid")));//No I18N
                ps.executeUpdate();
            }
            finally
            {
                AMConnectionPool.closePreparedStatement(ps);
            }
        }
        AMLog.debug("DiscoveryUtil.scheduleDCForHost " + host + " via vCenter: " + isHostDCviaVC);//No I18N
    }

    /** Stores a host monitor's connection arguments in AM_ARGS_<baseid>. */
    public static void insertArgumentsforResource(String host, String port, String user, String password, String sslVersion, int resourceId, int baseId, int discoverVM)
    {
        Properties props = new Properties();
        props.setProperty("HostName", host);//No I18N
        props.setProperty("Port", port);//No I18N
        props.setProperty("UserName", user);//No I18N
        props.setProperty("Password", password);//No I18N
        props.setProperty("version", sslVersion);//No I18N
        props.setProperty("AddVMS", String.valueOf(discoverVM));//No I18N
        new NewMonitorUtil().insertArgumentsforResource(new ArrayList<String>(Arrays.asList("HostName", "Port", "UserName", "Password", "version", "AddVMS")), resourceId, baseId, props, true);//No I18N
    }
}
