package com.adventnet.appmanager.server.archiver;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;

/** Holds the ids of the availability and health attributes (AM_ATTRIBUTES TYPE 0 rows) that the archiver records. */
public class AMAvailabilityEventListener
{
    private static List<String> attributes = new ArrayList<String>();

    public static synchronized void load_attributes()
    {
        List<String> ids = new ArrayList<String>();
        for (ArrayList row : DBUtil.getRows("select ATTRIBUTEID from AM_ATTRIBUTES where TYPE=0"))//No I18N
        {
            ids.add((String) row.get(0));
        }
        attributes = ids;
        AMLog.debug("AMAvailabilityEventListener: " + ids.size() + " availability attributes");//No I18N
    }
}
