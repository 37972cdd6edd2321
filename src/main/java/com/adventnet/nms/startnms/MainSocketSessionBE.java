/*
 * Runs the back-end side of one front-end server connection, reached over a TCP socket, directly
 * inside the same JVM through a SocketConnectionBE, or over RMI. Incoming NmsPDU frames are
 * decoded and passed to receive, which hands ids registered in sessionTable to their module
 * session and handles control ids such as READY, KEEP_ALIVE, FE_LIST and USER_NAME itself.
 * Outgoing data goes through send into the dataToClient queue, which the SendToClient thread
 * drains by calling scheduleSend for the active transport. The connected flag is shared by the
 * reader loop, the sender thread and the ClientKeepAlive task, and cleanUp clears it to stop all
 * three and release the session.
 */
package com.adventnet.nms.startnms;

import com.adventnet.nms.protocol.NmsPDU;
import com.adventnet.nms.sas.NMSSAServer;
import com.adventnet.nms.startclient.rmi.RMICallbackInterface;
import com.adventnet.nms.startnms.rmi.MainSessionRemoteInterface;
import com.adventnet.nms.util.CommonUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureServerUtilsBE;
import com.adventnet.util.Queue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.net.Socket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Extending UnicastRemoteObject exports every instance for RMI as it is built, whichever
 * constructor is used; cleanUp unexports it.
 */
