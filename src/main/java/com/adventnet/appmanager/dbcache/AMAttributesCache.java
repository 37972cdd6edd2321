package com.adventnet.appmanager.dbcache;

public class AMAttributesCache
{
}
