package com.adventnet.appmanager.db;

import java.io.File;

import com.adventnet.nms.util.DBParamsParser;

import jdbc.CreateWebNmsDB;

/** Test helper: a fresh database made from the schema file, with the pool pointed at it. */
public final class TestDatabase
{
    private TestDatabase()
    {
    }

    /** Creates database am_test_<name>_<time> from conf/AMDatabaseSchema.sql and points the pool at it. */
    public static String create(String name) throws Exception
    {
        String home = System.getProperty("user.dir");
        System.clearProperty("am.db.url");
        DBParamsParser params = DBParamsParser.getInstance(new File(home, "conf/database_params.conf"));
        String url = params.getURL();
        String db = ("am_test_" + name + "_" + System.nanoTime()).toLowerCase();
        String testUrl = url.substring(0, url.lastIndexOf('/') + 1) + db;
        System.setProperty("am.db.url", testUrl);
        CreateWebNmsDB.createDB(home, DBParamsParser.getInstance(new File(home, "conf/database_params.conf")));
        AMConnectionPool.reset();
        return testUrl;
    }

    /** Runs the lines of conf/AM_InsertQueries.conf (the rows the project ships) that hold any of the marks. */
    public static void insertShippedRows(String... marks) throws Exception
    {
        for (String line : java.nio.file.Files.readAllLines(new File(System.getProperty("user.dir"), "conf/AM_InsertQueries.conf").toPath()))
        {
            for (String mark : marks)
            {
                if (line.contains(mark))
                {
                    AMConnectionPool.executeUpdateStmt(line);
                    break;
                }
            }
        }
    }
}
