// Stand-in for the jSMSEngine SMS server (a GSM modem device): no modem is attached, so its service reports not connected.
package org.jsmsengine.server;

public class SMSServer extends Thread
{
    private static SMSServer instance;
    private final CMainThread mainThread = new CMainThread();

    public static synchronized SMSServer getInstance()
    {
        if (instance == null)
        {
            instance = new SMSServer();
            instance.setDaemon(true);
        }
        return instance;
    }

    public CMainThread getMainThread()
    {
        return mainThread;
    }

    public void run()
    {
        System.out.println("SMSServer: no GSM modem attached");//No I18N
    }
}
