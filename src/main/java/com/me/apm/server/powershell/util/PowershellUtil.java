package com.me.apm.server.powershell.util;

public class PowershellUtil
{
}
