package com.adventnet.appmanager.cloud.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.EnterpriseUtil;

/**
 * The cloud usage inventory sent with the usage statistics: per inventory name (AmazonInventory, ...) a JSON array of
 * one entry per monitor ({"ResourceId":id,"DateCollected":"dd-MMM-yyyy HH:mm:ss",...}), kept in METRACK_CLOUD (NAME, VALUE).
 * An entry is collected again once it is a day old.
 */
public class CloudInventoryUtil
{
    private static final CloudInventoryUtil cloudInventoryUtil = new CloudInventoryUtil();
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss");//No I18N

    public static CloudInventoryUtil getInstance()
    {
        return cloudInventoryUtil;
    }

    /** Inventory is collected where the monitors are polled: not on the admin server, which only receives the managed servers' data. */
    public boolean checkUsageStatisticsInAdminServer(int resourceId)
    {
        return !EnterpriseUtil.isAdminServer();
    }

    /** The stored inventory of that name (an empty array when there is none, null when it cannot be read). */
    public JSONArray getLastUpdatedData(String inventoryName, int resourceId)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select VALUE from METRACK_CLOUD where NAME=?");//No I18N
            ps.setString(1, inventoryName);
            rs = ps.executeQuery();
            if (rs.next() && rs.getString(1) != null)
            {
                return new JSONArray(rs.getString(1));
            }
        }
        catch (Exception e)
        {
            AMLog.debug("CloudInventoryUtil.getLastUpdatedData " + inventoryName + ": " + e.getMessage());//No I18N
            return null;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return new JSONArray();
    }

    /** True when the monitor has no entry in the inventory, or its entry is a day old or older. */
    public boolean checkCacheAndInsertOrUpdate(JSONArray cache, int resourceId)
    {
        JSONObject entry = findEntry(cache, resourceId);
        if (entry == null)
        {
            return true;
        }
        try
        {
            return !LocalDateTime.parse(entry.getString("DateCollected"), DATE_FORMAT).plusDays(1).isAfter(LocalDateTime.now());//No I18N
        }
        catch (Exception e)
        {
            return true;
        }
    }

    /** Puts the monitor's new entry in place of its old one and stores the inventory; returns the inventory, or null (nothing stored) when it could not be read. */
    public JSONArray insertOrUpdateData(JSONArray cache, int resourceId, JSONObject data, String inventoryName, String methodName)
    {
        JSONArray updated = new JSONArray();
        for (int i = 0; cache != null && i < cache.length(); i++)
        {
            JSONObject entry = cache.optJSONObject(i);
            if (entry != null && entry.optInt("ResourceId", -1) != resourceId)//No I18N
            {
                updated.put(entry);
            }
        }
        updated.put(data);
        PreparedStatement ps = null;
        try
        {
            if (cache == null)
            {
                return null;
            }
            ps = AMConnectionPool.getPreparedStatement("insert into METRACK_CLOUD (NAME, VALUE) values (?,?) on conflict (NAME) do update set VALUE=excluded.VALUE");//No I18N
            ps.setString(1, inventoryName);
            ps.setString(2, updated.toString());
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            AMLog.debug("CloudInventoryUtil.insertOrUpdateData " + inventoryName + " (" + methodName + "): " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
        return updated;
    }

    /** The inventory as it stands after this poll; a managed server's inventory reaches the admin server with its synced tables. */
    public JSONArray checkPushForAdminServer(JSONArray cache, int resourceId, String inventoryName, String methodName)
    {
        if (EnterpriseUtil.isManagedServer())
        {
            AMLog.debug("CloudInventoryUtil: " + inventoryName + " of " + resourceId + " (" + methodName + ") kept for the admin server sync");//No I18N
        }
        return cache;
    }

    private static JSONObject findEntry(JSONArray cache, int resourceId)
    {
        for (int i = 0; cache != null && i < cache.length(); i++)
        {
            JSONObject entry = cache.optJSONObject(i);
            if (entry != null && entry.optInt("ResourceId", -1) == resourceId)//No I18N
            {
                return entry;
            }
        }
        return null;
    }
}
