package net.sf.torlevia.report;

import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.report.ReportHelper2;
import net.sf.torlevia.session.Status;

/**
 * The report row of one script of a run.
 */
public class Report {
	private final ScriptInfo scriptInfo;
	private final SuiteInfo suiteInfo;

	public Report(ScriptInfo scriptInfo, SuiteInfo suiteInfo) {
		this.scriptInfo = scriptInfo;
		this.suiteInfo = suiteInfo;
	}

	/**
	 * The row of a script that ends without being played (skipped, not supported).
	 */
	public void addScriptReportToDBWithStatus(Status status) {
		ReportHelper2.addScriptReportToDBWithStatus(scriptInfo, suiteInfo, System.currentTimeMillis(), status);
	}
}
