// Stand-in for the WebNMS platform's RMI callback of a front end (RMI mode).
package com.adventnet.nms.startclient.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RMICallbackInterface extends Remote
{
    void receiveServerData(byte[] data) throws RemoteException;
}
