package com.adventnet.appmanager.server.framework.extprod;

public class SDPIntegConfig
{
}
