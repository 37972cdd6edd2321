package com.adventnet.appmanager.util;

public class APMInsightCommonUtil
{
}
