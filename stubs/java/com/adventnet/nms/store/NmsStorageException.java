// Stand-in for the WebNMS platform exception NmsStorageException.
package com.adventnet.nms.store;

public class NmsStorageException extends Exception
{
    public NmsStorageException(String message)
    {
        super(message);
    }
}
