package com.adventnet.appmanager.server.framework.datacollection;

public class DataCollectionDBUtil
{
}