public class MainSocketSessionBE extends UnicastRemoteObject implements Runnable,MainSessionRemoteInterface{

/**
 * Set only by the no-argument constructor; it makes run use rmirun and scheduleSend use rmiSend.
 */
private  boolean RMI_MODE=false;
/**
 * Set only by the SocketConnectionBE constructor; scheduleSend then hands data straight to
 * clientSocket instead of writing to a stream.
 */
private boolean singleJVM=false;

Socket sock=null;
DataOutputStream outp=null;
String ipadd="";
String ipname="";
/**
 * Maps a module id, matched against the PDU id, to its SocketSessionConnectionBE; receive checks
 * this table before any control id.
 */
Hashtable sessionTable=new Hashtable();
/**
 * Refreshed by every socket frame and by KEEP_ALIVE; while it is null the keep-alive task never
 * expires the session.
 */
Date clientKeepAliveTime;
ClientKeepAlive clientSch;
SendToClient stc;
/**
 * Unless this is true, send drops data whose unique id has no '+' after its first character.
 */
boolean clientsUp=false;
SocketConnectionBE clientSocket=null;
	/**
	 * Keys are the string concatenation of sessionCreateId and the unique id, so id 3 with uid "7"
	 * gives key "37".
	 */
	private Hashtable userNameHash = new Hashtable();
	private int sessionCreateId;

		
/**
 * Records the peer address and host name, registers with UpdateMaintainer, schedules the
 * keep-alive check and starts the sender thread; the reader loop in run is not started here.
 */
public MainSocketSessionBE(Socket s1) 
	throws  RemoteException
{
	sock=s1;
	ipadd=sock.getInetAddress().getHostAddress();
	ipname = sock.getInetAddress().getHostName();
	UpdateMaintainer.registerMssbe(this);
	clientSch= new ClientKeepAlive();
	stc=new SendToClient();
	stc.start();
	sessionCreateId = MainSocketServerBE.getSequenceId();
}

/**
 * No ClientKeepAlive is created on this path, so clientSch stays null and the session is never
 * expired for missing keep-alives.
 */
public MainSocketSessionBE(SocketConnectionBE clientSocket) 
	throws  RemoteException{
	singleJVM=true;
	this.clientSocket = clientSocket;
	UpdateMaintainer.registerMssbe(this);
	UpdateMaintainer.deRegisterSingleMssbe(this);
	stc=new SendToClient();
	stc.start();
	sessionCreateId = MainSocketServerBE.getSequenceId();
}

/**
 * A later registration under the same id replaces the earlier session in the table.
 */
public String registerForResponses(SocketSessionConnectionBE sockClient,String id){
	sessionTable.put(id,sockClient);
	return id;
}



/**
 * Cleared while a request is being handled; ClientKeepAlive only cleans up when this is true, so a
 * long-running request does not count as a timeout.
 */
boolean waiting=true;
boolean connected=true;

/**
 * Polls dataFromClient every 100 ms, decoding each queued frame and dispatching it through
 * receive; a failure on one frame is logged and the loop moves on until connected turns false.
 */
private void rmirun(){
	while(connected){
		while(dataFromClient.size()>0){
			waiting=false;
                        try{
				byte barr[]	= (byte[])dataFromClient.deQFirstElement();
                                NmsPDU object = NmsPDU.deSerializeNmsPDU(barr);
                                String uniqueID = object.uniqueID;
                                String req_type=object.id;
			
				receive(req_type, uniqueID, object.data);
                        }catch(Exception anye){
                                NmsLogMgr.MISCERR.fail(NmsUtil.GetString("Exception in MainSocketSessionBE while processing client requests.")+anye, anye);
                        }
		}
                
		try{
			Thread.sleep(100);
		}
		catch(Exception e){}
		waiting = true;
	}
}

/**
 * In socket mode each frame is a 4-byte length followed by that many bytes; available() is checked
 * first so the loop sleeps instead of blocking when nothing has arrived, and it ends once cleanUp
 * sets sock to null.
 */
public void run(){
try{
    if(RMI_MODE){
	rmirun();
	return;
    }
		
	DataInputStream inp=new DataInputStream(sock.getInputStream());
	outp=new DataOutputStream(sock.getOutputStream());
	while(sock!=null){
	try {
	    waiting=true;
	    int avail=inp.available();
	    if(avail>0){
		// For a prefix of 16, readFully then waits for exactly 16 bytes or throws EOFException if
		// the stream ends first.
		int length = inp.readInt();
		byte barr[]=new byte[length];
		inp.readFully(barr);

                NmsPDU pdu = NmsPDU.deSerializeNmsPDU(barr);
		String req_type= pdu.id;
			

		// Any frame at all counts as a sign of life in socket mode, not only KEEP_ALIVE.
		clientKeepAliveTime=new Date();
                String uniqueID = pdu.uniqueID;
                byte[] data = pdu.data;
		receive(req_type, uniqueID, data);

	    }
	    else{
		Thread.sleep(100);
	    }
			
	}
	catch(StreamCorruptedException sce){
	    // A corrupted stream cannot be resynchronised, so the front end is asked to reconnect and
	    // the session is torn down.
	    NmsLogMgr.MISCERR.fail(NmsUtil.GetString("Error in MainSocketSessionBE ")+sce,null);
	    sendReconnectRequestToFE();
			
	}catch(EOFException eof){
	    // End of stream means the peer closed the socket, so it is logged at user level rather
	    // than as an error.
	    NmsLogMgr.MISCUSER.log(NmsUtil.GetString("Error in MainSocketSessionBE ")+eof,1);
	    cleanUp();
	}catch(IOException ie) {
	    NmsLogMgr.MISCERR.fail(NmsUtil.GetString("Error in MainSocketSessionBE ")+ie,null);
	    cleanUp();
	}catch(Exception ge){
	    // Other exceptions are only logged and the read loop continues with the next frame.
	    NmsLogMgr.MISCERR.fail(NmsUtil.GetString("Exception occured ")+ge,ge);
	}
	}
}catch(StreamCorruptedException sce){
    // Reached when opening the socket streams fails, before the loop starts.
    NmsLogMgr.MISCERR.fail(NmsUtil.GetString("Error in MainSocketSessionBE ")+sce,null);
    sendReconnectRequestToFE();
}catch(Exception ie){
    NmsLogMgr.MISCERR.fail(NmsUtil.GetString("Error in MainSocketSessionBE ")+ie,null);
    cleanUp();
}
}

public void receive(String req_type, String uniqueID, byte[] data){
	
	// A module registered under a control name such as READY would take that request instead of
	// the branches below.
	SocketSessionConnectionBE sockClient=(SocketSessionConnectionBE)sessionTable.get(req_type);

	if(sockClient!=null){ 
		
		// Called before every delivery to a module session.
		PureServerUtils.backUpInProcess_Session();

		waiting=false;
		sockClient.receive(uniqueID,data);
	}else{
		waiting=false;
		// READY logs where the front end connected from, records its failover Properties under
		// this session's toString, pushes the new list to all front ends with uid "0", and finally
		// asks serverSocketBE to create the module sessions.
		if(req_type.equals("READY")){			
//TODO::following statements should be conditional (needed only for logging purpose)
			if(sock!=null){
				int port=sock.getPort();
				if(ipadd.equals("127.0.0.1")) NmsLogMgr.MISCUSER.log(NmsUtil.GetString("FE has connected through TCP from the localhost from the port ")+port,1);
				else
				NmsLogMgr.MISCUSER.log(NmsUtil.GetString("FE has connected through TCP from the RemoteHost ")+ipname+" "+NmsUtil.GetString("From Remote Port ")+port,1);
			}
			// An empty payload only skips the failover bookkeeping; the module sessions are still
			// created.
			if(data.length>0){
                                Properties feInfo = (Properties) CommonUtil.deSerializeObject(data);
				UpdateMaintainer.addToFEList(this.toString(),feInfo);
				updateFEListToClients("0");
				
                        }else
                                    NmsLogMgr.MISCERR.log(NmsUtil.GetString("No information from FE server for FAILOVER support"),1);
			

			PureServerUtilsBE.serverSocketBE.createSessions(this);
		
		}else if(req_type.equals("FE_LIST")){
			// The list is sent under the requester's unique id so the reply can be matched.
			updateFEListToClients(uniqueID);
                }else if(req_type.equals("CLOSE_FE_SESSION")){
			// cleanUp removes this front end from the list first, so the broadcast that follows no
			// longer includes it.
			cleanUp();
                        updateFEListToClients("0");
		
        	}else if(req_type.equals("GENERIC_ID")){
                // The generic session is created on the first GENERIC_ID request; each such
                // request is then forwarded to genericSession with its unique id.
                if(genericSession ==null)
                        new GenericSessionBE(this);
		
		genericSession.receive(uniqueID,data);
                }else if(req_type.equals("KEEP_ALIVE")){
			clientKeepAliveTime=new Date();
		}
		else if(req_type.equals("CLIENTS_UP_TRUE")){
			clientsUp=true;
			UpdateMaintainer.addToListOfFEsWithClients(this);

		}else if(req_type.equals("CLIENTS_UP_FALSE")){
			clientsUp=false;
			UpdateMaintainer.removeFromListOfFEsWithClients(this);

		}
		else if(req_type.equals("BROADCAST_FROM_CLIENT")){
			// The request is handed to UpdateMaintainer.send unchanged, id included.
			broadcastToAllClients(req_type, uniqueID, data);
		}
		//setting user name related to uniquieID for this session
		else if(req_type.equals("USER_NAME")){
			// The payload bytes are decoded with the platform default charset.
			String str = new String(data);
			userNameHash.put(sessionCreateId+uniqueID,str);
		}else if(req_type.equals("REMOVE_USER")){
			userNameHash.remove(sessionCreateId+uniqueID);
		}else if(req_type.equals("SAS_PORT") 
			|| req_type.equals("TAS_PORT") 
			|| req_type.equals("GENERIC_SOCKET_PORT")){
			// Answered at once through sendPortInfoToFE under the same unique id.
			sendPortInfoToFE(req_type,uniqueID);
		}else if(req_type.equals("LICENSE_OKAY")){
                        sendLicenseResultToFE(uniqueID);
                }else if(req_type.equals("REFRESH_CLIENTCOUNT")){
                        updateClientCount(data);
                }else if(req_type.equals("DECREMENT_CLIENTCOUNT")){
                        decrementClientCount();
                }
		else
			NmsLogMgr.MISCERR.fail(NmsUtil.GetString("unknown type received ")+req_type,null);
	
		
		
	}

}

