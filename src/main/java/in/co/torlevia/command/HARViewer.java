package in.co.torlevia.command;

import in.co.torlevia.datastore.ReportDB;

import java.sql.SQLException;

/**
 * The HAR entries (requests with their timings) stored for a run in HARREQUESTRESPONSE.
 */
public class HARViewer {

	/**
	 * The run's entries for the reconciled report, ordered by load level: one &lt;harLog&gt; per
	 * entry holding ID, SCRIPTREPORTID, STEPID, LOADCOUNT, URL, SENDTIME, WAITTIME and RECEIVETIME
	 * (the raw REQUESTRESPONSEDATA is left out). "" when the run has none.
	 */
	public static String getHARLogs(String suiteReportId) throws ClassNotFoundException, SQLException {
		return ReportDB.getInstance().selectAsXMLFragment("select ID, SCRIPTREPORTID, STEPID, LOADCOUNT, URL, SENDTIME, WAITTIME, RECEIVETIME"
				+ " from HARREQUESTRESPONSE where SUITEREPORTID = ? order by LOADCOUNT, ID", "harLog", false, suiteReportId);
	}
}
