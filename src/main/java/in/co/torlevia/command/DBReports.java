/*
 * Serves report pages, downloads and cross-server report sync over the database behind the static
 * reportDB. Page handlers build SQL for the configured database type, read rows as XML fragments,
 * wrap them in a root element and render them with an XSL stylesheet chosen by the type parameter,
 * with the Excel transformer, or through a headless browser for PDF. Archive handlers zip
 * generated files from one shared map, send the zip and delete it. For sync, one server exports
 * suites with their child rows as XML and posts it to a peer's addReportsToDB, which inserts what
 * it lacks; screenshots, artifacts and coverage files follow in batches.
 */
package in.co.torlevia.command;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.BrowserType;
import in.co.torlevia.distributed.DSync;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.report.ReportHelper;
import in.co.torlevia.report.ReportHelper2;
import in.co.torlevia.report.ReportType;
import in.co.torlevia.util.ConfigCookiesProcessor;
import in.co.torlevia.util.XMLtoExcelTransformer;
import in.co.torlevia.util.XSLTransformer;

import in.co.torlevia.util.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.torlevia.cdp.CDPPrintToPdf;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.AccessControlAllowAllResponse;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.test.SuiteLoaderForPaths;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.CSV;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.ForbiddenException;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.XMLUtils;
import net.sf.torlevia.util.ZipUtils;

import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.NodeVisitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Has no instance fields. Every handler reads its input from the HttpRequest it is given and
 * reaches the database through the static reportDB.
 */
public class DBReports {

	private static final Logger logger = Logger.getLogger("in.co.torlevia.command.DBReports");

	/**
	 * Static so that the static helpers further down can use it too, such as
	 * recursivelyDeleteSubSuites, generateArtifactsFileDirectoryMap and
	 * getSuiteReportStausByUserDefinedId.
	 */
	private static ReportDB reportDB = ReportDB.getInstance();

	// METHOD TO RETURN THE ESTMATED RUN TIME FOR A FOLDER OR A TEST SUITE
	private String getEstimatedRunTime(String path) {
		// Returns "<sum>_<count>": the sum of each script's average run time, and how many scripts
		// had a non-zero average. E.g. three scripts averaging 40, 0 and 20 give "60_2". Any
		// exception while loading the paths ends the loop and returns what was summed so far.
		int estTime = 0;
		int counter = 0;
		try {
			String[] scriptExtensions = Configuration.getScriptExtensions();
			// Expands the folder or suite at the given path into its script file paths. Only the
			// returned paths are used here.
			List<String> scriptPaths = new SuiteLoaderForPaths(Utils.getAbsolutePath(path), "http://demo.example",
					null).getPaths();
			for (int i = 0; i < scriptPaths.size(); i++) {
				String filePath = scriptPaths.get(i);
				int avgTime = getAverageRunTime(filePath, scriptExtensions);
				// A script with no recorded runs adds 0 and is left out of the count, so the
				// caller can tell how many scripts the sum covers.
				if (avgTime != 0)
					counter++;
				estTime = estTime + avgTime;
			}
		} catch (Exception e) {

		}
		return estTime + "_" + counter;
	}

	/**
	 * Replies as plain text with the "<sum>_<count>" string built by the private overload.
	 */
	public HttpResponse getEstimatedRunTime(HttpRequest request) {
		String path = request.getParameter("path");
		String time = getEstimatedRunTime(path);
		return new NoCacheHttpResponse(time, "text/plain");
	}

	// METHOD TO RETURN TRUE IF THE SCRIPT IS AMONG ANY OF THE SAHI SUPPORTED
	// SCRIPTING LANGUAGES
	private boolean isSahiScriptFile(String path, String[] scriptExtensions) {
		// Matches on a plain suffix of the name, so any name ending in one of the configured
		// extensions counts as a script.
		for (String extension : scriptExtensions) {
			if (path.endsWith(extension))
				return true;
		}
		return false;
	}

