/*
 * Each test builds a temporary product home from a copy of the working directory's conf/ files,
 * with one insert-query file replaced or deleted, and starts the backend against a fresh test
 * database. It then checks what the start left in the server and global configuration tables and
 * whether the "main" scheduler exists. The teardown stops the backend and points webnms.rootdir
 * and AIM_ROOT back at the working directory, so the next test does not inherit a temporary home.
 */
package com.adventnet.appmanager.server.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.startnms.NmsMainBE;
import com.adventnet.nms.util.NmsUtil;

/** The insert-query files' rules at start: a failed batch is replayed statement by statement, a missing file stops the server. */
class InsertQueryFilesTest
{
    /** A product home holding a copy of conf/ with one insert file replaced (null: removed). */
    static String homeWith(String file, String content) throws Exception
    {
        Path home = Files.createTempDirectory("amhome");
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.createDirectories(home.resolve("working/pgsql"));
        // Only regular files are copied (see the isFile check), so subfolders of conf/ are absent
        // from the temporary home.
        for (File f : new File(System.getProperty("user.dir"), "conf").listFiles())
        {
            if (f.isFile())
            {
                Files.copy(f.toPath(), conf.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The copied process list is overwritten with a single PROCESS entry, so the backend is
        // configured with AMServerFramework alone.
        Files.write(conf.resolve("NmsProcessesBE.conf"), "PROCESS com.adventnet.appmanager.server.framework.AMServerFramework\n".getBytes());
        // A null content deletes the copied file; Files.delete throws NoSuchFileException if the
        // named file was not in conf/ to begin with.
        if (content == null)
        {
            Files.delete(conf.resolve(file));
        }
        else
        {
            Files.write(conf.resolve(file), content.getBytes());
        }
        return home.toString();
    }

    @AfterEach
    void stop()
    {
        // Runs after every test, including failing ones, so a started backend never leaks into the
        // next test.
        NmsMainBE.stop();
        System.clearProperty("traplistener.port");
        System.setProperty("webnms.rootdir", System.getProperty("user.dir") + "/working");
        NmsUtil.AIM_ROOT = System.getProperty("user.dir") + java.io.File.separator;
    }

    @Test
    void aDuplicateInABatchIsReplayedStatementByStatementAndTheFileCountsAsRun() throws Exception
    {
        TestDatabase.create("dupinsert");
        System.setProperty("traplistener.port", "0");
        // The first statement inserts a NAME that already exists, so the batch fails; the
        // assertions below expect the second statement to land anyway and the existing ping
        // command to keep its value.
        NmsMainBE.start(homeWith("AM_InsertQueries_6010.conf",
            "insert into AM_SERVERCONFIG (NAME,VALUE) values ('am.pingtest.command','again')\n"
            + "insert into AM_SERVERCONFIG (NAME,VALUE) values ('am.test.after.duplicate','1')\n"));
        assertNotNull(Scheduler.getScheduler("main"));
        assertEquals("1", DBUtil.getServerConfigValue("am.test.after.duplicate"));
        assertEquals("/bin/ping -c 1 -w 1", DBUtil.getServerConfigValue("am.pingtest.command"));
        // A file that has run is recorded in the global configuration under its name without the
        // .conf suffix, with the value "true".
        assertEquals("true", DBUtil.getGlobalConfigValue("AM_InsertQueries_6010"));
    }

    @Test
    void aMissingListedFileStopsTheFilesLeavesTheServerUninitializedAndShutsItDown() throws Exception
    {
        TestDatabase.create("badinsert");
        System.setProperty("traplistener.port", "0");
        // Cleared again in the finally block so later tests get the default; the cleanup runs even
        // if start throws.
        System.setProperty("am.process.init.timeout", "20");
        try
        {
            NmsMainBE.start(homeWith("AM_InsertQueries_7000.conf", null));
        }
        finally
        {
            System.clearProperty("am.process.init.timeout");
        }
        // The assertions expect the file before the missing one (6060) to be marked as run, and
        // neither the missing file (7000) nor the one after it (7010).
        assertNull(DBUtil.getGlobalConfigValue("AM_InsertQueries_7000"));
        assertEquals("true", DBUtil.getGlobalConfigValue("AM_InsertQueries_6060"));
        assertNull(DBUtil.getGlobalConfigValue("AM_InsertQueries_7010"));
        // No "main" scheduler after start means the server was shut down rather than initialised.
        assertNull(Scheduler.getScheduler("main"));
    }
}
