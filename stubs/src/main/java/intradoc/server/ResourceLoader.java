/* Stand-in for the Content Server's resource loading: reads a component's definition (.hda), its
 * resource tables (<@table Name@> around an HTML table), its environment .cfg and its DDL. */
package intradoc.server;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceLoader {

	private static final Pattern TABLE = Pattern.compile("<@table\\s+(\\w+)\\s*@>(.*?)<@end@>", Pattern.DOTALL);
	private static final Pattern ROW = Pattern.compile("<tr[^>]*>(.*?)</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern CELL = Pattern.compile("<td[^>]*>(.*?)</td>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	public static String readText(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	public static String readText(File f) throws IOException {
		return readText(new FileInputStream(f));
	}

	public static DataBinder readHda(File f) throws IOException {
		DataBinder binder = new DataBinder();
		binder.receive(new BufferedReader(new StringReader(readText(f))));
		return binder;
	}

	public static Properties readCfg(File f) throws IOException {
		Properties props = new Properties();
		for (String line : readText(f).split("\n")) {
			line = line.trim();
			int eq = line.indexOf('=');
			if (line.length() > 0 && !line.startsWith("#") && eq > 0) {
				props.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return props;
	}

	/* Each <@table@> of a resource file as a result set; the first row holds the column names. */
	public static List<DataResultSet> readTables(String text) {
		List<DataResultSet> tables = new ArrayList<DataResultSet>();
		Matcher table = TABLE.matcher(text);
		while (table.find()) {
			DataResultSet rs = null;
			Matcher row = ROW.matcher(table.group(2));
			while (row.find()) {
				List<String> cells = new ArrayList<String>();
				Matcher cell = CELL.matcher(row.group(1));
				while (cell.find()) {
					cells.add(cell.group(1).trim());
				}
				if (rs == null) {
					rs = new DataResultSet(cells.toArray(new String[0]));
				} else {
					rs.addRow(new java.util.Vector<String>(cells));
				}
			}
			if (rs != null) {
				tables.add(rs);
			}
		}
		return tables;
	}

	/* The statements of a DDL file, each ended by ';' at a line end. */
	public static List<String> readStatements(String text) {
		List<String> statements = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (String line : text.split("\n")) {
			if (line.trim().startsWith("--")) {
				continue;
			}
			sb.append(line).append('\n');
			if (line.trim().endsWith(";")) {
				String sql = sb.toString().trim();
				statements.add(sql.substring(0, sql.length() - 1));
				sb.setLength(0);
			}
		}
		if (sb.toString().trim().length() > 0) {
			statements.add(sb.toString().trim());
		}
		return statements;
	}
}
