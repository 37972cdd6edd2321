package com.calvodex.apminsight.server.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.adventnet.appmanager.util.DBUtil;
import com.calvodex.apminsight.framework.cache.CacheHolder;
import com.calvodex.apminsight.server.APMInsightCacheAPI;

/** APM Insight resource kinds. Transactions are kept in apm_transactions; the other kinds have no table here. */
public enum ResourceType
{
    APPLICATION("APM-Insight-Application", "APP", true, null),//No I18N
    COMPONENT("Component", "COMP", false, null),//No I18N
    BG_TRANSACTION("BackgroundTransaction", "BGTXN", false, null),//No I18N
    TRANSACTION("Transaction", "TXN", false, "apm_transactions"),//No I18N
    TRACE("Trace", "TRACE", false, null),//No I18N
    DBOPERATION("DBOperation", "DBO", false, null),//No I18N
    EXCEPTION("Exception", "EXCEPTION", false, null),//No I18N
    HTTP("HTTP", "HTTP", false, null),//No I18N
    APPPARAM("AppParam", "APPPARAM", false, null),//No I18N
    APPPARAMVIEW("AppParamView", "APPPARAMVIEW", false, null);//No I18N

    private final String name;
    private final String shortName;
    private final boolean baseAttributes;
    private final String table;

    ResourceType(String name, String shortName, boolean baseAttributes, String table)
    {
        this.name = name;
        this.shortName = shortName;
        this.baseAttributes = baseAttributes;
        this.table = table;
    }

    public String getName()
    {
        return name;
    }

    public String getShortName()
    {
        return shortName;
    }

    public boolean hasBaseAttributes()
    {
        return baseAttributes;
    }

    public Integer getResourceLimit(ResourceLimit limit)
    {
        return limit.getLimit(this);
    }

    /** id -> name of the application's resources of this kind (a copy; the cache keeps its own). */
    public Map<String, String> getMetaInfoMap(Long applicationId)
    {
        String key = APMInsightCacheAPI.getCacheKeyWithId(shortName + "_META", applicationId);//No I18N
        Map cached = APMInsightCacheAPI.getCache().getMap(key);
        if (cached == null)
        {
            cached = new HashMap<String, String>();
            if (table != null)
            {
                for (ArrayList row : DBUtil.getRowsWithParams("select ID, NAME from " + table + " where APPLICATIONID=?", applicationId))//No I18N
                {
                    cached.put(row.get(0), row.get(1));
                }
            }
            APMInsightCacheAPI.getCache().addToCache(key, new CacheHolder(key, cached));
        }
        return new HashMap<String, String>(cached);
    }

    public void removeRelevantCacheKeys(Long applicationId)
    {
        APMInsightCacheAPI.getCache().removeFromCache(APMInsightCacheAPI.getCacheKeyWithId(shortName + "_META", applicationId));//No I18N
    }
}
