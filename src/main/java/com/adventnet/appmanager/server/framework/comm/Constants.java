package com.adventnet.appmanager.server.framework.comm;

import com.adventnet.appmanager.util.EnterpriseUtil;

/** Distributed-setup constants: each managed server owns RANGE resource ids, from its index times RANGE. */
public class Constants
{
    public static int RANGE = EnterpriseUtil.RANGE;
}
