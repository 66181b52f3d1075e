package in.co.torlevia.datastore;

import in.co.torlevia.distributed.ScriptInfo;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * The report database: H2, embedded, in <user data dir>/database/reports. The tables come from
 * config/db/reports.sql, run when the instance is first asked for.
 *
 * Every list a select gives back carries the column names (upper case) at index 0, rows follow.
 * Column values are text; SQL NULL stays null in lists and maps.
 */
public class ReportDB {
	private static final Logger logger = Logger.getLogger("in.co.torlevia.datastore.ReportDB");
	private static ReportDB instance;

	private final String url;
	private Connection connection;

	private ReportDB() {
		File dbFile = new File(new File(Configuration.getUserDataDir(), "database"), "reports");
		url = "jdbc:h2:file:" + dbFile.getAbsolutePath();
	}

	public static synchronized ReportDB getInstance() {
		if (instance == null) {
			instance = new ReportDB();
			instance.createTables();
		}
		return instance;
	}

	private void createTables() {
		String schemaPath = Configuration.getConfigPath() + "/db/reports.sql";
		try (Statement statement = getConnection().createStatement()) {
			statement.execute(Utils.readFileAsString(schemaPath));
		} catch (Exception e) {
			logger.severe("Could not create the report tables from " + schemaPath + "\n" + Utils.getStackTraceString(e));
		}
	}

	/**
	 * One connection, opened on first use and shared by all threads (the H2 connection serializes
	 * the calls); opened again if it was closed.
	 */
	private synchronized Connection getConnection() throws ClassNotFoundException, SQLException {
		if (connection == null || connection.isClosed()) {
			Class.forName("org.h2.Driver");
			connection = DriverManager.getConnection(url, "sa", "");
		}
		return connection;
	}

	public String formatColumnName(String column) {
		return column.toUpperCase();
	}

	private interface RowReader {
		void read(ResultSet rs, String[] columns) throws SQLException;
	}

