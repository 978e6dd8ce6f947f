/*
 * Calls DualIndexConfig.init with a facade built over the given workspace each time this filter
 * runs.
 */
package com.torletec.stellent.iris.batch.dualindex.filter;

import com.torletec.stellent.iris.batch.dualindex.DualIndexConfig;
import com.torletec.utils.Log;
import com.torletec.utils.stellent.embedded.FWFacade;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;

public class StartupFilter implements FilterImplementor {

    @Override
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext ex) throws DataException, ServiceException {

        try {
            FWFacade facade = new FWFacade(ws);
            DualIndexConfig.init(facade);
        } catch (Exception e) {
            // Any failure, including one while building the facade, is only logged, and CONTINUE
            // is returned in every case, so a failed init never halts the filter chain.
            Log.error("Failed to refresh Dual Index cache", e);
        }
        return CONTINUE;
    }
}
