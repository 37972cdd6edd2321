/*
 * Holds one field mapping for the CI sync: an attribute id, the field name its value fills, the
 * column that stores the value and the columns that hold the resource id and attribute id. All
 * values are set in the constructor and are only read afterwards.
 */
package com.me.apm.cmdb.cisync;

public class FieldsMetadata
{
	private String apmAttribute = null;
	private String hdFieldName = null;
	private String columnName = null;
	private String resIdColumnName  = null;
	private String attrIdColumnName =  null;
	
	public FieldsMetadata(final String apmAttribute,
		final String hdFieldName, 
		final String columnName, 
		final String resIdColumnName, 
		final String attrIdColumnName)
	{
		this.apmAttribute = apmAttribute;
		this.hdFieldName = hdFieldName;
		this.columnName = columnName;
		this.resIdColumnName = resIdColumnName;
		this.attrIdColumnName = attrIdColumnName;
	}

	/**
	 * Returns the value passed as apmAttribute; callers test it with isNumber to choose how the
	 * value is read.
	 */
	public String getAttributeId() 
	{
		return apmAttribute;
	}

	public String getHdFieldName() 
	{
		return hdFieldName;
	}

	public String getColumnName() 
	{
		return columnName;
	}

	public String getResIdColumnaName()
	{
		return resIdColumnName;
	}

	public String getAttrIdColumnName()
	{
		return attrIdColumnName;
	}
	
	
	
}
