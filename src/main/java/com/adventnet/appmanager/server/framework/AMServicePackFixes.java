package com.adventnet.appmanager.server.framework;

import java.util.ArrayList;
import java.util.Properties;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;

/**
 * The start's repair and migration steps of the service packs. Each runs the statements that bring an older schema's
 * rows to this version; a step whose rows a fresh PostgreSQL schema holds already has no statements.
 */
public class AMServicePackFixes
{
    /** Runs the step's statements one by one; a failing statement is logged and the next one runs. */
    static void step(String name, String... statements)
    {
        for (String sql : statements)
        {
            try
            {
                AMConnectionPool.executeUpdateStmt(sql);
            }
            catch (Exception e)
            {
                AMLog.debug("AMServicePackFixes." + name + ": " + e.getMessage());//No I18N
            }
        }
        AMLog.debug("AMServicePackFixes." + name + " done (" + statements.length + " statements)");//No I18N
    }

    /** As step with one statement, its ? placeholders set to params in order. */
    static void stepWithParams(String name, String sql, Object... params)
    {
        try
        {
            DBUtil.executeUpdate(sql, params);
        }
        catch (Exception e)
        {
            AMLog.debug("AMServicePackFixes." + name + ": " + e.getMessage());//No I18N
        }
        AMLog.debug("AMServicePackFixes." + name + " done (1 statements)");//No I18N
    }

    public void fixIssues() { step("fixIssues", "update AM_ManagedObject set ACTIONSTATUS=1 where ACTIONSTATUS is null"); }//No I18N
    public void addMappingInRCAMapperTable() { step("addMappingInRCAMapperTable"); }//No I18N
    public void alterLogrulestablesForspecificmonitor() { step("alterLogrulestablesForspecificmonitor"); }//No I18N
    public void alterLogrulestablesFormatchevent() { step("alterLogrulestablesFormatchevent"); }//No I18N
    public void addEventLogRegexDescription() { step("addEventLogRegexDescription"); }//No I18N
    public void applyLogRulesforNewlysupportedtypes() { step("applyLogRulesforNewlysupportedtypes"); }//No I18N
    public void alterGlobalEventLogRules() { step("alterGlobalEventLogRules"); }//No I18N
    public void updateAttribExtTableForEJBTxData() { step("updateAttribExtTableForEJBTxData"); }//No I18N
    public void updateAttribTablesForGlanceReport() { step("updateAttribTablesForGlanceReport"); }//No I18N
    public void disableThresholdForAttributes() { step("disableThresholdForAttributes"); }//No I18N
    public void migrateWeblogicIntegrationtoMiddleware() { step("migrateWeblogicIntegrationtoMiddleware"); }//No I18N
    public void addDependentAttributesForES2007() { step("addDependentAttributesForES2007"); }//No I18N
    public void validateMigration() { step("validateMigration"); }//No I18N
    public void addDependancyForAS400() { step("addDependancyForAS400"); }//No I18N
    public void alterAS400Disk() { step("alterAS400Disk"); }//No I18N
    public void insertMissedHealthAttributesDependency() { step("insertMissedHealthAttributesDependency"); }//No I18N
    public void migrateWebServerGrouping() { step("migrateWebServerGrouping"); }//No I18N
    public void addThresholdForDiskMB() { step("addThresholdForDiskMB"); }//No I18N
    public void migrateMailAndExchangeServerGrouping() { step("migrateMailAndExchangeServerGrouping"); }//No I18N

    public void populateJbossArgs()
    {
        DBUtil.insertOrUpdateGlobalConfigValue("JBOSSMIGRATION", "true");//No I18N
    }

    public void populatePortMonitorArgs()
    {
        DBUtil.insertOrUpdateGlobalConfigValue("PORTMONITORMIGRATION", "true");//No I18N
    }

    /** Keeps the report setting and any-condition values read before the Tomcat migration, then marks it done. */
    public void populateTomcatMonitorArgs(ArrayList<String> reportsEnabledIds, Properties rulesMapperIds)
    {
        if (reportsEnabledIds != null)
        {
            for (String id : reportsEnabledIds)
            {
                stepWithParams("populateTomcatMonitorArgs", "update AM_ATTRIBUTES_EXT set REPORTS_ENABLED=1 where ATTRIBUTEID=?", Integer.parseInt(id.trim()));//No I18N
            }
        }
        if (rulesMapperIds != null)
        {
            for (String id : rulesMapperIds.stringPropertyNames())
            {
                stepWithParams("populateTomcatMonitorArgs", "update AM_RCARULESMAPPER set ANYCONDITIONVALUE=? where ATTRIBUTE=?", Integer.parseInt(rulesMapperIds.getProperty(id).trim()),//No I18N
                    Integer.parseInt(id.trim()));
            }
        }
        DBUtil.insertOrUpdateGlobalConfigValue("TOMCATMIGRATION", "true");//No I18N
    }

    public void alterAS400JobMonitoring()
    {
        DBUtil.insertOrUpdateGlobalConfigValue("as400.monitoredjobs.added", "true");//No I18N
        if (!DBUtil.hasGlobalConfigValue("allowAS400"))//No I18N
        {
            DBUtil.insertOrUpdateGlobalConfigValue("allowAS400", "false");//No I18N
        }
    }
}
