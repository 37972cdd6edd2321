package com.calvodex.apminsight.apm.db;

import com.calvodex.apminsight.framework.db.DBAdapter;
import com.calvodex.apminsight.framework.db.QueryEnvironment;

/** Raw data and settings are both in the product's database. */
public class APMQueryEnv extends QueryEnvironment
{
    private final DBAdapter raw = new DBAdapter("raw");//No I18N
    private final DBAdapter defaults = new DBAdapter("default");//No I18N

    @Override
    public DBAdapter getRawDataDBAdapter()
    {
        return raw;
    }

    @Override
    public DBAdapter getDefaultAdapter()
    {
        return defaults;
    }
}
