package com.adventnet.appmanager.server.confmonitor;

public class ConfMonitorUtil
{
}
