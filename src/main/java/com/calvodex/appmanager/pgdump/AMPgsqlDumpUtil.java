/*
 * Copies historical table data from the older bundled PostgreSQL installation in the pgsql_9
 * folder into the current server's database, in the background. scheduleMigration reads the tables
 * whose AM_PostgresMigrationStatus row has STATUS '2' and checks the required folders. It then
 * starts the old server through pg_ctl on a free port and writes a script that pipes the old
 * pg_dump into the new psql. Finally it schedules one APMPgDumpRunnable per table on a thread
 * pool. Each task runs the script, retries with a second script using --inserts -c, and records
 * STATUS 0 or 1; on failure it may back up the old table, and it may drop it. The static
 * connection properties, the two script files and tablesToMigrate are shared by all tasks, so
 * createScriptFile must finish before any dump, and the task that empties tablesToMigrate stops
 * the old server and archives the logs.
 */
package com.calvodex.appmanager.pgdump;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.AppManagerStartUpUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.OEMUtil;
import com.adventnet.appmanager.util.SmtpEMailer;
import com.adventnet.nms.util.DBParamsParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import jdbc.CreateWebNmsDB;

import org.apache.commons.io.FileUtils;

public class AMPgsqlDumpUtil {

    /**
     * Gets a file handler in the constructor when the Patch folder exists; otherwise messages go
     * through the default handlers.
     */
    private static final Logger LOGGER = Logger.getLogger(AMPgsqlDumpUtil.class.getName());

    protected static boolean isWindows = false;
    private static final String OSNAME = System.getProperty("os.name").trim();

    static {
        // True when os.name contains "windows" in any case; this selects .bat scripts, cmd /C,
        // .exe tools, and skips chmod and su.
        isWindows = (OSNAME.toLowerCase(Locale.ENGLISH).indexOf("windows") != -1 ? true : false);
    }

    /**
     * Made lazily by getInstance; each scheduled task reaches the shared state through it.
     */
    private static AMPgsqlDumpUtil instance = null;

    /**
     * Runs one dump task per table; sized in the constructor and shut down at the end of
     * scheduleMigration.
     */
    private ScheduledExecutorService executor;

    public static String FS = File.separator;
    /**
     * Parent of the working directory, ending in a separator, so AM_HOME + "Patch" names a folder
     * beside the server folder.
     */
    public static String AM_HOME = System.getProperty("user.dir") + FS + ".." + FS;
    public static String serverHome = System.getProperty("user.dir");
    /**
     * Current installation, whose bin supplies the psql that restores into the live database.
     */
    public static String pgsqlPath = serverHome + FS + "pgsql";
    public static String oldPgsqlDir = "pgsql_9";
    /**
     * Old installation, whose bin supplies pg_dump and pg_ctl and whose data folder holds the
     * historical tables.
     */
    public static String oldPgsqlPath = serverHome + FS + oldPgsqlDir;
    public static String DbParamsPath = serverHome + FS + "conf" + FS + "database_params.conf";
    /**
     * Default database name; createScriptFile replaces it with DBNAME from the parsed URL, and the
     * pg_ctl data path, the log paths and the postgres_ext.conf lookup all use the current value.
     */
    public static String dbName = "amdb";

    /**
     * Connection settings of the current server parsed from database_params.conf; filled by
     * createScriptFile.
     */
    private static Properties newDbParams = null;
    /**
     * Switches read from conf/pgsql_migration.properties, such as threadpool.count, initial.delay,
     * schedule.delay, db.dropOldData and oldpg.port.check.count; it also records that the
     * folder-missing mail was sent.
     */
    private static Properties pgsqlProps = new Properties();
    /**
     * Script that copies a table's rows only, with pg_dump -a, into the table that already exists
     * in the current database.
     */
    private static File scriptFileForDump  = null;
    /**
     * Copy of the first script with -a replaced by --inserts -c, so pg_dump emits commands that
     * drop and recreate the table and load rows as INSERT statements; used when the data-only run
     * reports an error.
     */
    private static File scriptFileForDumpTable = null;
    private static File pgsqlMigrationFile = null;
    /**
     * Set by createScriptFile from the result of pg_ctl start; each task does nothing while it is
     * false.
     */
    private static boolean oldDBStarted = false;
    /**
     * Clone of newDbParams with PORT, and the port inside URL, changed to the old server's port;
     * read by the script writer, the JDBC backup and drop, and stopDBServer.
     */
    private static Properties oldDbParams = new Properties();
    /**
     * Tables still running or queued; guarded by synchronizing on the list itself, and its
     * becoming empty triggers the final clean-up.
     */
    private static List<String> tablesToMigrate = new ArrayList<String>();

    /**
     * Cached from oldDbParams PASSWORD on the first script run and passed as PGPASSWORD to both
     * pg_dump and psql.
     */
    private static String superuser_pass=null;

    /**
     * Set only when scheduleMigration finds no table left with STATUS '2'.
     */
    private boolean isAPMMigrationCompleted = false;

    /**
     * Creates the instance on first call; the second check inside the lock keeps two racing first
     * callers from each building one, which matters because the constructor opens a log file and a
     * thread pool.
     */
    public static AMPgsqlDumpUtil getInstance(){
        if(instance == null){
            synchronized(AMPgsqlDumpUtil.class){
                instance = instance == null ? new AMPgsqlDumpUtil() :  instance;
            }
        }
        return instance;
    }

    private AMPgsqlDumpUtil(){
        try{
            // The log folder sits in the Patch folder beside the server folder; mkdir is not
            // recursive, so it is created only when Patch already exists.
            String LOG_DIR = AM_HOME + "Patch" + FS + "pgMigLogs";
            if(!new File(LOG_DIR).exists()){
                new File(LOG_DIR).mkdir();
            }
            StringBuffer migLog = new StringBuffer(LOG_DIR);
            migLog.append(FS).append("pgsqlMigration.log"); 
            // Messages go to pgsqlMigration.log in append mode and stop reaching parent handlers;
            // any failure here is ignored, and logging stays on the default handlers.
            if(new File(AM_HOME + "Patch").exists() && new File(AM_HOME + "Patch").isDirectory()){
                Handler handler = new FileHandler(migLog.toString(), true);
                LOGGER.addHandler(handler);
                handler.setFormatter(new SimpleFormatter());
                LOGGER.setUseParentHandlers(false);
            }
        }catch(Exception e){
        }
        // Loaded once per process; a missing file leaves pgsqlProps empty, so every getProperty
        // below falls back to its default.
        if(pgsqlProps.isEmpty()){
            pgsqlMigrationFile = new File(AM_HOME +  "conf" + FS + "pgsql_migration.properties");
            if( pgsqlMigrationFile.exists()){
                pgsqlProps = loadFileAsProps( pgsqlMigrationFile);
            }
        }
        // Pool size is half the cores, clamped to 1..8. For example, 12 cores give 6; 20 cores
        // give 10, then 8; and 1 core gives 0, then 1.
        int systemCores = Runtime.getRuntime().availableProcessors();
        int threadPool = systemCores / 2;
        threadPool = (threadPool < 1) ? 1 : (threadPool > 8 ? 8 : threadPool);
        // threadpool.count overrides the clamped size without any clamp of its own; a non-numeric
        // value throws NumberFormatException out of the constructor, and so out of getInstance.
        threadPool = Integer.parseInt(pgsqlProps.getProperty("threadpool.count", String.valueOf(threadPool)));
        executor = Executors.newScheduledThreadPool(threadPool); 
    }

    public boolean isAPMMigrationCompleted(){
        return isAPMMigrationCompleted;
    }

    public boolean isOldDBStarted(){
        return oldDBStarted;
    }

