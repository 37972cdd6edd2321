package com.calvodex.appmanager.vservers.util;

import java.util.Vector;

import com.adventnet.appmanager.util.DBUtil;

public class VMMonitorDBUtil
{
    /**
     * The resource id of the ESX/ESXi monitor with the host name, or whose stored hardware uuid (configuration
     * attribute 7535) is the given one; "0" when there is none.
     */
    public static String isESXpresent(String uuid, String hostName)
    {
        Vector<String> ids = DBUtil.valuesOrEmpty("select RESOURCEID from AM_ManagedObject where TYPE='VMWare ESX/ESXi' and (RESOURCENAME=? or RESOURCEID in (select RESOURCEID from AM_CONFIGURATION_INFO where ATTRIBUTEID=7535 and LATEST=1 and CONFVALUE=?))", hostName, uuid);//No I18N
        return ids.isEmpty() ? "0" : ids.get(0);//No I18N
    }
}