	/**
	 * Runs the select and hands each row to the reader. Without params the SQL is run as it is;
	 * with params they fill the ? of a prepared statement.
	 */
	private String[] select(String sql, Object[] params, RowReader reader) throws ClassNotFoundException, SQLException {
		try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = statement.executeQuery()) {
				ResultSetMetaData metaData = rs.getMetaData();
				String[] columns = new String[metaData.getColumnCount()];
				for (int i = 0; i < columns.length; i++) {
					columns[i] = formatColumnName(metaData.getColumnLabel(i + 1));
				}
				while (rs.next()) {
					reader.read(rs, columns);
				}
				return columns;
			}
		}
	}

	public ArrayList<ArrayList<String>> selectAs2DList(String sql, Object... params) throws ClassNotFoundException, SQLException {
		final ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		rows.add(null);
		String[] columns = select(sql, params, new RowReader() {
			public void read(ResultSet rs, String[] columns) throws SQLException {
				ArrayList<String> row = new ArrayList<String>();
				for (int i = 0; i < columns.length; i++) {
					row.add(rs.getString(i + 1));
				}
				rows.add(row);
			}
		});
		ArrayList<String> header = new ArrayList<String>();
		for (String column : columns) {
			header.add(column);
		}
		rows.set(0, header);
		return rows;
	}

	/**
	 * The first column of each row, after its name.
	 */
	public ArrayList<String> selectAs1DList(String sql, Object... params) throws ClassNotFoundException, SQLException {
		final ArrayList<String> values = new ArrayList<String>();
		values.add(null);
		String[] columns = select(sql, params, new RowReader() {
			public void read(ResultSet rs, String[] columns) throws SQLException {
				values.add(rs.getString(1));
			}
		});
		values.set(0, columns[0]);
		return values;
	}

	/**
	 * One map per row (no header entry), keyed by formatColumnName of each column.
	 */
	public ArrayList<LinkedHashMap<String, String>> selectAsMapList(String sql, Object... params) throws ClassNotFoundException, SQLException {
		final ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();
		select(sql, params, new RowReader() {
			public void read(ResultSet rs, String[] columns) throws SQLException {
				LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 0; i < columns.length; i++) {
					row.put(columns[i], rs.getString(i + 1));
				}
				rows.add(row);
			}
		});
		return rows;
	}

	public String selectAsXMLFragment(String sql, String rowTag) throws ClassNotFoundException, SQLException {
		return selectAsXMLFragment(sql, rowTag, false);
	}

	/**
	 * Each row as &lt;rowTag&gt;&lt;COLUMN&gt;value&lt;/COLUMN&gt;...&lt;/rowTag&gt; (upper case column
	 * elements, an empty element for NULL); with rowTag null the column elements stand alone. No
	 * rows give "". Values are XML-escaped, or with cdata true written as they are inside CDATA
	 * sections (the testcase-wise script reports read them so).
	 */
	public String selectAsXMLFragment(String sql, String rowTag, boolean cdata) throws ClassNotFoundException, SQLException {
		return selectAsXMLFragment(sql, rowTag, cdata, new Object[0]);
	}

	/**
	 * The same with the values of the ? in params.
	 */
	public String selectAsXMLFragment(String sql, String rowTag, boolean cdata, Object... params) throws ClassNotFoundException, SQLException {
		final StringBuilder sb = new StringBuilder();
		select(sql, params, new RowReader() {
			public void read(ResultSet rs, String[] columns) throws SQLException {
				if (rowTag != null) {
					sb.append("<").append(rowTag).append(">");
				}
				for (int i = 0; i < columns.length; i++) {
					String value = rs.getString(i + 1);
					sb.append("<").append(columns[i]).append(">");
					if (value != null) {
						if (cdata) {
							sb.append("<![CDATA[").append(value.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
						} else {
							sb.append(Utils.escapeForXML(value));
						}
					}
					sb.append("</").append(columns[i]).append(">");
				}
				if (rowTag != null) {
					sb.append("</").append(rowTag).append(">");
				}
			}
		});
		return sb.toString();
	}

	/**
	 * The first column of the first row; null when there is no row or the select fails (logged).
	 */
	public String selectSingleValue(String sql, Object... params) {
		try {
			ArrayList<String> values = selectAs1DList(sql, params);
			return values.size() > 1 ? values.get(1) : null;
		} catch (Exception e) {
			logger.warning(sql + "\n" + Utils.getStackTraceString(e));
			return null;
		}
	}

	/**
	 * The rows as text, one line per row with the values joined by ","; no header. "" when there is
	 * no row or the select fails (logged).
	 */
	public String selectSQL(String sql) {
		StringBuilder sb = new StringBuilder();
		try {
			ArrayList<ArrayList<String>> rows = selectAs2DList(sql);
			for (int i = 1; i < rows.size(); i++) {
				sb.append(String.join(",", rows.get(i))).append("\n");
			}
		} catch (Exception e) {
			logger.warning(sql + "\n" + Utils.getStackTraceString(e));
		}
		return sb.toString();
	}

	/**
	 * Runs an update, insert, delete or any other statement. Without params the text may hold
	 * several statements separated by ";". Returns null on success, else the error message (the
	 * failure is logged).
	 */
	public String executeSQL(String sql, Object... params) {
		try {
			if (params.length == 0) {
				try (Statement statement = getConnection().createStatement()) {
					statement.execute(sql);
				}
			} else {
				try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
					for (int i = 0; i < params.length; i++) {
						statement.setObject(i + 1, params[i]);
					}
					statement.execute();
				}
			}
			return null;
		} catch (Exception e) {
			logger.warning(sql + "\n" + Utils.getStackTraceString(e));
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}

	/**
	 * executeSQL for the rows of a running script: the SQL is logged (fine), and a failure names the
	 * script.
	 */
	public String executeAndLogSQL(String sql, ScriptInfo scriptInfo) {
		logger.fine(sql);
		String error = executeSQL(sql);
		if (error != null) {
			logger.warning("Report database update failed for script " + scriptInfo.getScriptName() + " (report id "
					+ scriptInfo.getScriptReportId() + "): " + error);
		}
		return error;
	}
}
