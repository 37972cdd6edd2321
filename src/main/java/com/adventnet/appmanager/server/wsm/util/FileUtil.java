package com.adventnet.appmanager.server.wsm.util;

public class FileUtil
{
}
