package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.comm.CommDBUtil;
import com.adventnet.appmanager.server.framework.datacollection.AMDCInf;
import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.calvodex.appmanager.plugin.RequestUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;

public class AMServerFramework implements RunProcessInterface
{
	private RunningStateRecorder runningstaterecorder = null;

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

	public void shutDown()
	{
		try
		{
			// The recorder is stopped before the lock file is removed.
			if(runningstaterecorder != null)
			{
				runningstaterecorder.stop();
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
			if (deleteclass != null)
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
	
}
