package com.adventnet.appmanager.util;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.nms.util.NmsUtil;

/** Admin server: writes the managed servers' list (AM_MAS_SERVER) to working/MASSWInfo.txt at shutdown. */
public class SWMgmtUtil
{
    public static void writeDownMASSWInfo()
    {
        File f = new File(NmsUtil.AIM_ROOT, "working/MASSWInfo.txt");//No I18N
        f.getParentFile().mkdirs();
        try (FileWriter fw = new FileWriter(f))
        {
            for (ArrayList row : DBUtil.getRows("select HOST, DISPLAYNAME from AM_MAS_SERVER"))//No I18N
            {
                fw.write(row.get(0) + "\t" + row.get(1) + "\n");
            }
        }
        catch (Exception e)
        {
            AMLog.debug("SWMgmtUtil.writeDownMASSWInfo: " + e.getMessage());//No I18N
        }
    }
}
