// Stand-in for the help-desk framework's HandlerConf: the handler configuration read from the CMDB XML file
// (conf/CMDB_<desk>.xml, the file the system property cmdb.xml.path names).
package com.me.helpdesk.conf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The root element names the desk (product), the mediator class and the relationship type that links a monitor's CI
 * to its parent's; CIType elements give the desk's CI types (name, parent, displayName, apmType) and Field elements
 * the CI fields (ciType, hdField, apmAttribute, table, column).
 */
public class HandlerConf
{
    private final String product;
    private final String mediatorClass;
    private final String relationType;
    private final List<String[]> ciTypes = new ArrayList<String[]>();
    private final List<String[]> fields = new ArrayList<String[]>();

    public HandlerConf(String xmlPath) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);//No I18N
        Document doc = factory.newDocumentBuilder().parse(new File(xmlPath));
        Element root = doc.getDocumentElement();
        product = root.getAttribute("product");//No I18N
        mediatorClass = root.getAttribute("mediator");//No I18N
        relationType = root.getAttribute("relationType");//No I18N
        NodeList types = root.getElementsByTagName("CIType");//No I18N
        for (int i = 0; i < types.getLength(); i++)
        {
            Element e = (Element) types.item(i);
            ciTypes.add(new String[] {e.getAttribute("name"), attr(e, "parent"), e.getAttribute("displayName"), attr(e, "apmType")});//No I18N
        }
        NodeList fieldList = root.getElementsByTagName("Field");//No I18N
        for (int i = 0; i < fieldList.getLength(); i++)
        {
            Element e = (Element) fieldList.item(i);
            fields.add(new String[] {e.getAttribute("ciType"), e.getAttribute("hdField"), e.getAttribute("apmAttribute"), attr(e, "table"), attr(e, "column")});//No I18N
        }
    }

    private static String attr(Element e, String name)
    {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    public String getProduct()
    {
        return product;
    }

    public String getMediatorClass()
    {
        return mediatorClass;
    }

    public String getRelationType()
    {
        return relationType;
    }

    /** Each: name, parent name (or null), display name, APM type (or null). */
    public List<String[]> getCITypes()
    {
        return ciTypes;
    }

    /** Each: CI type, desk field, APM attribute (an attribute id or a column's name), table (or null), column (or null). */
    public List<String[]> getFields()
    {
        return fields;
    }
}
