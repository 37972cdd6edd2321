package com.adventnet.appmanager.util;

import java.net.InetAddress;
import java.net.NetworkInterface;

/** Helpers for monitoring Windows hosts. */
public class WMIUtil
{
    /** True when the name or address is this machine. */
    public boolean isResourceLocalHost(String host)
    {
        try
        {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
