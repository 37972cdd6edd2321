package com.adventnet.appmanager.server.framework;

/** Service pack 13's start steps (see AMServicePackFixes). */
public class AMServicePackFixes13
{
    public void updateAzureServices() { AMServicePackFixes.step("updateAzureServices"); }//No I18N
    public void updateAwsAccountTypeColumn() { AMServicePackFixes.step("updateAwsAccountTypeColumn"); }//No I18N
    public void updateRDSInstanceIdentifierColumn() { AMServicePackFixes.step("updateRDSInstanceIdentifierColumn"); }//No I18N
    public void updateBiztalkVersion() { AMServicePackFixes.step("updateBiztalkVersion"); }//No I18N
    public void deleteOracleDbMonitorOnlyFailedJobs() { AMServicePackFixes.step("deleteOracleDbMonitorOnlyFailedJobs"); }//No I18N
    public void addCINameColumnToAmCmdbCiTable() { AMServicePackFixes.step("addCINameColumnToAmCmdbCiTable"); }//No I18N
    public void updatePredefinedDefaultThresholdsForMsSQLJobsAndReplStatusAttr() { AMServicePackFixes.step("updatePredefinedDefaultThresholdsForMsSQLJobsAndReplStatusAttr"); }//No I18N
    public void handleCustomFieldsPIIMigration() { AMServicePackFixes.step("handleCustomFieldsPIIMigration"); }//No I18N
    public void updateEventLogRulesAlertSeverity() { AMServicePackFixes.step("updateEventLogRulesAlertSeverity"); }//No I18N
    public void updateEventLogRulesEventType() { AMServicePackFixes.step("updateEventLogRulesEventType"); }//No I18N
    public void addColumnsToEventLogsRulesTable() { AMServicePackFixes.step("addColumnsToEventLogsRulesTable"); }//No I18N
}
