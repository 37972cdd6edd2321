/*
 * Reads monitor and field data from the database to build configuration items for the CI sync.
 * getQuery prepares the statement that lists monitors. getFieldsMetaInfo reads the field mappings
 * for a CI type and its ancestor types and groups them by source table. addFieldsData then queries
 * each of those tables for a set of resource ids and adds the values to the ConfigurationItem
 * objects that getCI creates. Most exceptions are printed and swallowed, so callers get a null
 * statement, a partial map or fewer fields instead of an exception.
 */
package com.me.apm.cmdb.cisync.SDPOD;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.iam.security.SecurityUtil;
import com.me.apm.cmdb.APMHDSettingsUtil;
import com.me.apm.cmdb.CIManagedObject;
import com.me.apm.cmdb.cisync.FieldsMetadata;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.ConfigurationItem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 
 * Utility class for the CI sync. All methods
 * are static 'helper' methods.
 *
 */
public class SDPODCISyncUtil 
{

	/**
	 * Matches one or more digits and nothing else, so "12" matches but "-1", "1.5" and "" do not.
	 */
	static Pattern numberPattern = Pattern.compile("^[\\d]{1,}$");

	/**
	 * Simple util to check if a string is a number.
	 * 
	 * @param attribute
	 * @return
	 */
	public static boolean isNumber(String attribute)
	{
		Matcher m = numberPattern.matcher(attribute);
		return m.matches();
	}

	/**
	 * Returns the prepared statement to fetch monitors along with
	 * their CI data and APM / HD types, skipping the excluded
	 * first level monitor types.
	 * 
	 * @param modTime only monitors created after this time or without a CI, if greater than 0
	 * @param resId only this monitor, if greater than 0
	 * @return
	 */
	public static PreparedStatement getQuery(long modTime, long resId) 
	{
		PreparedStatement ps = null;
		try 
		{
			// The inner join keeps only monitors whose subgroup has a mapped type. The left join
			// to AM_CMDB_CI leaves CIID null for monitors that have no CI yet. The filters drop
			// templates, dummy types, groups and resource ids of 10 or lower.
			StringBuilder query = new StringBuilder("select AM_ManagedObject.RESOURCEID, ci.CIID, AM_ManagedObject.RESOURCENAME AS CINAME, AM_ManagedObject.TYPE AS MOTYPE, AM_ManagedResourceType.SUBGROUP as APM_TYPE, CMDB_TYPE_DETAILS.TYPE_INTERNAL_NAME AS HD_TYPE from AM_ManagedObject "
					+ "left join AM_ManagedResourceType on AM_ManagedObject.TYPE=AM_ManagedResourceType.RESOURCETYPE "
			        + "INNER JOIN CMDB_TYPE_DETAILS ON CMDB_TYPE_DETAILS.APM_TYPE = AM_ManagedResourceType.SUBGROUP "
			        + "left outer join AM_CMDB_CI ci on AM_ManagedObject.RESOURCEID = ci.RESOURCEID ")
			        .append(" where TYPE not like '%TEMPLATE%' and AM_ManagedObject.RESOURCEID>10 and TYPE not like 'DUMMY' and AM_ManagedObject.DESCRIPTION not like 'Group of%' " );
			if(modTime > 0)
			{
				// modTime is appended as a number. Rows with no CI are kept whatever their
				// creation time, so monitors that have not been synced are still picked up.
				query.append(" and (AM_ManagedObject.CREATIONTIME>").append(modTime).append(" or ci.CIID is NULL)");
			}
			if(resId > 0)
			{
				query.append(" and AM_ManagedObject.RESOURCEID = "+resId);
			}
			boolean excludeTypes = false;
			int size = 0;
			// The size read here sets the number of placeholders, so it must match the number of
			// values bound from the same list below.
			if(APMHDSettingsUtil.getCiSettingsCache().getExcludeFirstLevelMonitorTypes()!=null && !APMHDSettingsUtil.getCiSettingsCache().getExcludeFirstLevelMonitorTypes().isEmpty())
			{
				excludeTypes = true;
				size = APMHDSettingsUtil.getCiSettingsCache().getExcludeFirstLevelMonitorTypes().size();
				query.append(" and TYPE NOT ").append(DBQueryUtil.getInPreparedStmt(size));
			}

			// The query groups by every selected column, which drops duplicate rows that the joins
			// may produce. Rows are sorted by APM type and then by name.
			query.append(" group by AM_ManagedObject.RESOURCENAME, AM_ManagedObject.RESOURCEID, AM_ManagedObject.TYPE, ci.CIID, "
					+ "AM_ManagedResourceType.SUBGROUP, CMDB_TYPE_DETAILS.TYPE_INTERNAL_NAME order by APM_TYPE,CINAME");

			ps = AMConnectionPool.getPreparedStatement(query.toString());
			// modTime and resId are written into the text, so the excluded types are the only
			// placeholders and binding starts at index 1.
			if(excludeTypes)
			{
				List<String> excludeList = APMHDSettingsUtil.getCiSettingsCache().getExcludeFirstLevelMonitorTypes();
				for(int i=0; i<size; i++)
				{
					ps.setString(i+1, excludeList.get(i));
				}
			}

		} catch (Exception e) {
			// On failure the stack trace is printed and ps is returned as it is, which is null if
			// the statement was not created.
			e.printStackTrace();
		}
		return ps;
	}

