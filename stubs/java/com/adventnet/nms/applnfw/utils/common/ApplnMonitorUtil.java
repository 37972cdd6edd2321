// Stand-in for the WebNMS application framework's text lookup: the product's texts (a missing key stands for itself).
package com.adventnet.nms.applnfw.utils.common;

import com.adventnet.appmanager.util.FormatUtil;

public class ApplnMonitorUtil
{
    public static String getString(String key)
    {
        return FormatUtil.getString(key);
    }
}
