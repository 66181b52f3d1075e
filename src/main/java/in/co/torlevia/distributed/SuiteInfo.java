package in.co.torlevia.distributed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import in.co.torlevia.report.ReportType;

/**
 * The settings of one suite run: what to run and where its reports and mails go.
 */
public class SuiteInfo {
	private String suiteReportId;
	private String suiteName;
	private String suitePath = "";
	private String browserType = "";
	private String userDefinedId = "";
	private String failedScriptsSuite;
	private String logsInfo;
	private boolean sendEmail;
	private String emailTrigger = "";
	private String emailAttachment = "";
	private String emailProp = "";
	private final List<ReportType> reportTypes = new ArrayList<ReportType>();
	private final Map<String, String> info = new LinkedHashMap<String, String>();

	public String suiteReportId() {
		return suiteReportId;
	}

	public void setSuiteReportId(String suiteReportId) {
		this.suiteReportId = suiteReportId;
	}

	public String suiteName() {
		return suiteName;
	}

	public void setSuiteName(String suiteName) {
		this.suiteName = suiteName;
	}

	public String suitePath() {
		return suitePath;
	}

	public String browserType() {
		return browserType;
	}

	public String userDefinedId() {
		return userDefinedId;
	}

	/**
	 * The suite file that collects the scripts that failed, or null.
	 */
	public String failedScriptsSuite() {
		return failedScriptsSuite;
	}

	/**
	 * Report types and their folders, "type:dir,type:dir" (a blank dir: the run's log folder).
	 */
	public String logsInfo() {
		return logsInfo;
	}

	public void addReport(String type, String logDir) {
		reportTypes.add(new ReportType(type, logDir));
	}

	public List<ReportType> getReportTypes() {
		return reportTypes;
	}

	public boolean isSendEmail() {
		return sendEmail;
	}

	public void setIsSendEmailS(String sendEmail) {
		this.sendEmail = "true".equals(sendEmail);
	}

	public String emailTrigger() {
		return emailTrigger;
	}

	public String emailAttachment() {
		return emailAttachment;
	}

	/**
	 * The mail settings of this run, as the text of a properties file.
	 */
	public String emailProp() {
		return emailProp;
	}

	/**
	 * The run settings as "key=value" lines, kept with the run (SUITEREPORTS.SUITEINFO).
	 */
	public String toStringForDB() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : info.entrySet()) {
			sb.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
		}
		return sb.toString();
	}
}