	// METHOD TO RETURN THE AVERAGE TIME TAKEN BY ANY OF THE LAST THREE
	// SCRIPT_SUITE RUNS
	private int getAverageRunTime(String path, String[] scriptExtensions) {
		// Backslashes become slashes here and in each stored path before comparing, so both
		// spellings of the same path match.
		path = path.replace("\\", "/");
		// Only the bare file name goes into the SQL. Rows are then narrowed to the full path in
		// Java, because the database keeps the suite path and the script's relative path in
		// separate columns.
		String fileName = path.substring(path.lastIndexOf("/") + 1);
		int time = 0;
		int counter = 0;
		// CHECK IF THE FILE IS ANY OF THE SUPPORTED TYPES
		if (isSahiScriptFile(fileName, scriptExtensions)) {
			// Counts only finished runs, SUCCESS or FAILURE, of scripts with this file name,
			// newest suite first, so the first matching rows are the most recent runs.
			String sql = "select scriptreports.timetaken,suitereports.suitepath,"
					+ "scriptreports.scriptrelpath from scriptreports,suitereports where suitereports.suitereportid = scriptreports.suitereportid and "
					+ "scriptreports.scriptname=" + SQLUtils.sqlString(fileName) + " and (scriptreports.scriptstatus='SUCCESS' or "
					+ "scriptreports.scriptstatus='FAILURE') order by suitereports.starttime desc";
			try {
				ArrayList<ArrayList<String>> result = reportDB.selectAs2DList(sql);
				// CHECK IF RESULT CONTAINS THE HEADER ONLY
				if (result.size() != 1) {
					// Example: three matching rows with times 10, 20 and 25 sum to 55, and the
					// integer average returned is 55 / 3 = 18.
					for (int i = 1; i < result.size(); i++) {
						File suitePathFile = new File(result.get(i).get(1));
						File scriptPathFile = new File(result.get(i).get(2));
						// A row matches when either stored path is absolute and already equals the
						// requested path. Otherwise the script's full path is rebuilt: an absolute
						// suite path is joined with the script's relative path, and a relative
						// suite path is first placed under the user data folder.
						if ((suitePathFile.isAbsolute() && path.equals(result.get(i).get(1).replace("\\", "/")))
								|| (scriptPathFile.isAbsolute() && path.equals(result.get(i).get(2).replace("\\", "/")))) {
							// A null TIMETAKEN still counts as a run with time 0. It lowers the
							// average instead of being skipped.
							String ts = (result.get(i).get(0) == null) ? "0" : result.get(i).get(0);
							time += Integer.parseInt(ts);
							counter++;
						} else {
							String filePath = "";
							if (suitePathFile.isAbsolute()) {
								filePath = Utils.concatPaths(result.get(i).get(1), result.get(i).get(2));
							} else {
								filePath = Utils.concatPaths(Configuration.getUserDataDir() + "/" + result.get(i).get(1),
										result.get(i).get(2));
							}
							if (filePath.replace("\\", "/").equals(path)) {
								String ts = (result.get(i).get(0) == null) ? "0" : result.get(i).get(0);
								time += Integer.parseInt(ts);
								counter++;
							}
						}
						// Stops after three matching rows. Rows with the same file name from other
						// folders are passed over and do not count toward the three.
						if (counter == 3)
							break;
					}
					// TAKE THE AVERAGE OF THE THREE LAST ITERATION RUNS
					if (counter != 0)
						time = time / counter;
				}
			} catch (Exception e) {
				// A failed query, or a TIMETAKEN that is not an integer, lands here. The method
				// then returns the time summed before the failure, without dividing it.
				logger.warning(Utils.getStackTraceString(e));
			}
		}
		// .suite AND .dd.csv SUITE FILE RUNS
		else if (fileName.endsWith(".suite") || fileName.endsWith(".dd.csv")) {
			// Suite files are matched by name only, with no path check. Suites of the same name in
			// different folders therefore share one average, taken over their three latest
			// finished runs.
			String sql = "select timetaken,suitepath from suitereports where suitename=" + SQLUtils.sqlString(fileName)
					+ " and (suitestatus='SUCCESS' or " + "suitestatus='FAILURE') order by starttime desc";
			try {
				ArrayList<ArrayList<String>> result = reportDB.selectAs2DList(sql);
				// CHECK IF RESULT CONTAINS THE HEADER ONLY
				if (result.size() != 1) {
					for (int i = 1; i < result.size(); i++) {
						String ts = (result.get(i).get(0) == null) ? "0" : result.get(i).get(0);
						time += Integer.parseInt(ts);
						counter++;
						if (counter == 3)
							break;
					}
					// TAKE THE AVERAGE OF THE THREE LAST ITERATION RUNS
					if (counter != 0)
						time = time / counter;
				}
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
		// Any other file type, and any path whose lookup finds no runs, gives 0.
		return time;
	}

	// METHOD TO FETCH THE AVERAGE RUNTME OF A SCRIPT OR SUITE
	public HttpResponse getAverageRunTime(HttpRequest request) {
		// Replies with the bare integer average as plain text. 0 means there are no finished runs
		// or the file type is not supported.
		String path = request.getParameter("path");
		String[] scriptExtensions = Configuration.getScriptExtensions();
		int time = getAverageRunTime(path, scriptExtensions);
		return new NoCacheHttpResponse("" + time, "text/plain");
	}

	/**
	 * Builds one JSON object keyed by each row's quoted SUITENAME, with the whole row as a JSON
	 * object for the value. An empty list gives "{}", and rows that share a suite name produce
	 * repeated keys. Each row is copied into a HashMap for Utils.toJSON, so column order inside a
	 * row is not kept.
	 */
	public static String toJSON(ArrayList<LinkedHashMap<String, String>> mapList) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (int i = 0; i < mapList.size(); i++) {
			sb.append(Utils.quoted(mapList.get(i).get("SUITENAME")) + ":");
			sb.append(Utils.toJSON(new HashMap<String, String>(mapList.get(i))));
			if (i != mapList.size() - 1) {
				sb.append(",");
			}
		}
		sb.append("}");
		return sb.toString();
	}

	public HttpResponse execute(HttpRequest request) throws Exception {
		// The default DBReports command shows the suite run history list.
		return runHistory(request);
	}

	// SHOWS THE RUN HISTORY GROUPED BY SUITE NAME
	public HttpResponse runHistoryTFC(HttpRequest request) throws Exception {
		String sql = "";
		String q = "";
		String filterInfo = request.getParameter("filterInfo");
		// Each database type gets its own spelling of the grouped query. It returns one row per
		// top-level suite name, with the run count, the latest start time, and the per-run
		// statuses, times and counts concatenated newest first.
		String dbType = Configuration.getDBType();
		String orderByStartTime = " ORDER BY STARTTIME DESC";
		String orderByProjectLastRun = " ORDER BY PROJECTLASTRUNTIME DESC";
		if ("mssql".equals(dbType)) {
			q = "Select SUITENAME, COUNT(*) AS TOTALRUNS, MAX(STARTTIME) AS PROJECTLASTRUNTIME,"
					+ "GROUP_CONCAT(SUITESTATUS" + orderByStartTime + ") AS STATUSES, GROUP_CONCAT(TIMETAKEN"
					+ orderByStartTime + ") AS TIMETAKEN, " + "GROUP_CONCAT(TOTALCOUNT" + orderByStartTime
					+ ") AS TOTALCOUNTS, GROUP_CONCAT(PASSEDCOUNT" + orderByStartTime + ") AS PASSEDCOUNTS "
					+ "FROM SUITEREPORTS WHERE PARENTSUITEID IS NULL GROUP BY SUITENAME" + orderByProjectLastRun;
		} else {
			if ("oracle".equals(dbType)) {
				// On Oracle the grouping sits in a subquery, and the outer select orders by the
				// PROJECTLASTRUNTIME alias.
				q = "SELECT * FROM (Select SUITENAME, COUNT(*) AS TOTALRUNS, MAX(STARTTIME) AS PROJECTLASTRUNTIME,"
						+ "GROUP_CONCAT(SUITESTATUS" + orderByStartTime + ") AS STATUSES, GROUP_CONCAT(TIMETAKEN"
						+ orderByStartTime + ") AS TIMETAKEN, " + "GROUP_CONCAT(TOTALCOUNT" + orderByStartTime
						+ ") AS TOTALCOUNTS, GROUP_CONCAT(PASSEDCOUNT" + orderByStartTime + ") AS PASSEDCOUNTS "
						+ "FROM SUITEREPORTS WHERE PARENTSUITEID IS NULL GROUP BY SUITENAME)" + orderByProjectLastRun;
			} else {
				q = "Select SUITENAME, COUNT(*) AS TOTALRUNS, MAX(STARTTIME) AS PROJECTLASTRUNTIME,"
						+ "GROUP_CONCAT(SUITESTATUS" + orderByStartTime + ") AS STATUSES, GROUP_CONCAT(TIMETAKEN"
						+ orderByStartTime + ") AS TIMETAKEN, " + "GROUP_CONCAT(TOTALCOUNT" + orderByStartTime
						+ ") AS TOTALCOUNTS, GROUP_CONCAT(PASSEDCOUNT" + orderByStartTime + ") AS PASSEDCOUNTS "
						+ "FROM SUITEREPORTS WHERE PARENTSUITEID IS NULL GROUP BY SUITENAME" + orderByProjectLastRun;
			}
		}
		sql = q;
		String results = "";
		String error = "";
		try {
			// A failing query still yields a page. The results stay empty and the error message
			// goes in an error element, ahead of the filter element.
			results = reportDB.selectAsXMLFragment(sql, "suiteSummary");
		} catch (Exception e) {
			error = Utils.createSimpleXMLTag("error", e.getMessage());
			logger.warning(Utils.getStackTraceString(e));
		}
		String sqlUC = sql.toUpperCase();
		String totalSuite = "0";
		// The grouped query carries none of these markers, so totalSuite stays "0" here. The same
		// block in runHistory computes the unpaged row count.
		if (sqlUC.indexOf("/*LIMITSTART*/") != -1 && sqlUC.indexOf("/*LIMITEND*/") != -1
				&& sqlUC.indexOf("/*ORDERBYSTART*/") != -1 && sqlUC.indexOf("/*ORDERBYEND*/") != -1) {
			String limitStr = sql.substring(sqlUC.indexOf("/*LIMITSTART*/"), sqlUC.indexOf("/*LIMITEND*/"));
			String orderByStr = sql.substring(sqlUC.indexOf("/*ORDERBYSTART*/"), sqlUC.indexOf("/*ORDERBYEND*/"));
			String totalSQL = sql.replace(limitStr, "").replace("/*LIMITEND*/", "");
			totalSQL = totalSQL.replace(orderByStr, "").replace("/*ORDERBYEND*/", "");
			String totalSuiteSql = "SELECT COUNT(*) FROM (" + totalSQL + ") TABLEDATA";
			totalSuite = reportDB.selectSingleValue(totalSuiteSql);
		}
		String totalSuiteXml = Utils.createSimpleXMLTag("totalSuite", totalSuite);
		String dbTypeXml = Utils.createSimpleXMLTag("dbType", dbType);
		// The executed SQL and the caller's filterInfo are echoed back inside the filter element
		// for the stylesheet to use.
		String filterXML = error + "<filter>" + Utils.createSimpleXMLTag("sql", sql)
				+ Utils.createSimpleXMLTag("filterInfo", filterInfo) + "</filter>";
		String xml = "<suiteSummaries>".concat(totalSuiteXml).concat(dbTypeXml).concat(filterXML).concat(results)
				.concat("</suiteSummaries>");
		// type names the folder under config/reports whose stylesheet renders the page. "excel"
		// goes through the Excel transformer instead, and the sheet is named suitelist.
		String type = getType(request);
		if (type.equals("excel")) {
			return new AccessControlAllowAllResponse(getTransformedExcelResponse(xml,
					"config/reports/excel/suites_list_grouped.xsl", "suitelist"));
		} else {
			// The Cookie header is passed on so that ConfigCookiesProcessor can turn cookie values
			// into stylesheet parameters.
			String cookieHeader = request.getHeader("Cookie");
			return getTransformedResponse(xml,
					"config/reports/" + type + "/suites_list_grouped.xsl", cookieHeader);
		}
	}

	public HttpResponse runHistory(HttpRequest request) throws Exception {
		// Lists suite runs, or script runs when scriptName is given. Without q, the newest 50
		// top-level suites are listed. With q, q holds filter pieces that become AND clauses
		// between a dialect-specific head (selectPart1) and tail (selectPart2), followed by a
		// paging clause. Comment markers around the row limit and the ORDER BY let the same SQL be
		// turned into an unpaged count later.
		String sql = "";
		String selectPart1 = "";
		String selectPart2 = "";
		String scriptName = request.getParameter("scriptName");
		String q = request.getParameter("q");
		String filterInfo = request.getParameter("filterInfo");
		String filterTop = request.getParameter("filterTop");
		boolean isTCSummary = "true".equals(request.getParameter("isTCSummary"));
		int pageNumber = 0;
		int pageSize = 0;
		try {
			// A missing or non-numeric pageNumber or pageSize stays 0, and getLimitString treats 0
			// in either one as no paging.
			pageNumber = Integer.parseInt(request.getParameter("pageNumber"));
		} catch (Exception e) {
		}
		try {
			pageSize = Integer.parseInt(request.getParameter("pageSize"));
		} catch (Exception e) {
		}
		String dbType = Configuration.getDBType();
		// Suites and scripts whose names start with fc_launch_, in any letter case, are left out
		// of every listing built here.
		String excludeFCRecordSuites = " AND LOWER(SUITENAME) NOT LIKE 'fc_launch_%' ";
		String excludeFCRecordScripts = " AND LOWER(SCRIPTNAME) NOT LIKE 'fc_launch_%' ";
		if (q == null) {
			if ("mssql".equals(dbType)) {
				q = "SELECT /*LIMITSTART*/ TOP 50 /*LIMITEND*/ SUITEREPORTS.SUITESTATUS AS ROWSTATUS,SUITEREPORTS.* FROM SUITEREPORTS WHERE "
						+ "PARENTSUITEID IS NULL" + excludeFCRecordSuites + "/*ORDERBYSTART*/ ORDER BY SUITEREPORTS.STARTTIME DESC "
						+ "/*ORDERBYEND*/";
			} else if ("oracle".equals(dbType)) {
				// Oracle applies ROWNUM to an outer select, because ROWNUM is assigned before an
				// ORDER BY in the same select. The cut therefore falls after the inner ordering.
				q = "SELECT * FROM (SELECT SUITEREPORTS.SUITESTATUS AS ROWSTATUS,SUITEREPORTS.* FROM SUITEREPORTS WHERE "
						+ "PARENTSUITEID IS NULL" + excludeFCRecordSuites + "/*ORDERBYSTART*/ ORDER BY SUITEREPORTS.STARTTIME DESC "
						+ "/*ORDERBYEND*/) /*LIMITSTART*/ WHERE ROWNUM <= 50 /*LIMITEND*/";
			} else {
				q = "SELECT SUITEREPORTS.SUITESTATUS AS ROWSTATUS, SUITEREPORTS.* FROM SUITEREPORTS WHERE PARENTSUITEID IS NULL"
						+ excludeFCRecordSuites + "/*ORDERBYSTART*/ ORDER BY SUITEREPORTS.STARTTIME DESC /*ORDERBYEND*/ "
						+ "/*LIMITSTART*/ LIMIT 50 /*LIMITEND*/";
			}
			sql = q;
		} else {
			if ("mssql".equals(dbType)) {
				if (scriptName != null && !scriptName.isEmpty()) {
					// For mssql the ordering lives inside ROW_NUMBER() OVER, behind an empty
					// ORDERBY marker pair, and getLimitString later filters RESULTS.ROWNUM for the
					// page. selectPart1 ends inside the inner WHERE, so the AND clauses built from
					// q continue it.
					selectPart1 = "SELECT * FROM (SELECT *,ROW_NUMBER() OVER (/*ORDERBYSTART*//*ORDERBYEND*/ORDER BY RES.STARTTIME "
							+ "DESC) AS ROWNUM FROM (SELECT SCRIPTREPORTS.SCRIPTSTATUS AS ROWSTATUS,SCRIPTREPORTS.SCRIPTREPORTID,"
							+ "SCRIPTREPORTS.SCRIPTNAME,SUITEREPORTS.* FROM SUITEREPORTS,SCRIPTREPORTS WHERE "
							+ "SCRIPTREPORTS.SUITEREPORTID=SUITEREPORTS.SUITEREPORTID" + excludeFCRecordScripts;
				} else {
					selectPart1 = "SELECT * FROM (SELECT *,ROW_NUMBER() OVER (/*ORDERBYSTART*//*ORDERBYEND*/ORDER BY RES.STARTTIME "
							+ "DESC) AS ROWNUM FROM (SELECT SUITEREPORTS.SUITESTATUS AS ROWSTATUS,SUITEREPORTS.* FROM "
							+ "SUITEREPORTS WHERE PARENTSUITEID IS NULL" + excludeFCRecordSuites;
				}
				selectPart2 = " ) AS RES) AS RESULTS /*LIMITSTART*/";
			} else {
				if ("oracle".equals(dbType)) {
					if (scriptName != null && !scriptName.isEmpty()) {
						// Oracle numbers the rows as LINE_NUMBER. The paging clause filters on
						// that column outside the closing parenthesis that selectPart2 adds.
						selectPart1 = "SELECT * FROM (SELECT SCRIPTREPORTS.SCRIPTSTATUS AS ROWSTATUS, SCRIPTREPORTS.SCRIPTREPORTID,"
								+ "SCRIPTREPORTS.SCRIPTNAME,SUITEREPORTS.*, ROW_NUMBER() OVER (/*ORDERBYSTART*//*ORDERBYEND*/ORDER BY "
								+ "SUITEREPORTS.STARTTIME DESC) LINE_NUMBER FROM SUITEREPORTS,SCRIPTREPORTS WHERE "
								+ "SCRIPTREPORTS.SUITEREPORTID=SUITEREPORTS.SUITEREPORTID" + excludeFCRecordScripts;
					} else {
						selectPart1 = "SELECT * FROM (SELECT SUITEREPORTS.SUITESTATUS AS ROWSTATUS,SUITEREPORTS.*, ROW_NUMBER() OVER "
								+ "(/*ORDERBYSTART*//*ORDERBYEND*/ORDER BY SUITEREPORTS.STARTTIME DESC) LINE_NUMBER FROM SUITEREPORTS WHERE "
								+ "PARENTSUITEID IS NULL" + excludeFCRecordSuites;
					}
					selectPart2 = " ) /*LIMITSTART*/";
				} else {
					if (scriptName != null && !scriptName.isEmpty()) {
						// With a script name, the suite and script tables are joined and each row
						// carries the script's status as ROWSTATUS, giving one row per script run.
						selectPart1 = "SELECT DISTINCT SCRIPTREPORTS.SCRIPTSTATUS AS ROWSTATUS, SCRIPTREPORTS.SCRIPTREPORTID,"
								+ "SCRIPTREPORTS.SCRIPTNAME,SUITEREPORTS.* FROM SUITEREPORTS,SCRIPTREPORTS WHERE "
								+ "SUITEREPORTS.SUITEREPORTID=SCRIPTREPORTS.SUITEREPORTID" + excludeFCRecordScripts;
					} else {
						selectPart1 = "SELECT SUITEREPORTS.SUITESTATUS AS ROWSTATUS, SUITEREPORTS.* FROM SUITEREPORTS WHERE PARENTSUITEID IS NULL"
								+ excludeFCRecordSuites;
					}
					// For MySQL and PostgreSQL the ORDER BY and the LIMITSTART marker come after
					// the filters, and the LIMIT clause from getLimitString follows them.
					selectPart2 = " /*ORDERBYSTART*/ ORDER BY SUITEREPORTS.STARTTIME DESC /*ORDERBYEND*/ /*LIMITSTART*/";
				}
			}

			// An empty q is kept as it is, so the head and tail are joined with no filter between
			// them.
			if (q != null && !"".equals(q)) {

				q = createFilterQuery(q, scriptName, isTCSummary);
			}
			// retry runs are not shown in the reports list
			if (scriptName != null && !scriptName.isEmpty()) {

				// Appended after the filters and before selectPart2, so it stays inside the WHERE
				// clause that the head opened.
				q += " AND SCRIPTREPORTS.SCRIPTSTATUS NOT IN ('FAILURE_RETRY','ABORTED_RETRY')";
			}
			sql = selectPart1 + q + selectPart2;
			sql = sql + getLimitString(pageNumber, pageSize, filterTop);
			sql = sql + "/*LIMITEND*/";
		}
		String results = "";
		String error = "";
		try {
			results = reportDB.selectAsXMLFragment(sql, "suiteSummary");

		} catch (Exception e) {
			error = Utils.createSimpleXMLTag("error", e.getMessage());
			logger.warning(Utils.getStackTraceString(e));
		}
		// The markers are found in an upper-cased copy, and those offsets are used on the original
		// SQL. This holds as long as upper-casing keeps the text the same length, as it does for
		// ASCII SQL.
		String sqlUC = sql.toUpperCase();
		String totalSuite = "0";
		if (sqlUC.indexOf("/*LIMITSTART*/") != -1 && sqlUC.indexOf("/*LIMITEND*/") != -1
				&& sqlUC.indexOf("/*ORDERBYSTART*/") != -1 && sqlUC.indexOf("/*ORDERBYEND*/") != -1) {
			// Takes the text from each start marker up to, but not including, its end marker.
			// Every occurrence of that text and of the end marker is removed, and the rest is
			// wrapped in SELECT COUNT(*), so totalSuite is the row count without paging or
			// ordering. E.g. the default MySQL query loses its ORDER BY and its LIMIT 50.
			String limitStr = sql.substring(sqlUC.indexOf("/*LIMITSTART*/"), sqlUC.indexOf("/*LIMITEND*/"));
			String orderByStr = sql.substring(sqlUC.indexOf("/*ORDERBYSTART*/"), sqlUC.indexOf("/*ORDERBYEND*/"));
			String totalSQL = sql.replace(limitStr, "").replace("/*LIMITEND*/", "");
			totalSQL = totalSQL.replace(orderByStr, "").replace("/*ORDERBYEND*/", "");
			String totalSuiteSql = "SELECT COUNT(*) FROM (" + totalSQL + ") TABLEDATA";
			// Unlike the main query, a failure here is not caught and propagates out of the
			// handler.
			totalSuite = reportDB.selectSingleValue(totalSuiteSql);
		}
		String totalSuiteXml = Utils.createSimpleXMLTag("totalSuite", totalSuite);
		String dbTypeXml = Utils.createSimpleXMLTag("dbType", dbType);
		String filterXML = error + "<filter>" + Utils.createSimpleXMLTag("sql", sql)
				+ Utils.createSimpleXMLTag("filterInfo", filterInfo) + "</filter>";
		String xml = "<suiteSummaries>".concat(totalSuiteXml).concat(dbTypeXml).concat(filterXML).concat(results)
				.concat("</suiteSummaries>");
		String type = getType(request);
		if (type.equals("excel")) {
			return new AccessControlAllowAllResponse(getTransformedExcelResponse(xml,
					"config/reports/excel/suites_list.xsl", "suitelist"));
		} else {
			String cookieHeader = request.getHeader("Cookie");
			return getTransformedResponse(xml,
					"config/reports/" + type + "/suites_list.xsl", cookieHeader);
		}
	}

	private String createFilterQuery(String q, String scriptName, boolean isTCSummary) {
		// q is a list of pieces separated by __SAHIDELIMITER__, each in the form
		// "key__SAHI_PROPS_DELIMITER__value". Each condition is prefixed with " AND " so the
		// result can follow a WHERE that already has a condition. E.g. a status piece and a
		// passed-count piece give " AND  SUITEREPORTS.SUITESTATUS LIKE ... AND
		// SUITEREPORTS.TCPASSED ...". An empty piece, such as one before a leading delimiter, adds
		// nothing.
		String sahiDelimiter = "__SAHIDELIMITER__";
		String[] queries = q.split(sahiDelimiter);
		String fltQuery = "";
		for (int i = 0; i < queries.length; i++) {
			String query = queries[i];
			fltQuery += addStrs(" AND ", getFilterQuery(query, scriptName, isTCSummary));
		}
		return fltQuery;
	}

	private String addStrs(String prefix, String value) {
		// A null or empty condition adds nothing, so a piece without a condition leaves no
		// dangling AND.
		if (value == null || value == "") {
			return "";
		}
		return prefix + value;
	}

	/**
	 * The constant names are the exact filter keys the client sends. QueryKey.valueOf matches them
	 * case-sensitively and throws IllegalArgumentException for any other key, which runHistory
	 * does not catch.
	 */
	private enum QueryKey {
		suite_name_flt,
		script_name_flt,
		user_id_flt,
		base_url_flt,
		browser_name_flt,
		android_name_flt,
		ios_name_flt,
		status_flt,
		machineName_flt,
		comment_flt,
		custom_field_flt,
		passed_flt,
		failed_flt,
		error_flt,
		skipped_flt,
		aborted_flt,
		aborted_timeout_flt,
		notSupported_flt,
		passed_scripts_flt,
		error_scripts_flt,
		failed_scripts_flt,
		skipped_scripts_flt,
		aborted_scripts_flt,
		aborted_timeout_scripts_flt,
		notSupported_scripts_flt,
		range_flt,
		time_taken_flt,
		scripts_run_flt,
		internalAborted_scripts_flt,
	}

	private String getFilterQuery(String query, String scriptName, boolean isTCSummary) {
		// An empty piece gives no condition.
		if ("".equals(query))
			return "";

		String __SAHI_PROPS_DELIMITER__ = "__SAHI_PROPS_DELIMITER__";
		// split drops trailing empty strings. A key with an empty value therefore yields a
		// one-element array, and pair[1] throws ArrayIndexOutOfBoundsException.
		String pair[] = query.split(__SAHI_PROPS_DELIMITER__);
		String k = pair[0];
		String v = pair[1];
		QueryKey qk = QueryKey.valueOf(k);

		switch (qk) {

		case suite_name_flt:
			// A leading ^ asks for a prefix match: "^Login" becomes a LIKE with the pattern
			// Login%. Any other value is matched anywhere in the name, as %value%.
			if (v.indexOf("^") == 0)
				return "SUITEREPORTS.SUITENAME LIKE " + SQLUtils.sqlString(v.substring(1) + "%");
			else
				return "SUITEREPORTS.SUITENAME LIKE " + SQLUtils.sqlString("%" + v + "%");

		case script_name_flt:
			if (v.indexOf("^") == 0)
				return "SCRIPTREPORTS.SCRIPTNAME LIKE " + SQLUtils.sqlString(v.substring(1) + "%");
			else
				return "SCRIPTREPORTS.SCRIPTNAME LIKE " + SQLUtils.sqlString("%" + v + "%");

		case user_id_flt:
			return " SUITEREPORTS.USERDEFINEDID LIKE " + SQLUtils.sqlString("%" + v + "%");

		case base_url_flt:
			// The base URL and the custom field are stored inside the SUITEINFO text. The pattern
			// therefore looks for the key, followed later by the value.
			return " SUITEREPORTS.SUITEINFO LIKE " + SQLUtils.sqlString("%baseURL=%" + v + "%");

		case browser_name_flt:
			return " SUITEREPORTS.BROWSERTYPE LIKE " + SQLUtils.sqlString("%" + v + "%");

		case android_name_flt:
			return " SUITEREPORTS.ANDROIDDEVICE LIKE " + SQLUtils.sqlString("%" + v + "%");

		case ios_name_flt:
			return " SUITEREPORTS.IOSDEVICE LIKE " + SQLUtils.sqlString("%" + v + "%");

		case status_flt:
			// Filters the suite status in suite listings and the script status in per-script
			// listings, matching the ROWSTATUS each listing shows.
			if (scriptName == null || scriptName.isEmpty())
				return " SUITEREPORTS.SUITESTATUS LIKE " + SQLUtils.sqlString("%" + v + "%");
			else
				return " SCRIPTREPORTS.SCRIPTSTATUS LIKE " + SQLUtils.sqlString("%" + v + "%");

		case machineName_flt:
			// The value null, in any letter case, selects runs with no machine name recorded.
			if ("null".equalsIgnoreCase(v))
				return " SUITEREPORTS.MACHINENAME IS NULL";
			else
				return " SUITEREPORTS.MACHINENAME LIKE " + SQLUtils.sqlString("%" + v + "%");

		case comment_flt:
			return " SUITEREPORTS.COMMENTDATA LIKE " + SQLUtils.sqlString("%" + v + "%");

		case custom_field_flt:
			return " SUITEREPORTS.SUITEINFO LIKE " + SQLUtils.sqlString("%customField=%" + v + "%");

		case passed_flt:
			// Count and time filters take a comparison such as >5, and sqlComparison splits the
			// operator from the number.
			return " SUITEREPORTS.TCPASSED " + sqlComparison(v);

		case failed_flt:
			return " SUITEREPORTS.TCFAILED " + sqlComparison(v);

		case error_flt:
			return " SUITEREPORTS.TCERROR " + sqlComparison(v);

		case skipped_flt:
			return " SUITEREPORTS.TCSKIPPED " + sqlComparison(v);

		case aborted_flt:
			return " SUITEREPORTS.TCABORTED " + sqlComparison(v);

		case aborted_timeout_flt:
			return " SUITEREPORTS.TCABORTEDTIMEOUT " + sqlComparison(v);

		case notSupported_flt:
			return " SUITEREPORTS.TCNOTSUPPORTED " + sqlComparison(v);

		case passed_scripts_flt:
			return " SUITEREPORTS.PASSEDCOUNT " + sqlComparison(v);

		case error_scripts_flt:
			return " SUITEREPORTS.ERRORCOUNT " + sqlComparison(v);

		case failed_scripts_flt:
			return " SUITEREPORTS.FAILEDCOUNT " + sqlComparison(v);

		case skipped_scripts_flt:
			return " SUITEREPORTS.SKIPPEDCOUNT " + sqlComparison(v);

		case aborted_scripts_flt:
			return " SUITEREPORTS.ABORTEDCOUNT " + sqlComparison(v);

		case aborted_timeout_scripts_flt:
			return " SUITEREPORTS.ABORTEDTIMEOUTCOUNT " + sqlComparison(v);

		case notSupported_scripts_flt:
			return " SUITEREPORTS.NOTSUPPORTEDCOUNT " + sqlComparison(v);

		case internalAborted_scripts_flt:
			return " SUITEREPORTS.INTERNALABORTED " + sqlComparison(v);

		case range_flt:
			// The value has the form "from:::to". The end gets " 23:59:59" appended so that runs
			// on the whole last day fall inside the BETWEEN. A value without ::: makes flt[1]
			// throw.
			String[] flt = v.split(":::");
			String fromFlt = flt[0];
			String toFlt = flt[1];
			return " SUITEREPORTS.STARTTIME BETWEEN " + SQLUtils.sqlString(fromFlt) + " AND " + SQLUtils.sqlString(toFlt + " 23:59:59");

		case time_taken_flt:
			return " SUITEREPORTS.TIMETAKEN " + sqlComparison(v);

		case scripts_run_flt:
			// Compares the test case count when the listing is a test case summary, and the script
			// count otherwise.
			if (isTCSummary)
				return " SUITEREPORTS.TCCOUNT " + sqlComparison(v);
			else
				return " SUITEREPORTS.TOTALCOUNT " + sqlComparison(v);

		// Every current QueryKey constant has a case, so this is reached only for a constant added
		// later without one.
		default:
			return "";
		}
	}

	// A numeric filter value is a comparison and a number (">5", "<= 10"): the number goes in as a number literal.
	private static String sqlComparison(String v) {
		// The two-character operators come first in the alternation, so ">=5" is read as ">=" and
		// 5, not as ">" followed by "=5". E.g. " >= 10" yields ">= " plus SQLUtils.sqlNumber("
		// 10").
		Matcher m = Pattern.compile("\\s*(<=|>=|<>|!=|=|<|>)(.*)").matcher(v);
		return m.matches() ? m.group(1) + " " + SQLUtils.sqlNumber(m.group(2)) : SQLUtils.sqlNumber(v);
	}

	private String getLimitString(int pageNumber, int pageSize, String filterTop) {
		// Paging is on only when both pageNumber and pageSize are non-zero. Page 3 of size 20
		// covers rows 41 to 60: mssql and Oracle filter the row-number column BETWEEN 41 AND 60,
		// PostgreSQL uses LIMIT 20 OFFSET 40, and other databases use LIMIT 40, 20, with the
		// offset first.
		String dbType = Configuration.getDBType();
		if ("mssql".equals(dbType)) {
			if (pageNumber != 0 && pageSize != 0) {
				return " WHERE RESULTS.ROWNUM BETWEEN " + (pageSize * (pageNumber - 1) + 1) + " AND "
						+ (pageNumber * pageSize);
			} else {
				// Without paging, mssql and Oracle get no row limit at all. filterTop is used only
				// by the other databases.
				return "";
			}
		} else if ("oracle".equals(dbType)) {
			if (pageNumber != 0 && pageSize != 0) {
				return " WHERE LINE_NUMBER BETWEEN " + (pageSize * (pageNumber - 1) + 1) + " AND "
						+ (pageNumber * pageSize);
			} else {
				return "";
			}
		} else {
			// for mysql and postgresql
			if (pageNumber != 0 && pageSize != 0) {
				if ("postgresql".equals(dbType)) {
					return " LIMIT " + pageSize + " OFFSET " + ((pageNumber - 1) * pageSize);
				} else {
					return " LIMIT " + ((pageNumber - 1) * pageSize) + ", " + pageSize;
				}
			} else {
				// filterTop applies only when it parses as an integer other than 0, and then its
				// original text is used as the LIMIT. A missing, blank or non-numeric value gives
				// no limit.
				boolean isFilterTop = true;
				try {
					int flt = Integer.parseInt(filterTop);
					if (flt == 0) {
						isFilterTop = false;
					}
				} catch (Exception e) {
					isFilterTop = false;
				}
				if (!isFilterTop) {
					return "";
				} else {
					return " LIMIT " + filterTop;
				}
			}
		}
	}

	/**
	 * Every suite row, newest ID first, unfiltered and unpaged, wrapped in suiteSummaries and sent
	 * as XML without a stylesheet.
	 */
	public HttpResponse summariesXML(HttpRequest request) throws Exception {
		String results = "<suiteSummaries>".concat(
				reportDB.selectAsXMLFragment("select * from SUITEREPORTS order by ID desc", "suiteSummary")).concat(
				"</suiteSummaries>");
		return new NoCacheHttpResponse(results);
	}

	public HttpResponse suiteReport(HttpRequest request) throws Exception {
		// The report is addressed by id, by the literal "latest", or by userDefinedId when id is
		// absent. compareIds apply only when id is given.
		String suiteReportId = request.getParameter("id");
		String xml;
		if (suiteReportId == null) {
			String userDefinedId = request.getParameter("userDefinedId");
			if (Utils.isBlankOrNull(userDefinedId)) return new SimpleHttpResponse(
					"ERROR: id or userDefinedId should be specified");
			suiteReportId = ReportHelper.getSuiteId(userDefinedId);
			xml = ReportHelper.buildSuiteSummaryPageXMLNew(suiteReportId);
		} else {
			if ("latest".equals(suiteReportId))
				suiteReportId = ReportHelper.getLatestSuiteId();
			// Commas inside the main id become __SAHI_COMMA__, so the commas added next are the
			// only separators between the main id and the compare ids.
			String allIds = suiteReportId.replaceAll(",", "__SAHI_COMMA__");
			String compareIds = request.getParameter("compareIds");
			if (compareIds != null)
				allIds += "," + compareIds;
			xml = ReportHelper.buildSuiteSummaryPageXMLNew(allIds);
		}
		String type = getType(request);
		if (type.equals("excel")) {
			return new AccessControlAllowAllResponse(getTransformedExcelResponse(xml,
					"config/reports/excel/suite_report.xsl", getId(request)));
		} else if (type.equals("pdf") && isDownload(request)) {
			// The PDF is made by loading this handler's page in a headless browser with type=pdf
			// and no download flag, so that inner request takes the last branch below.
			return getPDFBytesAsResponse("/_s_/dyn/pro/DBReports_suiteReport", suiteReportId);
		} else {
			String suiteReportFile = "suite_report";
			// The top-level-only stylesheet is used only when the configuration asks for it and a
			// stylesheet of that name exists for the requested type. Otherwise the full suite
			// report is used.
			if (Configuration.isSuiteReportFetchTopLevelOnly() &&
					new File(Configuration.getBaseDir() + "/config/reports/" + type + "/suite_report_top_level_only.xsl").exists()) {
				suiteReportFile = "suite_report_top_level_only";
			}
			return new AccessControlAllowAllResponse(getTransformedResponse(xml,
					"config/reports/" + type + "/" + suiteReportFile + ".xsl",
					isDownload(request), getId(request)));
		}
	}

	public HttpResponse failureReport(HttpRequest request) throws Exception {
		// Same addressing rules as suiteReport, except that the main id keeps its commas.
		String suiteReportId = request.getParameter("id");
		String xml;
		if (suiteReportId == null) {
			String userDefinedId = request.getParameter("userDefinedId");
			if (Utils.isBlankOrNull(userDefinedId))
				return new SimpleHttpResponse("ERROR: id or userDefinedId should be specified");
			suiteReportId = ReportHelper.getSuiteId(userDefinedId);
			xml = ReportHelper.buildFailureSummaryPageXML(suiteReportId, false);
		} else {
			if ("latest".equals(suiteReportId))
				suiteReportId = ReportHelper.getLatestSuiteId();
			String allIds = suiteReportId;
			String compareIds = request.getParameter("compareIds");
			if (compareIds != null)
				allIds += "," + compareIds;
			// Whether the main suite's name is a TFC script URL is passed to the builder together
			// with all the ids.
			String suiteName = ReportHelper.getSuiteNameFromSuiteReportId(suiteReportId);
			boolean isTFCSuite = Utils.isTFCScriptURL(suiteName);
			xml = ReportHelper.buildFailureSummaryPageXML(allIds, isTFCSuite);
		}
		String type = getType(request);
		if (type.equals("excel")) {
			return new AccessControlAllowAllResponse(getTransformedExcelResponse(xml,
					"config/reports/excel/failure_report.xsl", getId(request)));
		} else {
			return new AccessControlAllowAllResponse(getTransformedResponse(xml,
					"config/reports/" + type + "/failure_report.xsl", isDownload(request), getId(request)));
		}
	}

	public HttpResponse scriptUIComparisonReport(HttpRequest request) throws Exception {
		// When compareIds is given it is appended after the main id. The main id is also passed on
		// its own, as the first argument.
		String scriptReportId = request.getParameter("id");
		String compareIds = request.getParameter("compareIds");
		String allIds = scriptReportId;
		if (compareIds != null)
			allIds = scriptReportId + "," + compareIds;
		String xml = ReportHelper.buildScriptUIComparisonReportXML(scriptReportId, allIds);
		String type = getType(request);
		return getTransformedResponse(xml, "config/reports/" + type
				+ "/script_ui_compare.xsl");
	}
	
	private byte[] getPDFBytesForReport(String reportPageUrl, String reportId) throws Exception {
		// chrome is preferred when configured, then either edge key, and the chosen name is given
		// to CDPPrintToPdf along with the executable path. The printer fills transformationData
		// keyed by the URL it printed, so the bytes are looked up with the exact URL built here.
		// null means nothing was stored for it.
		String browserExePath = getBrowserPathForPrintToPdf();
		Map<String, BrowserType> availableBrowserTypes = BrowserTypesLoader.getAvailableBrowserTypes();
		String browserName = "";
		if (availableBrowserTypes.containsKey("chrome")) {
			browserName = "chrome";
		} else if (availableBrowserTypes.containsKey("edge") || availableBrowserTypes.containsKey("edgenew")) {
			browserName = "edge";
		}
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
		CDPPrintToPdf pdfPrinter = CDPPrintToPdf.getCDPPrintToPdfInstance(null, 1, browserName, browserExePath);
		// The report page is fetched from this server's own port. The id is URL-encoded, and
		// type=pdf selects the pdf stylesheet folder.
		String url = "http://localhost:" + Configuration.getPort() + reportPageUrl + "?id=" + Utils.encode(reportId) + "&type=pdf";
		pdfPrinter.printURL(url, transformationData);
		return transformationData.get(url);
	}
	
	private HttpResponse getPDFBytesAsResponse(String reportPageUrl, String reportId) throws Exception {
		byte[] bytes = getPDFBytesForReport(reportPageUrl, reportId);
		// A missing PDF is logged, but a response is still built around the null bytes.
		if (bytes == null) logger.severe("Unable to get print pdf content for url: " + reportPageUrl + "(" + reportId + ")");
		HttpResponse response = new NoCacheHttpResponse(bytes, "application/pdf");
		response.setHeader("Content-Disposition", "attachment; filename=" + reportId + ".pdf");
		response.resetRawHeaders();
		return response;
	}

	public HttpResponse scriptReport(HttpRequest request) throws Exception {
		// Without an explicit lang, TFC scripts get lang "en" when the FC English step option is
		// on. An explicit lang parameter is used as given.
		String scriptReportId = request.getParameter("id");
		String lang = request.getParameter("lang");
		if (lang == null) {
			String scriptRelPath = ReportHelper.getScriptRelPathFromScriptReportId(scriptReportId);
			boolean isTFCSuite = Utils.isTFCScriptURL(scriptRelPath);
			if (isTFCSuite && Configuration.isFCEnglishStepEnabled()) {
				lang = "en";
			}
		}
		String xml = ReportHelper.buildScriptSummaryPageXML(scriptReportId);
		boolean downloading = isDownload(request);
		String type = getType(request);
		if (type.equals("excel")) {
			return new AccessControlAllowAllResponse(getTransformedExcelResponse(xml,
					"config/reports/excel/script_report.xsl", getId(request), lang));
		} else if (type.equals("pdf") && isDownload(request)) {
			// As with suites, the PDF comes from rendering this handler's pdf page in a headless
			// browser.
			return getPDFBytesAsResponse("/_s_/dyn/pro/DBReports_scriptReport", scriptReportId);
		} else {
			return new AccessControlAllowAllResponse(getTransformedResponse(xml,
					"config/reports/" + type + "/script_report.xsl", downloading, getId(request), lang));
		}
	}

	public HttpResponse downloadArchive(HttpRequest request) throws Exception {
		// id may list several suite report ids separated by commas. type picks the report format
		// written into the archive.
		String suiteReportIds = request.getParameter("id");
		String reportType = request.getParameter("type");
		return downloadArchive(suiteReportIds, reportType);
	}

	public HttpResponse checkBrowserForPrintToPdf(HttpRequest request) {
		// Replies "true", "false", or "false:" followed by a reason. Any of the three browser keys
		// counts as available. Only on macOS is the binary path resolved and checked for
		// existence, since there a configured open command has to be turned into an executable
		// path.
		Map<String, BrowserType> availableBrowserTypes = BrowserTypesLoader.getAvailableBrowserTypes();
		if (availableBrowserTypes.containsKey("chrome") || availableBrowserTypes.containsKey("edgenew") || availableBrowserTypes.containsKey("edge")) {
			if (Utils.isMac()) {
				String browserPath = getBrowserPathForPrintToPdf();
				// getActualBrowserPath returns text starting with error: when the defaults lookup
				// fails. The text after the first colon is passed on, followed by a hint.
				if (browserPath.startsWith("error:")) {
					String errorMsg = browserPath.substring(browserPath.indexOf(":") + 1) + "\nTry putting full path of chrome or msedge browser binary in browser_types.xml.";
					return new SimpleHttpResponse("false" + ":" + errorMsg);
				}
				File f = new File(browserPath);
				if (!f.exists()) {
					return new SimpleHttpResponse("false" + ": " + browserPath + " is configured but browser binary not found at this location.");
				}
			}
			return new SimpleHttpResponse("true");
		} else {
			return new SimpleHttpResponse("false");
		}
	}
	
	private boolean isWebStyleReports(String reportType) {
		// reportType must not be null. html, email and pdf, in any letter case, get the shared
		// styles and scripts.
		return reportType.equalsIgnoreCase("html") || reportType.equalsIgnoreCase("email") || reportType.equalsIgnoreCase("pdf"); 
	}
	
    private boolean isPdfReports(String reportType) {
    	return reportType.equalsIgnoreCase("pdf");
    }

    private void createPdfsFromGeneratedHtmlReports(String logDir, ConcurrentHashMap<String, byte[]> transformationData) {
		// Writes everything generated so far for this log folder to disk, prints the HTML to PDF
		// with the configured number of headless instances, then keeps only the PDFs in the map.
		// The map is shared by all suites of one archive, so PDFs from earlier suites survive
		// later passes, while their HTML, images and scripts are dropped.
		String browserExePath = getBrowserPathForPrintToPdf();
		Map<String, BrowserType> availableBrowserTypes = BrowserTypesLoader.getAvailableBrowserTypes();
		String browserName = "";
		if (availableBrowserTypes.containsKey("chrome")) {
			browserName = "chrome";
		} else if (availableBrowserTypes.containsKey("edgenew") || availableBrowserTypes.containsKey("edge")) {
			browserName = "edge";
		}
		ReportHelper2.writeTransformationDataToTempLogDir(logDir, transformationData);
		int numInstances = Configuration.getNumHeadlessInstancesForOfflinePDFReports();
    	ReportHelper2.printAllHtmlToPdf(logDir, transformationData, numInstances, browserName, browserExePath);
    	// Removes a key that does not end in .pdf, or that sits directly inside an images folder.
    	// E.g. r/suite.html and r/images/a.png are removed, r/suite.pdf stays, and r/images/x.pdf
    	// is removed by the second test.
    	transformationData.entrySet().removeIf(entry -> (!entry.getKey().endsWith(".pdf")) || entry.getKey().matches(".+/images/[^/]+"));
    }
    
	public HttpResponse downloadArchive(String suiteReportIds, String reportType) throws Exception {
		// Returns null when PDF output is asked for and no browser path is configured, so no
		// archive is made. Otherwise each suite adds its suite, script, coverage and analysis
		// reports and its console logs to one shared map, and LOAD_ suites also get the reconciled
		// report.
		String browserPath = getBrowserPathForPrintToPdf();
		if (isPdfReports(reportType) && browserPath == null) return null; // Cannot create archive
		String[] suiteReportIdArr = suiteReportIds.split(",");
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
		// Always false here; it is passed through to the report writer.
		boolean isLauncherId = false;
		for (int i = 0; i < suiteReportIdArr.length; i++) {
			String suiteID = suiteReportIdArr[i];
			String logDir = Configuration.getFSLogDir(suiteID);
			SuiteInfo suiteInfo = createSuiteInfo(suiteID, logDir, reportType);
			ReportHelper2.writeSuiteAndScriptReport(suiteInfo, isLauncherId, transformationData);
			ReportHelper2.writeJSCodeCoverageReport(suiteInfo, transformationData, false);
			ReportHelper2.writeSuiteAnalysis(suiteInfo, transformationData);
			ReportHelper2.copyConsoleLogs(suiteInfo, transformationData);
			
			if(isWebStyleReports(reportType)) ReportHelper2.writeCommonStylesAndScripts(suiteInfo, transformationData);
			
			if (suiteID.startsWith("LOAD_")) ReportHelper2.writeReconciledReport(suiteInfo, transformationData);
			
			if (isPdfReports(reportType)) createPdfsFromGeneratedHtmlReports(logDir, transformationData);
		}
		// The zip folder under the playback logs root is only the working area for ZipUtils, and
		// it is removed once the zip exists. The zip itself is named Reports_archive.zip.
		String outputZipLogDir = Utils.concatPaths(Configuration.getPlayBackLogsRoot(), "zip");
		String outputFileName = "Reports_archive.zip";
		String outputZipFilePath = Utils.concatPaths(Configuration.getPlayBackLogsRoot(), outputFileName);
		ZipUtils.zipFromFileData(outputZipLogDir, outputZipFilePath, transformationData);
		Utils.deleteDir(outputZipLogDir);
		return getZipFileResponse(outputZipFilePath, outputFileName);

	}

	public HttpResponse hasConsoleLogs(HttpRequest request) throws Exception {
		String suiteReportId = request.getParameter("suiteReportId");
		return new SimpleHttpResponse(hasConsoleLogs(suiteReportId));
	}

	private String hasConsoleLogs(String suiteReportId) {
		// Replies "true" when a consoleLogs folder exists in the suite's log folder, whether or
		// not it holds any files.
		String logDir = Utils.concatPaths(Configuration.appendLogsRoot(suiteReportId), "consoleLogs");
		if (new File(logDir).exists()) 
			return "true";  
		else 
			return "false";
	}

	public HttpResponse downloadConsoleLogs(HttpRequest request) throws Exception {
		String suiteReportId = request.getParameter("suiteReportId");
		return downloadConsoleLogs(suiteReportId);
	}

	private HttpResponse downloadConsoleLogs(String suiteReportId) {
		String zipName = "Console_log.zip";
		// Files whose paths contain svn or copied are left out. The zip is written as logs.zip
		// inside the consoleLogs folder itself and sent as Console_log.zip, and getZipFileResponse
		// deletes it after reading.
		String ignorePattern = ".*(svn|copied).*";
		String logDir = Utils.concatPaths(Configuration.appendLogsRoot(suiteReportId), "consoleLogs");
		String logsZip = Utils.concatPaths(logDir, "logs.zip");
		ZipUtils.doNotRestrictZipForZipFiePath(logDir, ignorePattern, logsZip);
		return getZipFileResponse(logsZip, zipName);
	}

	private SuiteInfo createSuiteInfo(String suiteReportId, String logDir, String reportType) {
		// The suite name is the first comma-separated part of the id plus ".suite", e.g. "abc,def"
		// gives abc.suite. The report of the requested type is written to logDir, and email
		// sending is switched off, so building an archive sends no mail.
		SuiteInfo suiteInfo = new SuiteInfo();
		suiteInfo.setSuiteReportId(suiteReportId);
		suiteInfo.setSuiteName(getSuiteName(suiteReportId) + ".suite");
		suiteInfo.addReport(reportType, logDir);
		suiteInfo.setIsSendEmailS("false");
		return suiteInfo;
	}

	private HttpResponse getZipFileResponse (String zipFilePath, String fileName) {
			// Reads the whole zip into memory and deletes the file before replying, so each zip is
			// sent once. The filename* form names the file in UTF-8, and any "+" that Utils.encode
			// produces is turned into %20.
			byte[] bytes = Utils.readFile(zipFilePath);
			Utils.deleteFile(zipFilePath);
			HttpResponse response = new SimpleHttpResponse(bytes);
			response.setHeader("Content-Type", "application/octet-stream");
			response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + Utils.encode(fileName).replace("+", "%20"));
			response.resetRawHeaders();
			return response;
	}

