package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.fault.SmtpMailer;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.tasks.APMInsightInformer;
import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.util.RunProcessInterface;
import com.calvodex.appmanager.plugin.PluginUtil;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import org.jsmsengine.server.CMainThread;
import org.jsmsengine.server.SMSServer;
import org.smslib.CService;

public class AMServerFramework implements RunProcessInterface{
    private  SMSServer jsms=null;
    private static final String CONFIG_FILE = "conf"+File.separator+"SMSServer.conf";
    /**
     * 5 * 60 * 1000 = 300000 ms between checks.
     */
    long modemCheckInterval=5*60*1000;/*5mnts*/

    private void generateOrUpdatePluginAuthToken(String earKey) {
        // Once a token has been generated, each call re-encrypts the AUTHTOKEN value of the first
        // APMPLUGIN row with earKey. The encrypted flag is set only when such a row exists.
        if(DBUtil.getGlobalConfigValueasBoolean("am.plugin.authtoken.generated")) {
            ResultSet rs = null;
            PreparedStatement ps = null;
            try {
                rs = AMConnectionPool.executeQueryStmt("SELECT AUTHTOKEN FROM AM_PLUGIN_AUTHKEY where TYPE = 'APMPLUGIN'");
                if(rs.next()) {
                    // getBytes() uses the platform default charset, so the key bytes depend on the
                    // JVM encoding.
                    String encryptedToken=AMEncryption.encrypt_AES_CBC_withKey(earKey.getBytes(), rs.getString("AUTHTOKEN"));
                    ps = AMConnectionPool.getPreparedStatement("UPDATE AM_PLUGIN_AUTHKEY SET AUTHTOKEN = ? WHERE TYPE = ?");
                    ps.setString(1, encryptedToken);
                    ps.setString(2, "APMPLUGIN");
                    AMConnectionPool.executeUpdateStmt(ps);
                    DBUtil.insertIntoGlobalConfig("am.plugin.authtoken.encrypted", "true");
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                AMConnectionPool.closeResultSetandPrepStmt(rs,ps);
            }
        } else {
            try {
                // Both flags are written only on success. A false result or an exception leaves
                // the generated flag unset, so the next call takes this branch again.
                boolean isGenerated=PluginUtil.generateAndInsertAPMPluginAuthToken(earKey);
                if(isGenerated) {
                    DBUtil.insertOrUpdateGlobalConfigValue("am.plugin.authtoken.generated", "true");
                    DBUtil.insertOrUpdateGlobalConfigValue("am.plugin.authtoken.encrypted", "true");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Self-rescheduling task. Each run queues the next run on the same scheduler.
     */
    class ModemConnectivityChecker implements Runnable
    {
        private Scheduler schd1=null;
        String to="";

        public ModemConnectivityChecker( Scheduler ss)
        {
            this.schd1=ss;
        }
        @Override
        public void run()
        {
            System.out.println("Inside thw modem connectivity checker ++++++++++++++");
            Properties prp=new Properties();
            try
            {
                prp.load(new java.io.FileInputStream(CONFIG_FILE));
                String port=prp.getProperty("serial.port");
                port=port.trim();
                CMainThread mainThread=null;
                jsms=SMSServer.getInstance();
                mainThread=jsms.getMainThread();
                org.smslib.CService srv=mainThread.getService();
                if(!srv.getConnected()){
                    String actionqry="select * from AM_ACTIONPROFILE where TYPE=5";
                    java.sql.ResultSet rs1 = null;
                    try
                    {
                        rs1=AMConnectionPool.executeQueryStmt(actionqry);
                        if(rs1.next()){
                            java.sql.ResultSet rs=null;
                            String message=" ";
                            String selectquery="select EMAILID from AM_UserPasswordTable,AM_UserGroupTable where AM_UserPasswordTable.USERNAME=AM_UserGroupTable.USERNAME and AM_UserGroupTable.GROUPNAME='"+"ADMIN"+"'";
                            System.out.println("the selectquery:"+selectquery);
                            try{
                                rs=AMConnectionPool.executeQueryStmt(selectquery);
                                // Only the first ADMIN row is read. A null or literal "NULL"
                                // address leaves 'to' unchanged. It is a field, so it keeps the
                                // value from an earlier run, or "" if none was found.
                                if(rs.next() && (rs.getString("EMAILID")!=null && !rs.getString("EMAILID").equals("NULL")))
                                {
                                    to=rs.getString("EMAILID");
                                }
                                System.out.println("the mailid:"+to);
                                AMConnectionPool.closeStatement(rs);
                            }catch(Exception  ex){
                                ex.printStackTrace();
                            }
                            // An empty port means no modem is configured, so no mail is sent and
                            // the latch is re-armed.
                            if(!port.equals("")){
                                try{
                                    System.out.println("the mail status:"+Constants.getMailstatus());
                                    // Mail status works as a one-shot latch. A mail is sent only
                                    // while it is "true", and it is set to "false" right after.
                                    // Only a run with an empty port sets it back to "true".
                                    if(Constants.getMailstatus().equals("true")){
                                        SmtpMailer mailer =null;
                                        mailer =new SmtpMailer(to,to,"",FormatUtil.getString("am.webclient.modem.alarm"));
                                        mailer.sendMessage("","Success",true,FormatUtil.getString("am.serverdown.modemmessage.text"),0,null);
                                        Constants.setMailstatus("false");
                                    }
                                }catch(ConnectException ce) {
                                    ce.printStackTrace();
                                }catch(java.net.UnknownHostException ee) {
                                    message=FormatUtil.getString("am.webclient.urlavailability.hostunavailablereason.text");
                                    System.out.println("*The Reason is====>"+message);
                                }catch(NoRouteToHostException nre) {
                                    message=FormatUtil.getString("am.webclient.urlavailability.networksettingsreason.text");
                                    System.out.println("*The Reason is====>"+message);
                                }catch(InterruptedIOException soc) {
                                    message=FormatUtil.getString("am.webclient.urlavailability.connectiontimeoutreason.text");
                                    System.out.println("*The Reason is====>"+message);
                                }catch(ProtocolException pr) {
                                    message=FormatUtil.getString("am.webclient.urlavailability.protocalexceptionreason.text");
                                    System.out.println("*The Reason is====>"+message);
                                }catch(EOFException e) {
                                    e.printStackTrace();
                                }catch(Exception e){
                                    e.printStackTrace();
                                    String message1=e.getMessage();
                                    // The network-unreachable case is matched by message prefix
                                    // only. Any other text falls through to the generic reason.
                                    if(message1!=null && message1.startsWith("Network is unreachable.")){
                                        message=FormatUtil.getString("am.webclient.urlavailability.networksettingsreason.text");
                                        System.out.println("*The Reason is====>"+message);
                                    }
                                    else{
                                        message=FormatUtil.getString("am.webclient.urlavailability.exceptionreason.text");
                                        System.out.println("*The Reason is====>"+message);
                                    }
                                }
                            }else{
                                Constants.setMailstatus("true");
                            }
                        }
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                    finally{
                        AMConnectionPool.closeStatement(rs1);
                    }
                }
                // Rescheduling is reached only when nothing above it throws. A missing config
                // file, a null serial.port or a failure reading the service ends in the outer
                // catch, and the check is not scheduled again.
                schd1.scheduleTask(this,System.currentTimeMillis()+modemCheckInterval);
                // Old unsent SMS rows are purged on every run, whether or not the modem is
                // connected.
                delFailedSMS();
            }
            catch(Exception e)
            {
                System.out.println(e);
            }
        }
        public void delFailedSMS(){
            java.sql.ResultSet resdel=null;
            try{
                resdel=AMConnectionPool.executeQueryStmt("select ID,TEXT,DISPATCH_DATE,CURR_TIME from SMS_OUT");
                while(resdel.next()){
                    int id=resdel.getInt("ID");
                    String msg=resdel.getString("TEXT");
                    String dptime=resdel.getString("DISPATCH_DATE");
                    System.out.println("the dptime:"+dptime);
                    long ctime=resdel.getLong("CURR_TIME");
                    long time=System.currentTimeMillis();
                    long diff=time  - ctime;
                    System.out.println("the diff time:"+diff);
                    // A row is dropped when it is older than 600000 ms (10 minutes) and has no
                    // dispatch date, either SQL null or the text "null". CURR_TIME is compared
                    // with currentTimeMillis, so it must hold epoch milliseconds.
                    if(diff>600000 && (dptime==null || dptime.equals("null"))){
                        System.out.println("deleted for id:"+id);
                        String del="Delete  from SMS_OUT where ID="+id;
                        try{
                            AMConnectionPool.executeUpdateStmt(del);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        System.out.println("the query deleted===============");
                        // The alert mail is attempted even if the delete above failed. It goes to
                        // 'to' as last set by run().
                        try{
                            SmtpMailer mailer =null;
                            mailer =new SmtpMailer(to,to,"","Alert from Applications Manager - Unsent SMS through Modem");
                            mailer.sendMessage("","Success",true,msg,0,null);
                            System.out.println("Mail sent to Admin============");
                        }
                        catch(Exception e) {
                            e.printStackTrace();

                        }

                    }

                }

            }catch(Exception ex){
                ex.printStackTrace();
            } finally {
                AMConnectionPool.closeStatement(resdel);
            }

        }
    }

    private void scheduleApminsightInformer(Scheduler scheduler) {
        long startTime;
        try {
            // Initialisation is tried once. If the admin address is still missing, the informer is
            // never scheduled from here.
            if (! Constants.isAdminEmailIDInitilized()) {
                Constants.initAdminEmailID();
            }
            if (! Constants.isAdminEmailIDInitilized()) {
                AMLog.debug("[AMServerFramework] Schedular - APMInsightInformer failed to initialize. Admin Email address not found.");
                return;
            }
            // start two minutes from now
            startTime=System.currentTimeMillis()+120000L;
            scheduler.scheduleTask(new APMInsightInformer(), startTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
