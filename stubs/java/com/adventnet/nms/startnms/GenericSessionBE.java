// Stand-in for the WebNMS platform's generic session: the module session of GENERIC_ID requests. It answers each
// request with the data it was sent, which is how a front end checks that its requests reach the back end.
package com.adventnet.nms.startnms;

public class GenericSessionBE extends SocketSessionConnectionBE
{
    public GenericSessionBE(MainSocketSessionBE mssbe)
    {
        super(mssbe, "GENERIC_ID");//No I18N
        mssbe.setGenericSession(this);
    }

    public void receive(String uniqueID, byte[] data)
    {
        send(uniqueID, data);
    }
}
