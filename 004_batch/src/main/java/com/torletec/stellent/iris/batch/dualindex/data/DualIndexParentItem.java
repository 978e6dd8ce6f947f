/*
 * Tracks parent documents by name, with a status, an attempt count and the date added. Static
 * helpers bind PARENT_DOCNAME and run the named queries to test for, read, add or remove a row.
 * get maps the row it finds into an object, and add always starts a parent in the DualIndex status
 * with attempt 1.
 */
package com.torletec.stellent.iris.batch.dualindex.data;

import com.torletec.utils.stellent.BinderUtils;
import com.torletec.utils.stellent.DataResultSetUtils;
import com.torletec.utils.stellent.embedded.FWFacade;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;

import java.util.Date;

public class DualIndexParentItem {
	/**
	 * The constant names are stored as text in the STATUS column and read back with valueOf, so
	 * renaming one stops rows that hold the old name from being read.
	 */
	public static enum PARENT_ITEM_STATUS {DualIndex, Failed, Completed};
	private String parentDocName;
	private PARENT_ITEM_STATUS status;
	private int attempt;
	private Date dateAdded;
	
	public DualIndexParentItem(String parentDocName, PARENT_ITEM_STATUS status, int attempt, Date dateAdded){
		this.parentDocName = parentDocName;
		this.status = status;
		this.attempt = attempt;
		this.dateAdded = dateAdded;
	}
	
	/**
	 * True when the query returns at least one row, since first() succeeds only on a non-empty
	 * set.
	 */
	public static boolean exists(String parentDocName, FWFacade facade) throws DataException{
    	DataBinder binder = new DataBinder();
    	binder.putLocal("PARENT_DOCNAME", parentDocName);
		return facade.createResultSet("qGetDualIndexParentItem", binder).first();
	}
	
	public static DualIndexParentItem get(String parentDocName, FWFacade facade) throws DataException{
    	DataBinder binder = new DataBinder();
    	binder.putLocal("PARENT_DOCNAME", parentDocName);
		DataResultSet rsParentItem = facade.createResultSet("qGetDualIndexParentItem", binder);
		if(rsParentItem.isEmpty()) return null;
		return get(rsParentItem);
	}
	
	/**
	 * valueOf is case-sensitive and throws IllegalArgumentException for any STATUS text that is
	 * not exactly one of the enum names.
	 */
	public static DualIndexParentItem get(DataResultSet rs) throws DataException{
		return new DualIndexParentItem(
				rs.getStringValueByName("PARENT_DOCNAME"),	
				PARENT_ITEM_STATUS.valueOf(rs.getStringValueByName("STATUS")),	
				DataResultSetUtils.getResultSetIntegerValue(rs,"ATTEMPT"),	
				rs.getDateValueByName("DATE_ADDED")
		);
	}
	
	/**
	 * New parents start as DualIndex with attempt 1; the date added is not bound here.
	 */
	public static void add(String parentDocName, FWFacade facade) throws DataException{
    	DataBinder binder = new DataBinder();
    	binder.putLocal("PARENT_DOCNAME", parentDocName);
    	binder.putLocal("STATUS", DualIndexParentItem.PARENT_ITEM_STATUS.DualIndex.toString());
    	BinderUtils.addIntParamToBinder(binder, "ATTEMPT", 1);
		facade.execute("qAddDualIndexParentItem", binder);
	}
	
	public static void remove(String parentDocName, FWFacade facade) throws DataException{
    	DataBinder binder = new DataBinder();
    	binder.putLocal("PARENT_DOCNAME", parentDocName);
		facade.execute("qRemoveDualIndexParentItem", binder);
	}
	


	public void setParentDocName(String parentDocName) {
		this.parentDocName = parentDocName;
	}

	public String getParentDocName() {
		return parentDocName;
	}

	public void setDateAdded(Date dateAdded) {
		this.dateAdded = dateAdded;
	}

	public Date getDateAdded() {
		return dateAdded;
	}

	public void setStatus(PARENT_ITEM_STATUS status) {
		this.status = status;
	}

	public PARENT_ITEM_STATUS getStatus() {
		return status;
	}

	public void setAttempt(int attempt) {
		this.attempt = attempt;
	}

	public int getAttempt() {
		return attempt;
	}
}
