package com.calvodex.apminsight.apm.initializer;

import java.util.List;

import com.adventnet.appmanager.db.DBQueryUtil;
import com.calvodex.apminsight.apm.util.APMInsightAgentConfigProfileUtil;

/** Data fixes run at each start: every agent type in use has its default configuration profile. */
public class APMInsightServicePackFixes
{
    public static void update()
    {
        List<String> types = DBQueryUtil.getVectorResponseForQuery("select distinct TYPE from apm_instances where TYPE is not null");//No I18N
        for (String type : types)
        {
            APMInsightAgentConfigProfileUtil.checkAndCreateDefaultAPMAgentConfigurationProfile(type);
        }
    }
}
