/*
 * Builds offline suite reports, emails them, pushes finished suites to a remote report server, and
 * records script and screenshot rows in the report database. Most writers read rows through the
 * shared reportDB and build an XML string. They hand that XML to every ReportType of the suite and
 * collect the output in a ConcurrentHashMap from target file path to bytes. The *ToFS variants
 * create such a map and flush it with writeTransformationDataToFile. A value may instead be the
 * marker "(String)" plus a source file path, which is resolved only at write time.
 */
package in.co.torlevia.report;

import in.co.torlevia.command.DBReports;
import in.co.torlevia.command.JSCodeCoverage;
import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.util.XSLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.torlevia.cdp.CDPPrintToPdf;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.ForbiddenException;
import net.sf.torlevia.util.Mailer;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.XMLUtils;
import net.sf.torlevia.util.ZipUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReportHelper2 {
	private static final Logger logger = Logger.getLogger(ReportHelper2.class.getName());
	/**
	 * Singleton database access shared by every query and insert in this class; the synchronized
	 * static methods also share one lock, the class itself.
	 */
	private static ReportDB reportDB = ReportDB.getInstance();

	// Called from other than TR threads
	public synchronized static void writeSuiteResultsToFS(final SuiteInfo suiteInfo, boolean isDone, String status) {
		// A fresh buffer per call, flushed right after writeSuiteResults fills it, so entries from
		// one call are not written by another.
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
		writeSuiteResults(suiteInfo, isDone, status, transformationData);
		writeTransformationDataToFile(transformationData);
	}
	
	/**
	 * Overload for the whole suite: null script and sub-suite filters select everything
	 * downstream.
	 */
	public synchronized static void writeSuiteResults(final SuiteInfo suiteInfo, boolean isDone, String status, ConcurrentHashMap<String, byte[]> transformationData) {
		writeSuiteResults(suiteInfo, isDone, status, null, null, transformationData);
	}
	
	/**
	 * Renders the suite and test case summaries for each report type and copies screenshots when
	 * the type asks for it. Once the suite is done, it also sends the email report for the "email"
	 * type. scriptReportIds and suiteIds are comma-separated filters, where null or blank means
	 * all. Every exception is logged and swallowed, so callers see no failure.
	 */
	public synchronized static void writeSuiteResults(final SuiteInfo suiteInfo, boolean isDone,
			String status, String scriptReportIds, String suiteIds,
			ConcurrentHashMap<String, byte[]> transformationData) {
		try {
			List<ReportType> reportTypes = suiteInfo.getReportTypes();
			// With no report types configured, nothing is built, not even the XML.
			if (reportTypes.size() == 0)
				return;
			String suiteReportId = suiteInfo.suiteReportId();
			// Both XML strings are built once and reused by every report type in the loop below.
			String suiteXML = buildSuiteSummaryPageXMLNew(suiteReportId, scriptReportIds, suiteIds);
			String testcaseXML = ReportHelper.buildTestcaseSummaryPageXMLNew(suiteReportId, scriptReportIds, suiteIds);
			List<String> images;
			// With a script filter the screenshot query is narrowed to those scripts;
			// getScriptReportIdInClause decides how the id list becomes SQL.
			if(!Utils.isBlankOrNull(scriptReportIds)) {
				images = getSuiteImages(suiteReportId, "SCREENSHOT", scriptReportIds);
			} else {
				images = getSuiteImages(suiteReportId, "SCREENSHOT");
			}
			for (ReportType reportType: reportTypes) {
				reportType.transformSuite(suiteXML, suiteReportId, suiteInfo.suiteName(), transformationData);
				reportType.transformTestcaseSummary(testcaseXML, suiteReportId, suiteInfo.suiteName(), transformationData);
				// Images are only buffered as "(String)" path markers here, not read, so their
				// bytes are loaded at flush time.
				if (reportType.isCopyImages()) {
					copyImages(reportType.getImagesDir(), images, transformationData);
				}

				//email report
				if(isDone && suiteInfo.isSendEmail() && "email".equals(reportType.type)){
					try{
						String emailTrigger = suiteInfo.emailTrigger();
						String emailAttachment = suiteInfo.emailAttachment();
						// The default trigger list covers these four statuses, so an unset trigger
						// emails on each of them.
						if(Utils.isBlankOrNull(emailTrigger)) emailTrigger = Status.SUCCESS+
								","+Status.FAILURE+
								","+Status.USER_ABORTED+
								","+Status.ABORTED_TIMEOUT;
						// Without a separate attachment list, every triggering status also gets
						// the zipped report attached.
						if(Utils.isBlankOrNull(emailAttachment)) emailAttachment = emailTrigger;
						String[] triggerTypes = emailTrigger.split(",");
						String[] attachementStatusTypes = emailAttachment.split(",");
						
						// Coverage, analysis and shared styles are added and the whole buffer is
						// flushed to disk here, before triggerEmail zips reportType.logDir, so the
						// zip is built from files already on disk.
						writeJSCodeCoverageReport(suiteInfo, transformationData, false);
						writeSuiteAnalysis(suiteInfo, transformationData);
						writeCommonStylesAndScripts(suiteInfo, transformationData);
						writeTransformationDataToFile(transformationData);
						
						// Status is compared case-insensitively with each trigger. For example,
						// status "failure" with trigger "SUCCESS,FAILURE" matches the second
						// entry, sends once, and the break stops further checks.
						for(int i=0; i<triggerTypes.length; i++){
							if(status.equalsIgnoreCase(triggerTypes[i])){
								boolean isSendAttachment = false;
								for(int j=0; j<attachementStatusTypes.length; j++){
									if(status.equalsIgnoreCase(attachementStatusTypes[j])){
										isSendAttachment = true;
										break;
									}
								}
								// The flag is set before triggerEmail runs, so it is already
								// "false" even if sending throws.
								suiteInfo.setIsSendEmailS("false");
								triggerEmail(suiteInfo.suiteReportId(), status, suiteInfo.emailProp(), reportType, isSendAttachment);
								break;
							}
						}
					}catch(Exception e){
						logger.warning(Utils.getStackTraceString(e));
					}
				}
				
			}
		} catch (Exception e) {
			// A failure anywhere, including while building the XML, ends the whole method, and
			// report types after the failing one are not processed.
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Writes the per-script reports in parallel on a pool sized by
	 * Configuration.getThreadCountForOfflineReport(), with each task adding its pages to the
	 * shared ConcurrentHashMap. Rows in ABORTED_RETRY or FAILURE_RETRY status are excluded by the
	 * query, so those attempts get no page.
	 */
	private static void writeScriptReport(final SuiteInfo suiteInfo, final String scriptReportIds,
			final boolean isLauncherId, final ConcurrentHashMap<String, byte[]> transformationData) throws Exception {
		String suiteReportId = suiteInfo.suiteReportId();
		ArrayList<String> scriptReportIdList = reportDB.selectAs1DList("select SCRIPTREPORTID from SCRIPTREPORTS where SCRIPTSTATUS NOT IN ('ABORTED_RETRY', 'FAILURE_RETRY') AND SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId));

		ExecutorService es = Executors.newFixedThreadPool(Configuration.getThreadCountForOfflineReport());
		// The loop starts at index 1 because selectAs1DList puts the column name first;
		// getSuiteImages removes that header the same way.
		for (int i = 1; i < scriptReportIdList.size(); i++) {
			final String scriptReportId = scriptReportIdList.get(i);
			// This is an exact match against the comma-split list: "a,b" keeps ids "a" and "b" but
			// not "ab". Only null selects every script.
			if (scriptReportIds == null || Arrays.asList(scriptReportIds.split(",")).contains(scriptReportId)) {

				es.execute(new Runnable() {
					public void run() {
						try {
							// A failing script is logged inside its own task, so the other scripts
							// still get written.
							TestResultHelper.writeTestResults(scriptReportId, suiteInfo, isLauncherId,
									transformationData);
						} catch (Exception e) {
							logger.warning(Utils.getStackTraceString(e));
						}
					}
				});
			}
		}
		// No new tasks are accepted after shutdown, and the empty loop below spins until every
		// submitted task has finished, so the map is complete when the method returns.
		es.shutdown();
		while (!es.isTerminated()) {
		}
	}

	/**
	 * The same buffer-then-flush pattern for a single id; isLauncherId is passed to
	 * TestResultHelper unchanged.
	 */
	public static void writeTestResultsToFS(String id, SuiteInfo suiteInfo, boolean isLauncherId) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]> ();
		TestResultHelper.writeTestResults(id, suiteInfo, isLauncherId, transformationData);
		writeTransformationDataToFile(transformationData);
	}

	/**
	 * Whole-suite overload: null filters select every script and sub-suite.
	 */
	public static void writeSuiteAndScriptReport(final SuiteInfo suiteInfo, final boolean isLauncherId,
			final ConcurrentHashMap<String, byte[]> transformationData) throws Exception {
		writeSuiteAndScriptReport(suiteInfo, null, null, isLauncherId, transformationData);
	}

	/**
	 * Suite pages come first, then script pages, all into the same buffer, and the caller flushes.
	 * status is "" here, which matches no entry of the default trigger list, so with default
	 * settings this path sends no email even though isDone is true.
	 */
	public static void writeSuiteAndScriptReport(final SuiteInfo suiteInfo, final String scriptReportIds, final String suiteIds,
			final boolean isLauncherId, final ConcurrentHashMap<String, byte[]> transformationData) throws Exception {
		writeSuiteResults(suiteInfo, true, "", scriptReportIds, suiteIds, transformationData);
		writeScriptReport(suiteInfo, scriptReportIds, isLauncherId, transformationData);
	}

	/**
	 * Passes isSahiScript=true, so each report type uses transformSahiCodeCoverage and the
	 * matching coverage directory.
	 */
	public static void writeSahiCodeCoverageReport(SuiteInfo suiteInfo, ConcurrentHashMap<String, byte[]> transformationData) {
		writeJSCodeCoverageReport(suiteInfo, transformationData, true);
	}

	/**
	 * Builds the coverage summary XML once and transforms it for each report type; when the type
	 * asks for it, one HTML page per covered file is also buffered. The method is switched off by
	 * Configuration.isOfflineReportJsCodeCoverageEnabled(), and errors are logged, not thrown.
	 */
	public static void writeJSCodeCoverageReport(SuiteInfo suiteInfo, ConcurrentHashMap<String, byte[]> transformationData, boolean isSahiScript) {
		if (!Configuration.isOfflineReportJsCodeCoverageEnabled()) return;
		try {
			String suiteReportId = suiteInfo.suiteReportId();
			String xmlResults = new JSCodeCoverage(isSahiScript).buildJSCodeCoverageSummaryXML(suiteReportId);
			List<ReportType> reportTypes = suiteInfo.getReportTypes();
			if (reportTypes.size() == 0)
				return;
			for (ReportType reportType : reportTypes) {
				if (isSahiScript)
					reportType.transformSahiCodeCoverage(xmlResults, suiteReportId, suiteInfo.suiteName(), transformationData);
				else
					reportType.transformJSCodeCoverage(xmlResults, suiteReportId, suiteInfo.suiteName(), transformationData);
				// The per-file pages are optional for each report type and for each value of
				// isSahiScript.
				if (reportType.isCopyCodeCoverage(isSahiScript)) {
					copyJSCodeCoverageMetadata(reportType, suiteReportId, transformationData, isSahiScript);
				}
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Buffer-and-flush wrapper for writeJSCodeCoverageReport.
	 */
	public static void writeJSCodeCoverageReportToFS(SuiteInfo suiteInfo, boolean isSahiScript) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]> ();
		writeJSCodeCoverageReport(suiteInfo, transformationData, isSahiScript);
		writeTransformationDataToFile(transformationData);
	}

	/**
	 * Builds the failure summary XML and transforms it for each report type. It is gated by
	 * Configuration.isOfflineReportSuiteAnalysisEnabled(), and errors are logged.
	 */
	public static void writeSuiteAnalysis(SuiteInfo suiteInfo, ConcurrentHashMap<String, byte[]> transformationData) {
		if (!Configuration.isOfflineReportSuiteAnalysisEnabled())	return;
		try {
			List<ReportType> reportTypes = suiteInfo.getReportTypes();
			if (reportTypes.size() == 0)
				return;
			String suiteReportId = suiteInfo.suiteReportId();
			String suitePath = suiteInfo.suitePath();
			boolean isFCReport;
			// Without a suite path, the suite name is looked up from the report id. Either string
			// is then tested with Utils.isTFCScriptURL, and the result selects the failure summary
			// variant.
			if (Utils.isBlankOrNull(suitePath)) {
				String suiteName = ReportHelper.getSuiteNameFromSuiteReportId(suiteReportId);
				isFCReport = Utils.isTFCScriptURL(suiteName);
			} else {
				isFCReport = Utils.isTFCScriptURL(suitePath);
			}
			String xmlResults = ReportHelper.buildFailureSummaryPageXML(suiteReportId, isFCReport);
			for (ReportType reportType : reportTypes) {
				reportType.transformSuiteAnalysis(xmlResults, suiteReportId, suiteInfo.suiteName(), transformationData);
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Buffer-and-flush wrapper for writeSuiteAnalysis.
	 */
	public static void writeSuiteAnalysisToFS(SuiteInfo suiteInfo) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]> ();
		writeSuiteAnalysis(suiteInfo, transformationData);
		writeTransformationDataToFile(transformationData);
	}

	/**
	 * Node analysis shares the suite analysis switch, so turning suite analysis off also skips
	 * this.
	 */
	public static void writeNodeAnalysis(SuiteInfo suiteInfo, ConcurrentHashMap<String, byte[]> transformationData) {
		if (!Configuration.isOfflineReportSuiteAnalysisEnabled()) return;
		try {
			List<ReportType> reportTypes = suiteInfo.getReportTypes();
			if (reportTypes.size() == 0)
				return;
			String suiteReportId = suiteInfo.suiteReportId();
			String xmlResults = ReportHelper.buildNodeAnalysisXml(suiteReportId);
			for (ReportType reportType : reportTypes) {
				reportType.transformNodeAnalysis(xmlResults, suiteReportId, suiteInfo.suiteName(), transformationData);
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Buffer-and-flush wrapper for writeNodeAnalysis.
	 */
	public static void writeNodeAnalysisToFS(SuiteInfo suiteInfo) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]> ();
		writeNodeAnalysis(suiteInfo, transformationData);
		writeTransformationDataToFile(transformationData);
	}

	/**
	 * Copies shared JS and CSS into each report type's logDir and renames the htdocs stylesheets:
	 * reports_styles.css becomes styles.css and script_report_styles.css becomes
	 * script_report.css. Files are read eagerly as strings and stored with getBytes() in the
	 * platform default charset.
	 */
	public static void writeCommonStylesAndScripts(SuiteInfo suiteInfo, ConcurrentHashMap<String, byte[]> transformationData) {
		List<ReportType> reportTypes = suiteInfo.getReportTypes();
		if (reportTypes.isEmpty()) {
			return;
		}

		//Iterate for each report type
		for (ReportType reportType : reportTypes) {
			String logDir = reportType.logDir;
			//Copy common.js only if the JS code is not inlined
			if (!reportType.isInlineJSCode()) {
				String commonJs = Utils.readFileAsString(Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getConfigPath(), "reports/html/common.js")));
				transformationData.put(Utils.makePathOSIndependent(Utils.concatPaths(logDir, "common.js")), commonJs.getBytes());
			}
			//Copy common.css, styles.css and script_report.css 
			if (!reportType.isInlineCSSCode()) {
				String commonCss = Utils.readFileAsString(Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getConfigPath(), "reports/html/common.css")));
				String reportsStyles = Utils.readFileAsString(Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getHtdocsRoot(), "spr/css/reports_styles.css")));
				String scriptReportStyles = Utils.readFileAsString(Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getHtdocsRoot(), "spr/css/script_report_styles.css")));
				transformationData.put(Utils.makePathOSIndependent(Utils.concatPaths(logDir, "common.css")), commonCss.getBytes());
				transformationData.put(Utils.makePathOSIndependent(Utils.concatPaths(logDir, "styles.css")), reportsStyles.getBytes());
				transformationData.put(Utils.makePathOSIndependent(Utils.concatPaths(logDir, "script_report.css")), scriptReportStyles.getBytes());
			}
			// PDF report types also get the print stylesheets, whether or not CSS is inlined.
			if (reportType.type.equalsIgnoreCase("pdf")) {
				String overrideScriptReportCss = Utils.readFileAsString(Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getHtdocsRoot(), "spr/css/script_report_print_styles.css")));
				String overrideTestCaseReportCss = Utils.readFileAsString(Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getHtdocsRoot(), "spr/css/testcase_report_print_styles.css")));
				transformationData.put(Utils.makePathOSIndependent(Utils.concatPaths(logDir, "script_report_print_styles.css")), overrideScriptReportCss.getBytes());
				transformationData.put(Utils.makePathOSIndependent(Utils.concatPaths(logDir, "testcase_report_print_styles.css")), overrideTestCaseReportCss.getBytes());
			}
		}
	}

	/**
	 * Buffer-and-flush wrapper for writeCommonStylesAndScripts.
	 */
	public static void writeCommonStylesAndScriptsToFS(SuiteInfo suiteInfo) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]> ();
		writeCommonStylesAndScripts(suiteInfo, transformationData);
		writeTransformationDataToFile(transformationData);
	}

	/**
	 * Flushes the buffer: each key is a target path, and each value is either literal content or
	 * "(String)" plus a source path to read now. Entries are written one at a time in the map's
	 * iteration order, which is unspecified.
	 */
	protected static void writeTransformationDataToFile(ConcurrentHashMap<String, byte[]> transformationData) {
		for (Map.Entry<String, byte[]> entry: transformationData.entrySet()) {
			String filePath = entry.getKey();
			byte[] content = entry.getValue();
			// Entries prefixed with "(String)" hold the path of a source file to copy instead of the content
			byte[] prefix = "(String)".getBytes(StandardCharsets.UTF_8);
			// Takes the first eight bytes. Arrays.copyOfRange pads shorter arrays with zero bytes,
			// so content under eight bytes, including empty content, simply never equals the
			// marker.
			String dataStr = new String(Arrays.copyOfRange(content, 0, prefix.length), StandardCharsets.UTF_8);
			if (dataStr.equals("(String)")) {
				dataStr = new String(Arrays.copyOfRange(content, prefix.length, content.length), StandardCharsets.UTF_8);
				// For example, "(String)x/a.png" reads x/a.png and writes those bytes to the key
				// path.
				content = Utils.readFile(dataStr);
			}
			Utils.writeFile(content, filePath, true);			
		}
	}

	/**
	 * Buffers one HTML page per key of the coverage data, named <key>.html in the report type's
	 * coverage directory. It returns before creating the directory when there is no data.
	 */
	private static void copyJSCodeCoverageMetadata(ReportType reportType, String suiteReportId, ConcurrentHashMap<String, byte[]> transformationData, boolean isSahiScript) {
		JSCodeCoverage jsCodeCoverage = new JSCodeCoverage(isSahiScript);
		Map<String, Map<String, Object>> codeCoverageData = jsCodeCoverage.getCodeCoverageData(suiteReportId);
		if (codeCoverageData.size() == 0)
			return;
		Set<String> keySet = codeCoverageData.keySet();

		String jsCodeCoverageDir = reportType.getCodeCoverageDir(isSahiScript);
		// The directory is created on disk immediately, although the pages themselves are only
		// buffered.
		Utils.createDirectory(jsCodeCoverageDir);

		for (String fileHash: keySet) {
			String jsReport = jsCodeCoverage.buildJSReport(fileHash);
			transformationData.put(Utils.makePathOSIndependent(Utils.concatPaths(jsCodeCoverageDir, fileHash + ".html")), jsReport.getBytes());
		}
	}


	/****************************************
	 ******* Reconciled Reports methods *****
	 ****************************************
	 */

	public static void writeReconciledReport(SuiteInfo suiteInfo, ConcurrentHashMap<String, byte[]> transformationData) {
		try {
			String suiteReportId = suiteInfo.suiteReportId();
			// Takes every script id of the suite, including retried statuses unlike
			// writeScriptReport, and lets DBReports build the reconciled XML from this 2D result.
			ArrayList<ArrayList<String>> result = reportDB.selectAs2DList("select SCRIPTREPORTID from SCRIPTREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId));
			String xml = new DBReports().buildReconciledSummaryPageXML(result, suiteReportId);
			writeReconciledReport(suiteInfo, xml, transformationData);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Buffer-and-flush wrapper for the reconciled report.
	 */
	public static void writeReconciledReportToFS(SuiteInfo suiteInfo) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]> ();
		writeReconciledReport(suiteInfo, transformationData);
		writeTransformationDataToFile(transformationData);
	}

	/**
	 * Each report type receives only the shared XML and the buffer.
	 */
	private static void writeReconciledReport(SuiteInfo suiteInfo, String xml,  ConcurrentHashMap<String, byte[]> transformationData) {

		List<ReportType> reportTypes = suiteInfo.getReportTypes();
		if (reportTypes.size() == 0)
			return;

		for (ReportType reportType: reportTypes) {
			reportType.transformReconciled(xml, transformationData);
		}
	}

	/**
	 * Pushes a finished suite's report to the configured auto-sync host and port. It checks the
	 * settings, reads the remote version, checks database compatibility and posts the report XML.
	 * On "SUCCESS" it then syncs images, artifacts and coverage data. Outcomes are printed to
	 * standard output rather than thrown.
	 */
	public static synchronized void autoSyncSuiteReport(final SuiteInfo suiteInfo, boolean isDone, String status) {
		boolean isAutoSyncDbEnabled = Configuration.isAutoSyncDBEnable();
		if(!isAutoSyncDbEnabled) {
			return;
		}
		String syncStatus = "";
		String suiteFileName = suiteInfo.suiteName();
		String ignorePattern = Configuration.getAutoSyncIgnoreTestPattern();
		// Suites whose name matches the ignore regex are skipped. String.matches needs the whole
		// name to match, so the pattern "smoke" skips only a suite named exactly "smoke".
		if (isDone && !suiteFileName.matches(ignorePattern)) {
			String suiteReportId = suiteInfo.suiteReportId();
			DBReports dbReports = new DBReports();
			String host = Configuration.getAutoSyncDBHost();
			String port = Configuration.getAutoSyncDBPort();
			String machineName = Configuration.getAutoSyncDBMachineName();
			boolean getSteps =	Configuration.isAutoSyncStepsEnabled();
			boolean syncImages = Configuration.isAutoSyncImagesEnabled();
			String imagesPerBatch = Configuration.getAutoSyncDBNumberOfImagesPerBatch();
			boolean syncArtifacts = Configuration.isAutoSyncArtifactsEnabled();
			String artifactsPerBatch = Configuration.getAutoSyncDBNumberOfArtifactsPerBatch();

			//check for property file
			//host and port
			if ("".equals(host) || "".equals(port)) {
				System.out.println("alert : please specify host and port in sync_db.property file.");
				return;
			}
			//machineName
			if ("".equals(machineName)) {
				System.out.println("alert : please specify your machineName in sync_db.property file.");
				return;
			}

			//check for db compatibility
			String URLforSahiVersion = "http://" + host + ":" + port + "/_s_/dyn/pro/DBReports_getVersion";
			String hostSahiVersion = null;
			String failureMessage = "You are not allowed to Sync logs. Please allow your ip at " + host + ":" + port + " machine's sahi report profile";
			try {	
				hostSahiVersion = new String(Utils.readURLThrowException(URLforSahiVersion, true));
			} catch (ForbiddenException  fe) {
				syncStatus = "FAILURE";
				System.out.println(failureMessage);
				System.out.println("Auto Sync Status:" + syncStatus);
				return;
			} catch (Exception e1) {
				syncStatus = "FAILURE";
				logger.warning(Utils.getStackTraceString(e1));
				System.out.println("Auto Sync Status:" + syncStatus);
				return;
			}
			// Incompatible versions stop the sync before any report XML is read.
			boolean isHostDBCompatible = DBReports.isDatabaseCompatible(hostSahiVersion);
			if (!isHostDBCompatible) {
				System.out.println("alert:The databases you are trying to sync are not compitable with each other.");
				return;
			}

			//get Report XML from db
			String result = dbReports.getXMLReportsFromDB(SQLUtils.sqlString(suiteReportId), getSteps, false, isHostDBCompatible);
			//if same ip and port than throw alert
			if ((Utils.isLocalhostIPAddress(host) || Utils.isLocalhost(host)) && port.equals(Configuration.getPort() + "")) {
				System.out.println("alert: Ip Address and Port number given in syncdb.autosync.host, syncdb.autosync.port in sync_db.property file is of the same machine and port. Please give different machine IP Address or Port name.");
			} else {
				// An empty XML result sends nothing and leaves syncStatus as "", which is what
				// gets printed.
				if (!"".equals(result)) {
					//send POST request to machine's address and AutoSync Property
					String URL = "http://" + host + ":" + port + "/_s_/dyn/pro/DBReports_addReportsToDB?machineName=" + machineName + "&syncImages=" + syncImages + "&imagesPerBatch=" + imagesPerBatch + "&syncScreenshot=" + syncImages + "&noOfImgs=" + imagesPerBatch + "&syncArtifacts=" + syncArtifacts + "&artifactsPerBatch=" + artifactsPerBatch + "&machinePort=" + Configuration.getPort();
					try {
						syncStatus = new String(Utils.readURLThrowException(URL, "POST", result));						
						// Follow-up syncs run only when the response body equals SUCCESS in any
						// case, and an exception in any of them turns the printed status into
						// FAILURE.
						if (syncStatus.equalsIgnoreCase("SUCCESS")) {
							if (syncImages) {
								dbReports.syncImages(host + ":" + port, SQLUtils.sqlString(suiteReportId), imagesPerBatch);
							}
							if (syncArtifacts) {
								dbReports.syncArtifacts(host + ":" + port, SQLUtils.sqlString(suiteReportId), artifactsPerBatch);
							}
							dbReports.syncJSCodeCoverageData(host + ":" + port, new String[] {suiteReportId});
						}
					} catch (Exception e) {
						logger.warning(Utils.getStackTraceString(e));
						syncStatus = "FAILURE";
					}
				}
			}
			System.out.println("Auto Sync Status:" + syncStatus);
		}

	}

	/**
	 * Sends the suite email. It loads mail settings from a properties string and builds the body
	 * by transforming the suite summary XML with the configured email template. It then fills the
	 * subject and placeholders, may attach a zip of reportType.logDir, and deletes that zip after
	 * sending. With a null reportType nothing is attached.
	 */
	private synchronized static void triggerEmail(String suiteReportId, String status, String emailProperties, ReportType reportType, boolean isSendAttachment) throws IOException, ClassNotFoundException, SQLException, FileNotFoundException, AddressException, MessagingException, Exception {
		DBReports dbReports = new DBReports();
		Properties emailProp = new Properties();
		emailProp.load(new StringReader(emailProperties));
		String encryptedPassword = emailProp.getProperty("mail.encrypted.password");
		// An encrypted password, if present, is decrypted with the configured salt and stored as
		// mail.password before the Mailer is created.
		if (!Utils.isBlankOrNull(encryptedPassword)) {
			String password = Utils.decrypt(encryptedPassword, Configuration.getSaltForPasswordEncryption());
			emailProp.setProperty("mail.password", password);
		}
		
		Mailer mailer = new Mailer(emailProp);
		// This summary XML feeds both the subject fields and the template transformation of the
		// body.
		String xml = ReportHelper.buildSuiteSummaryPageXMLNew(suiteReportId, true);
		Document document = null;
		DocumentBuilder documentBuilder = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The parser is set to reject any DOCTYPE declaration in the XML.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			documentBuilder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			document = documentBuilder.parse(is);
		} catch(Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		Element root = document.getDocumentElement();
		// A null status, as passed by callTriggerEmailThread(suiteReportId, machineName), is taken
		// from the summary's SUITESTATUS.
		if(status == null) status = getTextValue(root, "SUITESTATUS");
		String suiteName = getTextValue(root, "SUITENAME");
		String browserType = getTextValue(root, "BROWSERTYPE");
		String emailTemplateFilePath = Configuration.getEmailTemplateFilePath();
		String body = dbReports.getTransformedResponseAsString(xml, emailTemplateFilePath, false, null, null);
		String customDate = XSLUtils.humanTime(getTextValue(root, "STARTTIME"));
		// Default subject: status FAILURE, browser b, start time t and suite s give "FAILURE [b]
		// [t] - s".
		String subject = status + " [" + browserType + "] [" + customDate + "] - " + suiteName;
		String template = new String(Utils.readFile(emailTemplateFilePath));
		// Index 1 is the template's second line; that line is the one checked for a subject.
		String templateFirstLine =  template.split("\n")[1];
		boolean isSubjectProvidedInTemplate = false;
		String[] firstLineArr = templateFirstLine.split(":");
		// The line counts as a subject line when the text before its first colon contains SUBJECT
		// in any case.
		if(firstLineArr[0].toUpperCase().indexOf("SUBJECT") != -1){
			isSubjectProvidedInTemplate = true;
		}
		
		if(isSubjectProvidedInTemplate){
			// A subject from the template wins: placeholders are filled from the suite row,
			// comment markers are removed, and everything after the first colon is kept. For
			// example, "<!--Subject: Run done-->" becomes " Run done", leading space included.
			String subjectLine = modifySubject(templateFirstLine, suiteReportId, status);
			subjectLine = subjectLine.replaceAll("<!--", "").replaceAll("-->", "");
			subject = subjectLine.substring(subjectLine.indexOf(":") + 1);
		}
		
		// Fills HOST, PORT, IMAGESDIR, FAILEDSCRIPT and VERSION into the already transformed body.
		body = setPropertiesInEmailXSL(body, suiteReportId);
		mailer.setBody(body);
		String zipFile="";
		if (reportType != null && isSendAttachment) {
			// sending zipped offline report
			ZipUtils zu = new ZipUtils();
			// The zip is written inside logDir and named after the suite.
			zipFile = Utils.concatPaths(reportType.logDir, suiteName + ".zip");
			zu.zip(reportType.logDir, ".*([.]zip)$", zipFile);
			File zipFileObj = new File(zipFile);
			// The zip is attached only if attachments are on and the limit is 0 (no limit) or not
			// exceeded. For example, a limit of 1000 with a 1200-byte zip sends the mail without
			// it.
			if (Configuration.isSendAttachment() && 
					(Configuration.sendAttachmentAllowedSize() == 0 || zipFileObj.length() <= Configuration.sendAttachmentAllowedSize())) {
				mailer.addAttachment(suiteName + ".zip", zipFile);
			}			
		}
		mailer.setSubject(subject, !isSubjectProvidedInTemplate);
		mailer.send();
		// The zip is deleted after sending, even when it was too large to attach.
		if(!zipFile.equals("")) {
			Utils.deleteFile(zipFile);
		}
		
	}
	
	/**
	 * Fills the template's subject line from the suite's SUITEREPORTS row. Every column becomes a
	 * property named after its element, and each "key=value" line of SUITEINFO becomes
	 * SUITEINFO_KEY. Returns null when the row XML cannot be parsed.
	 */
	private static String modifySubject(String subject, String suiteReportId, String status) throws Exception {
		String suiteSummary = "";
		suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), "ROOT");
		Document document = null;
		DocumentBuilder documentBuilder = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			documentBuilder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(suiteSummary.getBytes("UTF-8"));
			document = documentBuilder.parse(is);
		}catch(Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return null;
		}
		HashMap<String, String>suiteSummaryMap = new HashMap<String, String>();
		Element root = document.getDocumentElement();
		NodeList nodeList = root.getChildNodes();
		int nodeListLength = nodeList.getLength();
		for(int i = 0; i < nodeListLength; i++) {
			// Each child of ROOT is cast to Element, so the fragment must hold only element
			// children, one per column.
			Element el = (Element) nodeList.item(i);
			String nodeName = el.getTagName();
			String nodeVal = el.getTextContent();
			// A missing column text or the literal text "null" becomes "", so its placeholder
			// renders blank.
			if(nodeVal == null || nodeVal.equalsIgnoreCase("null")) {
				nodeVal = "";
			}
			suiteSummaryMap.put(nodeName, nodeVal.trim());
		}
		
		String suiteInfo = getTextValue(root, "SUITEINFO");
		String[] suiteInfoArray = suiteInfo.split("\n");
		for(int i = 0; i < suiteInfoArray.length; i++){
			// Only the text between the first and second '=' is kept as the value: "url=a=b"
			// yields SUITEINFO_URL = "a". Lines without '=' are ignored, and keys are trimmed and
			// uppercased.
			String[] keyAndValue = suiteInfoArray[i].split("=");
			if(keyAndValue.length >= 2){
				suiteSummaryMap.put("SUITEINFO_" + keyAndValue[0].trim().toUpperCase() , keyAndValue[1]);
			}
		}
		
		if(status == null) {
			status = getTextValue(root, "SUITESTATUS");	
		}
		return setEmailTemplatePropertiesToSuiteInfo(suiteReportId, status, subject, suiteSummaryMap);
	}
	
	
	private static String getTextValue(Element ele, String tagName) {
		return XMLUtils.getTextValue(ele, tagName);
	}
	
	/**
	 * IMAGESDIR is URL-encoded as UTF-8, so a space, for example, becomes '+'.
	 */
	private static String setPropertiesInEmailXSL(String template, String suiteReportId){
		Properties p = new Properties();
		p.setProperty("HOST", Configuration.getCentralDBNetworkHost());
		p.setProperty("PORT", Configuration.getCentralDBNetworkPort());
		p.setProperty("IMAGESDIR", URLEncoder.encode(Configuration.getImagesDir(), StandardCharsets.UTF_8));
		p.setProperty("FAILEDSCRIPT", getFailedScripts(suiteReportId));
		p.setProperty("VERSION", Configuration.getVersion());
		return Utils.substitute(template, p);
	}
	
	/**
	 * Returns the relative paths of the suite's FAILURE scripts as one comma-separated string, or
	 * "" when there are none. Database errors are logged and yield an empty list.
	 */
	private static String getFailedScripts(String suiteReportId) {
		// Wrapping the fragment gives the parser a single root whether zero, one or several rows
		// come back.
		String failedScripts = "<failedScripts>";
		try{
			 failedScripts += reportDB.selectAsXMLFragment("select SCRIPTRELPATH from SCRIPTREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId) + " AND SCRIPTSTATUS='FAILURE'", null);
		} catch (ClassNotFoundException e1) {
			logger.warning(Utils.getStackTraceString(e1));
		} catch (SQLException e1) {
			logger.warning(Utils.getStackTraceString(e1));
		}
		failedScripts += "</failedScripts>";
		Document document = null;
		DocumentBuilder documentBuilder = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			documentBuilder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(failedScripts.getBytes("UTF-8"));
			document = documentBuilder.parse(is);
		} catch(Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		Element failedSRoot = document.getDocumentElement();
		NodeList failedSNodeList = failedSRoot.getChildNodes();
		int failedSLength = failedSNodeList.getLength();
		String failedScriptStr = "";
		for(int i = 0; i < failedSLength; i++) {
			Element el = (Element) failedSNodeList.item(i);
			String nodeVal = el.getTextContent();
			if(nodeVal == null || nodeVal.equalsIgnoreCase("null")) {
				nodeVal = "";
			}
			failedScriptStr += nodeVal + ", "; 
		}
		// Drops the trailing separator: "a, b, " becomes "a, b".
		if(failedScriptStr.indexOf(',') != -1){
			failedScriptStr = failedScriptStr.substring(0, failedScriptStr.lastIndexOf(','));
		}
		return failedScriptStr;
	}

	/**
	 * Turns the suite row map into template properties and adds formatted values. These are
	 * HTMLSTATUS (red for FAILURE, green otherwise), times cut at the first '.', "0" for blank
	 * counts, pass percentages, and LOGURL pointing to the suite report.
	 */
	private static String setEmailTemplatePropertiesToSuiteInfo(String suiteReportId, String status, String template, HashMap<String, String>suiteSummaryMap) {
		Properties p = new Properties();
		for(String key : suiteSummaryMap.keySet()) {
			p.setProperty(key, suiteSummaryMap.get(key));
		}
		p.setProperty("VERSION", Configuration.getVersion());

		if("FAILURE".equals(status)){
			String statusFailure = "<span style='color:red'>FAILURE</span>";
			p.setProperty("HTMLSTATUS", statusFailure);
		}else{
			String statusSuccess = "<span style='color:green'>"+ status +"</span>";
			p.setProperty("HTMLSTATUS", statusSuccess);
		}
		p.setProperty("STATUS", status);
		int i = 0;
		String startTime = suiteSummaryMap.get("STARTTIME");
		// Drops everything from the first '.', so "10:15:30.250" becomes "10:15:30".
		if((i = startTime.indexOf(".")) != -1){
			startTime = startTime.substring(0,i);	
		}
		p.setProperty("STARTTIME", startTime);
		
		String endTime = suiteSummaryMap.get("ENDTIME");
		if((i = endTime.indexOf(".")) != -1){
			endTime = endTime.substring(0,i);
		}
		p.setProperty("ENDTIME", endTime);
		
		String timeTaken = suiteSummaryMap.get("TIMETAKEN");
		try {
			// A duration that fails to format leaves TIMETAKEN blank instead of failing the mail.
			p.setProperty("TIMETAKEN", XSLUtils.prettyTimeMoreThan24Hours(timeTaken));	
		} catch(Exception e) {
			p.setProperty("TIMETAKEN", "");
		}
		// Blank counts become "0" so that the percentages below can parse them.
		String totalScripts = suiteSummaryMap.get("TOTALCOUNT").equals("") ? "0" : suiteSummaryMap.get("TOTALCOUNT");
		p.setProperty("TOTALCOUNT", totalScripts);
		
		String scriptsPassed = suiteSummaryMap.get("PASSEDCOUNT").equals("") ? "0" : suiteSummaryMap.get("PASSEDCOUNT");
		p.setProperty("PASSEDCOUNT", scriptsPassed);
		
		String scriptsFailed = suiteSummaryMap.get("FAILEDCOUNT").equals("") ? "0" : suiteSummaryMap.get("FAILEDCOUNT");
		p.setProperty("FAILEDCOUNT", scriptsFailed);
		
		String tcCount = suiteSummaryMap.get("TCCOUNT").equals("") ? "0" : suiteSummaryMap.get("TCCOUNT");
		p.setProperty("TCCOUNT", tcCount);
		
		String tcPass = suiteSummaryMap.get("TCPASSED").equals("") ? "0" : suiteSummaryMap.get("TCPASSED");
		p.setProperty("TCPASSED", tcPass);
		
		String tcFail = suiteSummaryMap.get("TCFAILED").equals("") ? "0" : suiteSummaryMap.get("TCFAILED");
		p.setProperty("TCFAILED", tcFail);

		try {
			// A zero total gives 0.0 instead of a division by zero; otherwise 2 of 3 passed, for
			// example, gives 66.666..., which the next line rounds to 66.67.
			double scriptPassedPercentage = Double.parseDouble(totalScripts) == 0 ? 0.0 : (Double.parseDouble(scriptsPassed) / Double.parseDouble(totalScripts)) * 100;
			// Two-decimal rounding: multiply by 100, apply Math.round, divide by 100.
			scriptPassedPercentage = Math.round(scriptPassedPercentage * 100.0) / 100.0;
			p.setProperty("SCRIPTPERCENTAGE", String.valueOf(scriptPassedPercentage));
			
			double testcasePassedPercentage = Double.parseDouble(tcCount) == 0 ? 0.0 : (Double.parseDouble(tcPass) / Double.parseDouble(tcCount)) * 100;
			testcasePassedPercentage = Math.round(testcasePassedPercentage * 100.0) / 100.0;
			p.setProperty("TESTCASEPERCENTAGE", String.valueOf(testcasePassedPercentage));
		} catch(Exception e) {
			// A non-numeric count sets both percentages to 0.0.
			p.setProperty("SCRIPTPERCENTAGE", "0.0");
			p.setProperty("TESTCASEPERCENTAGE", "0.0");
		}
		
		
		p.setProperty("HOST", Configuration.getCentralDBNetworkHost());
		p.setProperty("PORT", Configuration.getCentralDBNetworkPort());
		// The link uses the central DB network host and port, not this server's own address.
		String url = "http://" + Configuration.getCentralDBNetworkHost() + ":" + Configuration.getCentralDBNetworkPort() + "/_s_/dyn/pro/DBReports_suiteReport?id=" + suiteReportId + "&o=list";
		p.setProperty("LOGURL", url);
		return Utils.substitute(template, p);
	}

	/**
	 * Single-suite shortcut: the id doubles as the list of all ids, with no script filter.
	 */
	public static String buildSuiteSummaryPageXML(String suiteReportId) throws Exception {
		return buildSuiteSummaryPageXML(suiteReportId, suiteReportId, null);
	}

	/**
	 * Older XML layout with a single <suite> root. It holds a <suiteSummary> with nodes for each
	 * id in allIds, then script summaries with screenshot info for all those ids, then test cases
	 * of suiteReportId only. A non-blank scriptReportIds limits both the scripts and the test
	 * cases.
	 */
	public static String buildSuiteSummaryPageXML(String suiteReportId, String allIds, String scriptReportIds) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("<suite>");
		//Suites
		String[] ids = allIds.split(",");
		for (String id : ids) {
			sb.append("<suiteSummary>");
			String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(id), null);
			sb.append(suiteSummary);
			//nodes
			sb.append("<nodes>");
			String nodeSummaries = reportDB.selectAsXMLFragment("select * from NODEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(id), "node");
			sb.append(nodeSummaries);
			sb.append("</nodes>");
			sb.append("</suiteSummary>");
		}

		sb.append("<scriptSummaries>");
		String scriptReportIdsClause = "";
		if (!Utils.isBlankOrNull(scriptReportIds)) {
			// This unqualified SCRIPTREPORTID clause is reused in the TESTCASEREPORTS query below,
			// so test cases are filtered by the same ids.
			scriptReportIdsClause = " and SCRIPTREPORTID in (" + SQLUtils.sqlStrings(scriptReportIds) + ")";
		}
		String scriptSummaries = reportDB.selectAsXMLFragment("select * from SCRIPTREPORTS where SUITEREPORTID in (" + SQLUtils.sqlStrings(allIds) + ")" + scriptReportIdsClause + " order by scriptName, suiteReportId asc", "summary");
		scriptSummaries = addScreenshotArtifactAndOutput(allIds, scriptSummaries);
		sb.append(scriptSummaries);
		sb.append("</scriptSummaries>");

		sb.append("<testCaseSummaries>");
		String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId) + scriptReportIdsClause, "testCaseSummary");
		sb.append(testCases);
		sb.append("</testCaseSummaries>");
		sb.append("</suite>");

		return sb.toString();
	}

	/**
	 * Current XML layout: a <suites> root with one <suite> per comma-separated id. Each holds the
	 * summary and nodes, its script summaries, nested sub-suite <suite> elements, and its test
	 * cases. Configuration.isReportOptimizedViewEnabled() trims this: no join to SUITEREPORTS, no
	 * screenshot merge and no test case section.
	 */
	public static String buildSuiteSummaryPageXMLNew(String suiteReportIds, String scriptReportIds, String subSuiteIds) throws Exception {
		StringBuilder sb = new StringBuilder();
		String[] suiteReportIdArr = suiteReportIds.split(",");
		sb.append("<suites>");
		for(int i = 0; i < suiteReportIdArr.length; i++) {
			String suiteReportId = suiteReportIdArr[i];
			sb.append("<suite>");
			sb.append("<suiteSummary>");
			String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), null);
			sb.append(suiteSummary);
			sb.append("<nodes>");
			String nodeSummaries = reportDB.selectAsXMLFragment("select * from NODEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), "node");
			sb.append(nodeSummaries);
			sb.append("</nodes>");
			sb.append("</suiteSummary>");

			//Checking of whether the reports are from old database
			boolean isFromOldDB = isFromOldDB(suiteReportId);
			String scriptSummaries;

			String scriptReportIdsClause = "";

			if(!Utils.isBlankOrNull(scriptReportIds)) {
				scriptReportIdsClause = " and SCRIPTREPORTS.SCRIPTREPORTID in (" + SQLUtils.sqlStrings(scriptReportIds) + ")";
			}

			//Generating the complete report for the old database
			if(isFromOldDB) {
				scriptSummaries = reportDB.selectAsXMLFragment("select * from SCRIPTREPORTS where SUITEREPORTID in (" + SQLUtils.sqlString(suiteReportId) + ")" + scriptReportIdsClause + " order by STARTTIME, SCRIPTNAME, SUITEREPORTID asc", "summary");
			} else {
				if (Configuration.isReportOptimizedViewEnabled()) {
					// The optimized view selects by SUITEID without the join and without a fixed
					// order.
					scriptSummaries = reportDB.selectAsXMLFragment(
							"select * from SCRIPTREPORTS where SCRIPTREPORTS.SUITEID in (" + SQLUtils.sqlString(suiteReportId) + ")" + scriptReportIdsClause,
							"summary");
				} else {
					String nullOrder = "";
					// The join adds the owning suite's name and SUITEINFO to every script row.
					String summarySql = "select SCRIPTREPORTS.*, SUITEREPORTS.SUITENAME, SUITEREPORTS.SUITEINFO from SCRIPTREPORTS LEFT JOIN SUITEREPORTS on SCRIPTREPORTS.SUITEID=SUITEREPORTS.SUITEREPORTID where SCRIPTREPORTS.SUITEID in (" + SQLUtils.sqlString(suiteReportId) + ")" + scriptReportIdsClause + " order by SCRIPTREPORTS.STARTTIME";
					/*
					 * Oracle and PostgreSQL need NULLS FIRST to list
					 * scripts without a start time first
					 */
					if (Configuration.isOracle() || Configuration.isPostgresql()) {
						nullOrder = " NULLS FIRST";
					}
					// Rows with equal start times are further ordered by script name and then by
					// suite report id.
					summarySql += nullOrder + ", SCRIPTREPORTS.scriptName, SCRIPTREPORTS.suiteReportId asc";
					scriptSummaries = reportDB.selectAsXMLFragment(summarySql, "summary");
				}
			}

			sb.append("<scriptSummaries>");

			if (!Configuration.isReportOptimizedViewEnabled()) {
				// Screenshot and message type details are merged into the script summary fragment
				// through StepReportInfo.
				scriptSummaries = addScreenshotArtifactAndOutput(suiteReportId, scriptSummaries);
			}

			sb.append(scriptSummaries);
			sb.append("</scriptSummaries>");

			//If the data is from old database we dont add sub suites
			if (!isFromOldDB) {
				// Sub-suites nest inside this <suite> element, before its test cases.
				recursivelyAddSuiteInfo(suiteReportId, scriptReportIds, subSuiteIds, sb);
			}

			if (!Configuration.isReportOptimizedViewEnabled()) {
				//Scenarios Section under suites tag
				sb.append("<testCaseSummaries>");
				// Test cases are not filtered by scriptReportIds here, unlike the script summaries
				// above.
				String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), "testCaseSummary");
				sb.append(testCases);
				sb.append("</testCaseSummaries>");
			}
			sb.append("</suite>");
		}
		sb.append("</suites>");

		return sb.toString();
	}

	/**
	 * Depth-first: for each child suite whose PARENTSUITEID is suiteReportId, appends a <suite>
	 * with its summary and script summaries, then recurses before closing it, so the XML nests
	 * like the suite tree. subSuiteIds is tested with String.contains on the raw string, and null
	 * means all. A skipped child also hides its descendants.
	 */
	private static void recursivelyAddSuiteInfo(String suiteReportId, String scriptReportIds, String subSuiteIds, StringBuilder sb) throws Exception {
		ArrayList<LinkedHashMap<String, String>> subSuitesInfo = reportDB.selectAsMapList("select * from SUITEREPORTS where PARENTSUITEID=" +  SQLUtils.sqlString(suiteReportId));

		for(LinkedHashMap<String, String> rows : subSuitesInfo) {
			// formatColumnName gives the key under which this database's map rows hold
			// SUITEREPORTID.
			if(subSuiteIds == null || subSuiteIds.contains(rows.get(reportDB.formatColumnName("SUITEREPORTID")))) {
				sb.append("<suite>");
				sb.append("<suiteSummary>");
				String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(rows.get(reportDB.formatColumnName("SUITEREPORTID"))), null);
				sb.append(suiteSummary);
				sb.append("</suiteSummary>");

				sb.append("<scriptSummaries>");
				String scriptReportIdsClause = "";
				if(!Utils.isBlankOrNull(scriptReportIds)) {
					scriptReportIdsClause = " and SCRIPTREPORTS.SCRIPTREPORTID in (" + SQLUtils.sqlStrings(scriptReportIds) + ")";
				}
				String scriptSummaries =reportDB.selectAsXMLFragment("select SCRIPTREPORTS.*, SUITEREPORTS.SUITENAME, SUITEREPORTS.SUITEINFO from SCRIPTREPORTS LEFT JOIN SUITEREPORTS on SCRIPTREPORTS.SUITEID=SUITEREPORTS.SUITEREPORTID where SCRIPTREPORTS.SUITEID in (" + SQLUtils.sqlString(rows.get(reportDB.formatColumnName("SUITEREPORTID"))) + ")" + scriptReportIdsClause + " order by SCRIPTREPORTS.STARTTIME, SCRIPTREPORTS.scriptName, SCRIPTREPORTS.suiteReportId asc", "summary");
				sb.append(scriptSummaries);
				sb.append("</scriptSummaries>");

				recursivelyAddSuiteInfo(rows.get(reportDB.formatColumnName("SUITEREPORTID")), scriptReportIds, subSuiteIds, sb);
				sb.append("</suite>");
			}
		}
	}


	/**
	 * selectAs1DList returns the column name first, so a size of 1 means no script row of this
	 * suite has a SUITEID, and that case counts as the old layout.
	 */
	private static boolean isFromOldDB(String suiteReportId) throws Exception {
		ArrayList<String> listSuiteIds = reportDB.selectAs1DList("select SUITEID FROM SCRIPTREPORTS WHERE SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId) + " and SUITEID IS NOT NULL");

		if(listSuiteIds.size() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Loads every step with a screenshot for the suites in allIds, with its message type, and lets
	 * StepReportInfo merge them into the script summaries XML.
	 */
	protected static String addScreenshotArtifactAndOutput(String allIds, String scriptSummaries) throws Exception {
		Configuration.getDBType().equals("postgresql");
		String sql = "select SCRIPTREPORTS.SCRIPTREPORTID \"SCRIPTREPORTID\",STEPREPORTS.SCREENSHOT \"SCREENSHOT\", STEPREPORTS.MESSAGETYPE \"MESSAGETYPE\" from SCRIPTREPORTS LEFT JOIN STEPREPORTS ON SCRIPTREPORTS.SCRIPTREPORTID=STEPREPORTS.SCRIPTREPORTID where SCRIPTREPORTS.SUITEREPORTID in (" + SQLUtils.sqlStrings(allIds) + ") and STEPREPORTS.SCREENSHOT is not null AND STEPREPORTS.SCREENSHOT != '' order by SCRIPTREPORTS.scriptName, SCRIPTREPORTS.suiteReportId asc";
		ArrayList<LinkedHashMap<String, String>> info = reportDB.selectAsMapList(sql);
		StepReportInfo stepReportInfo = new StepReportInfo(info); 
		return stepReportInfo.getProcessedInfo(scriptSummaries);
	}

	/**
	 * Screenshot names for the whole suite, with no script filter.
	 */
	private static List<String> getSuiteImages(String suiteReportId, String dbColumn) {
		return getSuiteImages(suiteReportId, dbColumn, null);
	}

	/**
	 * Returns the non-empty values of STEPREPORTS column dbColumn for the suite's steps,
	 * optionally limited to scriptReportIds. dbColumn is placed into the SQL text as is. On any
	 * error it logs and returns an empty list.
	 */
	private static List<String> getSuiteImages(String suiteReportId, String dbColumn, String scriptReportIds) {
		List<String> images = new ArrayList<String> ();
		try {
			String scriptReportIdsClause = "";
			if(!Utils.isBlankOrNull(scriptReportIds)) {
				String inClause = getScriptReportIdInClause(suiteReportId, scriptReportIds);
				scriptReportIdsClause = " and st.SCRIPTREPORTID in (" + inClause + ")";
			}
			String sqlPart1 = "select st." + dbColumn + " from STEPREPORTS st, SCRIPTREPORTS sc where st.SCRIPTREPORTID = sc.SCRIPTREPORTID" + scriptReportIdsClause + " and sc.SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId) + " and st." + dbColumn;
			String sqlPart2;
			// The isOracle branch compares against the string 'null' rather than the empty string.
			if (Configuration.isOracle()) {
				sqlPart2 = " != 'null'";
			} else {
				sqlPart2 = " != ''";
			}
			String sql = sqlPart1 + sqlPart2;
			ArrayList<String> imageNames = reportDB.selectAs1DList(sql);
			// Drops the column-name header that selectAs1DList returns first.
			imageNames.remove(0); // remove columnName
			return imageNames;
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));

		}
		return images;
	}

	/**
	 * Chooses how the script filter is written in SQL. When the number of ids equals the suite's
	 * script count, for example 3 ids for a suite with 3 scripts, a subquery over the suite
	 * replaces the literal list. Otherwise the quoted id list is used, which presumes the ids
	 * belong to the suite.
	 */
	private static String getScriptReportIdInClause(String suiteReportId, String scriptReportIds) {
		String sql = "SELECT COUNT(*) FROM SCRIPTREPORTS WHERE SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId);
		String result = reportDB.selectSingleValue(sql);
		if (!Utils.isBlankOrNull(result)) {
			String[] scriptReportIdData = scriptReportIds.split(",");
			int count = Integer.parseInt(result);
			if (count == scriptReportIdData.length) {
				return "SELECT SCRIPTREPORTID FROM SCRIPTREPORTS WHERE SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId);
			}
		}
		return SQLUtils.sqlStrings(scriptReportIds);
	}

	/**
	 * Buffers each existing screenshot as a "(String)" path marker under imagesDir. A stored name
	 * may list several files separated by commas, and files missing from the images directory are
	 * skipped. The target directory is created on disk immediately.
	 */
	private static void copyImages(String imagesDir, List<String> images, ConcurrentHashMap<String, byte[]> transformationData) {
		Utils.createDirectory(imagesDir);
		for (String imageName: images) {
			String[] multipleImages = imageName.split(",");
			for (int i = 0; i < multipleImages.length; i++) {
				String src = Utils.concatPaths(Configuration.getImagesDir(), multipleImages[i]); 
				File image = new File(src);
				if (image.exists()) {
					String dest = Utils.makePathOSIndependent(Utils.concatPaths(imagesDir, multipleImages[i]));
					transformationData.put(dest, ("(String)" + src).getBytes(StandardCharsets.UTF_8));
				}
			}
		}
	}

	/**
	 * Inserts the SCRIPTREPORTS row for a starting script. The script title is preferred over its
	 * name, and an empty script suite id falls back to the suite report id.
	 */
	public static void addScriptReportToDB(final ScriptInfo scriptInfo, final SuiteInfo suiteInfo, long startTime) {
		String scriptName = Utils.isBlankOrNull(scriptInfo.getScriptTitle()) ? scriptInfo.getScriptName() : scriptInfo.getScriptTitle();
		String sql = "insert into SCRIPTREPORTS (SCRIPTREPORTID, SCRIPTNAME, SUITENAME, SUITEREPORTID, NODEHOST, NODEPORT, LOADCOUNT, SCRIPTRELPATH, STARTURL, LAUNCHERID, STARTTIME, SCRIPTARGS, SUITEID) ";
		sql += "values (" +
				SQLUtils.sqlString(scriptInfo.getScriptReportId()) + ", " +
				SQLUtils.sqlString(scriptName) + ", " +
				SQLUtils.sqlString(suiteInfo.suiteName()) + ", " +
				SQLUtils.sqlString(suiteInfo.suiteReportId()) + ", " +
				SQLUtils.sqlString(scriptInfo.nodeHost()) + ", " +
				SQLUtils.sqlString(scriptInfo.nodePort()) + ", " +
				SQLUtils.sqlNumber(scriptInfo.load()) + ", " +
				SQLUtils.sqlString(scriptInfo.getScriptPathRel2Suite()) + ", " +
				SQLUtils.sqlString(scriptInfo.getStartURL()) + ", " +
				SQLUtils.sqlString(scriptInfo.getLauncherId()) + ", " +
				SQLUtils.sqlStringFormat(new Date(startTime), Configuration.isOracle()) + ", " +
				SQLUtils.sqlString(ScriptInfo.scriptArgsToJS(scriptInfo.getScriptArgs())) + ", " +
				SQLUtils.sqlString(scriptInfo.getSuiteId().length() == 0 ? suiteInfo.suiteReportId() : scriptInfo.getSuiteId()) +
				")";
		reportDB.executeAndLogSQL(sql, scriptInfo);
	}

	/**
	 * The same insert without STARTTIME but with an initial SCRIPTSTATUS taken from status.
	 */
	public static void addScriptReportToDBWithStatus(final ScriptInfo scriptInfo, final SuiteInfo suiteInfo, long startTime, Status status) {
		String scriptName = Utils.isBlankOrNull(scriptInfo.getScriptTitle()) ? scriptInfo.getScriptName() : scriptInfo.getScriptTitle();
		String sql = "insert into SCRIPTREPORTS (SCRIPTREPORTID, SCRIPTNAME, SUITENAME, SUITEREPORTID, NODEHOST, NODEPORT, SCRIPTSTATUS, LOADCOUNT, SCRIPTRELPATH, STARTURL, LAUNCHERID, SCRIPTARGS, SUITEID) ";
		sql += "values (" +
				SQLUtils.sqlString(scriptInfo.getScriptReportId()) + ", " +
				SQLUtils.sqlString(scriptName) + ", " +
				SQLUtils.sqlString(suiteInfo.suiteName()) + ", " +
				SQLUtils.sqlString(suiteInfo.suiteReportId()) + ", " +
				SQLUtils.sqlString(scriptInfo.nodeHost()) + ", " +
				SQLUtils.sqlString(scriptInfo.nodePort()) + ", " +
				SQLUtils.sqlString(status.toString()) + ", " +
				SQLUtils.sqlNumber(scriptInfo.load()) + ", " +
				SQLUtils.sqlString(scriptInfo.getScriptPathRel2Suite()) + ", " +
				SQLUtils.sqlString(scriptInfo.getStartURL()) + ", " +
				SQLUtils.sqlString(scriptInfo.getLauncherId()) + ", " +
				SQLUtils.sqlString(ScriptInfo.scriptArgsToJS(scriptInfo.getScriptArgs())) + ", " +
				SQLUtils.sqlString(scriptInfo.getSuiteId().length() == 0 ? suiteInfo.suiteReportId() : scriptInfo.getSuiteId()) +
				")";
		reportDB.executeAndLogSQL(sql, scriptInfo);
	}

	/**
	 * Stores fileName as the screenshot of one step of the script; type and subtype, when given,
	 * limit the update to rows with that message type. stepId is placed into the SQL unquoted, so
	 * it must be numeric text.
	 */
	public static void setScreenShotForStep(String stepId, String fileName, String type, ScriptInfo scriptInfo, String subtype) {
		String sql = "update STEPREPORTS set SCREENSHOT=" + SQLUtils.sqlString(fileName) +
				" where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptInfo.getScriptReportId()) + " and STEPID=" + stepId;
		if (type != null && subtype != null) {
			// With a subtype, both values are uppercased for the isOracle or isPostgresql
			// databases, while the type-only branch below uppercases only for isOracle.
			if (Configuration.isOracle() || Configuration.isPostgresql()) 
				sql += " and MESSAGETYPE=" + SQLUtils.sqlString(type.toUpperCase()) + " and MESSAGESUBTYPE=" + SQLUtils.sqlString(subtype.toUpperCase());
			else 
				sql += " and MESSAGETYPE=" + SQLUtils.sqlString(type) + " and MESSAGESUBTYPE=" + SQLUtils.sqlString(subtype);
		} else if (type != null) {
			if (Configuration.isOracle()) sql += " and MESSAGETYPE=" + SQLUtils.sqlString(type.toUpperCase());
			else  sql += " and MESSAGETYPE=" + SQLUtils.sqlString(type);
		}
		reportDB.executeAndLogSQL(sql, scriptInfo);
	}

	/**
	 * Overload without a subtype.
	 */
	public static void setScreenShotForStep(String stepId, String fileName, String type, ScriptInfo scriptInfo) {
		setScreenShotForStep(stepId, fileName, type, scriptInfo, null);
	}

	/**
	 * Mails the recipients listed for machineName in the sync trigger file on a new thread, and
	 * sends nothing when none are listed. Defaults are attached rather than copied, but
	 * propertyNames() in TriggerEmailThread still lists them, so they reach the mail settings.
	 * Status is null, so triggerEmail reads it from the suite row.
	 */
	public static void callTriggerEmailThread(String suiteReportId, String machineName) {
		// send mail to the recipients configured for the machine
		Properties emailProp = new Properties(Configuration.getDefaultEmailProperty());
		String emailTriggerFile = Configuration.getSyncEmailTriggerFile();
		String emailFileStr = Utils.readFileAsString(emailTriggerFile);
		String mailTo = Utils.getMailTo(emailFileStr, machineName);
		if ("".equals(mailTo)) return;
		emailProp.setProperty("mail.to", mailTo);
		(new Thread(new TriggerEmailThread(suiteReportId, null, emailProp))).start();
	}

	/**
	 * Fires a mail for the given status on a new thread; no report type is passed, so there is no
	 * attachment.
	 */
	public static void callTriggerEmailThread(String suiteReportId, String status, Properties emailProp) {
		(new Thread(new TriggerEmailThread(suiteReportId, status, emailProp))).start();
	}

	/**
	 * Returns the raw selectAs1DList result, the column header then the count of scripts with no
	 * status yet, or an empty list on error.
	 */
	public static ArrayList<String> getRunningScriptsCount(String suiteId) {
		String sql = "SELECT COUNT(*) FROM SCRIPTREPORTS WHERE SUITEREPORTID = " + SQLUtils.sqlString(suiteId) + " AND SCRIPTSTATUS IS NULL";
		try {
			return reportDB.selectAs1DList(sql);
		} catch (Exception e) {
			return new ArrayList<String> ();
		}
	}

	/**
	 * Collects CUSTOM1 step messages whose step id lies between start and end inclusive (SQL
	 * BETWEEN) as a JSON array; returns "" if the query fails.
	 */
	public static String getJSErrors(int start, int end, String scriptreportId) {
		String sql = "select STEPMESSAGE from STEPREPORTS where STEPId between " + start + " and " + end + " and SCRIPTREPORTID = " + SQLUtils.sqlString(scriptreportId) + " and MESSAGETYPE='CUSTOM1'";
		String result = "";
		try {
			List<String> resultList = reportDB.selectAs1DList(sql);
			// Removes the column-name header.
			resultList.remove(0);
			System.out.println();
			result = Utils.toJSON(resultList);
		} catch(Exception e) {
			System.out.println("Could not gather JS errors");
		}
		return result;
	}
	
	/**
	 * Writes buffered files into a temporary log directory ahead of PDF printing. Images are
	 * copied from their source paths, .html and .pdf entries are left for the printer, and every
	 * other entry is written as is.
	 */
	public static void writeTransformationDataToTempLogDir(String logDir, ConcurrentHashMap<String, byte[]> transformationData) {
		for(String filePath: transformationData.keySet()) {
			// Keys containing "/images/" are taken to hold "(String)" path markers as stored by
			// copyImages, and every occurrence of the marker is stripped.
			if (filePath.contains("/images/")) {
				String imageFilePath = new String(transformationData.get(filePath));
				imageFilePath = imageFilePath.replace("(String)", "");
				try {
					FileUtils.copyFile(imageFilePath, filePath);
				} catch (IOException e) {
					logger.warning("Unable to copy image for reports: " + imageFilePath + "\n" + e.getMessage());
					logger.warning(Utils.getStackTraceString(e));
				}
			// the printed PDFs of earlier runs, keyed relative to the zip folder, stay in the map
			} else if (!filePath.endsWith(".html") && !filePath.endsWith(".pdf")) {
				byte[] fileContentBytes = transformationData.get(filePath);
				Utils.writeFile(fileContentBytes, filePath, true);
			}
		}
	}
	
	/**
	 * Deletes each file under the directory whose name does not end in .pdf, recursing into
	 * subdirectories; the directories themselves are kept.
	 */
	private static void	removeNonPdfsFromLogDirRecursive(File fLogDir) {
		if (!fLogDir.exists())
			return;
		File[] files = fLogDir.listFiles();
		if (files != null) { 
			for (File file: files) {
				if (file.isDirectory()) {
					removeNonPdfsFromLogDirRecursive(file);
				} else if (!file.getName().endsWith(".pdf")) {
					Utils.deleteFile(file.getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * Prints report HTML pages to PDF through CDPPrintToPdf with numInstances browser instances,
	 * then removes the other files and the images directory from logDir. With a buffer, its .html
	 * keys are printed; with null, logDir is walked for .html files. Errors are logged as severe
	 * and not thrown.
	 */
	public static void printAllHtmlToPdf(String logDir, ConcurrentHashMap<String, byte[]> transformationData, int numInstances, String browserName, String browserExePath) {
		try {
			List<String> filesToPrint;
			if (transformationData != null) {
				filesToPrint = transformationData.keySet().stream().filter(e -> e.endsWith(".html")).collect(Collectors.toList());
			} else {
				filesToPrint = new ArrayList<String>();
				Files.walkFileTree(Paths.get(logDir), new SimpleFileVisitor<Path>() {
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
						String filePath = Utils.makePathOSIndependent(file.toFile().getAbsolutePath());
						String fileName = file.toFile().getName();
						if (!fileName.endsWith(".html")) return FileVisitResult.CONTINUE;
						filesToPrint.add(filePath);
						return FileVisitResult.CONTINUE;
					}
				});
			}
			CDPPrintToPdf pdfPrinter = CDPPrintToPdf.getCDPPrintToPdfInstance(filesToPrint, numInstances, browserName, browserExePath);
			pdfPrinter.setLogDir(logDir);
			pdfPrinter.print(transformationData);
			// Cleanup runs only after print returns, leaving the PDFs behind.
			removeNonPdfsFromLogDirRecursive(new File(logDir));
			Utils.deleteDir(Utils.concatPaths(logDir, "images"));
		} catch (Exception e) {
			logger.severe("Error while creating pdfs from report in dir: " + logDir + "\n" + e.getMessage());
			logger.severe(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Carries a mail request to another thread. The Properties are flattened into "key=value"
	 * lines at construction, and triggerEmail reloads them with Properties.load, without a report
	 * type or attachment.
	 */
	static class TriggerEmailThread implements Runnable {
		private String suiteReportId;
		private String emailProp = "";
		private String status;

		TriggerEmailThread(String suiteReportId, String status, Properties prop) {
			this.suiteReportId = suiteReportId;
			Enumeration<?> e = prop.propertyNames();
			while (e.hasMoreElements()) {
				String key = e.nextElement().toString();
				// Lines end in CRLF, which Properties.load accepts as line breaks.
				emailProp += (key + "=" + prop.getProperty(key) + "\r\n");
			}
			this.status = status;
		}

		public void run() {
			try {
				// A failure ends the thread after logging, and the caller is not told.
				ReportHelper2.triggerEmail(suiteReportId, status, emailProp.toString(), null, false);
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}

	/**
	 * Synchronized buffer-and-flush wrapper, sharing the class lock with writeSuiteResults and the
	 * other synchronized methods.
	 */
	public static synchronized void copyConsoleLogs(SuiteInfo suiteInfo) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]> ();
		copyConsoleLogs(suiteInfo, transformationData);
		writeTransformationDataToFile(transformationData);
	}

	/**
	 * Each report type copies the suite's console logs into the buffer; an error is logged and
	 * skips the remaining types.
	 */
	public static void copyConsoleLogs(SuiteInfo suiteInfo, ConcurrentHashMap<String, byte[]> transformationData) {
		try {
			String suiteID = suiteInfo.suiteReportId();
			List<ReportType> reportTypes = suiteInfo.getReportTypes();
			if (reportTypes.size() == 0) return;

			for (ReportType reportType: reportTypes) {
				reportType.copyConsoleLogs(suiteID, transformationData);
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}
}
