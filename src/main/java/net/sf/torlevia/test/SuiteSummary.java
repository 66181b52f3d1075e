package net.sf.torlevia.test;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.DNode;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.report.ReportHelper;
import in.co.torlevia.util.XSLTransformer;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.Utils;

/**
 * A run's row of SUITEREPORTS (and those of its sub-suites): written at the start as RUNNING and
 * again with the counts whenever the runner has new ones, through config/db/suite_sql_gen.xsl.
 */
public class SuiteSummary {
	private static final Logger logger = Logger.getLogger("net.sf.torlevia.test.SuiteSummary");
	private final ReportDB reportDB = ReportDB.getInstance();
	private SuiteInfo suiteInfo;
	private ReportHelper reportHelper;
	private long startTime;
	private int[] counts = new int[27];

	/**
	 * The start of the run: its report types (logsInfo) and its RUNNING row.
	 */
	public void init(SuiteInfo suiteInfo) {
		this.suiteInfo = suiteInfo;
		startTime = System.currentTimeMillis();
		reportHelper = new ReportHelper(suiteInfo, suiteInfo.map.containsKey("load"));
		if (suiteInfo.getReportTypes().isEmpty()) {
			suiteInfo.getReportTypes().addAll(reportHelper.getReportTypes());
		}
		persist(Status.RUNNING);
	}