	private String getSuiteName(String suiteId) {
		String[] suiteIdArr = suiteId.split(",");
		return suiteIdArr[0];
	}

	public HttpResponse downloadScriptsArchive(HttpRequest request) throws Exception {
		// type "artifact" sends the artifact files of the chosen scripts instead of reports.
		// suiteReportId names the suite, id lists the script report ids, and suiteIds lists the
		// child suites to include.
		String scriptReportIds = request.getParameter("id");
		String reportType = request.getParameter("type");
		String suiteReportId = request.getParameter("suiteReportId");
		String suiteIds = request.getParameter("suiteIds");
		String suffixEnabled = request.getParameter("suffixEnabled");
		if ("artifact".equals(reportType)) return downloadArtifactsArchive(suiteReportId, scriptReportIds,
				suffixEnabled, suiteIds);
		return downloadScriptsArchive(suiteReportId, reportType, scriptReportIds, suiteIds);
	}

	public HttpResponse downloadScriptsArchive(String suiteReportIds, String reportType, String scriptReportIds, String suiteIds) throws Exception {
		// Works like downloadArchive, but the writer gets the chosen script report ids and suite
		// ids, and no coverage, analysis or console logs are added. A single suite gives
		// "<id>_archive.zip", and several suites give Reports_archive.zip.
		String browserPath = getBrowserPathForPrintToPdf();
		if (isPdfReports(reportType) && browserPath == null) return null; // Cannot create archive
		String[] suiteReportIdArr = suiteReportIds.split(",");
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
		boolean isLauncherId = false;
		for (int i = 0; i < suiteReportIdArr.length; i++) {
			String suiteID = suiteReportIdArr[i];
			String logDir = Configuration.getFSLogDir(suiteID);
			SuiteInfo suiteInfo = createSuiteInfo(suiteID, logDir, reportType);
			ReportHelper2.writeSuiteAndScriptReport(suiteInfo, scriptReportIds, suiteIds, isLauncherId, transformationData);
			if(isWebStyleReports(reportType)) ReportHelper2.writeCommonStylesAndScripts(suiteInfo, transformationData);
			
			if (suiteID.startsWith("LOAD_")) ReportHelper2.writeReconciledReport(suiteInfo, transformationData);
			
			if (isPdfReports(reportType)) createPdfsFromGeneratedHtmlReports(logDir, transformationData);
		}
		String outputZipLogDir = Utils.concatPaths(Configuration.getPlayBackLogsRoot(), "zip");
		String outputFileName = "";
		if (suiteReportIdArr.length > 1)
			outputFileName = "Reports_archive.zip";
		else
			outputFileName = suiteReportIds + "_archive.zip";
		String outputZipFilePath = Utils.concatPaths(Configuration.getPlayBackLogsRoot(), outputFileName);
		ZipUtils.zipFromFileData(outputZipLogDir, outputZipFilePath, transformationData);
		Utils.deleteDir(outputZipLogDir);
		return getZipFileResponse(outputZipFilePath, outputFileName);
	}