	/**
	 * Sends the current front-end list through UpdateMaintainer.send; "0" is passed when no
	 * particular request is being answered.
	 */
	private void updateFEListToClients(String uid){
		Vector feList = UpdateMaintainer.getFEList();
		UpdateMaintainer.send("FE_LIST",uid, CommonUtil.serializeObject(feList));
	}

        /**
         * One ClientLicenseReader instance is used by every session; it keeps per-front-end client
         * counts keyed by the session object.
         */
        private ClientLicenseReader clr=ClientLicenseReader.getSingletonInstance();

	private void sendLicenseResultToFE(String uid){
                // The verdict is returned under LICENSE_OKAY and the requester's unique id,
                // through the clientsUp-gated queue.
                String licenseResult=clr.checkClientConnection(this);
		this.send("LICENSE_OKAY",uid, CommonUtil.serializeObject(licenseResult));
        }

	/**
	 * The payload must be a serialized String; if reading fails for any reason count stays "-1",
	 * and that value is still passed to updateFEClientCount.
	 */
	private void updateClientCount(byte[] data){
               String count="-1";
		 try{

                      ObjectInputStream ois=new ObjectInputStream(new ByteArrayInputStream(data)){
                              protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
                                      // Only a java.lang.String class descriptor is accepted; any
                                      // other class in the stream raises InvalidClassException
                                      // before it is loaded.
                                      if(!String.class.getName().equals(desc.getName()))
                                              throw new InvalidClassException(desc.getName(), "Unexpected class in client count data");
                                      return super.resolveClass(desc);
                              }
                      };
                       count = (String)ois.readObject();
                        ois.close();
                }catch(Exception e){
                        System.err.println(" Exception while deserializing client count result"+e.getMessage());
                        e.printStackTrace();

                }