    /**
     * Runs the checks in order: bundled server, then pending tables, then folders, then script
     * creation with the old server start; any failing step returns with nothing scheduled.
     */
    public void scheduleMigration() {
        try {
            if (!isBundledPGSQL()) {
                LOGGER.log(Level.INFO, "AMPgsqlDumpUtil.scheduleMigration() :: Not bundled PgSQL. Hence returning.");
                return;
            }
            // An empty list, which is also what a failed query returns, is taken to mean the
            // migration is already done.
            List<String> tableList = getTableList();
            if (tableList.isEmpty()) {
                isAPMMigrationCompleted = true;
                LOGGER.log(Level.INFO, "AMPgsqlDumpUtil.scheduleMigration() :: Migration has been completed already. Hence returning.");
                return;
            }
            if (!doPreCheck()) {
                LOGGER.log(Level.INFO, "Due to some error/missing files, historical data will not be migrated.");
                return;
            }
            if(!createScriptFile()){
                LOGGER.log(Level.INFO, "Script files for dump is not created successfully due to some error and hence historical data will not be migrated.");
                return;
            }
            LOGGER.log(Level.INFO, "Entered into AMPgsqlDumpUtil.scheduleMigration()");
            // initial.delay is in seconds, with a default of 600 and a floor of 300, so
            // initial.delay=120 still waits 300 seconds; schedule.delay defaults to 0, and a
            // negative value becomes 0.
            long initialDelay = Long.parseLong(pgsqlProps.getProperty("initial.delay", "600"));
            initialDelay = (initialDelay < 300) ? 300 : initialDelay;
            long interval = Long.parseLong(pgsqlProps.getProperty("schedule.delay", "0"));
            interval = (interval < 0) ? 0 : interval;
            LOGGER.log(Level.INFO, "schedule time in seconds of scheduleMigration : initialDelay ::: {0}, interval ::: {1}", new Object[]{initialDelay, interval});
            // Filled before any task is scheduled, so no task can find the list empty and run the
            // final clean-up early.
            tablesToMigrate.addAll(tableList);
            LOGGER.log(Level.INFO, "Count & List of tables to be migrated ::: {0}, tableList ::: {1}", new Object[]{tablesToMigrate.size(), tablesToMigrate});
            // Switched back to true by the task that finishes the last table.
            if(EnterpriseUtil.isAdminServer()){
                DBUtil.insertOrUpdateGlobalConfigValue("masReportSyncWithadmin", "false");
            }
            // Every task gets the same delay, so up to the pool size of tables start together and
            // the rest wait for a free thread.
            for(String tableName : tableList){
                APMPgDumpRunnable apMPgRunnable = new APMPgDumpRunnable(tableName, interval);
                executor.schedule(apMPgRunnable, initialDelay, TimeUnit.SECONDS);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred in scheduleMigration:: ", ex);
        } finally{
            LOGGER.log(Level.INFO, "Going to shutdown the executor :: scheduleMigration");
            // shutdown accepts no new tasks, but under the default ScheduledThreadPoolExecutor
            // policy tasks already scheduled with a delay still run; it also runs on every early
            // return above, after which this executor rejects new tasks.
            executor.shutdown();
            LOGGER.log(Level.INFO, "Executor shutdown is done successfully :: scheduleMigration");
        }
    }

    /**
     * True only when the live database is PostgreSQL and am.dbport.check in AMServer.properties is
     * missing or "true" in any case; a missing properties file counts as the default.
     */
    private boolean isBundledPGSQL() {
        Properties amProps = loadFileAsProps(new File(AM_HOME + "conf" + FS + "AMServer.properties"));
        if(DBQueryUtil.isPgsql() && amProps.getProperty("am.dbport.check", "true").equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * Succeeds only when both the old installation folder and Patch/Postgres_Migration_Backup
     * exist. A missing old folder triggers one mail alert, guarded by
     * pgfolder.missing.mailalert.sent, which generateEmailAlert then sets to true.
     */
    public boolean doPreCheck(){
        LOGGER.log(Level.INFO, "Entered into doPreCheck for historical data migration");
        if(!Files.exists(Paths.get(serverHome + FS + oldPgsqlDir))){
            LOGGER.log(Level.INFO, oldPgsqlDir+" folder is missing, hence historical data will not be migrated.");
            if (pgsqlProps.getProperty("pgfolder.missing.mailalert.sent", "false").equals("false")) {
                LOGGER.log(Level.INFO, "Going to notify " + oldPgsqlDir + " folder missing through mail");
                generateEmailAlert();
            }
            return false;
        }else if(Files.exists(Paths.get(serverHome+FS+oldPgsqlDir)) && Files.exists(Paths.get(AM_HOME+"Patch"+FS+"Postgres_Migration_Backup"))){
            return true; 
        }else{
            LOGGER.log(Level.INFO, "Some folders are missing, hence historical data will not be migrated.");
            return false;
        }
    }

    /**
     * Entry point for each task; failures, including the RuntimeException thrown for a failed
     * table, are logged here and go no further, so the pool thread stays usable.
     */
    public void dump(String tableName) {
        try {
            upgradeUsingDump(tableName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while dumping table :: {0}. Exception:: {1}", new Object[]{tableName, e});
        }
    }

    /**
     * Moves one table: tries the data-only script, retries with the --inserts -c script on error,
     * then records STATUS 0 for success or 1 for failure in AM_PostgresMigrationStatus.
     */
    protected void upgradeUsingDump(String tableName) throws Exception {
        LOGGER.log(Level.INFO, "Historical data migration for the table :::  {0}  ===>>  "+Thread.currentThread().getName(), tableName);
        try {
            // Returning here leaves the table's STATUS at '2', so a later scheduleMigration picks
            // it up again; the finally block still removes it from tablesToMigrate.
            if(!oldDBStarted){
                LOGGER.log(Level.INFO, "Old DB has been stopped. Not going to proceed historical data migration for the table ::: {0} currently", tableName);
                return;
            }
            Properties result = execPgUpgradeScript(scriptFileForDump, tableName);
            String errStream = result.getProperty("error");
            // checkForErrorDuringUpgrade returns false when the error text holds a known error
            // phrase, so the retry runs only after the data-only copy failed.
            if(!checkForErrorDuringUpgrade(result)){
                result = execPgUpgradeScript(scriptFileForDumpTable, tableName);
                errStream = result.getProperty("error");
            }
            // errflag is true when no error phrase was found.
            boolean errflag = checkForErrorDuringUpgrade(result);
            // The full result is logged only when there is error text.
            LOGGER.info("result-->>" + (errStream.trim().length() > 0 ? result : "Migration Succeeded..."));
            if (!errflag) {
                // A table missing from the old database is recorded as failed without backup or
                // drop, because there is nothing to copy out.
                if (!errStream.toLowerCase(Locale.ENGLISH).contains("no matching tables were found")) {
                    // The old table is dropped only once its rows are saved to a file, and
                    // dropTableFromOldDB drops only when db.dropOldData is true.
                    boolean isOldBkpTaken = failedTableDataBkpFromOldDB(tableName);
                    if (isOldBkpTaken) {
                        dropTableFromOldDB(tableName);
                    }
                } else {
                    LOGGER.log(Level.INFO, "Table does not exist in DB. Backup and dropping of table ::: {0} is not done", tableName);
                }
                updateTableStatus(tableName, 1, errStream);
                LOGGER.log(Level.INFO, "PostgreSQL upgrade failed for the table ::: {0}", tableName);
                LOGGER.log(Level.INFO, "Error details for the table ::: {0} -> Error ::: {1}", new Object[]{tableName, errStream});
                // Thrown after the status is stored; dump catches it, so it only marks the outcome
                // in the log.
                throw new RuntimeException("PostgreSQL upgrade failed for the table ::: " + tableName);
            } else {
                // On success the old copy is dropped, subject to db.dropOldData.
                dropTableFromOldDB(tableName);
                updateTableStatus(tableName, 0, errStream);
                LOGGER.log(Level.INFO, "PostgreSQL upgrade success for the table ::: {0}", tableName);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem during upgrade for the table ::: {0}.  Exception::", new Object[]{tableName, e});
            throw e;
        } finally {
            boolean lastTable;
            // The removal and the empty check share one lock, so the check sees the list exactly
            // as this task's own removal left it.
            synchronized (tablesToMigrate) {
                tablesToMigrate.remove(tableName);
                lastTable = tablesToMigrate.isEmpty();
            }
            if (lastTable) {
                // Runs after the last table, whether it succeeded, failed or was skipped; PORT and
                // HOST come from oldDbParams as set in createScriptFile.
                stopDBServer(Integer.parseInt(oldDbParams.getProperty("PORT")), oldDbParams.getProperty("HOST"), oldPgsqlPath);
                copyUpgradeLogs(scriptFileForDump, oldPgsqlPath, pgsqlPath);
                // copyUpgradeLogs has already moved _pgMigDump into the log archive, so this
                // delete finds the folder only if that move failed.
                deleteDirectory(new File(serverHome + FS + "_pgMigDump"));
                LOGGER.log(Level.INFO, "*****************************************");
                LOGGER.log(Level.INFO, "Historical data migration is completed...");
                LOGGER.log(Level.INFO, "*****************************************");
                if(EnterpriseUtil.isAdminServer()){
                    DBUtil.insertOrUpdateGlobalConfigValue("masReportSyncWithadmin", "true");
                }
            }
        }
    }

    /**
     * Parses the current connection, starts the old server on the port from its postgres_ext.conf,
     * and writes the two scripts; true means the scripts were written, even when the old server
     * did not start.
     */
    public boolean createScriptFile() {
        try {
            DBParamsParser dbpp = DBParamsParser.getInstance(new File(DbParamsPath));
            // parseURL splits the JDBC URL into properties such as HOST, PORT and DBNAME; a
            // missing PORT makes parseInt throw, which is caught below and returns false.
            newDbParams = new CreateWebNmsDB().parseURL(dbpp.getURL());
            newDbParams.setProperty("URL", String.valueOf(dbpp.getURL()));
            newDbParams.setProperty("USERNAME", String.valueOf(dbpp.getUserName()));
            newDbParams.setProperty("PASSWORD", String.valueOf(dbpp.getPassword()));
            dbName = newDbParams.getProperty("DBNAME", dbName);
            String host = newDbParams.getProperty("HOST", "localhost");
            int dbPort = Integer.parseInt(newDbParams.getProperty("PORT"));
            // An absent postgres_ext.conf gives empty properties and a null port, so parseInt
            // throws and no migration is scheduled.
            Properties oldPgExtProps = loadFileAsProps(new File(oldPgsqlPath+FS+"data"+FS+dbName+FS+"postgres_ext.conf"));
            int oldDbPort = Integer.parseInt(oldPgExtProps.getProperty("port"));
            // pg_ctl runs with -w, so this call waits for the start attempt to finish.
            oldDBStarted = startDBServer(oldDbPort, host, oldPgsqlPath);
            // A failed start is followed by a stop on the same port; only if that stop succeeds is
            // another port searched for, otherwise the method goes on with oldDBStarted false.
            if(!oldDBStarted){
                if(stopDBServer(oldDbPort, host, oldPgsqlPath)){
                    oldDbPort = oldDbPort + 1;
                    int portCheckCount = Integer.parseInt(pgsqlProps.getProperty("oldpg.port.check.count", "20"));
                    boolean failFlag = true;
                    // Probes upward from the stored port plus one. Each occupied port costs one
                    // from portCheckCount, and the loop continues while the count is 0 or more, so
                    // the default 20 allows 21 occupied ports. With a stored port of 5000, ports
                    // 5001 to 5021 are tried and the first free one is used.
                    do{
                        if(isPortOccupied(oldDbPort)){
                            oldDbPort = oldDbPort + 1;
                            portCheckCount = portCheckCount - 1;
                            // 65535 is the highest TCP and UDP port number.
                            if(oldDbPort > 65535){
                                LOGGER.log(Level.SEVERE, "Port is not available for starting old postgres");
                                return false;
                            }
                        }else{
                            failFlag = false;
                            break;
                        }
                    }while(portCheckCount >= 0);
                    if(failFlag){
                        LOGGER.log(Level.SEVERE, "First {0} ports were checked from {1} and none of them are free (for starting the old postgres), hence historical data will not be migrated.", new Object[]{pgsqlProps.getProperty("oldpg.port.check.count", "20"), (dbPort+1)});
                        return false;
                    }
                    // The chosen port is written back to postgres_ext.conf under data/<dbName>,
                    // and the second start also passes it to pg_ctl through -p.
                    oldPgExtProps.setProperty("port", String.valueOf(oldDbPort));
                    storeFile(new File(oldPgsqlPath+FS+"data"+FS+dbName+FS+"postgres_ext.conf"), oldPgExtProps);
                    oldDBStarted = startDBServer(oldDbPort, host, oldPgsqlPath);
                }
            }
            oldDbParams = (Properties)newDbParams.clone();
            oldDbParams.setProperty("PORT", String.valueOf(oldDbPort));
            oldDbParams.setProperty("URL", newDbParams.getProperty("URL").replace(""+dbPort, ""+oldDbPort));
            // Must come after the oldDbParams setup, because the command text reads the old port
            // and user from it.
            scriptFileForDump = createScriptFileForDumpAndRestore();
            // On non-Windows systems, chmod -R 755 is applied to the whole _pgMigDump folder,
            // which is the script's parent.
            changePermissionOfFile(scriptFileForDump.getParent(), "755");
            try{
                scriptFileForDumpTable = new File(serverHome +  FS + "_pgMigDump"+FS+"exec_pgdumpAndRestoreTable" + (isWindows ? ".bat" : ".sh"));
                copyFile(scriptFileForDump, scriptFileForDumpTable);
                // Relies on writeCommandForPgDumpRestore writing the data-only flag as " -a " with
                // a space on each side; without a match the copy stays data-only.
                replaceFileContent(scriptFileForDumpTable.getAbsolutePath(), " -a ",  " --inserts -c ");
                changePermissionOfFile(scriptFileForDumpTable.getParent(), "755");
            }catch(Exception ex){
                LOGGER.log(Level.SEVERE, "Exception occurred while making copy of script file :: ", ex);
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while creating script file :: ", e);
        }
        return false;
    }

    /**
     * Writes the pg_dump | psql pipeline into _pgMigDump/exec_pgdumpAndRestore.sh or .bat,
     * replacing any older file, and returns that file; the table name is left as the script's
     * first argument.
     */
    public File createScriptFileForDumpAndRestore() throws Exception {
        BufferedWriter buffWriter = null;
        String pathToScriptFile = null;
        File scriptFileForMigration = null;
        try {
            File pgUpgradeDir = new File(serverHome + FS + "_pgMigDump");
            if (!pgUpgradeDir.exists()) {
                pgUpgradeDir.mkdirs();
            }
            pathToScriptFile = pgUpgradeDir.getAbsolutePath() + FS + "exec_pgdumpAndRestore" + (isWindows ? ".bat" : ".sh");
            scriptFileForMigration = new File(pathToScriptFile);
            if (scriptFileForMigration.exists()) {
                LOGGER.log(Level.INFO, "Script file for migration already exist, hence deleting the older one ::: AMPgsqlDumpUtil.createScriptFileForDumpAndRestore()");
                scriptFileForMigration.delete();
            }
            LOGGER.log(Level.INFO, "Going to create script file for migration ::: AMPgsqlDumpUtil.createScriptFileForDumpAndRestore()");
            scriptFileForMigration.createNewFile();
            buffWriter = new BufferedWriter(new FileWriter(scriptFileForMigration));
            if (isWindows) {
                // On Windows the client encoding is set to UTF-8, and chcp 65001 switches the
                // console code page to UTF-8 unless the OS name contains "2008".
                buffWriter.write("SET PGCLIENTENCODING=utf-8\n");
                if (OSNAME.toLowerCase(Locale.ENGLISH).indexOf("2008") == -1) {
                    buffWriter.write("chcp 65001\n");
                }
            }
            buffWriter.write(writeCommandForPgDumpRestore());
            buffWriter.flush();
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occured while creating script file for migration ::: AMPgsqlDumpUtil.createScriptFileForDumpAndRestore(). Exception ::", exp);
            throw exp;
        } finally {
            // Closed on both paths, so the script is fully written before it is copied or run.
            if (buffWriter != null) {
                buffWriter.close();
            }
        }
        return scriptFileForMigration;
    }

    /**
     * Builds one command line: the old pg_dump with -a for data only, -t for the table passed as
     * the script's first argument and -x to leave out privileges, piped into the new psql
     * connected to the current database.
     */
    private String writeCommandForPgDumpRestore() throws Exception {
        LOGGER.log(Level.INFO, "Going to create write command for pg dump and restore ::: AMPgsqlDumpUtil.writeCommandForPgDumpRestore()");
        StringBuilder cmdBuilder = new StringBuilder();
        // Tool paths are quoted so that folders with spaces still work; PORT is read with get, so
        // the stored String is appended as it stands.
        cmdBuilder.append("\"" + oldPgsqlPath + FS + "bin" + FS + (isWindows ? "pg_dump.exe" : "pg_dump") + "\"");
        cmdBuilder.append(" -U ");
        cmdBuilder.append(oldDbParams.getProperty("USERNAME"));
        cmdBuilder.append(" -p ");
        cmdBuilder.append(oldDbParams.get("PORT"));
        cmdBuilder.append(" -h "+oldDbParams.getProperty("HOST", "localhost"));
        cmdBuilder.append(" -a ");
        if (isWindows) {
            cmdBuilder.append(" -t %1");
        } else {
            cmdBuilder.append(" -t $1");
        }
        cmdBuilder.append(" -x ");
        cmdBuilder.append(oldDbParams.getProperty("DBNAME", dbName));
        cmdBuilder.append(" | ");
        cmdBuilder.append("\"" + pgsqlPath + FS + "bin" + FS + (isWindows ? "psql.exe" : "psql") + "\"");
        cmdBuilder.append(" -U ");
        cmdBuilder.append(newDbParams.getProperty("USERNAME"));
        cmdBuilder.append(" -p ");
        cmdBuilder.append(newDbParams.get("PORT"));
        cmdBuilder.append(" -h "+newDbParams.getProperty("HOST", "localhost")+" ");
        cmdBuilder.append(newDbParams.getProperty("DBNAME", dbName));
        // As root on Linux the pipeline runs as the postgres user through su -m, which keeps the
        // environment, so the PGPASSWORD set by execPgUpgradeScript still applies; the cd makes
        // _pgMigDump the working directory.
        if (!isWindows && isCurrentUserLinuxRootUser()) {
            String changeDir = "cd \"" + serverHome + FS + "_pgMigDump\";";
            return "su postgres -m -c \"" + changeDir + cmdBuilder.toString() + "\"";
        }
        return cmdBuilder.toString();
    }

    /**
     * Runs one script for one table and returns Properties with output and error text; the error
     * entry is always set, which upgradeUsingDump relies on when it trims it.
     */
    private Properties execPgUpgradeScript(File scriptFileToBeExecuted, String tableName) throws Exception {
        Properties result = new Properties();
        try {
            List<String> commandList = new ArrayList<String>();
            String quote = "\"";
            if (!isWindows) {
                // The table name reaches the script as $1.
                commandList.add("sh");
                commandList.add(scriptFileToBeExecuted.getAbsolutePath());
                commandList.add(tableName);
            } else {
                commandList.add("cmd");
                commandList.add("/C");
                // cmd /C removes the first and last quote of its command line, so the doubled
                // outer quotes leave "script" "table", with each part still quoted.
                commandList.add(quote + quote + scriptFileToBeExecuted.getAbsolutePath() + quote);
                commandList.add(quote + tableName + quote + quote);
            }

            String[] cmdArr = new String[commandList.size()];
            cmdArr = commandList.toArray(cmdArr);
            if(superuser_pass == null){
                superuser_pass = oldDbParams.getProperty("PASSWORD");
            }
            Map<String, String> envMap = new HashMap<String, String>();
            // pg_dump and psql both read PGPASSWORD from the environment, so the password is never
            // written into the script.
            envMap.put("PGPASSWORD", superuser_pass);

            Object procResp = procExec(commandList, serverHome + FS + "_pgMigDump", envMap, true, true);

            if (procResp instanceof ProcessStreamReader) {
                // A reader is only returned for exit code 0. Any other exit code, or "false",
                // is an error, and its text says so for checkForErrorDuringUpgrade.
                result.setProperty("output", String.valueOf(((ProcessStreamReader) procResp).outputBuff));
                result.setProperty("error", String.valueOf(((ProcessStreamReader) procResp).errorBuff));
            } else {
                result.setProperty("output", String.valueOf(procResp));
                result.setProperty("error", "error: exit code " + procResp);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occured while executing {0}. Exception:: {1}", new Object[]{scriptFileToBeExecuted.getName(), e});
            throw e;
        }
        return result;
    }

    // Returns true when the error output holds none of the known error messages
    public boolean checkForErrorDuringUpgrade(Properties result) {
        // Matching is a case-insensitive substring test on the whole error text. For example,
        // "pg_dump: error: no matching tables were found" contains "error:" and gives false, while
        // a null text, or one with no listed phrase, gives true.
        List<String> errMsgList = new ArrayList<String>();
        errMsgList.add(" ignored.");
        errMsgList.add("error:");
        errMsgList.add("fatal:");
        errMsgList.add("failed: could not connect to server");
        errMsgList.add("no matching tables were found");
        errMsgList.add("context:");

        List<String> ignoreMsgList = new ArrayList<String>();
        // If the text contains "owner of extension" anywhere, no error phrase is checked at all
        // and the result is true, even when other lines hold errors.
        ignoreMsgList.add("owner of extension");

        String line = result.getProperty("error");
        try {
            if (line != null) {
                boolean toIgnore = false;
                if (ignoreMsgList != null) {
                    for (String ignoreMsg : ignoreMsgList) {
                        if (line.toLowerCase(Locale.ENGLISH).contains(ignoreMsg)) {
                            toIgnore = true;
                        }
                    }
                }
                if (errMsgList != null && !toIgnore) {
                    for (String errMsg : errMsgList) {
                        if (line.toLowerCase(Locale.ENGLISH).contains(errMsg)) {
                            LOGGER.log(Level.INFO, "Error ::: {0}", line);
                            return false;
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "check For Error ::: {0}", e.getMessage());
            return false;
        }
    }

    /**
     * Names of tables with STATUS '2'; on a query failure, the rows read so far, possibly none,
     * are returned.
     */
    private List<String> getTableList() {
        List<String> tableList = new ArrayList<String>();
        ResultSet rs = null;
        try {
            rs = AMConnectionPool.executeQueryStmt("SELECT * FROM AM_PostgresMigrationStatus WHERE STATUS='2'");
            while(rs.next()){
                tableList.add(rs.getString("TABLENAME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching the table list from AM_PostgresMigrationStatus table", e);
        } finally {
            AMConnectionPool.closeResultSet(rs);
        }
        return tableList;
    }

    /**
     * Records the outcome of one table, with status 1 for failure or 0 for success, the current
     * time in milliseconds and the error text as comments; a failure here is only logged, so the
     * row may keep STATUS '2'.
     */
    private void updateTableStatus(String tableName, int status, String comments) {
        PreparedStatement ps = null;
        try {
            ps = AMConnectionPool.getPreparedStatement("UPDATE AM_PostgresMigrationStatus SET STATUS=?, TIME=?, COMMENTS=? WHERE TABLENAME=?");
            ps.setInt(1,status);
            ps.setLong(2,System.currentTimeMillis());
            ps.setString(3, comments);
            ps.setString(4, tableName);
            ps.executeUpdate();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while updating the table status from AM_PostgresMigrationStatus table", e);
        } finally {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /**
     * Saves the old table's rows with a server-side COPY to
     * Patch/Postgres_Migration_Backup/Failed_Tables_Backup/<table>.sql in COPY's text format; the
     * folder is created here, but the file itself is written by the old database server process.
     * Returns true only if COPY raised no exception.
     */
    private boolean failedTableDataBkpFromOldDB(String tableName) throws SQLException {
        boolean isCopied = false;
        Connection connection = null;
        try{
            LOGGER.log(Level.INFO, "Going to take backup for the table :: {0} from old DB Server",tableName);
            String bkpPath = AM_HOME + "Patch" + FS + "Postgres_Migration_Backup" + FS + "Failed_Tables_Backup";
            File bkpDir = new File(bkpPath);
            if(!bkpDir.exists()){
               bkpDir.mkdirs();
            }
            bkpPath = bkpPath + FS + tableName + ".sql";
            String sql = "COPY (SELECT * FROM "+ tableName +") TO '" + bkpPath + "'";
            // Connects with the old URL built in createScriptFile; a new connection is opened and
            // closed for each table.
            connection = DriverManager.getConnection(oldDbParams.getProperty("URL"),
                                                     oldDbParams.getProperty("USERNAME"),oldDbParams.getProperty("PASSWORD"));
            connection.createStatement().execute(sql);
            LOGGER.log(Level.INFO,"Backup for the table :: {0} from old DB Server is successfully",tableName);
            isCopied = true;
          } catch(Exception e){
              LOGGER.log(Level.SEVERE, "Exception occured while trying to backup the table from old db server ", e);
          } finally{
              try{
                if(connection != null){
                   connection.close();
                }
              }catch(Exception e){
                  LOGGER.log(Level.SEVERE, "Exception in statement close :: ", e);
            }
      }
      return isCopied;
    }

    private void dropTableFromOldDB(String tableName) throws SQLException {
        Connection connection = null;
        // Nothing is dropped unless db.dropOldData is "true" in any case; by default the old
        // tables are kept.
        if(pgsqlProps.getProperty("db.dropOldData", "false").equalsIgnoreCase("true")){
            try {
                LOGGER.log(Level.INFO,"Going to drop the table :: {0} from old DB Server",tableName);
                String sql = "DROP TABLE "+tableName ;
                connection = DriverManager.getConnection(oldDbParams.getProperty("URL"), 
                                                         oldDbParams.getProperty("USERNAME"), oldDbParams.getProperty("PASSWORD"));
                connection.createStatement().executeUpdate(sql);
                LOGGER.log(Level.INFO,"Dropping the table :: {0} is successfully",tableName);
            }catch(Exception e) {
                // An error text that mentions cascade or constraint, as when other objects depend
                // on the table, is logged as information only, and the table stays.
                if (e.getMessage().toLowerCase().indexOf("cascade") != -1 || e.getMessage().toLowerCase().indexOf("constraint") != -1) {
                    LOGGER.log(Level.INFO,"constraints found while trying to drop the table: " + tableName+" hence ignored.");
                } else {
                    LOGGER.log(Level.SEVERE, "Exception occured while trying to drop the table ", e);
                }
            } finally{
                  try {
                      if (connection != null) {
                          connection.close();
                      }
                  } catch (Exception e) {
                     LOGGER.log(Level.SEVERE, "Exception in statement cloesng:: ", e);
                  }
              }
           }
      }

    /**
     * True when any row has a STATUS other than 0 or 1, so some table is not finished yet; a
     * failed query gives false.
     */
    public boolean isMigrationNeeded() {
        boolean status = false;
        ResultSet rs = null;
        try {
            rs = AMConnectionPool.executeQueryStmt("SELECT ID FROM AM_PostgresMigrationStatus WHERE STATUS NOT IN ('0','1')");
            if (rs.next()) {
                status = true;
            }
        } catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Exception occured while checking migrationNeeded for the table list from AM_PostgresMigrationStatus table", e);
        } finally {
          AMConnectionPool.closeResultSet(rs);
        }
        return status;
    }

    /**
     * True when no row has STATUS '2'; a failed query also gives true.
     */
    public boolean isMigrationCompleted() {
        boolean status = true;
        ResultSet rs = null;
        try {
            rs = AMConnectionPool.executeQueryStmt("SELECT ID FROM AM_PostgresMigrationStatus WHERE STATUS='2'");
            if (rs.next()) {
                status = false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while checking migrationCompleted for the table list from AM_PostgresMigrationStatus table", e);
        } finally {
            AMConnectionPool.closeResultSet(rs);
        }
        return status;
    }

    /**
     * True when at least one table was recorded as failed; a failed query gives false.
     */
    public boolean isMigrationFailed() {
        boolean status = false;
        ResultSet rs = null;
        try {
            rs = AMConnectionPool.executeQueryStmt("SELECT ID FROM AM_PostgresMigrationStatus WHERE STATUS='1'");
            if (rs.next()) {
                status = true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching the table list from AM_PostgresMigrationStatus table", e);
        } finally {
            AMConnectionPool.closeResultSet(rs);
        }
        return status;
    }

    /**
     * Starts a server with pg_ctl from its bin folder and waits for pg_ctl to exit. With
     * readStream false, procExec returns the exit code, so success shows as the text "0"; a reply
     * containing "started" also counts.
     */
    private boolean startDBServer(int port, String host, String dbPath) {
        boolean dbStarted = false;
        try{
            List<String> commandList = executePgCtlUtility(port, host, "start", dbPath );
            Object procResp = procExec(commandList, dbPath + FS + "bin", null, false, true );
            String resp = procResp instanceof ProcessStreamReader ? String.valueOf( ( (ProcessStreamReader)procResp ).outputBuff) : String.valueOf(procResp);
            LOGGER.info("startDBServer :::: resp-->>" + resp);
            if(("0").equals(resp)||(resp!= null && resp.toLowerCase().indexOf("started") != -1))
            {
                dbStarted = true;
            }else if(("false").equals(resp)){
                dbStarted = false;
            }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception in starting DBServer. " + host + ":" + port + "=>" + dbPath+" Exception:: ", ex);
        }
        return dbStarted;
    }

    /**
     * Stops the server with pg_ctl stop -m fast; success is exit code 0, or a reply containing
     * "stopped". createScriptFile treats a successful stop after a failed start as the cue to look
     * for another port.
     */
    private boolean stopDBServer(int port, String host, String dbPath) {
        boolean dbStopped = false;
        try{
            List<String> commandList = executePgCtlUtility(port, host, "stop",dbPath );
            Object procResp = procExec(commandList, dbPath + FS + "bin",  null, false, true );
            String resp = procResp instanceof ProcessStreamReader ? String.valueOf( ( (ProcessStreamReader)procResp ).outputBuff) : String.valueOf(procResp);
            LOGGER.info("stopDBServer :::: resp-->>" + resp);
            if(("0").equals(resp)||(resp != null && resp.toLowerCase().indexOf("stopped") != -1)){
                dbStopped = true;
            }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception in stopping DBServer. " + host + ":" + port + "=>" + dbPath+" Exception:: ", ex);
        }
        return dbStopped;
    }

    /**
     * Cancels running and queued tasks through shutdownNow, which interrupts them, then stops the
     * old server. PORT must already be in oldDbParams; before createScriptFile it is absent and
     * parseInt throws NumberFormatException.
     */
    public void stopDBServerExternally(){
        executor.shutdownNow();
        stopDBServer(Integer.parseInt(oldDbParams.getProperty("PORT")), oldDbParams.getProperty("HOST"), oldPgsqlPath);
    }

    /**
     * Builds the pg_ctl arguments: status and reload get only -D, while start and stop also get -w
     * to wait and -o to pass -p<port> to the server, and stop adds -s -m fast.
     */
    public List<String> executePgCtlUtility(int port, String host,String operation, String dbHome) throws Exception {
        List<String> commandList = new ArrayList<String>(); 
        String pgctlPath = dbHome + FS + "bin" + FS + (isWindows ? "pg_ctl.exe" : "pg_ctl");
        // Relative to dbHome/bin, which is the working directory that startDBServer and
        // stopDBServer use.
        String dataDirectory = ".."+FS+"data"+FS+dbName;
        File pg_ctl = new File(pgctlPath);
        // A missing pg_ctl fails at once with an IOException, which startDBServer and stopDBServer
        // log and treat as not started or not stopped.
        if (!pg_ctl.exists()) {
            String errMsg = pgctlPath
                    + " file does not exist. Please check whether the AntiVirus software has quarantined the file.";
            throw new IOException(errMsg);
        }

        commandList.add(pg_ctl.getCanonicalPath());
        if (operation.equals("status") || operation.equals("reload")) {
            commandList.add(operation);
            commandList.add("-D");
            commandList.add(dataDirectory);
        } else {
            commandList.add("-w");
            commandList.add("-D");
            commandList.add(dataDirectory);
            commandList.add("-o");
            commandList.add("\"-p"+port+"\"");
            if ("start".equals(operation)) {
                commandList.add(operation);
            } else if ("stop".equals(operation)) {
                commandList.add(operation);
                commandList.add("-s");
                commandList.add("-m");
                commandList.add("fast");
            }
        }
        // As root on Linux, pg_ctl runs through su as the owner of the data directory, with the
        // whole command joined into one -c string.
        // su - starts in the owner's home, so the data directory is given there as an absolute
        // path.
        if (!isWindows && isCurrentUserLinuxRootUser()) {
            String absDataDirectory = new File(dbHome + FS + "data" + FS + dbName).getCanonicalPath();
            List<String> commandList1 = new ArrayList<String>();
            commandList1.add("su");
            commandList1.add("-");
            // The owner is read with stat, so pg_ctl runs as whoever owns the data folder.
            commandList1.add(getDataDirectoryOwnerName( absDataDirectory ));
            commandList1.add("-c");
            StringBuilder str = new StringBuilder();
            for (String string : commandList) {
                // Only the element that equals the relative data path is swapped for the absolute
                // one.
                string = string.equals(dataDirectory) ? absDataDirectory : string;
                string = string.replaceAll("\"", "\\\"");
                str.append(string);
                str.append(" ");
            }
            commandList1.add(str.toString());
            return commandList1;
        } else {
            return commandList;
        }
    }

    /**
     * Runs id -u in serverHome on every call; a failure to run id propagates as an exception.
     */
    protected boolean isCurrentUserLinuxRootUser() throws Exception {
        String currentUserID = getUserID( null );
        LOGGER.log(Level.INFO, "currentuser :::: {0}", currentUserID);
        // This compares the user id printed by "id -u", trimmed of its newline, with 0.
        return currentUserID.trim().equals("0") ? true : false;
    }

    /**
     * The default "500" is replaced by whatever procExec returns: the output of id -u on exit 0,
     * otherwise the exit code or "false" as text, none of which equals "0".
     */
    private String getUserID(String userName) throws Exception {
        String id = "500";
        try {
            List<String> commandToBeExecuted = new ArrayList<String>();
            commandToBeExecuted.add("id");
            commandToBeExecuted.add("-u");
            if (userName != null) {
                commandToBeExecuted.add(userName);
            }

            Object procResp = procExec(commandToBeExecuted, serverHome, null, true, true);
            id = procResp instanceof ProcessStreamReader ? String.valueOf(((ProcessStreamReader) procResp).outputBuff) : String.valueOf(procResp);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getUserID :: ", e);
            throw e;
        }
        return id;
    }

    /**
     * Prints the owner's user name with GNU stat -c %U, then trims the trailing newline.
     */
    private String getDataDirectoryOwnerName(String dataDirectory) throws Exception {
        String dataDirectoryOwnerName = null;
        try {
            List<String> cmd = new ArrayList<String>();
            cmd.add("stat");
            cmd.add("-c");
            cmd.add("%U");
            cmd.add(dataDirectory);

            Object procResp = procExec(cmd, serverHome, null, true, true);
            dataDirectoryOwnerName = procResp instanceof ProcessStreamReader ? String.valueOf(((ProcessStreamReader) procResp).outputBuff).trim() : String.valueOf(procResp).trim();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in get datadirectory :: ", e);
            throw e;
        }
        return dataDirectoryOwnerName;
    }

    /**
     * Does nothing on Windows; chmod -R applies the mode to the folder and everything inside it,
     * and failures are only logged.
     */
    public void changePermissionOfFile(String filePath, String permission) throws IOException, InterruptedException {
        if (!isWindows) {
            LOGGER.log(Level.INFO, "Going to change the permission for the file(!windows case only) ::: AMPgsqlDumpUtil.changePermissionOfFile()");
            List<String> commandList = new ArrayList<String>();
            commandList.add("chmod");
            commandList.add("-R");
            commandList.add(permission);
            commandList.add(filePath);
            try {
                procExec(commandList, serverHome, null, true, true);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while changing the permission for the file. Exception ::", e);
            }
        }
    }

    /**
     * Binds TCP, then UDP, on the port and closes each at once; a failure on either counts as
     * occupied.
     */
    public boolean isPortOccupied(int port) {
        try {
            ServerSocket ss = new ServerSocket(port);
            ss.close();
        }
        catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception in serverSocket :: ", e);
            return true;
        }
        try {
            DatagramSocket ss = new DatagramSocket(port);
            ss.close();
        }
        catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception in dataGramSocket:: ", e);
            return true;
        }

        return false;
    }

    /**
     * Runs a command in workingPath with extra environment entries. It returns "false" when
     * workingPath does not exist, the ProcessStreamReader when output was read and the exit code
     * is 0, and otherwise the exit code as an Integer when checkExitVal is set, which every caller
     * here does.
     */
    public Object procExec(List<String> commandList, String workingPath, Map<String, String> envMap,
            boolean readStream, boolean checkExitVal) throws Exception {
        Object status = "false";
        Process process = null;
        int totalTimeOuts = 0;
        int exitCode = -1;
        ProcessStreamReader readerThread = null;
        try {
            if (!new File(workingPath).exists()) {
                return status;
            }
            // The envMap entries are added on top of the environment the child inherits.
            ProcessBuilder probuilder = new ProcessBuilder(commandList);
            probuilder.directory(new File(workingPath));
            if(envMap != null && !envMap.isEmpty()) {
                Map<String, String> env = probuilder.environment();
                env.putAll(envMap);
            }
            try {
                process = probuilder.start();

                LOGGER.info("commandList::" + Arrays.toString(commandList.toArray())+" process::"+process);
                if (readStream) {
                    readerThread = new ProcessStreamReader("ProcessStreamReader", process);

                    readerThread.start();
                    // Polls every 100 ms until the reader has drained both streams and the process
                    // has exited, or until 300 seconds have passed since the reader started.
                    while (!readerThread.finished) {
                        try {
                            Thread.sleep(100);
                            if (readerThread.isTimeoutExceeded()) {
                                totalTimeOuts = totalTimeOuts + 1;
                                LOGGER.info("process::"+process+" execute::Total Time outs occured: " + totalTimeOuts);
                                break;
                            }
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "Exception in reader thread :: ", ex);
                        }
                    }
                    // After a timeout the streams are closed so the reader thread can end; the
                    // process itself may still be running.
                    if (!readerThread.finished) {
                        LOGGER.info("process::"+process+" stream-alive:: " + readerThread.isAlive());	
                        readerThread.intr();
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception  in reader process builder:: ", ex);	
            } finally {
                if (process != null && checkExitVal) {
                    try {
                        // exitValue does not wait and throws IllegalThreadStateException for a
                        // running process, which is then destroyed while exitCode stays -1;
                        // waitFor is used when no reader has already waited.
                        exitCode = readStream ? process.exitValue() : process.waitFor();
                        process.destroy();
                    } catch (IllegalThreadStateException ex) {
                        LOGGER.log(Level.SEVERE, "Exception in exit code on illegalthreadstateexception:: ", ex);
                        process.destroy();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception in exit code :: ", e);
                    }
                    process = null;
                }
            }
            // With readStream false the reader is null, so even exit code 0 is returned as the
            // Integer 0, which startDBServer and stopDBServer read as the text "0".
            status = (exitCode == 0 && readerThread != null) ? (Object) readerThread :  (checkExitVal ? exitCode : process);
            if (status.equals(exitCode) && readerThread != null ) {
                LOGGER.info("commandList::" + Arrays.toString(commandList.toArray()) + " outputBuf::" + readerThread.outputBuff +  
                        " errorBuff::" + readerThread.errorBuff);
            } 
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in process Exec:: ", ex);	
            throw ex;
        }
        LOGGER.info("commandList::" + Arrays.toString(commandList.toArray()) + " status::" + status);	
        return status;
    }

    /**
     * Reads a process's stdout on this thread and its stderr on a helper thread, so neither pipe
     * fills up and blocks the process; finished tells procExec that both streams have ended and
     * the process has exited.
     */
    public class ProcessStreamReader extends Thread {

        public boolean finished = false;
        /**
         * Reset when run starts, so the timeout counts from the start of reading, not from
         * construction.
         */
        public long startTime = System.currentTimeMillis();
        private int timeOut = 300;
        Process p = null;
        BufferedReader reader = null;
        public StringBuffer outputBuff = new StringBuffer();
        public StringBuffer errorBuff = new StringBuffer();
        String line = "";

        public ProcessStreamReader(String name, Process p) {
            super(name);
            this.p = p;
        }

        @Override
        public void run() {
            startTime = System.currentTimeMillis();
            try {
                // stderr is read on its own thread while stdout is read here. Blank stderr lines
                // are dropped, so an empty errorBuff means no error text.
                final BufferedReader errReader = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));
                Thread errThread = new Thread(getName() + "-err") {
                    @Override
                    public void run() {
                        try {
                            String errLine;
                            while (((errLine = errReader.readLine()) != null)) {
                                LOGGER.info("process::"+p+" errorbuff.line::" + errLine);
                                if (errLine.trim().length() > 0) {
                                    errorBuff.append(errLine);
                                    errorBuff.append("\n");
                                }
                            }
                        } catch (IOException ioe) {
                            LOGGER.log(Level.SEVERE, "IOException process streams:: ", ioe);
                        }
                    }
                };
                errThread.start();
                // stdout is read as UTF-8; each line is stored with a trailing newline, and blank
                // lines are kept.
                reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
                while (((line = reader.readLine()) != null)) {
                    LOGGER.info("process::"+p+" outputbuff.line::" + line);
                    outputBuff.append(line);
                    outputBuff.append("\n");
                }
                // Joining the stderr thread before finished is set ensures errorBuff is complete
                // when procExec reads it.
                errThread.join();
                p.waitFor();
                // Set only on this path; if reading throws, finished stays false and procExec
                // waits until the timeout.
                finished = true;
            } catch (IOException ioe) {
                LOGGER.log(Level.SEVERE, "IOException process streams:: ", ioe);
            } catch (InterruptedException ie) {
                LOGGER.log(Level.SEVERE, "InterruptedException process streams:: ", ie);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception process streams:: ", ex);
            }  finally {
                try {
                    if (p != null) {
                        p.getInputStream().close();
                        p.getErrorStream().close();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception inpErrStream Close:: ", ex);
                }
                try { if (reader != null) reader.close(); } catch (Exception ex) { LOGGER.log(Level.SEVERE, "Exception in close reader :: ", ex); }
            }
        }

        /**
         * Compares whole seconds since startTime with timeOut, which is 300; a value below 120
         * would be raised to 300. After 301 seconds, 301 > 300 gives true.
         */
        public boolean isTimeoutExceeded() {
            long currTime = System.currentTimeMillis(), diffInSecs = (currTime - startTime) / 1000;
            if (timeOut < 120) { 
                timeOut = 300;
            }
            if (diffInSecs > timeOut) {
                return true;
            }
            return false;
        }

        /**
         * Closing the process streams makes the readLine calls blocked in run fail with an
         * IOException; this thread is then interrupted if still alive, and finished is set in any
         * case so callers stop waiting.
         */
        public void intr() {
            if (finished) return;
            try {
                if (p != null) {
                    p.getInputStream().close();
                    p.getErrorStream().close();
                }
                LOGGER.severe("processs::"+p+" Stream closed for Input and Error");
            } catch (Exception ex) { 
                LOGGER.log(Level.SEVERE, "Exception in close streams:: ", ex); 
            }
            try {
                if (isAlive()) {
                    if (reader != null)
                        reader.close();
                    interrupt();
                    LOGGER.severe("processs::"+p+" Reader closed and interrupted alived threads..");
                }
            } catch (Exception ex) { 
                LOGGER.log(Level.SEVERE, "Exception in reader close :: ", ex); 
            } finally {
                finished = true;
            }
        }
    }

    /**
     * Mails once about the missing old folder, from the admin address or GlobalEMailAddress to
     * GlobalEMailToAddress, falling back to the sender. The sent flag is saved to
     * pgsql_migration.properties whenever no exception is thrown, even with no sender configured,
     * so doPreCheck does not mail again.
     */
    private void generateEmailAlert() {
        String title = FormatUtil.getString("am.webclient.pgsqlmigration.oldpgsqlfolder.missing.title", new String[] { oldPgsqlDir });
        String message = FormatUtil.getString("am.webclient.pgsqlmigration.oldpgsqlfolder.missing.message", new String[] { oldPgsqlDir });
        String retMsg = "";
        try {
            String fromEmailID = "";
            String toEmailID = "";
            if (!"".equals(Constants.initAdminEmailID().trim())) {
                fromEmailID = String.valueOf(Constants.initAdminEmailID().trim());
            } else if (!"".equals(DBUtil.getGlobalConfigValue("GlobalEMailAddress").trim())) {
                fromEmailID = String.valueOf(DBUtil.getGlobalConfigValue("GlobalEMailAddress").trim());
            }
            if (!"".equals(DBUtil.getGlobalConfigValue("GlobalEMailToAddress").trim())) {
                toEmailID = String.valueOf(DBUtil.getGlobalConfigValue("GlobalEMailToAddress").trim());
            } else {
                toEmailID = fromEmailID;
            }

            if (fromEmailID != null && !fromEmailID.trim().equals("") && !"null".equalsIgnoreCase(fromEmailID)) {
                // The title and message fill the HTML template's ~title~ and ~message~ markers
                // before the footer is added.
                String msg = AppManagerStartUpUtil.getInstance().getHTMLMailTemplate();
                msg = FormatUtil.findReplace(msg, "~title~", title);
                msg = FormatUtil.findReplace(msg, "~message~", message);
                msg = appendReportBy(msg);
                retMsg = new SmtpEMailer(fromEmailID, toEmailID, "", title).sendMessage(msg, null, true, msg);
            } else {
                retMsg = FormatUtil
                    .getString("am.webclient.schedulereport.pii.adminemail.notconfigured");
            }
            AMLog.info("AMPgsqlDumpUtil.generateMailAlert ::: fromEmailID::" + fromEmailID + " retMsg::" + retMsg);
            if (retMsg == null || !retMsg.contains("SendFailedException")
                    || !retMsg.contains("SMTPAddressFailedException") || !retMsg.contains("Sender address rejected")) {
                retMsg = retMsg != null
                    ? FormatUtil
                    .getString("am.webclient.pgsqlmigration.oldpgsqlfolder.missing.sendmail.unable") + " "
                    + retMsg
                    : retMsg;
            }
            pgsqlProps.setProperty("pgfolder.missing.mailalert.sent", "true");
            storeFile(pgsqlMigrationFile, pgsqlProps);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in generating the Email Alert for " + oldPgsqlDir + " folder missing ::: {0}",
                    e.getMessage());
        }
    }

    /**
     * Appends an HTML footer that links to the server URL with the product name, using the
     * rebranded name when isRebranded is "true"; on an exception, the text built so far is
     * returned.
     */
    public String appendReportBy(String msg) {
        StringBuffer appendMess = new StringBuffer();
        try {
            appendMess.append(msg);
            String productName = OEMUtil.getOEMString("isRebranded") != null
                && OEMUtil.getOEMString("isRebranded").equals("true")
                ? OEMUtil.getOEMString("rebrand.product.name")
                : OEMUtil.getOEMString("product.name");
            appendMess.append("<html>")
                .append(
                        "<body bgcolor=\"#ffffff\" text=\"#000000\" link=\"#0000ff\" vlink=\"#0000ff\" alink=\"#0000ff\">");
            appendMess.append("<table border=\"0\" cellpadding=\"5\" cellspacing=\"1\" width=\"100%\">")
                .append("<tr>").append("<td>");
            appendMess.append(
                    "<p align=\"right\"><font face=\"verdana, helvetica, arial\" size=\"2\" color=\"#999999\"><b>");
            appendMess
                .append(FormatUtil.getString("am.webclient.managermail.reportby.text"))
                .append(" : <a href=\"").append(EnterpriseUtil.getApmUrl())
                .append("\" >");
            appendMess.append(productName).append("</a></b></font>").append("</td>").append("</tr>").append("</table>")
                .append("</body>").append("</html>");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in appendReportBy :: ", ex);
        }
        return appendMess.toString();
    }

    /**
     * Archives the migration output in Patch/pgMigLogs/pghistoricalmiglogs_<yyyyMMddHHmmss>: the
     * script folder is moved there, and the pgsql_log folders of both data directories are copied
     * as pgsql_log_old and pgsql_log_new.
     */
    protected void copyUpgradeLogs(File upgradeScriptFile, String oldPgHome, String newPgHome) {
        String suffix = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        File logsBackupFolder = Paths.get(AM_HOME, "Patch", "pgMigLogs", ("pghistoricalmiglogs_" + suffix)).toFile();
        logsBackupFolder.mkdirs();
        // Files.move without options fails if the target exists, or if a non-empty folder would
        // have to cross file systems; such a failure is only logged.
        boolean status = movePgDirectory(upgradeScriptFile.getParent(),
                Paths.get(logsBackupFolder.getPath(), "_pgMigDump").toString());
        LOGGER.log(Level.INFO, "Moved {0} to {1} :: [{2}]",
                new Object[] { upgradeScriptFile.getParent(), logsBackupFolder, status });

        try {
            // dbName here is the value set earlier by createScriptFile.
            File oldPgLogs = Paths.get(oldPgHome, "data", dbName, "pgsql_log").toFile();
            if (oldPgLogs.exists()) {
                copyDirectory(oldPgLogs, new File(logsBackupFolder, "pgsql_log_old"));
            }
            File newPgLogs = Paths.get(newPgHome, "data", dbName, "pgsql_log").toFile();
            if (newPgLogs.exists()) {
                copyDirectory(newPgLogs, new File(logsBackupFolder, "pgsql_log_new"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while copying upgrade logs", e);
        }
    }

    /**
     * Returns empty Properties when the file is missing or unreadable, so callers get their
     * getProperty defaults instead of an exception.
     */
    private Properties loadFileAsProps(File pgsqlMigrationFile) {
        FileInputStream fis = null;
        Properties pgsqlProps = new Properties();
        try {
            fis = new FileInputStream(pgsqlMigrationFile);
            pgsqlProps.load(fis);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while parsing {0}. Exception::{1}", new Object[] { pgsqlMigrationFile, e });
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while parsing {0} closing filestream: {1}", new Object[] { pgsqlMigrationFile, e });
            }
        }
        return pgsqlProps;
    }

    /**
     * Rewrites the whole file with a header comment; an existing file is truncated first.
     */
    private void storeFile(File pgsqlMigrationFile, Properties pgsqlProps) {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(pgsqlMigrationFile);
            pgsqlProps.store(fout, "PGSQL migration status");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while writing into " + pgsqlMigrationFile + ". Exception:", e);
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while writing into pgsql_migration.properties", e);
            }
        }
    }

    /**
     * Task for one table, built with the schedule.delay value in seconds.
     */
    public class APMPgDumpRunnable implements Runnable{
        String tableName = null;
        long interval;

        APMPgDumpRunnable(String tableName, long interval){
            this.tableName = tableName;
            // Seconds become milliseconds for Thread.sleep, so schedule.delay=30 gives 30000.
            this.interval = interval * 1000;
        }

        @Override
        public void run(){
            try{
                AMPgsqlDumpUtil.getInstance().dump(tableName);
                // Sleeps on the pool thread after the dump, so that thread takes its next queued
                // table only after the pause; with an interval of 0 it moves on at once.
                // shutdownNow interrupts the sleep, and the exception is logged.
                Thread.sleep(interval);
            }catch(Exception ex){
                LOGGER.log(Level.SEVERE, "Exception :: ", ex);
            }
        }
    }

    /**
     * Replaces every literal occurrence of searchString, reading and writing the file in the
     * platform default charset; a missing file, or no match, leaves the file untouched, and errors
     * are printed rather than thrown.
     */
    public static void replaceFileContent(String scriptFile, String searchString, String replaceString){
        try {
            if(!new File(scriptFile).exists()) return;
            Paths.get(new File(scriptFile).getAbsolutePath());
            String content = FileUtils.readFileToString(new File(scriptFile));
            if (content != null && content.length() > 0 && content.indexOf(searchString) != -1) {
                content = content.replace(searchString, replaceString);
                FileUtils.writeStringToFile(new File(scriptFile), content);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the target's parent folders, then copies in 2048-byte blocks, overwriting any
     * existing target; both streams are closed even on failure.
     */
    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        LOGGER.log(Level.INFO, "Entered into copyFile :: sourceFile :: [{0}], destinationFile :: [{1}]", new Object[]{sourceFile, destinationFile});
        int BUFFER_LENGTH = 2048;
        InputStream in = null;
        OutputStream out = null;
        try {
            destinationFile.getParentFile().mkdirs();
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(destinationFile);

            byte[] data = new byte[BUFFER_LENGTH];
            int count;
            while ((count = in.read(data, 0, BUFFER_LENGTH)) != -1) {
                out.write(data, 0, count);
            }
            out.flush();
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Recursive copy in which folders are made with mkdir as they are met and files go through
     * copyFile; the top target's parent must already exist, which copyUpgradeLogs ensures with
     * mkdirs.
     */
    private static void copyDirectory(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdir();
                LOGGER.log(Level.INFO, "Copied {0} To {1}", new Object[] { src.getAbsolutePath(), dest.getAbsolutePath() });
            }
            String files[] = src.list();
            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                copyDirectory(srcFile, destFile);
            }
        } else {
            copyFile(src, dest);
        }
    }

    /**
     * Moves or renames the folder in one Files.move call; returns true only if the call succeeded.
     */
    protected boolean movePgDirectory(String folderPath, String newFolderPath) {
        File oldFile = new File(folderPath);
        File newFile = new File(newFolderPath);
        LOGGER.log(Level.INFO, "Move {0} To {1}", new Object[] { oldFile.getAbsolutePath(), newFile.getAbsolutePath() });
        try {
            Files.move(oldFile.toPath(), newFile.toPath());
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception occured while moving the pg directory", e);
        }
        return false;
    }

    /**
     * Deletes children first, depth first, and stops at the first failure, leaving the remaining
     * entries; an entry whose delete fails is marked for deletion when the JVM exits. A missing
     * path gives false.
     */
    private boolean deleteDirectory(File dirPath) {
        if (!dirPath.exists()) {
            return false;
        }

        if (dirPath.isDirectory()) {
            File[] children = dirPath.listFiles();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDirectory(children[i]);
                if (!success) {
                    return false;
                }
            }
        }
        boolean status = dirPath.delete();
        if (!status) {
            dirPath.deleteOnExit();
        }
        return status;
    }
}
