package com.adventnet.appmanager.server.framework.extprod.cmdb;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.nms.util.NmsUtil;
import com.me.helpdesk.conf.HandlerConf;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;

/** Checks at start that the help desk's CI type file (conf/CMDB_<product>.xml) is there and records its time. */
public class CITypeHandler
{
    public static void checkAndUpdateTypeDetails(String product)
    {
        File f = new File(NmsUtil.AIM_ROOT, "conf/CMDB_" + product + ".xml");//No I18N
        if (!f.exists())
        {
            AMLog.logCiSync("CITypeHandler: no CI type file for " + product);//No I18N
            return;
        }
        DBUtil.insertOrUpdateGlobalConfigValue("am.cmdb.citypes." + product + ".updated", String.valueOf(f.lastModified()));//No I18N
    }

    /** Replaces the help desk's CI types (CMDB_TYPE_DETAILS) and CI fields (CMDB_FIELDS) with those of its CMDB file. */
    public static void loadTypeDetails(HandlerConf conf) throws Exception
    {
        AMConnectionPool.executeUpdateStmt("delete from CMDB_FIELDS");//No I18N
        AMConnectionPool.executeUpdateStmt("delete from CMDB_TYPE_DETAILS");//No I18N
        insertRows("insert into CMDB_TYPE_DETAILS (TYPE_INTERNAL_NAME, PARENT_TYPE_NAME, DISPLAY_NAME, APM_TYPE) values (?, ?, ?, ?)", conf.getCITypes(), 4);//No I18N
        insertRows("insert into CMDB_FIELDS (CI_TYPE_NAME, HD_FIELD_NAME, APM_ATTRIBUTE, TABLE_NAME, COLUMN_NAME) values (?, ?, ?, ?, ?)", conf.getFields(), 5);//No I18N
        AMLog.logCiSync("CITypeHandler: " + conf.getCITypes().size() + " CI types of " + conf.getProduct() + " loaded");//No I18N
    }

    /** Runs the insert once for each row, the row's first "columns" values bound to the ? placeholders in order. */
    private static void insertRows(String insert, List<String[]> rows, int columns) throws SQLException
    {
        PreparedStatement ps = AMConnectionPool.getPreparedStatement(insert);
        try
        {
            for (String[] row : rows)
            {
                for (int i = 0; i < columns; i++)
                {
                    ps.setString(i + 1, row[i]);
                }
                ps.executeUpdate();
            }
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }
}
