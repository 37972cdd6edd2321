/*
 * Polls one vCenter per call: after checking that the vCenter resource is managed and not under
 * maintenance, it fetches the inventory, reconciles it with the stored monitor tree, and then
 * stores cluster and resource-pool metrics. Reconciliation creates ESX host monitors and groups of
 * type 1009, 1010 or 1012 that are not yet stored, moves existing ones whose parent changed, and
 * deletes ESX hosts that stay absent from the inventory over several polls. The ids under the
 * vCenter are gathered once per poll and passed through the inventory and metric steps. Groups
 * created during reconciliation are appended to that list, so the metric step can resolve them in
 * the same poll. Each metric set goes through threshold and RCA evaluation before being
 * batch-inserted, and most errors are printed and swallowed so one failing element does not stop
 * the others.
 */
package com.calvodex.appmanager.vservers.vmware;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.fault.AMAttributesDependencyAdder;
import com.adventnet.appmanager.fault.AMRCAnalyser;
import com.adventnet.appmanager.fault.AMThresholdApplier;
import com.adventnet.appmanager.fault.FaultUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.dao.AMManagedObject;
import com.adventnet.appmanager.server.discovery.DiscoveryUtil;
import com.adventnet.appmanager.server.framework.AMScriptProcess;
import com.adventnet.appmanager.server.framework.AM_KeyValueDataCollector;
import com.adventnet.appmanager.server.framework.MGMoPollerInf;
import com.adventnet.appmanager.server.framework.NewMonitorUtil;
import com.adventnet.appmanager.server.framework.credentialManager.CredentialManagerUtil;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionDBUtil;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.DashboardUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.MGUtil;
import com.adventnet.appmanager.util.ReportUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.eventdb.Event;
import com.calvodex.appmanager.vservers.util.VMMonitorDBUtil;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Instance state is filled by setResID and initiateDC and then read by the private helpers, so
 * setResID must run before initiateDC, and the connection fields hold values only after initiateDC
 * has read its arguments.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class AMVCenterPoller implements MGMoPollerInf {

	public String collecttime = "";
	protected Scheduler schedular = null;
	public String nextdc = "";
	// Parsed from the string given to setResID; serves as the root of this vCenter's tree, as the
	// default parent of new elements and as the key in log lines.
	private Long resourceid;
	// Stamped at the start of initiateDC and used only for the maintenance check.
	private long collectiontime = -1;
	// Passed with the resource id to the maintenance check in initiateDC.
	private int availabilityID = 9000;
	// Static, so the counts survive across poller instances and are shared by every vCenter polled
	// in this JVM; keys are ESX resource ids as strings and values count consecutive polls in
	// which the host was absent.
	private static Hashtable missingESXHash = new Hashtable();
	// Created anew on each initiateDC call from the connection fields and used for both the
	// inventory fetch and the metric fetch.
	private VCenterDataCollector vCenterDC = null;
	// Connection settings copied from the poll arguments; updateInventory reuses them as the
	// arguments of ESX monitors it creates when hosts are polled through the vCenter.
	private String hostName;
	private Integer port;
	private String userName;
	private String password;
	private String sslVersion;
	// Also written into the script arguments of ESX hosts that are created or re-parented.
	private Integer pollinterval;
	// Credential-manager id and mode from the arguments; when the mode is CM the id is copied to
	// new ESX monitors and linked to them.
	private String credId;
	private String credValue;
	// Passed unchanged as DiscoveryFilterRegex to ESX monitors created through the vCenter.
	private String discFilterRegex;

	// Must be called before initiateDC, which unboxes resourceid; Long.parseLong throws
	// NumberFormatException for a non-numeric id.
	@Override
	public void setResID(String resID)
	{
		this.resourceid = Long.parseLong(resID);		
	}
	
	// Runs one full poll in a fixed order: skip check, argument unpacking, inventory
	// reconciliation, then metric storage, because metric rows are matched to groups that the
	// inventory step may have just created.
	@Override
	public void initiateDC(HashMap arguments)
	{
		this.collectiontime = System.currentTimeMillis();
		// An unmanaged or under-maintenance vCenter returns before any connection is made, so
		// nothing is reconciled or stored for that poll.
		if(DataCollectionControllerUtil.isUnManaged(String.valueOf(this.resourceid)) || DataCollectionControllerUtil.underMaintenance(this.resourceid.intValue(),availabilityID, this.collectiontime))
		{
			AMLog.debug("[AMVCenterPoller:initiateDC] :Vcenter Resourceid :"+this.resourceid +" is in unmanaged or undermaintenance state");
			return;
		}
		this.hostName = (String)arguments.get("HOSTNAME");
		this.port = (Integer)arguments.get("PORT");
		this.userName = (String)arguments.get("USERNAME");
		this.password = (String)arguments.get("PASSWORD");
		this.sslVersion = (String)arguments.get("VERSION");
		// The user name and password arrive with special characters encoded and are decoded before
		// use, both for the connection and for the arguments of new ESX monitors.
		this.userName = FormatUtil.decodeSplCharacters(userName);
		this.password = FormatUtil.decodeSplCharacters(password);
		this.pollinterval = (Integer)arguments.get("pollinterval");
		credId = (String)arguments.get("cmValue");
		credValue = (String)arguments.get("CredentialDetails");
		// Both flags are read through toString(), so the arguments map must contain them; they are
		// read outside the try block, so an exception here reaches the caller.
		boolean isHostDCviaVC = Boolean.parseBoolean(arguments.get("isHostDCviaVC").toString());
		int discoverAndMonitorVM = Integer.parseInt(arguments.get("discoverAndMonitorVM").toString());
		discFilterRegex = (String)arguments.get("discFilterRegex");
		// The port must be present, since toString() is called on the Integer taken from the
		// arguments.
		vCenterDC = new VCenterDataCollector(this.hostName, this.port.toString(), this.userName, this.password, this.sslVersion);
		try {
			HashMap<String, Object> inventoryList = vCenterDC.fetchInventory();
			// The full inventory is logged only at log level 4.
			if(AMLog.getLogLevel() == 4)
			{
				AMLog.info("[AMVCenterPoller:initiateDC] :Vcenter Resource :"+this.resourceid +" inventoryList:"+inventoryList);
			}
			// childTreeList holds resource ids as strings: every descendant of the vCenter plus
			// the vCenter itself, so lookups restricted to it also match elements attached
			// directly to the vCenter.
			Vector childTreeList = new Vector();
			DBUtil.getChildIDs(childTreeList, String.valueOf(this.resourceid));
			childTreeList.add(String.valueOf(this.resourceid));
			if (AMLog.getLogLevel() == 4)
			{
				AMLog.info("AMVCenterPoller : updateInventory : getLastLevelSubGroup("+resourceid+") =============>" + childTreeList);
			}
			// updateInventory may append the ids of groups it creates to childTreeList, which is
			// why the same Vector is then handed to insertVCenterData.
			this.updateInventory(this.hostName, inventoryList, isHostDCviaVC, discoverAndMonitorVM, childTreeList);
			Hashtable<String, ArrayList<Hashtable<String, Object>>> values = vCenterDC.getDataFromVCenter();
			this.insertVCenterData(this.resourceid, values, childTreeList);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AMLog.debug("[AMVCenterPoller:initiateDC] Exception while getting the data from vcenter and persisting for "
					+ "Vcenter with hostname :"+this.hostName);
		}
		
	}
	
	 // Stores one row per attribute for each cluster in the cluster list, then hands the
	 // resourcepool list to insertRPMetrics. Each cluster is matched to a stored resource by its
	 // name within childTreeList; a cluster that matches nothing gets no thresholds and no rows.
	 // All rows of one call share curtime, so one poll's values carry one timestamp.
	 private void insertVCenterData(long vcenterID, Hashtable<String, ArrayList<Hashtable<String, Object>>> valuesToInsert, Vector childTreeList)
	{
	    ArrayList clusterValueList = new ArrayList(); 
    	long curtime = System.currentTimeMillis();
    	
    	if(AMLog.getLogLevel() == 4){
			AMLog.info("[AMVCenterPoller:insertVCenterData] :vcenterid -- "+vcenterID +": valuesToInsert=============>"+valuesToInsert);
    	}
    	PreparedStatement ps1 = null;
    	
	   try
	   {
		   // One statement serves every cluster; its batch is filled and executed once per cluster
		   // and closed in the finally block.
		   ps1 = AMConnectionPool.getConnection().prepareStatement("insert into AM_VMWARECLUSTER_METRICS values (?,?,?,?,?)");
        
	       if (valuesToInsert.get("cluster") != null)
	       {
	           clusterValueList = (ArrayList) valuesToInsert.get("cluster");
	           ArrayList<Integer> clusterAttributeIdList = null;
	           ArrayList<Double> clusterPolledValues = null;
	           int resid = -1;
	           
	           for(int i = 0;i < clusterValueList.size();i++)
	           {
	             // Reset for every cluster, so a cluster that fails to resolve leaves empty lists
	             // and adds no rows to the batch below.
	             resid = -1;
	             clusterAttributeIdList = new ArrayList<Integer>();
	             clusterPolledValues = new ArrayList<Double>(); 
	             Hashtable elementDetails = (Hashtable) clusterValueList.get(i);
	             String resourceName = (String) elementDetails.get("name");
	             // Resolves the cluster name to a resource id inside this vCenter's tree; -1 means
	             // not found or query failure.
	             resid = getResourceIdFromChildList(resourceName, childTreeList);
	             
	             if(resid != -1)
	             {
		              // Each metric defaults to -1 when absent from the collected map, and that -1
		              // is still thresholded and stored.
		              double numHosts = -1;
		              if (elementDetails.get("clustercomputeresource.summary.numHosts") != null)
		              {
		            	  // Summary values arrive as strings; a value that Double.parseDouble
		            	  // rejects throws out of the loop to the outer catch, which also skips
		            	  // the resource-pool step.
		            	  numHosts = Double.parseDouble((String) elementDetails.get("clustercomputeresource.summary.numHosts"));
		              }
		              
		              double totalCpu = -1;
		              if (elementDetails.get("clustercomputeresource.summary.totalCpu") != null)
		              {
		            	  totalCpu = Double.parseDouble((String) elementDetails.get("clustercomputeresource.summary.totalCpu"));
		              }
		
		              double totalMemory = -1;
		              if (elementDetails.get("clustercomputeresource.summary.totalMemory") != null)
		              {
		            	  totalMemory = Double.parseDouble((String) elementDetails.get("clustercomputeresource.summary.totalMemory"));
		            	  // Divides by 1024*1024; for example a totalMemory of 34359738368 becomes
		            	  // 32768.0.
		            	  totalMemory = (totalMemory / 1048576.0);
		              }
		              
		              double effectiveCpu = -1;
		              if (elementDetails.get("clustercomputeresource.summary.effectiveCpu") != null)
		              {
		            	  effectiveCpu = Double.parseDouble((String) elementDetails.get("clustercomputeresource.summary.effectiveCpu"));
		              }
		              
		              double effectiveMemory = -1;
		              if (elementDetails.get("clustercomputeresource.summary.effectiveMemory") != null)
		              {
		            	  effectiveMemory = Double.parseDouble((String) elementDetails.get("clustercomputeresource.summary.effectiveMemory"));
		              }
		              
		              double numCpuCores = -1;
		              if (elementDetails.get("clustercomputeresource.summary.numCpuCores") != null)
		              {
		            	  numCpuCores = Double.parseDouble((String) elementDetails.get("clustercomputeresource.summary.numCpuCores"));
		              }
		              
		              double numCpuThreads = -1;
		              if (elementDetails.get("clustercomputeresource.summary.numCpuThreads") != null)
		              {
		            	  numCpuThreads = Double.parseDouble((String) elementDetails.get("clustercomputeresource.summary.numCpuThreads"));
		              }
		              
		              double network = -1;
		              if (elementDetails.get("clustercomputeresource.network") != null)
		              {
		            	  // Network and datastore values go through toString() first, so they need
		            	  // not be strings.
		            	  network = Double.parseDouble(elementDetails.get("clustercomputeresource.network").toString());
		              }
		              
		              double datastore = -1;
		              if (elementDetails.get("clustercomputeresource.datastore") != null)
		              {
		            	  datastore = Double.parseDouble(elementDetails.get("clustercomputeresource.datastore").toString());
		              }
		              
		              double failover = -1;
		              if (elementDetails.get("clusterServices.failover.latest") != null) 
		              {
		            	  // Performance counters arrive as a List and only the first element is
		            	  // used; an empty list throws to the outer catch, leaving the remaining
		            	  // clusters and all resource pools unprocessed.
		            	  failover = Double.parseDouble(((List) elementDetails.get("clusterServices.failover.latest")).get(0).toString());
		              }
		              
		              double cpuutil = -1;
		              if (elementDetails.get("cpu.usage.average") != null) 
		              {
		            	  cpuutil = Double.parseDouble( ((List) elementDetails.get("cpu.usage.average")).get(0).toString());
		              }
		              
		              double cpuutilmhz = -1;
		              if (elementDetails.get("cpu.usagemhz.average") != null) 
		              {
		            	  cpuutilmhz = Double.parseDouble(((List) elementDetails.get("cpu.usagemhz.average")).get(0).toString());
		              }
		              
		              double memutil = -1;
		              if (elementDetails.get("mem.usage.average") != null) 
		              {
		            	  memutil = Double.parseDouble(((List) elementDetails.get("mem.usage.average")).get(0).toString());
		              }
		              
		              double memactive = -1;
		              if (elementDetails.get("mem.active.average") != null) 
		              {
		            	  memactive = Double.parseDouble(((List) elementDetails.get("mem.active.average")).get(0).toString());
		              }
		              
		              double memconsumed = -1;
		              if (elementDetails.get("mem.consumed.average") != null) 
		              {
		            	  memconsumed = Double.parseDouble(((List) elementDetails.get("mem.consumed.average")).get(0).toString());
		              }
		              
		              double memswap = -1;
		              if (elementDetails.get("mem.swapused.average") != null) 
		              {
		            	  memswap = Double.parseDouble( ((List) elementDetails.get("mem.swapused.average")).get(0).toString());
		              }
		              
		              // Ids and values are paired strictly by index in doApplyThresholdForAttib
		              // and convertGivenDataAsBatch, 16 of each. failover is read early but added
		              // last, so it pairs with the last id, 7936; reordering either list shifts
		              // every later pairing.
		              clusterAttributeIdList.add(7911);
		              clusterAttributeIdList.add(7912);
		              clusterAttributeIdList.add(7913);
		              clusterAttributeIdList.add(7914);
		              clusterAttributeIdList.add(7915);
		              clusterAttributeIdList.add(7916); 
		              clusterAttributeIdList.add(7917);
		              clusterAttributeIdList.add(7918);
		              clusterAttributeIdList.add(7919); 
		              clusterAttributeIdList.add(7930);
		              clusterAttributeIdList.add(7931);
		              clusterAttributeIdList.add(7932); 
		              clusterAttributeIdList.add(7933);
		              clusterAttributeIdList.add(7934);
		              clusterAttributeIdList.add(7935); 
		              clusterAttributeIdList.add(7936);
		                          
		              clusterPolledValues.add(numHosts);
		              clusterPolledValues.add(totalCpu);
		              clusterPolledValues.add(totalMemory);
		              clusterPolledValues.add(effectiveCpu);
		              clusterPolledValues.add(effectiveMemory);
		              clusterPolledValues.add(numCpuCores);
		              clusterPolledValues.add(numCpuThreads);
		              clusterPolledValues.add(network);
		              clusterPolledValues.add(datastore); 
		              clusterPolledValues.add(cpuutil);
		              clusterPolledValues.add(cpuutilmhz);
		              clusterPolledValues.add(memutil);
		              clusterPolledValues.add(memactive);
		              clusterPolledValues.add(memconsumed);
		              clusterPolledValues.add(memswap);
		              clusterPolledValues.add(failover);
		
		              
		              //**threshold call
		              this.doApplyThresholdForAttib(resid, clusterAttributeIdList, clusterPolledValues, curtime);
		              // Runs RCA for attribute 18 of the cluster at this poll's time; only a
		              // result of 0 enters the block below.
		              int health1 = new AMRCAnalyser().applyRCA(resid, 18, curtime);
		              AMLog.debug("AMVCenterPoller : insertVCenterData : health1 ===================>" + health1 + " resid=" + resid + " curtime=" + curtime);
		              if(health1 == 0)
		              {
		            	  AMThresholdApplier apply  = new AMThresholdApplier();
		  				  // Applies value 1 to attribute 17 of the cluster before raising the
		  				  // event, using the current clock instead of curtime.
		  				  apply.applyThreshold(resid,17, 1L, System.currentTimeMillis());  
		            	  // The event targets entity resid_18 in category 18 with severity 5 and
		            	  // is passed to FaultUtil.addEvent with the type string HAI.
		            	  Properties eventProp = new Properties();
		  				  Event event = new Event();
		  				  eventProp.put("node", "");
		  				  eventProp.put("source", ""+resid);
		  				  eventProp.put("category", "18");
		  				  eventProp.put("groupName", "AppManager"); //No i18n
		  				  eventProp.put("entity", resid+"_18"); //No i18n 
		  				  eventProp.put("time", String.valueOf(curtime)); //No i18n 
		  				  eventProp.put("severity", String.valueOf(5));  //No i18n
		  				  eventProp.put("text", ""); 
		  				  event.setProperties(eventProp);
		  				  //**create fault
		  				  FaultUtil.addEvent(event,2, "HAI"); //No i18n
		              }
	             }
	             // The batch insert is attempted even for an unresolved cluster, where the empty
	             // lists add nothing; a failure here is printed and the loop goes on with the next
	             // cluster.
	             try
		         {
		           this.convertGivenDataAsBatch(ps1, clusterAttributeIdList, clusterPolledValues, resid, curtime);
		           AMConnectionPool.executeBatch(ps1);
		         }
		         catch(Exception exc)
		         {
		        	 exc.printStackTrace();
		         }
	          }
	       }// end of cluster
	       //resourcepool
	       if (valuesToInsert.get("resourcepool") != null)
	       {
	    	   // Resource pools are handled only after every cluster, inside the same try, reusing
	    	   // childTreeList but with their own statement.
	    	   this.insertRPMetrics((ArrayList) valuesToInsert.get("resourcepool"),childTreeList);
	       }
	   }//try
   		catch(Exception ee)
   		{
   			ee.printStackTrace();
   		}
   		finally
   		{
    	   AMConnectionPool.closePreparedStatement(ps1);
   		}
   }
	 
	 // Finds the resource id whose RESOURCENAME equals resourceName and whose id is in
	 // childTreeList, so an equal name under another vCenter is not matched. Placeholder 1 is the
	 // name and the IN clause takes one placeholder per tree id, bound from index 2; for the tree
	 // ["12","45"] the ids bind at 2 and 3. Returns the first row's id, or -1 when nothing matches
	 // or the query fails.
	 private int getResourceIdFromChildList(String resourceName,Vector childTreeList)
	 {
		int toReturn = -1;
		PreparedStatement ps = null;
	    ResultSet rs = null;
	    
		try
		{
		  ps = AMConnectionPool.getPreparedStatement("select RESOURCEID from AM_ManagedObject where RESOURCENAME= ? and RESOURCEID "+DBQueryUtil.getInPreparedStmt(childTreeList.size()));
		  ps.setString(1, resourceName);
		  for(int i = 0; i < childTreeList.size(); i++)
		  {
			  // Tree ids are stored as strings and must parse as longs; a non-numeric entry makes
			  // the method return -1.
			  ps.setLong(i+2, Long.parseLong((String)childTreeList.get(i)));
		  }
          rs = AMConnectionPool.executeQuery(ps);
          if(rs.next())
          {
        	  toReturn = rs.getInt("RESOURCEID");
          }
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return toReturn;
		}
	    finally
	    {
	      AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
	    }
	    return toReturn;
	 }
	 
	 
	  // Reconciles the fetched inventory with stored resources in two passes. The first pass puts
	  // every element's key into one IN query that returns the stored resource and its current
	  // parent; the second pass walks the same elements to create what is missing and re-parent
	  // what moved. parentIDs maps a group's resource name to its id as groups are found or
	  // created, so children visited later can attach to them. esxUUIDHash collects UUID to name
	  // for each host handled and drives auto-deletion at the end.
	  private void updateInventory(String displayname, HashMap<String, Object> inventoryData, boolean isHostDCviaVC, int discoverAndMonitorVM, Vector childTreeList)
	  {
	    PreparedStatement inventoryCheck = null;
	    ResultSet inventoryCheckSet = null;
	    CredentialManagerUtil credUtil = new CredentialManagerUtil();	    
		try
	    {
	      Hashtable<String,String> esxUUIDHash = new Hashtable<String,String>();
	      // A LinkedHashMap keeps the fetch order, and a parent must be visited before its
	      // children for its id to be in parentIDs when they are created.
	      LinkedHashMap<String, ArrayList<HashMap<String, String>>> inventoryList = (LinkedHashMap<String, ArrayList<HashMap<String, String>>>)inventoryData.get("InventoryData");
	      Hashtable parentIDs = new Hashtable();
	      HashMap<String, String> inventoryElement = new HashMap<String, String>();
	      HashMap<String, HashMap<String, String>> availableElementInAPM = new HashMap<String, HashMap<String,String>>();
	      // totalComponentCount must equal the number of elements over all lists: the query gets
	      // exactly that many placeholders and the loop below binds one per element.
	      int totalComponentSize = Integer.parseInt(String.valueOf(inventoryData.get("totalComponentCount")));
	      HashMap<String, String> eachAvailbleElementDetail = new HashMap<String, String>();
	      
	      //Check the existing resources from APM, together with their current parent
	      inventoryCheck = AMConnectionPool.getPreparedStatement("SELECT AM1.RESOURCENAME, AM1.RESOURCEID, AM1.DISPLAYNAME, AM2.RESOURCENAME, AM2.RESOURCEID, AM1.TYPE FROM AM_ManagedObject AM1 INNER JOIN AM_PARENTCHILDMAPPER PCM ON PCM.CHILDID=AM1.RESOURCEID LEFT JOIN AM_ManagedObject AM2 ON AM2.RESOURCEID=PCM.PARENTID WHERE AM1.RESOURCENAME "+DBQueryUtil.getInPreparedStmt(totalComponentSize));
	      String uuid = "";
	      // Placeholders are 1-based, so the counter starts at 1 and advances once per element.
	      int componentcount = 1;
	      for (Map.Entry<String, ArrayList<HashMap<String, String>>> eachComponent : inventoryList.entrySet())//No I18N
	      {
	        ArrayList<HashMap<String, String>> eachComponentList = eachComponent.getValue();
	        for (int i = 0; i < eachComponentList.size(); i++)
	        {
	          inventoryElement = eachComponentList.get(i);
	          // Hosts are keyed by NAME and other elements by UUID, the same rule isNewElement and
	          // checkAndUpdateParentElement use.
	          if(!"HostSystem".equals(inventoryElement.get("TYPE")))
	          {
	        	  uuid = inventoryElement.get("UUID").trim();
	          }
	          else
	          {
	        	  uuid = inventoryElement.get("NAME").trim();
	          }
	          inventoryCheck.setString(componentcount, uuid);
	          componentcount++;
	        }
	      }
	      inventoryCheckSet = AMConnectionPool.executeQuery(inventoryCheck);
	      while (inventoryCheckSet.next())
	      {
	    	  // A row is kept when the resource is in this vCenter's tree or when its sixth
	    	  // column, TYPE, is VMWare ESX/ESXi, so a host stored under another group is still
	    	  // recognised by name.
	    	  if(childTreeList.contains(inventoryCheckSet.getString("RESOURCEID")) || ("VMWare ESX/ESXi".equalsIgnoreCase(inventoryCheckSet.getString(6))))
	    	  {
		    	  eachAvailbleElementDetail = new HashMap<String, String>();//No I18N
		          eachAvailbleElementDetail.put("RESOURCENAME", inventoryCheckSet.getString(1).trim());
		          eachAvailbleElementDetail.put("RESOURCEID",inventoryCheckSet.getString(2));
		          eachAvailbleElementDetail.put("DISPLAYNAME",inventoryCheckSet.getString(3));
		          // notEmpty turns a null, empty or literal null parent into an empty string,
		          // which checkAndUpdateParentElement reads as no parent.
		          eachAvailbleElementDetail.put("PARENTRESOURCENAME", this.notEmpty(inventoryCheckSet.getString(4), "").trim());//No I18N
		          eachAvailbleElementDetail.put("PARENTRESOURCEID", this.notEmpty(inventoryCheckSet.getString(5), ""));//No I18N
		          // Keyed by the trimmed RESOURCENAME, the same key bound in the first pass; a
		          // resource with several mapping rows keeps the last one read.
		          availableElementInAPM.put(inventoryCheckSet.getString("RESOURCENAME").trim(), eachAvailbleElementDetail);//No I18N
	    	  }
	      }
	      for (Map.Entry<String, ArrayList<HashMap<String, String>>> eachComponent : inventoryList.entrySet())//No I18N
	      {
	        ArrayList<HashMap<String, String>> eachComponentList = eachComponent.getValue();
	        for (int i = 0; i < eachComponentList.size(); i++)
	        {
	          inventoryElement = eachComponentList.get(i);
	          String elementName = inventoryElement.get("NAME").trim();
	          String elementType = inventoryElement.get("TYPE");
	          String elementParent = inventoryElement.get("PARENT").trim();
	          String elementParentType = inventoryElement.get("PARENTTYPE");
	          // UUID is trimmed for every element here, hosts included, so the inventory must
	          // supply it for each entry.
	          uuid = inventoryElement.get("UUID").trim();
	          if (elementType.equals("HostSystem"))
	          {
	        	  // A host is created only if all three checks find it absent: no row from the
	        	  // first query under its name, isESXpresent returning "0", and isNewElement
	        	  // returning false. isNewElement returns true when the resource already exists
	        	  // and may rename a host found by UUID, which then takes the re-parent branch.
	        	  if (!availableElementInAPM.containsKey(elementName) && "0".equals(VMMonitorDBUtil.isESXpresent(uuid, elementName)) && !this.isNewElement(elementName, uuid, elementType, elementParent, elementParentType, childTreeList, resourceid, parentIDs))  //NO I18N
	        	  {
	        		  // The vCenter is the default parent; the value in parentIDs stored under
	        		  // this element's PARENT overrides it only when a group under that exact key
	        		  // was seen earlier in this pass.
	        		  long parentID = resourceid;
	                  if (parentIDs.get(elementParent) != null)
	                  {
	                    // Entries are Integer for created groups and String for found ones, so
	                    // String.valueOf makes both parseable.
	                    parentID = Integer.parseInt(String.valueOf(parentIDs.get(elementParent)));
	                  }
	            	  int baseid = 0;
	            	  String amcreated = null;
	            	  String dctype = null;
	            	  String dcclass = null;
	            	  String basetype = null;
	            	  String childmonitortype = "VMWare ESX/ESXi";
	            	  Map basetypedescmap = null;  
	        		  DiscoveryUtil dutil = new DiscoveryUtil();
	        		  try
	                  {
	                	  //gets the basetypedescriptor map for the monitor type
	    				  basetypedescmap = dutil.getBaseTypeDetailsForHost(childmonitortype);
			                  // Base-type details are read once per new host; if the lookup fails,
			                  // baseid stays 0 and the string fields stay null, and creation still
			                  // goes on with those values.
			                  if(basetypedescmap.size() > 0)
			                  {
				    				  baseid = (Integer)basetypedescmap.get("baseId");
				    				  amcreated = (String)basetypedescmap.get("amCreated");
				    				  dctype = (String)basetypedescmap.get("dcType");
				    				  dcclass = (String)basetypedescmap.get("dcClass");
				    				  basetype = (String)basetypedescmap.get("baseType");
			                  }	    				  
	                   }
	            	   catch(Exception exc)
	                   {
	            		   exc.printStackTrace();
	            		   AMLog.debug("Unable to add child resources for type "+childmonitortype);
	                   }
	        		  int childresourceid = 0;
			          
			          AMAttributesDependencyAdder adder = new AMAttributesDependencyAdder();
			          PreparedStatement ps = null;
			          try 
	                  {
	                	  if (isHostDCviaVC) {
	        				  childresourceid = NewMonitorUtil.mocreate(elementName, elementName, childmonitortype, -1, 2);
	        			  }
	        			  else {
	        				  childresourceid = NewMonitorUtil.mocreate(elementName, elementName, childmonitortype, -1);
	        			  }
	                	  // A non-positive id means creation failed; continue moves to the next
	                	  // inventory element, skipping arguments, scheduling and the esxUUIDHash
	                	  // entry for this host.
	                	  if(childresourceid <= 0)
	                	  {
	                		  AMLog.debug("Unable to add child resource " + elementName +" for type "+childmonitortype);
	                		  continue;
	                	  }
	                	  /*insert a row in scriptArgs table*/
	                	  ps = AMConnectionPool.getConnection().prepareStatement("insert into AM_ScriptArgs(resourceid,scriptname,arguements,opfile,opdelimiter,timeout,mode,displayname,pollinterval,serversite,executiondirectory,serverpath) values (?,?,'','','=',120,'',?,?,'','','')");
						  ps.setInt(1,childresourceid);
						  ps.setString(2,elementName);
						  ps.setString(3,elementName);
						  ps.setInt(4,pollinterval);
						  ps.executeUpdate(); ps.close();              		  
	                	  adder.addInterDependentAttributes(childresourceid);		                	  
	                  }
	                  catch (Exception ee)
	                  {
	                	  ee.printStackTrace();
	                  }  
	                  finally
	                  {
	                	  AMConnectionPool.closePreparedStatement(ps);
	                  }
			          NewMonitorUtil newMonObj = new NewMonitorUtil(); 
			          // Arguments for the new monitor are built as properties and stored below by
			          // insertArgumentsforResource against childresourceid and baseid.
			          ArrayList args = NewMonitorUtil.getArgsforConfMon(childmonitortype); 
			          Properties argsprops = new Properties(); 
			          argsprops.setProperty("Port", String.valueOf(port));
			          argsprops.setProperty("version", sslVersion);
			          // Through the vCenter, the host monitor reuses this vCenter's address,
			          // credentials, VM discovery setting and filter; otherwise it gets its own
			          // host name with fixed credentials and settings.
			          if (isHostDCviaVC) {
			        	    argsprops.setProperty("HostName", hostName);
							argsprops.setProperty("UserName", userName);
							argsprops.setProperty("Password", password);
							argsprops.setProperty("AddVMS", String.valueOf(discoverAndMonitorVM));
							if ("CM".equalsIgnoreCase(credValue)) 
							{
								argsprops.setProperty("cmValue",credId); //No I18N
								argsprops.setProperty("CredentialDetails", "cm"); //No I18N
								// In credential-manager mode the credential id is also linked to
								// the new resource; Long.valueOf requires credId to be numeric.
								credUtil.addToCredentialToResourceMap(Long.valueOf(credId), childresourceid);
								
							} 
							else 
							{
								argsprops.setProperty("CredentialDetails", "nocm"); //No i18N
								argsprops.setProperty("cmValue", "-1"); //No I18N
							}
							argsprops.setProperty("DiscoveryFilterRegex", discFilterRegex);
						}
						else 
						{
							argsprops.setProperty("HostName", elementName);
							argsprops.setProperty("UserName", "root");
							argsprops.setProperty("Password", "password");
							argsprops.setProperty("AddVMS", "2");
							argsprops.setProperty("CredentialDetails", "nocm");
							argsprops.setProperty("cmValue", "-1");
						}
			          
			          try
		                {
			        	 newMonObj.insertArgumentsforResource(args, childresourceid, baseid, argsprops, true);
			        	 dutil.addDependentAttributesForESXType(childmonitortype, childresourceid);
			        	 String[] resources ={String.valueOf(childresourceid)};
			        	 Vector forUpdate = new Vector();
			        	 // Attaches the new host under parentID; the queries returned in forUpdate
			        	 // are written through EnterpriseUtil.addUpdateQueryToFile.
			        	 MGUtil.updateManagedApplicationResources(String.valueOf(parentID),"xyz", resources, forUpdate);
			        	 if(forUpdate != null){
		                		 for(int k=0; k < forUpdate.size(); k++){
									EnterpriseUtil.addUpdateQueryToFile(forUpdate.get(k)+"");
		                		 }
			        	 }
			        	 if(!isHostDCviaVC)
			        	 {
			        		 // Only hosts not polled through the vCenter are marked unmanaged.
			        		 DataCollectionControllerUtil.updateUnManageMonitors(new String[]{}, String.valueOf(childresourceid));
			        	 }
					     // Scheduling uses the base-type details read earlier; if that lookup
					     // failed these entries are 0 or null.
					     Map<String,String> esxHostDetails = new HashMap<String,String>();		    				
	    				 esxHostDetails.put("resourceid",String.valueOf(childresourceid));	    				
	    				 esxHostDetails.put("HostName",elementName);    				
	    				 esxHostDetails.put("HostType",childmonitortype);
	    				 esxHostDetails.put("baseType", basetype);
	    				 esxHostDetails.put("baseId", String.valueOf(baseid));
	    				 esxHostDetails.put("amcreated", amcreated);
	    				 esxHostDetails.put("dcClass", dcclass);
	    				 esxHostDetails.put("dcType", dctype);
	    				 dutil.scheduleDCForHost(esxHostDetails,isHostDCviaVC);

		                } 
		                catch (Exception exc)
		                {
		                  exc.printStackTrace();
		                  AMLog.debug("Unable to parse and add the resource "+ elementName +" for type "+childmonitortype);
		                }
	        	  } 
	        	  else
	        	  {
	        		  // An existing host is checked for a parent change instead of being created.
	        		  this.checkAndUpdateParentElement(availableElementInAPM, inventoryElement, childTreeList, parentIDs);
	        	  }
	        	  // Every host reaching this line is recorded, new or existing;
	        	  // handleESXAutoDeletion treats a stored host whose name is not among these
	        	  // values as missing.
	        	  esxUUIDHash.put(uuid,elementName);
	          }
	          else
	          {
	        	  // Groups are keyed by UUID in availableElementInAPM and stored with the UUID as
	        	  // resource name; isNewElement returning true means the group already exists in
	        	  // this tree.
	        	  if (!availableElementInAPM.containsKey(uuid) && !this.isNewElement(elementName, uuid, elementType, elementParent, elementParentType, childTreeList, resourceid, parentIDs))
		          {
	        		  long parentID = resourceid;
	        		  // Default type 1009 with a datacenter description; a cluster gets 1010 and a
	        		  // resource pool 1012, whose description depends on whether its parent is a
	        		  // cluster. For example a ResourcePool whose parent type is
	        		  // ClusterComputeResource and PARENT is C1 gets 1012 and Resource Pool in
	        		  // Cluster C1; any other type stays 1009.
	        		  String gType = "1009";
	        		  String desc = "Datacenter in Virtual Infrastructure "+ displayname;
	        		  if (parentIDs.get(elementParent) != null)
	        		  {
	        			  parentID = Integer.parseInt(String.valueOf(parentIDs.get(elementParent)));
	        		  }
	        		  if (elementType.equals("ClusterComputeResource"))
	        		  {
	        			  gType = "1010";
	        			  desc = "Cluster in Datacenter "+ elementParent;
	        		  } 
	        		  else if (elementType.equals("ResourcePool") && elementParentType.equals("ClusterComputeResource"))
	        		  {
	        			  gType = "1012";
	        			  desc = "Resource Pool in Cluster "+ elementParent;
	        		  }
	        		  else if (elementType.equals("ResourcePool"))
	        		  {
	        			  gType = "1012";
	        			  desc = "Child Resource Pool in Resource Pool "+ elementParent;
	        		  }

	        		  // createSubGroup reads these keys; resourcename is the UUID, so later polls
	        		  // find the group by UUID.
	        		  HashMap hashmap1 = new HashMap();
	        		  hashmap1.put("name", elementName);//No i18N
	        		  hashmap1.put("description", desc);//No i18N
	        		  hashmap1.put("locationid", "-1");//No i18N
	        		  hashmap1.put("haid", String.valueOf(parentID));//No i18N
	        		  hashmap1.put("selectedowners_list", new String[0]);//No i18N
	        		  hashmap1.put("subGroupType", gType);//No i18N
	        		  hashmap1.put("resourcename", uuid);//No i18N
	        		  

	        		  // createSubGroup returns -1 when creation fails; such a group is not registered,
	        		  // so its children fall back to the vCenter as parent.
	        		  int chID = createSubGroup(hashmap1);
	        		  if (chID == -1)
	        		  {
	        			  continue;
	        		  }
	        		  // Registering the id under the UUID lets later children find it, and adding
	        		  // it to childTreeList lets later lookups and the metric step in this poll
	        		  // match it.
	        		  parentIDs.put(uuid, chID);
	        		  childTreeList.add(String.valueOf(chID));
	        		  try
	        		  {
		        		  // Only cluster groups get a dashboard, and a dashboard failure does not
		        		  // undo the group.
		        		  if("1010".equals(gType))
		        		  {
		        			  DashboardUtil.createVMWareClusterDashboard(chID,elementName);
		        		  }
	        		  }
	        		  catch (Exception ee)
	        		  {
	        			  ee.printStackTrace();
	        		  }
	        		  // New groups get value 1 for attribute 17 right after creation.
	        		  AMThresholdApplier apply  = new AMThresholdApplier();
		  				  apply.applyThreshold(chID,17, 1L, System.currentTimeMillis());  
		          
		          }
	        	  else
	        	  {
	        		  // A group found by the first query is registered in parentIDs under its
	        		  // resource name, the UUID, so children created later in this pass attach to
	        		  // it.
	        		  if(availableElementInAPM.containsKey(uuid))
	        		  {
	        			  HashMap<String, String> elementDetail = availableElementInAPM.get(uuid);
	        			  parentIDs.put(elementDetail.get("RESOURCENAME"), elementDetail.get("RESOURCEID"));
	        		  }
	        		  this.checkAndUpdateParentElement(availableElementInAPM, inventoryElement, childTreeList, parentIDs);
	        	  }
	          }
	        }
	      }
	      // Auto-deletion runs only when the inventory held something; with an empty inventory
	      // every stored host would count as missing.
	      if (inventoryList != null && inventoryList.size()>0){
			this.handleESXAutoDeletion(esxUUIDHash);
	    	}
	    }
	    catch (Exception e)
	    {
	      // Any exception in either pass, including one rethrown by isNewElement, ends
	      // reconciliation for this poll; elements already handled stay as written.
	      e.printStackTrace();
	    } finally {
	    	AMConnectionPool.closeResultSetandPrepStmt(inventoryCheckSet, inventoryCheck);
	    }
	  }
	  
	  // Moves an existing element under its new parent when its parent has changed in the vCenter inventory
	  private void checkAndUpdateParentElement(HashMap<String, HashMap<String, String>> availableElementInAPM, HashMap<String, String> inventoryElement, Vector childTreeList, Hashtable parentIDs) {
		  // Hosts are looked up by name and groups by UUID, matching the keys of
		  // availableElementInAPM; only groups get their new parent id stored in parentIDs.
		  try {
		      String elementName = inventoryElement.get("NAME").trim();
	          String elementType = inventoryElement.get("TYPE");
	          String elementParent = inventoryElement.get("PARENT").trim();
	          String uuid = inventoryElement.get("UUID").trim();
	
		      String resourceToCheck="";
		      boolean allowEditParentIDs = false;
		      String resourceType = null;
	
		      if (elementType.equals("HostSystem")) {
		          resourceToCheck = elementName;
		          resourceType = "VMWare ESX/ESXi";
		      } else {
		          resourceToCheck = uuid;
		          allowEditParentIDs = true;
		          resourceType = "HAI";
		      }
	
		      String existingParentID = null;
		      String existingParent = null;
		      String elementResourceid = null;
		      
		      if (availableElementInAPM.containsKey(resourceToCheck)) {
		          HashMap<String, String> elementDetail = availableElementInAPM.get(resourceToCheck);
		          existingParentID = elementDetail.get("PARENTRESOURCEID");
		          existingParent = elementDetail.get("PARENTRESOURCENAME");
	              elementResourceid = elementDetail.get("RESOURCEID");
		      }
	
		      // A move needs a stored parent whose resource name differs from the inventory's
		      // PARENT, and both the old and the new parent must be in this vCenter's tree; the
		      // new parent is found by PARENT as a HAI resource name. For example a cluster stored
		      // under parent p1 but reported with PARENT p2 moves only if both groups belong to
		      // this vCenter.
		      if (existingParentID !=null && existingParent != null && !"".equalsIgnoreCase(existingParentID) && !existingParent.equals(elementParent)) {
		          if (childTreeList.contains(existingParentID)) {
		            String newParentID=DBUtil.getResourceIdForResourceNameAndType(elementParent, "HAI");
		            if(childTreeList.contains(newParentID))
		            {
			        	AMLog.debug("AMVcenterpoller -- Updating parent for element -- "+elementName +" from existing parent -- "+existingParent+ " to new parent -- " + elementParent);
		                this.updateParent(elementResourceid, newParentID, existingParentID);
		                if (allowEditParentIDs) {
		                    parentIDs.put(resourceToCheck, newParentID);
		                }
		            }
		          }
		      } else if ((existingParentID == null || "".equals(existingParentID)) && elementType.equals("HostSystem")) {		    	  
		          String newParentID=DBUtil.getResourceIdForResourceNameAndType(elementParent, "HAI");
		          elementResourceid = DBUtil.getResourceIdForResourceNameAndType(elementName, "VMWare ESX/ESXi");
		          if(newParentID != null && elementResourceid != null)
		          {
		        	  if(childTreeList.contains(newParentID))
		        	  {
		        		  String[] resources ={String.valueOf(elementResourceid)};
				          Vector forUpdate = new Vector();
				          MGUtil.updateManagedApplicationResources(String.valueOf(newParentID),"xyz", resources, forUpdate);
				          if(forUpdate != null)
				          {
				        	  for(int k=0; k < forUpdate.size(); k++)
				        	  {
				            	  EnterpriseUtil.addUpdateQueryToFile(forUpdate.get(k)+"");
				        	  }
				          }
				          updateResName(elementResourceid , elementName, pollinterval);
		        	  }		        	  
		          }
		      // Logged whenever this branch is taken, whether or not the host was attached.
		      AMLog.debug("AMVcenterpoller -- Updating parent for element -- "+elementName +" from existing parent -- "+existingParent+ " to new parent -- " + elementParent);
		      }
	      }
		   catch (Exception e) 
	      {
			  e.printStackTrace();
	      }
	  }
	  
	  // Unpacks the map built in updateInventory and returns the new group's id; any failure
	  // yields -1, which the caller checks before registering the group.
	  private int createSubGroup(HashMap hashmap)
	  {
		String applicationName= (String)hashmap.get("name");
		String description= (String)hashmap.get("description");
		final String locationID = (String)hashmap.get("locationid");
		final String haid = (String)hashmap.get("haid");
		String[] owner= (String[])hashmap.get("selectedowners_list");
		String mgtype = (String)hashmap.get("subGroupType");
		String subhaid="-1";
		String applicationResouceName=(String)hashmap.get("resourcename");
		try {
			subhaid = createGroup(haid, applicationName, applicationResouceName, description, mgtype, locationID, owner  );
		}catch(Exception exception) {
			exception.printStackTrace();
		}
		// createGroup returns a number in string form, "-1" on failure, so this parse yields an
		// int.
		return Integer.parseInt(subhaid);

		}
		// Creates the managed application of type mgtype, then seeds its data and mappings in
		// separate try blocks so one failing insert does not stop the next. Returns the new id as
		// a string, or "-1" when creation threw or returned null; once the object exists its id is
		// returned even if a later insert failed.
		private String createGroup(String haid, String applicationName, String applicationresourcename, String description,String  mgtype, String locationID, String[] owner) throws Exception{
			int subhaid =-1;
			AMManagedObject ammo;
			try {
				AMConnectionPool.getInstance();
				ammo =	MGUtil.createManagedApplication(applicationName,applicationresourcename, description, "", null, null, true, Integer.parseInt(mgtype));

			if(ammo != null)
			{
				subhaid = ammo.getRESOURCEID();
				try{
					// Seeds one aggregate row for attribute 17 with duration -1 for the new group.
					AMConnectionPool.executeUpdateStmt("insert into AM_MinMaxAvgData (ARCHIVEDTIME, RESID, DURATION, ATTRIBUTEID, MINVALUE, MAXVALUE, TOTAL, TOTALCOUNT) values('"+System.currentTimeMillis()+"', '"+subhaid+"', '-1','17','0','0','0','1')");
				} 
				catch (Exception exp)
				{
					exp.printStackTrace();
				}
				try{
					int loc = -1;
					// A null location gives -1, while a non-numeric one throws
					// NumberFormatException, which is logged and skips this insert;
					// updateInventory passes "-1".
					if(locationID != null)
						loc = Integer.parseInt(locationID);
					String query = "insert into AM_GMapCountryResourceRel values("+subhaid+","+loc+")";
					AMConnectionPool.executeUpdateStmt(query);
				}catch(NumberFormatException e){
					AMLog.debug("***************No location or Invalid location specified."); //No i18n
				}
				catch (Exception ee) {
					ee.printStackTrace();
		        }
		        try{
		 // Links the group under haid and adds its dependent attributes; haid must parse as an
		 // int.
		 DBUtil.insertParentChildMapper(Integer.parseInt(haid), subhaid);
		 AMAttributesDependencyAdder adder = new AMAttributesDependencyAdder();
                                                    adder.addDependentAttributes(Integer.parseInt(haid),subhaid);
				}catch (Exception exp)
				{	
					exp.printStackTrace();
				}
			}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return String.valueOf(subhaid);
			}
	  
	  // Delegates to DiscoveryUtil.insertArgumentsforResource, passing sslVersion before the
	  // resource id in that method's order.
	  private static void insertArgumentsforResource(String hostname, String port, String username, String password, int resourceid, int baseid, int discoverVM, String sslVersion)
		{
			DiscoveryUtil.insertArgumentsforResource(hostname, port, username, password, sslVersion,resourceid, baseid,discoverVM);
		}
	  
	  // Returns true when the element already exists as a resource. Groups are found by UUID as
	  // type HAI and count only inside childTreeList, in which case their id is put into
	  // parentIDs; hosts are found by name as type VMWare ESX/ESXi anywhere. A host not found by
	  // name is searched by UUID among the latest configuration values for attribute 7535, and a
	  // hit renames the stored host and counts as existing.
	  private boolean isNewElement(String elementName, String uuid, String elementType, String elementParent, String elementParentType, Vector childTreeList,long vcHAID, Hashtable parentIDs) throws Exception {
		  ResultSet rs = null;
		  PreparedStatement pss = null;
		  PreparedStatement pssUpdate = null;
		  boolean isResourceAlreadyExists= false;
		  String resourceName = elementName;
		  String resourcetype = "VMWare ESX/ESXi";
		  if(!elementType.equals("HostSystem")) {
			  resourceName = uuid;
			  resourcetype="HAI";
		  }
		  try
		  {
		      String elementRESID = DBUtil.getResourceIdForResourceNameAndType(resourceName,resourcetype);
		      if (!elementType.equals("HostSystem") && (elementRESID != null && childTreeList.contains(elementRESID))) {
	        	  isResourceAlreadyExists = true;
	        	  parentIDs.put(resourceName, elementRESID);
		      }
		      else if(elementType.equals("HostSystem") && (elementRESID != null))
		      {
		    	  isResourceAlreadyExists = true;
		      }
		      
		      if((!isResourceAlreadyExists) && elementType.equals("HostSystem")) {
		    	  // An ESX host may already exist under another name; look it up by its UUID
		    	  String updateQuery="";
		    	  // LIKE with the bare UUID adds no wildcards, so it matches values equal to the
		    	  // UUID unless the UUID itself contains % or _.
		    	  pss = AMConnectionPool.getConnection().prepareStatement("SELECT RESOURCEID FROM AM_CONFIGURATION_INFO WHERE CONFVALUE LIKE ? AND ATTRIBUTEID=7535 AND LATEST=1");
		    	  pss.setString(1, uuid);
		    	  rs =AMConnectionPool.executeQuery(pss);
		    	  if (rs.next())
		    	  {
		    		  elementRESID=rs.getString("RESOURCEID");
		    		  isResourceAlreadyExists = true;
		    		  try {
		  	    		AMLog.debug("Updating resourcename for ESX -- "+elementRESID +" with hostname as "+ elementName);	
		    			 // The literal form of the same update, with single quotes doubled, is
		    			 // built only for EnterpriseUtil.addUpdateQueryToFile; the database change
		    			 // itself uses the prepared statement.
		    			 updateQuery = "UPDATE AM_ManagedObject SET RESOURCENAME='"+ elementName.replace("'", "''") +"' WHERE RESOURCEID="+ elementRESID;//No I18N   
		    			 pssUpdate = AMConnectionPool.getPreparedStatement("UPDATE AM_ManagedObject SET RESOURCENAME=? WHERE RESOURCEID=?");//No I18N   
		    			 pssUpdate.setString(1, elementName);
		    			 pssUpdate.setLong(2, Long.parseLong(elementRESID));
				         AMConnectionPool.executeUpdateStmt(pssUpdate);
					     EnterpriseUtil.addUpdateQueryToFile(updateQuery);//No I18N
					     AMLog.debug("Updated resourcename for ESX -- "+elementRESID +" was successful");		    			 
		    		  } catch (Exception e) {
					  e.printStackTrace();
		    		  }
		    		  finally
	    			  {
	    	                AMConnectionPool.closePreparedStatement(pssUpdate);
	    			  }
		    	  }
		      }	    	      
		  } 
		  catch(Exception e)
		  {
			  e.printStackTrace();
			  AMLog.debug("[AMVcenterPoller] : Exception occurred when checking new element for element --"+elementName +" of type -- "+elementType);
			  // Rethrown after logging so the caller's handler sees the failure.
			  throw e;
		  }
		  finally
		  {
		            AMConnectionPool.closeResultSetandPrepStmt(rs,pss);
		  }		          
		  return isResourceAlreadyExists;
	  }
	  
	  // Moves one child from existingParentID to parentID in the parent-child mapper and in the
	  // RCA mapper row for mapper ids 7501 and 18, reruns RCA for attribute 18 on the new parent
	  // and writes both queries through EnterpriseUtil.addUpdateQueryToFile. All three ids are
	  // parsed as longs first, so a non-numeric id stops the method before any update, and the
	  // mapper update only touches a row whose parent is still existingParentID.
	  private void updateParent(String elementRESID, String parentID, String existingParentID)
	  	{
			AMConnectionPool.getInstance();
			try
			{
			    long parentIDLong = Long.parseLong(parentID);
			    long existingParentIDLong = Long.parseLong(existingParentID);
			    long resIdLong = Long.parseLong(elementRESID);
			    String pcmUpdateQuery = "update AM_PARENTCHILDMAPPER set PARENTID="+parentIDLong+" where CHILDID="+resIdLong+" and PARENTID="+existingParentIDLong;
			    AMConnectionPool.executeUpdateStmt(pcmUpdateQuery);
			    AMLog.debug(" AMVCenterPoller : Updated PARENTID "+existingParentID+" in AM_PARENTCHILDMAPPER for following MO "+elementRESID+ " with  resid "+parentID);
			    String rcmUpdateQuery = "update AM_RCAMAPPER set PARENTRESOURCEID="+parentIDLong+" where CHILDRESOURCEID="+resIdLong+" and CHILD_RESOURCEATTRIBUTEMAPPERID = 7501 and PARENT_RESOURCEATTRIBUTEMAPPERID = 18";
			    AMConnectionPool.executeUpdateStmt(rcmUpdateQuery);
			    EnterpriseUtil.addUpdateQueryToFile(rcmUpdateQuery);
			    AMLog.debug(" AMVCenterPoller : Updated PARENTRESOURCEID in AM_RCAMAPPER for following MO "+elementRESID+ " with  resid "+parentID);
			    new AMRCAnalyser().applyRCA(Integer.parseInt(parentID), 18, System.currentTimeMillis());
			    EnterpriseUtil.addUpdateQueryToFile(pcmUpdateQuery);
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
	  	}
	  
	  //resource pool data insert
	  public void insertRPMetrics(ArrayList rpValueList,Vector childTreeList)
	  {
			// Same flow as the cluster part of insertVCenterData, per resource pool: resolve the
			// name within childTreeList, read eight values defaulting to -1, update VM membership,
			// apply thresholds and RCA, then batch-insert into the resource-pool table.
			// childTreeList must hold the ids as strings.
			PreparedStatement ps1 = null;
		    try{
				        
				ps1 = AMConnectionPool.getConnection().prepareStatement("insert into AM_VMWARERESOURCEPOOL_METRICS values (?,?,?,?,?)");
		         long curtime = System.currentTimeMillis();
		         ArrayList<Integer> rpAttributeIdList = null;
		         ArrayList<Double> rpPolledValues = null;
		         int resid = -1;
		         
		         for(int i =0 ;i < rpValueList.size();i++)
			     {
		        	 resid = -1;
			         rpAttributeIdList = new ArrayList<Integer>();
			         rpPolledValues = new ArrayList<Double>();             
			         Hashtable elementDetails = (Hashtable)rpValueList.get(i);
			         String resourceName = (String)elementDetails.get("name");
			         // -1 means the pool is not in this vCenter's tree or the lookup failed; such
			         // a pool gets no thresholds and no rows.
			         resid = getResourceIdFromChildList(resourceName, childTreeList);
			         if(resid != -1)
			         {
			        	 	  
			        	  double cpulimit =-1;
			        	  if(elementDetails.get("resourcepool.summary.config.cpuAllocation.limit")!=null)
			        	  {
			        		  // Values arrive as strings; a parse failure goes to the outer catch
			        		  // and ends the method, skipping the remaining pools.
			        		  cpulimit = Double.parseDouble((String)elementDetails.get("resourcepool.summary.config.cpuAllocation.limit"));
			        	  }
			        	  
			        	  double cpureservation =-1;
			        	  if(elementDetails.get("resourcepool.summary.config.cpuAllocation.reservation")!=null)
			        	  {
			        		  cpureservation = Double.parseDouble((String)elementDetails.get("resourcepool.summary.config.cpuAllocation.reservation"));
			        	  }
			        	  
			        	  double cpuoverall =-1;
			        	  if(elementDetails.get("resourcepool.summary.runtime.cpu.overallUsage")!=null)
			        	  {
			        		  cpuoverall = Double.parseDouble((String)elementDetails.get("resourcepool.summary.runtime.cpu.overallUsage"));
			        	  }
			        	  
			        	  double cpumax =-1;
			        	  if(elementDetails.get("resourcepool.summary.runtime.cpu.maxUsage") != null)
			        	  {
			        		  cpumax = Double.parseDouble((String)elementDetails.get("resourcepool.summary.runtime.cpu.maxUsage"));
			        	  }
			        	  
			        	  double memlimit =-1;
			        	  if(elementDetails.get("resourcepool.summary.config.memoryAllocation.limit")!= null)
			        	  {
			        		  memlimit = Double.parseDouble((String)elementDetails.get("resourcepool.summary.config.memoryAllocation.limit"));
			        	  }
			        	  
			        	  double memreservation =-1;
			        	  if(elementDetails.get("resourcepool.summary.config.memoryAllocation.reservation")!= null)
			        	  {
			        		  memreservation = Double.parseDouble((String)elementDetails.get("resourcepool.summary.config.memoryAllocation.reservation"))	;
			        	  } 
			        	  
			        	  double memoverall =-1;
			        	  if(elementDetails.get("resourcepool.summary.runtime.memory.overallUsage")!= null)
			        	  {
			        		  memoverall = Double.parseDouble((String)elementDetails.get("resourcepool.summary.runtime.memory.overallUsage"));
			        		  // Usage values are divided by 1024*1024, for example 2147483648
			        		  // becomes 2048.0, while limits and reservations are stored as read.
			        		  memoverall = (memoverall / 1048576.0);
			        	  }
			        	  
			        	  double memmax =-1;
			        	  if(elementDetails.get("resourcepool.summary.runtime.memory.maxUsage")!= null)
			        	  {
			        		  memmax = Double.parseDouble((String)elementDetails.get("resourcepool.summary.runtime.memory.maxUsage")	);
			        		  memmax = (memmax / 1048576.0);
			        	  }
			        	   
			        	   // VMs are associated only when the collector supplied them, and before
			        	   // thresholds for the pool are applied.
			        	   if(elementDetails.get("resourcepool.vm") != null)
			        		   associateVMforRP((ManagedEntity[])elementDetails.get("resourcepool.vm"), String.valueOf(resid));
			        	   rpAttributeIdList.add(7940);    ///cpuAllocation.limit
			        	   rpAttributeIdList.add(7941);    ///cpuAllocation.reservation
			        	   rpAttributeIdList.add(7942);    ///runtime.cpu.overallUsage
			        	   rpAttributeIdList.add(7943);    ///runtime.cpu.maxUsage
			        	   rpAttributeIdList.add(7944);    ///memoryAllocation.limit
			        	   rpAttributeIdList.add(7945);    ///memoryAllocation.reservation
			        	   rpAttributeIdList.add(7946);    ///runtime.memory.overallUsage
			        	   rpAttributeIdList.add(7947);    ///runtime.memory.maxUsage
			        	   
			        	   rpPolledValues.add(cpulimit);
			        	   rpPolledValues.add(cpureservation);
			        	   rpPolledValues.add(cpuoverall);
			        	   rpPolledValues.add(cpumax);
			        	   rpPolledValues.add(memlimit);
			        	   rpPolledValues.add(memreservation);
			        	   rpPolledValues.add(memoverall);
			        	   rpPolledValues.add(memmax);
			        	   
			        	    //**threshold call
			        	   doApplyThresholdForAttib(resid, rpAttributeIdList, rpPolledValues, curtime);
			        	   // Same RCA check and event as for clusters, here for the pool's id.
			        	   int health1 = new AMRCAnalyser().applyRCA(resid, 18, curtime);
			        	   AMLog.debug("AMVCenterPoller : insertRPMetrics: health1 ===================>" + health1 + " resid=" + resid + " curtime=" + curtime);
			        	   if(health1 == 0) {
			        		  AMThresholdApplier apply  = new AMThresholdApplier();
				   	  		  apply.applyThreshold(resid,17, 1L, System.currentTimeMillis());  
			              	  Properties eventProp = new Properties();
			  				  Event event = new Event();
			  				  eventProp.put("node", "");
			  				  eventProp.put("source", ""+resid);
			  				  eventProp.put("category", "18");
			  				  eventProp.put("groupName", "AppManager"); //No i18n
			  				  eventProp.put("entity", resid+"_18"); //No i18n 
			  				  eventProp.put("time", String.valueOf(curtime)); //No i18n 
			  				  eventProp.put("severity", String.valueOf(5));  //No i18n
			  				  eventProp.put("text", ""); 
			  				  event.setProperties(eventProp);
			  				  //**create fault
			  				  FaultUtil.addEvent(event,2, "HAI"); //No i18n
			        	   }
			        	   
			         }
			         // Runs for unresolved pools too, where the empty lists add no rows.
			         try
			         {
			           this.convertGivenDataAsBatch(ps1, rpAttributeIdList, rpPolledValues, resid, curtime);
			           AMConnectionPool.executeBatch(ps1);
			         }
			         catch(Exception exc)
			         {
			        	 exc.printStackTrace();
			         }
			     }
		         
		         
		     }
		      catch(Exception ee)
		      {
		    	  ee.printStackTrace();
		      }
		      finally
		      {
		    	  AMConnectionPool.closePreparedStatement(ps1);
		      }
	  }
	  
	  // Puts the listed VMs into resourcePoolID among cluster and pool groups. VMs are found by
	  // config UUID as VirtualMachine resources; those already under this pool are left alone, and
	  // those under a cluster group (1010) or another pool (1012) are detached and then added to
	  // this pool. VMs not stored as resources are ignored.
	  private void associateVMforRP(ManagedEntity[] mos,String resourcePoolID)
	  	{
			AMConnectionPool.getInstance();
			PreparedStatement ps = null;
			ResultSet rs = null;
			Vector uuidVect = new Vector();
			Vector vmResidVect = new Vector();
			
			for(int n = 0; n < mos.length; n++)
			{
				VirtualMachine vm = (VirtualMachine)mos[n];
				// Each entity is cast to VirtualMachine and its config read outside the try block,
				// so an exception here propagates to insertRPMetrics, whose outer catch ends
				// processing of the remaining pools.
				uuidVect.add(vm.getConfig().getUuid());
			}
			
			// Built with getConditionWithQuotes, so an empty UUID list yields in (-1) and matches
			// no row.
			String vmMOQuery = "select RESOURCEID from AM_ManagedObject where TYPE='VirtualMachine' and "+getConditionWithQuotes("RESOURCENAME", uuidVect);
			
			try
			{
				rs = AMConnectionPool.executeQueryStmt(vmMOQuery);
				while(rs.next()) 
				{
					vmResidVect.add(rs.getString("RESOURCEID"));
				}
				if(vmResidVect != null)
				{
					ps = AMConnectionPool.getPreparedStatement("select mo.RESOURCEID , mo.DISPLAYNAME , pcm.PARENTID,hai.GROUPTYPE from AM_ManagedObject as mo left  join AM_PARENTCHILDMAPPER as pcm on mo.RESOURCEID=pcm.CHILDID  join AM_HOLISTICAPPLICATION hai on pcm.PARENTID=hai.HAID where hai.GROUPTYPE in (1010,1012) and mo.RESOURCEID "+DBQueryUtil.getInPreparedStmt(vmResidVect.size()));
					for(int i = 0; i < vmResidVect.size();i++)
					{
						ps.setLong(i+1, Long.valueOf((String)vmResidVect.get(i)));
					}
					// The first result set is closed before rs is reused for the membership query.
					AMConnectionPool.closeStatement(rs);
					rs = AMConnectionPool.executeQuery(ps);
					
					while(rs.next())
					{
						// Example with pool 501: a VM under 501 is dropped from the add list; a VM
						// under cluster 300 or pool 502 is detached from that group and stays on
						// the list to join 501.
						if(rs.getInt("GROUPTYPE") == 1012 && rs.getInt("PARENTID") == Integer.parseInt(resourcePoolID))
						{
							vmResidVect.remove(rs.getString("RESOURCEID") );
						}
					
						else if((rs.getInt("GROUPTYPE") == 1010) ||(rs.getInt("GROUPTYPE") == 1012  && Integer.parseInt(resourcePoolID) != rs.getInt("PARENTID"))) 
						{
							deAssociateVMfromCluster(rs.getString("PARENTID"), rs.getString("RESOURCEID"));
						}
					}
					String[] resourcesArg = new String[vmResidVect.size()];
					
					for (int n = 0; n < vmResidVect.size(); n++)
					{
						resourcesArg[n] = (String)vmResidVect.get(n);
					}
					
					// Only VMs still on the list are added to the pool.
					if (resourcesArg.length > 0)
					{
						MGUtil.updateManagedApplicationResources(resourcePoolID, "xyz", resourcesArg, new Vector());
					}
				}
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
			finally
		    {
		            AMConnectionPool.closeResultSetandPrepStmt(rs,ps);
		    }
	  	}
	  
	  // Removes the mapping of childID under haid from the parent-child and RCA mappers, writes
	  // both deletes through EnterpriseUtil.addUpdateQueryToFile, reruns RCA on the former group
	  // for attributes 17 and 18 and stamps its MODIFIEDDATE. Used for clusters and other resource
	  // pools alike; both ids are parsed as longs before any SQL is built, so non-numeric input
	  // stops the method before any delete.
	  private void deAssociateVMfromCluster(String haid, String childID)
	  {
			AMConnectionPool.getInstance();
			try
			{
			    long haidLong = Long.parseLong(haid);
			    long childIdLong = Long.parseLong(childID);
			    String deletequery = "delete from AM_PARENTCHILDMAPPER where PARENTID=" + haidLong + " and CHILDID=" + childIdLong;
			    int rowsdeleted = AMConnectionPool.executeUpdateStmt(deletequery);
			    EnterpriseUtil.addUpdateQueryToFile(deletequery);
			    deletequery = "delete from AM_RCAMAPPER where PARENTRESOURCEID=" + haidLong + " and CHILDRESOURCEID=" + childIdLong;
			    EnterpriseUtil.addUpdateQueryToFile(deletequery);
			    rowsdeleted = AMConnectionPool.executeUpdateStmt(deletequery);
			    new AMRCAnalyser().applyRCA(Integer.parseInt(haid), 17, System.currentTimeMillis(), true, true, 1);
			    new AMRCAnalyser().applyRCA(Integer.parseInt(haid), 18, System.currentTimeMillis(), true, false, 2);
			    String updateQuery = "update AM_HOLISTICAPPLICATION set MODIFIEDDATE=" + System.currentTimeMillis() + "  where HAID=" + haidLong;//No I18N
			 	AMConnectionPool.executeUpdateStmt(updateQuery);
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
	  }
	  
	  // Builds a quoted IN condition with each value's single quotes doubled, and column in (-1)
	  // for a null or empty Vector. For column RESOURCENAME and values a and b'c the result is
	  // RESOURCENAME in ('a','b''c'); a null element becomes the text null through String.valueOf.
	  private static String getConditionWithQuotes(String column, Vector v)
	  {
			StringBuffer condition = new StringBuffer(column + " in ('");
		    if(v==null) {
		    	return column + " in (-1) ";
		    }
		    if(v!=null && v.size()==0) {
		    	return column + " in (-1) ";
		    }
		    for (int i = 0; i < v.size(); i++)
		    {
		      String value = String.valueOf(v.get(i)).replace("'", "''");
		      if (i + 1 == v.size()) {
		        condition.append(value + "')");
		      }
		      else {
		        condition.append(value + "','");
		      }
		    }
		    return condition.toString();
		}
	  
	  // ESX hosts missing from the vCenter inventory are counted per poll and deleted after more than 3 polls
	  private void handleESXAutoDeletion(Hashtable esxUUIDHash) {
		    
	    // Compares the ESX hosts stored under this vCenter with the host names seen in this poll.
	    // A host absent by name starts a count of 1 unless its stored UUID is among this poll's
	    // UUIDs; each later absent poll adds one, and the fourth consecutive absence deletes the
	    // monitor: 1, 2, 3, then 4 > 3. A host seen again by name has its count removed.
	    ResultSet rs = null;
	    Vector esxhosttoDelete = new Vector();
	    Hashtable<String,String> uuidHash = new Hashtable<String, String>();
	    String esxRESIDs = "";
	    StringBuffer esxRESIDbuffer = new StringBuffer();
	    esxRESIDbuffer = ReportUtil.getAllMonitorsInMG(this.resourceid.toString(), null, "VMWare ESX/ESXi");
	    esxRESIDs= esxRESIDbuffer.toString();
	    // The list from ReportUtil.getAllMonitorsInMG is used without its last character, and the
	    // rest is placed directly into both IN clauses below.
	    esxRESIDs = esxRESIDs.substring(0,esxRESIDs.length()-1);
	    String uuidQuery = "SELECT RESOURCEID,CONFVALUE  FROM AM_CONFIGURATION_INFO  WHERE ATTRIBUTEID=7535 and LATEST=1 and  RESOURCEID in ("+esxRESIDs+")";
	    try
	    {
	      rs = AMConnectionPool.executeQueryStmt(uuidQuery);
	      while (rs.next()) {
	        // Maps ESX resource id to its stored UUID; hosts without a latest value for attribute
	        // 7535 are absent from the map.
	        uuidHash.put(rs.getString(1), rs.getString(2));
	      }
	    }
	    catch (Exception ee)
	    {
	      ee.printStackTrace();
	    } 
	    finally
	    {
	      AMConnectionPool.closeStatement(rs);
	    }

	    String esxQuery = "SELECT RESOURCENAME,RESOURCEID FROM AM_ManagedObject WHERE RESOURCEID in ("+esxRESIDs+") and TYPE='VMWare ESX/ESXi' ";
	    try
	    {
	      rs = AMConnectionPool.executeQueryStmt(esxQuery);
	      while (rs.next())
	      {
	        String resourceid = rs.getString(2);
	        // containsValue checks host names, since esxUUIDHash maps UUID to name.
	        if (!esxUUIDHash.containsValue(rs.getString(1))) {
	          if (missingESXHash.get(resourceid) != null)
	          {
	            int pollCount = ((Integer)missingESXHash.get(resourceid)).intValue();
	            if (++pollCount > 3)
	            {
	              AMLog.audit("AMVCenterPoller : handleESXAutoDeletion(" + resourceid.toString() + ") : DELETING MISSING ESX with " + "RESOURCEID=" + resourceid + " and its " + "RESOUCENAME=" + rs.getString(1));
	              missingESXHash.remove(resourceid);
	              esxhosttoDelete.add(resourceid);
	            }
	            else
	            {
	              missingESXHash.put(resourceid, Integer.valueOf(pollCount));
	            }
	          }
	          else if (uuidHash.get(resourceid) == null)
	          {
	            missingESXHash.put(resourceid, Integer.valueOf(1));
	          }
	          else if (esxUUIDHash.get(uuidHash.get(resourceid)) == null) {
	            missingESXHash.put(resourceid, Integer.valueOf(1));
	          } 
	        }
	        else if ((esxUUIDHash.containsValue(rs.getString(1))) && (missingESXHash.get(resourceid) != null)) {
	          missingESXHash.remove(resourceid);
	        }
	      }
	      AMLog.debug("AMVCenterPoller : handleESXAutoDeletion(" + this.resourceid.toString() + ") : missingESXHash ======>" + missingESXHash);
	    }
	    catch (Exception ee)
	    {
	      ee.printStackTrace();
	    } 
	    finally
	    {
	      AMConnectionPool.closeStatement(rs);
	    }
	    
	    // All hosts past the limit are deleted together in one DataCollectionDBUtil.deleteMonitor
	    // call, after the result set is closed.
	    if ((esxhosttoDelete != null) && (esxhosttoDelete.size() > 0))
	    {
	      String[] esxDeleteArray = new String[esxhosttoDelete.size()];
	      esxhosttoDelete.toArray(esxDeleteArray);
	      DataCollectionDBUtil.deleteMonitor(esxDeleteArray, new Properties(), "VMWare ESX/ESXi");
	    }
	  }
	  
	  // Applies each value to its attribute by index on one AMThresholdApplier, so the lists must
	  // have the same length and order. An exception stops the remaining attributes for that
	  // resource and is logged, not rethrown.
	  private void doApplyThresholdForAttib(int resid,ArrayList<Integer> attributeIdList, ArrayList<Double> polledValues, long curtime)
	  {
	    try
	    {
	      AMThresholdApplier apply  = new AMThresholdApplier();
	      for (int i = 0; i<attributeIdList.size(); i++)
	      {
	    	  apply.applyThreshold(resid, attributeIdList.get(i).intValue(), polledValues.get(i).doubleValue(), curtime);  
	      }

	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	      AMLog.debug("[AMVCenterPoller:doApplyThresholdForClusterAttib] -- Exception occurred while applying threshold for attributes of resourceid -- "+resid);
	    }
	  }
	  
	  // Adds one batch row per attribute: resource id, attribute id, the value in both the third
	  // and fourth columns, and curtime. The insert names no columns, so values follow the table's
	  // column order; the method only adds rows and the caller executes them. For the 16 cluster
	  // attributes it queues 16 rows, and empty lists queue none.
	  private void convertGivenDataAsBatch(PreparedStatement ps1, ArrayList<Integer> attributeIdList, ArrayList<Double> polledValues, int resid, long curtime) throws SQLException
	  {
	    for (int i = 0; i<attributeIdList.size(); i++)
	    {
	      
        ps1.setInt(1, resid);
        ps1.setInt(2, attributeIdList.get(i));
        ps1.setDouble(3, polledValues.get(i));
        ps1.setDouble(4, polledValues.get(i));
        ps1.setLong(5, curtime);
        ps1.addBatch(); 

	    }

	  }

	  // Returns defaultValue for null, an empty string or the literal text null, otherwise value
	  // unchanged: notEmpty("null", "") gives "" and notEmpty("42", "") gives "42".
	  public String notEmpty(String value, String defaultValue) {
		    if ((value != null) && (!value.equals("")) && (!value.equals("null"))) {
		      return value;
		    }
		    return defaultValue;	
   }
	  
	  // Sets the script name and poll interval in the host's script arguments and, when a
	  // collector for the host is registered in AMScriptProcess.resid_instance, renames it too, so
	  // the in-memory collector matches the updated row. AMSecurityUtil.parseLong converts the id;
	  // any failure is printed and the statement is closed in finally.
	  private static void updateResName(String hostID,String elementName,int poll_interval)
	  {
		  String updateQuery="update AM_ScriptArgs set SCRIPTNAME=?,POLLINTERVAL=? where RESOURCEID=?";// No I18N   
		  PreparedStatement ps = null ;
		  try {
			  ps = AMConnectionPool.getPreparedStatement(updateQuery);
			  ps.setString(1,elementName);
			  ps.setInt(2,poll_interval);
			  ps.setLong(3, AMSecurityUtil.parseLong(hostID));
			  AMConnectionPool.executeUpdateStmt(ps);
			  AM_KeyValueDataCollector amkvdc = AMScriptProcess.resid_instance.get(String.valueOf(hostID));
			  if(amkvdc != null)
			  {
		          amkvdc.setResourceName(elementName);
			  } 			  
		  } catch (Exception ee) {
				ee.printStackTrace();
		  } finally
          {
              AMConnectionPool.closePreparedStatement(ps);
          }		  
	  }
}
