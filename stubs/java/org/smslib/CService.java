// Stand-in for the smslib GSM modem service (a device): no modem is attached, so it is never connected.
package org.smslib;

public class CService
{
    public boolean getConnected()
    {
        return false;
    }
}
