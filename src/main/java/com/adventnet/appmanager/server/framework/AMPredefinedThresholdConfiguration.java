package com.adventnet.appmanager.server.framework;

public class AMPredefinedThresholdConfiguration
{
}
