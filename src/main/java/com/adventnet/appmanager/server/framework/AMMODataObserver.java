package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.nms.util.NmsUtil;

/** The observer of the managed objects' data: registers itself with the platform once its data-collection API is up. */
public class AMMODataObserver
{
    public boolean register()
    {
        if (NmsUtil.getAPI("ApplnDataCollectionAPI") == null)//No I18N
        {
            AMLog.fatal("AMMODataObserver: the data-collection API is not registered");//No I18N
            return false;
        }
        NmsUtil.registerAPI("AMMODataObserver", this);//No I18N
        return true;
    }
}