		clr.updateFEClientCount(this,count);
	}

	 private void decrementClientCount(){
                clr.decrementClientCount(this);
        } 

		public void broadcastToAllClients(String id, String uniqueID, byte[] data){
			UpdateMaintainer.send(id, uniqueID, data);
		}

/**
 * dataToClient is filled by send and drained by SendToClient; dataFromClient is filled by
 * receiveData in RMI mode and drained by rmirun.
 */
Queue dataToClient=new Queue();
Queue dataFromClient=new Queue();

/**
 * Only queues the frame; "12+5" has '+' at index 2 and is queued even without clients, while "+5"
 * (index 0) or "5" is dropped with false when clientsUp is false.
 */
public boolean send(String id,String uniqueID, byte[] data){
  	//if server does not have any clients dont send	
        if(clientsUp || uniqueID.indexOf("+")>0){
                NmsPDU clientObj=new NmsPDU(id, uniqueID, data);
                dataToClient.enQ(clientObj);
		int qSize=dataToClient.size();
		// Above 200 queued frames every call logs the size; nothing is rejected.
		if(qSize>200)
			NmsLogMgr.MISCUSER.log(NmsUtil.GetString("Queue for sending data to FE Server growing :Current size =")+dataToClient.size(),1);
                return true;
        }
        return false;
}

/**
 * Synchronized so that whole frames are written one at a time and cleanUp cannot run between the
 * length and the body; a failed write tears the session down and returns false.
 */
public synchronized boolean scheduleSend(String id, String uniqueID, byte[] data){
	if(!singleJVM){
		if(!connected) 
			return false;

		if(RMI_MODE) 
			return rmiSend(id, uniqueID, data);
	
		try { 
			NmsPDU pdu=new NmsPDU(id,uniqueID,data);
			byte []barr=NmsPDU.serializeNmsPDU(pdu);

			int len=barr.length;
			outp.writeInt(len);
			outp.write(barr,0,len);
			outp.flush();
			return true;
		}
		catch(Exception e){
			NmsLogMgr.MISCERR.fail(NmsUtil.GetString("Exception in send request ")+e,null);
			cleanUp();	
		}
		return false;
		
	}else{

		while(!clientSocket.isInitialized()); // wait till the client socket in initialized completely

		// In the same JVM the frame is passed as id, unique id and data without being serialized.
		clientSocket.receive(id,uniqueID,data);
	
		return true;
	}
	
}

/**
 * Callbacks added by addRMICallback; rmiSend pushes each outgoing frame to all of them.
 */
Vector rmiClients=new Vector(10);

/**
 * getClientHost works only inside a remote call; when it throws, ipname keeps its empty initial
 * value.
 */
public MainSocketSessionBE() 
	throws RemoteException
{	
	RMI_MODE=true;
        try{
		ipname=getClientHost();
	}catch(ServerNotActiveException sx){
		System.out.println(NmsUtil.GetString("Not able to get the client host name in RMI mode ")+sx);
	}
	UpdateMaintainer.registerMssbe(this);
	clientSch= new ClientKeepAlive();
	stc=new SendToClient();
	stc.start();
	sessionCreateId = MainSocketServerBE.getSequenceId();
}

public boolean sendData(byte[] data) throws RemoteException{
	return receiveData(data);
}

public void addRMICallback (RMICallbackInterface rmiCallback) throws RemoteException{
	rmiClients.addElement(rmiCallback);
}

/**
 * Cheap control types are handled at once on the calling RMI thread; every other frame is queued
 * raw for rmirun, and false is returned only when decoding fails.
 */
