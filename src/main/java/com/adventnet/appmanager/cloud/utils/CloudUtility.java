package com.adventnet.appmanager.cloud.utils;

public class CloudUtility
{
}
