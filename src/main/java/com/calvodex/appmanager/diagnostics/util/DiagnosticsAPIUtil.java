package com.calvodex.appmanager.diagnostics.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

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
        for (ArrayList<Object> row : rows("select mo.RESOURCEID from AM_ManagedObject mo, CollectData cd, AM_ManagedObjectData d where cd.RESOURCENAME=mo.RESOURCENAME and d.RESID=mo.RESOURCEID group by mo.RESOURCEID having max(d.COLLECTIONTIME)<=? order by 1",//No I18N
            System.currentTimeMillis() - minutes * 60000L))
        {
            ids.add(((Number) row.get(0)).intValue());
        }
        return ids;
    }

    /** Resource id to poll interval (seconds), in the order given; monitors without one are left out. */
    public static LinkedHashMap<Integer, Integer> getMonitorPollInterval(Vector<Integer> resIds)
    {
        LinkedHashMap<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
        for (Integer resId : resIds)
        {
            List<ArrayList<Object>> r = rows("select min(cd.POLLINTERVAL) from AM_ManagedObject mo, CollectData cd where cd.RESOURCENAME=mo.RESOURCENAME and mo.RESOURCEID=?", resId.longValue());//No I18N
            if (!r.isEmpty() && r.get(0).get(0) != null)
            {
                map.put(resId, ((Number) r.get(0).get(0)).intValue());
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
        List<ArrayList<Object>> r = rows("select count(*) from AM_ManagedObjectData where RESID=? and COLLECTIONTIME>? and COLLECTIONTIME<=?", (long) resId, from, to);//No I18N
        long actual = ((Number) r.get(0).get(0)).longValue();
        return (int) Math.max(0, (expected - actual) * 100 / expected);
    }

    /** Resource id (as text) to its display name. */
    public static HashMap<String, String> getMultipleDisplaynames(Vector resIds)
    {
        HashMap<String, String> names = new HashMap<String, String>();
        for (Object id : resIds)
        {
            List<ArrayList<Object>> r = rows("select coalesce(DISPLAYNAME, RESOURCENAME) from AM_ManagedObject where RESOURCEID=?", Long.parseLong(String.valueOf(id)));//No I18N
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
        List<ArrayList<Object>> monitors = rows("select mo.RESOURCEID, min(cd.POLLINTERVAL), coalesce(max(mo.CREATIONTIME),0), (select max(COLLECTIONTIME) from AM_ManagedObjectData where RESID=mo.RESOURCEID) from AM_ManagedObject mo, CollectData cd where cd.RESOURCENAME=mo.RESOURCENAME group by mo.RESOURCEID order by 1");//No I18N
        int total = 0;
        for (ArrayList<Object> m : monitors)
        {
            long limit = now - 2 * ((Number) m.get(1)).longValue() * 1000L;
            if (((Number) m.get(2)).longValue() > limit)
            {
                continue;
            }
            total++;
            if (m.get(3) == null || ((Number) m.get(3)).longValue() < limit)
            {
                stopped.add(((Number) m.get(0)).intValue());
            }
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("resids", stopped);//No I18N
        result.put("errorCount", String.valueOf(stopped.size()));//No I18N
        result.put("totalCount", String.valueOf(total));//No I18N
        return result;
    }

    private static List<ArrayList<Object>> rows(String sql, Object... params)
    {
        List<ArrayList<Object>> out = new ArrayList<ArrayList<Object>>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement(sql);
            for (int i = 0; i < params.length; i++)
            {
                ps.setObject(i + 1, params[i]);
            }
            rs = ps.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                ArrayList<Object> row = new ArrayList<Object>();
                for (int i = 1; i <= n; i++)
                {
                    row.add(rs.getObject(i));
                }
                out.add(row);
            }
        }
        catch (Exception e)
        {
            AMLog.debug("DiagnosticsAPIUtil: " + sql + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return out;
    }
}
