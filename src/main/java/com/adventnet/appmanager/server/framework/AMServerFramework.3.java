package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.dbcache.AMCacheHandler;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.dao.AMManagedObject;
import com.adventnet.appmanager.server.dao.AMManagedObjectDao;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.nms.util.RunProcessInterface;
import java.sql.ResultSet;

public class AMServerFramework implements RunProcessInterface
{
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
        String[] dbnames = {"", "", "", "orcl", "master",null, "SAMPLE"};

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
}
