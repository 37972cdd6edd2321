package com.calvodex.appmanager.diagnostics.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import com.adventnet.appmanager.util.DBUtil;

/**
 * Data-collection facts for the self-diagnostics: a monitor's poll interval is CollectData.POLLINTERVAL (seconds) of
 * its RESOURCENAME, and its polls are its rows in AM_ManagedObjectData.
 */
public class DiagnosticsAPIUtil
{
    /** Monitors that have polled, whose newest poll is at least the given minutes old (0: every such monitor). */
    public static Vector<Integer> getDCDelayResourceids(int minutes)
    {
        Vector<Integer> ids = new Vector<Integer>();
        for (ArrayList row : DBUtil.getRowsWithParams("select mo.RESOURCEID from AM_ManagedObject mo, CollectData cd, AM_ManagedObjectData d where cd.RESOURCENAME=mo.RESOURCENAME and d.RESID=mo.RESOURCEID group by mo.RESOURCEID having max(d.COLLECTIONTIME)<=? order by 1",//No I18N
            System.currentTimeMillis() - minutes * 60000L))
        {
            ids.add(Integer.parseInt((String) row.get(0)));
        }
        return ids;
    }

    /** Resource id to poll interval (seconds), in the order given; monitors without one are left out. */
    public static LinkedHashMap<Integer, Integer> getMonitorPollInterval(Vector<Integer> resIds)
    {
        LinkedHashMap<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
        for (Integer resId : resIds)
        {
            List<ArrayList> r = DBUtil.getRowsWithParams("select min(cd.POLLINTERVAL) from AM_ManagedObject mo, CollectData cd where cd.RESOURCENAME=mo.RESOURCENAME and mo.RESOURCEID=?", resId.longValue());//No I18N
            if (!r.isEmpty() && r.get(0).get(0) != null)
            {
                map.put(resId, Integer.parseInt((String) r.get(0).get(0)));
            }
        }
        return map;
    }

    /** The share (%) of the polls expected in (from, to] at the poll interval that did not happen. */
    public static int monitorLoadPercentage(int resId, int pollInterval, long from, long to)
    {
        long expected = pollInterval > 0 ? (to - from) / (pollInterval * 1000L) : 0;
        if (expected <= 0)
        {
            return 0;
        }
        List<ArrayList> r = DBUtil.getRowsWithParams("select count(*) from AM_ManagedObjectData where RESID=? and COLLECTIONTIME>? and COLLECTIONTIME<=?", (long) resId, from, to);//No I18N
        long actual = Long.parseLong((String) r.get(0).get(0));
        return (int) Math.max(0, (expected - actual) * 100 / expected);
    }

    /** Resource id (as text) to its display name. */
    public static HashMap<String, String> getMultipleDisplaynames(Vector resIds)
    {
        HashMap<String, String> names = new HashMap<String, String>();
        for (Object id : resIds)
        {
            List<ArrayList> r = DBUtil.getRowsWithParams("select coalesce(DISPLAYNAME, RESOURCENAME) from AM_ManagedObject where RESOURCEID=?", Long.parseLong(String.valueOf(id)));//No I18N
            names.put(String.valueOf(id), r.isEmpty() ? String.valueOf(id) : String.valueOf(r.get(0).get(0)));
        }
        return names;
    }

    /** The names as a numbered list, one per &lt;br&gt; line, sorted. */
    public static String getDisplaynameString(HashMap<String, String> names)
    {
        List<String> sorted = new ArrayList<String>(names.values());
        Collections.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sorted.size(); i++)
        {
            sb.append("<br>").append(i + 1).append(". ").append(sorted.get(i));//No I18N
        }
        return sb.toString();
    }

    /**
     * Monitors whose polling stopped: no poll within two poll intervals (monitors made within that time are not
     * counted). Keys "resids" (Vector of ids), "errorCount" and "totalCount" (text).
     */
    public static HashMap getErrorMonitorCount()
    {
        long now = System.currentTimeMillis();
        Vector<Integer> stopped = new Vector<Integer>();
        List<ArrayList> monitors = DBUtil.getRowsWithParams("select mo.RESOURCEID, min(cd.POLLINTERVAL), coalesce(max(mo.CREATIONTIME),0), (select max(COLLECTIONTIME) from AM_ManagedObjectData where RESID=mo.RESOURCEID) from AM_ManagedObject mo, CollectData cd where cd.RESOURCENAME=mo.RESOURCENAME group by mo.RESOURCEID order by 1");//No I18N
        int total = 0;
        for (ArrayList m : monitors)
        {
            long limit = now - 2 * Long.parseLong((String) m.get(1)) * 1000L;
            if (Long.parseLong((String) m.get(2)) > limit)
            {
                continue;
            }
            total++;
            if (m.get(3) == null || Long.parseLong((String) m.get(3)) < limit)
            {
                stopped.add(Integer.parseInt((String) m.get(0)));
            }
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("resids", stopped);//No I18N
        result.put("errorCount", String.valueOf(stopped.size()));//No I18N
        result.put("totalCount", String.valueOf(total));//No I18N
        return result;
    }
}
