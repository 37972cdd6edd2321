package com.adventnet.appmanager.server.oracle.datacollection;

import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.datacollection.AMDCInf;
import com.adventnet.appmanager.util.Constants;
import com.calvodex.appmanager.util.OracleDBConnectionUtil;

/**
 * The Oracle database monitor's (ORACLE-DB-server) data collection. The data-collection runner polls each Oracle
 * monitor through it (conf/AMDataCollection.xml): it opens the connection with OracleDBConnectionUtil and runs the
 * query groups of conf/application/Oracle.xml with OracleMonitoring, which closes the connection.
 */
public class ScheduleOracleDataCollection implements CustomDCInf, AMDCInf
{
    /** Tests the arguments of a monitor being added (host, port, instance, username, password, SSLEnabled). */
    public Properties CheckAuthentication(Properties props)
    {
        Properties args = (Properties) props.clone();
        args.remove("resourceid");//No I18N
        return new OracleDBConnectionUtil().getOracleDBConnection(args);
    }

    /**
     * One poll of the monitor: "script_availability=0" and OracleMonitoring's output (plus each data-collection error
     * as ERROR=group), or "script_availability=1" and the connection error when the server can't be reached.
     */
    public String callMain(Properties props)
    {
        if (props.getProperty("oracleQueryTimeout") == null)//No I18N
        {
            props.setProperty("oracleQueryTimeout", "60");//No I18N
        }
        if (props.getProperty("oracleSocketTimeout") == null)//No I18N
        {
            props.setProperty("oracleSocketTimeout", String.valueOf(5 * (4 * Constants.socketTimeOut)));//No I18N
        }
        String lastIsCDB = props.getProperty("isCDB", "no");//No I18N
        props.setProperty("isCDB", lastIsCDB);//No I18N
        props.setProperty("isCDBValueInLastPoll", lastIsCDB);//No I18N
        Properties connection = new OracleDBConnectionUtil().getOracleDBConnection(props);
        if (!"passed".equals(connection.getProperty("authentication")) || connection.get("Connection") == null)//No I18N
        {
            AMLog.debug("ScheduleOracleDataCollection: " + props.getProperty("resourceid") + " not reached: " + connection.getProperty("exception"));//No I18N
            return "script_availability=1\nscript_message=" + String.valueOf(connection.getProperty("error")).replace('\n', ' ') + "\n";//No I18N
        }
        props.put("Connection", (Connection) connection.get("Connection"));//No I18N
        props.setProperty("isCDB", connection.getProperty("isCDB", lastIsCDB));//No I18N
        Map<String, Object> data = new OracleMonitoring().getData(props);
        if (data == null)
        {
            return "script_availability=1\n";//No I18N
        }
        StringBuilder out = new StringBuilder("script_availability=0\n");//No I18N
        out.append("connectionTime=").append(connection.getProperty("connectionTime")).append("\n");//No I18N
        for (Map.Entry<String, String> error : ((Map<String, String>) data.get("dcErrors")).entrySet())//No I18N
        {
            out.append(error.getKey()).append("=").append(error.getValue().replace('\n', ' ')).append("\n");
        }
        return out.append(data.get("toReturn")).toString();//No I18N
    }

    /** A deleted monitor's static query groups are forgotten, so an id used again starts afresh. */
    public void deleteDataCollection(int resourceId, Properties props)
    {
        new OracleMonitoring().deleteData(String.valueOf(resourceId));
    }
}
