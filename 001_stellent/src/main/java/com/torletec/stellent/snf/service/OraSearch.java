package com.torletec.stellent.snf.service;

import com.torletec.stellent.snf.parser.Mappings;
import com.torletec.stellent.snf.parser.OraDate;
import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;
import com.torletec.utils.stellent.embedded.FWFacade;
import com.torletec.utils.stellent.embedded.FWLog;

import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataResultSet;
import intradoc.server.DocService;
import intradoc.shared.SharedObjects;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * This service provides a paged database search, similar to the
 * GET_DB_RESULTS service, with date conversion and field mappings
 * applied to the query text before it is used as the WHERE clause.
 *
 * Parameters:
 *
 *   QueryText = this is a strings query the consists of field names and searchable phrases.
 *   The syntax for string queries is similar to the parameter values that are passed during
 *   a GET_SEARCH_RESULTS service request. You must ensure that only field names that are
 *   stored in the SystemDatabase are used in the query;
 *
 *   SF_QueryTable = this is the table or database view name that will be used as the FROM
 *   conditional of the SQL query. This value must be spelled/capitalized correctly.
 *
 *   SortOrder = (optional) the string sort order, which is specified either as ASC or DESC
 *
 *   SortField = the name of the field, in the table or database view, that the result set will
 *   be ordered on
 *
 *   SF_QueryProvider = (optional) the database resource that should be used when trying to execute the query
 *   The default SF_QueryProvider is the database resource created from the default Content Server
 *   JDBC driver and connection information
 *
 *   SF_CaseInsensitive = (optional) when this field contains a "1", all text searches executed
 *   in the query are performed in a case-insensitive manner
 *
 *   SF_PreventPaging = (optional) this switch can take any value, when specified with any value
 *   it will disable the paging routines that are used when pulling back data from the result set
 *
 *   SF_PreventRowIdOrdering = (optional) specifies that the ROWID field of the target database
 *   schema should not be included in the ORDER_BY in the SQL query
 *
 *   StartRow = (optional desc in parent class) the starting row
 *
 *   ResultCount = (optional desc in parent class) the size of the result set to be returned
 *
