/*
 * Runs self-diagnostic checks on the monitoring server and returns their results as
 * DiagnosticsData entries. diagonise reads the check name, threshold type, critical value and
 * consecutive-poll count from the configuration, then hands them to one of four check methods.
 * Each check queries the database or DiagnosticsAPIUtil, decides on a pass or fail outcome, and
 * builds entries through SelfDiagnosticUtil.constructDiagData using localized FormatUtil strings.
 * Every check catches its own exceptions and returns whatever it has collected, which may be an
 * empty vector.
 */
package com.calvodex.appmanager.diagnostics.tools;

import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.calvodex.appmanager.diagnostics.conf.DiagnosticsConf;
import com.calvodex.appmanager.diagnostics.objects.DiagnosticsData;
import com.calvodex.appmanager.diagnostics.util.DiagnosticsAPIUtil;
import com.calvodex.appmanager.diagnostics.util.SelfDiagnosticUtil;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class DiagnosticAPM extends AbstractDiagnosticTool{
	
	/**
	 * A single shared applier from getInstance; only the polling-stops check uses it, passing the
	 * configured consecutive-poll count along with the measured value.
	 */
	private DiagnosticThresholdApplier threshApplier = DiagnosticThresholdApplier.getInstance();

    private DecimalFormat twoDForm = new DecimalFormat("#.##",new DecimalFormatSymbols(Locale.US));
	public  DiagnosticAPM(DiagnosticsConf diagConf) throws Exception{
		super(diagConf);
    }
	
	@Override
	public Vector<DiagnosticsData> diagonise() throws Exception {
		Vector<DiagnosticsData> diagnosticDataVector = null;
		String diagnosticName = getDiagonisticConf().getDiagonisticName();
		String thresholdType = getDiagonisticConf().getThresholdType();
		String threshold = getDiagonisticConf().getCriticalValue();
		int consecPollsCount = getDiagonisticConf().getConsecutivePollCount();
		diagnosticDataVector = new Vector<DiagnosticsData>();
		if(diagnosticName.equalsIgnoreCase("POLLINGDELAY")){
			if(!EnterpriseUtil.isAdminServer()){
				diagnosticDataVector = getPollingDelayPercentage(this, diagnosticName, thresholdType, threshold, consecPollsCount);
			}
		}else if(diagnosticName.equalsIgnoreCase("POLLINGSTOPS")){
			if(!EnterpriseUtil.isAdminServer()){
				diagnosticDataVector = getPollingStopsPercentage(this, diagnosticName, thresholdType, threshold, consecPollsCount);
			}
		}else if(diagnosticName.equalsIgnoreCase("SYNCINGDELAY")){
			if(EnterpriseUtil.isAdminServer()){
				diagnosticDataVector = masSyncingCheck(this, diagnosticName, thresholdType, threshold, consecPollsCount);
			}
		}else if(diagnosticName.equalsIgnoreCase("IDOUTOFRANGE")){
			if(!EnterpriseUtil.isAdminServer()){
				diagnosticDataVector = checkIDOutOfRange(this, diagnosticName, thresholdType, threshold, consecPollsCount);
			}
		}
		return diagnosticDataVector;
	}

	
	
	/**
	 * Lists enabled servers in AM_MAS_SERVER with STATE 1000 whose LASTDC is older than a cutoff,
	 * and reports one failure entry naming them all, or one success entry when none match.
	 */
	public Vector<DiagnosticsData> masSyncingCheck(AbstractDiagnosticTool diagnostic, String diagnosticName, String thresholdType, String criticalThreshold, int consecPollsCount) throws Exception {
		Vector<DiagnosticsData> diagData = new Vector<DiagnosticsData>();
		
		try{ 
		   log(TEST, "------ Managed Server Syncing Check------ ");
		
		   long currentTime = System.currentTimeMillis();
		   // Starting the cutoff at the current time means any non-NUMERIC threshold type flags
		   // every matching server whose LASTDC is before now.
		   long lastSynchtime = System.currentTimeMillis();
		   if ("NUMERIC".equals(thresholdType)) {
				int criticalValue = 0;
				try{
					criticalValue = Integer.valueOf(criticalThreshold);
				}catch (NumberFormatException nfe) {
					// After a parse failure criticalValue stays 0, so the cutoff is again the
					// current time.
					nfe.printStackTrace();
				}
				// The threshold is read as minutes; "15" gives 15*1000*60 = 900000 ms, so servers
				// whose last sync is more than 15 minutes old are selected.
				lastSynchtime = currentTime - (criticalValue * 1000 * 60 ) ;	
	
			}
		   Statement stmt = null;
	       ResultSet rs = null;
		   String description = null; 
		  		try 
				{
				   ArrayList<String> arr = new ArrayList<String>();
				   stmt = SelfDiagnosticUtil.getConnection().createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
				   String query = "select ID,DISPLAYNAME from AM_MAS_SERVER where LASTDC < "+lastSynchtime+" and STATE = 1000 and ENABLE='TRUE'";
				   rs = stmt.executeQuery(query);  
				   while(rs.next()){
						
					   arr.add(rs.getString("DISPLAYNAME"));
					 
				  	}
					log(RESULT, "Syncing delayed servers"+arr);
					int arrSize = arr.size();
					if(arrSize>0){
					   StringBuilder build= new StringBuilder();
					   // Numbers from 1 so the list reads naturally; names [A, B] become "<br>1.
					   // A<br>2. B", which fills the second argument of the failure description.
					   for(int i=1; i<=arrSize; i++){
						   build.append("<br>").append(i).append(". ").append( arr.get(i-1));
					   }
					
					   description = FormatUtil.getString("am.webclient.diagnostic.syncing.failure.description", new Object[]{criticalThreshold,build.toString()});
					   // Severity 1 goes with the failure strings and 5 with the success strings
					   // in all the checks here.
					   diagData.add(SelfDiagnosticUtil.constructDiagData(diagnosticName +"_SYNCINGDELAY",FormatUtil.getString("am.webclient.diagnostic.syncing.failure.message"),description,1,System.currentTimeMillis(),null,null));  
				   }else{
		   
					   description = FormatUtil.getString("am.webclient.diagnostic.syncing.success.description");
					   diagData.add(SelfDiagnosticUtil.constructDiagData(diagnosticName +"_SYNCINGDELAY",FormatUtil.getString("am.webclient.diagnostic.syncing.success.message"),description,5,System.currentTimeMillis(),null,null));   
					}
				log(TEST, "------ End of Managed Server Syncing------ ");
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				finally{
					// Closing happens in finally so the statement and result set are released even
					// when the query or message building throws.
					try{
						if(rs!= null){
							rs.close();
						}
						if(stmt!=null){
							stmt.close();
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}     
	
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return diagData;
	}
	
	
	/**
	 * Flags monitors whose load percentage over their most recent hour of data exceeds a
	 * threshold, then reports either one failure entry listing them or one success entry.
	 */
	public Vector<DiagnosticsData> getPollingDelayPercentage(AbstractDiagnosticTool diagnostic, String diagnosticName, String thresholdType, String criticalThreshold, int consecPollsCount) throws Exception {
		log(TEST, "------ Polling Delay Percentage Check ------ ");
		Vector<DiagnosticsData> diagData = new Vector<DiagnosticsData>();
		Statement stmt = null;	
	    ResultSet rs = null;
	    Vector monitorvect = new Vector();
	    try{
	    	long dcchecktime = Constants.getDcStartTime();
	    	long currenttime = System.currentTimeMillis();
	    	// Until the data-collection start time returned by Constants has passed, the check
	    	// returns an empty vector and produces no entry at all.
	    	if(currenttime<dcchecktime){
	    		log(TEST, "Polling Delay check will happen after 1 hr when the build has started");
	    		log(TEST, "--------- POLLING DELAY END ---------");
	    		return diagData;
			}
			Vector<Integer> resids = DiagnosticsAPIUtil.getDCDelayResourceids(0);
			log(TEST, "Data Collection Delay resourceids count = "+resids.size());
			// A scrollable result set is needed because each query below jumps to first() and
			// last() to read the oldest and newest collection times.
			stmt = SelfDiagnosticUtil.getConnection().createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
		    String query = null;
	    	LinkedHashMap<Integer, Integer> pollIntervals = DiagnosticsAPIUtil.getMonitorPollInterval(resids);
		    log(TEST, "Monitors taken for polling Delay percentage = "+pollIntervals.size());
		    Iterator<Integer> it = pollIntervals.keySet().iterator(); 
		    // The same statement is reused for every monitor; in JDBC, executing it again closes
		    // the previous ResultSet, so only the last one is still open when the finally block
		    // runs.
		    while(it.hasNext()){
		    	int resId = it.next();
		    	int pollInterval = pollIntervals.get(resId);
		    	query = "select COLLECTIONTIME AS DCTIME from AM_ManagedObjectData where resId="+resId +" ORDER BY COLLECTIONTIME";
		    	long firstCollectionTime = 0;
			    long recentCollectionTime = 0;
			    long beforeOneHr = 0;
		    	float loadFactor = 0f;
		    	try {
	                // If this query fails, both times stay 0, the check below is false, and the
	                // monitor is skipped instead of ending the loop.
	                rs = stmt.executeQuery(query);
	                if (rs.first()) {
	                	firstCollectionTime = rs.getLong("DCTIME");
	                }
	                if (rs.last()) {
	                	recentCollectionTime = rs.getLong("DCTIME");
	                	// With a newest time T, the window measured is T minus 3600000 ms to T.
	                	beforeOneHr = recentCollectionTime - (60*60*1000L); 
	                	// ^^ considering above 1 hour that means polling has started
	                }
	            }
	            catch(Exception ex){
	            	ex.printStackTrace();
	            }
	            // The default of 30 percent applies unless the type is NUMERIC; a non-numeric
	            // critical value then throws, which reaches the outer catch and ends the check
	            // with no entry.
	            int thresholdValue = 30;
	            if ("NUMERIC".equals(thresholdType)) {
	                thresholdValue = Integer.valueOf(criticalThreshold);
				}
	            // Only monitors whose first sample is older than the window start are measured, so
	            // monitors with under an hour of history, or with no rows at all (both times 0),
	            // are never flagged.
	            if(firstCollectionTime<beforeOneHr){
	            	int loadPercentage = DiagnosticsAPIUtil.monitorLoadPercentage(resId, pollInterval,beforeOneHr,recentCollectionTime);
		            if(loadPercentage>thresholdValue){
		            	log(TEST, "Polling delay % for resourceid "+resId+ " with poll interval "+pollInterval+" is "+loadPercentage);
		            	monitorvect.add(resId);
		            }
		   		}
		    }
		    int delaySize = monitorvect.size();
		    log(TEST, "Polling delay monitors count =  "+delaySize);
		    // Display names are fetched in one call for all flagged resource ids and joined into a
		    // single string for the failure description.
		    if(monitorvect.size() >0 ){
		   		HashMap<String, String> displayNames = DiagnosticsAPIUtil.getMultipleDisplaynames(monitorvect);
		   		log(TEST, "Polling delay monitors =  "+displayNames);
	   			String details = DiagnosticsAPIUtil.getDisplaynameString(displayNames);
	    		String description = FormatUtil.getString("am.webclient.diagnostic.polling.delay.failure.description", new String[]{details});
	   			diagData.add(SelfDiagnosticUtil.constructDiagData(diagnosticName +"_POLLINGDELAY",FormatUtil.getString("am.webclient.diagnostic.polling.delay.failure.message"),description,1,System.currentTimeMillis(),null,null));
	    	}else{
	    		String description = FormatUtil.getString("am.webclient.diagnostic.polling.delay.success.description");
			    diagData.add(SelfDiagnosticUtil.constructDiagData(diagnosticName +"_POLLINGDELAY",FormatUtil.getString("am.webclient.diagnostic.polling.delay.success.message"),description,5,System.currentTimeMillis(),null,null));
	    	}
		    log(TEST, "--------- POLLING DELAY END ---------");
	    }catch (Exception ex) {
	    	ex.printStackTrace();
	    }finally{
        	try{
        		if(rs!=null){
        			rs.close();
        		}
        		if(stmt!=null){
        			stmt.close();
        		}
        	}catch(Exception ex){
     		   ex.printStackTrace();
     		}
        }
	return diagData;
	}

	
	/*
	 * Gives the percentage of monitors that stopped Data Collection as $polling stopped / $total monitors
	 */
	public Vector<DiagnosticsData> getPollingStopsPercentage(AbstractDiagnosticTool diagnostic, String diagnosticName, String thresholdType, String criticalThreshold, int consecPollsCount) throws Exception {
		// Computes the share of monitors reported in error by
		// DiagnosticsAPIUtil.getErrorMonitorCount and applies the configured threshold to it
		// through the shared applier.
		Vector<DiagnosticsData> diagData = new Vector<DiagnosticsData>();
		try{
		log(TEST, "------ Data Collection stops details ------ ");
		HashMap errorDetails = DiagnosticsAPIUtil.getErrorMonitorCount();
		log(TEST, " Error Monitor Details "+errorDetails);
		int errorCount = 0;
		int totalMonitorCount = 0;
		String description = null;
		// The map holds counts as Strings under "errorCount" and "totalCount" and the error
		// resource ids under "resids"; a missing count is treated as 0.
		Vector resids = (Vector)errorDetails.get("resids");
		if(errorDetails.get("errorCount") != null){
			errorCount = Integer.valueOf((String)errorDetails.get("errorCount")).intValue();
		}
		if(errorDetails.get("totalCount") != null){
			totalMonitorCount = Integer.valueOf((String)errorDetails.get("totalCount")).intValue();
		}
		// A total of 0 returns an empty vector with no entry, and it also guards the division
		// below.
		if(totalMonitorCount==0){
			log(WARN, " Problem in getting total monitor count or this check will happen after half an hour when build has started "+totalMonitorCount);
			log(TEST,  "------ End of Datacollection stops ------ ");
			return diagData;					   				
		}
		// With no errors the check reports success at once, without calling the threshold applier.
		if(errorCount==0){
				description = FormatUtil.getString("am.webclient.diagnostic.datacollection.success.description");
				diagData.add(SelfDiagnosticUtil.constructDiagData(diagnosticName +"_POLLINGSTOPS",FormatUtil.getString("am.webclient.diagnostic.datacollection.success.message"),description,5,System.currentTimeMillis(),null,null));   
				log(TEST, "------ End of Datacollection stops ------ ");
						return diagData;
			}
		// The multiplication is in int and the division in double; 3 errors out of 40 monitors
		// give 300 / 40.0 = 7.5 percent.
		double dcStopPercentage = (errorCount*100)/Double.valueOf(totalMonitorCount);
		
		log(RESULT,"DiagnosticAPM.getPollingStopsPercentage():\tdata collection(%) ===> "+dcStopPercentage);
		
		int status = threshApplier.applyThreshold(diagnosticName, dcStopPercentage, thresholdType, Double.parseDouble(criticalThreshold), consecPollsCount); 
		
		// Only a status of 1 from the applier yields the failure entry; any other status yields
		// the success entry.
		if ( status == 1 ){ 
			String details="";
			if(resids.size()>0)
			{ 
				HashMap<String, String> displayNames = DiagnosticsAPIUtil.getMultipleDisplaynames(resids);
				details = DiagnosticsAPIUtil.getDisplaynameString(displayNames);
			} 
			description = FormatUtil.getString("am.webclient.diagnostic.datacollection.failure.description", new Object[]{dcStopPercentage,details});
			diagData.add(SelfDiagnosticUtil.constructDiagData(diagnosticName +"_POLLINGSTOPS",FormatUtil.getString("am.webclient.diagnostic.datacollection.failure.message"),description,1,System.currentTimeMillis(),null,null));   
		}else{
			description = FormatUtil.getString("am.webclient.diagnostic.datacollection.success.description");
			diagData.add(SelfDiagnosticUtil.constructDiagData(diagnosticName +"_POLLINGSTOPS",FormatUtil.getString("am.webclient.diagnostic.datacollection.success.message"),description,5,System.currentTimeMillis(),null,null));
		} 
			
		log(TEST, "------ End of Datacollection stops ------ ");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return diagData;
	}
	

	/**
	 * For each of four tables, measures how far the table's largest id has advanced through the id
	 * block assigned to this managed server and grades it CLEAR, WARNING or CRITICAL.
	 */
	public Vector<DiagnosticsData> checkIDOutOfRange(AbstractDiagnosticTool diagnostic, String diagnosticName, String thresholdType, String criticalThreshold, int consecPollsCount) throws Exception {
		log(TEST, "------ checkIDOutOfRange started ------ ");
		List<String> tables = new ArrayList<String>();
		tables.add("AM_ManagedObject");
		tables.add("Alert");
		tables.add("Event");
		tables.add("AM_PARENTCHILDMAPPER");
		String status = null;
		Vector<DiagnosticsData> diagData = new Vector<DiagnosticsData>();
		try {
			// The configured critical value serves here as the warning bound, while 99 percent is
			// the fixed critical bound.
			int critical = 99; 	// percentage of the allotted range from which the status is critical
			String description = null;
			int index = EnterpriseUtil.getManagedServerIndex();
			String maxID,colname;
			boolean synchStatus = EnterpriseUtil.isAdminSyncEnabled();
			boolean sendDisableSynch = false;
			for(String table:tables){
				// AM_PARENTCHILDMAPPER uses RELATIONSHIPID, AM_ManagedObject uses RESOURCEID, and
				// Alert and Event use ID.
				colname = ("AM_PARENTCHILDMAPPER".equalsIgnoreCase(table)) ? "RELATIONSHIPID" : (("AM_ManagedObject".equalsIgnoreCase(table)) ? "RESOURCEID" : "ID"); 
				// An empty table or non-numeric result makes parseLong throw; the outer catch then
				// ends the loop, so later tables get no entry but entries already added are still
				// returned.
				maxID = DBUtil.getSingleDataFromDB("select max("+colname+") from "+table);
				long threshold = 0;
				if("AM_PARENTCHILDMAPPER".equals(table)) {
					// The mapper table's block is five times wider, starting at RANGE*index*5 and
					// spanning RANGE*5.
					threshold = (Math.subtractExact(Long.parseLong(maxID), (EnterpriseUtil.RANGE*index*5)))*100 / (EnterpriseUtil.RANGE*5);
				} else {
					// With a RANGE of 1000 and index 2, the block begins at 2000, so a max id of
					// 2990 gives 990*100/1000 = 99 percent; subtractExact throws on overflow
					// instead of wrapping.
					threshold = (Math.subtractExact(Long.parseLong(maxID), (long)EnterpriseUtil.RANGE*index))*100 / EnterpriseUtil.RANGE;
				}
				// With a critical value of 80, 99 or more is CRITICAL, 80 to 98 is WARNING, and
				// anything lower is CLEAR.
				status = (critical <= threshold) ? "CRITICAL" : ( (Integer.parseInt(criticalThreshold.trim()) <= threshold) ? "WARNING" : "CLEAR" );
				log(TEST, " checkIDOutOfRange : "+table+" maxID :"+maxID+" status : "+status+" threshold : "+threshold+" status : "+status+" criticalThreshold : "+criticalThreshold+" synchStatus : "+synchStatus);
				if("CRITICAL".equalsIgnoreCase(status)){
					// Chooses between two resource keys for the contact shown in the message,
					// based on whether the user type is "R".
					String supportMailID = (Constants.getUserType().equals("R")) ?  FormatUtil.getString("product.talkback.mailid") : FormatUtil.getString("itom.talkback.mailid");
					description = FormatUtil.getString("am.webclient.diagnostic.idoutofrange.message",new Object[]{table,supportMailID});
					diagData.add(SelfDiagnosticUtil.constructDiagData("IDOUTOFRANGE_"+table,description,description,1,System.currentTimeMillis(),null,null));
					// Disabling is only recorded here and sent once after all tables are checked,
					// so several critical tables still produce a single request.
					if(EnterpriseUtil.isManagedServer() && synchStatus) { // if synching is enabled in this managed server, we need to disable the synch.
						sendDisableSynch = true;
					}
				}else if("WARNING".equalsIgnoreCase(status)){
					// The arguments are the table, the used percentage, the configured bound and
					// the percentage left; 85 percent used passes 15 as the last value.
					description = FormatUtil.getString("am.webclient.diagnostic.idsinwarningrange.message",new Object[]{table,threshold,criticalThreshold,(100-threshold)});
					// Severity 4 is used only for the warning grade.
					diagData.add(SelfDiagnosticUtil.constructDiagData("IDOUTOFRANGE_"+table,description,description,4,System.currentTimeMillis(),null,null));
				}else if("CLEAR".equalsIgnoreCase(status)){
					description = FormatUtil.getString("am.webclient.diagnostic.idsinclearrange.message",new Object[]{table});
					diagData.add(SelfDiagnosticUtil.constructDiagData("IDOUTOFRANGE_"+table,description,description,5,System.currentTimeMillis(),null,null));
				}
			}
			// The request goes to the admin server only when a table was critical on a managed
			// server with sync enabled.
			if(sendDisableSynch) {
				String requestUri = "/AppManager/json/ApmAdminServices/syncDisableforManagedserver";
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("syncdisable", "false");
				// Sends the start of this server's block, RANGE*index, as a decimal string.
				paramMap.put("ALLOTED_GLOBAL_RANGE", EnterpriseUtil.RANGE*index+"");

				try {
					// A failed post is logged and swallowed, so the entries built above are still
					// returned.
					EnterpriseUtil.getResponseFromAdminUsingPostMethod(requestUri,paramMap);
				}
				catch (Exception e) {
					e.printStackTrace();
					log(ERROR, "Exception occured while disabling managed server sync" + " | Error msg - "+e.getMessage());
				}
			}
			log(TEST, "------ End of checkIDOutOfRange ------ ");
		} catch (Exception ex) {
			ex.printStackTrace();
			log(ERROR, "Exception occured while checking resourceid range" + " | Error msg - "+ex.getMessage());
		}
		return diagData;
	}
	
	
}
