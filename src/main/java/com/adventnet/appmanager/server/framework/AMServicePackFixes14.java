package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.util.DBUtil;

/** Service pack 14's start steps (see AMServicePackFixes). */
public class AMServicePackFixes14
{
    public void predefinedDefaultThresholdsForMySQLGroupReplAttrs() { AMServicePackFixes.step("predefinedDefaultThresholdsForMySQLGroupReplAttrs"); }//No I18N
    public void predefinedDefaultThresholdsForMySQLReplAttrs() { AMServicePackFixes.step("predefinedDefaultThresholdsForMySQLReplAttrs"); }//No I18N
    public void updateWeblogicHeapSizeAttributeDispName() { AMServicePackFixes.step("updateWeblogicHeapSizeAttributeDispName"); }//No I18N
    public void updateIconForServers() { AMServicePackFixes.step("updateIconForServers"); }//No I18N
    public void predefinedThresholdsForMsSQLAlwaysOnAvailabiltyReplicasAndDbsAttr() { AMServicePackFixes.step("predefinedThresholdsForMsSQLAlwaysOnAvailabiltyReplicasAndDbsAttr"); }//No I18N
    public void createOrUpdateMSSQLBackupMo() { AMServicePackFixes.step("createOrUpdateMSSQLBackupMo"); }//No I18N
    public void updateParentChildMapperForAlwaysOn() { AMServicePackFixes.step("updateParentChildMapperForAlwaysOn"); }//No I18N
    public void updateMsSqlExistingKeysInOptimizeDC() { AMServicePackFixes.step("updateMsSqlExistingKeysInOptimizeDC"); }//No I18N
    public void updateMQTimezone() { AMServicePackFixes.step("updateMQTimezone"); }//No I18N

    public static void errorAttributeDependency() { AMServicePackFixes.step("errorAttributeDependency"); }//No I18N

    /** The admin server runs no Kubernetes data collection: its Kubernetes thresholds go, once. */
    public static void deleteKubernetesThresholdForAdmin()
    {
        AMServicePackFixes.step("deleteKubernetesThresholdForAdmin", "delete from AM_THRESHOLDCONFIG where NAME like 'Kubernetes%'");//No I18N
        DBUtil.insertOrUpdateGlobalConfigValue("am.ee.kubernetesthresholds.delete", "true");//No I18N
    }
}
