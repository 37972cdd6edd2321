/*
 * Runs APMSWUpgrade's main in a separate JVM inside a temporary product home and checks the result
 * on disk. The home gets the project's EasyUpdateManager.sh and stopPGSQL.sh scripts, a status
 * file reading SHUTDOWN, an upgrade key file, a start script and a .ppm zip that holds one
 * properties file. The process must end within 150 seconds. After that, the zip's entry is
 * unpacked into the home, the key file is gone, the start script has run and the log records the
 * steps.
 */
package com.calvodex.appmanager.ppm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class APMSWUpgradeTest
{
    @Test
    void upgradeAppliesThePackageAfterShutdownAndRestarts() throws Exception
    {
        Path home = Files.createTempDirectory("amhome");
        Path bin = Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("logs"));
        for (String script : new String[] {"EasyUpdateManager.sh", "stopPGSQL.sh"})
        {
            Files.copy(Path.of("bin", script), bin.resolve(script), StandardCopyOption.REPLACE_EXISTING);
        }
        // The start script writes restarted.txt into its own folder, the home, so its run can be
        // checked after the process ends.
        Files.writeString(home.resolve("startApplicationsManager.sh"), "echo restarted > \"$(dirname \"$0\")/restarted.txt\"\n");
        Files.writeString(bin.resolve("status.txt"), "Server status: SHUTDOWN\n");
        Files.writeString(bin.resolve("EC_Upgrade_Key.properties"), "key=1\n");
        // The package name contains a space and is passed relative to bin, the child's working
        // directory, as the single argument ../pack 1.ppm.
        File ppm = home.resolve("pack 1.ppm").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ppm)))
        {
            zip.putNextEntry(new ZipEntry("conf/upgraded.properties"));
            zip.write("build=2\n".getBytes());
            zip.closeEntry();
        }

        // target/classes must hold the compiled APMSWUpgrade; inheritIO sends the child's output
        // to the test's console.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath(),
                APMSWUpgrade.class.getName(), "../pack 1.ppm").directory(bin.toFile()).inheritIO().start();
        assertTrue(p.waitFor(150, TimeUnit.SECONDS));

        assertEquals("build=2\n", Files.readString(home.resolve("conf/upgraded.properties")));
        assertFalse(Files.exists(bin.resolve("EC_Upgrade_Key.properties")));
        assertTrue(Files.exists(home.resolve("restarted.txt")));
        // The first file listed under logs is read as the log of the run.
        String log = Files.readString(Files.list(home.resolve("logs")).findFirst().get());
        assertTrue(log.contains("Applying"), log);
        assertTrue(log.contains("No bundled PostgreSQL to stop"), log);
    }
}
