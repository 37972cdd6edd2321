package com.adventnet.appmanager.server.framework.comm;

public class CommDBUtil
{
}
