package com.torletec.stellent.currencyfilter;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;
import intradoc.shared.SharedObjects;

import java.text.DecimalFormat;

public class CurrencyFilter implements FilterImplementor {
	/** environment key holding the factor the decimal values are multiplied by **/
	public static final String FACTOR = "DECIMAL_FACTOR";

	/** environment key holding the names of the decimal fields **/
	public static final String DECIMAL_FIELDS = "DECIMAL_FIELDS";

	/** main function called by the application from the Stellent doFilter()
	 * event
	 * @param ws reference to the Stellent database
	 * @param binder the DataBinder to pass DocMeta info, if available
	 * @param context execution context, e.g. from scripting
	 * @throws DataException
	 * @throws ServiceException
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext context)
			throws DataException, ServiceException
	{
		// Always returns 0; the filter never stops the event, it only rewrites binder values in
		// place.
		return convertDecimalToInteger(binder);
	}

	public static final String UPDATE_SERVICE_NAME = "UPDATE_DOCINFO";

	/**
	 * Multiplies the values of the configured decimal fields by the
	 * configured factor and stores them back as whole numbers.
	 * Only runs for Iris requests that are not UPDATE_DOCINFO.
	 * @param binder the DataBinder to pass DocMeta info, if available
	 * @return always 0
	 */
	public static int convertDecimalToInteger(DataBinder binder) {
		// Only the presence of isIris matters, not its value. IdcService must be set whenever
		// isIris is, or equals() throws a NullPointerException.
		String idcService = binder.getLocal("IdcService");
		String isIris = binder.getLocal("isIris");
		boolean bEnabled = false;
		if(isIris != null && !idcService.equals(UPDATE_SERVICE_NAME))
			bEnabled = true;
		if(bEnabled==false)
			return 0;

		// if no decimal fields are configured then
		// just quit so the app doesn't blow up
		String sDecimalFields = binder.getEnvironmentValue(DECIMAL_FIELDS);
		if(sDecimalFields == null)
			return 0;

		// Walks every metadata definition, on a copy of the shared table. Only fields listed in
		// DECIMAL_FIELDS and holding a non-empty local value are rewritten.
		DataResultSet drs = new DataResultSet();
		drs.copy(SharedObjects.getTable("DocMetaDefinition"));
		while(drs.isRowPresent())
		{
			String dName = ResultSetUtils.getValue(drs, "dName");
			String dType = ResultSetUtils.getValue(drs, "dType");
			// Only whole names of the comma separated list match.
			if(("," + sDecimalFields.replaceAll("\\s", "") + ",").indexOf("," + dName + ",") < 0)
			{
			} else
			{
				// The message prints for every matched field, including fields that are converted
				// normally.
				System.out.println("Unsupported field '" + dName + "' for currency filter: must be of type 'Int'");
				String s = binder.getLocal(dName);
				System.out.println("found decimal field: " + dName);
				if(s == null || s.length() <=0 ) // if there's no value, just skip
				{ // empty
				} else
				{
					boolean isNegative = false;
					System.out.println("currentValueAsString - '" + s + "'");
					String currentValueAsString = s;
					// The sign is stripped before scaling and added back after formatting, so the
					// factor is applied to the absolute value.
					if(currentValueAsString.startsWith("-"))
					{
						isNegative = true;
						currentValueAsString = currentValueAsString.substring(1);
					}
					// remove commas
					currentValueAsString = currentValueAsString.replaceAll(",", "");
					// rule out null et al
					if(currentValueAsString == null
							|| currentValueAsString.length() <=0 ) // empty
					{ // empty
					} else
					{
						String factor = binder.getEnvironmentValue(FACTOR);
						// A non-numeric value or a missing DECIMAL_FACTOR throws here, and the
						// exception ends the whole filter.
						double currentValue = Double.parseDouble(currentValueAsString);
						double newValue = currentValue * Double.parseDouble(factor);
						// round off to an integer quantity
						DecimalFormat df = new DecimalFormat("#0");
						// Example: "1,234.56" with factor 100 becomes 123456. The pattern "#0"
						// keeps no decimals and rounds half-even, so 2.5 gives "2".
						String formattedValue = df.format(newValue);
						if(isNegative)
							formattedValue = "-" + formattedValue;
						System.out.println("currentValue: " + currentValue + ", formattedValue: " + formattedValue);
						// now substitute the single value
						binder.putLocal(dName, formattedValue);
					}
				}
			}
			// The row must advance on every path, or the loop never ends.
			drs.next();
		}
		return 0;
	}

}
