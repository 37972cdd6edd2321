package com.calvodex.appmanager.server.framework;

import java.util.Comparator;
import java.util.Properties;

/**
 * Orders managed servers by load: the share of their monitor limit in use (MAS_MONITORCOUNT / MAS_MAXMONITORS), the
 * plain count where no limit is set; the least loaded comes first.
 */
public class LoadFactorComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        return Double.compare(load((Properties) o1), load((Properties) o2));
    }

    private static double load(Properties mas)
    {
        double count = Double.parseDouble(mas.getProperty("MAS_MONITORCOUNT", "0"));//No I18N
        double max = Double.parseDouble(mas.getProperty("MAS_MAXMONITORS", "0"));//No I18N
        return max > 0 ? count / max : count;
    }
}
