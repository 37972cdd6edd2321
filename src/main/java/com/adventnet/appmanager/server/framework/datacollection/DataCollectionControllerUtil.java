package com.adventnet.appmanager.server.framework.datacollection;

import java.util.Vector;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

public class DataCollectionControllerUtil
{

    /** Takes the monitors out of the group and, with delete, removes them. */
    public static void deleteMO(String haid, Vector ids, boolean delete)
    {
        for (Object id : ids)
        {
            long resId = Long.parseLong(String.valueOf(id));
            try
            {
                AMConnectionPool.executeUpdateStmt("delete from AM_PARENTCHILDMAPPER where PARENTID=" + Long.parseLong(haid) + " and CHILDID=" + resId);//No I18N
                if (delete)
                {
                    AMConnectionPool.executeUpdateStmt("delete from AM_PARENTCHILDMAPPER where CHILDID=" + resId + " or PARENTID=" + resId);//No I18N
                    AMConnectionPool.executeUpdateStmt("delete from AM_ManagedObject where RESOURCEID=" + resId);//No I18N
                }
            }
            catch (Exception e)
            {
                AMLog.debug("DataCollectionControllerUtil.deleteMO " + resId + ": " + e.getMessage());//No I18N
            }
        }
    }
}
