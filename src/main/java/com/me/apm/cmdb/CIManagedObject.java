package com.me.apm.cmdb;

import com.adventnet.appmanager.util.DBUtil;

/** A monitor as a CI: its CI name is the display name when am.sdp.cmdb.ciname.setDisplayName is on (setMGDisplayName for monitor groups), else the name. */
public class CIManagedObject
{
    private final String name;
    private final String displayName;
    private final String apmType;

    public CIManagedObject(String name, String displayName, int resId, String apmType)
    {
        this.name = name;
        this.displayName = displayName;
        this.apmType = apmType;
    }

    public String getCIResName()
    {
        String setting = "HAI".equals(apmType) ? "am.sdp.cmdb.ciname.setMGDisplayName" : "am.sdp.cmdb.ciname.setDisplayName";//No I18N
        return DBUtil.getGlobalConfigValueasBoolean(setting) && displayName != null ? displayName : name;
    }
}
