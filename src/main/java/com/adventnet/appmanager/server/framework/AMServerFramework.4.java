package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.StartUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.calvodex.appmanager.plugin.PluginUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Server framework step that loads the default data from the conf files into the database at
 * startup.
 */
public class AMServerFramework implements RunProcessInterface {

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
					BufferedReader br = new BufferedReader(new FileReader(filename));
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
}
