package com.me.apm.cmdb.cisync;

/** One CI-sync pass: sends the monitors (created after modTime, or without a CI; of the MAS masId) to the help desk. */
public interface CISyncHandler
{
    void processData(long modTime, int masId);
}
