/*
 * Contract for deciding whether one document, or a bundle's batch items, should be submitted for
 * dual indexing.
 */
package com.torletec.stellent.iris.batch.dualindex;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;

public interface DualIndexCriteria {

	public boolean submitForDualIndexing(String dDocName, DataBinder binder, Workspace workspace);
	
	public DataResultSet submitBundleForDualIndexing(DataResultSet rsBatchItems, DataBinder binder, Workspace workspace);

}
