/*
 * Carries one search request and its answer in the same object: the caller fills in the action,
 * criteria map, mask id, requested fields, date range and date field, parent id, inclusion
 * switches, depth, mode and sort order, and the service returns the instance with resultStatus,
 * searchId and objects set. EloServiceFakeImpl.searchObject shows the round trip: it changes and
 * returns the holder it was given rather than building a new one. Every property is a plain
 * getter/setter pair with no validation, so nulls and any int values pass through unchanged.
 */
package at.elo.remoting;

import flexjson.JSON;

import java.util.Date;

public class EloSearchDataHolder {
	private String arcPath = null;
	/**
	 * New holders start a search from the beginning; EloServiceFakeImpl only issues a searchId and
	 * reports MoreResults when the action is First.
	 */
	private EloSearchAction action = EloSearchAction.First;
	private int batchSize = 0;
	private EloMap criteria = null;
	private String maskId = null;
	private String[] fields = null;
	private EloObject[] objects = null;
	/**
	 * Stays NoResults until a service call sets it.
	 */
	private EloSearchResultStatus resultStatus = EloSearchResultStatus.NoResults;
	/**
	 * Set to a new GUID by EloServiceFakeImpl.searchObject when the action is First; otherwise
	 * left as the caller sent it.
	 */
	private String searchId = null;
	private Date dateFrom = null;
	private Date dateTo = null;
	private EloDateField dateField = EloDateField.Default;
	private String parentId = null;
	/**
	 * Documents are included by default, while folders, the memo field and the document version
	 * must be switched on.
	 */
	private boolean includeDocuments = true;
	private boolean includeFolders = false;
	private boolean includeMemoField = false;
	private boolean includeDocVersion = false;
	private String[] mapDomains = null; 
	private boolean returnArcPath = false;
	private int searchDepth = 0;
	private EloSearchMode searchMode = EloSearchMode.Default;
	private EloSortOrder sortOrder = EloSortOrder.Default;
	
	public String getArcPath() {
		return arcPath;
	}
	
	public void setArcPath(String arcPath) {
		this.arcPath = arcPath;
	}
	
	public EloSearchAction getAction() {
		return action;
	}
	
	public void setAction(EloSearchAction action) {
		this.action = action;
	}
	
	public int getBatchSize() {
		return batchSize;
	}
	
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
	
	public EloMap getCriteria() {
		return criteria;
	}
	
	public void setCriteria(EloMap criteria) {
		this.criteria = criteria;
	}
	
	public String[] getFields() {
		return fields;
	}
	
	public void setFields(String[] fields) {
		this.fields = fields;
	}
	
	public String getSearchId() {
		return searchId;
	}
	
	public void setSearchId(String searchId) {
		this.searchId = searchId;
	}
	
	@JSON
	public EloObject[] getObjects() {
		return objects;
	}
	
	public void setObjects(EloObject[] objects) {
		this.objects = objects;
	}
	
	public EloSearchResultStatus getResultStatus() {
		return resultStatus;
	}
	
	public void setResultStatus(EloSearchResultStatus resultStatus) {
		this.resultStatus = resultStatus;
	}
	
	public String getMaskId() {
		return maskId;
	}
	
	public void setMaskId(String maskId) {
		this.maskId = maskId;
	}
	
	public Date getDateFrom() {
		return dateFrom;
	}
	
	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}
	
	public Date getDateTo() {
		return dateTo;
	}
	
	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}
	
	public EloDateField getDateField() {
		return dateField;
	}
	
	public void setDateField(EloDateField dateField) {
		this.dateField = dateField;
	}
	
	public String getParentId() {
		return parentId;
	}
	
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * Boolean getters here use the get prefix rather than is.
	 */
	public boolean getIncludeDocuments() {
		return includeDocuments;
	}

	public void setIncludeDocuments(boolean includeDocuments) {
		this.includeDocuments = includeDocuments;
	}

	public boolean getIncludeFolders() {
		return includeFolders;
	}

	public void setIncludeFolders(boolean includeFolders) {
		this.includeFolders = includeFolders;
	}

	public EloSortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(EloSortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getSearchDepth() {
		return searchDepth;
	}

	public void setSearchDepth(int searchDepth) {
		this.searchDepth = searchDepth;
	}

	public boolean getReturnArcPath() {
		return returnArcPath;
	}

	public void setReturnArcPath(boolean returnArcPath) {
		this.returnArcPath = returnArcPath;
	}

	public EloSearchMode getSearchMode() {
		return searchMode;
	}

	public void setSearchMode(EloSearchMode searchMode) {
		this.searchMode = searchMode;
	}

	public String[] getMapDomains() {
		return mapDomains;
	}

	public void setMapDomains(String[] mapDomains) {
		this.mapDomains = mapDomains;
	}

	public boolean getIncludeMemoField() {
		return includeMemoField;
	}

	public void setIncludeMemoField(boolean includeMemoField) {
		this.includeMemoField = includeMemoField;
	}

	public boolean getIncludeDocVersion() {
		return includeDocVersion;
	}

	public void setIncludeDocVersion(boolean includeDocVersion) {
		this.includeDocVersion = includeDocVersion;
	}
}
