package com.adventnet.appmanager.server.dao;

import java.sql.PreparedStatement;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;

/** Stores managed objects (AM_ManagedObject): a new one gets the next id of this server's id block. */
public class AMManagedObjectDao
{
    private static final AMManagedObjectDao dao = new AMManagedObjectDao();

    public static AMManagedObjectDao getAMManagedObjectDao()
    {
        return dao;
    }

    /** Inserts the object with the next free id (above this server's start id) and sets that id on it. */
    public synchronized void create(AMManagedObject mo) throws Exception
    {
        long start = Long.parseLong(EnterpriseUtil.getDistributedStartResourceId());
        long id = Math.max(start + 1, DBQueryUtil.getIncrementedID("RESOURCEID", "AM_ManagedObject",//No I18N
            "RESOURCEID >= ? and RESOURCEID < ?", start, start + EnterpriseUtil.RANGE));//No I18N
        PreparedStatement ps = AMConnectionPool.getPreparedStatement("insert into AM_ManagedObject (RESOURCEID,RESOURCENAME,TYPE,DISPLAYNAME,DESCRIPTION,DCSTARTED,ACTIONSTATUS,CREATIONTIME) values (?,?,?,?,?,0,1,?)");//No I18N
        try
        {
            ps.setLong(1, id);
            ps.setString(2, mo.getRESOURCENAME());
            ps.setString(3, mo.getType());
            ps.setString(4, mo.getDISPLAYNAME());
            ps.setString(5, mo.getDESCRIPTION());
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
        mo.setRESOURCEID((int) id);
    }
}
