package com.adventnet.appmanager.server.framework.comm;

import java.util.List;
import com.adventnet.appmanager.util.EnterpriseUtil;

public class CommDBUtil
{

    /** Every enabled managed server (-1), or the one whose id block starts at startResourceId. */
    public static List getDistributedServers(int startResourceId)
    {
        return getDistributedServers(startResourceId, true);
    }

    public static List getDistributedServers(int startResourceId, boolean enabledOnly)
    {
        if (startResourceId == -1)
        {
            return EnterpriseUtil.getManagedServers(null, null);
        }
        return EnterpriseUtil.getManagedServers("ID=?", (long) (startResourceId / Constants.RANGE));//No I18N
    }
}
