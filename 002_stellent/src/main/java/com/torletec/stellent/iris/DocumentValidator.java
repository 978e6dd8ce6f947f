package com.torletec.stellent.iris;

import intradoc.data.DataBinder;
import intradoc.data.Workspace;

/**
 * Verifies that a document is ready for some action, e.g. approval.
 */

public interface DocumentValidator {
	/**
	 * Interface fields are implicitly static final, so these are shared binder keys or values for
	 * implementations.
	 */
	public final String VALIDATION_FAILED = "validationFailed";
	public final String VALIDATION_PASSED = "validationPassed";
	public final String REQUIRED_FIELDS_MISSING = "requiredFieldsMissing";
	public final String VALIDATION_ERROR_MESSAGE = "validationErrorMessage";

	/**
	 * Returns true when the document given by dID passes; implementations may record the outcome
	 * in the binder using the keys above.
	 */
	public boolean validate(String dID, DataBinder binder, Workspace workspace);
}
