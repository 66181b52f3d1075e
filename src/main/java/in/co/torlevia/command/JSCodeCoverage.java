package in.co.torlevia.command;

import in.co.torlevia.datastore.ReportDB;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * The code coverage of a run, one CODECOVERAGEREPORTS row per covered file (FILEHASH names the
 * file): function and decision point counts, total and covered.
 */
public class JSCodeCoverage {
	private static final Logger logger = Logger.getLogger("in.co.torlevia.command.JSCodeCoverage");
	private static final String COLUMNS = "FILEHASH, JSURL, FUNCTIONS, FUNCTIONSCOVERED, DECISIONPOINTS, DECISIONPOINTSCOVERED";

	private final boolean isScript;

	/**
	 * isScript: the coverage of the test scripts themselves rather than of the page's JS (the
	 * report title tells which).
	 */
	public JSCodeCoverage(boolean isScript) {
		this.isScript = isScript;
	}

	/**
	 * &lt;codeCoverageSummaries&gt; with the run's SUITEREPORTS columns in &lt;suiteSummary&gt; and one
	 * &lt;codeCoverage&gt; per file (the CODECOVERAGEREPORTS columns), by URL.
	 */
	public String buildJSCodeCoverageSummaryXML(String suiteReportId) throws ClassNotFoundException, SQLException {
		ReportDB reportDB = ReportDB.getInstance();
		StringBuilder sb = new StringBuilder();
		sb.append("<codeCoverageSummaries>");
		sb.append(reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID = ?", "suiteSummary", false, suiteReportId));
		sb.append(reportDB.selectAsXMLFragment("select * from CODECOVERAGEREPORTS where SUITEREPORTID = ? order by JSURL", "codeCoverage", false,
				suiteReportId));
		sb.append("</codeCoverageSummaries>");
		return sb.toString();
	}

	/**
	 * FILEHASH to the file's values (JSURL, FUNCTIONS, FUNCTIONSCOVERED, DECISIONPOINTS,
	 * DECISIONPOINTSCOVERED, as text) for the run; empty when it has none or on a database error
	 * (logged).
	 */
	public Map<String, Map<String, Object>> getCodeCoverageData(String suiteReportId) {
		Map<String, Map<String, Object>> data = new LinkedHashMap<String, Map<String, Object>>();
		try {
			ArrayList<LinkedHashMap<String, String>> rows = ReportDB.getInstance().selectAsMapList(
					"select " + COLUMNS + " from CODECOVERAGEREPORTS where SUITEREPORTID = ?", suiteReportId);
			for (LinkedHashMap<String, String> row : rows) {
				Map<String, Object> values = new LinkedHashMap<String, Object>(row);
				values.remove("FILEHASH");
				data.put(row.get("FILEHASH"), values);
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return data;
	}

	/**
	 * An HTML page for one file: its URL and, for each run that covered it (newest first), the
	 * functions and decision points covered of the total.
	 */
	public String buildJSReport(String fileHash) {
		StringBuilder rowsHtml = new StringBuilder();
		String url = "";
		try {
			ArrayList<ArrayList<String>> rows = ReportDB.getInstance().selectAs2DList("select CODECOVERAGEREPORTS.SUITEREPORTID, JSURL,"
					+ " FUNCTIONSCOVERED, FUNCTIONS, DECISIONPOINTSCOVERED, DECISIONPOINTS from CODECOVERAGEREPORTS"
					+ " left join SUITEREPORTS on CODECOVERAGEREPORTS.SUITEREPORTID = SUITEREPORTS.SUITEREPORTID"
					+ " where FILEHASH = ? order by SUITEREPORTS.STARTTIME desc", fileHash);
			for (int i = 1; i < rows.size(); i++) {
				ArrayList<String> row = rows.get(i);
				url = row.get(1);
				rowsHtml.append("<tr><td>").append(Utils.escapeForXML(row.get(0))).append("</td><td>").append(Utils.escapeForXML(row.get(2)))
						.append(" / ").append(Utils.escapeForXML(row.get(3))).append("</td><td>").append(Utils.escapeForXML(row.get(4)))
						.append(" / ").append(Utils.escapeForXML(row.get(5))).append("</td></tr>");
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		String title = (isScript ? "Script code coverage: " : "JS code coverage: ") + Utils.escapeForXML(url);
		return "<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h2>" + title + "</h2>"
				+ "<p>File hash: " + Utils.escapeForXML(fileHash) + "</p>"
				+ "<table border=\"1\"><tr><th>Run</th><th>Functions covered</th><th>Decision points covered</th></tr>"
				+ rowsHtml + "</table></body></html>";
	}
}
