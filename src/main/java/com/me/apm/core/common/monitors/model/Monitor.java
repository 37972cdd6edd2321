/*
 * Holds one monitor, filled by the DAO methods and written as JSON through Jackson views. Each
 * field's @JsonView lists the views that include it, or any view class extending them. The display
 * name and resource id appear in the Basic and TrapActionView.Global views, the other stored
 * columns appear only in Extended, monitorType appears in Basic, MonitorType and ALL, and
 * monitorGroups appears in MonitorGroup and ALL. Accessors are plain get/set pairs with no checks.
 */
package com.me.apm.core.common.monitors.model;

import com.fasterxml.jackson.annotation.JsonView;
import com.me.apm.core.actions.traps.TrapActionView;
import com.me.apm.core.common.monitors.MonitorView;

import java.util.List;

public class Monitor {
	
	@JsonView(value = {MonitorView.Basic.class, TrapActionView.Global.class})
	private String displayName;
	@JsonView(value = {MonitorView.Basic.class, TrapActionView.Global.class})
	private long resourceId;
	@JsonView(value = {MonitorView.Extended.class})
	private String resourceName;
	@JsonView(value = MonitorView.Extended.class)
	private String type;
	@JsonView(value = {MonitorView.Extended.class})
	private String description;
	@JsonView(value = {MonitorView.Extended.class})
	private long creationTime;
	/**
	 * dcStarted and actionStarted hold the integer DCSTARTED and ACTIONSTATUS columns exactly as
	 * the DAO reads them; no meaning is attached to their values here.
	 */
	@JsonView(value = {MonitorView.Extended.class})
	private int dcStarted;
	@JsonView(value = {MonitorView.Extended.class})
	private int actionStarted;
	
	/**
	 * Among the MonitorsDAO methods, only getAllMonitorsBasicDetails sets this field; the
	 * AM_ManagedObject lookups leave it null.
	 */
	@JsonView(value = {MonitorView.Basic.class, MonitorView.MonitorType.class, MonitorView.ALL.class})
	private MonitorType monitorType;
	/**
	 * Stays null unless setMonitorGroups is called, because no constructor creates a list.
	 */
	@JsonView(value = {MonitorView.MonitorGroup.class, MonitorView.ALL.class})
	private List<MonitorGroup> monitorGroups;
	
	public Monitor() {
		super();
	}
	
	/**
	 * Sets only the two fields shared by the Basic and Global views; everything else keeps its
	 * Java default of null or 0.
	 */
	public Monitor(String displayName, long resourceId) {
		super();
		this.displayName = displayName;
		this.resourceId = resourceId;
	}
	
	
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}



	public MonitorType getMonitorType() {
		return monitorType;
	}



	public void setMonitorType(MonitorType monitorType) {
		this.monitorType = monitorType;
	}



	public List<MonitorGroup> getMonitorGroups() {
		return monitorGroups;
	}



	public void setMonitorGroups(List<MonitorGroup> monitorGroups) {
		this.monitorGroups = monitorGroups;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public int getDcStarted() {
		return dcStarted;
	}

	public void setDcStarted(int dcStarted) {
		this.dcStarted = dcStarted;
	}

	public int getActionStarted() {
		return actionStarted;
	}

	public void setActionStarted(int actionStarted) {
		this.actionStarted = actionStarted;
	}

	/**
	 * Nested monitorType and monitorGroups are printed through their own toString, so printing a
	 * Monitor also prints those objects, and unset links appear as the text null.
	 */
	@Override
	public String toString() {
		return "Monitor [displayName=" + displayName + ", resourceId=" + resourceId + ", resourceName=" + resourceName
				+ ", type=" + type + ", description=" + description + ", creationTime=" + creationTime + ", dcStarted="
				+ dcStarted + ", actionStarted=" + actionStarted + ", monitorType=" + monitorType + ", monitorGroups="
				+ monitorGroups + "]";
	}
	
	
}
