package com.adventnet.appmanager.server.dao;

public class AMManagedObject
{
}