	/**
	 * A sub-suite of the run.
	 */
	public void initSubSuite(SuiteInfo subSuiteInfo) {
		reportDB.executeSQL("insert into SUITEREPORTS (SUITEREPORTID, PARENTSUITEID, SUITENAME, SUITEPATH, BROWSERTYPE, STARTTIME, SUITESTATUS) values (?, ?, ?, ?, ?, ?, ?)",
				subSuiteInfo.suiteId(), suiteInfo.suiteReportId(), subSuiteInfo.suiteName(), subSuiteInfo.suitePath(), suiteInfo.browserType(),
				SQLUtils.format(new Date(startTime)), Status.RUNNING.toString());
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Writes the script results of the run (through ReportHelper and script_sql_gen.xsl).
	 */
	public ReportHelper getReportHelper() {
		return reportHelper;
	}

	/**
	 * The counts in the order of the runner's call: scripts (total, passed, failed, skipped,
	 * aborted, not supported, aborted by timeout), test cases (total, passed, failed, error,
	 * skipped, aborted, aborted by timeout, not supported), script errors, healed scripts (passed,
	 * failed, error, aborted, aborted by timeout), healed test cases (passed, failed, error,
	 * aborted, aborted by timeout), internally aborted scripts.
	 */
	public void setCounts(int... counts) {
		this.counts = counts;
	}

	/**
	 * Without a status given, the run is RUNNING until every script has one (a load run until its
	 * end), then SUCCESS when the share of passed scripts reaches the pass threshold setting, else
	 * FAILURE.
	 */
	public synchronized void persist(Status reportStatus) {
		int total = counts[0];
		int passed = counts[1];
		int failed = counts[2] + counts[4] + counts[5] + counts[6] + counts[15] + counts[26];
		int finished = passed + failed + counts[3];
		Status status = reportStatus;
		if (status == null && suiteInfo.map.containsKey("load")) {
			status = Status.RUNNING;
		} else if (status == null) {
			status = finished < total ? Status.RUNNING
					: total == 0 || (total - failed - counts[3]) * 100 / total >= Configuration.getPassThresholdPercentage() ? Status.SUCCESS : Status.FAILURE;
		}
		long endTime = System.currentTimeMillis();
		String xml = reportHelper.getConsolidatedXML(Utils.escapeForXML(suiteInfo.suiteReportId()), Utils.escapeForXML(suiteInfo.suiteName()),
				Utils.escapeForXML(suiteInfo.suitePath()), Utils.escapeForXML(suiteInfo.browserType()), startTime, endTime, total, passed,
				counts[2], status, counts[7], counts[8], counts[9], new ArrayList<DNode>(), "", "");
		try {
			reportDB.executeSQL(Utils.getString(new XSLTransformer(Configuration.getAbsolutePath("config/db/suite_sql_gen.xsl")).transform(xml)));
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		reportDB.executeSQL("update SUITEREPORTS set ORIGINALPATH = ?, SKIPPEDCOUNT = ?, ABORTEDCOUNT = ?, NOTSUPPORTEDCOUNT = ?, ABORTEDTIMEOUTCOUNT = ?,"
				+ " TCERROR = ?, TCSKIPPED = ?, TCABORTED = ?, TCABORTEDTIMEOUT = ?, TCNOTSUPPORTED = ?, ERRORCOUNT = ?, HEALEDCOUNT = ?,"
				+ " FAILEDHEALEDCOUNT = ?, ERRORHEALEDCOUNT = ?, ABORTEDHEALEDCOUNT = ?, ABORTEDTIMEOUTHEALEDCOUNT = ?, TCPASSEDHEALED = ?,"
				+ " TCFAILEDHEALED = ?, TCERRORHEALED = ?, TCABORTEDHEALED = ?, TCABORTEDTIMEOUTHEALED = ?, INTERNALABORTED = ? where SUITEREPORTID = ?",
				suiteInfo.originalSuitePath(), counts[3], counts[4], counts[5], counts[6], counts[10], counts[11], counts[12], counts[13], counts[14],
				counts[15], counts[16], counts[17], counts[18], counts[19], counts[20], counts[21], counts[22], counts[23], counts[24], counts[25],
				counts[26], suiteInfo.suiteReportId());
	}

	public void persistSubSuitesInfo(SuiteInfo subSuiteInfo, Status status, int total, int passed, int failed, int skipped, int aborted,
			int notSupported, int abortedTimeOut, int error, int internalAborted, int tcCount, int tcPassed, int tcFailed, int tcError,
			int tcSkipped, int tcNotSupported, int tcAborted, int tcAbortedTimeOut) {
		reportDB.executeSQL("update SUITEREPORTS set SUITESTATUS = ?, ENDTIME = ?, TOTALCOUNT = ?, PASSEDCOUNT = ?, FAILEDCOUNT = ?, SKIPPEDCOUNT = ?,"
				+ " ABORTEDCOUNT = ?, NOTSUPPORTEDCOUNT = ?, ABORTEDTIMEOUTCOUNT = ?, ERRORCOUNT = ?, INTERNALABORTED = ?, TCCOUNT = ?, TCPASSED = ?,"
				+ " TCFAILED = ?, TCERROR = ?, TCSKIPPED = ?, TCNOTSUPPORTED = ?, TCABORTED = ?, TCABORTEDTIMEOUT = ? where SUITEREPORTID = ?",
				status.toString(), SQLUtils.format(new Date()), total, passed, failed, skipped, aborted, notSupported, abortedTimeOut, error,
				internalAborted, tcCount, tcPassed, tcFailed, tcError, tcSkipped, tcNotSupported, tcAborted, tcAbortedTimeOut, subSuiteInfo.suiteId());
	}

	/**
	 * Keeps the coverage of one file (its hash) with the run.
	 */
	public void addJSCodeCoverageReport(String fileHash, Map<String, Object> data) {
		reportDB.executeSQL("MERGE INTO CODECOVERAGEREPORTS (SUITEREPORTID, FILEHASH, JSURL, FUNCTIONS, FUNCTIONSCOVERED, DECISIONPOINTS, DECISIONPOINTSCOVERED)"
				+ " KEY (SUITEREPORTID, FILEHASH) VALUES (?, ?, ?, ?, ?, ?, ?)", suiteInfo.suiteReportId(), fileHash, data.get("JSURL"),
				data.get("FUNCTIONS"), data.get("FUNCTIONSCOVERED"), data.get("DECISIONPOINTS"), data.get("DECISIONPOINTSCOVERED"));
	}
}
