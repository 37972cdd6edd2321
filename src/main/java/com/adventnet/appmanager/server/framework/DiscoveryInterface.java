package com.adventnet.appmanager.server.framework;

public interface DiscoveryInterface
{
}
