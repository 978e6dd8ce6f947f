/*
 * Represents one item row, keyed by DUAL_INDEX_ITEM_ID, with its document name, parent document
 * name, indexer, attempt count, outcome and three dates. Static get runs qIris_GetDualIndexEntries
 * and maps the row; add and persist send the bound fields to an insert or an update query.
 * getMetadata fetches and caches a row of metadata for the item. The outcome is a nullable Integer
 * that isPassed, isFailed and isUnknownOutcome classify against the constants below.
 */
package com.torletec.stellent.iris.batch.dualindex.data;

import com.torletec.utils.stellent.BinderUtils;
import com.torletec.utils.stellent.DataResultSetUtils;
import com.torletec.utils.stellent.embedded.FWFacade;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;

import java.util.Date;
import java.util.HashMap;

public class DualIndexItem {
	/**
	 * The three outcome states are null for not yet decided, 0 for failed and 1 for passed; these
	 * are the values bound to the OUTCOME column.
	 */
	public static final Integer UNKNOWN_OUTCOME = null;
    public static final Integer FAILED = 0;
    public static final Integer PASSED = 1;
    
	private int dualIndexId;
	private String docName;
	private String parentDocName;
	/**
	 * Read from and written to the INDEXER_NAME column, not a column named after the field.
	 */
	private String userId; 
	private int indexAttempt;
	private Integer outcome;
	private Date dateAdded; 
	private Date indexDate;
	private Date compareDate;
	
	/**
	 * Filled by the first call to getMetadata and then reused; null means not yet loaded.
	 */
	private HashMap<String, String> metadata = null;

	public DualIndexItem(int dualIndexId, String docName, String parentDocName, String userId, int indexAttempt, Integer outcome, Date dateAdded, Date indexDate, Date compareDate){
		this.dualIndexId = dualIndexId;
		this.docName =docName;
		this.parentDocName = parentDocName;
		this.userId=userId;
		this.indexAttempt=indexAttempt;
		this.outcome = outcome;
		this.setDateAdded(dateAdded);
		this.indexDate = indexDate;
		this.compareDate = compareDate;
	}


    /**
     * Looks the item up by its id and maps the current row; returns null when the query yields no
     * rows.
     */
    public static DualIndexItem get(int dualIndexId,  FWFacade facade) throws DataException{
    	DataResultSet rs = DualIndexItem.getData(dualIndexId, facade);
    	return get(rs);
    }
    public static DualIndexItem get(DataResultSet rs)  throws DataException{
	  if(rs.isEmpty()) return null; 
	  return new DualIndexItem( 
			  DataResultSetUtils.getResultSetIntegerValue(rs,"DUAL_INDEX_ITEM_ID"),
			  rs.getStringValueByName("DOCNAME"),
			  rs.getStringValueByName("PARENT_DOCNAME"),
			  rs.getStringValueByName("INDEXER_NAME"),
			  DataResultSetUtils.getResultSetIntegerValue(rs,"INDEX_ATTEMPT"),
			  DataResultSetUtils.getResultSetIntegerValue(rs,"OUTCOME"),
			  rs.getDateValueByName("DATE_ADDED"),
			  rs.getDateValueByName("INDEX_DATE"),
			  rs.getDateValueByName("COMPARE_DATE")
	  );
	}

    public static DataResultSet getData(int dualIndexId, FWFacade facade) throws DataException{
    	DataBinder binder = new DataBinder();
   	    BinderUtils.addIntParamToBinder(binder, "dualIndexId",dualIndexId);
    	DataResultSet rsDualIndexItem = facade.createResultSet("qIris_GetDualIndexEntries", binder);
    	return rsDualIndexItem;
    }
    
    public void add(FWFacade facade) throws DataException{
    	DataBinder binder = new DataBinder();
    	addParamsToBinder(binder);
    	facade.execute("qAddDualIndexItem",binder);
    }
    
    public void persist(FWFacade facade) throws DataException{
    	DataBinder binder = new DataBinder();
    	addParamsToBinder(binder);
    	facade.execute("qUpdateDualIndexItem",binder);
    }

    
    /**
     * Binds every field except dateAdded under its column name, with userId going in as
     * INDEXER_NAME. Both add and persist use this binding.
     */
    public void addParamsToBinder(DataBinder binder){
		BinderUtils.addIntParamToBinder(binder, "DUAL_INDEX_ITEM_ID", this.dualIndexId);
		BinderUtils.addParamToBinder(binder, "DOCNAME",this.docName);
		BinderUtils.addParamToBinder(binder, "PARENT_DOCNAME",this.parentDocName);
		BinderUtils.addParamToBinder(binder, "INDEXER_NAME",this.userId);
		BinderUtils.addIntParamToBinder(binder, "INDEX_ATTEMPT", this.indexAttempt);
		BinderUtils.addIntParamToBinder(binder, "OUTCOME", this.outcome);
		BinderUtils.addDateParamToBinder(binder, "INDEX_DATE",this.indexDate);
		BinderUtils.addDateParamToBinder(binder, "COMPARE_DATE",this.compareDate);
    }
    
    /**
     * The first call runs qIris_GetDualIndexMeta for this item's id and keeps the current row as a
     * map. Later calls return the cached map without querying again, so changes made after the
     * first load are not seen through this object.
     */
    public HashMap getMetadata(FWFacade facade) throws DataException{
    	if(metadata != null) 
    		return metadata;
    	
    	DataBinder binder = new DataBinder();
   	    BinderUtils.addIntParamToBinder(binder, "dualIndexId",this.dualIndexId);
    	DataResultSet rsMeta = facade.createResultSet("qIris_GetDualIndexMeta", binder);
    	metadata = (HashMap)rsMeta.getCurrentRowMap();
    	return metadata;
    	
    }
	public boolean isPassed(){
		// The null check comes first, so an undecided item reads as neither passed nor failed.
		// equals compares values, so an outcome of Integer 1 read from the row counts as PASSED.
		return this.getOutcome() != null && this.getOutcome().equals(DualIndexItem.PASSED);
	}

	public boolean isFailed(){
		return this.getOutcome() != null && this.getOutcome().equals(DualIndexItem.FAILED);
	}
	
	public boolean isUnknownOutcome(){
		// UNKNOWN_OUTCOME is null, so == here is a null test that is true only when no outcome has
		// been set.
		return this.getOutcome() == DualIndexItem.UNKNOWN_OUTCOME;
	}

	public int getDualIndexId() {
		return dualIndexId;
	}

	public void setDualIndexId(int dualIndexId) {
		this.dualIndexId = dualIndexId;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getParentDocName() {
		return parentDocName;
	}

	public void setParentDocName(String parentDocName) {
		this.parentDocName = parentDocName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getIndexAttempt() {
		return indexAttempt;
	}

	public void setIndexAttempt(int indexAttempt) {
		this.indexAttempt = indexAttempt;
	}

	public Date getIndexDate() {
		return indexDate;
	}

	public void setIndexDate(Date indexDate) {
		this.indexDate = indexDate;
	}

	public Date getCompareDate() {
		return compareDate;
	}

	public void setCompareDate(Date compareDate) {
		this.compareDate = compareDate;
	}


	public void setDateAdded(Date dateAdded) {
		this.dateAdded = dateAdded;
	}


	public Date getDateAdded() {
		return dateAdded;
	}


	public void setOutcome(Integer outcome) {
		this.outcome = outcome;
	}


	public Integer getOutcome() {
		return outcome;
	}
	
}
