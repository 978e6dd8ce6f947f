/* Stand-in for the Content Server host API: the system database (H2 in Oracle mode here, over JDBC),
 * running plain SQL and the components' named queries. */
package intradoc.data;

import intradoc.shared.SharedObjects;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A concrete class here that opens its own JDBC connection from a URL; in Content Server,
 * Workspace is an interface, and its implementation comes from the configured database provider.
 */
public class Workspace {

	/* A named query: its SQL with ? placeholders and its parameters, each {name, type}. */
	public static class Query {
		public String m_sql;
		public List<String[]> m_params;

		public Query(String sql, List<String[]> params) {
			m_sql = sql;
			m_params = params;
		}
	}

	/**
	 * Named queries exist only once addQuery puts them in this static map, which every Workspace
	 * shares; Content Server instead takes them from the query tables of its loaded components.
	 */
	private static Map<String, Query> m_queries = new HashMap<String, Query>();

	private String m_url;
	private Connection m_connection;

	public Workspace(String url) {
		m_url = url;
	}

	public static void addQuery(String name, Query query) {
		m_queries.put(name, query);
	}

	public static void clearQueries() {
		m_queries.clear();
	}

	private synchronized Connection getConnection() throws SQLException {
		if (m_connection == null || m_connection.isClosed()) {
			m_connection = DriverManager.getConnection(m_url, "sa", "");
		}
		return m_connection;
	}

	public synchronized void close() {
		try {
			if (m_connection != null) {
				m_connection.close();
			}
		} catch (SQLException e) {
			// nothing left to close
		}
		m_connection = null;
	}

	/* H2 has no ROWID pseudo-column: the word ROWID becomes H2's _ROWID_. */
	private static String toH2(String sql) {
		return sql.replaceAll("(?i)(?<![\\w.])ROWID(?!\\w)", "_ROWID_");
	}

	public DataResultSet createResultSetSQL(String sql) throws DataException {
		return createResultSetSQL(sql, new Object[0]);
	}

	/* The stand-in's own SQL, with its values as parameters. */
	public synchronized DataResultSet createResultSetSQL(String sql, Object... params) throws DataException {
		try {
			PreparedStatement ps = getConnection().prepareStatement(toH2(sql));
			try {
				setParams(ps, params);
				return toResultSet(ps.executeQuery());
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DataException("Unable to run query '" + sql + "': " + e.getMessage(), e);
		}
	}

	public synchronized long executeSQL(String sql, Object... params) throws DataException {
		try {
			PreparedStatement ps = getConnection().prepareStatement(toH2(sql));
			try {
				setParams(ps, params);
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DataException("Unable to execute '" + sql + "': " + e.getMessage(), e);
		}
	}

	private static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			if (params[i] instanceof java.util.Date) {
				ps.setTimestamp(i + 1, new Timestamp(((java.util.Date) params[i]).getTime()));
			} else {
				ps.setObject(i + 1, params[i]);
			}
		}
	}

	public synchronized ResultSet createResultSet(String queryName, DataBinder binder) throws DataException {
		try {
			PreparedStatement ps = prepare(queryName, binder);
			try {
				return toResultSet(ps.executeQuery());
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DataException("Unable to run query " + queryName + ": " + e.getMessage(), e);
		}
	}

	public synchronized long execute(String queryName, DataBinder binder) throws DataException {
		try {
			PreparedStatement ps = prepare(queryName, binder);
			try {
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DataException("Unable to execute query " + queryName + ": " + e.getMessage(), e);
		}
	}

	private PreparedStatement prepare(String queryName, DataBinder binder) throws SQLException, DataException {
		Query query = m_queries.get(queryName);
		if (query == null) {
			throw new DataException("Query " + queryName + " is not defined");
		}
		PreparedStatement ps = getConnection().prepareStatement(toH2(query.m_sql));
		int index = 1;
		for (String[] param : query.m_params) {
			String value = binder.getActiveAllowMissing(param[0]);
			String type = param[1].toLowerCase();
			boolean empty = value == null || value.trim().length() == 0;
			if (type.equals("int")) {
				if (empty) {
					ps.setNull(index, Types.BIGINT);
				} else {
					ps.setLong(index, Long.parseLong(value.trim()));
				}
			} else if (type.equals("date")) {
				if (empty) {
					ps.setNull(index, Types.TIMESTAMP);
				} else {
					try {
						ps.setTimestamp(index, new Timestamp(SharedObjects.parseDate(value).getTime()));
					} catch (ParseException e) {
						throw new DataException("Unable to parse date '" + value + "' of " + param[0], e);
					}
				}
			} else if (type.equals("boolean")) {
				ps.setInt(index, !empty && (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("Y")) ? 1 : 0);
			} else {
				ps.setString(index, value);
			}
			index++;
		}
		return ps;
	}

	private static DataResultSet toResultSet(java.sql.ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		String[] fields = new String[md.getColumnCount()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = md.getColumnLabel(i + 1);
		}
		DataResultSet drs = new DataResultSet(fields);
		while (rs.next()) {
			Vector<String> row = new Vector<String>();
			for (int i = 1; i <= fields.length; i++) {
				int type = md.getColumnType(i);
				if (type == Types.DATE || type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE) {
					Timestamp ts = rs.getTimestamp(i);
					row.add(ts == null ? "" : SharedObjects.formatDate(ts));
				} else if (type == Types.NUMERIC || type == Types.DECIMAL || type == Types.OTHER && md.getColumnTypeName(i).equals("DECFLOAT")) {
					java.math.BigDecimal value = rs.getBigDecimal(i);
					row.add(value == null ? "" : value.stripTrailingZeros().toPlainString());
				} else {
					String value = rs.getString(i);
					row.add(value == null ? "" : value);
				}
			}
			drs.addRow(row);
		}
		rs.close();
		return drs;
	}
}
