package com.adventnet.appmanager.fault;

public class AMRCAnalyser
{
}
