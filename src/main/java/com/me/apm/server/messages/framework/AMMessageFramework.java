/*
 * Each run parses the XML file and replaces the shared static list with the id attribute of every
 * message element, in document order. A missing file or a parse error leaves the list as it was.
 */
package com.me.apm.server.messages.framework;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import com.adventnet.nms.util.NmsUtil;
import org.w3c.dom.NodeList;

import com.adventnet.appmanager.logging.AMLog;

/** Reads the product messages of conf/AMMessages.xml (<message id="..."> elements) at start. */
public class AMMessageFramework implements Runnable
{
    private static final List<String> messageIds = new ArrayList<String>();

    public void run()
    {
        File f = new File(NmsUtil.AIM_ROOT, "conf/AMMessages.xml");//No I18N
        if (!f.exists())
        {
            return;
        }
        try
        {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("message");//No I18N
            // Parsing is done before taking the lock, so the clear and refill are the only work
            // done while holding it.
            synchronized (messageIds)
            {
                messageIds.clear();
                for (int i = 0; i < list.getLength(); i++)
                {
                    // A message element without an id adds an empty string, because DOM
                    // getAttribute answers "" for a missing attribute.
                    messageIds.add(((org.w3c.dom.Element) list.item(i)).getAttribute("id"));//No I18N
                }
            }
        }
        catch (Exception e)
        {
            AMLog.debug("AMMessageFramework: " + e.getMessage());//No I18N
        }
    }
}
