// Stand-in for the jSMSEngine main thread (a GSM modem device): its service has no modem.
package org.jsmsengine.server;

import org.smslib.CService;

public class CMainThread
{
    private final CService service = new CService();

    public CService getService()
    {
        return service;
    }
}
