// Stand-in for the WebNMS platform's remote interface of a back-end session (RMI mode).
package com.adventnet.nms.startnms.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import com.adventnet.nms.startclient.rmi.RMICallbackInterface;

public interface MainSessionRemoteInterface extends Remote
{
    boolean sendData(byte[] data) throws RemoteException;

    void addRMICallback(RMICallbackInterface callback) throws RemoteException;
}