	private boolean isDownload(HttpRequest request) {
		// Only the exact text "true" counts.
		return "true".equals(request.getParameter("download"));
	}
	
	private String getId(HttpRequest request) {
		// The id used in download file names: id when it is present and not blank, otherwise
		// userDefinedId, which may be null.
		String id = request.getParameter("id");
		if (Utils.isBlankOrNull(id)) {
			id = request.getParameter("userDefinedId");
		}
		return id;
	}

	public HttpResponse test(HttpRequest request) throws Exception {
		// Renders a fixed file from the local disk with the script report stylesheet of the
		// requested type.
		String xml = Utils.readFileAsString("C:\\Users\\testuser\\Desktop\\source.txt");
		String type = getType(request);
		return getTransformedResponse(xml, "config/reports/" + type
				+ "/script_report.xsl");
	}

	private String getType(HttpRequest request) {
		// Defaults to html. The value names a folder under config/reports, so it selects which set
		// of stylesheets renders the page.
		String type = request.getParameter("type");
		if (type == null) {
			type = "html";
		}
		return type;
	}

	public HttpResponse testCaseReport(HttpRequest request) throws Exception {
		// Excel and PDF downloads follow the same pattern as suiteReport. Other types are rendered
		// by the testcase stylesheet in the folder for that type.
		String testCaseReportId = request.getParameter("id");
		String xml = ReportHelper.buildTestcaseSummaryPageXMLNew(testCaseReportId);
		String type = getType(request);
		if (type.equals("excel")) {
			return new AccessControlAllowAllResponse(getTransformedExcelResponse(xml,
					"config/reports/excel/testcase_report.xsl", getId(request)));
		} else if (type.equals("pdf") && isDownload(request)) {
			return getPDFBytesAsResponse("/_s_/dyn/pro/DBReports_testCaseReport", testCaseReportId);
		} else {
			return getTransformedResponse(xml, "config/reports/" + type
					+ "/testcase_report.xsl", isDownload(request), getId(request));
		}
	}

	public HttpResponse csvTestCasesReportAsCSV(HttpRequest request) throws Exception {
		// Sends the merged CSV of a suite report as an attachment named <id>.csv.
		String id = request.getParameter("id");
		CSV csv = readCSVReport(id);
		HttpResponse response = new NoCacheHttpResponse(csv.toString());
		response.setHeader("Content-Disposition", "attachment; filename=" + id + ".csv");
		response.resetRawHeaders();
		return response;
	}