private boolean receiveData(byte[] object)
{
	NmsPDU cd=null;
	try{
                cd=NmsPDU.deSerializeNmsPDU(object);
        }catch(Exception e){
                NmsLogMgr.MISCERR.fail(NmsUtil.GetString("Exception in MainSocketSessionBE while processing client requests.")+e, e);
                return false;
        }
	

	String req_type=cd.id;
	String uid=cd.uniqueID;
        byte[] data=cd.data;

	if(req_type.equals("KEEP_ALIVE")){
                        clientKeepAliveTime=new Date();
	}
	else if(req_type.equals("CLIENTS_UP_TRUE")){
                        clientsUp=true;
			UpdateMaintainer.addToListOfFEsWithClients(this);

        }else if(req_type.equals("CLIENTS_UP_FALSE")){
                        clientsUp=false;
			UpdateMaintainer.removeFromListOfFEsWithClients(this);

        }
	else if(req_type.equals("USER_NAME")){
			String str = new String(data);
			userNameHash.put(sessionCreateId+uid,str);
	}
	else if(req_type.equals("BROADCAST_FROM_CLIENT")){
			broadcastToAllClients(req_type, uid, data);
	}
	else dataFromClient.enQ(object);
	return true;
}

/**
 * Serializes the PDU once and calls the callbacks in the order they were added; the first
 * RemoteException stops the loop and returns false, so later callbacks miss that frame.
 */
private synchronized boolean rmiSend(String id,String uniqueID, byte[] data){
	NmsPDU pdu=new NmsPDU(id,uniqueID,data);
	byte []object=null;
	try{
		object=NmsPDU.serializeNmsPDU(pdu);
	}catch (Exception e) {
	}

	Enumeration e=rmiClients.elements();
	while(e.hasMoreElements()){
		RMICallbackInterface rmiCallback=(RMICallbackInterface)e.nextElement();
		try{
			rmiCallback.receiveServerData(object);
		}
		catch(RemoteException re){
			NmsLogMgr.MISCERR.fail(NmsUtil.GetString("MainSocketSessionBE Exception while calling client callback ")+re,null);
			return false;
		}
	}
	return true;
}

/**
 * Empties dataToClient through scheduleSend, then sleeps 100 ms; it exits only when connected is
 * false.
 */
class SendToClient extends Thread{

	public void run(){
		while(connected){
			while(dataToClient.size()>0){
				try {
					NmsPDU cd=(NmsPDU)(dataToClient.deQFirstElement());
					scheduleSend(cd.id, cd.uniqueID, cd.data);
				}catch(Exception ex){
					NmsLogMgr.MISCERR.fail(NmsUtil.GetString("Exception thrown in MainSocketSessionBE$SendToClient run method"),ex);
				}
				
			}
			try{
				Thread.sleep(100);
			}catch(Exception e){
				NmsLogMgr.MISCERR.fail("",e);
			}
		}
	}
}

/**
 * Reschedules itself every 60 seconds on NmsUtil.scheduler; once it cleans up or finds connected
 * false it stops rescheduling.
 */
class ClientKeepAlive implements Runnable{

	ClientKeepAlive(){
		schedule();
	}

	public void run(){

		if (!connected)
			return;

		if(clientKeepAliveTime!=null){
			Date d=new Date();
			// 60000*10 is 600000 ms, so a front end silent for more than ten minutes is dropped,
			// but only while no request is in progress.
			Date expire=new Date(clientKeepAliveTime.getTime()+60000*10);
               		if(d.after(expire)&&waiting){
                       		NmsLogMgr.MISCUSER.log(NmsUtil.GetString("No keep alive from FE ")+" "+ipname+" "+NmsUtil.GetString("cleaning up"),1);
                      		cleanUp();
				return;
               		}
		}
		schedule();
	}
		
	void schedule(){
		Date d=new Date();
                d=new Date(d.getTime()+60000);
		NmsUtil.scheduler.scheduleTask(this,d);
	}

}

/**
 * The connected check lets the teardown run once, while removal from the license reader happens on
 * every call; all module sessions are closed before the socket, then fields are reset and the
 * object is unexported.
 */
