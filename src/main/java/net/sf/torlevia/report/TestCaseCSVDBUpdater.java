package net.sf.torlevia.report;

import in.co.torlevia.datastore.ReportDB;

import java.util.LinkedHashMap;
import java.util.logging.Logger;

import net.sf.torlevia.util.CSV;
import net.sf.torlevia.util.Utils;

/**
 * Keeps the CSV of a CSV suite (one test case per row, keyed by its "Test Case Id" column) in
 * CSVREPORTS, with each test case's result written into its row as it arrives.
 */
public class TestCaseCSVDBUpdater {
	private static final Logger logger = Logger.getLogger("net.sf.torlevia.report.TestCaseCSVDBUpdater");

	private final String suiteReportId;
	private final ReportDB reportDB = ReportDB.getInstance();

	public TestCaseCSVDBUpdater(String suiteReportId) {
		this.suiteReportId = suiteReportId;
	}

	/**
	 * Stores the suite's CSV file as the run's CSVREPORTS row.
	 */
	public void initialize(String csvFilePath) {
		try {
			String csvData = Utils.readFileAsString(csvFilePath);
			reportDB.executeSQL("insert into CSVREPORTS (SUITEREPORTID, CSVDATA) values (?, ?)", suiteReportId, csvData);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Writes Status, Time and Report Id into the stored CSV's row of the test case.
	 */
	public synchronized void update(String testCaseId, String status, String timeTaken, String scriptReportId) {
		try {
			String csvData = reportDB.selectSingleValue("select CSVDATA from CSVREPORTS where SUITEREPORTID = ?", suiteReportId);
			if (csvData == null) {
				return;
			}
			CSV csv = new CSV();
			csv.load(csvData);
			csv.setIdField("Test Case Id");
			LinkedHashMap<String, String> changes = new LinkedHashMap<String, String>();
			changes.put("Status", status);
			changes.put("Time", timeTaken);
			changes.put("Report Id", scriptReportId);
			csv.update(testCaseId, changes);
			reportDB.executeSQL("update CSVREPORTS set CSVDATA = ? where SUITEREPORTID = ?", csv.toString(), suiteReportId);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}
}
