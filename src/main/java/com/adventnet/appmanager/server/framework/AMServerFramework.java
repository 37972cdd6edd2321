package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.db.RepairTables;
import com.adventnet.appmanager.dbcache.AMAttributesCache;
import com.adventnet.appmanager.fault.AlarmsOneHandler;
import com.adventnet.appmanager.fault.AlarmsOneUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.archiver.AMAvailabilityEventListener;
import com.adventnet.appmanager.server.archiver.AMDataArchiverImpl;
import com.adventnet.appmanager.server.archiver.ArchiverUtil;
import com.adventnet.appmanager.server.archiver.DataArchiver;
import com.adventnet.appmanager.server.framework.datacollection.CustomDCHandler;
import com.calvodex.appmanager.diagnostics.util.SelfDiagnosticUtil;
import com.me.apm.cmdb.APMHelpDeskUtil;
import com.adventnet.appmanager.server.cleanup.AMDataCleanupUtil;
import com.adventnet.appmanager.server.cleanup.WPADataCleanUp;
import com.adventnet.appmanager.server.dao.AMManagedObjectDao;
import com.adventnet.appmanager.server.framework.comm.AMUserResourcesUpdater;
import com.adventnet.appmanager.server.framework.comm.EEResychScheduler;
import com.adventnet.appmanager.server.framework.datacollection.AMDataCollectionHandler;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil;
import com.adventnet.appmanager.server.framework.datacollection.HADataCollector;
import com.adventnet.appmanager.server.framework.extprod.SDPIntegConfig;
import com.adventnet.appmanager.server.framework.extprod.SDPODIntegConfig;
import com.adventnet.appmanager.server.framework.extprod.cmdb.CITypeHandler;
import com.adventnet.appmanager.server.framework.rediscovery.RediscoveryThread;
import com.adventnet.appmanager.server.framework.reporting.AMScheduleReports;
import com.adventnet.appmanager.server.framework.rum.RUMAgentThread;
import com.adventnet.appmanager.server.framework.rum.RUMPageViewsQuotaResetter;
import com.adventnet.appmanager.server.urlmonitor.UrlCheck;
import com.adventnet.appmanager.server.wsm.util.FileUtil;
import com.adventnet.appmanager.util.AMDiagnoseUtil;
import com.adventnet.appmanager.util.AMParentChildMapperMigration;
import com.adventnet.appmanager.util.AMResourceConfigUtil;
import com.adventnet.appmanager.util.AdminUtil;
import com.adventnet.appmanager.util.ChildMOHandler;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.DataCollectionComponent;
import com.adventnet.appmanager.util.DifferentialPollingUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.OAuthProviderUtil;
import com.adventnet.appmanager.util.OEMUtil;
import com.adventnet.appmanager.util.OptimizeDataCollectionUtil;
import com.adventnet.appmanager.util.ReportUtil;
import com.adventnet.appmanager.util.SDPODIntegUtil;
import com.adventnet.appmanager.util.SNMPUtil;
import com.adventnet.appmanager.util.ServiceNowIntegUtil;
import com.adventnet.appmanager.util.StartUtil;
import com.adventnet.management.log.SystemUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.admin.ShutDownAPIImpl;
import com.adventnet.nms.applnfw.datacollection.server.ApplnDataCollectionAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.calvodex.apm.anomaly.AnomalyAPIImpl;
import com.calvodex.appmanager.pgdump.AMPgsqlDumpUtil;
import com.calvodex.appmanager.plugin.PluginUtil;
import com.calvodex.appmanager.util.ADAuthenticationUtil;
import com.calvodex.appmanager.util.RUMUtil;
import com.me.apm.privacy.pii.PIITypeConfiguration;
import com.me.apm.server.audit.AuditTableCleanUp;
import com.me.apm.server.audit.AuditTableHandler;
import com.me.apm.server.inProdAd.InProdAdNotificationTask;
import com.me.apm.server.messages.framework.AMMessageFramework;
import com.me.helpdesk.constants.HelpDeskConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.joor.Reflect;
import org.jsmsengine.server.SMSServer;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionDBUtil;
import com.adventnet.appmanager.server.framework.traps.TrapReceiver;
import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.nms.applnfw.discovery.server.ApplnDiscovery;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.snmp.beans.SnmpTrapReceiver;
import com.calvodex.apminsight.apm.initializer.Initializer;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import com.adventnet.appmanager.dbcache.AMCacheHandler;
import com.adventnet.appmanager.server.dao.AMManagedObject;
import java.sql.Statement;
import java.util.List;
import com.adventnet.appmanager.server.framework.comm.CommDBUtil;
import com.adventnet.appmanager.server.framework.datacollection.AMDCInf;
import com.calvodex.appmanager.plugin.RequestUtil;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Base64;
import com.adventnet.appmanager.fault.SmtpMailer;
import com.adventnet.appmanager.server.framework.tasks.APMInsightInformer;
import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import org.jsmsengine.server.CMainThread;
import org.smslib.CService;

/**
 * Runs the server's one-time startup in callMain: table repair, schema and data migrations, cache
 * loads, key caching and the start of schedulers and worker threads. Most steps catch and print
 * their own exceptions, so a failing step does not stop the steps after it.
 */
public class AMServerFramework implements RunProcessInterface {

    /**
     * Set only near the end of callMain, and true only when all five core steps succeed; when
     * false, the server is shut down.
     */
    private boolean initialized = false;
    public static Scheduler schedular = null;
    public static int scriptmonitorsresourceid = -1;
    public static long serverStartupTime=0;
    public static boolean toXtraMonitorsPage=false;
    public static boolean checkMonitor=false;
    public static int mailserverresourceid=-1;
    public static int tmresourceid=-1;
    public static int erpresourceid=-1;
    public static int momresourceid=-1;
    public static boolean defaultValuesInserted = false;
    public static boolean dynamicQueriesInserted = false;
    public static int limitForAlertQuerySync = 100;
    /**
     * Read once when the class loads. If webnms.rootdir is unset, string concatenation gives a
     * path beginning with "null".
     */
    private static String amHome = System.getProperty("webnms.rootdir");
    /**
     * Resolves to <rootdir>/../conf/AMServer.properties, which is one level above the root
     * directory.
     */
    private static String confFilePath= amHome + File.separator + ".." + File.separator + "conf" + File.separator + "AMServer.properties";
    private RunningStateRecorder runningstaterecorder = null;
	/**
	 * Stays empty until callMain reads 'am.googlemap.key' from AM_GLOBALCONFIG, and stays empty if
	 * that row is missing.
	 */
	public static String googleMapKey = "";
    public static String limitForMisMatchAlertQuerySync = "1000";

	public static String getGMapKey(){
		return googleMapKey;
	}

    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    long modemCheckInterval = 5 * 60 * 1000L;
    private SMSServer jsms = null;
    private static final String CONFIG_FILE = "conf" + File.separator + "SMSServer.conf";

