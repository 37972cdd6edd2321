package com.adventnet.appmanager.server.discovery;

/** Resources found by a discovery that wait to be added, shared by the discovery threads. */
public class AddToSynchronizedTable
{
    private static final AddToSynchronizedTable instance = new AddToSynchronizedTable();

    public static AddToSynchronizedTable getInstance()
    {
        return instance;
    }
}
