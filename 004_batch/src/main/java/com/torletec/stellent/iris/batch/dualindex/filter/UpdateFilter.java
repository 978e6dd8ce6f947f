/*
 * Saves dual index field values during an update. It applies the same enable flag,
 * isDualIndexUpdate flag and dDocName checks as PreUpdateFilter but does not look at the service
 * name. It takes the pending dual index item and matching rule from the execution context cache,
 * or, when caching is off, from fresh lookups. With both found, it reads the item's stored field
 * values and passes them, with the binder and rule, to DualIndexUtils.persistDualIndexFieldValues.
 */
package com.torletec.stellent.iris.batch.dualindex.filter;

import com.torletec.stellent.iris.batch.dualindex.DualIndexConfig;
import com.torletec.stellent.iris.batch.dualindex.DualIndexUtils;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexFieldValue;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexItem;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexRule;
import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;
import com.torletec.utils.stellent.LWDocument;
import com.torletec.utils.stellent.embedded.FWFacade;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;

import java.util.Vector;

public class UpdateFilter implements FilterImplementor {

    @Override
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext exc) throws DataException, ServiceException {

        if (!DualIndexConfig.ENABLE_DUAL_INDEXING) {
            return CONTINUE;
        }

        boolean isDualIndexUpdate = !StringUtils.stringIsBlank(binder.getLocal("isDualIndexUpdate"));

        if (!isDualIndexUpdate) {
            return CONTINUE;
        }

        String docName = binder.getLocal("dDocName");

        if (StringUtils.stringIsBlank(docName)) {
            return CONTINUE;
        }

        DualIndexRule rule = null;
        DualIndexItem dualIndexItem = null;
        FWFacade facade = null;

        try {
            // With caching on, nothing is looked up here: if no rule was cached beforehand,
            // dualIndexItem stays null and the method returns at the null check below without
            // saving anything.
            if (exc != null && DualIndexConfig.USE_DUAL_INDEX_SERVICE_OBJECT_CACHING) {
                //If there is a dual index rule in the service exec context, use it from here
                Object dualIndexRule = exc.getCachedObject(DualIndexConfig.CachedObjectNames.DualIndexRule.toString());

                if (dualIndexRule != null) {
                    if (DualIndexConfig.DEBUG_ENABLED) {
                        Log.debug("Found a cached DualIndexRule in execution context!");
                    }
                    rule = (DualIndexRule) dualIndexRule;
                    // The item is read only when a rule was cached, since PreUpdateFilter stores
                    // the two together.
                    dualIndexItem = (DualIndexItem) exc.getCachedObject(DualIndexConfig.CachedObjectNames.DualIndexItem.toString());
                }
            } else {
                //Initialize the UCM Facade
                facade = new FWFacade(ws);
                dualIndexItem = DualIndexUtils.getPendingDualIndexItem(docName, facade);

                if (dualIndexItem != null) {
                    //Check to see if there is a dual index rule for the document
                    LWDocument lwDoc = new LWDocument(docName, true);
                    rule = DualIndexUtils.getDualIndexRule(lwDoc);
                }
            }

            if (dualIndexItem == null) {
                Log.debug("No DualIndexItem found for " + docName + ", no Dual Index updates will be performed");
                return CONTINUE;
            }

            if (rule != null) {

                // The cached path never builds a facade, so one is made here before the field
                // values are read and saved.
                if (facade == null) {
                    facade = new FWFacade(ws);
                }

                if (DualIndexConfig.DEBUG_ENABLED) {
                    Log.debug("Found a matching Dual Index rule for document " + docName + ", Rule ID: " + rule.getRuleId());
                }

                Vector<DualIndexFieldValue> indexedFieldValues = DualIndexUtils.getDualIndexFieldValues(dualIndexItem.getDualIndexId(), facade);
                DualIndexUtils.persistDualIndexFieldValues(binder, rule, indexedFieldValues, dualIndexItem, facade);

            } else {
                // The warning is written only in debug mode; otherwise an item without a rule
                // passes silently and nothing is persisted.
                if (DualIndexConfig.DEBUG_ENABLED) {
                    Log.warn("Document " + docName + " is marked for dual indexing, but no matching rule was found. All data will "
                            + "be saved against the base document.");
                }
            }

        } catch (Exception e) {
            // Any failure, whether a lookup, a cast of a cached object or the persist step, is
            // logged and rethrown as a ServiceException.
            Log.error("Failed to apply Dual Index filter function", e);
            throw new ServiceException("Failed to apply Dual Index filter function", e);
        }

        return CONTINUE;
    }
}
