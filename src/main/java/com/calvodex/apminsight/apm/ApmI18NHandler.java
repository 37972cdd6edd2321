package com.calvodex.apminsight.apm;

import com.adventnet.appmanager.util.FormatUtil;

/** APM Insight texts come from the product's texts. */
public class ApmI18NHandler
{
    public String getString(String key)
    {
        return FormatUtil.getString(key);
    }
}
