/*
 * Stores and reads rows of AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER, each linking a resource ID and an
 * attribute ID to a model key and a type. A caller fills a Builder with the keys it has, then
 * calls build with an operation, which runs the matching JDBC method on the builder's single
 * instance. GET writes the found model key back into that instance, and GET_ALL and CACHE_ALL
 * append new instances to a list passed in through setList. The update and delete methods also
 * record a literal copy of their SQL through EnterpriseUtil when the server is a managed server.
 * Database failures are rethrown as AnomalyRuntimeException with an error code carrying the keys.
 */
package com.calvodex.apm.anomaly;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.store.NmsStorageException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class AnomalyResourceMapperObject {

    private long id;
    /**
     * Boxed so build can tell an unset key (null) from a set one, as is attributeId; the methods
     * that bind them with setLong unbox them, so ADD, UPDATE, GET and DELETE end in a
     * NullPointerException when either is null.
     */
    private Long resourceId;
    private Long attributeId;
    private String modelId;
    /**
     * Stays 0 unless setType is called; the list loaders do not select TYPE, so the objects they
     * create keep 0.
     */
    private int type;

    /**
     * @return the resourceId
     */
    public Long getResourceId() {
        return this.resourceId;
    }

    /**
     * @return the modelId
     */
    public String getModelId() {
        return this.modelId;
    }

    /**
     * @return the attributeId
     */
    public Long getAttributeId() {
        return this.attributeId;
    }

    public int getType() {
        return type;
    }

    public static class Builder {

        /**
         * The single instance that every setter writes into and every operation runs on.
         */
        private AnomalyResourceMapperObject obj = null;
        /**
         * Target list for GET_ALL and CACHE_ALL; rows are appended and never cleared, so a reused
         * list accumulates them.
         */
        private ArrayList<AnomalyResourceMapperObject> modelList = null;

        public Builder() {
            obj = new AnomalyResourceMapperObject();
        }

        /**
         * @param resourceId the resourceId to set
         */
        public Builder setResourceId(Long resourceId) {
            obj.resourceId = resourceId;
            return this;
        }

        /**
         * @param modelId the modelId to set
         */
        public Builder setModelId(String modelId) {
            obj.modelId = modelId;
            return this;
        }

        /**
         * @param attributeId the attributeId to set
         */
        public Builder setAttributeId(Long attributeId) {
            obj.attributeId = attributeId;
            return this;
        }

        public Builder setType(int type) {
            obj.type = type;
            return this;
        }

        public Builder setList(ArrayList<AnomalyResourceMapperObject> resourceModelList) {
            this.modelList = resourceModelList;
            return this;
        }

        public void build(AnomalyConstants.OPERATIONS operationType) {
            switch (operationType) {
                case ADD:
                    obj.addConfiguration();
                    break;
                case UPDATE:
                    obj.updateConfiguration();
                    break;
                case DELETE:
                    obj.deleteConfiguration();
                    break;
                case GET:
                    obj.getConfiguration();
                    break;
                case GET_ALL:
                    // GET_ALL does nothing without a list or a key. The resource ID wins when both
                    // are set, and -1 fills the other slot, so resourceId 7 gives RESOURCEID=7 OR
                    // ATTRIBUTEID=-1.
                    if (modelList != null) {
                        if (obj.resourceId != null) {
                            obj.getConfigurationForResource(modelList, obj.resourceId, -1l);
                        } else if (obj.attributeId != null) {
                            obj.getConfigurationForResource(modelList, -1l, obj.attributeId);
                        }
                    }
                    break;
                case DELETE_ALL:
                    // Same key choice as GET_ALL; with neither key set nothing is deleted.
                    if (obj.resourceId != null) {
                        obj.deleteConfigurationForResource(obj.resourceId, -1l);
                    } else if (obj.attributeId != null) {
                        obj.deleteConfigurationForResource(-1l, obj.attributeId);
                    }
                    break;
                case CACHE_ALL:
                    if (modelList == null) {
                        modelList = new ArrayList<AnomalyResourceMapperObject>();
                    }
                    obj.cacheAnomalyData(modelList);
                    break;
                default:
                    // Any operation without a case clears the instance, so getAnomalyObject then
                    // returns null.
                    obj = null;
                    break;
            }
        }

        /**
         * After GET this instance carries the model key read from the database, and after ADD its
         * id holds the new row's ID.
         */
        public AnomalyResourceMapperObject getAnomalyObject() {
            return obj;
        }
    }

    public void addConfiguration() {
        PreparedStatement addPS = null;
        try {
            addPS = getQueryStatement("INSERT INTO AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER (ID,RESOURCEID,ATTRIBUTEID,MODELKEY,TYPE) VALUES (?,?,?,?,?)");
            // The next ID is derived from the table; a result of 1 is replaced by the distributed
            // start resource ID. An admin server overrides that: it counts only rows with ID below
            // 10000000, and a result of 1 becomes 10000, so its first row gets ID 10000.
            long id = DBQueryUtil.getIncrementedID("ID", "AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER");
            if (id == 1l) {
                id = Long.parseLong(EnterpriseUtil.getDistributedStartResourceId());
            }
            if (EnterpriseUtil.isAdminServer()) {
                id = DBQueryUtil.getIncrementedID("ID", "AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER", "ID < 10000000");
                if (id == 1l) {
                    id = 10000l;
                }
            }
            this.id = id;
            addPS.setLong(1, this.id);
            // Both keys are unboxed here, so they must be set before ADD; type is stored as 0 if
            // never set.
            addPS.setLong(2, this.resourceId);
            addPS.setLong(3, this.attributeId);
            addPS.setString(4, modelId);
            addPS.setInt(5, type);
            addPS.executeUpdate();
        } catch (SQLException | NmsStorageException | UserTransactionException e) {
            throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_NOT_CREATED.setInfo("RESOURCEID", resourceId).setInfo("ATTRIBUTEID", attributeId), e);
        }
    }

    /**
     * Loads every row of the table, with no key filter, appending one object per row; JDBC getLong
     * turns a SQL NULL key into 0.
     */
    public void cacheAnomalyData(ArrayList<AnomalyResourceMapperObject> modelList) {
        PreparedStatement getPS = null;
        ResultSet rs = null;
        try {
            getPS = getQueryStatement("SELECT ID,RESOURCEID,ATTRIBUTEID,MODELKEY FROM AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER");
            rs = getPS.executeQuery();
            while (rs.next()) {
                AnomalyResourceMapperObject obj = new AnomalyResourceMapperObject();
                obj.id = rs.getLong(1);
                obj.resourceId = rs.getLong(2);
                obj.attributeId = rs.getLong(3);
                obj.modelId = rs.getString(4);
                modelList.add(obj);
            }
        } catch (SQLException | NmsStorageException | UserTransactionException e) {
            // The error info uses this instance's resourceId, which may be unset because the query
            // has no key.
            throw new AnomalyRuntimeException(AnomalyErrorCode.MODEL_DOES_NOT_EXISTS.setInfo("RESOURCEID", resourceId), e);
        } finally {
            AMConnectionPool.closeResultSet(rs);
        }
    }

    /**
     * Deletes rows matching either key, which is why callers put -1 in the slot they do not filter
     * on; both arguments are unboxed, so neither may be null.
     */
    public void deleteConfigurationForResource(Long resourceId, Long attributeId) {
        PreparedStatement deletePS = null;
        try {
            deletePS = getQueryStatement("DELETE FROM AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER WHERE RESOURCEID=? OR ATTRIBUTEID=?");
            deletePS.setLong(1, resourceId);
            deletePS.setLong(2, attributeId);
            deletePS.executeUpdate();
            if (EnterpriseUtil.isManagedServer()) {
                // The same delete is recorded as literal SQL; the Long values print as plain
                // digits, e.g. RESOURCEID=7 OR ATTRIBUTEID=-1, so no quoting is needed.
                String query = "DELETE FROM AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER WHERE RESOURCEID=" + resourceId + " OR ATTRIBUTEID=" + attributeId;
                EnterpriseUtil.addUpdateQueryToFile(query);
            }
        } catch (SQLException | NmsStorageException | UserTransactionException e) {
            throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_NOT_DELETED.setInfo("RESOURCEID", resourceId), e);
        }
    }

    /**
     * Uses the passed keys rather than this instance's fields, and appends to modelList without
     * clearing it.
     */
    public void getConfigurationForResource(ArrayList<AnomalyResourceMapperObject> modelList, Long resourceId, Long attributeId) {
        PreparedStatement getPS = null;
        ResultSet rs = null;
        try {
            getPS = getQueryStatement("SELECT ID,RESOURCEID,ATTRIBUTEID,MODELKEY FROM AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER WHERE RESOURCEID=? OR ATTRIBUTEID=?");
            getPS.setLong(1, resourceId);
            getPS.setLong(2, attributeId);
            rs = getPS.executeQuery();
            while (rs.next()) {
                AnomalyResourceMapperObject obj = new AnomalyResourceMapperObject();
                obj.id = rs.getLong(1);
                obj.resourceId = rs.getLong(2);
                obj.attributeId = rs.getLong(3);
                obj.modelId = rs.getString(4);
                modelList.add(obj);
            }
        } catch (SQLException | NmsStorageException | UserTransactionException e) {
            throw new AnomalyRuntimeException(AnomalyErrorCode.MODEL_DOES_NOT_EXISTS.setInfo("RESOURCEID", resourceId), e);
        } finally {
            AMConnectionPool.closeResultSet(rs);
        }
    }

    /**
     * Changes only MODELKEY for the exact resource and attribute pair; when no row matches,
     * nothing changes and no error is raised.
     */
    public void updateConfiguration() {
        PreparedStatement updatePS = null;
        try {
            updatePS = getQueryStatement("UPDATE AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER SET MODELKEY=? WHERE RESOURCEID=? AND ATTRIBUTEID=?");
            updatePS.setString(1, modelId);
            updatePS.setLong(2, this.resourceId);
            updatePS.setLong(3, this.attributeId);
            updatePS.executeUpdate();
            if (EnterpriseUtil.isManagedServer()) {
                // model key is a string value, so it is quoted and escaped for the replayed query
                String query = "UPDATE AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER SET MODELKEY=" + (modelId == null ? "NULL" : "'" + modelId.replace("'", "''") + "'") + " WHERE RESOURCEID=" + this.resourceId + " AND ATTRIBUTEID=" + this.attributeId;
                EnterpriseUtil.addUpdateQueryToFile(query);
            }
        } catch (SQLException | NmsStorageException | UserTransactionException e) {
            throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_NOT_CREATED.setInfo("RESOURCEID", resourceId).setInfo("ATTRIBUTEID", attributeId), e);
        }
    }

    /**
     * Fills this.modelId from the first matching row only; no match raises MODEL_DOES_NOT_EXISTS
     * with both keys as info.
     */
    private void getConfiguration() {
        PreparedStatement getPS = null;
        ResultSet rs = null;
        try {
            getPS = getQueryStatement("SELECT ID,RESOURCEID,ATTRIBUTEID,MODELKEY FROM AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER WHERE RESOURCEID=? AND ATTRIBUTEID=?");
            getPS.setLong(1, this.resourceId);
            getPS.setLong(2, this.attributeId);
            rs = getPS.executeQuery();
            if (rs.next()) {
                this.modelId = rs.getString(4);
            } else {
                throw new AnomalyRuntimeException(AnomalyErrorCode.MODEL_DOES_NOT_EXISTS.setInfo("RESOURCEID", resourceId).setInfo("ATTRIBUTEID", attributeId));
            }
        } catch (SQLException | NmsStorageException | UserTransactionException e) {
            throw new AnomalyRuntimeException(AnomalyErrorCode.MODEL_DOES_NOT_EXISTS.setInfo("RESOURCEID", resourceId).setInfo("ATTRIBUTEID", attributeId), e);
        } finally {
            AMConnectionPool.closeResultSet(rs);
        }
    }

    /**
     * Needs resource ID, attribute ID and type all to match, so without setType only rows of type
     * 0 are removed.
     */
    private void deleteConfiguration() {
        PreparedStatement deletePS = null;
        try {
            deletePS = getQueryStatement("DELETE FROM AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER WHERE RESOURCEID=? AND ATTRIBUTEID=? AND TYPE=?");
            deletePS.setLong(1, this.resourceId);
            deletePS.setLong(2, this.attributeId);
            deletePS.setInt(3, type);
            deletePS.executeUpdate();
            if (EnterpriseUtil.isManagedServer()) {
                String query = "DELETE FROM AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER WHERE RESOURCEID=" + this.resourceId + " AND ATTRIBUTEID=" + this.attributeId + " AND TYPE=" + type;
                EnterpriseUtil.addUpdateQueryToFile(query);
            }
        } catch (SQLException | NmsStorageException | UserTransactionException e) {
            throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_NOT_DELETED.setInfo("RESOURCEID", resourceId).setInfo("ATTRIBUTEID", attributeId), e);
        }
    }

    private PreparedStatement getQueryStatement(String query) throws NmsStorageException, UserTransactionException, SQLException {
        return AMConnectionPool.getPreparedStatement(query);
    }
}
