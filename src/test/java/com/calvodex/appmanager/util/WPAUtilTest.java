/*
 * Loads a temporary local HTML page in the browser from WPAUtil and saves a screenshot into the
 * resource's date and date-time folder under the WPA file path. It then checks that the file is a
 * PNG and that the last and first collection times read back equal the time parsed from that
 * folder's name. The resource folder is deleted after each test.
 */
package com.calvodex.appmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;

class WPAUtilTest
{
    private static final String RESID = "990001";

    @AfterEach
    void clean()
    {
        WPAUtil.deleteFolder(WPAUtil.getWPAFilePath() + RESID);
    }

    @Test
    void screenshotOfLocalPageIsTheLastCollection() throws Exception
    {
        assertTrue(WPAUtil.checkForAddon());
        File page = File.createTempFile("wpa", ".html");
        Files.write(page.toPath(), "<html><body style='background:#0a0'><h1>WPA</h1></body></html>".getBytes());
        Date now = new Date();
        // Both folder levels come from the same Date, so the date folder always holds the
        // date-time folder of that instant.
        String folder = WPAUtil.getWPAFilePath() + RESID + File.separator + new SimpleDateFormat(WPAUtil.DATE_FORMATTER).format(now)
            + File.separator + new SimpleDateFormat(WPAUtil.DATE_TIME_FORMATTER).format(now);

        // mkdirs returns false when the folder already exists, so a folder left from an earlier
        // run fails the test here.
        assertTrue(new File(folder).mkdirs());
        WebDriver driver = WPAUtil.setupBrowser();
        assertNotNull(driver);
        try
        {
            driver.get("file://" + page.getAbsolutePath());
            WPAUtil.captureScreenShot(driver, folder + File.separator + "page.png");
        }
        finally
        {
            WPAUtil.closeBrowser(driver);
        }

        File shot = new File(folder, "page.png");
        assertTrue(shot.length() > 0);
        byte[] head = Files.readAllBytes(shot.toPath());
        // These are the first two bytes of the PNG signature.
        assertEquals((byte) 0x89, head[0]);
        assertEquals('P', head[1]);
        // Parsing the folder name back drops whatever the date-time pattern leaves out. The
        // collection-time lookups are expected to return this value, in milliseconds, as a string.
        long minute = new SimpleDateFormat(WPAUtil.DATE_TIME_FORMATTER).parse(new File(folder).getName()).getTime();
        assertEquals(String.valueOf(minute), WPAUtil.getLastCollectionTime(RESID));
        ArrayList<String> times = WPAUtil.getAllCollectionTime(RESID);
        assertEquals(String.valueOf(minute), times.get(0));
    }
}