	private CSV readCSVReport(String suiteReportId) throws Exception {
		// Takes CSVDATA from the first data row. When the suite has no CSV row, result.get(1)
		// throws.
		ArrayList<ArrayList<String>> result = reportDB.selectAs2DList("select CSVDATA from CSVREPORTS where SUITEREPORTID=" +
				SQLUtils.sqlString(suiteReportId));
		String csvStr = result.get(1).get(0);
		CSV csv = new CSV();
		csv.load(csvStr);
		// CSV rows are keyed by their Test Case Id column, and csv.update is given each
		// TESTCASEREPORTID as the key. The matching CSV row gets its Status, Time, Report Id and
		// Report URL columns from that test case run.
		csv.setIdField("Test Case Id");
		ArrayList<ArrayList<String>> testCaseResults = reportDB.selectAs2DList("select TCSTATUS, TIMETAKEN, " +
				"SCRIPTREPORTID, TESTCASEREPORTID from TESTCASEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId));
		// subList(1, ...) skips the header row of selectAs2DList. The report URL points to this
		// server's scriptReport handler for that script run.
		for (ArrayList<String> report : testCaseResults.subList(1, testCaseResults.size())) {
			LinkedHashMap<String, String> changes = new LinkedHashMap<>();
			changes.put("Status", report.get(0));
			changes.put("Time", report.get(1));
			changes.put("Report Id", report.get(2));
			changes.put("Report URL", "http://localhost:" + Configuration.getPort() +
					"/_s_/dyn/pro/DBReports_scriptReport?id=" + report.get(2));
			csv.update(report.get(3), changes);
		}
		return csv;
	}

	public HttpResponse csvTestCasesReport(HttpRequest request) throws Exception {
		// Serves the CSV viewer page, with the CSV as JSON and the suite id filled in as page
		// properties. Any failure is sent back as the stack trace text.
		Properties props = new Properties();
		try{
			String id = request.getParameter("id");
			CSV csv = readCSVReport(id);
			props.setProperty("csvAsJSON", csv.toJSON());
			props.setProperty("suiteReportId", id);
			return new HttpFileResponse(Utils.concatPaths(Configuration.getHtdocsRoot(), "spr/csvViewer.htm"), props,
					false, false);
		}catch (Exception any){
			return new NoCacheHttpResponse(Utils.getStackTraceString(any, true));
		}
	}

	public HttpResponse reconciledReport(HttpRequest request) throws Exception {
		String suiteReportId = request.getParameter("id");
		// Row 0 of this list is the header, and buildReconciledSummaryPageXML starts at row 1.
		ArrayList<ArrayList<String>> result = reportDB.selectAs2DList("select SCRIPTREPORTID from SCRIPTREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId));
		String xml = buildReconciledSummaryPageXML(result, suiteReportId);
		String type = getType(request);
		return getTransformedResponse(xml, "config/reports/" + type + "/reconciled_report.xsl");
	}

	public String buildReconciledSummaryPageXML(ArrayList<ArrayList<String>> result, String suiteReportId)
			throws Exception {
		// Layout: the suite status row; all script rows under scriptSummaries; one steps element
		// per script, in the order of the result rows, each ordered by message time; then the
		// suite's HAR logs.
		StringBuilder sb = new StringBuilder();
		sb.append("<suite>");
		String suiteStatus = reportDB.selectAsXMLFragment(
				"select SUITESTATUS from SUITEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), null);
		sb.append(suiteStatus);
		sb.append("<scriptSummaries>");
		String scriptSummaries = reportDB
				.selectAsXMLFragment("select * from SCRIPTREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), "summary");
		sb.append(scriptSummaries);
		sb.append("</scriptSummaries>");
		sb.append("<stepSummaries>");
		for (int i = 1; i < result.size(); i++) {
			String scriptReportId = result.get(i).get(0);
			sb.append("<steps>");
			String steps = reportDB.selectAsXMLFragment("select * from STEPREPORTS where SCRIPTREPORTID="
					+ SQLUtils.sqlString(scriptReportId) + " order by messageTimestamp asc", "step");
			sb.append(steps);
			sb.append("</steps>");
		}
		sb.append("</stepSummaries>");
		sb.append("<harLogsData>");
		String harLogs = HARViewer.getHARLogs(suiteReportId);
		sb.append("<harLogs>" + harLogs + "</harLogs>");
		sb.append("</harLogsData>");
		sb.append("</suite>");
		return sb.toString();
	}

	public HttpResponse compare(HttpRequest request) {
		Properties props = new Properties();
		// A missing log file parameter becomes the text "null", since "" + null gives "null".
		props.setProperty("logFile1", "" + request.getParameter("logFile1"));
		props.setProperty("logFile2", "" + request.getParameter("logFile2"));
		props.setProperty("htmlReport", "no");

		return new HttpFileResponse(Utils.concatPaths(Configuration.getHtdocsRoot(),
				"spr/snapshot_template.htm"), props, false, false);
	}

	public HttpResponse getDissimilar(HttpRequest request) {
		String id1 = request.getParameter("id1");
		String id2 = request.getParameter("id2");
		String dissimilar = new ImageUtils().getDissimilar(id1, id2);
		return new NoCacheHttpResponse(dissimilar);
	}

	/*
	 * Transforms an xml using the given absolute xslPath and returns the
	 * transformed content as a string, or the xml itself if transformation fails.
	 */
	public String getTransformedResponseAsString(String xml, String absoluteXslPath, boolean isDownload, String fileId, String lang) {
		// The path is used as given, whereas getTransformedResponse resolves a relative path
		// against the user or base folder. useDBURL is set to "true", and lang is set only when it
		// is given.
		XSLTransformer transformer = new XSLTransformer(absoluteXslPath);
		transformer.setParameter("useDBURL", "true");
		if (lang != null) {
			transformer.setParameter("lang", lang);
		}
		String response = null;
		try {
			response = Utils.getString(transformer.transform(xml));
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		if (response == null) {
			response = xml;
		}
		return response;
	}

	public HttpResponse getTransformedResponse(String xml, String xslPath) {
		// Shorthand with no download, file id, language or cookies.
		return getTransformedResponse(xml, xslPath, false, null, null, null);
	}

	public HttpResponse getTransformedResponse(String xml, String xslPath, String cookieHeader) {
		return getTransformedResponse(xml, xslPath, false, null, null, cookieHeader);
	}

	protected HttpResponse getTransformedExcelResponse (String xml, String xslPath, String fileId) {
		return getTransformedExcelResponse(xml, xslPath, fileId, null);
	}

	protected HttpResponse getTransformedExcelResponse (String xml, String xslPath, String fileId, String lang) {
		// When the transformation fails, the raw XML is sent instead, but it still carries the
		// <fileId>.xls attachment header.
		XMLtoExcelTransformer excelTransformer = new XMLtoExcelTransformer(xslPath, lang);
		HttpResponse response = null;
		try {
			response = new NoCacheHttpResponse(excelTransformer.transform(xml), "application/vnd.ms-excel");
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		if (response == null) {
			response = new NoCacheHttpResponse(xml);
		}
		response.setHeader("Content-Disposition", "attachment; filename=" + fileId + ".xls");
		response.resetRawHeaders();
		return response;
	}

	HttpResponse getTransformedResponse(String xml, String xslPath, boolean isDownload, String fileId) {
		return getTransformedResponse(xml, xslPath, isDownload, fileId, null, null);
	}
	
	private HttpResponse getTransformedResponse(String xml, String xslPath, boolean isDownload, String fileId, String lang) {
		return getTransformedResponse(xml, xslPath, isDownload, fileId, lang, null);
	}

	private HttpResponse getTransformedResponse(String xml, String xslPath, boolean isDownload, String fileId, String lang, String cookieHeader) {
		// xslPath is relative, e.g. config/reports/html/suite_report.xsl, and Configuration
		// resolves it against the user folder or the base folder.
		XSLTransformer transformer = new XSLTransformer(Configuration.getAbsoluteUserOrBasePath(xslPath));
		transformer.setParameter("useDBURL", "true");
		if (lang != null) {
			transformer.setParameter("lang", lang);
		}

		if (!Utils.isBlankOrNull(cookieHeader)) {
			// Cookie values become extra stylesheet parameters only when a Cookie header is
			// present.
			ConfigCookiesProcessor cookieTransformer = new ConfigCookiesProcessor(cookieHeader);
			cookieTransformer.setTransformerParams(transformer);
		}

		HttpResponse response = null;
		try {
			response = new NoCacheHttpResponse(transformer.transform(xml));
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		// A failed transformation logs the error and sends the untransformed XML.
		if (response == null) {
			response = new NoCacheHttpResponse(xml);
		}
		if (isDownload) {
			// The attachment name always ends in .xls, whatever the report type.
			response.setHeader("Content-Disposition", "attachment; filename=" + fileId + ".xls");
			response.resetRawHeaders();
		}
		return response;
	}

	public HttpResponse viewFile(HttpRequest request) throws Exception {
		String f = request.getParameter("f");
		// Only files of the images dir, which the report pages and the result mail link; others are not found.
		return new HttpFileResponse(Utils.isChildPath(f, Configuration.getImagesDir()) ? f : "", null, false, false);
	}

	public HttpResponse suiteReportXML(HttpRequest request) throws Exception {
		// Raw suite summary XML for one id, without a stylesheet.
		String suiteReportId = request.getParameter("id");
		String xml = ReportHelper.buildSuiteSummaryPageXMLNew(suiteReportId);
		return new NoCacheHttpResponse(xml);
	}

	public HttpResponse deleteSuite(HttpRequest request) throws Exception {
		// Suite ids come from every parameter whose name starts with cb_, one id per parameter.
		// Each id is quoted with SQLUtils.sqlString and joined with commas for the IN lists below.
		Map<String, String> params = request.getParameters();
		List<String> suiteReportIdsList = new ArrayList<String>();
		StringBuilder suiteReportIds = new StringBuilder();
		boolean isStart = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith("cb_")) {
				if (isStart) {
					isStart = false;
				} else {
					suiteReportIds.append(",");
				}
				String suiteReportId = entry.getValue();
				suiteReportIdsList.add(suiteReportId);
				suiteReportIds.append(SQLUtils.sqlString(suiteReportId));
			}
		}
		// This subquery selects the script report ids of the suites. It is reused for the
		// screenshot lookup and the step deletion, so both must run before the script rows are
		// deleted.
		String sql = "select SCRIPTREPORTID from SCRIPTREPORTS where SUITEREPORTID in (" + suiteReportIds + ")";
		ArrayList<String> screenShotList = reportDB.selectAs1DList("SELECT SCREENSHOT FROM STEPREPORTS WHERE SCRIPTREPORTID in (" + sql + ")");
		String imagesDir = Configuration.getImagesDir();

		// Index 0 is the header. A SCREENSHOT value can hold several file names separated by
		// commas, and each one is deleted from the images folder.
		for (int i = 1; i < screenShotList.size(); i++) {
			String screenShot = screenShotList.get(i);
			if (!Utils.isBlankOrNull(screenShot)) {
				if (screenShot.contains(",")) {
					String[] screenShotAr = screenShot.split(",");
					for (String singleScreenShot : screenShotAr) {
						String concatPath = Utils.concatPaths(imagesDir, singleScreenShot);
						Utils.deleteFile(concatPath);
					}
				} else {
					String concatPath = Utils.concatPaths(imagesDir, screenShot);
					Utils.deleteFile(concatPath);
				}
			}
		}

		// Children go before their parents: steps through the script subquery, then scripts, test
		// cases, nodes, the suite rows, HAR rows and coverage rows.
		reportDB.executeSQL("delete from STEPREPORTS where SCRIPTREPORTID in (" + sql+ ")");
		reportDB.executeSQL("delete from SCRIPTREPORTS where SUITEREPORTID in (" + suiteReportIds + ")");
		reportDB.executeSQL("delete from TESTCASEREPORTS where SUITEREPORTID in (" + suiteReportIds + ")");
		reportDB.executeSQL("delete from NODEREPORTS where SUITEREPORTID in (" + suiteReportIds + ")");
		reportDB.executeSQL("delete from SUITEREPORTS where SUITEREPORTID in (" + suiteReportIds + ")");
		reportDB.executeSQL("delete from HARREQUESTRESPONSE where SUITEREPORTID in (" + suiteReportIds + ")");		
		reportDB.executeSQL("delete from CODECOVERAGEREPORTS where SUITEREPORTID in (" + suiteReportIds + ")");
		// The suite rows of the selected ids are already gone, but the recursion still finds their
		// child suites by PARENTSUITEID and deletes them level by level. It reuses and overwrites
		// suiteReportIds, so the builder must not be read after this call.
		recursivelyDeleteSubSuites(suiteReportIds);
		deleteCodeCoverageData(suiteReportIdsList);
		// The reply is a script that sends the browser back to the DBReports list.
		return new NoCacheHttpResponse("<script>location.href='/_s_/dyn/pro/DBReports';</script>");
	}

	private void deleteCodeCoverageData(List<String> suiteReportIdsList) {
		// Deletes the coverage data files whose names begin with a deleted suite id. Nothing
		// happens when the data folder does not exist.
		File ccDir = new File(Utils.concatPaths(Configuration.getCodeCoverageDir(), "data"));
		if(!ccDir.exists()) return;
		for (final String suiteReportId : suiteReportIdsList) {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(suiteReportId);
				}
			};
			File[] list = ccDir.listFiles(filter);
			for (File file : list) {
				file.delete();
			}
		}
	}

	public static void recursivelyDeleteSubSuites(StringBuilder suiteReportIds) throws Exception {
		// Each round finds the children of the current ids, deletes the current suite rows, and
		// recurses on the children, stopping when there are none. E.g. A has children B and C, and
		// B has child D: round one deletes A and moves to B and C, round two deletes B and C and
		// moves to D, round three deletes D. Only SUITEREPORTS rows are removed in these rounds.
		ArrayList<String> childSuites = reportDB.selectAs1DList("SELECT SUITEREPORTID FROM SUITEREPORTS WHERE PARENTSUITEID in (" + suiteReportIds + ")");
		// Drops the header row, so an empty list means there are no children.
		childSuites.remove(0);
		reportDB.executeSQL("delete from SUITEREPORTS where SUITEREPORTID in (" + suiteReportIds + ")");
		if (childSuites.size() == 0) {
		    return;
		}
		// The caller's builder is cleared and refilled with the quoted child ids.
		suiteReportIds.setLength(0);
		boolean isStart = true;
		for (String suiteId : childSuites) {
			if (isStart) {
				isStart = false;
			} else {
				suiteReportIds.append(",");
			}
			suiteReportIds.append(SQLUtils.sqlString(suiteId));
		}
		recursivelyDeleteSubSuites(suiteReportIds);
	}

	public HttpResponse getSuiteReportAsXML(HttpRequest request) {
		// Pushes the selected suites from this server to the peer at host:port. The reply is
		// "status;msg", and status stays FAILURE unless the peer answers SUCCESS to the posted
		// XML.
		String status = "FAILURE";
		String msg = "";
		try {
			String suiteIdString = request.getParameter("suiteIds");
			// suiteIds is separated by __SAHIDELIMITER__. The ids are quoted and comma-joined,
			// e.g. a and b give the sqlString of a, a comma, then the sqlString of b.
			String ids[] = suiteIdString.split("__SAHIDELIMITER__");
			String suiteReportIds = "";
			for (String id : ids) {
				suiteReportIds = suiteReportIds + SQLUtils.sqlString(id) + ",";
			}
			suiteReportIds = suiteReportIds.substring(0, suiteReportIds.length() - 1);
			String host = request.getParameter("host");
			String port = request.getParameter("port");
			String machineName = request.getParameter("machineName");
			boolean getSteps = "true".equals(request.getParameter("syncSteps"));
			boolean syncImages = "true".equals(request.getParameter("syncImages"));
			String imagesPerBatch = request.getParameter("imagesPerBatch");
			String artifactsPerBatch = request.getParameter("artifactsPerBatch");
			boolean syncArtifacts = "true".equals(request.getParameter("syncArtifacts"));

			String URLforSahiVersion = "http://" + host + ":" + port + "/_s_/dyn/pro/DBReports_getVersion";
			String hostSahiVersion = null;
			try {
				// The peer's version reply decides whether its database layout is compatible. A
				// forbidden reply ends the sync with the reply Forbidden. A connection refusal
				// gives FAILURE with a connection message, and any other error gives FAILURE with
				// an empty message.
				hostSahiVersion = new String(Utils.readURLThrowException(URLforSahiVersion, true));
			} catch (ForbiddenException fe) {
				return new NoCacheHttpResponse("Forbidden", "text/plain");
			} catch (Exception e1) {
				if (e1.getClass().getName().equals("java.net.ConnectException")) {
					msg = "Connection Error: host not found.";
					System.out.println(">>>> " + msg);
				}
				return new NoCacheHttpResponse(status + ";" + msg, "text/plain");
			}
			boolean isHostDBCompatible = isDatabaseCompatible(hostSahiVersion);
			if (!isHostDBCompatible) {
				msg = "alert:The databases you are trying to sync are not compatible with each other.";
				return new NoCacheHttpResponse(status + ";" + msg, "text/plain");
			} else {
				// Steps are included only when syncSteps is true. Nested child suites are always
				// added, because compatibility has just been confirmed.
				String result = getXMLReportsFromDB(suiteReportIds, getSteps, false, isHostDBCompatible);
				// The push goes ahead unless the host is this machine and the port is this
				// server's port. Sending to itself gives the same-machine message with status
				// FAILURE.
				if (!(Utils.isLocalhostIPAddress(host) || Utils.isLocalhost(host)) || !port.equals(Configuration.getPort()+"")) {
					// An empty export, which getXMLReportsFromDB returns on error, skips the post,
					// and the reply stays FAILURE.
					if (!"".equals(result)) {
						// The peer is told this machine's name and port and the batch settings.
						// Images, artifacts and coverage files are pushed from here only after the
						// peer accepts the rows.
						String URL = "http://" + host + ":" + port + "/_s_/dyn/pro/DBReports_addReportsToDB?machineName="
								+ machineName + "&syncImages=" + syncImages + "&imagesPerBatch=" + imagesPerBatch
								+ "&syncArtifacts=" + syncArtifacts + "&artifactsPerBatch=" + artifactsPerBatch + "&machinePort=" + Configuration.getPort();
						status = new String(Utils.readURLThrowException(URL, "POST", result));
						if (status.equalsIgnoreCase("SUCCESS")) {
							if (syncImages)
								syncImages(host + ":" + port, suiteReportIds, imagesPerBatch);
							if (syncArtifacts)
								syncArtifacts(host + ":" + port, suiteReportIds, artifactsPerBatch);
							syncJSCodeCoverageData(host + ":" + port, ids);
						}
					}
				} else {
					msg = "alert:Ip Address is of same machine. Please give different machine IP Address.";
				}
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			status = "FAILURE";
		}
		return new NoCacheHttpResponse(status + ";" + msg, "text/plain");
	}
	
	public void syncJSCodeCoverageData(String nodeHostPort, String[] suiteReportIds) throws Exception {
		// An empty id list returns before syncCodeCoverageData, which trims its id string and
		// needs at least one id.
		if(suiteReportIds.length == 0) return;
		syncCodeCoverageData(nodeHostPort, suiteReportIds, false);
	}
	
	private void syncCodeCoverageData(String nodeHostPort, String[] suiteReportIds, boolean isSahiScript) throws Exception {
		// Builds a temp folder holding data/, with every coverage data file whose name starts with
		// a selected suite id, and metadata/<hash> folders for each file hash named by the suites'
		// coverage rows. The folder is zipped, read into memory and deleted. DSync then sends the
		// bytes to the coverage folder the peer reports for the same isSahiScript flag.
		File ccDir = new File(Utils.concatPaths(Configuration.getCodeCoverageDir(isSahiScript), "data"));
		String tempDestination = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getCodeCoverageDir(isSahiScript), "temp"));
		Utils.createDirectory(tempDestination);
		String suiteReportIdsString = "";
		for(String suiteReportId: suiteReportIds){
			suiteReportIdsString += SQLUtils.sqlString(suiteReportId) + ",";
			FilenameFilter filter = new FilenameFilter() {
			    @Override
			    public boolean accept(File dir, String name) {
			        return name.startsWith(suiteReportId);
			    }
			};
			File[] listFiles = ccDir.listFiles(filter);
			if (listFiles != null && listFiles.length != 0) {
				for (int j = 0; j < listFiles.length; j++) {
					FileUtils.copyFile(listFiles[j].getAbsolutePath(), Utils.concatPaths(tempDestination, "data/" + listFiles[j].getName()));
				}
			}
		}
		// Drops the comma added after the last id.
		suiteReportIdsString = suiteReportIdsString.substring(0, suiteReportIdsString.length() -1);
		String sql = "select FILEHASH from CODECOVERAGEREPORTS where SUITEREPORTID in(" + suiteReportIdsString + ")";
		ArrayList<String> fileHashes = reportDB.selectAs1DList(sql);
		fileHashes.remove(0);
		for (String fileHash: fileHashes) {
			String metadataDir = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getCodeCoverageDir(isSahiScript), "metadata/"+ fileHash));
			FileUtils.copyDir(metadataDir, Utils.concatPaths(tempDestination, "metadata/" + fileHash));
		}
		String outputZipFilePath = Utils.concatPaths(tempDestination, "codecoverage.zip");
		new ZipUtils().zip(tempDestination, null, outputZipFilePath);
		byte[] bytes = Utils.readFile(outputZipFilePath);
		Utils.deleteDir(tempDestination);
		String URL = "http://" + nodeHostPort + "/_s_/dyn/Configuration_getCodeCoverageDir?isSahiScript="+isSahiScript;
		String destFolder = new String(Utils.readURLThrowException(URL));
		DSync dSync = new DSync();
		dSync.sync(nodeHostPort, destFolder, bytes);
	}
	
