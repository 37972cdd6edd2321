package com.me.apm.privacy.pii;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.appmanager.util.DBUtil;

/** The kinds of personal data that are masked (AM_PII_CONFIG rows with MASK=1), loaded at start. */
public class PIITypeConfiguration
{
    private static final Set<String> maskedTypes = ConcurrentHashMap.newKeySet();

    public static void init()
    {
        maskedTypes.clear();
        for (ArrayList row : DBUtil.getRows("select PIITYPE from AM_PII_CONFIG where MASK=1"))//No I18N
        {
            maskedTypes.add((String) row.get(0));
        }
    }
}
