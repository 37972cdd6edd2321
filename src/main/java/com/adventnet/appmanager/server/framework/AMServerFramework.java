package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.db.RepairTables;
import com.adventnet.appmanager.dbcache.AMAttributesCache;
import com.adventnet.appmanager.fault.AlarmsOneHandler;
import com.adventnet.appmanager.fault.AlarmsOneUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.archiver.AMAvailabilityEventListener;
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

                if(!OEMUtil.getOEMString("am.hiddenuser.username").equals("null") && OEMUtil.getOEMString("am.hiddenuser.username")!=null && !OEMUtil.getOEMString("am.hiddenuser.username").equals(" ") && OEMUtil.getOEMString("am.hiddenuser.username").trim().length()!= 0 && !OEMUtil.getOEMString("am.hiddenuser.username").equals("") )
                {

                    //Inserting New user
                    try
                    {
                        int tempUserID;
                        if(EnterpriseUtil.isManagedServer()) tempUserID = DBQueryUtil.getIncrementedID("USERID", "AM_UserPasswordTable","USERID < 10000000");
                        else  tempUserID = DBQueryUtil.getIncrementedID("USERID", "AM_UserPasswordTable");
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

                if(!OEMUtil.getOEMString("am.hiddenuser1.username").equals("null") && OEMUtil.getOEMString("am.hiddenuser1.username")!=null && !OEMUtil.getOEMString("am.hiddenuser1.username").equals(" ") && OEMUtil.getOEMString("am.hiddenuser1.username").trim().length()!= 0 && !OEMUtil.getOEMString("am.hiddenuser1.username").equals("") )
                {
                    //Inserting New user

                    try
                    {
                        int tempUserID;
                        if(EnterpriseUtil.isManagedServer()) tempUserID = DBQueryUtil.getIncrementedID("USERID", "AM_UserPasswordTable","USERID < 10000000");
                        else  tempUserID = DBQueryUtil.getIncrementedID("USERID", "AM_UserPasswordTable");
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

                        while ((sysinfobuf=reader.readLine()) != null)
                        {
                            sysinfoStr=reader.readLine();
                            sysinfobuf1.append(sysinfoStr + "\n");
                            AMLog.debug("chassistypes111 : "+sysinfoStr);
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
			    else
			    	Constants.setGlobalTrapVersion("11");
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
		System.setProperty("cmdb.xml.path", amprops.getProperty("cmdb.xml.path") != null ? amprops.getProperty("cmdb.xml.path"):DBUtil.getGlobalConfigValueasBoolean("isMspDesk")?"./conf/CMDB_MspDesk.xml" : isSDPOD ? "./conf/CMDB_SDPOD.xml" : isSDPV3 ? "./conf/CMDB_SDPV3.xml" : "./conf/CMDB.xml");

        if (isServiceNow) {
            System.setProperty("cmdb.xml.path", "./conf/CMDB_ServiceNow.xml");
            ServiceNowIntegUtil.getInstance().setServiceNow(isServiceNow);
        }
        else if (isSDPOD) {
            SDPODIntegUtil.getInstance().setSdpOd(isSDPOD);
		}
		AMLog.debug("AMServerFramework - 2 - cmdb.xml.path:"+System.getProperty("cmdb.xml.path"));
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
	
};
