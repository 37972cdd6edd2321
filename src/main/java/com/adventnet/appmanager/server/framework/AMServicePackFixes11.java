package com.adventnet.appmanager.server.framework;

/** Service pack 11's start steps (see AMServicePackFixes). */
public class AMServicePackFixes11
{
    public void handleWindowsClusterEntries() { AMServicePackFixes.step("handleWindowsClusterEntries"); }//No I18N
    public void insertDefaultADReplicationStatusThresholds() { AMServicePackFixes.step("insertDefaultADReplicationStatusThresholds"); }//No I18N
    public void insertPreDefinedThresholdForLyncServer() { AMServicePackFixes.step("insertPreDefinedThresholdForLyncServer"); }//No I18N
    public void migrationSupportForNewAttrbTrapReceived() { AMServicePackFixes.step("migrationSupportForNewAttrbTrapReceived"); }//No I18N
}
