/*
 * Prepares a dual index update before an update service runs. It acts only when dual indexing is
 * enabled, the binder carries a non-blank isDualIndexUpdate flag, the service name contains UPDATE
 * and a dDocName is given. For a document with a pending dual index item and a matching rule, it
 * may cache the rule and item in the execution context for UpdateFilter to read, and it puts an
 * empty string into the binder for each rule field the request left out.
 */
package com.torletec.stellent.iris.batch.dualindex.filter;

import com.torletec.stellent.iris.batch.dualindex.DualIndexConfig;
import com.torletec.stellent.iris.batch.dualindex.DualIndexUtils;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexField;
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

public class PreUpdateFilter implements FilterImplementor {

    @Override
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext exc) throws DataException, ServiceException {

        if (!DualIndexConfig.ENABLE_DUAL_INDEXING) {
            return CONTINUE;
        }
        // Any non-blank value switches this on, so a flag of "false" or "0" still counts as a dual
        // index update.
        boolean isDualIndexUpdate = !StringUtils.stringIsBlank(binder.getLocal("isDualIndexUpdate"));

        if (!isDualIndexUpdate) {
            return CONTINUE;
        }

        String serviceName = binder.getLocal("IdcService");

        // The match is case-sensitive and may sit anywhere in the name, so UPDATE_DOCINFO
        // qualifies while a lowercase service name would not.
        if (serviceName != null && serviceName.indexOf("UPDATE") >= 0) {
            String docName = binder.getLocal("dDocName");

            if (StringUtils.stringIsBlank(docName)) {
                return CONTINUE;
            }

            //Checking to make sure there is no object caching leak
            Object dualIndexRule = exc.getCachedObject(DualIndexConfig.CachedObjectNames.DualIndexRule.toString());
            // A rule already cached at this point would come from earlier work on the same
            // execution context; it is only logged, and processing goes on.
            if (dualIndexRule != null) {
                Log.error("NO: Found a cached DualIndexRule in PreUpdateFilter!!!");
            }

            // A failure is logged and stops the update, which would otherwise run without its
            // dual index values saved.
            try {
                FWFacade facade = new FWFacade(ws);
                DualIndexItem dualIndexItem = DualIndexUtils.getPendingDualIndexItem(docName, facade);

                // A document with no pending dual index item is left to the update unchanged, and
                // nothing is cached for it.
                if (dualIndexItem == null) {
                    return CONTINUE;
                }

                //Check to see if there is a dual index rule for the document
                LWDocument lwDoc = new LWDocument(docName, true);
                DualIndexRule rule = DualIndexUtils.getDualIndexRule(lwDoc);

                if (rule != null) {

                    if (DualIndexConfig.DEBUG_ENABLED) {
                        Log.debug("Found a matching Dual Index rule for document " + docName + ", Rule ID: " + rule.getRuleId());
                    }

                    // UpdateFilter reads the rule and item back under these same keys, and in that
                    // case it does no lookups of its own.
                    if (exc != null && DualIndexConfig.USE_DUAL_INDEX_SERVICE_OBJECT_CACHING) {
                        //cache the found rule & item for the other filters
                        exc.setCachedObject(DualIndexConfig.CachedObjectNames.DualIndexRule.toString(), rule);
                        exc.setCachedObject(DualIndexConfig.CachedObjectNames.DualIndexItem.toString(), dualIndexItem);
                        if (DualIndexConfig.DEBUG_ENABLED) {
                            Log.debug("Cached DualIndex object instances for later use");
                        }
                    }

                    //Ensure that all passed Dual Index Update params are present in
                    //the service DataBinder and will not cause a NullPointerException
                    for (DualIndexField dualIndexField : rule.getFields()) {

                        // Only fields absent from the binder are filled; a field sent with any
                        // value, an empty one included, is kept as sent.
                        if (binder.getLocal(dualIndexField.getUcmFieldName()) == null) {

                            if (DualIndexConfig.DEBUG_ENABLED) {
                                Log.debug("Found a Dual Index field " + dualIndexField.getUcmFieldName() + " with a null value "
                                        + "passed to update service. Adding empty string");
                            }

                            binder.putLocal(dualIndexField.getUcmFieldName(), "");
                        }
                    }
                }

            } catch (Exception e) {
                // Every exception type is wrapped, so a ServiceException raised inside the block
                // arrives wrapped in a new one.
                Log.error("Failed to apply Dual Index pre-update filter function", e);
                throw new ServiceException("Failed to apply Dual Index pre-update filter function", e);
            }
        }

        return CONTINUE;
    }
}