*/
public class OraSearch extends DocService
{
	private static final String UCM_SERVICE = "GET_DB_RESULTS";
	private static final int DEFAULT_RESULT_COUNT = 25;
	private static final int DEFAULT_START_ROW = 1;
	private static final String DEFAULT_SORT_ORDER = "ASC";
	/**
	 * This is read once, when the class is loaded, so later changes to the environment value are
	 * not picked up.
	 */
	private static String SF_WCMuseCustomOraPool = SharedObjects.getEnvironmentValue("SF_WCMuseCustomOraPool");
	public static final String SF_QueryProvider = "SF_QueryProvider";
	// The words the query translation writes into the WHERE clause
	private static final List QUERY_WORDS = Arrays.asList(new String[] {
		"AND", "OR", "NOT", "LIKE", "IS", "NULL", "UPPER", "TO_DATE" });

//throws a ServiceException 
// just handle all exceptions with ServiceException
	public void  getSearchResults()	throws ServiceException 
	{
		try
		{
        		String queryText = m_binder.getLocal("QueryText");
			Log.info("Database search called with QueryText '" + queryText + "'");
			
// Make sure that SF_QueryTable is passed in the binder
			String table = m_binder.getLocal("SF_QueryTable");
			if (table == null || table.length() == 0)
			{
				throw new Exception("SF_QueryTable must be passed in the binder");
			}
			// The table name is concatenated straight into the SQL, so it must be a single
			// identifier made of word characters, $ or #, with at most one qualifier, as in
			// SCHEMA.VIEW.
			if (!table.matches("[\\w$#]+(\\.[\\w$#]+)?"))
			{
				throw new Exception("SF_QueryTable must be the name of a table or view");
			}
			
// Get the query provider name, if one was passed in the binder
			String sfProviderName = m_binder.getLocal(SF_QueryProvider);
                        
			
// Get the sort order, which must be either ASC or DESC, defaulting to DEFAULT_SORT_ORDER
			String sortOrder = m_binder.getLocal("SortOrder");
			// Any value other than DESC, in any case, becomes ASC, so only those two words ever
			// reach the ORDER BY clause.
			if (sortOrder == null || !sortOrder.equalsIgnoreCase("DESC"))
			{
				sortOrder = DEFAULT_SORT_ORDER;
			}
                       
// Get the case insensitive value from the binder, which will be "0" or "1"
			String caseInsensitive = m_binder.getLocal("SF_CaseInsensitive");
			boolean ignoreCase = false;
			if (caseInsensitive != null && caseInsensitive.equals("1"))
			{
				ignoreCase = true;
			}
			
// This switch allows you to prevent the database query from paging. This will become
// important when you are trying to return the results of complicated view definitions 
// which cannot be paged in a database query
			boolean preventPaging = !StringUtils.stringIsBlank(
				m_binder.getLocal("SF_PreventPaging"));
	
// Some database schemas do not have a ROWID field, and thus order by ROWID
// cannot be used in the database query in such scenarios. Set this variable to disable
// the use of ROWID when performing paging in the query
			boolean preventRowIdOrdering = !StringUtils.stringIsBlank(
				m_binder.getLocal("SF_PreventRowIdOrdering"));

// If paging is disabled, the rowids are automatically disabled, since they
// are using the equivilant of a pseudo-column to select the rows
			if (preventPaging)
				preventRowIdOrdering = true;

// Get the sort field value, not up for defaulting
			String sortField = m_binder.getLocal("SortField");

// Format the start row value, defaulting to DEFAULT_START_ROW if not specified or
// specified not as a number
			int sRow = DEFAULT_START_ROW;
			String startRow = m_binder.getLocal("StartRow");
			try
			{
				if (startRow != null && startRow.length() > 0)
					sRow = Integer.parseInt(startRow);
			}
			catch (NumberFormatException e)
			{
				Log.warn("Unable to format StartRow '" + startRow +
					"', defaulting to " + DEFAULT_START_ROW);
			}
			
// Determine if someone was crazy enough to set a SortSpec...we dont support
// that in this service
			String sortSpec = m_binder.getLocal("SortSpec");
			if (sortSpec != null && sortSpec.length() > 0)
			{
				Log.warn("The " + UCM_SERVICE + " service does not support the " +
					"SortSpec parameter");
			}
			
// Format the ResultCount value, defaulting to DEFAULT_RESULT_COUNT if not specified or
// specified not as a number
			int rCount = DEFAULT_RESULT_COUNT;
			String resultCount = m_binder.getLocal("ResultCount");
			try
			{
				if (resultCount != null && resultCount.length() > 0)
				{
					rCount = Integer.parseInt(resultCount);
				}
			}
			catch (NumberFormatException e)
			{
				Log.warn("Unable to format resultCount '" + resultCount +
					"', defaulting to " + DEFAULT_RESULT_COUNT);
			}
			
// Compute the end row, used inclusively as the ROWNUM upper bound
			int eRow = sRow + rCount - 1;

// If we have a query text, then build a WHERE clause
			
			String sql = OraDate.setDates(queryText);
			// change the search strings according to case insensitivity
			sql = Mappings.process(sql, ignoreCase);

			String customWhereClause = "";
			if (sql != null && sql.trim().length() != 0)
			{
				// A blank or null translated query leaves out the WHERE clause, so every row of
				// the table is counted and returned.
				customWhereClause = " WHERE " + sql;
			}
			
// The pre-pagination count string
			String countSql = "SELECT count(*) as count" +
				" FROM " + table +
				customWhereClause;
			
// The un-paged result set, used to feed the paging
			String selectSql = "SELECT *" +
				" FROM " + table +
				customWhereClause;
			// sortOrder is never null by this point, so only sortField decides this branch. ROWID
			// breaks ties between equal sort values, which keeps the order the same from one page
			// to the next.
			if (sortOrder != null && sortField != null)
			{
				selectSql += " ORDER BY " + sortField + " " + sortOrder;
				if (!preventRowIdOrdering)
					selectSql += ", ROWID " + sortOrder;
			}
			else if (!preventRowIdOrdering)
			{
				// With no sort field, ROWID alone gives the order that paging relies on.
				selectSql += " ORDER BY ROWID ";
			}
			
// The paged result set
			String pagedSql = null;
			if (preventPaging)
			{
				Log.debug("Building custom search query with paging disabled");
				pagedSql = selectSql;
			}
			else
			{
				// ROWNUM is assigned as rows are returned, so it can only cap the inner query. The
				// lower bound is applied to the rnum alias in the outer query. For example,
				// StartRow 11 and ResultCount 25 give eRow 35 and return rows 11 to 35.
				pagedSql =
					"select * from " +
					"(select a.*, ROWNUM rnum FROM (" + selectSql + ") a " +
					"WHERE ROWNUM <= " + eRow + " ) WHERE rnum >= " + sRow;
			}
			Log.debug("DB search query: " + pagedSql);
			
// If no provider was explicitly passed, lookup the provider with the old SharedObjects method,
// from the environment.cfg file
			if (sfProviderName == null)
			{
				// A provider passed in the binder, even an empty one, takes precedence over the
				// environment. An empty name falls through to the default workspace below.
				sfProviderName = SharedObjects.getEnvironmentValue(SF_QueryProvider);
				if (sfProviderName == null)
				{
					sfProviderName = "";
					Log.info(SF_QueryProvider + " not set, using the default SystemDatabase connection");
				}
				else
				{
					sfProviderName = sfProviderName.trim();
					String message = "Resource booking provider set to '" +
						sfProviderName + "'";
					FWLog.info(message);
					Log.info(message);
				}
			}
        		String SFuseCustomOraPool = null;
        		Log.debug("queryprovider is:" + sfProviderName);
// If no database resource was specified, you cannot use a custom connection pool
			if (sfProviderName.length() == 0)
			{
				Log.warn(SF_QueryProvider + " not set, cannot use a custom Oracle connection pool");
				SFuseCustomOraPool = "";
			}
			else
			{
// Use the SF_WCMuseCustomOraPool value from the environment; any non-empty
// value enables it, otherwise it is left empty
				SFuseCustomOraPool = SF_WCMuseCustomOraPool;
				if (SFuseCustomOraPool == null || SFuseCustomOraPool.length() == 0)
				{
					SFuseCustomOraPool = "";
					Log.info("SF_WCMuseCustomOraPool not set, using" +
						" the default workspace connection pool");
				}
				else
				{
					SFuseCustomOraPool = "1";
					String message = "SF_WCMuseCustomOraPool set";
					FWLog.info(message);
					Log.info(message);
				}
			}
			
// Create the FWFacade with the specified connection information. If you did not
// pass a database connection provider name, then we should create the facade
// with the default workspace
			FWFacade facade;
			if (sfProviderName.length() == 0)
				facade = new FWFacade(m_workspace);
			
// With SF_WCMuseCustomOraPool set, the facade uses the workspace together with
// the database resource name; otherwise it is created from the database
// resource name alone
			else if (SFuseCustomOraPool.length() > 0)
				facade = new FWFacade(m_workspace, sfProviderName);
			else
				facade = new FWFacade(sfProviderName);

// SortField must be a field of the table; outside its quoted values, the WHERE clause
// may only hold fields of the table, the words of the query translation, numbers
// and comparisons
			DataResultSet fields =
				facade.createResultSetSQL("SELECT * FROM " + table + " WHERE 1 = 0");
			// The WHERE 1 = 0 query returns no rows, only the columns. Their names are upper-cased
			// so that both checks below ignore case.
			Vector fieldNames = new Vector();
			for (int i = 0; i < fields.getNumFields(); i++)
				fieldNames.add(fields.getFieldName(i).toUpperCase());
			// A null SortField is allowed and skips this check.
			if (sortField != null && !fieldNames.contains(sortField.toUpperCase()))
			{
				throw new Exception("SortField '" + sortField + "' is not a field of " + table);
			}
			// Quoted literals, including ones with doubled quotes such as 'O''Brien', are blanked
			// out first. The rest is split on whitespace, brackets, commas and comparison signs.
			// Each remaining token must be a number, a query word or a column of the table. The
			// check runs on the translated text that actually forms the WHERE clause, and it runs
			// before either query is executed.
			String[] words = (sql == null ? "" : sql).replaceAll("'[^']*(''[^']*)*'", " ").split("[\\s(),=<>!]+");
			for (int i = 0; i < words.length; i++)
			{
				if (words[i].length() > 0 && !words[i].matches("-?\\d+(\\.\\d+)?") &&
					!QUERY_WORDS.contains(words[i].toUpperCase()) && !fieldNames.contains(words[i].toUpperCase()))
				{
					throw new Exception("QueryText may only name fields of " + table + ", not '" + words[i] + "'");
				}
			}

// Execute the count query so we can pull out the total pre-pagisnate row count
			Log.debug("Run query to get result set size [" + countSql + "]");
			DataResultSet count =
				facade.createResultSetSQL(countSql);
			// If the count query returns no row, TotalRows is left unset, but the paged query
			// still runs.
			if (!count.first())
				Log.error("Unable to get total count for this result set");
			else
			{
				Log.debug("Setting TotalRows count to " + count.getStringValue(0));
				m_binder.putLocal("TotalRows", count.getStringValue(0));
			}
			
// Execute the paged query to be sent back to the browser
			DataResultSet rs =
				facade.createResultSetSQL(pagedSql);
			m_binder.addResultSet("SearchResults", rs);
			return;
		}
		catch (Exception e)
		{
			Log.error(e.getMessage(), e);
			// Every failure, including the parameter checks above, reaches the caller as a
			// ServiceException carrying the same message.
			throw new ServiceException(e.getMessage(), e);
		}
	}
	
	/**
	 * This only traces the date and mapping translation of a sample query and touches no database.
	 */
	public static void main(String args[])
	{
		String sql = "(dDocType <matches>`Case` <AND>  xCM_Type <matches> `CLINICALRECORD` <AND> <not> xCM_Status <matches> `Closed`) <and> ( xCM_CustomDate1 > `23/07/2009 00:00:00`) <and> ( xCM_CustomDate1<=     `30/07/2009 23:59:00`  <and> xCM_This <substring> `ord`)" ;
		SystemUtils.trace("OraSearch", sql);
		sql = OraDate.setDates(sql);
		SystemUtils.trace("OraSearch", Mappings.process(sql, true));
	}
}
