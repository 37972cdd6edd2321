/*
 * Runs a CI resync on a background thread that is shared through a single static instance. Callers
 * fetch it with getInstance, set modTime, masId and optionally a handler, and then start it. run
 * does nothing when a sync is already in progress or CI sync is disabled. Otherwise it picks a
 * handler from the configured integration if none was set, and it always returns the state to
 * AVAILABLE afterwards.
 */
package com.me.apm.cmdb;

import com.adventnet.appmanager.server.framework.extprod.SDPIntegConfig;
import com.adventnet.appmanager.server.framework.extprod.SDPODIntegConfig;
import com.me.apm.cmdb.cisync.CISyncHandler;
import com.me.apm.cmdb.cisync.SDPOD.SDPODCISyncHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CMDBResyncThread extends Thread {
    
    private static Logger logger = Logger.getLogger("CMDB");
    CISyncHandler syncHandler = null;
    long modTime = 0;
    /**
     * Defaults to 1, so without setMasId the handler limits the resync to that MAS's id block.
     */
    int masId= 1;
    
    public long getMasId() {
        return masId;
    }
    
    public void setMasId(int masId) {
        this.masId = masId;
    }
    
    public long getModTime() {
        return modTime;
    }
    
    public void setModTime(long modTime) {
        this.modTime = modTime;
    }
    /**
     * Guards only the creation and replacement of the shared instance in getInstance.
     */
    private static Object mutex = new Object();
    
    public void setResyncObject(CISyncHandler syncHandler) {
        this.syncHandler = syncHandler;
    }
    
    public static enum SyncState {
	INPROGRESS, AVAILABLE
    }

    /**
     * Set to INPROGRESS just before processData and reset in finally, so a failing handler still
     * leaves it AVAILABLE.
     */
    private SyncState syncState = SyncState.AVAILABLE;
    public SyncState getSyncState() {
	return syncState;
    }

    private static CMDBResyncThread resyncThread = null;
    
    private CMDBResyncThread(){

    }
    
    // a terminated thread cannot be restarted, so a fresh instance replaces it
    public static CMDBResyncThread getInstance() {
        synchronized( mutex ){
            // A thread that is still NEW or running is returned as-is, so setters called on it
            // change the run it will perform.
            if ( resyncThread == null || resyncThread.getState() == Thread.State.TERMINATED ){
                resyncThread = new CMDBResyncThread();
            }
            return resyncThread;
        }
    }
    
    @Override
    public void run() {
	logger.log(Level.FINE,"state of RESYNC THREAD {0}",syncState);
        if(syncState != SyncState.INPROGRESS && APMHDSettingsUtil.getCiSettingsCache().iscISyncEnabled()){
            // If neither SDPOD nor SDP is configured, the handler stays null; the resulting
            // exception from processData is caught below and logged only at FINE.
            if(syncHandler == null){
                syncHandler = getCISyncHandler(); 
            }
            try{
                syncState =  SyncState.INPROGRESS;
                syncHandler.processData(modTime, masId);
            } catch(Exception e) {
		logger.log(Level.FINE,"Exception occured {0}",e);
	    } finally {
                syncState =  SyncState.AVAILABLE;
            }
	}
    }

    private CISyncHandler getCISyncHandler(){
        CISyncHandler ciSyncHandler = null;
        // SDPOD takes precedence when both integrations are configured; the SDP path uses
        // CMDBResyncObject with no filters.
        if(SDPODIntegConfig.getInstance().isSdpOdConfigured()){
            ciSyncHandler = new  SDPODCISyncHandler();
        }else if( SDPIntegConfig.getInstance().isSDPConfigured()){
            ciSyncHandler = new CMDBResyncObject(null);
        }
        return ciSyncHandler;
    }
}
