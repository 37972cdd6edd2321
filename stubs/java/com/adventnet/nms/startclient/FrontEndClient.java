// Stand-in for a WebNMS front-end server: connects to the back end's MainSocketServerBE over TCP and speaks its
// framing (a big-endian length, then the NmsPDU bytes). main() sends READY, USER_NAME, CLIENTS_UP_TRUE, KEEP_ALIVE
// and a module request (GENERIC_ID), and prints the replies.
package com.adventnet.nms.startclient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import com.adventnet.nms.protocol.NmsPDU;
import com.adventnet.nms.util.CommonUtil;

public class FrontEndClient
{
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public FrontEndClient(String host, int port) throws IOException
    {
        socket = new Socket(host, port);
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    public synchronized void send(String id, String uniqueID, byte[] data) throws IOException
    {
        byte[] pdu = NmsPDU.serializeNmsPDU(new NmsPDU(id, uniqueID, data));
        out.writeInt(pdu.length);
        out.write(pdu);
        out.flush();
    }

    /** The next message from the back end (waits up to 10 s). */
    public NmsPDU read() throws IOException
    {
        byte[] pdu = new byte[in.readInt()];
        in.readFully(pdu);
        return NmsPDU.deSerializeNmsPDU(pdu);
    }

    /** The front end's start: its details for fail-over, the user of session id uid, and clients up. */
    public void ready(String feName, String uid, String user) throws IOException
    {
        Properties feInfo = new Properties();
        feInfo.setProperty("FE_NAME", feName);//No I18N
        send("READY", "0", CommonUtil.serializeObject(feInfo));//No I18N
        send("USER_NAME", uid, user.getBytes());//No I18N
        send("CLIENTS_UP_TRUE", "0", new byte[0]);//No I18N
        send("KEEP_ALIVE", "0", new byte[0]);//No I18N
    }

    /** Ends the front end's sessions on the back end, then closes the connection. */
    public void close() throws IOException
    {
        send("CLOSE_FE_SESSION", "0", new byte[0]);//No I18N
        socket.close();
    }

    public static void main(String[] args) throws Exception
    {
        FrontEndClient fe = new FrontEndClient(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 2000);//No I18N
        fe.ready("fe1", "1", "admin");//No I18N
        fe.send("GENERIC_ID", "1+1", "hello".getBytes());//No I18N
        while (true)
        {
            NmsPDU reply = fe.read();
            System.out.println(reply.id + " " + reply.uniqueID + " " + new String(reply.data));
            if ("GENERIC_ID".equals(reply.id))//No I18N
            {
                break;
            }
        }
        fe.close();
    }
}
