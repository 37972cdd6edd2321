package com.adventnet.appmanager.server.framework;

/** When a server-table repair runs. */
public enum RepairOperation
{
    EXECUTED_ON_RESTART,
    EXECUTED_PERIODICALLY
}
