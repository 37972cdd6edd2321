// Stand-in for the WebNMS platform's module session on the back end: it registers itself with the front end's
// MainSocketSessionBE under its module id, gets that module's requests and answers through the same session.
package com.adventnet.nms.startnms;

public abstract class SocketSessionConnectionBE
{
    protected final MainSocketSessionBE mssbe;
    protected final String moduleId;

    protected SocketSessionConnectionBE(MainSocketSessionBE mssbe, String moduleId)
    {
        this.mssbe = mssbe;
        this.moduleId = mssbe.registerForResponses(this, moduleId);
    }

    public abstract void receive(String uniqueID, byte[] data);

    /** Sends a reply of this module to the front end. */
    protected boolean send(String uniqueID, byte[] data)
    {
        return mssbe.send(moduleId, uniqueID, data);
    }

    public void close()
    {
    }
}