	/**
	 * Returns the column to attribute id mapping info
	 * as List<FieldsMetadata> for a APM MO type  
	 * 
	 * 
	 * @param ciApmType The APM MO Type internal Name
	 * @param ciType the HD cmdb type internal name
	 * 
	 * @return Map<String,List<FieldsMetadata>> the column to attribute id mapping info
	 * as List<FieldsMetadata> for a APM MO type
	 */
	public static Map<String, List<FieldsMetadata>> getFieldsMetaInfo(String ciApmType , String ciType) {
		// Keys are table names. Each list entry is one attribute mapping read from that table.
		Map<String, List<FieldsMetadata>> fieldsMap = new HashMap<String, List<FieldsMetadata>>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// On databases other than MySQL, a recursive WITH clause starts at ciType and follows
			// PARENT_TYPE_NAME upward, so fields defined on ancestor types are included.
			// PostgreSQL gets the RECURSIVE keyword. ATTRIBUTEID is cast to text so it can be
			// compared with APM_ATTRIBUTE.
			if(!DBQueryUtil.isMysql()){
				ps = AMConnectionPool.getPreparedStatement(
					"WITH "+(DBQueryUtil.isPgsql() ? "RECURSIVE" : "")+" TYPE_DETAILS (TYPE_INTERNAL_NAME, PARENT_TYPE_NAME, DISPLAY_NAME) "
							+ "AS (SELECT TYPE_INTERNAL_NAME, PARENT_TYPE_NAME, DISPLAY_NAME "
							+ "FROM CMDB_TYPE_DETAILS WHERE TYPE_INTERNAL_NAME= ? "
							+ "UNION ALL "
							+ "SELECT rq.TYPE_INTERNAL_NAME, rq.PARENT_TYPE_NAME, rq.DISPLAY_NAME "
							+ "FROM CMDB_TYPE_DETAILS rq "
							+ "INNER JOIN TYPE_DETAILS ON TYPE_DETAILS.PARENT_TYPE_NAME=rq.TYPE_INTERNAL_NAME) "
							+ "SELECT CMDB_FIELDS.APM_ATTRIBUTE, CMDB_FIELDS.HD_FIELD_NAME, CMDB_FIELDS.TABLE_NAME, CMDB_FIELDS.COLUMN_NAME, "
							+ "AM_ATTRIBUTES_EXT.DATATABLE, AM_ATTRIBUTES_EXT.VALUE_COL, AM_ATTRIBUTES_EXT.RESID_COL, AM_ATTRIBUTES_EXT.ATTID_COL "
							+ "FROM CMDB_FIELDS "
							+ "INNER JOIN TYPE_DETAILS ON TYPE_DETAILS.TYPE_INTERNAL_NAME = CMDB_FIELDS.CI_TYPE_NAME "
							+ "LEFT OUTER JOIN AM_ATTRIBUTES_EXT ON CAST (AM_ATTRIBUTES_EXT.ATTRIBUTEID AS VARCHAR) = CMDB_FIELDS.APM_ATTRIBUTE "
							+ "ORDER BY DATATABLE, TABLE_NAME");
				ps.setString(1, ciType);
			}
			else
			{
				// On MySQL the same chain of types is gathered in Java, one query per level, and
				// bound as an IN list.
				List<String> ciTypeList = getCITypesFromHierarchy(ciType);
				ps = AMConnectionPool.getPreparedStatement(
						"SELECT CMDB_FIELDS.APM_ATTRIBUTE, CMDB_FIELDS.HD_FIELD_NAME, CMDB_FIELDS.TABLE_NAME, CMDB_FIELDS.COLUMN_NAME, "
								+ "AM_ATTRIBUTES_EXT.DATATABLE, AM_ATTRIBUTES_EXT.VALUE_COL, AM_ATTRIBUTES_EXT.RESID_COL, AM_ATTRIBUTES_EXT.ATTID_COL "
								+ "FROM CMDB_FIELDS "
								+ "INNER JOIN CMDB_TYPE_DETAILS ON CMDB_TYPE_DETAILS.TYPE_INTERNAL_NAME = CMDB_FIELDS.CI_TYPE_NAME "
								+ "LEFT OUTER JOIN AM_ATTRIBUTES_EXT ON AM_ATTRIBUTES_EXT.ATTRIBUTEID = CMDB_FIELDS.APM_ATTRIBUTE "
								+ "WHERE CMDB_TYPE_DETAILS.TYPE_INTERNAL_NAME "+DBQueryUtil.getInPreparedStmt(ciTypeList.size())+" ORDER BY DATATABLE, TABLE_NAME");
				
				for(int i=1; i<=ciTypeList.size(); i++){
        	  	ps.setString(i, ciTypeList.get(i-1));
				}
			}
			rs = ps.executeQuery();
			while(rs.next()) {
				
				String attributeId = rs.getString("APM_ATTRIBUTE");
				// A numeric attribute id points to an AM_ATTRIBUTES_EXT row, so its table and
				// value column come from DATATABLE and VALUE_COL. Other ids use the mapping's own
				// TABLE_NAME and COLUMN_NAME. When TABLE_NAME is null, the table falls back to
				// AM_ARGS_ plus the type id of ciApmType.
				boolean isNum = isNumber(attributeId);
				String tableName = isNum ? rs.getString("DATATABLE") : rs.getString("TABLE_NAME") == null ? "AM_ARGS_" + Constants.getTypeId(ciApmType) :  rs.getString("TABLE_NAME");
				String columnName = isNum ? rs.getString("VALUE_COL") : rs.getString("COLUMN_NAME");
				String hdField = rs.getString("HD_FIELD_NAME");
				// Without RESID_COL the plain RESOURCEID column is used. The exception is a
				// COLLECTDATA column or the INETSERVICE table, which get the table-qualified
				// AM_MANAGEDOBJECT.RESOURCEID; getQueryForFields joins AM_MANAGEDOBJECT for the
				// COLLECTDATA and INETSERVICE tables.
				String resIdColumnName = rs.getString("RESID_COL") == null ?
						(!("COLLECTDATA".equalsIgnoreCase(columnName) || "INETSERVICE".equalsIgnoreCase(tableName)) ? "RESOURCEID" :	"AM_MANAGEDOBJECT.RESOURCEID")
													: rs.getString("RESID_COL");		
				String attrIdColumnName = rs.getString("ATTID_COL");

				// These names are concatenated into SQL later, so each must consist only of
				// letters, digits and underscores (the resource id column may be table-qualified).
				// A failing row is logged and dropped.
				if( !SecurityUtil.isValidPattern(tableName,"^[0-9a-zA-Z\\_]+$") ||
						!SecurityUtil.isValidPattern(columnName,"^[0-9a-zA-Z\\_]+$") ||
						!SecurityUtil.isValidPattern(resIdColumnName,"^([0-9a-zA-Z\\_]+\\.)?[0-9a-zA-Z\\_]+$") ||
						(isNum && !SecurityUtil.isValidPattern(attrIdColumnName,"^[0-9a-zA-Z\\_]+$")) )
				{
					AMLog.logCiSync("SDPODCISyncUtil.getFieldsMetaInfo() | Invalid table/column reference | tableName: "+tableName+", columnName: " +columnName+
							", resIdColumnName: "+resIdColumnName+", attrIdColumnName: "+attrIdColumnName);
					continue;
				}

				// The first valid row for a table creates its list, and later rows for that table
				// are appended to it.
				if(!fieldsMap.containsKey(tableName))
				{
					fieldsMap.put(tableName, new ArrayList<FieldsMetadata>());
				}

				fieldsMap.get(tableName).add(new FieldsMetadata(attributeId, hdField, columnName, resIdColumnName, attrIdColumnName));
					
			}		
		} catch(final Exception ex){
			// An exception ends the read loop, and the rows read so far stay in the returned map.
			ex.printStackTrace();
		} finally{
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return fieldsMap;
	}

		
	/**
	 * 
	 * Adds the attribute values described by the metadata from
	 * getFieldsMetaInfo() as fields to the CI objects
	 * in the given resource id to CI map.
	 * 
	 * @param fieldsMetaData
	 * @param resIdCIMap
	 */
	public static void addFieldsData(Map<String, List<FieldsMetadata>> fieldsMetaData, Map<Long, ConfigurationItem> resIdCIMap)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		// The same array of resource ids is bound in every table's query, one placeholder per id
		// in array order.
		Long[] resIds = resIdCIMap.keySet().toArray(new Long[resIdCIMap.size()]);
		
