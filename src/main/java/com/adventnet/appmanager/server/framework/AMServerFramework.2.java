package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionDBUtil;
import com.adventnet.appmanager.server.framework.traps.TrapReceiver;
import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.OEMUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.applnfw.discovery.server.ApplnDiscovery;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.snmp.beans.SnmpTrapReceiver;
import com.calvodex.apminsight.apm.initializer.Initializer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import org.jsmsengine.server.SMSServer;

public class AMServerFramework implements RunProcessInterface  {

	private boolean initialized = false;
	public static Scheduler schedular = null;
	
    long modemCheckInterval = 300000; // 5 minutes
	    
    /**
     * Property file to store database params
     */
    private static final String CONFIG_FILE = "conf" + File.separator + "SMSServer.conf";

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
                    props.load(new FileInputStream("DID.conf")); //No I18N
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
			props.load(new FileInputStream(new File(filePath))); 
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
           prp.load(new FileInputStream(CONFIG_FILE));

               prp.put("database.type", databaseName);		//NO I18N
               prp.put("database.url", url);		//NO I18N
               prp.put("database.driver", driverName);		//NO I18N
               prp.put("database.username", userName);		//NO I18N
               prp.put("database.password", encryptedPassword); //NO I18N
			   
               FileOutputStream os = new FileOutputStream(CONFIG_FILE);
               prp.store(os,"SMSServer conf. Do not edit this file.");
               os.close();
              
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
}
