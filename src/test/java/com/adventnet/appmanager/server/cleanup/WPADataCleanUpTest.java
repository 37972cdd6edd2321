/*
 * Checks the retention cleanup of per-resource day folders: with retention set to seven days, one
 * run removes a day folder dated ten days back and keeps one dated two days back. The folder names
 * are written with the same date format the cleanup reads, and the finally block removes the whole
 * resource folder so nothing is left on disk.
 */
package com.adventnet.appmanager.server.cleanup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.DBUtil;
import com.calvodex.appmanager.util.WPAUtil;

class WPADataCleanUpTest
{
    @Test
    void removesFoldersPastRetentionAndKeepsNewerOnes() throws Exception
    {
        TestDatabase.create("wpacleanup");
        DBUtil.insertOrUpdateGlobalConfigValue("wpaDataRetentionDays", "7");
        SimpleDateFormat day = new SimpleDateFormat(WPAUtil.DATE_FORMATTER);
        File res = new File(WPAUtil.getWPAFilePath(), "990002");
        File old = new File(res, day.format(new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000)));
        File recent = new File(res, day.format(new Date(System.currentTimeMillis() - 2L * 24 * 3600 * 1000)));
        // Each day folder gets a child so that both exist before the run; mkdirs also creates the
        // resource folder above them.
        assertTrue(new File(old, "x").mkdirs() && new File(recent, "x").mkdirs());
        try
        {
            new WPADataCleanUp().run();
            assertFalse(old.exists());
            assertTrue(recent.exists());
        }
        finally
        {
            WPAUtil.deleteFolder(res.getPath());
        }
    }
}
