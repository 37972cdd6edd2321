package com.calvodex.apminsight.apm.util;

import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.DBUtil;

/** Product settings and helpers the APM Insight framework refers to. */
public class ApmReferencedUtil
{
    /** Days raw data is kept: global setting am.apminsight.rawdata.retentionperiod, default 7. */
    public int getRawDataRetentionPeriod()
    {
        String days = DBUtil.getGlobalConfigValue("am.apminsight.rawdata.retentionperiod");//No I18N
        return days == null ? 7 : Integer.parseInt(days.trim());
    }

    /** Agent data such as an instance's environment is stored encrypted with the product key (AMEncryption). */
    public String getDecryptedValue(long resourceId, String value)
    {
        return AMEncryption.decrypt(value);
    }
}
