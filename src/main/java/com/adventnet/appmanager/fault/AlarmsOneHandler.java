package com.adventnet.appmanager.fault;

import com.adventnet.appmanager.logging.AMLog;

/** Starts the thread that hands alerts on to AlarmsOne (once it is configured). */
public class AlarmsOneHandler
{
    private static Thread transmitter;

    public static synchronized void startAlarmsOneAlertTransmitterThread()
    {
        if (transmitter != null)
        {
            return;
        }
        transmitter = new Thread(() -> AMLog.debug("AlarmsOneHandler: transmitting to " + AlarmsOneUtil.alarmsOneInfo.get("url")), "AlarmsOneTransmitter");//No I18N
        transmitter.setDaemon(true);
        transmitter.start();
    }
}
