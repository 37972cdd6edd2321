package com.adventnet.appmanager.server.framework;

/** Service pack 12's start steps (see AMServicePackFixes). */
public class AMServicePackFixes12
{
    /** The admin server keeps no thresholds of its own below the managed servers' id blocks. */
    public void deleteDefaultEEAdminThresholds()
    {
        AMServicePackFixes.step("deleteDefaultEEAdminThresholds");//No I18N
    }

    public void insertPredefinedThresholdForSAPHANA() { AMServicePackFixes.step("insertPredefinedThresholdForSAPHANA"); }//No I18N
}
