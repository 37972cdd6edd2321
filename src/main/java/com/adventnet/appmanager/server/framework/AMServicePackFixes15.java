package com.adventnet.appmanager.server.framework;

/** Service pack 15's start steps (see AMServicePackFixes). */
public class AMServicePackFixes15
{
    public void checkAndAddDefaultTomcat() { AMServicePackFixes.step("checkAndAddDefaultTomcat"); }//No I18N
    public void defaultPollingForMsSQL() { AMServicePackFixes.step("defaultPollingForMsSQL"); }//No I18N
    public void migrateSQLMonitorDriverTypeToConfigTable() { AMServicePackFixes.step("migrateSQLMonitorDriverTypeToConfigTable"); }//No I18N

    public void updateDBTool_SHOWKEYINUI_AM_SERVERCONFIG()
    {
        AMServicePackFixes.step("updateDBTool_SHOWKEYINUI_AM_SERVERCONFIG",//No I18N
            "insert into AM_SERVERCONFIG (NAME,VALUE) (select 'am.dbtool.showkeyinui','false' from AM_SERVERCONFIG where NAME='am.dbtool.showkeyinui' having count(*)=0)");//No I18N
    }

    public void enableFileAccessProtection()
    {
        AMServicePackFixes.step("enableFileAccessProtection",//No I18N
            "insert into AM_SERVERCONFIG (NAME,VALUE) (select 'am.fileaccess.protection','true' from AM_SERVERCONFIG where NAME='am.fileaccess.protection' having count(*)=0)");//No I18N
    }
}
