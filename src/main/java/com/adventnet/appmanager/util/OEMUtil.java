package com.adventnet.appmanager.util;

public class OEMUtil
{
}
