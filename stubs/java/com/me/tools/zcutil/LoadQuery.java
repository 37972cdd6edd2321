// Replacement for the usage-tracking client's LoadQuery: the query definitions of a view, grouped by section
// (each record holds the fields section, name and query).
package com.me.tools.zcutil;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoadQuery
{
    private final Element view;

    public LoadQuery(Element view)
    {
        this.view = view;
    }

    /** name -> query of the records of the section. */
    public Properties getLoadQuery(String section)
    {
        Properties p = new Properties();
        NodeList records = view.getElementsByTagName("record");//No I18N
        for (int i = 0; i < records.getLength(); i++)
        {
            Properties rec = new Properties();
            NodeList fields = ((Element) records.item(i)).getElementsByTagName("field");//No I18N
            for (int j = 0; j < fields.getLength(); j++)
            {
                Element f = (Element) fields.item(j);
                rec.setProperty(f.getAttribute("name"), f.getTextContent());//No I18N
            }
            if (section.equals(rec.getProperty("section")) && rec.getProperty("name") != null && rec.getProperty("query") != null)//No I18N
            {
                p.setProperty(rec.getProperty("name"), rec.getProperty("query"));//No I18N
            }
        }
        return p;
    }
}
