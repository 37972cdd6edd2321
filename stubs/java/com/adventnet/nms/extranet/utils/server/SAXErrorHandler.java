// Stand-in for the WebNMS platform's SAX error handler: warnings are logged, errors (e.g. DTD validation) stop the parse.
package com.adventnet.nms.extranet.utils.server;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import com.adventnet.appmanager.logging.AMLog;

public class SAXErrorHandler implements ErrorHandler
{
    public void warning(SAXParseException e)
    {
        AMLog.debug("XML warning at line " + e.getLineNumber() + ": " + e.getMessage());//No I18N
    }

    public void error(SAXParseException e) throws SAXException
    {
        throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
        throw e;
    }
}