private synchronized void cleanUp(){
	clr.removeFESessionFromHash(this);
	if(connected && sessionTable!=null){
		NmsLogMgr.MISCERR.fail(NmsUtil.GetString("Closing All sessions  to client  ")+ipadd,null);
		connected=false;
		
		try{
			Enumeration e=sessionTable.elements();
			while(e.hasMoreElements()) {
				SocketSessionConnectionBE sockClient=(SocketSessionConnectionBE)e.nextElement(); 
				if(sockClient!=null) {
					try {
						sockClient.close();
					}catch(Exception anye){
						NmsLogMgr.MISCERR.fail(NmsUtil.GetString("Exception in MainSocketSessionBE while cleaning resources occupied by Sessions ")+anye,anye);
					}
				}
			}
			if(sock!=null) sock.close();
			
			UpdateMaintainer.deRegisterMssbe(this);
			
			UpdateMaintainer.removeFromFEList(this.toString());
			if(clientsUp)
				UpdateMaintainer.removeFromListOfFEsWithClients(this);
			
		}catch(Exception ee){
			NmsLogMgr.MISCERR.fail(NmsUtil.GetString("Error closing socket in MainSocketSessionBE ")+ee,null);
		}
		ipadd=null;
		ipname=null;
		clientKeepAliveTime=null;
		clientSch=null;
		stc=null;
		sessionTable=null;
		// A new empty table keeps later getSession and receive lookups returning null after
		// teardown.
		sessionTable=new Hashtable();
		sock=null;
		outp=null;
		dataToClient.removeAllElements();
		dataFromClient.removeAllElements();
		connected=false;
		genericSession = null;
		
		try{
			// Passing true unexports even while remote calls are in progress.
			unexportObject(this,true);
		}catch(NoSuchObjectException nsoe){
			NmsLogMgr.MISCERR.log("Error While unexporting MainSocketSessionBE during cleanup "+nsoe.getMessage(),3);
		}
	}
}

public void removeRMICallback(RMICallbackInterface obj){

}

public String getHostName(){
	return ipname;
}

/**
 * Gives -1 in RMI and single-JVM modes and after cleanUp, where there is no socket.
 */
public int getPort(){
	if(sock==null)
		return -1;
	return sock.getPort();
}

SocketSessionConnectionBE genericSession =null;

public void setGenericSession(SocketSessionConnectionBE session){
		genericSession = session;
}

public SocketSessionConnectionBE getGenericSession(){
		return genericSession;
}

public SocketSessionConnectionBE getSession(String moduleId){
	return (SocketSessionConnectionBE)sessionTable.get(moduleId);
}

/**
 * Replies with a 4-byte port number through scheduleSend directly, bypassing the queue and the
 * clientsUp check; the local outp hides the socket stream field.
 */
private void sendPortInfoToFE(String req_type, String uniqueID){
                ByteArrayOutputStream byteStream= new ByteArrayOutputStream();
                // TAS_PORT requests are answered with an empty payload
                DataOutputStream outp = new DataOutputStream(byteStream);
                try{
                        if(req_type.equals("GENERIC_SOCKET_PORT")){
                                outp.writeInt(PureServerUtilsBE.genericServerSocketBE.getLocalPort());
                        }else if(req_type.equals("SAS_PORT")){
						outp.writeInt(NMSSAServer.getNmsSasPort());
                        }
                        outp.flush();
                }catch(IOException e){}

                scheduleSend(req_type,uniqueID,byteStream.toByteArray());
	
}

private void sendReconnectRequestToFE(){
	// RECONNECT must be written before cleanUp, because afterwards connected is false and
	// scheduleSend refuses to send.
	scheduleSend("RECONNECT","0",new byte[0]);
	cleanUp();
}

// Checks the operation against the user name registered for the session's unique id
public  boolean checkAuthorization(String uniqueId,String operation){
	// Passes null properties to the three-argument form.
	return checkAuthorization(uniqueId, operation, null);
}

/**
 * The user name comes from the USER_NAME registration for this session; if none was stored, null
 * is passed to NmsUtil.checkAuthorization.
 */
public  boolean checkAuthorization(String uniqueId,String operation,Properties prop){
	String userName = getUserNameForSession(uniqueId);
	return NmsUtil.checkAuthorization(userName, operation, prop);
}


/**
 * Uses the text after the first '+' as the key suffix, so "host+42" with sessionCreateId 3 looks
 * up "342"; an id without '+' or a null id gives null.
 */
public String getUserNameForSession(String uniqueId){
	if(uniqueId!=null){
		int uidIdx=uniqueId.indexOf("+");
		if(uidIdx!=-1)
			return (String) userNameHash.get(sessionCreateId+uniqueId.substring(uidIdx+1));
	}
	return null;
}
} // MainSocketSessionBE class ends
