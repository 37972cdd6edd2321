// Stand-in for the WebNMS platform's in-JVM front-end connection (single-JVM mode), which that front end hands in.
package com.adventnet.nms.startnms;

public interface SocketConnectionBE
{
    boolean isInitialized();

    void receive(String id, String uniqueID, byte[] data);
}