	public void syncImages(String nodeHostPort, String suiteReportIds, String imagesPerBatchParameter) {
		// Sends the suites' non-artifact screenshots to the peer's images folder in zips of
		// imagesPerBatch files, or 20 when the parameter does not parse. E.g. 45 files with a
		// batch of 20 go as 20, 20 and 5. A value of 0 or less never fills a batch, so everything
		// goes in the final send. Errors are logged and stop further batches, and batches already
		// sent stay on the peer.
		try {
			ArrayList<String> screenshots = getScreenshots(suiteReportIds, false);
			if (screenshots.size() == 0) return;
			int imagesPerBatch = 20;
			try {
				imagesPerBatch = Integer.parseInt(imagesPerBatchParameter);
			} catch (NumberFormatException e) {
			}
			 
			String URL = "http://" + nodeHostPort + "/_s_/dyn/Configuration_getImagesDir";
			String destFolder = new String(Utils.readURLThrowException(URL));
			ArrayList<String> screenshotsWithFullPath = new ArrayList<String>();
			for (int i = 0; i < screenshots.size(); i++) {
				// One SCREENSHOT value may list several files separated by commas. Blank entries
				// are skipped, and the batch is checked after each file.
				if (screenshots.get(i).indexOf(",") != -1) {
					String[] images = screenshots.get(i).split(",");
					for (int j = 0; j < images.length; j++) {
						if (!Utils.isBlankOrNull(images[j])) {
							String filePath = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getImagesDir(), images[j]));
							screenshotsWithFullPath.add(filePath);
							if (screenshotsWithFullPath.size() == imagesPerBatch) {
								syncFiles(nodeHostPort, destFolder, screenshotsWithFullPath);
								screenshotsWithFullPath.clear();
							}
						}
					}
				} else {
					String filePath = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getImagesDir(), screenshots.get(i)));
					screenshotsWithFullPath.add(filePath);
				}
				// Checked again after each value, so a single-file value that fills the batch is
				// sent at once.
				if (screenshotsWithFullPath.size() == imagesPerBatch) {
					syncFiles(nodeHostPort, destFolder, screenshotsWithFullPath);
					screenshotsWithFullPath.clear();
				}
			}

			// Sends the remainder that did not fill a whole batch.
			if (screenshotsWithFullPath.size() > 0) {
				syncFiles(nodeHostPort, destFolder, screenshotsWithFullPath);
				screenshotsWithFullPath.clear();
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}
	
	public void syncArtifacts(String nodeHostPort, String suiteReportIds, String artifactsPerBatchParameter) {
		try {
			// Uses the same batching as syncImages, for the files of ARTIFACT steps. They also go
			// to the peer's images folder.
			ArrayList<String> artifacts = getScreenshots(suiteReportIds, true);
			if (artifacts.size() == 0) return;
			int artifactsPerBatch = 20;
			try {
				artifactsPerBatch = Integer.parseInt(artifactsPerBatchParameter);
			} catch (NumberFormatException e) {
			}
			ArrayList<String> artifactsWithFullPath = new ArrayList<String>();
			String URL = "http://" + nodeHostPort + "/_s_/dyn/Configuration_getImagesDir";
			String destFolder = new String(Utils.readURLThrowException(URL));
			for (int i = 0; i < artifacts.size(); i++) {
				if (artifacts.get(i).indexOf(",") != -1) {
					String[] images = artifacts.get(i).split(",");
					for (int j = 0; j < images.length; j++) {
						if (!Utils.isBlankOrNull(images[j])) {
							String filePath = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getImagesDir(), images[j]));
							artifactsWithFullPath.add(filePath);
							if (artifactsWithFullPath.size() == artifactsPerBatch) {
								syncFiles(nodeHostPort, destFolder, artifactsWithFullPath);
								artifactsWithFullPath.clear();
							}
						}
					}
				} else {
					String filePath = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getImagesDir(), artifacts.get(i)));
					artifactsWithFullPath.add(filePath);
				}
				if (artifactsWithFullPath.size() == artifactsPerBatch) {
					syncFiles(nodeHostPort, destFolder, artifactsWithFullPath);
					artifactsWithFullPath.clear();
				}
			}
			if (artifactsWithFullPath.size() > 0) {
				syncFiles(nodeHostPort, destFolder, artifactsWithFullPath);
				artifactsWithFullPath.clear();
			}

		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}
	
	private void syncFiles(String nodeHostPort, String destFolder, ArrayList<String> files) throws Exception {
		// The generated id prefix gives each batch its own zip name in the images folder. The
		// images folder is passed to ZipUtils as the base, and the zip is deleted once read,
		// before sending.
		String outputZipFilePath = Utils.concatPaths(Configuration.getImagesDir(), Utils.generateId() + "sync_screenShots.zip");
		new ZipUtils().zip(files, Utils.makePathOSIndependent(Configuration.getImagesDir()), outputZipFilePath);
		byte[] bytes = Utils.readFile(outputZipFilePath);
		Utils.deleteFile(outputZipFilePath);
		DSync dSync = new DSync();
		dSync.sync(nodeHostPort, destFolder, bytes);
	}

	private ArrayList<String> getScreenshots(String suiteReportIds, boolean isArtifact) {
		ArrayList<String> screenshots = new ArrayList<String>();
		try {
			// suiteReportIds must already be quoted and comma-joined. For each script of those
			// suites, the non-empty SCREENSHOT values of its artifact or non-artifact steps are
			// collected. A HashSet drops duplicates within one script and loses their order, while
			// the same value in two scripts is kept twice.
			String sql = "select SCRIPTREPORTID from SCRIPTREPORTS where SUITEREPORTID in(" + suiteReportIds + ")";
			ArrayList<String> scriptReportIDList = reportDB.selectAs1DList(sql);

			for (int i = 1; i < scriptReportIDList.size(); i++) {
				sql = "select SCREENSHOT from STEPREPORTS where SCRIPTREPORTID=? and SCREENSHOT IS NOT NULL";
				// Oracle stores an empty string as NULL, which IS NOT NULL already excludes. The
				// extra test on Oracle compares against the text null instead.
				if (Configuration.isOracle())
					sql += " and SCREENSHOT!='null'";
				else
					sql += " and SCREENSHOT!=''";
				if (isArtifact)
					sql += " and MESSAGETYPE='ARTIFACT'";
				else
					sql += " and MESSAGETYPE!='ARTIFACT'";
				ArrayList<String> screenshotList = reportDB.selectAs1DList(sql, scriptReportIDList.get(i));
				screenshotList.remove(0);
				if (screenshotList.size() > 0) {
					Set<String> tempSet = new HashSet<String>();
					tempSet.addAll(screenshotList);
					screenshots.addAll(tempSet);
				}
			}
		} catch (Exception e) {
			// Errors are logged, and the screenshots gathered so far are returned.
			logger.warning(Utils.getStackTraceString(e));
		}
		return screenshots;
	}
	
	public String getXMLReportsFromDB(String suiteReportIds, boolean getSteps, boolean unescapeHtmlString, boolean isHostDBCompatible) {
		// Builds the export that addXMLReportsToDB reads back. Inside one suite element it holds:
		// suiteSummary rows for the given suites and, when compatible, all their nested suites;
		// then scriptSummaries, nodes, testCaseSummaries and codeCoverageSummaries; optionally
		// steps and harRequestResponses; then performanceReports. Script, node, test case, step
		// and HAR rows are selected only for the given suite ids. Any failure returns an empty
		// string.
		try {
			StringBuffer result = new StringBuffer();
			result.append("<suite>");
			String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID in(" + suiteReportIds + ")", "suiteSummary",
					unescapeHtmlString);
			result.append(suiteSummary);
			if (isHostDBCompatible)
				getNestesSuiteSummary(result, suiteReportIds, unescapeHtmlString);
			result.append("<scriptSummaries>");
			String scriptReports = reportDB.selectAsXMLFragment("select * from SCRIPTREPORTS where SUITEREPORTID in("
					+ suiteReportIds + ")", "summary", unescapeHtmlString);
			result.append(scriptReports);
			result.append("</scriptSummaries>");
			result.append("<nodes>");
			String nodeSummaries = reportDB.selectAsXMLFragment("select * from NODEREPORTS where SUITEREPORTID in("
					+ suiteReportIds + ")", "node", unescapeHtmlString);
			result.append(nodeSummaries);
			result.append("</nodes>");
			result.append("<testCaseSummaries>");
			String testCaseSummaries = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SUITEREPORTID in("
					+ suiteReportIds + ")", "testCaseSummary", unescapeHtmlString);
			result.append(testCaseSummaries);
			result.append("</testCaseSummaries>");
			result.append("<codeCoverageSummaries>");
			// Coverage rows, like performance rows below, are read without the unescape flag.
			String codeCoverageSummaries = reportDB.selectAsXMLFragment("select * from CODECOVERAGEREPORTS where SUITEREPORTID in("
					+ suiteReportIds + ")", "codeCoverage");
			result.append(codeCoverageSummaries);
			result.append("</codeCoverageSummaries>");
			if (getSteps) {
				// Steps come ordered by message time, and addStepReportsToDB inserts them in that
				// order.
				String steps = "<steps>"
						+ reportDB
								.selectAsXMLFragment(
										"select * from STEPREPORTS where SCRIPTREPORTID in(select SCRIPTREPORTID from SCRIPTREPORTS where SUITEREPORTID in ("
												+ suiteReportIds + ")) order by MESSAGETIMESTAMP asc", "step",
										unescapeHtmlString) + "</steps>";
				result.append(steps);
				String harRequestResponses = "<harRequestResponses>"
						+ reportDB.selectAsXMLFragment(
								"select * from HARREQUESTRESPONSE where SUITEREPORTID in(" + suiteReportIds + ")",
								"harRequestResponse", unescapeHtmlString) + "</harRequestResponses>";
				result.append(harRequestResponses);
			}

			String performanceReport = reportDB
					.selectAsXMLFragment(
							"select * from PERFORMANCEREPORT where NODEREPORTID in (select NODEREPORTID from NODEREPORTS where SUITEREPORTID in("
									+ suiteReportIds + "))", "performanceReport");
			result.append("<performanceReports>");
			result.append(performanceReport);
			result.append("</performanceReports>");
			result.append("</suite>");
			return result.toString();
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return "";
		}
	}
	
	public void getNestesSuiteSummary (StringBuffer result, String suiteReportIds, boolean unescapeHtmlString) throws Exception {
		// Appends the rows of the suites whose parent is in suiteReportIds, then repeats with
		// those children's ids until a level has none (only the header row). E.g. for A with child
		// B, and B with child C, B's row is appended, then C's, and then the search under C finds
		// nothing. Child rows are appended as siblings, not nested inside their parent's element.
		String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where PARENTSUITEID in(" + suiteReportIds + ")",
				"suiteSummary", unescapeHtmlString);
		result.append(suiteSummary);
		ArrayList<String> subSuites = reportDB.selectAs1DList(
				"select SUITEREPORTID from SUITEREPORTS where PARENTSUITEID in(" + suiteReportIds + ")");
		if (subSuites.size() == 1) {
			return;
		} else {
			suiteReportIds = "";
			for (int i = 1; i < subSuites.size(); i++) {
				// Child ids are quoted and comma-joined for the next IN list.
				suiteReportIds += SQLUtils.sqlString(subSuites.get(i)) + ",";
			}
			suiteReportIds = suiteReportIds.substring(0, suiteReportIds.length() - 1);
			getNestesSuiteSummary(result, suiteReportIds, unescapeHtmlString);
		}
	}

	public String getXMLReportsFromDB(String suiteReportIds, boolean getSteps) {
		// Export with values unescaped and nested suites included.
		return getXMLReportsFromDB(suiteReportIds, getSteps, true, true);
	}
	
	public HttpResponse addReportsToDB(HttpRequest request) {
		// Receiving end of getSuiteReportAsXML. The request body is the export XML, and
		// machineName is stored on every inserted suite. Replies SUCCESS or FAILURE as plain text;
		// without a machineName nothing is inserted and the reply is FAILURE.
		String status = "FAILURE";
		String suiteXML = new String(request.data());
		String machineName = request.getParameter("machineName");
		boolean syncImages;
		try {
			// The syncScreenshot parameter is read only if reading syncImages throws.
			syncImages = "true".equals(request.getParameter("syncImages"));
		} catch (Exception e) {
			syncImages = "true".equals(request.getParameter("syncScreenshot"));
		}
		boolean syncArtifacts =  "true".equals(request.getParameter("syncArtifacts"));
		// The host is taken from the socket, not from a parameter. The peer's port comes from
		// machinePort.
		String host = request.getRemoteSocketHost();
		String port = request.getParameter("machinePort");
		
		int imagesPerBatch = getNumberOfImagesPerBatch(request, syncImages);		
		int artifactsPerBatch = 20;
		try {
			artifactsPerBatch = Integer.parseInt(request.getParameter("artifactsPerBatch"));
		} catch (NumberFormatException e) {
			if (syncArtifacts)
				artifactsPerBatch = 20;
		}
		if (suiteXML != null && machineName != null) {
			status = addXMLReportsToDB(suiteXML, host, port, machineName, syncImages, imagesPerBatch, syncArtifacts, artifactsPerBatch);
		}
		return new NoCacheHttpResponse(status, "text/plain");
	}

	private int getNumberOfImagesPerBatch(HttpRequest request, boolean syncImages) {
		String imagesPerBatchParameter;
		try {
			imagesPerBatchParameter = request.getParameter("imagesPerBatch");
		} catch (Exception e) {
			imagesPerBatchParameter = request.getParameter("noOfImgs");
		}		
		// The batch size is 20 when the parameter is missing or not a number. The noOfImgs
		// parameter is read only if reading imagesPerBatch throws.
		int imagesPerBatch = 20;
		try {
			imagesPerBatch = Integer.parseInt(imagesPerBatchParameter);
		} catch (NumberFormatException e) {
			if (syncImages)
				imagesPerBatch = 20;
		}
		return imagesPerBatch;
	}
	
	private String addXMLReportsToDB(String xml, String host, String port, String machineName, boolean syncImages, int imagesPerBatch, boolean syncArtifacts, int artifactsPerBatch) {
		// Parses the export and inserts it parent first: suites, nodes, performance rows, scripts,
		// test cases, coverage, steps, then HAR rows. Each stage returns the ids it skipped
		// because the suite already exists, and later stages skip the rows that belong to them, so
		// posting the same export again inserts nothing twice. The ids in those sets are in the
		// quoted form getTextValue returns, and every stage compares them in that form.
		String status = "SUCCESS";
		try {
			// the xml comes from another machine, so doctypes and external entities are not allowed
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			documentBuilderFactory.setXIncludeAware(false);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			Document document = documentBuilder.parse(is);
			Element root = document.getDocumentElement();
			// Any exception ends the import with FAILURE. Rows inserted before the failure are not
			// removed by this method.
			HashSet<String> duplicateSuites = addSuiteReportToDB(root, machineName);
			Set<String> duplicateNodeReports = addNodeReportsToDB(root, machineName, duplicateSuites);
			addPerformanceReportsToDB(root, machineName, duplicateNodeReports);
			HashSet<String> duplicateScripts = addScriptReportsToDB(root, machineName, duplicateSuites);
			addTestCaseReportsToDB(root, machineName, duplicateScripts);
			addJSCodeCoverageReportsToDB(root, machineName, duplicateSuites);
			addStepReportsToDB(root, machineName, duplicateScripts);
			addHarRequestResponseReportsToDB(root, machineName, duplicateScripts);
			// After all stages have run without error, sync-triggered emails go out when the
			// configuration enables them.
			if (!"FAILURE".equalsIgnoreCase(status) && Configuration.isAutoSyncTriggerEmailEnabled()) {
				triggerEmailAfterSync(root, machineName);
			}
		} catch (Exception e) {
			status = "FAILURE";
			logger.warning(Utils.getStackTraceString(e));
		}
		return status;
	}

	/**
	 * Requests screenshots from the peer in batches of noOfImgs names joined by __SAHIDELIMITER__.
	 * The string of each failed batch is kept, and its names are then retried one at a time.
	 * Returns FAILURE only if a single-name retry still fails. E.g. five names with a batch of 2
	 * are requested as (a,b), (c,d) and (e); if (c,d) fails, c and d are each requested again. A
	 * noOfImgs of 0 or an empty list returns SUCCESS with no request.
	 */
	public String addScreenshots(ArrayList<String> screenshots, String host, String port, int noOfImgs) {
		String retryScreenshots = "";
		String status = "SUCCESS";
		if (noOfImgs == 0 || screenshots.size() == 0)
			return "SUCCESS";
		int length = screenshots.size();
		String imgString = "";
		for (int i = 0; i < length;) {
			imgString += screenshots.get(i) + "__SAHIDELIMITER__";
			i++;
			// i is counted after the append, so a batch is sent after every noOfImgs-th name.
			if (i % noOfImgs == 0) {
				retryScreenshots += requestForScreenshots(imgString, host, port);
				imgString = "";
			}
		}
		if (!"".equals(imgString))
			retryScreenshots += requestForScreenshots(imgString, host, port);
		if (!"".equals(retryScreenshots)) {
			// Failed batch strings end with the delimiter, so the split yields the single names,
			// and blank pieces are skipped.
			String[] retryArray = retryScreenshots.split("__SAHIDELIMITER__");
			retryScreenshots = "";
			for (int i = 0; i < retryArray.length; i++) {
				String retryImg = retryArray[i].trim();
				if (!retryImg.equals("")) {
					retryScreenshots += requestForScreenshots(retryImg, host, port);
				}
			}
			return "".equals(retryScreenshots) ? "SUCCESS" : "FAILURE";
		}

		return status;
	}

	public String requestForScreenshots(String requestStr, String host, String port) {
		// Returns "" when the batch arrived and was unzipped into the images folder. Otherwise it
		// returns the request string itself so the caller can retry it. An empty reply, which
		// getScreenshots sends on error, counts as a failure.
		try {
			String URL = "http://" + host + ":" + port + "/_s_/dyn/pro/DBReports_getScreenshots?screenshots="
					+ requestStr;
			byte[] bytes = Utils.readURL(URL);
			if (bytes.length == 0)
				return requestStr;
			String destFolder = Configuration.getImagesDir();

			new File(Configuration.getTempImagesDir()).mkdirs();
			// The zip is written to the temporary images folder under a generated name, unzipped
			// into the images folder, then deleted.
			String tempZipFilePath = Configuration.getTempImagesDir() + "/" + Utils.generateId() + "sync_screenShots.zip";
			File file = new File(tempZipFilePath);
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(bytes);
				out.flush();
				out.close();
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
				return requestStr;
			}
			new ZipUtils().unzip(tempZipFilePath, destFolder);
			Utils.deleteFile(tempZipFilePath);
			return "";
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return requestStr;
		}

	}

	public HttpResponse getScreenshots(HttpRequest request) {
		// Serving end of requestForScreenshots. Names are split on __SAHIDELIMITER__ and resolved
		// inside the images folder; repeated names and any path not inside that folder are dropped
		// before zipping. An empty parameter, and any error including a missing parameter, gives
		// an empty body.
		try {
			String screenshotStr = request.getParameter("screenshots");
			String[] screenshots = null;
			if (!"".equals(screenshotStr))
				screenshots = screenshotStr.split("__SAHIDELIMITER__");
			if (screenshots == null || screenshots.length == 0)
				return new SimpleHttpResponse(new byte[0]);
			ArrayList<String> screenshotPaths = new ArrayList<String>();
			for (String image : screenshots) {
				if (!image.equals("")) {
					String filePath = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getImagesDir(), image));
					if (!screenshotPaths.contains(filePath) && Utils.isChildPath(filePath, Configuration.getImagesDir()))
						screenshotPaths.add(filePath);
				}
			}
	
			String outputZipFilePath = Utils.concatPaths(Configuration.getImagesDir(), Utils.generateId() + "sync_screenShots.zip");
			new ZipUtils().zip(screenshotPaths, Utils.makePathOSIndependent(Configuration.getImagesDir()), outputZipFilePath);
	
			byte[] bytes = Utils.readFile(outputZipFilePath);
			Utils.deleteFile(outputZipFilePath);
			return new SimpleHttpResponse(bytes);
		}catch(Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return new SimpleHttpResponse(new byte[0]);
		}
	}
	
	public HttpResponse allArtifactsAsZip(HttpRequest request) throws Exception {
		// Includes all scripts and all child suites of the suite, with no id filters.
		String suiteReportId = request.getParameter("suiteReportId");
		String suffixEnabled = request.getParameter("suffixEnabled");
		return downloadArtifactsArchive(suiteReportId, null, suffixEnabled, null);
	}

	private HttpResponse downloadArtifactsArchive(String suiteReportId, String scriptReportIds, String suffixEnabled, String suiteIds) throws Exception {
		// Maps each script's folder path inside the zip to the artifact file names it holds. The
		// files are zipped as <suiteReportId>_artifacts.zip in the images folder, and the zip is
		// sent and then deleted.
		Map<String, ArrayList<String>> artifactsMap = new HashMap<String, ArrayList<String>>();
		generateArtifactsFileDirectoryMap(suiteReportId, suffixEnabled, artifactsMap, "", suiteIds, scriptReportIds);
		String zipName = suiteReportId + "_artifacts.zip";
		String outputZipFilePath = Utils.concatPaths(Configuration.getImagesDir(), zipName);
		new ZipUtils().zipArtifacts(artifactsMap, outputZipFilePath);
		return getZipFileResponse(outputZipFilePath, zipName);
	}

	public static void generateArtifactsFileDirectoryMap(String suiteReportId, String suffixEnabled,
														Map<String, ArrayList<String>> artifactsMap, String parentFolderName, String suiteIds, String scriptReportIds) throws Exception {
		// A folder name is the suite name up to its first dot, plus _ and the suite report id,
		// nested under the parent's folder; the suite name must contain a dot. E.g. top suite
		// regression.suite with id S1 holding script R1, and child login.suite with id S2 holding
		// R2, give the keys regression_S1/R1 and regression_S1/login_S2/R2.
		ArrayList<String> suiteNames = reportDB.selectAs1DList(
				"SELECT SUITENAME FROM SUITEREPORTS WHERE SUITEREPORTID=?", suiteReportId);
		String suiteName = suiteNames.get(1);
		// The top-level call passes an empty parent folder, and recursive calls pass the parent's
		// full folder path.
		suiteName = (parentFolderName == "") ? suiteName.substring(0, suiteName.indexOf(".")) :
				parentFolderName + "/" + suiteName.substring(0, suiteName.indexOf("."));
				suiteName = suiteName + "_" + suiteReportId;
				String scriptReportIdsClause = "";
				// When script ids are given, only those scripts are included. Child suites are
				// narrowed the same way by suiteIds, and both filters are handed down to every
				// level.
				if (!Utils.isBlankOrNull(scriptReportIds)) {
					scriptReportIdsClause = " and SCRIPTREPORTID in (" + SQLUtils.sqlStrings(scriptReportIds) + ")";
				}
				// Scripts are found by SUITEID, the suite they belong to, not by SUITEREPORTID.
				ArrayList<String> scriptIdList = reportDB.selectAs1DList(
						"SELECT SCRIPTREPORTID FROM SCRIPTREPORTS WHERE SUITEID=?" + scriptReportIdsClause, suiteReportId);

				for (int i = 1; i < scriptIdList.size(); i++) {
					String scriptId = scriptIdList.get(i);
					String artifactsPath = suiteName + "/" + scriptId;
					ArrayList<String> screenShotsList = reportDB
							.selectAs1DList("SELECT SCREENSHOT FROM STEPREPORTS WHERE MESSAGETYPE='ARTIFACT' AND SCRIPTREPORTID=?",
									scriptId);
					screenShotsList.remove(0);
					ArrayList<String> artifacts = new ArrayList<String>();
					if (screenShotsList.size() > 0) {
						for (String artifact : screenShotsList) {
							// A SCREENSHOT value can list several files separated by commas. A
							// script without artifacts still gets an entry with an empty list.
							String[] fileAr = artifact.split(",");
							artifacts.addAll(Arrays.asList(fileAr));
						}
					}
					artifactsMap.put(Utils.makePathOSIndependent(artifactsPath), artifacts);
				}

				String suiteReportIdsClause = "";
				if (!Utils.isBlankOrNull(suiteIds)) {
					suiteReportIdsClause = " and SUITEREPORTID in (" + SQLUtils.sqlStrings(suiteIds) + ")";
				}
				
				ArrayList<String> suiteIdList = reportDB.selectAs1DList(
						"SELECT SUITEREPORTID FROM SUITEREPORTS WHERE PARENTSUITEID=?" + suiteReportIdsClause, suiteReportId);
				suiteIdList.remove(0);
				for (String suiteId : suiteIdList) {
					generateArtifactsFileDirectoryMap(suiteId, suffixEnabled, artifactsMap, suiteName, suiteIds, scriptReportIds);
				}
	}

	public HashSet<String> addSuiteReportToDB(Element root, String machineName) throws Exception {

		// Inserts each suiteSummary element, including nested child suites, because
		// getElementsByTagName finds every descendant. Suites whose id already has a row are left
		// unchanged, and their ids are returned in quoted form for the later stages to skip.
		HashSet<String> duplicateSuites = new HashSet<String>();
		NodeList suiteList = root.getElementsByTagName("suiteSummary");
		int suiteCount = suiteList.getLength();
		for (int i = 0; i < suiteCount; i++) {
			Element suite = (Element) suiteList.item(i);
			String suiteReportID = getTextValue(suite, "SUITEREPORTID", true);
			// An empty fragment means no row has this id, which marks a new suite. suiteReportID
			// is already quoted by getTextValue.
			boolean newEntry = "".equals(reportDB.selectAsXMLFragment(
					"select SUITEREPORTID from SUITEREPORTS where SUITEREPORTID =" + suiteReportID + "",
					null));

			if (!newEntry) {
				duplicateSuites.add(suiteReportID);
			} else {
				String startTime = getTextValue(suite, "STARTTIME", false);
				Date startDate = null;
				// Times are parsed in the yyyy-MM-dd HH:mm:ss.SSS form. An empty time is stored as
				// a null date, and a badly formed one throws ParseException, which ends the
				// import.
				if (startTime != "")
					startDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).parse(startTime);
				String endTime = getTextValue(suite, "ENDTIME", false);
				Date endDate = null;
				if (endTime != "")
					endDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).parse(endTime);

				// Values come from the XML already SQL-quoted, or as NULL when empty. BROWSERTYPE
				// is quoted from the raw text, so an empty one is stored as an empty string.
				// MACHINENAME comes from the posting machine's name, not from the XML.
				String sql = "insert into SUITEREPORTS (SUITENAME, SUITEREPORTID, SUITEPATH, BROWSERTYPE, STARTTIME, SUITEINFO, USERDEFINEDID, SUITESTATUS, ENDTIME, TIMETAKEN,"
						+ " TOTALCOUNT, PASSEDCOUNT, FAILEDCOUNT, TCCOUNT, TCPASSED, TCFAILED, ORIGINALPATH, SKIPPEDCOUNT, ABORTEDCOUNT, "
						+ "MACHINENAME, PARENTSUITEID, ANDROIDDEVICE, IOSDEVICE, NOTSUPPORTEDCOUNT, ERRORCOUNT,TCERROR, TCSKIPPED, TCABORTED, TCABORTEDTIMEOUT, TCNOTSUPPORTED,HEALEDCOUNT, FAILEDHEALEDCOUNT, ERRORHEALEDCOUNT, ABORTEDHEALEDCOUNT, ABORTEDTIMEOUTHEALEDCOUNT,TCPASSEDHEALED, TCFAILEDHEALED, TCERRORHEALED, TCABORTEDHEALED, TCABORTEDTIMEOUTHEALED, INTERNALABORTED, ABORTEDTIMEOUTCOUNT, "
						+ "COMMENTDATA) values (" + getTextValue(suite, "SUITENAME", true) + ", " + suiteReportID + ", "
						+ getTextValue(suite, "SUITEPATH", true) + ", "
						+ SQLUtils.sqlString(getTextValue(suite, "BROWSERTYPE", false)) + ", "
						+ SQLUtils.sqlStringFormat(startDate, Configuration.isOracle()) + ", " + getTextValue(suite, "SUITEINFO", true) + ", "
						+ getTextValue(suite, "USERDEFINEDID", true) + ", " + getTextValue(suite, "SUITESTATUS", true)
						+ ", " + SQLUtils.sqlStringFormat(endDate, Configuration.isOracle()) + ", " + getTextValue(suite, "TIMETAKEN", true) + ", "
						+ getTextValue(suite, "TOTALCOUNT", true) + ", " + getTextValue(suite, "PASSEDCOUNT", true) + ", "
						+ getTextValue(suite, "FAILEDCOUNT", true) + ", " + getTextValue(suite, "TCCOUNT", true) + ", "
						+ getTextValue(suite, "TCPASSED", true) + ", " + getTextValue(suite, "TCFAILED", true) + ", "
						+ getTextValue(suite , "ORIGINALPATH", true)+ ", " + getTextValue(suite , "SKIPPEDCOUNT", true)+ ", "
						+ getTextValue(suite , "ABORTEDCOUNT", true)+ ", "
						+ SQLUtils.sqlString(machineName) + ", " + getTextValue(suite , "PARENTSUITEID", true)+ ", "
						+ getTextValue(suite , "ANDROIDDEVICE", true)+ ", " + getTextValue(suite , "IOSDEVICE", true)+ ", "
						+ getTextValue(suite , "NOTSUPPORTEDCOUNT", true)+ ", " + getTextValue(suite , "ERRORCOUNT", true)+ ", "
						+ getTextValue(suite , "TCERROR", true)+ ", " + getTextValue(suite , "TCSKIPPED", true)+ ", "
						+ getTextValue(suite , "TCABORTED", true)+ ", " + getTextValue(suite , "TCABORTEDTIMEOUT", true)+ ", "
						+ getTextValue(suite , "TCNOTSUPPORTED", true)+ ", " + getTextValue(suite , "HEALEDCOUNT", true)+ ", "
						+ getTextValue(suite , "FAILEDHEALEDCOUNT", true)+ ", " + getTextValue(suite , "ERRORHEALEDCOUNT", true)+ ", "
                        + getTextValue(suite , "ABORTEDHEALEDCOUNT", true)+ ", " + getTextValue(suite , "ABORTEDTIMEOUTHEALEDCOUNT", true)+ ", " + getTextValue(suite , "TCPASSEDHEALED", true)+ ", " + getTextValue(suite , "TCFAILEDHEALED", true)+ ", "
						+ getTextValue(suite , "TCERRORHEALED", true)+ ", " + getTextValue(suite, "TCABORTEDHEALED", true)+ ", " + getTextValue(suite, "TCABORTEDTIMEOUTHEALED", true)+ ", " +
						getTextValue(suite, "INTERNALABORTED", true)+ ", "+ getTextValue(suite, "ABORTEDTIMEOUTCOUNT", true)+ ", " +
						getTextValue(suite, "COMMENTDATA", true) + ")";
				reportDB.executeSQL(sql);
			}
		}
		return duplicateSuites;
	}

	public Set<String> addNodeReportsToDB(Element root, String machineName, HashSet<String> duplicateSuites) {
		// Nodes of duplicate suites are skipped, and their node ids are returned so that their
		// performance rows are skipped too.
		Set<String> duplicateNodeReports = new HashSet<String>();
		NodeList nodesReportsList = root.getElementsByTagName("nodes");
		int listCount = nodesReportsList.getLength();
		for (int i = 0; i < listCount; i++) {
			Element suiteNodes = (Element) nodesReportsList.item(i);
			NodeList nodeList = suiteNodes.getElementsByTagName("node");
			for (int j = 0; j < nodeList.getLength(); j++) {
				Element summary = (Element) nodeList.item(j);
				String suiteReportID = getTextValue(summary, "SUITEREPORTID", true);
				String nodeReportId = getTextValue(summary, "NODEREPORTID", true);
				if (duplicateSuites.contains(suiteReportID)) {
					duplicateNodeReports.add(nodeReportId);
				} else {
					String sql = "insert into NODEREPORTS(SUITEREPORTID, HOSTNAME, PORT, SCRIPTCOUNT, NODEREPORTID) values("
							+ suiteReportID + ", " + getTextValue(summary, "HOSTNAME", true) + ", "
							+ getTextValue(summary, "PORT", true) + ", " + getTextValue(summary, "SCRIPTCOUNT", true) + ","
							+ nodeReportId + ")";
					reportDB.executeSQL(sql);
				}
			}
		}
		return duplicateNodeReports;
	}

	public void addPerformanceReportsToDB(Element root, String machineName, Set<String> duplicateNodeReports) {
		NodeList nodesReportsList = root.getElementsByTagName("performanceReports");
		int listCount = nodesReportsList.getLength();
		for (int i = 0; i < listCount; i++) {
			Element suiteNodes = (Element) nodesReportsList.item(i);
			NodeList nodeList = suiteNodes.getElementsByTagName("performanceReport");
			for (int j = 0; j < nodeList.getLength(); j++) {
				Element summary = (Element) nodeList.item(j);
				String nodeReportId = getTextValue(summary, "NODEREPORTID", true);
				// A performance row is skipped when its node belongs to a duplicate suite. A
				// monitor time that does not parse is logged and stored as a null date, instead of
				// ending the import.
				if (!duplicateNodeReports.contains(nodeReportId)) {
					String monitorTimeStr = getTextValue(summary, "MONITORTIME", false);
					Date monitorTime = null;
					if (monitorTimeStr != "") {
						try {
							monitorTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).parse(monitorTimeStr);
						} catch (ParseException e) {
							logger.info("Exception occured while parsing monitor time: " + monitorTimeStr + "::" + e.getMessage());
						}
					}
					String sql = "insert into PERFORMANCEREPORT(CPUUSAGE, MEMORYUSAGE, ACTIVEJAVATHREAD, MONITORTIME, NODEREPORTID) values ("
							+ getTextValue(summary, "CPUUSAGE", true) + ", " + getTextValue(summary, "MEMORYUSAGE", true) + ", "
							+ getTextValue(summary, "ACTIVEJAVATHREAD", true) + ","
							+ SQLUtils.sqlStringFormat(monitorTime, Configuration.isOracle()) + "," + nodeReportId + ")";
					reportDB.executeSQL(sql);
				}
			}
		}

	}

	public HashSet<String> addScriptReportsToDB(Element root, String machineName, HashSet<String> duplicateSuites) throws Exception {
		// Scripts of duplicate suites are not inserted. Their quoted ids are returned so that
		// their test cases, steps and HAR rows are skipped as well.
		HashSet<String> duplicateScripts = new HashSet<String>();
		NodeList scriptReportsList = root.getElementsByTagName("scriptSummaries");
		int listCount = scriptReportsList.getLength();
		for (int i = 0; i < listCount; i++) {
			Element scriptSummaries = (Element) scriptReportsList.item(i);
			NodeList summaryList = scriptSummaries.getElementsByTagName("summary");
			for (int j = 0; j < summaryList.getLength(); j++) {
				Element summary = (Element) summaryList.item(j);
				String scriptReportID = getTextValue(summary, "SCRIPTREPORTID", true);
				String suiteReportID = getTextValue(summary, "SUITEREPORTID", true);

				if (duplicateSuites.contains(suiteReportID)) {
					duplicateScripts.add(scriptReportID);
				} else {
					String startTime = getTextValue(summary, "STARTTIME", false);
					Date startDate = null;
					if (startTime != "")
						startDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).parse(startTime);
					String suiteId = getTextValue(summary, "SUITEID", true);
					// getTextValue gives the literal NULL for an empty SUITEID, and in that case
					// the script is attached to its suite report id.
					if ("NULL".equals(suiteId)) suiteId = suiteReportID;
					String sql = "";

					sql = "insert into SCRIPTREPORTS(SCRIPTREPORTID, SCRIPTNAME, SUITENAME, SUITEREPORTID, TOTALSTEPS, FAILURES, " +
							"ERRORS, TIMETAKEN, NODEHOST, NODEPORT, SCRIPTSTATUS, LOADCOUNT, TCCOUNT, TCPASSED, TCFAILED, " +
							"SCRIPTRELPATH, STARTURL, LAUNCHERID, SCRIPTARGS, STARTTIME, SCRIPTINFO, SUITEID, TCERROR, TCABORTED, " +
							"TCABORTEDTIMEOUT, SCRIPTINTERMEDIATESTATUSES) values ";
					sql += "(" + scriptReportID + ", " + getTextValue(summary, "SCRIPTNAME", true) + ", "
							+ getTextValue(summary, "SUITENAME", true) + ", " + suiteReportID + ", "
							+ getTextValue(summary, "TOTALSTEPS", true) + ", " + getTextValue(summary, "FAILURES", true) + ", "
							+ getTextValue(summary, "ERRORS", true) + ", " + getTextValue(summary, "TIMETAKEN", true) + ", "
							+ getTextValue(summary, "NODEHOST", true) + ", " + getTextValue(summary, "NODEPORT", true) + ", "
							+ getTextValue(summary, "SCRIPTSTATUS", true) + ", " + getTextValue(summary, "LOADCOUNT", true) + ", "
							+ getTextValue(summary, "TCCOUNT", true) + ", " + getTextValue(summary, "TCPASSED", true) + ", "
							+ getTextValue(summary, "TCFAILED", true) + ", " + getTextValue(summary, "SCRIPTRELPATH", true) + ", "
							+ SQLUtils.sqlString(getTextValue(summary, "STARTURL", false)) + ", " + getTextValue(summary, "LAUNCHERID", true) + ", "
							+ getTextValue(summary, "SCRIPTARGS", true) + ", " + SQLUtils.sqlStringFormat(startDate, Configuration.isOracle()) + ", "
							+ getTextValue(summary, "SCRIPTINFO", true) + ", " + suiteId + ", "
							+ getTextValue(summary, "TCERROR", true) + ", " + getTextValue(summary, "TCABORTED", true) + ", "
							+ getTextValue(summary, "TCABORTEDTIMEOUT", true) + ", " + getTextValue(summary, "SCRIPTINTERMEDIATESTATUSES", true)+ ")";
					reportDB.executeSQL(sql);
				}
			}
		}
		return duplicateScripts;
	}

	public void addTestCaseReportsToDB(Element root, String machineName, HashSet<String> duplicateScripts)
			throws Exception {
		NodeList testCaseSummariesList = root.getElementsByTagName("testCaseSummaries");
		int listCount = testCaseSummariesList.getLength();
		for (int i = 0; i < listCount; i++) {
			Element testCaseSummary = (Element) testCaseSummariesList.item(i);
			NodeList summaryList = testCaseSummary.getElementsByTagName("testCaseSummary");
			for (int j = 0; j < summaryList.getLength(); j++) {
				Element summary = (Element) summaryList.item(j);
				String scriptReportID = getTextValue(summary, "SCRIPTREPORTID", true);
				// Test cases of skipped scripts are not inserted. All others are inserted without
				// checking for an existing row.
				if (!duplicateScripts.contains(scriptReportID)) {
					String suiteReportID = getTextValue(summary, "SUITEREPORTID", true);
					String sql = "";
					sql = "insert into TESTCASEREPORTS(TESTCASEREPORTID, SCRIPTREPORTID, SUITEREPORTID, DESCRIPTION, TCSTATUS, " +
							"TIMETAKEN, SCRIPTNAME, TCINTERMEDIATESTATUSES, FAILUREMESSAGE) values ";
					sql += "(" + getTextValue(summary, "TESTCASEREPORTID", true) + ", " + scriptReportID + ", "
							+ suiteReportID + ", " + getTextValue(summary, "DESCRIPTION", true) + ", "
							+ getTextValue(summary, "TCSTATUS", true) + ", " + getTextValue(summary, "TIMETAKEN", true) + ", "
							+ getTextValue(summary, "SCRIPTNAME", true) + ", " + getTextValue(summary, "TCINTERMEDIATESTATUSES", true) + ", "
							+ getTextValue(summary, "FAILUREMESSAGE", true) + ")";
					reportDB.executeSQL(sql);
				}
			}
		}
	}
	
	private void addJSCodeCoverageReportsToDB(Element root, String machineName, HashSet<String> duplicateSuites) {
		NodeList codeCoverageSummariesList = root.getElementsByTagName("codeCoverageSummaries");
		int listCount = codeCoverageSummariesList.getLength();
		for (int i = 0; i < listCount; i++) {
			Element codeCoverageSummary = (Element) codeCoverageSummariesList.item(i);
			NodeList codeCoverage = codeCoverageSummary.getElementsByTagName("codeCoverage");
			for (int j = 0; j < codeCoverage.getLength(); j++) {
				Element summary = (Element) codeCoverage.item(j);
				String suiteReportID = getTextValue(summary, "SUITEREPORTID", true);
				// Coverage rows of duplicate suites are skipped. The four counts must be whole
				// numbers; an empty or non-numeric count throws NumberFormatException and ends the
				// import.
				if (duplicateSuites.contains(suiteReportID)) {
					duplicateSuites.add(suiteReportID);
				} else {
					String sql = "insert into CODECOVERAGEREPORTS(SUITEREPORTID, FILEHASH, JSURL, FUNCTIONS, FUNCTIONSCOVERED, DECISIONPOINTS, DECISIONPOINTSCOVERED) values (" + getTextValue(summary, "SUITEREPORTID", true) + ", " + getTextValue(summary, "FILEHASH", true) + ", " + getTextValue(summary, "JSURL", true) + ", " + Integer.parseInt(getTextValue(summary, "FUNCTIONS", false)) + ", " + Integer.parseInt(getTextValue(summary, "FUNCTIONSCOVERED", false)) + ", " + Integer.parseInt(getTextValue(summary, "DECISIONPOINTS", false)) + ", " + Integer.parseInt(getTextValue(summary, "DECISIONPOINTSCOVERED", false)) + ")";
					reportDB.executeSQL(sql);
				}
			}
		}
	}

	private void addStepReportsToDB(Element root, String machineName, HashSet<String> duplicateScripts) throws Exception {
		NodeList StepReportsList = root.getElementsByTagName("steps");
		int listCount = StepReportsList.getLength();
		for (int i = 0; i < listCount; i++) {
			Element StepReports = (Element) StepReportsList.item(i);
			NodeList stepList = StepReports.getElementsByTagName("step");
			for (int j = 0; j < stepList.getLength(); j++) {
				Element step = (Element) stepList.item(j);
				String scriptReportID = getTextValue(step, "SCRIPTREPORTID", true);
				String screenshot = getTextValue(step, "SCREENSHOT", false);
				// Steps of skipped scripts are not inserted. MESSAGETIMESTAMP is required: an
				// empty or badly formed value throws ParseException and ends the import, so the
				// later HAR rows are not added. SCREENSHOT is quoted from the raw text, so an
				// empty one is stored as an empty string, not NULL.
				if (!duplicateScripts.contains(scriptReportID)) {
					String timeStampStr = getTextValue(step, "MESSAGETIMESTAMP", false);
					Date timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(timeStampStr);

					String sql = "";
					sql = "insert into STEPREPORTS (STEPMESSAGE, DEBUGINFORMATION, MESSAGETYPE, SCRIPTREPORTID, FAILUREMESSAGE, MESSAGETIMESTAMP, SCREENSHOT, " +
							"MESSAGESUBTYPE, HEALEDMESSAGE, STEPID) values ";
					sql += "(" + getTextValue(step, "STEPMESSAGE", true) + ", " + getTextValue(step, "DEBUGINFORMATION", true) + ", "
							+ getTextValue(step, "MESSAGETYPE", true) + ", " + scriptReportID + ", "
							+ getTextValue(step, "FAILUREMESSAGE", true) + ", " + SQLUtils.sqlStringFormat(timeStamp, Configuration.isOracle()) + ", " 
							+ SQLUtils.sqlString(screenshot) + ", " + getTextValue(step, "MESSAGESUBTYPE", true) + ", "
							+ getTextValue(step, "HEALEDMESSAGE", true) + ", " + getTextValue(step, "STEPID", true) + ")";
					reportDB.executeSQL(sql);
				}
			}
		}

	}

	private void addHarRequestResponseReportsToDB(Element root, String machineName, HashSet<String> duplicateScripts) {
		NodeList harList = root.getElementsByTagName("harRequestResponses");
		int listCount = harList.getLength();
		for (int i = 0; i < listCount; i++) {
			Element harPageReports = (Element) harList.item(i);
			NodeList harPageList = harPageReports.getElementsByTagName("harRequestResponse");
			for (int j = 0; j < harPageList.getLength(); j++) {
				Element harPage = (Element) harPageList.item(j);
				String scriptReportID = getTextValue(harPage, "SCRIPTREPORTID", true);
				// The first and last characters of the quoted id are removed, and the id is quoted
				// again with SQLUtils.sqlString for both the duplicate check and the insert.
				scriptReportID = scriptReportID.substring(1, scriptReportID.length() - 1);
				if (!duplicateScripts.contains(SQLUtils.sqlString(scriptReportID))) {
					String suiteReportID = getTextValue(harPage, "SUITEREPORTID", true);
					String id = getTextValue(harPage, "ID", true);
					String harData = getTextValue(harPage, "REQUESTRESPONSEDATA", true);
					String sql = "insert into HARREQUESTRESPONSE (ID, REQUESTRESPONSEDATA, SENDTIME, WAITTIME, RECEIVETIME, " +
							"SCRIPTREPORTID, SUITEREPORTID, URL, STEPID, LOADCOUNT) values ";
					sql += "(" + id + ", " + harData + ", " + getTextValue(harPage, "SENDTIME", true) + ", "
							+ getTextValue(harPage, "WAITTIME", true) + ", " + getTextValue(harPage, "RECEIVETIME", true) + ", "
							+ SQLUtils.sqlString(scriptReportID) + ", " + suiteReportID + ", " + getTextValue(harPage, "URL", true) + ", "
							+ getTextValue(harPage, "STEPID", true) + ", " + getTextValue(harPage, "LOADCOUNT", true) + ")";
					reportDB.executeSQL(sql);
				}
			}
		}
	}

	public static void triggerEmailAfterSync(Element root, String machineName) {
		// Only top-level suites, those whose PARENTSUITEID text is empty, start an email thread.
		NodeList suiteList = root.getElementsByTagName("suiteSummary");
		int suiteCount = suiteList.getLength();
		for (int i = 0; i < suiteCount; i++) {
			Element suite = (Element) suiteList.item(i);
            String suiteReportID = getTextValue(suite, "SUITEREPORTID", false);
            String parentSuiteID = getTextValue(suite, "PARENTSUITEID", false);
            if("".equals(parentSuiteID)) {
            	ReportHelper2.callTriggerEmailThread(suiteReportID, machineName);
            }
		}
	}

	private static String getTextValue(Element ele, String tagName, boolean forSQL) {
		// With forSQL, empty text becomes the literal NULL and any other text is quoted by
		// SQLUtils.sqlString, ready to splice into an insert. Without forSQL the raw text is
		// returned. E.g. "" gives NULL, and abc gives the sqlString of abc.
		String textValue = XMLUtils.getTextValue(ele, tagName);
		if (textValue == "" && forSQL)
			return "NULL";
		return (forSQL) ? SQLUtils.sqlString(textValue) : textValue;
	}
	
	public HttpResponse getAllReportsTypes(HttpRequest request) {
		// Replies with the report type names as a JSON array, open to any origin.
		List<String> reportTypes = ReportType.getAllReportTypes();
		return new AccessControlAllowAllResponse(new NoCacheHttpResponse(Utils.toJSON(reportTypes.toArray(new String[reportTypes.size()]))));
	}
	public void createSyncHistory(HttpRequest request){
		// Writes the value parameter to config/sync_info.txt under the user folder, with
		// writeFile's last flag set to true. getSyncHistory reads the same file.
		File file = new File(Configuration.getAbsoluteUserPath("config/sync_info.txt"));
		Utils.writeFile(request.getParameter("value"), file.getAbsolutePath(), true);
	}
	
	public HttpResponse getSyncHistory(HttpRequest request){

		File file = new File(Configuration.getAbsoluteUserPath("config/sync_info.txt"));
		// Replies with the file's data if the file exists.
		return new SimpleHttpResponse(Utils.getfileDataIfExists(file));
	}
	
	
	public static boolean isDatabaseCompatible(String sahiVersion) {
		// In internal automation mode the version reply may carry injected content ending with the
		// SAHI_INJECT_END comment, and everything up to and including that comment is dropped. The
		// trimmed version must then appear exactly in the configured compatibility list.
		// sahiVersion must not be null.
		if (Configuration.isInternalAutomationMode()) {
			String injectEnd = "<!--SAHI_INJECT_END-->";
			if (sahiVersion.indexOf(injectEnd) != -1) {
				sahiVersion = sahiVersion.substring(sahiVersion.indexOf(injectEnd) + injectEnd.length());
			}
		}
		String[] dbCompatibility = Configuration.getDatabaseCompatiblity();
		if (Arrays.asList(dbCompatibility).contains(sahiVersion.trim())) {
			return true;
		} else {
			return false;
		}
	}

	public HttpResponse getVersion(HttpRequest request) {
		// This is the reply the pushing side reads in getSuiteReportAsXML to check compatibility.
		return new SimpleHttpResponse(Configuration.getVersion());
	}

	public void transferProps(ArrayList<String> files, String nodeHostPort, String destFolder)
			throws Exception {
		// Zips the files relative to the user data folder, reads the zip and deletes it, then
		// sends the same bytes to each host:port. For a comma-separated list, each trimmed entry
		// gets the bytes in turn. A zip failure is logged and rethrown, while failures for a
		// single host are only logged.
		String outputZipFilePath = Utils.concatPaths(Configuration.getUserDataDir(), "sync_userdata.zip");
		try {
			new ZipUtils().zip(files, Configuration.getUserDataDir(), outputZipFilePath);
		} catch(Exception fnfException) {
			logger.fine("Specified file is not found. Please provide the full path of the file");
			throw fnfException;
		}
		byte[] bytes = Utils.readFile(outputZipFilePath);
		Utils.deleteFile(outputZipFilePath);
		if (nodeHostPort.indexOf(",") != -1) {
			String[] nodePortArray = nodeHostPort.split(",");
			for (String hostPort : nodePortArray) {
				transferAndReinitialize(hostPort.trim(), destFolder, bytes);
			}
		} else {
			transferAndReinitialize(nodeHostPort, destFolder, bytes);
		}
	}

	private void transferAndReinitialize(String hostPort, String destFolder, byte[] bytes) throws Exception {
		// The host is asked to reinitialize its configuration only after the sync succeeds. A
		// connection failure or any other error is logged at fine level and not rethrown, so the
		// next host is still tried.
		DSync dSync = new DSync();
		try {
			dSync.sync(hostPort, destFolder, bytes);
			String url = "http://" + hostPort + "/_s_/dyn/Configuration_reinitialize";
			Utils.readURLThrowException(url);
		}
		catch (ConnectException connectException) {
			logger.fine("Could not connect to the hostPort :" + hostPort);
		}
		catch(Exception e) {
			logger.fine("Unexpected error occured. Could not connect to the hostPort :" + hostPort);
		}
	}
	
	public HttpResponse updateComment(HttpRequest request) {
		String status = "FAILURE";
		String suiteId = request.getParameter("id");
		String comment = request.getParameter("comment");
		// A null return from executeSQL is read as success, and any returned value as failure.
		String sql = "update SUITEREPORTS set COMMENTDATA="+SQLUtils.sqlString(comment)+" where SUITEREPORTID="+SQLUtils.sqlString(suiteId);
		status = reportDB.executeSQL(sql);
		status = (status == null) ? "SUCCESS" : "FAILURE";
		return new NoCacheHttpResponse(status, "text/plain");
	}
	
	public static String getSuiteReportStausByUserDefinedId(String userDefinedId) throws Exception {
		// Orders the suites with this user defined id by start time, so index 0 of the map list is
		// the newest row. Returns null when none match.
		String sql = "select SUITESTATUS from SUITEREPORTS where USERDEFINEDID=" + SQLUtils.sqlString(userDefinedId) +
				" order by STARTTIME desc";
		ArrayList<LinkedHashMap<String, String>> maps = reportDB.selectAsMapList(sql);
		if (maps.size() > 0) {
			return maps.get(0).get("SUITESTATUS");
		}
		return null;
	}
	
	public HttpResponse nodeAnalysis(HttpRequest request) throws Exception {
		// Same addressing as failureReport: id, "latest" or userDefinedId, with compareIds
		// appended to an id.
		String suiteReportId = request.getParameter("id");
		String xml;
		if (suiteReportId == null) {
			String userDefinedId = request.getParameter("userDefinedId");
			if (Utils.isBlankOrNull(userDefinedId)) {
				return new SimpleHttpResponse(
						"ERROR: id or userDefinedId should be specified");
			}
			suiteReportId = ReportHelper.getSuiteId(userDefinedId);
			xml = ReportHelper.buildNodeAnalysisXml(suiteReportId);
		} else {
			if ("latest".equals(suiteReportId))
				suiteReportId = ReportHelper.getLatestSuiteId();
			String allIds = suiteReportId;
			String compareIds = request.getParameter("compareIds");
			if (compareIds != null) {
				allIds += "," + compareIds;
			}
			xml = ReportHelper.buildNodeAnalysisXml(allIds);
		}
		String type = getType(request);
		if (type.equals("excel")) {
			return new AccessControlAllowAllResponse(getTransformedExcelResponse(xml,
					"config/reports/excel/node_analysis.xsl", getId(request)));
		} else {
			return new AccessControlAllowAllResponse(getTransformedResponse(xml,
					"config/reports/" + type + "/node_analysis.xsl", isDownload(request), getId(request)));
		}
 }
	public HttpResponse saveActualImageAsReference(HttpRequest request)
			throws Exception {
		// The reference image name is the first argument of the call in the step message. E.g. a
		// step whose first argument names home.png saves to home.png under the script's folder in
		// the user data folder. The reply is that name followed by whether the copy succeeded.
		String stepMessage = request.getParameter("stepMessage");
		String refImageName = getFirstArgumentFromFunctionCall(stepMessage);

		String status = " updated successfully.";
		try {
			String actualImage = request.getParameter("actualImage");
			String scriptPath = request.getParameter("scriptPath");
			actualImage = Utils.concatPaths(Configuration.getImagesDir(),
					actualImage);
			String refImagePath = Utils.concatPaths(
					Configuration.getUserDataDir(), scriptPath, refImageName);
			// The image is one of the images dir; the reference goes beside the script, in a scripts folder.
			Utils.validateFileAccessForDirectoriesThrowException(new File(actualImage), new String[] { Configuration.getImagesDir() });
			Utils.validateFileAccessForDirectoriesThrowException(new File(refImagePath), Configuration.getScriptRoots(true));
			// Any validation or copy failure gives the "update failed" text.
			net.sf.torlevia.util.FileUtils.copyFileWithException(actualImage,
					refImagePath);
		} catch (Exception e) {
			e.printStackTrace();
			status = " update failed.";
		}
		return new NoCacheHttpResponse(refImageName + status, "text/plain");
	}

	private String getFirstArgumentFromFunctionCall(String stepMessage) {
		// Parses the step message as script. For each function call that is not nested in another
		// call, it appends the first argument's source with its first and last characters removed,
		// which strips the quotes of a string literal. Returning false keeps the visit out of that
		// call's arguments. E.g. _compare("home.png", _image(0)) gives home.png. A parse error, or
		// a call with no arguments, ends the visit and returns what was appended so far.
		final StringBuilder firstArg = new StringBuilder();
		try {
			AstRoot root = SahiScript.parse(stepMessage, false, "");
			NodeVisitor nodeVisitor = new NodeVisitor() {
				private String processFunctionCall(FunctionCall fnCall) {
					List<AstNode> args = fnCall.getArguments();
					String firstArg = null;
					if (args.size() > 0) {
						firstArg = args.get(0).toSource();
					}
					return firstArg.substring(1, firstArg.length() - 1);
				}

				public boolean visit(AstNode node) {
					if (node.getType() == Token.CALL) {
						FunctionCall functionCall = (FunctionCall) node;
						firstArg.append(processFunctionCall(functionCall));
						return false;
					}
					return true;
				}
			};
			root.visitAll(nodeVisitor);
		} catch (Exception e) {
		}
		return firstArg.toString();
	}
	
	private static String getActualBrowserPath(String pathXmlText) throws Exception {
		// On macOS, a path written as an open command is turned into the app's executable. E.g.
		// open -a "Browser.app" loses open, the single-letter flags and the quotes to give
		// Browser.app; defaults reads the executable name from that app's Info.plist, giving
		// /Applications/Browser.app/Contents/MacOS/<name>. An error from defaults comes back as
		// the error: text. Other paths, and every path on other systems, only have system
		// properties expanded.
		String path;
		if (Utils.isMac()) {
			pathXmlText = Utils.expandSystemProperties(pathXmlText, true);
			if (pathXmlText.startsWith("open ")) {
				// (-[a-z] )* removes any run of single lowercase-letter flags, each followed by
				// one space.
				String appName = pathXmlText.replaceAll("open (-[a-z] )*", "").replace("\"", "");
				String[] command = new String[] {"/usr/bin/defaults", "read",  "/Applications/" + appName + "/Contents/Info.plist", "CFBundleExecutable"};
				path = Utils.executeCommandAndGetOutputOrError(command, null);
				if (path.startsWith("error:")) return path;
				if (path.startsWith("\"") && path.endsWith("\"")) {
					path = path.substring(1, path.length() - 1);
				}
				path = "/Applications/" + appName + "/Contents/MacOS/" + path;
			} else {
				path = pathXmlText;
			}
		} else {
			path = Utils.expandSystemProperties(pathXmlText, true);
		}
		return path;
	}
	
	public static String getBrowserPathForPrintToPdf() {
		// Prefers chrome, then edge, then edgenew. Returns the trimmed resolved path, or null when
		// none is configured or resolving it throws.
		Map<String, BrowserType> availableBrowserTypes = BrowserTypesLoader.getAvailableBrowserTypes();
		String path = null;
		try {
			if (availableBrowserTypes.containsKey("chrome")) {
				path = getActualBrowserPath(availableBrowserTypes.get("chrome").path());
			} else if (availableBrowserTypes.containsKey("edge")) {
				path = getActualBrowserPath(availableBrowserTypes.get("edge").path());
			} else if (availableBrowserTypes.containsKey("edgenew")) {
				path = getActualBrowserPath(availableBrowserTypes.get("edgenew").path());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (path != null) {
			path = path.trim();
		}
		return path;
	}

	public static HttpResponse printPDFContent(HttpRequest request) throws UnsupportedEncodingException, NumberFormatException {
		// Callback for the print-to-PDF browser. uuid and threadId are cut at the first newline,
		// and threadId must be an integer. When the body holds a newline, its first line is
		// dropped and the rest is URL-decoded before CDPPrintToPdf.processEvents handles it, and
		// the reply is the next URL it returns.
		String uuid = Utils.substrUpto(request.getParameter("uuid"), "\n");
		String threadIdStr = Utils.substrUpto(request.getParameter("threadId"), "\n");
		int threadId = Integer.parseInt(threadIdStr);
		byte[] pdfContentBytes = request.data();
		String pdfContent = new String(pdfContentBytes, StandardCharsets.UTF_8);	
		if (!pdfContent.isEmpty() && pdfContent.contains("\n")) {
			pdfContent = pdfContent.substring(pdfContent.indexOf("\n") + 1);
			pdfContent = URLDecoder.decode(pdfContent, "UTF-8");
		}
		String nextUrl = CDPPrintToPdf.processEvents(uuid, threadId, pdfContent);
		return new AccessControlAllowAllResponse(new SimpleHttpResponse(nextUrl));
   }
}