    /**
     * This method initializes the server
     */
	public void callMain(String args[])
	{
        // The "main" scheduler is fetched first because every periodic task scheduled further down
        // depends on it. If it is null, all of those tasks are skipped.
        schedular = Scheduler.getScheduler("main");
        // The migration's home (by default the parent of the working directory) is the product home, which is the working directory here.
        AMPgsqlDumpUtil.AM_HOME = NmsUtil.AIM_ROOT;
		// Read once at the start and applied much later, where it overrides every other choice for
		// cmdb.xml.path.
		boolean isServiceNow = DBUtil.getGlobalConfigValueasBoolean("isServiceNow");
        try
        {
            MemoryWarning memwarning=MemoryWarning.getMemoryWarning();
            memwarning.addListener(new MemoryListener());
            AMLog.debug("AMServerFramework : Memory Listener initiated");
        }
        catch(Exception ext)
        {
            AMLog.fatal("AMServerFramework : Unable to create MemoryWarning Listener");
            ext.printStackTrace();
        }
        // MySQL only. If any table is corrupted, each one is repaired. After a 10 s pause the
        // server asks for a shutdown, and the user has to start it again by hand.
        if(DBQueryUtil.isMysql())
        {
            Vector corrupedtables=RepairTables.getCorruptedTables();
            if(corrupedtables.size()>0)
            {
                for(int i=0;i<corrupedtables.size();i++){

                    RepairTables.RepairTable((String)corrupedtables.get(i),true);
                }
                try{ Thread.sleep(10000); }catch(Exception ex){ ex.printStackTrace(); }
                SystemUtil.cout.println("===================================================================================================");
                SystemUtil.cout.println("Applications Manager had errors and it has been rectified.Please start Applications Manager Again ");
                SystemUtil.cout.println("===================================================================================================");
                try{
                    ShutDownAPIImpl.getInstance().shutDownNMSServer(true);
                }catch(Exception ee){
                    ee.printStackTrace();;
                }
            }



        }
        // An admin server migrates the whole parent-child mapping. A managed server migrates only
        // its own parent-child table.
        if(EnterpriseUtil.isAdminServer())
            {
                AMParentChildMapperMigration.startMigrationProcess();
            }
        else if(EnterpriseUtil.isManagedServer)
        {
            AMParentChildMapperMigration.migrateManagedServerParentChildTable();
        }

        // Both values stay null unless TOMCATMIGRATION is still false. They must be read here,
        // before the migrations, because populateTomcatMonitorArgs further down consumes them, and
        // that call is also gated on TOMCATMIGRATION being false.
        ArrayList<String> reportsEnabledIds = null;
        Properties rulesMapperIds = null;
        try{
        //Fetch report enabled attributes before the Tomcat migration.
            if(!DBUtil.getGlobalConfigValueasBoolean("TOMCATMIGRATION")) {
                reportsEnabledIds = DBUtil.getReportEnabledAttributes((new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 14, 15, 16, 30, 31, 23, 26, 32, 19, 20, 21, 22, 26, 27, 22, 24, 25, 33, 34, 35))));
                // Only these three attribute ids are checked for an any-condition value.
                rulesMapperIds = DBUtil.getAnyConditionValueForAttributes((new ArrayList<Integer>(Arrays.asList(23, 26, 32))));
                AMLog.info("TOMCAT Migration : Reports enabled attribute ids "+reportsEnabledIds);
                AMLog.info("TOMCAT Migration : AnyConditionvalue enabled attributeids ids "+rulesMapperIds);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try {
        	AdminUtil.doMigrateAdminConfig();
        } catch(Exception e) {
        	e.printStackTrace();
        }

        AMServicePackFixes fix=new AMServicePackFixes();
        try{
            fix.fixIssues();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        catch(java.lang.Error es)
        {
            es.printStackTrace();
        }
        // The MO cleaner thread is not started on PostgreSQL.
        if(!DBQueryUtil.isPgsql()){
        	Thread moCleaner=new Thread(new QMMoCleaner());
        	moCleaner.start();
        }
        try
        {
            OEMUtil.initializeProperties();
        }
        catch(Exception es)
        {
            es.printStackTrace();
        }

        try
        {
            // The DB value is copied into the system property only when it is non-blank. Otherwise
            // any value already set on the JVM is kept.
            String dbConnectionCheckTime = DBUtil.getGlobalConfigValue("am.dbreconnection.timeout");
            AMLog.debug("DBReconnection timeout value "+dbConnectionCheckTime);
            if(dbConnectionCheckTime != null && !dbConnectionCheckTime.trim().isEmpty()){
        	    System.setProperty("am.dbreconnection.timeout",dbConnectionCheckTime);
            }
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
        if(schedular !=null)
        {
            // First run delays: table repair runs after 30 * 60 * 1000 = 1,800,000 ms, which is 30
            // min. The network watcher and temp folder deletion run after 10 min, and the license
            // tracker after 62 min, which is 3,720,000 ms.
            if(DBQueryUtil.isMysql()) {
            	schedular.scheduleTask(new RepairTablesPeriodically(), System.currentTimeMillis()+30*60*1000);
            }
            schedular.scheduleTask(new NetworkWatcher(),System.currentTimeMillis()+ 10*60*1000);
            if(Constants.isIt360)
            {
                schedular.scheduleTask(new IT360LicenseExpiryTracker(), System.currentTimeMillis()+ (62*60*1000));
            }
            if(EnterpriseUtil.isAdminServer())
            {
        	schedular.scheduleTask(new TempFolderDeletion(), System.currentTimeMillis()+ (10*60*1000));
        	com.adventnet.appmanager.util.MASSyncUtil.scheduleSender(schedular);
            }
            scheduleApminsightInformer(schedular); 
			        	
            try {            	
            	// Fatal error repair uses its own named scheduler and first runs after 60 min. A
            	// null scheduler is only logged and does not stop startup.
            	Scheduler fatalErrSchedular = Scheduler.getScheduler("FatalErrorHandler");
            	if(fatalErrSchedular != null) {
            		fatalErrSchedular.scheduleTask(new RepairFatalErrors(), System.currentTimeMillis()+ (60*60*1000));
            	} else {
            		AMLog.fatal("AMServerFramework : Unable to create fatal error handling schedular");
            	}
            } catch(Exception exc) {
            	exc.printStackTrace();
            	AMLog.fatal("AMServerFramwork Exc: Exception while creating schedular for handling fatal errors "+exc.getMessage());
            }        
	    
            if(EnterpriseUtil.isManagedServer()){
                EEResychScheduler.initiateEEScheduler();
            }

         }

        // Created relative to the working directory. deleteOnExit is registered only when this
        // start creates the file, so a file left from an earlier run is not removed on exit.
        File f = new File("am.lock");
        if ( !f.exists() )
        {
            try
            {
                f.createNewFile();
                f.deleteOnExit();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // OEM builds can define two extra users, hiddenuser and hiddenuser1, and both blocks
        // follow the same rules. On a managed server the new USERID is computed only from ids
        // below 10000000. If either insert raises SQLException, the user is treated as existing
        // and only its password is updated.
        if(OEMUtil.isOEM())
        {
            try{

                if(OEMUtil.getOEMString("am.hiddenuser.username")!=null && !OEMUtil.getOEMString("am.hiddenuser.username").equals("null") && !OEMUtil.getOEMString("am.hiddenuser.username").equals(" ") && OEMUtil.getOEMString("am.hiddenuser.username").trim().length()!= 0 && !OEMUtil.getOEMString("am.hiddenuser.username").equals("") )
                {

                    //Inserting New user
                    try
                    {
                        int tempUserID;
                        if(EnterpriseUtil.isManagedServer()) tempUserID = (int) DBQueryUtil.getIncrementedID("USERID", "AM_UserPasswordTable","USERID < 10000000");
                        else  tempUserID = (int) DBQueryUtil.getIncrementedID("USERID", "AM_UserPasswordTable");
                        AMConnectionPool.getInstance();
                        AMConnectionPool.executeUpdateStmt("insert into AM_UserPasswordTable (USERID,USERNAME,PASSWORD) values('"+tempUserID+"','"+OEMUtil.getOEMString("am.hiddenuser.username")+"',"+DBQueryUtil.MD5(OEMUtil.getOEMString("am.hiddenuser.password")) +")");
                        AMConnectionPool.getInstance();
                        AMConnectionPool.executeUpdateStmt("insert into AM_UserGroupTable (USERNAME,GROUPNAME) values('"+OEMUtil.getOEMString("am.hiddenuser.username")+"','"+OEMUtil.getOEMString("am.hiddenuser.role")+"')");

                    }
                    catch(SQLException e)
                    {
                        //Updating the corresponding New user Password
                        AMConnectionPool.executeUpdateStmt("update AM_UserPasswordTable set PASSWORD="+DBQueryUtil.MD5(OEMUtil.getOEMString("am.hiddenuser.password"))+" where USERNAME='"+OEMUtil.getOEMString("am.hiddenuser.username")+"'");

                    }

                }

                if(OEMUtil.getOEMString("am.hiddenuser1.username")!=null && !OEMUtil.getOEMString("am.hiddenuser1.username").equals("null") && !OEMUtil.getOEMString("am.hiddenuser1.username").equals(" ") && OEMUtil.getOEMString("am.hiddenuser1.username").trim().length()!= 0 && !OEMUtil.getOEMString("am.hiddenuser1.username").equals("") )
                {
                    //Inserting New user

                    try
                    {
                        int tempUserID;
                        if(EnterpriseUtil.isManagedServer()) tempUserID = (int) DBQueryUtil.getIncrementedID("USERID", "AM_UserPasswordTable","USERID < 10000000");
                        else  tempUserID = (int) DBQueryUtil.getIncrementedID("USERID", "AM_UserPasswordTable");
                        AMConnectionPool.getInstance();
                        AMConnectionPool.executeUpdateStmt("insert into AM_UserPasswordTable (USERID,USERNAME,PASSWORD) values('"+tempUserID+"','"+OEMUtil.getOEMString("am.hiddenuser1.username")+"',"+DBQueryUtil.MD5(OEMUtil.getOEMString("am.hiddenuser1.password")) +")");
                        AMConnectionPool.getInstance();
                        AMConnectionPool.executeUpdateStmt("insert into AM_UserGroupTable (USERNAME,GROUPNAME) values('"+OEMUtil.getOEMString("am.hiddenuser1.username")+"','"+OEMUtil.getOEMString("am.hiddenuser1.role")+"')");

                    }
                    catch(SQLException e)
                    {
                        //Updating the corresponding New user Password
                        AMConnectionPool.executeUpdateStmt("update AM_UserPasswordTable set PASSWORD="+DBQueryUtil.MD5(OEMUtil.getOEMString("am.hiddenuser1.password"))+" where USERNAME='"+OEMUtil.getOEMString("am.hiddenuser1.username")+"'");

                    }

                }
            }
            catch(NullPointerException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception es)
            {
                es.printStackTrace();
            }
        }
	// These properties are used below for process state recording and as the first choice for
	// cmdb.xml.path.
	Properties amprops=loadProperties(confFilePath);




        try {
            // First choice of CMDB file. "SDP" with useSDPV3 set becomes "SDPV3" and gives
            // ./conf/CMDB_SDPV3.xml. Plain "SDP" gives ./conf/CMDB.xml. Any other value X gives
            // ./conf/CMDB_X.xml, for example "SDPOD" gives ./conf/CMDB_SDPOD.xml. The property is
            // set again further down.
            String helpDeskProduct = Constants.getHelpDeskProduct();
			boolean isSDPV3 = DBUtil.getGlobalConfigValueasBoolean("useSDPV3");
            
			if("SDP".equals(helpDeskProduct) && isSDPV3){
				helpDeskProduct = "SDPV3";
			}
			
			StringBuilder sb = new StringBuilder("./conf/CMDB_").append(helpDeskProduct).append(".xml");
            System.setProperty("cmdb.xml.path", "SDP".equals(helpDeskProduct)?"./conf/CMDB.xml":sb.toString());
			AMLog.debug("AMServerFramework - 1 - cmdb.xml.path:"+System.getProperty("cmdb.xml.path"));
			
            if ("ServiceNow".equals(helpDeskProduct)) {
                ServiceNowIntegUtil.getInstance().setServiceNow(true);
            }
			else if ("SDPOD".equals(helpDeskProduct)) {
				SDPODIntegUtil.getInstance().setSdpOd(true);
				boolean isOAuth = DBUtil.getGlobalConfigValueasBoolean("SDPODOAuthModel");
				if(isOAuth) {
				SDPODIntegUtil.getInstance().setOAuthModel(isOAuth);
                SDPODIntegUtil.getInstance().setSDPODOAuthProviderId(OAuthProviderUtil.getOAuthForResId(SDPODIntegConfig.SDPOD_INTEGRATION));
				}
				// If the job id file exists, its first line must be a long. A missing or
				// non-numeric line throws, and the error is logged to the CI sync log. The poll
				// job is started through reflection on the class name.
				File jobidFile = new File(HelpDeskConstants.SDPCLOUD_JOBID_FILE);
				if (jobidFile.exists()) {
					BufferedReader bufferReader=null;
					try {
						bufferReader = new BufferedReader(new FileReader(HelpDeskConstants.SDPCLOUD_JOBID_FILE));
						long jobId = Long.parseLong(bufferReader.readLine());
						AMLog.logCiSync("AMServerFramework | SDPCloud CI sync | Starting the poll job for the job id: "+jobId);
						(Reflect.on("com.me.apm.cmdb.cisync.SDPOD.SDPODCISyncHandler")).call("startPollJob",new Object[]{jobId});
					} catch(Exception e){
						e.printStackTrace();
						AMLog.logCiSync("AMServerFramework | SDPCloud CI sync | JobId file found in startup | But the following exception occurred: "+e.getMessage());
					} finally {
						if(bufferReader!=null) bufferReader.close();
					}
				}
				// Runs for the "SDPOD" product even when no job id file exists.
				CITypeHandler.checkAndUpdateTypeDetails(helpDeskProduct);
		}

            // This link works in one direction only. setDisplayName set to true forces
            // setMGDisplayName to true, but nothing here ever resets it to false.
            if(DBUtil.getGlobalConfigValueasBoolean("am.sdp.cmdb.ciname.setDisplayName")){
                AMLog.logCiSync("AMServerFramework | SDP | am.sdp.cmdb.ciname.setDisplayName is true so setting am.sdp.cmdb.ciname.setMGDisplayName as true too");
                DBUtil.insertOrUpdateGlobalConfigValue("am.sdp.cmdb.ciname.setMGDisplayName", "true");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
	try
	{
	// A missing value, "null", a single space or "false" all throw NullPointerException on
	// purpose, so they reach the "Not Enabled" message. Only "true" starts recording. Any other
	// value does nothing.
	if(amprops.getProperty("am.logRunningState")==null||amprops.getProperty("am.logRunningState").equals("null")||amprops.getProperty("am.logRunningState").equals(" ")||amprops.getProperty("am.logRunningState").equalsIgnoreCase("false"))
	throw new NullPointerException();
	else if(amprops.getProperty("am.logRunningState").equalsIgnoreCase("true"))
	{
	System.out.println("Process Monitoring enabled");
	System.out.println("Recording Process  State starts here ");
	File file=new File(amprops.getProperty("am.logRunning.location")+File.separator+amprops.getProperty("am.logRunningState.file"));
	runningstaterecorder=new RunningStateRecorder(file);
	RunningStateRecorder.getInstance(file);
	runningstaterecorder.setfileFormat(amprops.getProperty("am.logRunning.format"));
	// The interval must parse as an int. A bad value falls into the silent catch below, and the
	// recorder is then never started.
	runningstaterecorder.setRecordInterval(Integer.parseInt(amprops.getProperty("am.logRunning.interval")));
	runningstaterecorder.start();
	}
	}
	catch(NullPointerException nu)
	{
	System.out.println("Process Monitoring Not Enabled");
	}
	catch(Exception en)
	{
	;
	}
    try
        {
           DataCollectionComponent.loadComponent();
        }
        catch(Exception es)
        {
            es.printStackTrace();
        }
        //Parameter for JVM resize check.
        try
        {
            // Written on every start, so each run begins with jvm_size_reconfigured set to
            // "false". A failure here is logged only at debug level.
            DBUtil.insertIntoGlobalConfig("jvm_size_reconfigured", "false");
        }
        catch(Exception e)
        {
            AMLog.debug("[Classname:AMServerFramework,Methodname:callMain(] :: Error while inserting parameter jvm_size_reconfigured in AM_GLOBALCONFIG.\nErrorMessage:" + e.getMessage());
        }
        //Auto_Restart boolean fetch
        String start_query="select value from AM_GLOBALCONFIG where name ='auto_restart'";
        // Defaults to "false" first, so a missing row or a failed query leaves auto restart off.
        Constants.setAuto_restart("false");
        ResultSet rs_start=null;
        try{
            rs_start=AMConnectionPool.executeQueryStmt(start_query);

            if(rs_start.next())
            {
                String auto_restart=rs_start.getString(1);
                Constants.setAuto_restart(auto_restart);
            }
        }
        catch(Exception e)
        {
        }
        finally{
            AMConnectionPool.closeResultSet(rs_start);
        }





		    ResultSet rs=null;
	    try{
		    // The default is 5. When the row is missing, it is inserted with '5'. A stored value
		    // that is not an integer throws, and the Constants value is then left unchanged.
		    String pollInt="5";
	            String selectQuery="select VALUE from AM_GLOBALCONFIG where NAME='EXTPROD.SYNC.POLLINTERVAL'";
		    rs=AMConnectionPool.executeQueryStmt(selectQuery);
		    if(rs.next()){
			    pollInt=rs.getString(1);
		    } else {
		        try {
                    String extPollQuery = "insert into AM_GLOBALCONFIG (NAME,VALUE) values('EXTPROD.SYNC.POLLINTERVAL','5')";
                    AMConnectionPool.executeUpdateStmt(extPollQuery);
                } catch (Exception e) {

                }
            }
		    Constants.setExtProdPollInt(Integer.parseInt(pollInt));
	    }
	    catch(Exception e){
		    e.printStackTrace();
	    }
	    finally{
		    AMConnectionPool.closeStatement(rs);
	    }
        ResultSet rs1 = null;
        try {
            // Fetching the top row is enough, since the only question is whether any integrated
            // product other than "ServiceNow" exists.
            String extProd_query = DBQueryUtil.getTopNValues("select PRODUCT_NAME from AM_INTEGRATEDPRODUCTS where PRODUCT_NAME != 'ServiceNow'", "1");
            rs1 = AMConnectionPool.executeQueryStmt(extProd_query);

            if (rs1.next()) {
                Constants.setExtDeviceConfigured(true);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            AMConnectionPool.closeStatement(rs1);
        }
	ResultSet rs2=null;
	    try{
		    // A missing 'firstvisit' row marks the very first start. The row is inserted as
		    // 'true', and the Windows chassis check below runs only in this case.
		    String firstVisit_query="select VALUE from AM_GLOBALCONFIG where NAME='firstvisit'";
		    rs2=AMConnectionPool.executeQueryStmt(firstVisit_query);

		    if(rs2.next())
		    {
			    Constants.isFirstVisit=Boolean.valueOf(rs2.getString(1));
		    }
		    else
		    {
			AMConnectionPool.executeUpdateStmt("insert into AM_GLOBALCONFIG values ('firstvisit','true')");
 			Constants.isFirstVisit=true;
      //On Windows, detect the chassis type and, if the script reports 1,
      //invoke the configured URL.
            try
            {
		if(AMAutomaticPortChanger.isWindows())
		{
                    String scriptdir= ".."+ File.separator +"working" + File.separator + "conf" + File.separator
		+ "application" + File.separator + "scripts"+ File.separator;
                    String wmiquery = "cscript " + scriptdir + "detectchassisTypes.vbs";

		    Process p = Runtime.getRuntime().exec(wmiquery);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String sysinfobuf="";
		    String sysinfoStr="";
		    StringBuffer sysinfobuf1 = new StringBuffer();

                        try {
                        while ((sysinfobuf=reader.readLine()) != null)
                        {
                            sysinfoStr=sysinfobuf;
                            sysinfobuf1.append(sysinfoStr + "\n");
                            AMLog.debug("chassistypes111 : "+sysinfoStr);
                        }
                        } finally {
                            reader.close();
                            p.destroy();
                        }

			if(sysinfoStr.equalsIgnoreCase("1"))
			{
                                URL url = new URL(FormatUtil.getString("am.amazonami.invokeurl.url.link"));
                                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                AMLog.debug("ppl : "+connection);
                                in.close();
                        }
		}

            }

            catch(Exception enn)
            {
                enn.printStackTrace();
            }
	    }
	    }
	    catch(Exception e)
	    {
		    e.printStackTrace();
	    }
	    finally{
		    AMConnectionPool.closeStatement(rs2);
	    }
        ResultSet rsV1=null;

		ResultSet rsV2=null;

		ResultSet rsV3=null;
		    try{
			    rsV1=AMConnectionPool.executeQueryStmt("select NAME,VALUE from AM_GLOBALCONFIG where NAME='globalv1trap' and VALUE='enable'" );

			    if(rsV1.next())
			    {
				    Constants.setGlobalV1Trap(rsV1.getString("VALUE"));
				    Constants.setGlobalTrapVersion("11");
			    }
	    }
		catch(Exception e)
		    {
			    e.printStackTrace();
		    }
		finally{
			    AMConnectionPool.closeStatement(rsV1);
		    }

		    try{
			    rsV2=AMConnectionPool.executeQueryStmt("select NAME,VALUE from AM_GLOBALCONFIG where NAME='globalv2trap' and VALUE='enable'" );

				if(rsV2.next())
				{
			    	Constants.setGlobalV2Trap(rsV2.getString("VALUE"));
			    	Constants.setGlobalTrapVersion("12");
				}
			    else
			    	Constants.setGlobalTrapVersion("11");
			    }
		catch(Exception e)
		    {
			    e.printStackTrace();
		    }
		finally{
			    AMConnectionPool.closeStatement(rsV2);
		    }

		    try{
			    rsV3=AMConnectionPool.executeQueryStmt("select NAME,VALUE from AM_GLOBALCONFIG where NAME='globalv3trap' and VALUE='enable'" );

				if(rsV3.next())
				{
			    	Constants.setGlobalV3Trap(rsV3.getString("VALUE"));
			    	Constants.setGlobalTrapVersion("13");
				}
			    }
		catch(Exception e)
		    {
			    e.printStackTrace();
		    }
		finally{
			    AMConnectionPool.closeStatement(rsV3);
		    }
        ResultSet pgsqlMonitoringStatus = null;
        try {
            // Left at its default when no row exists for PostgreSQL 'DATABASE DETAILS'.
            pgsqlMonitoringStatus = AMConnectionPool.executeQueryStmt("select status from AM_GLOBAL_DISABLECOLLECTION where MONITORTYPE='PostgreSQL' and COMPONENTNAME='DATABASE DETAILS'");
            if (pgsqlMonitoringStatus.next()) {
                Constants.pgsql_collect_dbdetails_interval = pgsqlMonitoringStatus.getString("status");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AMConnectionPool.closeStatement(pgsqlMonitoringStatus);
        }

		ResultSet rs_gmap=null;
	    try{
            rs_gmap = AMConnectionPool.executeQueryStmt("select value from AM_GLOBALCONFIG where name ='am.googlemap.key'");

            if (rs_gmap.next()) {
                String gkey = rs_gmap.getString(1);
                googleMapKey = gkey;
            }
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
		finally{
			AMConnectionPool.closeStatement(rs_gmap);
		}

        // The result is one of the five flags that decide initialized.
        boolean distributionQueries=insertDistributionQueries();
    	ApplnDataCollectionAPI dapi =(ApplnDataCollectionAPI) NmsUtil.getAPI("ApplnDataCollectionAPI");
    	// Startup blocks here with no timeout, polling every 200 ms until the data collection API
    	// is registered. An interrupt is ignored and polling continues.
    	while(dapi==null){
       		 try{
                  Thread.sleep(200);
                  dapi=(ApplnDataCollectionAPI) NmsUtil.getAPI("ApplnDataCollectionAPI");
       		 }catch(InterruptedException es){}
	        }
        boolean moRegistered=registerAMMOObserver();
        boolean dataCollectionXmlParsed=AMDataCollectionHandler.getInstance().parse(NmsUtil.AIM_ROOT+"/conf/AMDataCollection.xml");
        if(dataCollectionXmlParsed)
        {
            CustomDCHandler.start();
            MGMoPoller.start();
        }


        AMServicePackFixes spf=new AMServicePackFixes();
	    boolean isnull=false;
	    // If no dependency row exists for CHILDID 27 on MySQL, the RCA mapping is added. A null
	    // result set is swallowed and leaves isnull false, so no mapping is added.
	    String amquery=" select PARENTID  from AM_ATTRIBUTESDEPENDENCY where CHILDID = 27";
	    ResultSet rs3=null;
	    try{
	        rs3 =AMConnectionPool.executeQueryStmt(amquery);
	        if(rs3.next()){

	            rs3.getInt("PARENTID");

	            }
	            else
	                isnull=true;

	    }
	    catch(NullPointerException nl)
	    {
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	    finally{
	        AMConnectionPool.closeStatement(rs3);
	    }
	    if(isnull && DBQueryUtil.isMysql())
	    {
	        try{
	            spf.addMappingInRCAMapperTable();
		    isnull=false;
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
	    }

	    if(EnterpriseUtil.isManagedServer()){
            try{
                // A JVM property admin.dbserver.type takes precedence over the DB lookup.
                String adminServerDbType = System.getProperty("admin.dbserver.type");
                adminServerDbType = adminServerDbType != null ? adminServerDbType : DBQueryUtil.getAdminDBType();
                DBQueryUtil.setAdminServerDBType(adminServerDbType);
            }catch(Exception e){
                AMLog.info("Error in setting adminserver dbtype............");
                e.printStackTrace();
            }
        }



        // Another of the five flags that decide initialized. It also gates archiving table
        // creation and the CONFIGUREPOLL row further down.
        defaultValuesInserted = insertDefaultDataIntoDB();

        // Cache all server config values; later lookups go through getServerConfigValue.
       DBUtil.loadAllServerConfigsToCache();
       AMAutomaticPortChanger.updateserverConfigValues();
       try{
           AMAutomaticPortChanger.createLatestPortPropertiesFile();
       }catch(Exception e){
           e.printStackTrace();
       }
       AMAutomaticPortChanger.loadCommonProps();
       AMAutomaticPortChanger.callfirstPerformanceProps();
       //Migration of the retention values of raw data into the new method..
       try{
           int retValue = AMAutomaticPortChanger.rawDataRetentionTime;
           // -1 means unset. Only retention values from 5 to 720 inclusive are migrated, so 720
           // migrates and 721 does not.
           if(retValue != -1 && retValue >= 5 && retValue <= 720){
               AMAutomaticPortChanger.updateDatacleanupEntries();
           }
       }catch(Exception e){
           StartUtil.printStr("Exception in changing the retention values of the raw datatables.............");
           e.printStackTrace();
       }



        dynamicQueriesInserted = insertDynamicQueries();

        try
        {
            spf.alterLogrulestablesForspecificmonitor();
            spf.alterLogrulestablesFormatchevent();
            spf.addEventLogRegexDescription();
            spf.applyLogRulesforNewlysupportedtypes();
            spf.alterGlobalEventLogRules();

            // Table structure changes for EJBTX data and glance reports, applied once
            if(!DBUtil.hasGlobalConfigValue("IsAMAttribeTablesUpdated")){

                // The marker is written only after both updates return. An exception leaves it
                // absent, so both updates are tried again on the next start.
                if(!DBQueryUtil.isPgsql())
                    spf.updateAttribExtTableForEJBTxData();

                spf.updateAttribTablesForGlanceReport();
                DBUtil.insertIntoGlobalConfig("IsAMAttribeTablesUpdated", "true");
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        if(!ChildMOHandler.isHandlerInitialized()){
            ChildMOHandler.initialize();
        }
	try
	{
		boolean isSDPOD = DBUtil.getGlobalConfigValueasBoolean("isSdpOd");
		boolean isSDPV3 = DBUtil.getGlobalConfigValueasBoolean("useSDPV3");
		// Second resolution of cmdb.xml.path, which replaces the first. The order is: the
		// AMServer.properties value, then isMspDesk, then isSdpOd, then useSDPV3, then
		// ./conf/CMDB.xml. The isServiceNow flag read at the start overrides all of these.
		System.setProperty("cmdb.xml.path", amprops != null && amprops.getProperty("cmdb.xml.path") != null ? amprops.getProperty("cmdb.xml.path"):DBUtil.getGlobalConfigValueasBoolean("isMspDesk")?"./conf/CMDB_MspDesk.xml" : isSDPOD ? "./conf/CMDB_SDPOD.xml" : isSDPV3 ? "./conf/CMDB_SDPV3.xml" : "./conf/CMDB.xml");

        if (isServiceNow) {
            System.setProperty("cmdb.xml.path", "./conf/CMDB_ServiceNow.xml");
            ServiceNowIntegUtil.getInstance().setServiceNow(isServiceNow);
        }
        else if (isSDPOD) {
            SDPODIntegUtil.getInstance().setSdpOd(isSDPOD);
		}
		AMLog.debug("AMServerFramework - 2 - cmdb.xml.path:"+System.getProperty("cmdb.xml.path"));
		APMHelpDeskUtil.scheduleCISync();
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
        try {
        	Constants.setDeleteScriptRow(DBUtil.getServerConfigValue("am.script.deleterow"));
        }catch(Exception ex) {
        	ex.printStackTrace();
        }
        // Only on a fresh start with isIt360. POLLING_COUNT is forced to 3, through an update if
        // the row exists and an insert if it does not.
        if((Constants.isIt360) && NmsUtil.isFreshStart()) {
			ResultSet rsPerf = null;
			try {
				String selectQuery = "select VALUE from AM_GLOBALCONFIG where NAME='POLLING_COUNT'";
				rsPerf = AMConnectionPool.executeQueryStmt(selectQuery);
				if (rsPerf.next()) {
					String extPollQuery = "UPDATE AM_GLOBALCONFIG SET VALUE='3' WHERE NAME='POLLING_COUNT'";
					AMConnectionPool.executeUpdateStmt(extPollQuery);
				} else {
					try {
						String extPollQuery = "insert into AM_GLOBALCONFIG (NAME,VALUE) values('POLLING_COUNT','3')";
						AMConnectionPool.executeUpdateStmt(extPollQuery);
					} catch (Exception e) {

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				AMConnectionPool.closeStatement(rsPerf);
			}
		}
		String addHostAlso_query="select value from AM_GLOBALCONFIG where name ='DiscoverHostAlso'";
		// Enabled by default. Only the exact value "false" disables it. A null value throws inside
		// the try and leaves the default in place.
		Constants.isAddHostAlsoEnabled=true;
		ResultSet rs4=null;
		try{
			rs4=AMConnectionPool.executeQueryStmt(addHostAlso_query);

			if(rs4.next())
			{
				String value=rs4.getString(1);
				if(value.equals("false"))
					Constants.isAddHostAlsoEnabled=false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			AMConnectionPool.closeStatement(rs4);
		}
		AMManagedObjectDao dao=AMManagedObjectDao.getAMManagedObjectDao();
		System.out.println("the dao:"+dao);
		try{
            // All three categories share one try, so a failure on one skips the ones after it.
            inserNewCategory("Virtual Servers","VIR","Virtual Servers","Group of Virtual Servers","virtualmonitorsresourceid");
            inserNewCategory("Cloud Apps","CLD","Cloud Apps","Group of Cloud Apps","cloudappsresourceid");
            inserNewCategory("Converged Infrastructure","CIF","Converged Infrastructure","Group of Converged Infrastructure","convergedmonitorsresourceid");
        }catch(Exception en){en.printStackTrace();}
        Constants.queries_inserted=true;
	if(Constants.sqlManager){
		DBUtil.loadQueryMOnitorAttributes();
		DBUtil.loadWindowsAttributes();
	}
        DBUtil.loadtype1Attributes();
	DBUtil.loadtype3Attributes();
	DBUtil.loadtype4Attributes(); //loading type4Attribute ids
	DBUtil.loadDisableDBIds();
	DBUtil.loadDisableJobIds();
		// Configuration details are not loaded on an admin server.
		if(!EnterpriseUtil.isAdminServer)
        DBUtil.loadConfigurationDetails();
	Constants.genAS400Status();
	fix.addDependancyForAS400();
	fix.alterAS400Disk();
		DBUtil.getUserIdForUserName();
		DBUtil.cacheOrderedTabIdList();
		DifferentialPollingUtil.cacheDCComponents();
        waitTillMonAdder();
		DBUtil.loadresourceTypeList();
                fix.insertMissedHealthAttributesDependency();
        AMServicePackFixes13 fix13 = new AMServicePackFixes13();
        AMServicePackFixes14 fixes14 = new AMServicePackFixes14();
        fix13.updateAzureServices();
        fix13.updateAwsAccountTypeColumn();
        fix13.updateRDSInstanceIdentifierColumn();
        fix13.updateBiztalkVersion();
        OptimizeDataCollectionUtil.updateDisableCollectionSet();
        OptimizeDataCollectionUtil.updateEnableCollectionMap();
        AMServicePackFixes15 fixes15 = new AMServicePackFixes15();
	fixes15.checkAndAddDefaultTomcat();
        fixes15.updateDBTool_SHOWKEYINUI_AM_SERVERCONFIG();
        fixes15.enableFileAccessProtection();
        fixes15.defaultPollingForMsSQL();
        try {
            // Runs once. The flag is set only after disableThresholdForAttributes returns.
            if (!DBUtil.getGlobalConfigValueasBoolean("disable.threshold.for.config.attributes")) {
                fix.disableThresholdForAttributes();
                DBUtil.insertIntoGlobalConfig("disable.threshold.for.config.attributes", "true");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Jboss migration for existing entries
        try
        {
            // The method is called on every start while JBOSSMIGRATION stays false.
            if(!DBUtil.getGlobalConfigValueasBoolean("JBOSSMIGRATION"))
            {
            	fix.populateJbossArgs();
            }
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
            AMLog.debug("JBOSS Migration : Excpetion during JBOSS migration at populate args");
        }
        //Port Monitor migration for existing entries
        try
        {
            // Skipped for sqlManager builds, and otherwise repeated while PORTMONITORMIGRATION
            // stays false.
            if(!DBUtil.getGlobalConfigValueasBoolean("PORTMONITORMIGRATION") && !Constants.sqlManager)
            {
            	fix.populatePortMonitorArgs();
            }
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }

        //Tomcat Migration for existing Entries
        try{
            if(!DBUtil.getGlobalConfigValueasBoolean("TOMCATMIGRATION"))
            {
            	fix.populateTomcatMonitorArgs(reportsEnabledIds, rulesMapperIds);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            AMLog.debug("TOMCAT Migration : Excpetion while initiating migration due to " + ee.getMessage());
        }

        if(DBQueryUtil.isMysql()) {
            fix.migrateWebServerGrouping();
            fix.addThresholdForDiskMB();
        }

        UrlCheck.urlEnabledAndNameCheck();
        if(EnterpriseUtil.isAdminServer()){
            ResultSet rs5=null;
            try
            {
                // One-time role correction on the admin server. The steps run in this order:
                // remove admin's ADMIN group row, drop the systemadmin_enterprise password row,
                // then rename its group rows to admin. The marker is inserted last, so a failure
                // midway repeats the whole sequence on the next start.
                rs5=AMConnectionPool.executeQueryStmt("select VALUE from AM_GLOBALCONFIG where NAME='adminuser.rolecorrected'");
                if(!rs5.next())
                {    

                    AMConnectionPool.executeUpdateStmt("delete from AM_UserGroupTable where USERNAME='admin' and GROUPNAME='ADMIN'");
                    AMConnectionPool.executeUpdateStmt("delete from AM_UserPasswordTable where USERNAME='systemadmin_enterprise'");
                    AMConnectionPool.executeUpdateStmt("update AM_UserGroupTable set USERNAME='admin' where USERNAME='systemadmin_enterprise'");
                    AMConnectionPool.executeUpdateStmt("insert into AM_GLOBALCONFIG values ('adminuser.rolecorrected','true')");
                }
            }
	    catch(Exception e){
		    AMLog.fatal("Error in deleting admin user details for Admin server .",e);
	    }
	    finally{
		    AMConnectionPool.closeStatement(rs5);
	    }
	}

        // Only a NORM server with the DEMO property set to exactly "false" removes the enterprise
        // admin account. Without DEMO set, the account is kept. Errors are ignored.
        if(EnterpriseUtil.getServerType().equals("NORM") && (System.getProperty("DEMO")!=null) && System.getProperty("DEMO").equals("false"))
        {
            try
            {
                AMConnectionPool.executeUpdateStmt("delete from AM_UserGroupTable where USERNAME='systemadmin_enterprise' and GROUPNAME='ENTERPRISEADMIN'");
                AMConnectionPool.executeUpdateStmt("delete from AM_UserPasswordTable where USERNAME='systemadmin_enterprise'");
            }
            catch(Exception es)
            {
                ;
            }
        }
        if(EnterpriseUtil.isManagedServer()){
        PreparedStatement ps = null;
        ResultSet rs_temp = null;
        ResultSet rs_pass = null;
            try
            {
                // On a managed server, systemadmin_enterprise is added to ENTERPRISEADMIN. Its
                // password row copies admin's stored PASSWORD value. Both happen only when the
                // group row was missing, and the password only when an admin row exists.
                String query="select * from AM_UserGroupTable where USERNAME='systemadmin_enterprise' and GROUPNAME='ENTERPRISEADMIN'";
                rs_temp =AMConnectionPool.executeQueryStmt(query);
                if(!rs_temp.next()){
                    AMConnectionPool.executeUpdateStmt("insert into AM_UserGroupTable values('systemadmin_enterprise','ENTERPRISEADMIN')");
                    String passQuery="select PASSWORD as PASSWD from AM_UserPasswordTable where USERNAME='admin'";
                    rs_pass=AMConnectionPool.executeQueryStmt(passQuery);
                    if(rs_pass.next())
                    {
                        ps= AMConnectionPool.getPreparedStatement("insert into AM_UserPasswordTable (USERNAME,PASSWORD) values (?,?)");
                        ps.setString(1,"systemadmin_enterprise");
                        ps.setString(2,rs_pass.getString("PASSWD"));
                        ps.executeUpdate();

                    }

                }
            }
	    catch(Exception e){
		    e.printStackTrace();
	    }
	    finally{
		    AMConnectionPool.closeResultSet(rs_temp);
		    AMConnectionPool.closeResultSetandPrepStmt(rs_pass,ps);
	    }


        }
        ResultSet rs_temp=null;
        try
        {
            // Stays -1 when no monitor of TYPE 'MS' exists.
            rs_temp=AMConnectionPool.executeQueryStmt("select RESOURCEID from AM_ManagedObject where TYPE='MS'");
            if(rs_temp.next())
            {
                mailserverresourceid=Integer.parseInt(rs_temp.getString(1));
            }
	    AMConnectionPool.closeStatement(rs_temp);
	    // The inner select returns one row only when count(*) is 0, so each mapping is inserted at
	    // most once and these inserts can run on every start.
	    AMConnectionPool.executeUpdateStmt("insert into AM_RCARULESMAPPER (RESOURCEID,ATTRIBUTE,ANYCONDITIONVALUE) (select "+mailserverresourceid+",7070,1 from AM_RCARULESMAPPER where RESOURCEID="+mailserverresourceid+" and ATTRIBUTE=7070 having count(*)=0)");
            AMConnectionPool.executeUpdateStmt("insert into AM_RCARULESMAPPER (RESOURCEID,ATTRIBUTE,ANYCONDITIONVALUE) (select "+mailserverresourceid+",7071,1 from AM_RCARULESMAPPER where RESOURCEID="+mailserverresourceid+" and ATTRIBUTE=7071 having count(*)=0)");
        }
        catch(Exception e)
        {
            ;
        }

        if(DBQueryUtil.isMysql())
            fix.migrateMailAndExchangeServerGrouping();

        rs_temp=null;
        try
        {
            // Both the field and Constants get the id. Both stay -1 when the row is missing.
            rs_temp=AMConnectionPool.executeQueryStmt("select value from AM_GLOBALCONFIG where name='scriptmonitorsresourceid'");
            if(rs_temp.next())
            {
            	scriptmonitorsresourceid =Integer.parseInt(rs_temp.getString(1));
            	Constants.setScriptMonitorId(scriptmonitorsresourceid);
            }
	    AMConnectionPool.closeStatement(rs_temp);	
	    // If several rows share a type, the last row read sets the id.
	    rs_temp=AMConnectionPool.executeQueryStmt("select TYPE,RESOURCEID from AM_ManagedObject where TYPE in ('ERP','MOM')");
	    while(rs_temp.next())
	    {
	       String type=rs_temp.getString(1);
	       if(type.equals("ERP"))
	       {
		   erpresourceid=Integer.parseInt(rs_temp.getString(2));
		   Constants.setERPMonitorId(erpresourceid);
		   
	       }
	       else if(type.equals("MOM"))
	       {
		   momresourceid=Integer.parseInt(rs_temp.getString(2));
		   Constants.setMOMMonitorId(momresourceid);
	       }
	    }
		AMConnectionPool.closeStatement(rs_temp);
	    if(DBQueryUtil.isMysql())
	    {
    	    	fix.migrateWeblogicIntegrationtoMiddleware();
    	    	fix.addDependentAttributesForES2007();
	    }
	    // Runs when as400.monitoredjobs.added is not true, or when allowAS400 is missing.
	    if(!DBUtil.getGlobalConfigValueasBoolean("as400.monitoredjobs.added") || !DBUtil.hasGlobalConfigValue("allowAS400")){
	    	fix.alterAS400JobMonitoring();
	    }
	    AMConnectionPool.executeUpdateStmt("insert into AM_RCARULESMAPPER (RESOURCEID,ATTRIBUTE,ANYCONDITIONVALUE) (select "+erpresourceid+",3700,1 from AM_RCARULESMAPPER where RESOURCEID="+erpresourceid+" and ATTRIBUTE=3700 having count(*)=0)");
	    AMConnectionPool.executeUpdateStmt("insert into AM_RCARULESMAPPER (RESOURCEID,ATTRIBUTE,ANYCONDITIONVALUE) (select "+erpresourceid+",3701,1 from AM_RCARULESMAPPER where RESOURCEID="+erpresourceid+" and ATTRIBUTE=3701 having count(*)=0)");
	    AMConnectionPool.executeUpdateStmt("insert into AM_RCARULESMAPPER (RESOURCEID,ATTRIBUTE,ANYCONDITIONVALUE) (select "+momresourceid+",7052,1 from AM_RCARULESMAPPER where RESOURCEID="+momresourceid+" and ATTRIBUTE=7052 having count(*)=0)");
	    AMConnectionPool.executeUpdateStmt("insert into AM_RCARULESMAPPER (RESOURCEID,ATTRIBUTE,ANYCONDITIONVALUE) (select "+momresourceid+",7053,1 from AM_RCARULESMAPPER where RESOURCEID="+momresourceid+" and ATTRIBUTE=7053 having count(*)=0)");
	}
        catch(Exception e)
        {
            AMLog.fatal("Error in AM_RCARULESMAPPER duplicate entry error that can be ignored.",e);
	    }





            AMAvailabilityEventListener.load_attributes();


            try{
            AMScheduleReports art=new AMScheduleReports();
            art.start();
          }
            catch(Exception ent){
            ent.printStackTrace();
            }
            try {
            	fix13.updateEventLogRulesAlertSeverity();
                fix13.updateEventLogRulesEventType();
            } catch (Exception e) {
            	e.printStackTrace();
            	AMLog.debug("Exception occurred while updating ALERTSEVERITY IN AM_GLOBALEVENTLOGRULES table: "+e.getMessage());
            }
            fixes14.predefinedDefaultThresholdsForMySQLGroupReplAttrs();
            fixes14.predefinedDefaultThresholdsForMySQLReplAttrs();
            
        AMAvailabilityEventListener.load_attributes();


		AMAttributesCache.initialize();

		AnomalyAPIImpl.getInstance().cacheAnomalyData();
		HADataCollector.getHADataCollector();

		// All five must be true. Any false flag triggers a shutdown request, and the rest of
		// callMain still runs after that request.
		initialized= moRegistered && dataCollectionXmlParsed && defaultValuesInserted && dynamicQueriesInserted && distributionQueries ;
        System.out.println(" AMSERVERFRAMEWORK moRegistered "+moRegistered+" dataCollectionXmlParsed "+dataCollectionXmlParsed+" defaultValuesInserted "+defaultValuesInserted +" distributionQueries"+distributionQueries+ " dynamicQueriesInserted "+dynamicQueriesInserted);
        if(!initialized){
            try{
                ShutDownAPIImpl.getInstance().shutDownNMSServer(true);
            }catch(Exception e){
                e.printStackTrace();

            }
        }
        try{
                SNMPUtil.loadAllMibs();
            }catch(Exception en){en.printStackTrace();
        }
        try
        {
            trapReceiver();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        try {
        	DataCollectionControllerUtil.updateMaintenanceTable();
        	DataCollectionControllerUtil.updateAvailabilityStatusUnderMaintenance();
        	DataCollectionControllerUtil.updateHealthUnderMaintenance();
        } catch(Exception e) {
        	e.printStackTrace();
        }

        // Taken after the core initialization, so it marks when the framework finished startup,
        // not when the JVM started.
        serverStartupTime=System.currentTimeMillis();
		AMDiagnoseUtil.setServerStartTime(serverStartupTime);
        if(Constants.isMinimizedversion() && !Constants.sqlManager)
        {
            try
            {

                // Only for minimized builds other than sqlManager. The default monitors view is
                // forced to the icons view on every start.
                String update_query = "update AM_GLOBALCONFIG set VALUE='showIconsView' where NAME like 'defaultmonitorsview'";
                AMConnectionPool.executeUpdateStmt(update_query);
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
            }
        }
	try{
	   // isInsertQueriesInserted becomes true only when default values were inserted and archiving
	   // table creation, plus the MySQL migration check, returned without an exception.
	   if(defaultValuesInserted)
	   {
            createArchivingTables();
            archiver = ArchiverUtil.scheduleHourlyArchiving(new AMDataArchiverImpl());
            SelfDiagnosticUtil.scheduleDiagnostics();
	    if(DBQueryUtil.isMysql())
	    	fix.validateMigration();
            DBUtil.isInsertQueriesInserted = true;
	   }	
	}
					catch(Exception ex)
					{
						ex.printStackTrace();
						
					}
		try{
            if(DBQueryUtil.isPgsql()){
            	AMPgsqlDumpUtil.getInstance().scheduleMigration();
            }
        }
	catch(Exception ex)
	{
						ex.printStackTrace();
	}
            try {
                AMLog.debug("#### Key ::: Cacheing encode Key");
                // ENCODEKEY must be cached first, because every other key below is read with it.
                // An admin server fills the sync key cache, a managed server reads its own sync
                // key, and any other server type sets no sync key.
                Constants.ENCODEKEY = getValueForReport("REPLACE_WITH_REPORT_KEY", "RESOURCES");
                Constants.setFileKey(getValueForReport(Constants.ENCODEKEY, "FILE"));
                Constants.setFileIV(getValueForReport(Constants.ENCODEKEY, "FILEIV"));
                AMLog.info("CONSTANTS ENCODE KEY AMSERVERFRAMEWORK cached");
                Constants.RY = getValueForReport(Constants.ENCODEKEY, "REPORTS");
                Constants.RPWD = getValueForReport(Constants.ENCODEKEY, "AGENTREPORT");
                if (EnterpriseUtil.isAdminServer()) {
                    EnterpriseUtil.populateSyncKeyCache();
                } else if (EnterpriseUtil.isManagedServer()) {
                    Constants.setSyncKey(getValueForReport(Constants.ENCODEKEY, "SYNC"));
                }
                Constants.setInsightKey(getValueForReport(Constants.ENCODEKEY, "APMINSIGHT"));
                Constants.setEUMAPIKey(getValueForReport(Constants.ENCODEKEY, "EUM"));
                Constants.setRUMAPIKey(getValueForReport(Constants.ENCODEKEY, "RUM"));
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        try{
            if (defaultValuesInserted) {
                ResultSet rs6 = null;
                try {
                    // Inserted once, when the CONFIGUREPOLL row is missing. The value "1" is AES
                    // encrypted with ENCODEKEY, so this step must follow the key caching above. On
                    // servers not using PostgreSQL, the password key is updated first.
                    rs6 = AMConnectionPool.executeQueryStmt("SELECT VALUESTRING FROM DBPOLL WHERE KEYSTRING='CONFIGUREPOLL'");
                    if (!rs6.next()) {
                        if (!DBQueryUtil.isPgsql()) DBUtil.updatePwdKey();
                        String configureValue = "1";
                        AMConnectionPool.executeUpdateStmt("insert into DBPOLL values ('CONFIGUREPOLL'," + DBQueryUtil.AES_ENCRYPT("'" + configureValue + "'", "'" + Constants.ENCODEKEY + "'") + ")");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    AMConnectionPool.closeStatement(rs6);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
			try{
				SNMPUtil.loadAllMibs();
			}catch(Exception en){en.printStackTrace();
            }
			// NmsUtil.snmpapi is set even if start or JDBC initialization threw.
			SnmpAPI snmpAPI= new SnmpAPI();
			try {
				snmpAPI.start();
				snmpAPI.initJdbcParams(NmsUtil.relapi.driverName,NmsUtil.relapi.url,NmsUtil.relapi.userName, NmsUtil.relapi.password);
			} catch (Exception e) {
				e.printStackTrace();
			}
			NmsUtil.snmpapi=snmpAPI;

        try {
        	loadServiceDiscoverySettings();
        }catch(Exception exc) {
        	exc.printStackTrace();
        }
        try {
        	Constants.callAfterMysqlStartUp();
        } catch(Exception e) {
        	e.printStackTrace();
        }
		try {
			FreeEditionDetails.getFreeEditionDetails().callAfterMysqlStartUp();
		} catch(Exception ex){
			ex.printStackTrace();
		}

        try {
            SDPIntegConfig.getInstance().init();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        fixes14.updateWeblogicHeapSizeAttributeDispName();
		try {
			ReportUtil.loadAllAttributeDetails();
		}catch(Exception exc1){exc1.printStackTrace();}

        try{
            // Not run on an admin server.
            if(!EnterpriseUtil.isAdminServer()){
                DBUtil.insertLocalAgentinDB();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        checkForOlderMysqlVersions();

        try {
            checkForAPIKey();
        } catch(Exception exc) {
            exc.printStackTrace();
        }


        AMDataCleanupUtil amdc = new AMDataCleanupUtil();

        try {
      	  // The data cleanup check runs only when am.datacleanup.process.check is true.
      	  if(DBUtil.getGlobalConfigValueasBoolean("am.datacleanup.process.check")) {
            	amdc.checkDataCleanUp();
            } 	
        }catch(Exception exc2) { 
      	  exc2.printStackTrace();
        }

        if(!Constants.sqlManager){
        	initAPMInsight();
        }

        ADAuthenticationUtil.checkLdapConfigFile();
        AMServicePackFixes11 fixes11 = new AMServicePackFixes11();
        fixes11.handleWindowsClusterEntries();
        fixes11.insertDefaultADReplicationStatusThresholds();
        fixes11.insertPreDefinedThresholdForLyncServer();
        fixes11.migrationSupportForNewAttrbTrapReceived();
        AMServicePackFixes12 fixes12 = new AMServicePackFixes12();
        // An admin server deletes the default enterprise thresholds. Every other server type
        // inserts the predefined SAPHANA thresholds instead.
        if (EnterpriseUtil.isAdminServer()) {
                fixes12.deleteDefaultEEAdminThresholds();
        } else {
            	fixes12.insertPredefinedThresholdForSAPHANA();
    }

        try {
        fix13.addColumnsToEventLogsRulesTable();

        } catch (Exception e) {
        	e.printStackTrace();
            AMLog.debug("Exception occurred while updating AM_GLOBALEVENTLOGRULES table: "+e.getMessage());
        }

        fix13.deleteOracleDbMonitorOnlyFailedJobs();
        fix13.addCINameColumnToAmCmdbCiTable();
        fix13.updatePredefinedDefaultThresholdsForMsSQLJobsAndReplStatusAttr();
        fixes14.updateIconForServers();
        fixes14.predefinedThresholdsForMsSQLAlwaysOnAvailabiltyReplicasAndDbsAttr();
        fixes14.createOrUpdateMSSQLBackupMo();
        fixes14.updateParentChildMapperForAlwaysOn();
        fixes14.updateMsSqlExistingKeysInOptimizeDC();
        fixes14.updateMQTimezone();
        Constants.genSQLMirrorProps();
        fixes15.migrateSQLMonitorDriverTypeToConfigTable();
        AMResourceConfigUtil.loadAMResourceConfigExtDetails();

        // When SSO is on for a managed server, or concurrent update is off, only a managed server
        // runs initialize(false). In every other case initialize() runs. For example, an admin
        // server with concurrent update off runs neither.
        if((AMAutomaticPortChanger.isSsoEnabled() && EnterpriseUtil.isManagedServer) || !Constants.doConcurrentUserResourceUpdate)
        {
            if(EnterpriseUtil.isManagedServer)
            {
                try {
                    new AMUserResourcesUpdater().initialize(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            try {
                new AMUserResourcesUpdater().initialize();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(!EnterpriseUtil.isAdminServer){
            PreparedStatement ps = null;
            try{
        		// Scans still open, with ENDTIME = -1, get a waiting message when rediscovery is
        		// enabled. When it is disabled, they get a failed message and an end time of now.
        		// Both paths start the "addmdiscovery" scheduler before the rediscovery thread.
        		if(DBUtil.getGlobalConfigValueasBoolean("enableRediscoveryOnStartup")){
        			AMLog.debug("AMServerFramework: Rediscovery Enabled.Invoke rediscovery for failed discovery.");
        			Scheduler addmdiscoveryScheduler = Scheduler.createScheduler("addmdiscovery");
  	 			    addmdiscoveryScheduler.start();
                    //Update the Scansummary in DB Table
                    ps = AMConnectionPool.getPreparedStatement("update  DISCOVERYSCANDETAILS SET SCANSUMMARY = ? where ENDTIME = -1");
                    ps.setString(1, FormatUtil.getString("am.webclient.discovery.scansummary.wait.msg"));
                    ps.execute();
                    RediscoveryThread rediscovery = new RediscoveryThread(true);
                    rediscovery.start();
                }
                else{
                    AMLog.debug("AMServerFramework: Rediscovery Disabled. Invoke rediscovery for failed discovery.");
                    Scheduler addmdiscoveryScheduler = Scheduler.createScheduler("addmdiscovery");
     				addmdiscoveryScheduler.start();
                    // Update the Scansummary in DB Table
                    ps = AMConnectionPool.getPreparedStatement("update  DISCOVERYSCANDETAILS SET SCANSUMMARY = ?,ENDTIME = ? where ENDTIME = -1");
                    ps.setString(1,FormatUtil.getString("am.discovery.failed.update"));
                    ps.setLong(2, System.currentTimeMillis());
                    ps.execute();
                    RediscoveryThread rediscovery  = new RediscoveryThread(false);
                    rediscovery.start();
                }
            }catch(Exception ent){
                AMLog.debug("Exception occured in AMServerFramework during Rediscovery startup");
                ent.printStackTrace();
            }finally{
                AMConnectionPool.closePreparedStatement(ps);
            }
        }

        /**
         * AUDIT TABLE CREATION THREAD HANDLER
         */
        try
        {
            AMLog.debug("##AUDIT Table Creation Handler ..");
            AuditTableHandler audit = new AuditTableHandler();
            audit.start();
            AMLog.debug("##AUDIT AMServerFramework-AuditTableHandler thread Started..");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        /**
         * AUDIT TABLE CLEANUP SCHEDULER
         */
        try
        {
            AMLog.debug("##AUDIT Table Cleanup..");
            AuditTableCleanUp audit = new AuditTableCleanUp();
            audit.start();
            AMLog.debug("##AUDIT AMServerFramework-AuditTableCleanup thread Started..");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        Scheduler addOnsNotificationScheduler = Scheduler.createScheduler("AddOnsNotification");
        addOnsNotificationScheduler.start();

        try {
            // Single-thread scheduler whose task is due immediately. The WPA and RUM schedulers
            // below follow the same pattern.
            Scheduler inProdAdSchedular = Scheduler.createScheduler("APM_InProductAnnouncements", 1);
            inProdAdSchedular.start();
            inProdAdSchedular.scheduleTask(new InProdAdNotificationTask(), System.currentTimeMillis());
        } catch(Exception ex) {
            ex.printStackTrace();
            AMLog.debug("AMServerFramework :: callMain() :: Error creating scheduler for Reading In-product announcements from Creator: "+ex.getMessage());
        }

        try {
            Scheduler wpaScheduler = Scheduler.createScheduler("WPA_DataCleanUp",1);
            wpaScheduler.start();
            wpaScheduler.scheduleTask(new WPADataCleanUp(), System.currentTimeMillis());
        }
        catch(Exception ex)
        {
            AMLog.debug("AMServerFramework :: callMain() :: Failed to create schedular for WPA data cleanup | Message : "+ex.getMessage());
            ex.printStackTrace();
        }
        
        // Runs before the quota resetter is scheduled, which happens right after it.
        RUMUtil.updateCountAndResetTime();
        try {
            Scheduler rumScheduler = Scheduler.createScheduler("RUM_PageViewsUsedQuotaResetter", 1);
            rumScheduler.start();
            rumScheduler.scheduleTask(new RUMPageViewsQuotaResetter(), System.currentTimeMillis());
        }
        catch(Exception ex){
            AMLog.debug("AMServerFramework :: callMain() :: Failed to create schedular for clearing page views used quota :: Message :: "+ex.getMessage());
            ex.printStackTrace();
        }
        // An admin server only registers for RUM licensing. Every other server starts the RUM
        // agent thread.
        if(EnterpriseUtil.isAdminServer()){
        	RUMUtil.checkAndRegisterMASForRUMLicensing();
        } else {
            Scheduler rumScheduler = Scheduler.createScheduler("RUM_AgentThread", 1);
            rumScheduler.start();
            rumScheduler.scheduleTask(new RUMAgentThread(), System.currentTimeMillis());
        }
        if(AMAutomaticPortChanger.isWindows())
        {
           updateDIDInfo();
        }
        fix13.handleCustomFieldsPIIMigration();
	try
	{
	   PIITypeConfiguration.init();
	}
	catch(Exception e)
	{
	   e.printStackTrace();
	}
	// Runs only for plugin builds while am.plugin.authtoken.encrypted is not true, and only when
	// an EAR key can be obtained.
	if(PluginUtil.isPlugin() && !DBUtil.getGlobalConfigValueasBoolean("am.plugin.authtoken.encrypted")){
			String earKeyObtained = getAuthtokenEARKey();
			if(earKeyObtained != null){
				generateOrUpdatePluginAuthToken(earKeyObtained);
			}else{
				AMLog.debug("AMServerFramework | Unable to obtain EARKey");
			}
        }
        try{
			new PluginUtil().firstTimeSync();
		}catch (Exception e){
			e.printStackTrace();
		}
        if (DBUtil.hasGlobalConfigValue("isOPMAddedInAdmin")) {
            Constants.setOPMAddedInAdminCache(true);
        }

		if (AlarmsOneUtil.addAlarmsOneInfoToMap()) {
        	AlarmsOneHandler.startAlarmsOneAlertTransmitterThread();
		}

        try {
        	// The thread name carries the start timestamp, so repeated starts get distinct names.
        	Thread msgFrameworkXMLParser = new Thread(new AMMessageFramework(), "MessageFramework-"+new Timestamp(System.currentTimeMillis()));
        	msgFrameworkXMLParser.start();
        } catch(Exception ex) {
        	ex.printStackTrace();
        	AMLog.debug("AMServerFramework :: callMain() :: Error running Message Framework thread: "+ex.getMessage());
        }        
        if(DBUtil.hasGlobalConfigValue("setSSHIdleConnectionTimeout")){
                AMLog.debug("AMSERVERFRAMEWORK : setSSHIdleConnectionTimeout :" + DBUtil.getGlobalConfigValue("setSSHIdleConnectionTimeout"));
                // Copied to a system property only when the global config row exists.
                System.setProperty("setSSHIdleConnectionTimeout", DBUtil.getGlobalConfigValue("setSSHIdleConnectionTimeout"));
        }
        try {
            // Runs once. A ping command that differs from the default is appended to the whitelist
            // file as entry 2, and the flag is then stored as "True" either way.
            if(!DBUtil.getGlobalConfigValueasBoolean("am.ping.command.whitelist.file.created")){
                String defaultCommand = "/bin/ping -c 1 -w 1";
                String pingCommand = DBUtil.getServerConfigValue("am.pingtest.command");
                if(!defaultCommand.equals(pingCommand)){
                    String commandToAppend = System.getProperty("line.separator") + "am.ping.whitelist.command.2=" + pingCommand;
                   String filePath = System.getProperty("webnms.rootdir") + File.separator + "conf" + File.separator + "AM_WhitelistedCommands.conf";
                   FileUtil.appendMessagesToFile(commandToAppend, filePath, false);

                }
                DBUtil.insertIntoGlobalConfig("am.ping.command.whitelist.file.created","True");
            }
        } catch(Exception e) {
            e.printStackTrace();

        }
        deleteExistingVMWareDatastores();
	autoFillServerRelatedTables();
	return;
    }
	


	
	    

	private void autoFillServerRelatedTables() {
		ServerRepairFatalErrors.fillMissingEntriesInServerTables ( RepairOperation.EXECUTED_ON_RESTART);	
		if(DBUtil.getServerConfigValueasBoolean("am.strayentry.cleanup.enabled"))	//No I18N
		{
			ServerRepairFatalErrors.removeStrayEntriesInServerAndPreConfTables ( RepairOperation.EXECUTED_ON_RESTART );
		}
	}

	private void deleteExistingVMWareDatastores() {
		String query = null;
		ResultSet rs = null;
		Vector resIds = new Vector();
		try {
			if(!(DBUtil.getGlobalConfigValueasBoolean("am.vmware.datastore.removal"))) {   //NO I18N
				query = "SELECT RESOURCEID FROM AM_ManagedObject WHERE TYPE LIKE '%DataStore Details_ROW'";		   //NO I18N
				rs = AMConnectionPool.executeQueryStmt(query);
				while (rs.next()) {
					resIds.add (rs.getString("RESOURCEID") );
				}
				DataCollectionControllerUtil.deleteMO("000", resIds, true);
				DBUtil.insertIntoGlobalConfig("am.vmware.datastore.removal", "true"); //NO I18N
			}
		} 	catch (Exception e) {
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSet(rs);
		}
	}

    private void updateDIDInfo() {
        try {
            if (DBUtil.hasGlobalConfigValue("did")) {
                System.setProperty("did", "did="
                        + DBUtil.getGlobalConfigValue("did"));
            }
            else {
                if (new File("DID.conf").exists()) {
                    Properties props = new Properties();
                    try (FileInputStream didIn = new FileInputStream("DID.conf")) { props.load(didIn); } //No I18N
                    if (props.containsKey("DID")
                            && !"".equals(props.getProperty("DID"))) {
                        System.setProperty("did", "did="
                                + props.getProperty("DID").trim()); //No I18N
                        DBUtil.insertOrUpdateGlobalConfigValue("did",
                                props.getProperty("DID").trim()); //No I18N

                    }
                }
            }
            AMLog.debug("DID : DID for this APM is "
                    + DBUtil.getGlobalConfigValue("did")); //No I18N
        }
        catch (Exception e) {
            AMLog.debug("DID : Error occurred while retrieving DID. Error : " //No I18N
                    + e.getMessage());
            e.printStackTrace();
        }
    }

    private static void waitTillMonAdder() {
    	int temp_count = 1;
        while ( (!MonitorsAdder.isCmdone()) && (temp_count != 360) ) {
            try {
            	Thread.sleep(500);
            } catch(Exception exc) {
                exc.printStackTrace();
            }
            temp_count++;
        }
    }
    
    private void checkForAPIKey() throws Exception{
    	String UserStr=""; //No I18N
    	ResultSet rs = null;
		try {
			rs =AMConnectionPool.executeQueryStmt("select USERNAME,"+ DBQueryUtil.decodeToString("APIKEY") +" as APIKEY from AM_UserPasswordTable");
			while(rs.next()) {
				UserStr = rs.getString("USERNAME"); //No I18N
				if (null == rs.getString("APIKEY")){ //No I18N
					DataCollectionDBUtil.insertAPIKey(UserStr);
				}
			 }
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			AMConnectionPool.closeStatement(rs);
		}
    }
    
    private void initAPMInsight(){
    	try{
    		Initializer.init();
    	}catch(RuntimeException ex){
    		throw ex;
    	}
    }
    
	public static Properties loadProperties(String filePath) {
		try {
			Properties props = new Properties();
			try (FileInputStream propsIn = new FileInputStream(new File(filePath))) { props.load(propsIn); }
			return props;
			
		} catch (Exception  exx) {
			System.out.println(" Unable to load properties file... " + filePath + ". File may be missing or corrupted");   //No I18N
		} 
		return null;
	}
    
    private void checkForOlderMysqlVersions (){
    	String dbserverType = System.getProperty("am.dbserver.type");
    	ResultSet rs = null;
    	try{
    		if (dbserverType != null && dbserverType.equalsIgnoreCase("mysql")) {
    			rs = AMConnectionPool.executeQueryStmt("select VERSION() as version");
    			if ( rs.next() ){
    				String version = rs.getString("version"); //No I18N
    				System.out.println("AMServerFramework: MySql version is " +version); //No I18N
    				if ( version.startsWith("4.")) { //No I18N
    					Constants.setMysqlOldVersion(true);
    				}
    			}
    		}
    	}catch (Exception ex ){
    		ex.printStackTrace();
    	} finally {
    		AMConnectionPool.closeStatement(rs);
    	}
    }
    
    private void loadServiceDiscoverySettings()
    {
    	Hashtable discoveryTable = new Hashtable();
    	String selectQuery = "select resourcetype,port from AM_SERVICE_DISCOVERY where enablediscovery=1"; //NO I18N
        ResultSet rs = null;
    	try
    	{
    		rs = AMConnectionPool.executeQueryStmt(selectQuery);
	    	while (rs.next())
	    	{
	    		String resourceType = rs.getString(1);
	    		String port = rs.getString(2);
	    		if (discoveryTable.containsKey(resourceType))
	    		{
	    			String multiport = (String)discoveryTable.get(resourceType);
	    			multiport = multiport+","+port;  //NO I18N
	    			discoveryTable.put(resourceType, multiport);
	    		}
	    		else
	    		{
	    			discoveryTable.put(resourceType, port);
	    		}
	    	}
    	}
    	catch(Exception exc)
    	{
    		exc.printStackTrace();
    	}
    	finally
    	{
    		AMConnectionPool.closeStatement(rs);
    	}
    	ApplnDiscovery.setDiscoveryTable(discoveryTable);

        String osName = System.getProperty ( "os.name" );

		if(osName.toLowerCase().indexOf("windows") != -1) {
		 System.out.println("******************************************Test Print for ITMS**********************************");
		 System.out.println("Starting Task - ModemConnectivity... "); //NO I18N
		 ModemConnectivityChecker connectcheck = new ModemConnectivityChecker(schedular);
         schedular.scheduleTask(connectcheck, System.currentTimeMillis() + modemCheckInterval);
		}

		if(System.getProperty("os.name").startsWith("Windows") || System.getProperty("os.name").startsWith("windows")){
		    startSMSServer();
		}
    }

    public void startSMSServer() {
       System.out.println("Inside the sms server *********************");
       try{
           // Get the values for jdbc
           String fileName = System.getProperty("user.dir") + File.separator +"conf"+ File.separator + "database_params.conf";
		   String CONFIG_FILE = System.getProperty("user.dir") + File.separator +"conf"+ File.separator + "SMSServer.conf";
           System.out.println("the fileName:"+fileName);
		   System.out.println("the CONFIG_FILE:"+CONFIG_FILE);
           DBParamsParser parser = DBParamsParser.getInstance(new File(fileName));
           if(parser == null) {
               System.out.println("DBParamsParser is null. SMS Server is not started.");
               return;
           }
           String url = parser.getURL();
           if(url == null) {
               url = "";
           }
           else if(url.indexOf("?autoReconnect") != -1) {
               url = url.substring(0,url.indexOf("?autoReconnect"));
           }
           String driverName = parser.getDriverName();
           if(driverName == null) {
               driverName = "";
           }
           String userName = parser.getUserName();
           if(userName == null) {
               userName = "";
           }
           String passWord = parser.getPassword();
           if(passWord == null) {
               passWord = "";
           }
           String encryptedPassword = passWord;           
           try {
               if(!"".equals(encryptedPassword))
               {
                   encryptedPassword = AMEncryption.encryptStringWithTempKey(passWord);
               }
           }
           catch(Exception e)
           {
        	   e.printStackTrace();
           }
           String databaseName = parser.getDatabaseName();
           if(databaseName == null) {	// No I18N
               databaseName = "";
           }
           Properties prp = new Properties();
           try (FileInputStream confIn = new FileInputStream(CONFIG_FILE)) { prp.load(confIn); }

               prp.put("database.type", databaseName);		//NO I18N
               prp.put("database.url", url);		//NO I18N
               prp.put("database.driver", driverName);		//NO I18N
               prp.put("database.username", userName);		//NO I18N
               prp.put("database.password", encryptedPassword); //NO I18N
			   
               try (FileOutputStream os = new FileOutputStream(CONFIG_FILE)) {
               prp.store(os,"SMSServer conf. Do not edit this file.");
               }
              
		   if(OEMUtil.getOEMString("product.name").equals("IT360"))
		   {
               String apmDir = System.getProperty("user.dir");     // No I18N
               String nwDir = apmDir+File.separator+".."+File.separator+".."+File.separator+"networks"+File.separator+"conf"+File.separator+"SMSServer.conf";     // No I18N
               File opmFile = new File(nwDir);
               if(opmFile.exists())
               {
                   it360smsModemconf(nwDir,prp);
               }
               else
               {
                   new File(nwDir).createNewFile();
                   it360smsModemconf(nwDir,prp);  
               }
		   }
           SMSServer app = SMSServer.getInstance();
           app.setPriority(Thread.MIN_PRIORITY);
           app.start(); // No I18N
       }catch ( Throwable ex ) {
           ex.printStackTrace();
           System.out.println("Unable to start SMS Server.");
       }
    }
	
	 public static void it360smsModemconf(String nwDir,Properties prp)
    {
      
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(nwDir);
            String apmDBUrl = prp.getProperty("database.url"); // No I18N
            int lastIndex = apmDBUrl.lastIndexOf("/");
            String opmDBUrl = apmDBUrl.substring(0,lastIndex+1).toString().concat("OpManagerDB");    // No I18N
            prp.put("database.url", opmDBUrl);  // No I18N
            prp.store(fos,"SMSServer conf. Do not edit this file.");	// No I18N
        } catch(FileNotFoundException fnfe){
            fnfe.printStackTrace();
            System.out.println("Unable to find file SMSServer.conf");
        } catch(IOException ioe){
            ioe.printStackTrace();
        } finally {
            if(fos != null){
                try{
                    fos.close();
                }catch(Exception ex){}
            }
        }
    }
	
	public void trapReceiver()
    {
		int port = 1620;
		try {
			if (System.getProperty("traplistener.port") != null && !System.getProperty("traplistener.port").equalsIgnoreCase("null")){
				port = Integer.parseInt(System.getProperty("traplistener.port"));
			}
		} 
		catch (Exception e) {				
				e.printStackTrace();
			}
		if(port == 0)
		{
			System.out.println("Trap Listener not started");
			return;
		}
        try
        {
           TrapReceiver listener = new TrapReceiver();
		   SnmpTrapReceiver trapreceiver = new SnmpTrapReceiver();
		   trapreceiver.setPort(port);
  		   trapreceiver.setTrapAuthEnable(false);
           trapreceiver.addTrapListener(listener);
		   System.out.println("Waiting to receive traps in port "+port);
		}
		catch(Exception e)
        {
           System.out.println("Error while trying to receive traps in port "+port); //No I18N
           e.printStackTrace();
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Registers the managed object data observer.
     */
    private boolean registerAMMOObserver()
    {
    	AMMODataObserver ammodisc = new AMMODataObserver();
    	return ammodisc.register();
    }
    
    /**
     * Creates the missing archive data tables and, on the admin server, the indexes used by the synch process.
     */
    private static void createArchivingTables() {
        ResultSet rs = null;
        ArrayList<String> archTablesList = new ArrayList<String>();
        try {
            String query = "SELECT DISTINCT AE.ARCHIVEDDATA_TABLENAME FROM AM_ATTRIBUTES_EXT AE LEFT JOIN INFORMATION_SCHEMA.TABLES IT ON lower(IT.TABLE_NAME) = lower(AE.ARCHIVEDDATA_TABLENAME) WHERE IT.TABLE_NAME is null AND (isarchiveing=1 OR REPORTS_ENABLED=1)";  //NO I18N
            rs = AMConnectionPool.executeQueryStmt(query);
            while (rs.next()) {
                archTablesList.add(rs.getString("ARCHIVEDDATA_TABLENAME"));
            }
        } catch (Exception ex) {
            AMLog.debug("AMServerFramework :: createArchivingTables() :: Exception occured while fetching the table list. Error Message: " + ex.getMessage()); //No I18N
            ex.printStackTrace();
        } finally {
            AMConnectionPool.closeResultSet(rs);
        }
        String tablename = null;
        for (int i = 0; i < archTablesList.size(); i++) {
            try {
                tablename = archTablesList.get(i);
                String query = "create table " + tablename + " (ARCHIVEDTIME BIGINT,RESID integer not null,DURATION integer not null,ATTRIBUTEID integer not null,MINVALUE BIGINT,MAXVALUE BIGINT,TOTAL BIGINT,TOTALCOUNT BIGINT,FIFTHMINUTE BIGINT DEFAULT -1,TENTHMINUTE BIGINT DEFAULT -1,FIFTEENTHMINUTE BIGINT DEFAULT -1,TWENTYTHMINUTE BIGINT DEFAULT -1,TWENTYFIFTHMINUTE BIGINT DEFAULT -1,THIRTYTHMINUTE BIGINT DEFAULT -1,THIRTYFIFTHMINUTE BIGINT DEFAULT -1,FORTYTHMINUTE BIGINT DEFAULT -1,FORTYFIFTHMINUTE BIGINT DEFAULT -1,FIFTYTHMINUTE BIGINT DEFAULT -1,FIFTYFIFTHMINUTE BIGINT DEFAULT -1,SIXTYTHMINUTE BIGINT DEFAULT -1,PRIMARY KEY (ARCHIVEDTIME,RESID,DURATION,ATTRIBUTEID))"; //NO I18N
                AMConnectionPool.executeUpdateStmt(query);
                AMLog.debug("AMServerFramework :: createArchivingTables() :: Table " + tablename + " is created sucessfully.");//NO I18N
            } catch (Exception e) {
                AMLog.debug("AMServerFramework :: createArchivingTables() :: Exception occured while trying to create table: " + tablename + " :: Error Message: " + e.getMessage()); //NO I18N
                e.printStackTrace();
            }
        }
        try {
            if (EnterpriseUtil.isAdminServer()) {
                AMConnectionPool.executeUpdateStmt("CREATE INDEX AM_MinMaxAvgData_ndx2 ON AM_MinMaxAvgData (RESID,ARCHIVEDTIME)");
                AMConnectionPool.executeUpdateStmt("CREATE INDEX AM_RT_MMAData_ndx1 ON AM_RESPONSETIME_MinMaxAvgData (RESID,ARCHIVEDTIME)");//NO I18N
                AMConnectionPool.executeUpdateStmt("CREATE INDEX AM_WS_RT_MMAData_ndx1 ON AM_WEBSERVICES_RESPONSETIME_MinMaxAvgData (RESID,ARCHIVEDTIME)");//NO I18N
                AMConnectionPool.executeUpdateStmt("CREATE INDEX AM_MHD_ndx1 ON AM_ManagedObjectHistoryData (RESID,ARCHIVEDTIME)");            //NO I18N
                AMConnectionPool.executeUpdateStmt("CREATE INDEX AM_EHD_ndx1 ON AM_EventHistoryData (RESID,ARCHIVEDTIME)");                //NO I18N
            }
        } catch (Exception e) {
            AMLog.debug("AMServerFramework :: createArchivingTables() :: Exception occured while trying to create the indexes to speed up the synch process. Error Message: " + e.getMessage()); //NO I18N
            e.printStackTrace();
        }
    }

	/**
	 * Seeds the default templates, the script group, the restart action and the exception
	 * threshold once per database. The DYNAMICQUERIESEXECUTED flag is written last, so a run that
	 * fails midway is attempted again on the next call. Returns true if the flag is already set or
	 * the failure text mentions a duplicate, and false on any other failure.
	 */
	private boolean insertDynamicQueries()
	{
        // These seven arrays are parallel and indexed together by i. Each must be at least as long
        // as ammoResourceNames, otherwise the loop throws and the catch returns false.
        String[] ammoResourceNames = {"WEBLOGIC-TEMPLATE", "MYSQL-TEMPLATE", "MYSQL-TEMPLATE", "ORACLE-TEMPLATE","MSSQL-TEMPLATE","TOMCAT-TEMPLATE", "DB2-TEMPLATE"};
        String[] ammoTypes = {"WEBLOGIC-TEMPLATE_6", "MYSQL-TEMPLATE", "MYSQL-TEMPLATE", "ORACLE-TEMPLATE","MSSQL-TEMPLATE","TOMCAT-TEMPLATE", "DB2-TEMPLATE"};
        String[] ammoDisplayNames = {"TEMPLATE", "MYSQL-TEMPLATE", "MYSQL-TEMPLATE", "ORACLE-TEMPLATE","MSSQL-TEMPLATE","TOMCAT-TEMPLATE", "DB2-TEMPLATE"};
        String[] ammoDescription = {"WebLogic Server", "MySQL  Server", "MySQL  Server", "Oracle Server","MSSQL Server","Tomcat Server", "DB2 Server"};
        String[] rscconfUser = {"system", "root", "root", "system", "sa","tomcat", "db2admin"};
        String[] rscconfPasswd = {"weblogic", "test", "mysql", "manager", "","tomcat", "db2"};
        String[] dbnames = {"", "", "", "orcl", "master","", "SAMPLE"};

        ResultSet set = null;
        ResultSet res = null;
        try
	    {
            String checkquery = "select VALUE from AM_GLOBALCONFIG where NAME='DYNAMICQUERIESEXECUTED'";
            set =  AMConnectionPool.executeQueryStmt(checkquery);

            // A missing flag row or any other value runs the seeding. A NULL VALUE throws inside
            // the try and is handled by the catch below.
            if ( set.next() && set.getString(1).equalsIgnoreCase("true") )
            {
                AMLog.debug(" AMServerFramework : Dynamic Queries already executed...");
                return true;
            }

            for( int i = 0; i < ammoResourceNames.length; i++ )
            {
                AMManagedObjectDao dao = AMManagedObjectDao.getAMManagedObjectDao();
                AMManagedObject ammo = new AMManagedObject();
                ammo.setRESOURCENAME(ammoResourceNames[i]);
                ammo.setType(ammoTypes[i]);
                ammo.setDISPLAYNAME(ammoDisplayNames[i]);
                ammo.setDESCRIPTION("Default Username and Password for " + ammoDescription[i]);
                dao.create(ammo);
                // The id written to AM_RESOURCECONFIG is whatever create left on the object, so it
                // must be read after create.
                int id = ammo.getRESOURCEID();

                String insertQuery = "insert into AM_RESOURCECONFIG values("+id+",'"+rscconfUser[i]+"','"+rscconfPasswd[i]+"','"+dbnames[i]+"','Default Username and Password for " + ammoDescription[i] +"')";
                AMConnectionPool.executeUpdateStmt(insertQuery);
            }

            AMManagedObjectDao daoscript = AMManagedObjectDao.getAMManagedObjectDao();
            AMManagedObject ammoscript = new AMManagedObject();
            ammoscript.setRESOURCENAME("Script");
            ammoscript.setType("Script Monitors");
            ammoscript.setDISPLAYNAME("Script Monitoring");
            ammoscript.setDESCRIPTION("Group of Script Monitors");
            daoscript.create(ammoscript);
            int idscript = ammoscript.getRESOURCEID();
            // Later code finds the script monitor group through this key, so the id stored must be
            // the one just created.
            String insertQuery = "insert into AM_GLOBALCONFIG values('scriptmonitorsresourceid','"+idscript+"')";
            AMConnectionPool.executeUpdateStmt(insertQuery);

            String selectaction = "select max(ID) from AM_ACTIONPROFILE"; // NO I18N
            res = AMConnectionPool.executeQueryStmt(selectaction);

            // max(ID) on an empty table still returns one row with NULL, and getInt reads that as
            // 0, so the first id is 1 either way. If the current max is 7, the new id is 8.
            int maxid =1;
            if( res.next() )
            {
                maxid = res.getInt(1);
                maxid++;
            }
            // Closed here because res is reassigned below; only the second result is closed in
            // finally.
            AMConnectionPool.closeStatement(res);

            String insertaction = "insert into AM_ACTIONPROFILE values("+maxid+",'Restart The Service',3)"; // NO I18N
            AMConnectionPool.executeUpdateStmt(insertaction);

            // Uses the same maxid so this command row belongs to the action profile inserted just
            // above.
            String insertaction2 = "insert into AM_SERVERCMDACTION(ID,COMMAND,APPENDERROR,APPENDOUT,ABORTAFTER,DIRTOEXECUTE) values ("+maxid+",'Restart The Service','0','0','0','NA')"; // NO I18N
            AMConnectionPool.executeUpdateStmt(insertaction2);

            int thresholdid = 1;
            res = AMConnectionPool.executeQueryStmt("select max(ID) from AM_THRESHOLDCONFIG");
            if ( res.next() )
            {
                thresholdid = res.getInt(1);
                thresholdid++;
            }

            String thresholdinsert = "insert into AM_THRESHOLDCONFIG (ID,NAME,TYPE,DESCRIPTION,CRITICALTHRESHOLDCONDITION," +
                                     "CRITICALTHRESHOLDVALUE,CRITICALTHRESHOLDMESSAGE,WARNINGTHRESHOLDCONDITION," +
                                     "WARNINGTHRESHOLDVALUE,WARNINGTHRESHOLDMESSAGE,INFOTHRESHOLDCONDITION,INFOTHRESHOLDVALUE," +
                                     "INFOTHRESHOLDMESSAGE,CRITICAL_POLLSTOTRY,WARNING_POLLSTOTRY,CLEAR_POLLSTOTRY) values "+
                                     "("+thresholdid+",'WTA Exception',3,'Threshold for WTA method exception','QL',-1,'Method threw an exception during its execution'," +
                                     "'QL',-1,'Not used as of now','QL',-1,'Method executed without any exceptions',-1,-1,-1)"; // NO I18N
            AMConnectionPool.executeUpdateStmt(thresholdinsert);
            // Runs after the insert so the cache loads the row that now exists.
            AMCacheHandler.setThresholdProfileinCache(thresholdid);

            // The pattern config and predefined threshold rows reuse thresholdid and hang off the
            // threshold row above.
            String patternconfig = "insert into AM_PATTERNMATCHERCONFIG (ID,CRITICALTHRESHOLDVALUE,WARNINGTHRESHOLDVALUE,INFOTHRESHOLDVALUE) values " +
                                   "("+ thresholdid + ",'true','Not used currently','false')"; // NO I18N
            AMConnectionPool.executeUpdateStmt(patternconfig);

            String predefinedthresh = "insert into AM_PredefinedThreshold (ATTRIBUTEID,THRESHOLDCONFIGURATIONID) "+
                                      "values (8008,"+ thresholdid + ")"; // NO I18N
            AMConnectionPool.executeUpdateStmt(predefinedthresh);

             //type of user
            AMConnectionPool.executeUpdateStmt("insert into AM_GLOBALCONFIG (NAME, VALUE) values ('type','"+FreeEditionDetails.getFreeEditionDetails().getUserType()+"')");

            // Marking over so that next time we dont execute the BLOCK ......
            AMConnectionPool.executeUpdateStmt("insert into AM_GLOBALCONFIG (NAME, VALUE) values ('DYNAMICQUERIESEXECUTED','true')");   
		}
		catch(Exception exc)
		{
            exc.printStackTrace();
            AMLog.fatal(" AMServerFramework : Dynamic Query execution failed ", exc);
            String message = exc.getMessage();
            // duplicate rows mean the queries were already executed
            if ( message != null && ( message.indexOf("duplicate") != -1 || message.indexOf("Duplicate") != -1 ) )
            {
                return true;
            }
			return false;
		}
        finally
        {
            AMConnectionPool.closeResultSet(set);
            AMConnectionPool.closeStatement(res);
        }
		return true;
	}
    
    /**
     * Creates one managed object and stores its id in AM_GLOBALCONFIG under the key in value. If
     * that key already exists, nothing is done. Errors are printed and not rethrown, so callers
     * cannot tell whether the row was added.
     */
    private void inserNewCategory (String resName, String type, String displayName, String discription, String value )
    {
        String query = "select VALUE from AM_GLOBALCONFIG where NAME='"+value+"'" ; //No I18N
        ResultSet rs = null ;
        int idscript ;
        try
        {
            rs = AMConnectionPool.executeQueryStmt(query);
            if (!rs.next())
            {
                AMManagedObjectDao daoscript = AMManagedObjectDao.getAMManagedObjectDao();
                AMManagedObject ammo = new AMManagedObject();
                ammo.setRESOURCENAME(resName);
                ammo.setType(type);
                ammo.setDISPLAYNAME(displayName);
                ammo.setDESCRIPTION(discription);
                daoscript.create(ammo);
                idscript = ammo.getRESOURCEID();
                query = "insert into AM_GLOBALCONFIG values('"+value+"','"+idscript+"')";   //No I18N
                AMConnectionPool.executeUpdateStmt(query);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace() ;            
        }
        finally
        {
            AMConnectionPool.closeStatement(rs);
        }
    }

    /**
     * On upgrade from version 6, or when the ids-inserted flag is set, non-admin servers only
     * restore the Alert and Event markers. A fresh install writes every marker row at this
     * server's start id. Returns false only if the start id cannot be parsed on a fresh install,
     * or if something outside the per-query loops throws.
     */
    private boolean insertDistributionQueries()
    {
        try
        {
            String isIDInserted = DBUtil.getGlobalConfigValue("am.server.distribution.ids.inserted");//NO I18N
            AMLog.debug("Value of isIDInserted : " + isIDInserted);
            // The flag must equal "true" exactly after trimming; "TRUE" takes the fresh-install
            // path.
            if (EnterpriseUtil.isUpgradeFromVersion6() || (isIDInserted != null && isIDInserted.trim().equals("true")))
            {
                //upgrade from version 6 or ids already inserted.
                if(EnterpriseUtil.isAdminServer())
                {
                }
                else
                {
                    int distributionStartID = 0; 
                    try
                    {
                        // A parse failure here leaves 0 and continues, whereas the fresh-install
                        // path returns false.
                        distributionStartID = Integer.parseInt(EnterpriseUtil.getDistributedStartResourceId());
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }  
		    
		    String queriesForDistribution [] = new String[2];
		    // INSERT ... SELECT with HAVING count(*)=0 yields one row only when no matching marker
		    // exists, so rerunning this on every startup adds no duplicates.
		    queriesForDistribution[0] = "insert into Alert (ID,GROUPNAME,CATEGORY,SEVERITY,PREVIOUSSEVERITY,ENTITY,CREATETIME,MODTIME,MMESSAGE,SOURCE,MAPNAME,WHO,STAGE,WEBNMS,OWNERNAME,PRIORITY) (select "+distributionStartID+",'DISTR_DUMMY',"+distributionStartID+",-1,-1,-1,9999999999999,0,'DUMMY-MESSAGE',"+distributionStartID+",'MAPNAME','WHO','-1','WEBNMS','OWNERNAME',-1 from Alert where ENTITY='-1' and OWNERNAME='OWNERNAME' and ID='"+distributionStartID+"' having count(*)=0)";
		    queriesForDistribution[1] = "insert into Event (ID,TEXT,CATEGORY,DDOMAIN,NETWORK,NODE,ENTITY,SEVERITY,TTIME,SOURCE,HELPURL,WEBNMS,GROUPNAME,OWNERNAME) (select "+distributionStartID+",'DISTR_DUMMY',"+distributionStartID+",'DDOMAIN','NETWORK','NODE','ENTITY',-1,9999999999999,"+distributionStartID+",'HELPURL','WEBNMS','GROUPNAME','OWNERNAME' from Event where ENTITY='ENTITY' and OWNERNAME='OWNERNAME' and ID='"+distributionStartID+"' having count(*)=0)";
		    int size = queriesForDistribution.length;	
                    for(int i=0;i<size;i++)
                    {
			// Each marker insert fails on its own without stopping the other or the startup.
			try
			{
                            AMConnectionPool.executeUpdateStmt(queriesForDistribution[i]);
			}
			catch(Exception exc) 
			{
			}
	            }
                }
                // Admin servers on this path reach this line too. On a fresh install they return
                // earlier without it.
                EnterpriseUtil.setEventMgrCanStart(true) ;
                return true;
            }
            AMLog.debug("insertDistributionQueries * probably fresh installation.  About to insert default values");
            //fresh vanilla installation 
            String serverType =  EnterpriseUtil.getServerType();
            AMLog.debug("Server Type is "+serverType);
            if(EnterpriseUtil.isAdminServer())
            {
                AMLog.debug("Not inserting distribution queries as it is a Admin Server.");
                return true;
            }
            int distributionStartID = 0;
            int serverid = EnterpriseUtil.getManagedServerIndex();
            // The long literal keeps the product from overflowing an int. For example, index 2
            // gives 100000000, and an int product would wrap from index 43 on.
            long minserverid = serverid*50000000L;
            try
            {
                distributionStartID = Integer.parseInt(EnterpriseUtil.getDistributedStartResourceId());
            }
            catch(Exception e)
            {   
                e.printStackTrace();
                AMLog.fatal("Could not get proper distribution id for Server Type "+serverType);
                return false;
            }
            AMLog.debug("Distribution StartID for server is "+ EnterpriseUtil.getDistributedStartResourceId());
            // Index 8 and indexes 10 to 12 use minserverid, and every other row uses
            // distributionStartID. A failed insert is printed and the loop goes on.
            String queriesForDistribution [] = new String[15];
            queriesForDistribution[0] = "insert into AM_THRESHOLDCONFIG(ID,NAME,TYPE,DESCRIPTION,CRITICALTHRESHOLDCONDITION,CRITICALTHRESHOLDVALUE,CRITICALTHRESHOLDMESSAGE,WARNINGTHRESHOLDCONDITION,WARNINGTHRESHOLDVALUE,WARNINGTHRESHOLDMESSAGE,INFOTHRESHOLDCONDITION,INFOTHRESHOLDVALUE,INFOTHRESHOLDMESSAGE,CRITICAL_POLLSTOTRY,WARNING_POLLSTOTRY,CLEAR_POLLSTOTRY) VALUES  ("+distributionStartID+",'Marker THRESHOLD',2,'This is a marker threshold and shold not be deleted','LE',140,'Marker threshold','LE',140,'Marker threshold','LE',140,'Marker threshold',-1,-1,-1)";
            queriesForDistribution[1] = "insert into AM_ACTIONPROFILE(ID,NAME,TYPE) VALUES ("+distributionStartID+",'Marker',-1)";
            queriesForDistribution[2] = "insert into AM_ManagedObject (RESOURCEID,RESOURCENAME,TYPE,DISPLAYNAME,DESCRIPTION,DCSTARTED,ACTIONSTATUS) values ("+distributionStartID+",'DUMMY','DUMMY','DUMMY','DUMMY MARKER FOR DISTRIBUTION',0,1)" ; 
            queriesForDistribution[3] = "insert into Alert(ID,GROUPNAME,CATEGORY,SEVERITY,PREVIOUSSEVERITY,ENTITY,CREATETIME,MODTIME,MMESSAGE,SOURCE,MAPNAME,WHO,STAGE,WEBNMS,OWNERNAME,PRIORITY) VALUES ("+distributionStartID+",'DISTR_DUMMY','"+distributionStartID+"',-1,-1,-1,9999999999999,0,'DUMMY-MESSAGE',"+distributionStartID+",'MAPNAME','WHO','-1','WEBNMS','OWNERNAME',-1)";
            queriesForDistribution[4] =  "insert into Event(ID,TEXT,CATEGORY,DDOMAIN,NETWORK,NODE,ENTITY,SEVERITY,TTIME,SOURCE,HELPURL,WEBNMS,GROUPNAME,OWNERNAME) VALUES ("+distributionStartID+",'DISTR_DUMMY',"+distributionStartID+",'DDOMAIN','NETWORK','NODE','ENTITY',-1,9999999999999,"+distributionStartID+",'HELPURL','WEBNMS','GROUPNAME','OWNERNAME')";
            queriesForDistribution[5] = "insert into AM_ATTRIBUTES (ATTRIBUTEID,RESOURCETYPE,ATTRIBUTE,TYPE,DISPLAYNAME,UNITS) values ("+distributionStartID+",'CAM ATTRIBUTES RESERVED AREA','RESERVED AFTER THIS ID',0,'CAM ATTRIBUTES','')";
            queriesForDistribution[6] = "insert into AM_CAM_SCREEN (SCREENID,SCREENNAME,SCREENDESCRIPTION,TYPE,CAMID) values ("+distributionStartID+",'CAM Marker Screen','Marker Description',0,-1)";
            queriesForDistribution[7] = "insert into AM_CAM_DC_GROUPS (GROUPID,GROUPNAME,RESOURCEID) values("+distributionStartID+",'CAM Marker Group',-1)";
            //RELATIONSHIPID
            queriesForDistribution[8] = "insert into AM_PARENTCHILDMAPPER(RELATIONSHIPID,PARENTID,CHILDID) values("+minserverid+",-1,-1)" ;
            // This flag sits before indexes 10 to 14, so it can be stored even if later rows fail.
            // Once it is set, the next startup takes the upgrade path, which restores only Alert
            // and Event.
            queriesForDistribution[9] = "insert into AM_GLOBALCONFIG VALUES ('am.server.distribution.ids.inserted','true')";//NO I18N
            queriesForDistribution[10] = "insert into AM_RESOURCE_AGENT_MAPPING(RELATIONSHIPID,RESOURCEID,AGENTID) values("+minserverid+",-1,0)" ;
            queriesForDistribution[11] = "insert into AM_EUM_PARENTCHILD_MAPPING(RELATIONSHIPID,PARENTID,CHILDID) values("+minserverid+",-1,-1)" ;
            queriesForDistribution[12] = "insert into AM_EUMAGENT_DOWNTIMEDATA(RELATIONSHIPID,AGENTID,DOWNTIME,UPTIME,TYPE,REASONID) values("+minserverid+",-1,-1,-1,-1,-1)" ;
            queriesForDistribution[13] = "insert into AM_MYFIELDS_LABELDATA(RELATIONID,RESOURCEID,VALUEID) values("+distributionStartID+",-1,-1)" ;
            queriesForDistribution[14] = "insert into AM_MYFIELDS_ENTITYDATA(RELATIONID,RESOURCEID,DATATABLE,VALUEID) values("+distributionStartID+",-1,'DUMMY',-1)";

            int size = queriesForDistribution.length;
            AMLog.debug("insertDistributionQueries : About to execute "+size+" queries");
            for(int i=0;i<size;i++)
            {
                try
                {
                    AMConnectionPool.executeUpdateStmt(queriesForDistribution[i]);
                }
                catch(Exception exc)
                {
                    exc.printStackTrace();
                }
            }

            AMLog.debug("insertDistributionQueries : successfully executed all queries");
            // Loads the marker threshold inserted at index 0 into the cache.
            AMCacheHandler.setThresholdProfileinCache(distributionStartID) ;
            EnterpriseUtil.setEventMgrCanStart(true) ;
            
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
	}


		/*
		 * Runs the default insert queries from the conf files that have not been executed yet.
		 * Returns false when an error means Applications Manager has to stop.
		 */
		private boolean insertDefaultDataIntoDB(){
			// This is declared outside the loop so the catch blocks can log the last line read.
			String query = null;
			List<String> filesList=new ArrayList<>( );
			
			// Files run strictly in list order, so a file may rely on rows inserted by an earlier
			// one. The database-specific default data goes first.
			if( DBQueryUtil.isMysql() ) {
				// AM_MYSQL_InsertQueries.conf file should be the first file that contains the default data.
				filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_MYSQL_InsertQueries.conf" );
				filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_MYSQL_InsertQueries_IT360_9050.conf");
				filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_MYSQL_InsertQueries_IT360_9110.conf");
			} 
			else if( DBQueryUtil.isPgsql() ) {
				filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_PGSQL_InsertQueries.conf" );
				filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11000_IT360_10010.conf");
			} 
			else {
				// AM_MSSQL_InsertQueries.conf file should be the first file that contains the default data.
				filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_MSSQL_InsertQueries.conf" );
				filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_MSSQL_InsertQueries_IT360_9050.conf");
				filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_MSSQL_InsertQueries_SLA_DISABLEMAIL.conf");
			}

			// This is parsed before any file runs. A non-numeric value throws out of the method
			// instead of returning false.
			int distributionStartID = Integer.parseInt(EnterpriseUtil.getDistributedStartResourceId());

			
			// The shared files follow the database-specific ones and run on every database type.
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries.conf" ); 
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_6010.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_6020.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_6020_QENGINE.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_6030.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_6040.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_6040_WTA.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_6050.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_6050_GMap_1.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_6051.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_6056.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_6057.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_6060.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_6060_ORACLEAS.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_7000.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_7010.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_7200.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_7300.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_7400.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_8000.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_8000_SAP.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_8100.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_8110.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_8200.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_8201.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_8300.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_8400.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_8500.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_8302.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_AS400.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_8600.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_9000.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_9100.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_9200.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_9210.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_9211.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_9300.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_9310.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_9400.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_9500.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_IT360_9040.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_10000.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_10100.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_10200.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_10300.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_10311.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_10400.conf" );
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_RBM.conf" );
			filesList.add(NmsUtil.AIM_ROOT + "/conf/APMInsight_InsertQueries.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_10410.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_10700.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_10810.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_10820.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_10900.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11010.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11040.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11100.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11110.conf");
			// The TopoMap file is left out on the IT360 MSP edition.
			if (!EnterpriseUtil.isIt360MSPEdition()) {
				filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_TopoMap_11210.conf");
			}
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_IT360Tabs.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11210.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11300.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11400.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11500.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11520.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11600.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11640.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11650.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11700.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11800.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_Trap_11800.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11900.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11920.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11950.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11960.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11970.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_11980.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_12000.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_12010.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_12100.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_12200.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_12300.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_12400.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_12500.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_12600.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_12700.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_12710.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_12800.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_12900.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_12910.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13000.conf");
			filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13010.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13100.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13200.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13300.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13400.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13440.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13500.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13530.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13710.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13730.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13740.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13800.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13820.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13840.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13870.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13890.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13900.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13910.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13920.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13960.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13970.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13980.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_13990.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14000.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14010.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14030.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14050.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14060.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14070.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14080.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14100.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14120.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14130.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14140.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14150.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14160.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14170.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14180.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14190.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14200.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14210.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14220.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14230.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14260.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14280.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14290.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14300.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14320.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14330.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14340.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14350.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14360.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14370.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14380.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14390.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14410.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14430.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14440.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14450.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14460.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14480.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14490.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14500.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14520.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14550.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14560.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14570.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14580.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14590.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14600.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14610.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14620.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14630.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14650.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14660.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14690.conf");		
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14740.conf");		
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14700.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14720.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14760.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14780.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_APM_Insight_14780.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14790.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14810.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14820.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_APM_Insight_14830.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14830.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14840.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14850.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14860.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14870.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14880.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14890.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14900.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14910.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14940.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_14960.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15000.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15010.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15050.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15060.conf");			
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15070.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15090.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15110.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15120.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15130.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15170.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15180.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15190.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15250.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15200.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15210.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15220.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15240.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15250.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15290.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15300.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15310.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15320.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15340.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15350.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15360.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15390.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15400.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15410.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15420.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15450.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15460.conf");
			filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_15500.conf");
			
			// The help migration data is skipped only when the server language is zh. A missing
			// property still adds the file.
			if (!"zh".equalsIgnoreCase(AMAutomaticPortChanger.props.getProperty("am.server.language"))) {
				filesList.add(NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_HelpMigration_14620.conf");
			}
			
			// These files are added only in SQL Manager mode.
			if (Constants.sqlManager) {
				filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_SQLManager_4001.conf" );
				filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_SQLManager_5010.conf" );
				filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_SQLManager_5100.conf" );
				filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_SQLManager_5200.conf" );
				filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_SQLManager_5300.conf" );
				filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_SQLManager_5400.conf" );
				filesList.add( NmsUtil.AIM_ROOT + "/conf/AM_InsertQueries_SQLManager_5500.conf" );
			}
			
			// IT360 files come after all the common ones. The MSP file is added only on top of
			// them.
			if(Constants.isIt360) {//IT360
				filesList.add(NmsUtil.AIM_ROOT+"/conf/AM_InsertQueries_IT360_9030.conf");
				filesList.add(NmsUtil.AIM_ROOT+"/conf/AM_InsertQueries_IT360_9050.conf");
				filesList.add(NmsUtil.AIM_ROOT+"/conf/AM_InsertQueries_11000_IT360_10000.conf");
				if(EnterpriseUtil.isIt360MSPEdition()) { // MSP
					filesList.add(NmsUtil.AIM_ROOT+"/conf/AM_InsertQueries_IT360_MSP_9030.conf");
				}
			} 
			String osName =System.getProperty("os.name");
			// Only the prefixes "Windows" and "windows" count as Windows.
			boolean iswindows= osName.startsWith("Windows") || osName.startsWith("windows");
			if(!iswindows){
				  if(PluginUtil.isPlugin()){
						// The plugin failure file is added only for a non-Windows plugin on
						// PostgreSQL whose database already has DBINITIALISED, so it is never
						// added on a first setup.
						if(DBQueryUtil.isPgsql() && DBUtil.hasGlobalConfigValue("DBINITIALISED")){
					      	filesList.add(NmsUtil.AIM_ROOT+"/conf/AM_InsertQueries_PluginLinuxFailure_13870.conf");
						}
				  }
			}
	
			// Start time for the elapsed milliseconds reported before returning true.
			long l = System.currentTimeMillis();
			for(int i=0;i<filesList.size();i++){
				File filename = new File(filesList.get(i));
				String fname = filename.getName();
				StartUtil.printStr("AMSERVERFRAMEWORK:: "+fname);
				// The key is the name without its extension. Every listed path ends in ".conf",
				// which this substring relies on.
				fname = fname.substring(0, fname.lastIndexOf(".conf"));
				ResultSet set = null;
				Statement stmt = null;
				BufferedReader br = null;
				try{
					// AM_InsertQueries is tracked by the shared DEFAULTQUERIESEXECUTED flag, while
					// every other file is tracked by a global config key equal to its file name
					// without ".conf". Renaming a conf file gives it a new key, so it would run
					// again on databases that already ran it.
					boolean fileInserted = DBUtil.getGlobalConfigValueasBoolean( "DEFAULTQUERIESEXECUTED" );
					if (!fname.equals("AM_InsertQueries")) {
						fileInserted = DBUtil.getGlobalConfigValueasBoolean( fname );
					}
					
					try {
						// This runs before the already-executed check, so the technical support
						// value is refreshed on every start. A failure here is only logged.
						if (fname.equals("AM_InsertQueries") && Constants.needTechnicalSupport != null) {
							DBUtil.insertOrUpdateGlobalConfigValue("am.technicalsupportrequired",Constants.needTechnicalSupport);
						}
					}catch(Exception e) {
						StartUtil.printStr("AMServerFramework: Exception while updating Technicalsupport required:"+ Constants.needTechnicalSupport + " \n Exception:" +e.getMessage());
					}
					
					
					// Files already executed are skipped. The statement is still null here, so the
					// finally block has nothing to close.
					if(fileInserted){
						StartUtil.printStr(" AMServerFramework : Default Queries from "+NmsUtil.AIM_ROOT+"conf/"+fname+" already executed...");
						continue;
					}
					int count = 0;
					// The statement is closed in finally on every path, including the early
					// returns.
					stmt = AMConnectionPool.getConnection().createStatement();
					br = new BufferedReader(new FileReader(filename));
					StringBuilder appendQueries = new StringBuilder();
					// Each non-blank line is one complete statement; a statement split over
					// several lines would be sent as broken fragments.
					while ((query = br.readLine()) != null){
						query=query.trim();
						if(query.equals("") || query.startsWith("#")){
							continue;
						}
						++count;
						// The text of the current batch is kept, joined with ";\n", so that
						// executeBatchFailure can replay it as a script. It is cleared together
						// with the count after each batch.
						appendQueries.append(query).append(";\n");
						stmt.addBatch(query);
						// queries are executed in batches of 50
						if(count!=0 && count%50 == 0) {
							try {
								stmt.executeBatch();
							} catch (Exception e) {
								e.printStackTrace();
								// Duplicate-key and truncation errors are tolerated because the
								// rows are usually already there. On PostgreSQL the batch text is
								// replayed through executeBatchFailure. On other databases the
								// rest of the failed batch is skipped and loading goes on.
								if(e.getMessage()!=null && ((e.getMessage().indexOf("Duplicate key or integrity constraint violation") != -1)
										||(e.getMessage().indexOf("Duplicate") != -1) 
										|| (e.getMessage().indexOf("Data trun") != -1)||(e.getMessage().indexOf("duplicate") != -1 ) 
										|| (e.getMessage().indexOf("PRIMARY KEY") != -1)))
								{
									if( DBQueryUtil.isPgsql()){
										try {
										    executeBatchFailure(appendQueries.toString());
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								}else if(e.getMessage() != null && (e.getMessage().indexOf("getNextException") != -1)){
									try {
									    executeBatchFailure(appendQueries.toString());
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}else
								{
									StartUtil.printStr("AMSERVERFRAMEWORK:: insertDefaultDataIntoDB() - RETURNING FALSE (and shutting down Applications Manager) as error occurred while executing "+filename+". Error Message : "+e.getMessage());
									return false;
								}
							}
							// The count is reset as well, so the check after the loop only sees
							// statements that were not yet sent.
							appendQueries = new  StringBuilder();
							count = 0;
						}
					}	
					try {
						br.close();
					} catch (Exception e) {
					}
					// Sends the remainder of fewer than 50 statements left after the last full
					// batch.
					if(count!=0){
					    try{
					    	 stmt.executeBatch();
					    } catch (Exception e) {
							e.printStackTrace();
							System.out.println(" EGETMESSAGE "+e.getMessage());
							String errorMessage = e.getMessage();
							if(e.getMessage()!=null && ((e.getMessage().indexOf("Duplicate key or integrity constraint violation") != -1)
									||(e.getMessage().indexOf("Duplicate") != -1) 
									|| (e.getMessage().indexOf("Data trun") != -1)||(e.getMessage().indexOf("duplicate") != -1 ) 
									|| (e.getMessage().indexOf("PRIMARY KEY") != -1)))
							{
								if( DBQueryUtil.isPgsql()){
									try {
									    executeBatchFailure(appendQueries.toString());
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
							else if(errorMessage == null || (errorMessage.indexOf("getNextException") == -1)){
								StartUtil.printStr("StartUp --> AMServerFramework--> insertDefaultDataIntoDB : Query execution from file "+fname+" failed due to error: "+errorMessage+". Going to Stop Applications Manager.");
								return false;
							}else
							{
								try {
								    executeBatchFailure(appendQueries.toString());
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
					    }
					}
					// The per-file flag is set only once the whole file has been read without a
					// fatal error, even when some batches hit tolerated duplicates. If writing the
					// flag fails, that is only logged and the file runs again on the next start.
					// For the same reason, a file listed twice runs only on its first entry.
					if (!fname.equals("AM_InsertQueries")) {
						try {
							DBUtil.insertOrUpdateGlobalConfigValue( fname, "true" );
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}catch (IOException e) {
					e.printStackTrace();
					StartUtil.printStr("StartUp --> AMServerFramework--> IOX Query Executed : "+query);
					return false;
				} catch (SQLException sqlEx) {
					sqlEx.printStackTrace();
					StartUtil.printStr("StartUp --> AMServerFramework--> SQLEX Query Executed"+query);
					return false;
				}finally{
					try{
						if(stmt != null) {
							stmt.close();
							}
					} catch(Exception e) {
					}
					try {
						if (br != null) {
							br.close();
						}
					} catch (Exception e) {
					}
					AMConnectionPool.closeStatement(set);
				}
			}
				// These steps run only after every file has loaded without a fatal error. Their
				// failures are logged and do not stop startup.
				try {
					AMServicePackFixes14.errorAttributeDependency();
				} catch (Exception e) {
					e.printStackTrace();
					AMLog.debug("[AMServerFramework] Error while updating the dependency for script monitor" + e.getMessage());
				}
				try {
					// The first run stores false as the default. The migration then runs only when
					// the value is true and no migration marker key exists yet.
					if (!DBUtil.hasGlobalConfigValue("am.server.Linux.exact.cpuload")) {
						DBUtil.insertIntoGlobalConfig("am.server.Linux.exact.cpuload", "false");
					}
					if (!DBUtil.hasGlobalConfigValue("am.server.Linux.exact.cpuload.migration")) {
						if (DBUtil.getGlobalConfigValueasBoolean("am.server.Linux.exact.cpuload")) {
							cpuLoadMigration();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					AMLog.debug("[AMServerFramework] Error while cpuLoadMigration"+e.getMessage());
				}
				StartUtil.printStr("RETURNING TRUE after "+(System.currentTimeMillis()-l) + " ms" );
				// Only non-admin servers get the DUMMY map row. The admin server instead removes
				// Kubernetes thresholds while the marker key is absent.
				if(!EnterpriseUtil.isAdminServer()){
					// This adds a DUMMY row whose ID is the distributed start resource ID. The
					// select returns one row only when no such row exists, because of HAVING
					// count(*)=0, so running it again inserts nothing.
					String gmapQuery= "insert into AM_GMapCountryCoord (ID,NAME,TYPE,XCOORD,YCOORD) (select "+ distributionStartID + ","
								+"'DUMMY',0,0,0 from AM_GMapCountryCoord where NAME='DUMMY' and ID='"+ distributionStartID +"' having count(*)=0)";
					try {
						AMConnectionPool.executeUpdateStmt(gmapQuery);
					} catch(Exception ex) {
						String message=ex.getMessage();
						// A duplicate key here means the DUMMY row already exists, so it is not
						// printed.
						if(message.indexOf("Duplicate key")==-1) {
							ex.printStackTrace();
						}
					}
				}else {
					if(!DBUtil.hasGlobalConfigValue("am.ee.kubernetesthresholds.delete")){
						AMServicePackFixes14.deleteKubernetesThresholdForAdmin();
					}
				}
				return true;
		}


	//Converts the host load averages to FLOAT columns and rescales the stored values
	private void cpuLoadMigration()
	{
		try
		{
			AMConnectionPool.executeUpdateStmt("UPDATE AM_ATTRIBUTES SET TYPE=7 WHERE ATTRIBUTEID IN (705,706,707,1109,1110,1111,1359,1360,1361,1379,1380,1381,1396,1397,1398,1454,1455,1456,9207,9208,9209)");

			// Each database needs its own syntax for changing a column type: PostgreSQL needs
			// ALTER COLUMN ... TYPE, SQL Server needs ALTER COLUMN, and the fallback uses MODIFY
			// COLUMN.
			if(DBQueryUtil.isPgsql()){
				AMConnectionPool.executeUpdateStmt("ALTER TABLE HostSysLoadDataCollected ALTER COLUMN JOBSPERMIN TYPE FLOAT");
				AMConnectionPool.executeUpdateStmt("ALTER TABLE HostSysLoadDataCollected ALTER COLUMN JOBSPER5MIN TYPE FLOAT");
				AMConnectionPool.executeUpdateStmt("ALTER TABLE HostSysLoadDataCollected ALTER COLUMN JOBSPER15MIN TYPE FLOAT");
			}else if(DBQueryUtil.isMssql()) {
				AMConnectionPool.executeUpdateStmt("ALTER TABLE HostSysLoadDataCollected ALTER COLUMN JOBSPERMIN FLOAT");
				AMConnectionPool.executeUpdateStmt("ALTER TABLE HostSysLoadDataCollected ALTER COLUMN JOBSPER5MIN FLOAT");
				AMConnectionPool.executeUpdateStmt("ALTER TABLE HostSysLoadDataCollected ALTER COLUMN JOBSPER15MIN FLOAT");
			} else{
				AMConnectionPool.executeUpdateStmt("ALTER TABLE HostSysLoadDataCollected MODIFY COLUMN JOBSPERMIN FLOAT");
				AMConnectionPool.executeUpdateStmt("ALTER TABLE HostSysLoadDataCollected MODIFY COLUMN JOBSPER5MIN FLOAT");
				AMConnectionPool.executeUpdateStmt("ALTER TABLE HostSysLoadDataCollected MODIFY COLUMN JOBSPER15MIN FLOAT");
			}

			// This runs only after the columns are FLOAT, so the division keeps fractions: a
			// stored 150 becomes 1.5 instead of being cut to an integer. It is not idempotent, and
			// a second run would turn 1.5 into 0.015, so the global config flag below records that
			// the migration is done.
			AMConnectionPool.executeUpdateStmt("UPDATE HostSysLoadDataCollected SET JOBSPERMIN=JOBSPERMIN/100, JOBSPER5MIN=JOBSPER5MIN/100, JOBSPER15MIN=JOBSPER15MIN/100");


			// This is reached only when every statement above returns without throwing. After any
			// earlier failure the flag stays unset.
			DBUtil.insertIntoGlobalConfig("am.server.Linux.exact.cpuload.migration", "true");
		}
		catch(Exception e){
			e.printStackTrace();
			AMLog.debug("StartUp --> AMServerFramework--> CPUload migration error" + e.getMessage());
		}
	}

	public static void executeBatchFailure(String queries) {
		File f = null;
		try {
			// The queries go to a fixed file under the root directory's pgsql folder.
			// CommDBUtil.execQueries then runs them from there.
			f = new File(System.getProperty("webnms.rootdir") + File.separator
					+ "pgsql" + File.separator + "InsertQueryFailure.sql");
			FileWriter writer = new FileWriter(f);
			PrintWriter out = new PrintWriter(writer);
			out.println(queries);
			out.close();
			CommDBUtil.execQueries(f.getAbsolutePath(), null);
			f.delete();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// This deletes the file again when writing or executing throws. A second delete after
			// success just returns false.
			try {
				if (f != null) {
					f.delete();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	private static DataArchiver archiver = null;

	public void shutDown()
	{
		try
		{
			// The recorder is stopped before the lock file is removed.
			if(runningstaterecorder != null)
			{
				runningstaterecorder.stop();
			}
			if(archiver != null)
			{
				archiver.shutDown();
			}

			// am.lock is resolved against the process working directory.
			File f = new File("am.lock");
			if(f.exists())
			{
				f.delete();
				AMLog.fatal("StartUp --> AMServerFramework--> Deleted Lock File");
			}
		}
		catch(Exception e)
		{
			AMLog.fatal("StartUp --> AMServerFramework--> Failed Deleting Lock File");
			e.printStackTrace();
		}
	}

	private void deleteMo( int resourceid ,String type ) 
	{
		String deleteclass = "";
		if ( type.equals("Tomcat-server") ) 
		{
			deleteclass = "com.adventnet.appmanager.server.tomcat.datacollection.ScheduleTomcatDataCollection";
		} 
		else if (  type.equals("Windows") || type.equals("Unknown") || type.equals("Linux") ||  type.equals("Sun Solaris") ) 
		{
			// For host types, the services whose target is this host are removed before the host's
			// own data collection.
			deleteServices(String.valueOf(resourceid));
			deleteclass = "com.adventnet.appmanager.server.hostresources.datacollection.ScheduleHostDataCollection";
		}
		else if (  type.equals("WEBLOGIC-server") || type.equals("JBOSS-server")) 
		{
			deleteclass = "com.adventnet.appmanager.server.framework.datacollection.ScheduleWebLogicDataCollection";		
		}
		else if ( type.equals("WEB-server") || type.equals("MAIL-server") ) 
		{
			deleteclass = "com.adventnet.appmanager.server.framework.datacollection.ScheduleWebAndMailDataCollection";
		}
		else if ( type.equals("MSSQL-DB-server") ) 
		{
			deleteclass = "com.adventnet.appmanager.server.mssql.datacollection.ScheduleMsSQLDataCollection";
		} 
		else if ( type.equals("SYBASE-DB-server"))
		{
			deleteclass = "com.adventnet.appmanager.server.sybase.datacollection.ScheduleSybaseDataCollection";
		}
		else if ( type.equals("MYSQL-DB-server"))
		{
			deleteclass = "com.adventnet.appmanager.server.mysql.datacollection.ScheduleMySqlDataCollection";
		}
		else if ( type.equals("ORACLE-DB-server"))
		{
			deleteclass = "com.adventnet.appmanager.server.oracle.datacollection.ScheduleOracleDataCollection";
		}
		else if ( type.equals("DB2-server") )
		{
			deleteclass = "com.adventnet.appmanager.server.db2.datacollection.ScheduleDB2DataCollection";
		}
		else if ( type.equals("SNMP") || type.equals("RMI") || type.equals ( "Custom-Application") || type.equals ( "JMX1.2-MX4J-RMI")  )
		{
			deleteclass = "com.adventnet.appmanager.cam.CAMDataCollectionController";
		}
		else if ( type.equals("Script Monitor"))
		{
			deleteclass = "com.adventnet.appmanager.server.framework.datacollection.ScheduleScriptDataCollection";
		}
		else if ( type.equals("UrlMonitor") || type.equals("UrlSeq") )
		{
			deleteclass = "com.adventnet.appmanager.server.urlmonitor.UrlDataCollectionController";
		}
		else if ( type.equals("Port-Test"))
		{
			deleteclass = "com.adventnet.appmanager.server.portmonitoring.datacollection.SchedulePortMonitor";
		}
		else
		{
			System.out.println("######################################################################");
			System.out.println("Ooops. deleteMonitor wont have worked");
			System.out.println("######################################################################");
		}
		try
		{
			if (!deleteclass.isEmpty())
			{
				// The scheduler class is loaded by name and must implement AMDCInf.
				AMDCInf dcinf = (AMDCInf) Class.forName(deleteclass).newInstance();
				dcinf.deleteDataCollection(resourceid, new Properties());
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

	}

	public void deleteServices(String nodeid) 
	{
		String query = "select AM_ManagedObject.RESOURCENAME from AM_ManagedObject where AM_ManagedObject.RESOURCEID='"+nodeid+"'";
		String name = null;
		ResultSet set = null;
		try
		{
			set = AMConnectionPool.executeQueryStmt(query);
			if ( set.next() ) 
			{
				name = set.getString("RESOURCENAME");
			}
		}
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}
		finally
		{
			AMConnectionPool.closeStatement(set);
		}
		// When the first lookup finds no row, name stays null. TARGETNAME = NULL matches nothing,
		// so no services are deleted.
		query = "select AM_ManagedObject.RESOURCENAME , AM_ManagedObject.RESOURCEID , AM_ManagedObject.TYPE from AM_ManagedObject , InetService where AM_ManagedObject.RESOURCENAME=InetService.NAME and InetService.TARGETNAME=?";
		PreparedStatement ps = null;
		set = null;
		try
		{
			ps = AMConnectionPool.getPreparedStatement(query);
			ps.setString(1, name);
			set = ps.executeQuery();
			while ( set.next() ) 
			{
				int resourceid=set.getInt("RESOURCEID");
				String type = set.getString("TYPE");
				deleteMo (resourceid,type);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			AMConnectionPool.closeStatement(set);
			AMConnectionPool.closePreparedStatement(ps);
		}
	}
	
	public static String getValueForReport(String key1, String key2){
		String val=null;
		ResultSet rs = null;
		try{
			// key1 is the key for the database-side AES decrypt, and key2 selects the DBPOLL row.
			// The result is then decrypted a second time by AMEncryption. Returns null when no row
			// matches or on any error.
			rs = AMConnectionPool.executeQueryStmt("select " +DBQueryUtil.AES_DECRYPT("VALUESTRING", "'"+key1+"'")+" as VALUE from DBPOLL WHERE KEYSTRING='"+key2+"'");
			if(rs.next()) {
				val = rs.getString("VALUE");
				val = AMEncryption.decrypt(val);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		} finally {
			AMConnectionPool.closeStatement(rs);
		}
		return val;
	}

	//Reads the plugin EAR key from DBPOLL; if absent, moves it there from the properties file and deletes the file
	private String getAuthtokenEARKey() {
		String earKey = null;
		FileInputStream fis = null;
		File earKeyPropertiesFile = null;
		PreparedStatement ps = null;
		try {
			ArrayList<ArrayList> earKeyRow = DBUtil.getRows("SELECT "+DBQueryUtil.decodeToString("VALUESTRING")+" AS EARKEY FROM DBPOLL WHERE KEYSTRING = 'PLUGIN_AUTHTOKEN_EARKEY'");
			if(earKeyRow.size() > 0) {
				earKey = (String)earKeyRow.get(0).get(0);
			} else {
				AMLog.debug("AMServerFramework.getAuthtokenEARKey() | No entry found in DBPOLL for key PLUGIN_AUTHTOKEN_EARKEY | Proceeding to obtain EARKey from "+RequestUtil.OPM_AUTH_TOKEN_EAR_PROPERTIES_FILE);
				earKeyPropertiesFile = new File(RequestUtil.OPM_AUTH_TOKEN_EAR_PROPERTIES_FILE);
				if (earKeyPropertiesFile.exists()) {
					Properties earKeyProperties = new Properties();
					fis = new FileInputStream(RequestUtil.OPM_AUTH_TOKEN_EAR_PROPERTIES_FILE);
					earKeyProperties.load(fis);
					earKey = earKeyProperties.getProperty("APM_TAG");
					AMLog.debug("AMServerFramework.getAuthtokenEARKey() | Successfully read APM_TAG from "+RequestUtil.OPM_AUTH_TOKEN_EAR_PROPERTIES_FILE+" | APM_TAG has any value? : "+(earKey != null));
					if(earKey != null) {
						// The file holds the key in Base64. It is decoded here and stored in
						// DBPOLL through DBQueryUtil.encode, which the SELECT above reverses with
						// decodeToString.
						earKey = new String(Base64.getDecoder().decode(earKey));
						ps = AMConnectionPool.getPreparedStatement("INSERT INTO DBPOLL VALUES(?, "+DBQueryUtil.encode(earKey)+")");
						ps.setString(1,"PLUGIN_AUTHTOKEN_EARKEY");
						AMConnectionPool.executeUpdateStmt(ps);
						AMLog.debug("AMServerFramework.getAuthtokenEARKey() | Inserted Plugin EARKey in DBPOLL table using the key PLUGIN_AUTHTOKEN_EARKEY");
					}
				}else {
					AMLog.debug("AMServerFramework.getAuthtokenEARKey() | File "+RequestUtil.OPM_AUTH_TOKEN_EAR_PROPERTIES_FILE+" not found");
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
			try {
				if (fis != null) {
					fis.close();
					fis = null;
				}
				// The file is removed only when a key was read from it. The stream is closed first
				// so no open handle blocks the delete. When the key came from DBPOLL,
				// earKeyPropertiesFile is still null and nothing is deleted.
				if (earKey != null && earKeyPropertiesFile != null && earKeyPropertiesFile.exists()) {
					AMLog.debug("AMServerFramework.getAuthtokenEARKey() | FileInputStream closed | Proceeding to delete the file "+RequestUtil.OPM_AUTH_TOKEN_EAR_PROPERTIES_FILE);
					boolean fileDeletionStatus = earKeyPropertiesFile.delete();
					AMLog.debug("AMServerFramework.getAuthtokenEARKey() | fileDeletionStatus : "+fileDeletionStatus);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return earKey;
	}
	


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
                try (java.io.FileInputStream cfgIn = new java.io.FileInputStream(CONFIG_FILE)) { prp.load(cfgIn); }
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
};
