package com.torletec.utils.stellent;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;

/**
 * The way a lightweight document calls the content server's services.
 */
public class LWFacade {

	/**
	 * Runs as the binder's dUser, or else as ServiceUtils.DEFAULT_USER.
	 */
	public DataBinder callService(DataBinder binder) throws ServiceException {
		return ServiceUtils.callService(binder);
	}
}