		for(String tableName : fieldsMetaData.keySet())
		{
			// Table names are concatenated into SQL, so each key is checked again before use.
			if( !SecurityUtil.isValidPattern(tableName,"^[0-9a-zA-Z\\_]+$"))
			{
				AMLog.logCiSync("SDPODCISyncUtil.addFieldsData() | Invalid table name: "+tableName);
				continue;
			}
			// The first entry's attribute id chooses the path for the whole table, and its column
			// names are used for every attribute in that table.
			if(isNumber(fieldsMetaData.get(tableName).get(0).getAttributeId())) //DATATABLE
			{
				FieldsMetadata field = fieldsMetaData.get(tableName).get(0);
				int attrSize = fieldsMetaData.get(tableName).size();
				// Maps each attribute id to its field name, so each result row can be named by the
				// attribute id it carries.
				Map<String, String> attrToField = new HashMap<String, String>();
				for(FieldsMetadata fmd : fieldsMetaData.get(tableName))
				{
					attrToField.put(fmd.getAttributeId(), fmd.getHdFieldName());
				}

				// The query has one placeholder per resource id followed by one per attribute id,
				// and reads only rows with LATEST=1.
				String query = new StringBuffer("SELECT ")
						.append(field.getResIdColumnaName())
						.append(", ")
						.append(field.getAttrIdColumnName())
						.append(", ")
						.append(field.getColumnName())
						.append(" FROM ")
						.append(tableName)
						.append(" WHERE ")
						.append(field.getResIdColumnaName())
						.append(DBQueryUtil.getInPreparedStmt(resIds.length))
						.append(" AND ")
						.append(field.getAttrIdColumnName())
						.append(DBQueryUtil.getInPreparedStmt(attrSize))
						.append(" AND LATEST=1 ")
						.append(" ORDER BY ").append(field.getResIdColumnaName())
						.toString();
				try
				{

					ps = AMConnectionPool.getPreparedStatement(query);
					// i is kept after the first loop so the attribute ids continue the numbering.
					// For example, two resource ids fill indexes 1 and 2, and the attribute ids
					// start at 3.
					int i;
					for(i=1; i<=resIds.length; i++){
						ps.setLong(i, resIds[i-1]);
					}
					for(String attrId : attrToField.keySet())
					{
						// These ids passed isNumber when the metadata was built, so parseInt
						// accepts them unless they are too large for an int.
						ps.setInt(i++, Integer.parseInt(attrId));
					}
					rs = ps.executeQuery();

					while (rs.next()) 
					{
						// Each row adds one field to the CI of its resource id. The field name is
						// looked up by the row's attribute id, and the value comes from the value
						// column.
						resIdCIMap.get(rs.getLong(field.getResIdColumnaName())).addField(attrToField.get(rs.getString(field.getAttrIdColumnName())), rs.getString(field.getColumnName()));  
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
				}
			}	
			else	// general
			{
				// In the general path a single query per table selects the resource id column and
				// then each mapped column under its field name.
				String resIdColumnName = fieldsMetaData.get(tableName).get(0).getResIdColumnaName();
				String query = getQueryForFields(tableName, resIds.length, fieldsMetaData.get(tableName));
				try
				{				
					ps = AMConnectionPool.getPreparedStatement(query);
					for(int i=1; i<=resIds.length; i++){
						ps.setInt(i, resIds[i-1].intValue());
					}
					rs = ps.executeQuery();
					ResultSetMetaData rsMetaData = rs.getMetaData();
					int columnCount = rsMetaData.getColumnCount();
					while (rs.next()) 
					{
						// Column 1 is the resource id. Every later column is aliased with a field
						// name, so the column name from the metadata becomes the field name.
						ConfigurationItem ci = resIdCIMap.get(rs.getLong(1));
						for(int i=2; i<=columnCount; i++)
						{
							ci.addField(rsMetaData.getColumnName(i), rs.getString(i));
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
				}	
			}
		}
	}


	/**
	 * Builds SELECT resid, table.column AS field, ... FROM table WHERE resid with an IN list of
	 * resIdCount placeholders. For example, table T with one mapping c1→f1 gives SELECT
	 * RESOURCEID,T.c1 AS f1 FROM T WHERE RESOURCEID followed by the placeholder list.
	 */
	private static String getQueryForFields(String table, int resIdCount, List<FieldsMetadata> fieldList)
	{
		StringBuffer query = new StringBuffer();
		query.append("SELECT ").append(fieldList.get(0).getResIdColumnaName()).append(",");
		for(FieldsMetadata fmd : fieldList)
		{
			query.append(table).append(".").append(fmd.getColumnName()).append(" AS ").append(fmd.getHdFieldName()).append(",");
		}
		if("COLLECTDATA".equalsIgnoreCase(table) || "INETSERVICE".equalsIgnoreCase(table) ) 
		{
			// deleteCharAt removes the trailing comma. COLLECTDATA and INETSERVICE are joined to
			// AM_MANAGEDOBJECT by name, through RESOURCENAME and NAME respectively.
			query.deleteCharAt(query.length()-1).append(" FROM ").append(table).append(" JOIN AM_MANAGEDOBJECT ON ").append
			("AM_MANAGEDOBJECT.RESOURCENAME = ").append(table).append(".").append(("COLLECTDATA".equalsIgnoreCase(table)) ? "RESOURCENAME" : "NAME");
			
		}
		else
		{
			query.deleteCharAt(query.length()-1).append(" FROM ").append(table);
		}
		// The resource id column of the first entry filters the whole query.
		query.append(" WHERE ").append(fieldList.get(0).getResIdColumnaName()).append(DBQueryUtil.getInPreparedStmt(resIdCount));
		return query.toString();
	}

	/**
	 * Creates an add-operation CI named through CIManagedObject. resId is stored as both
	 * RESOURCEID and SOURCEID, and CIID is set only when ciid is not 0.
	 */
	public static ConfigurationItem getCI(String ciName, String ciApmType, String ciHdType, long resId, long ciid)
	{

		CIManagedObject ciMo = new CIManagedObject(ciName, ciName , Long.valueOf(resId).intValue(), ciApmType);
		ConfigurationItem ci = new ConfigurationItem(ciMo.getCIResName(), ciHdType, HelpDeskConstants.Operation.add);
		ci.setAttribute("RESOURCEID", resId);
		ci.setAttribute("DATASOURCE", "APM");
		ci.setAttribute("SOURCEID", resId);
		if(ciid!=0){
			ci.setAttribute("CIID", ciid);
		}

		return ci;
	}

	/**
	 * Method to fetch the ci types from the hierarchy
	 * 
	 * @param ciType type_internal_name of the CI
	 * 
	 * @return list of ci type names
	 */
	public static List<String> getCITypesFromHierarchy(String ciType){
		
		// Walks from ciType up through parent types, running one query per level. It stops when a
		// type is not found, when the parent is null or when a query fails. For example, type A
		// with parent B, where B has no parent, gives [A, B]; an unknown ciType gives an empty
		// list.
		boolean hasNext = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String currentCIType = ciType;
		List<String> ciTypeList = new ArrayList<>();
		do
		{
			try 
			{
				ps = AMConnectionPool.getPreparedStatement(getTypeDetailsQueryForMySql());
				ps.setString(1, currentCIType);
				rs = ps.executeQuery();
				if(rs.next()){
					ciTypeList.add(currentCIType);
					String parentTypeName = rs.getString("PARENT_TYPE_NAME");
					hasNext = parentTypeName!=null ? true : false;
					currentCIType = parentTypeName;
				}
				else{
					hasNext = false;
				}
			}
			catch(Exception e){
				e.printStackTrace();
				hasNext = false;
			}
			finally
			{
				AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
			}
		}		
		while(hasNext);
		return ciTypeList;
	}

	/**
	 * Looks up a single type row; it supplies the parent name for each step of
	 * getCITypesFromHierarchy.
	 */
	public static String getTypeDetailsQueryForMySql(){
	
		return "SELECT PARENT_TYPE_NAME, DISPLAY_NAME FROM CMDB_TYPE_DETAILS WHERE TYPE_INTERNAL_NAME = ?";
	}

}
