package com.adventnet.appmanager.server.framework.datacollection;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;

/**
 * The monitor types polled by the data-collection runner, read from conf/AMDataCollection.xml:
 * {@code <MonitorType type="..." typeid="..." class="..." pollinterval="minutes"/>} under the root element.
 * The class implements CustomDCInf; the type's arguments are the columns of AM_ARGS_<typeid>.
 */
public class AMDataCollectionHandler
{
    private static final AMDataCollectionHandler handler = new AMDataCollectionHandler();

    private final Map<String, String> collectorClasses = new LinkedHashMap<String, String>();
    private final Map<String, Integer> pollIntervals = new LinkedHashMap<String, Integer>();

    public static AMDataCollectionHandler getInstance()
    {
        return handler;
    }

    /** Reads the types from the file and registers each in AM_ManagedResourceType when it is not there. */
    public synchronized boolean parse(String xmlPath)
    {
        try
        {
            NodeList types = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlPath)).getElementsByTagName("MonitorType");//No I18N
            collectorClasses.clear();
            pollIntervals.clear();
            for (int i = 0; i < types.getLength(); i++)
            {
                Element e = (Element) types.item(i);
                String type = e.getAttribute("type");//No I18N
                collectorClasses.put(type, e.getAttribute("class"));//No I18N
                String interval = e.getAttribute("pollinterval");//No I18N
                pollIntervals.put(type, interval.isEmpty() ? 5 : Integer.parseInt(interval));
                if (DBUtil.getBaseId(type) == -1)
                {
                    PreparedStatement ps = null;
                    try
                    {
                        ps = AMConnectionPool.getPreparedStatement("insert into AM_ManagedResourceType (RESOURCETYPEID, RESOURCETYPE, DISPLAYNAME) values (?,?,?)");//No I18N
                        ps.setInt(1, Integer.parseInt(e.getAttribute("typeid")));//No I18N
                        ps.setString(2, type);
                        ps.setString(3, type);
                        ps.executeUpdate();
                    }
                    finally
                    {
                        AMConnectionPool.closePreparedStatement(ps);
                    }
                }
            }
            return true;
        }
        catch (Exception e)
        {
            AMLog.fatal("AMDataCollectionHandler: cannot read " + xmlPath, e);//No I18N
            return false;
        }
    }

    public synchronized Set<String> getMonitorTypes()
    {
        return new LinkedHashSet<String>(collectorClasses.keySet());
    }

    /** The collector class of the type, null when the type is not polled by the runner. */
    public synchronized String getCollectorClass(String type)
    {
        return collectorClasses.get(type);
    }

    /** The type's poll interval in minutes. */
    public synchronized int getPollInterval(String type)
    {
        Integer interval = pollIntervals.get(type);
        return interval == null ? 5 : interval;
    }
}
