package in.co.torlevia.distributed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import in.co.torlevia.report.ReportType;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * The settings of one suite run: what to run, where, and where its reports and mails go. Each
 * setting is kept under the name of its accessor (without "is"), which is also the name of the
 * run request's parameter (README, "Runs"). Paths are relative to the user data dir, or absolute.
 */
public class SuiteInfo extends InfoBase {
	private final List<ReportType> reportTypes = new ArrayList<ReportType>();
	private final List<SuiteInfo> childSuites = new ArrayList<SuiteInfo>();
	private boolean done;

	public SuiteInfo() {
	}

	public SuiteInfo(Map<String, String> settings) {
		map.putAll(settings);
	}

	public SuiteInfo(String suitePath, String baseURL, String browserType, String originalSuitePath) {
		put("suitePath", suitePath);
		put("baseURL", baseURL);
		put("browserType", browserType);
		put("originalSuitePath", originalSuitePath);
	}

	public String suiteReportId() {
		return get("suiteReportId");
	}

	public void setSuiteReportId(String suiteReportId) {
		put("suiteReportId", suiteReportId);
	}

	/**
	 * The (sub)suite the scripts belong to; the whole run's is its report id.
	 */
	public String suiteId() {
		return get("suiteId", suiteReportId());
	}

	public String suiteName() {
		return get("suiteName", new File(suitePath()).getName());
	}

	public void setSuiteName(String suiteName) {
		put("suiteName", suiteName);
	}

	public String suitePath() {
		return get("suitePath", "");
	}

	public String originalSuitePath() {
		return get("originalSuitePath", suitePath());
	}

	public String baseURL() {
		return get("baseURL", "");
	}

	public String browserType() {
		return get("browserType", "");
	}

	public String userDefinedId() {
		return get("userDefinedId", "");
	}

	/**
	 * The nodes of the run, "host:port" joined by commas; none named: this instance.
	 */
	public String nodes() {
		return get("nodes", "localhost:" + Configuration.getPort());
	}

	/**
	 * Scripts run at once on a node.
	 */
	public String threads() {
		return get("threads", "1");
	}

	/**
	 * The suite file that collects the scripts that failed, or null.
	 */
	public String failedScriptsSuite() {
		return get("failedScriptsSuite");
	}

	public String autoFailedScriptsSuiteAbs() {
		return Utils.isBlankOrNull(failedScriptsSuite()) ? null : Configuration.getAbsoluteUserPath(failedScriptsSuite());
	}

	/**
	 * Report types and their folders, "type:dir,type:dir" (a blank dir: the run's log folder).
	 */
	public String logsInfo() {
		return get("logsInfo");
	}

	public void addReport(String type, String logDir) {
		reportTypes.add(new ReportType(type, logDir));
	}

	public List<ReportType> getReportTypes() {
		return reportTypes;
	}

	public boolean isSendEmail() {
		return isTrue("sendEmail");
	}

	public void setIsSendEmailS(String sendEmail) {
		put("sendEmail", sendEmail);
	}

	public String emailTrigger() {
		return get("emailTrigger", "");
	}

	public String emailAttachment() {
		return get("emailAttachment", "");
	}

	/**
	 * The mail settings of this run, as the text of a properties file: this instance's mail.*
	 * settings, then the run's own lines (emailProp, e.g. "mail.to=a@b.c").
	 */
	public String emailProp() {
		StringBuilder sb = new StringBuilder();
		Properties defaults = Configuration.getDefaultEmailProperty();
		for (String key : defaults.stringPropertyNames()) {
			sb.append(key).append("=").append(defaults.getProperty(key)).append("\n");
		}
		return sb.append(get("emailProp", "").replace("\\n", "\n")).toString();
	}

	public boolean isSendEmailPeriodically() {
		return isTrue("sendEmailPeriodically");
	}

	/**
	 * Minutes between the mails of a running suite.
	 */
	public String getSendEmailPeriodicallyTime() {
		return get("sendEmailPeriodicallyTime", "60");
	}

	/**
	 * Minutes the whole suite may take; 0 or none: no limit.
	 */
	public String suiteTimeOut() {
		return get("suiteTimeOut");
	}

	public String startWith() {
		return get("startWith", "");
	}

	public boolean isNonDistributedRun() {
		return isTrue("nonDistributedRun");
	}

	public boolean isSingleSession() {
		return isTrue("singleSession");
	}

	public String singleSessionChildSessionId() {
		return get("singleSessionChildSessionId");
	}

	/**
	 * A node starts a script only while its CPU is under the threshold setting.
	 */
	public boolean isAutoThreadEnabled() {
		return isTrue("autoThreadEnabled");
	}

	public boolean isAutohealEnabled() {
		return isTrue("autohealEnabled");
	}

	/**
	 * "true": the user's config folder goes to the nodes with the scripts.
	 */
	public String isSyncConfig() {
		return get("syncConfig");
	}

	public String isAvoidSkipping() {
		return get("avoidSkipping");
	}

	public String isJSCodeCoverageEnabled() {
		return get("JSCodeCoverageEnabled");
	}

	public String isSahiCodeCoverageEnabled() {
		return get("sahiCodeCoverageEnabled");
	}

	public boolean isFlowchartsSuite() {
		return Utils.isTFCScriptURL(suitePath());
	}

	public String isTFCRetryFailuresEnabledS() {
		return get("TFCRetryFailuresEnabled");
	}

	public String isAnt() {
		return get("ant");
	}

	public String getFCKey() {
		return get("fcKey");
	}

	public void setIsLoadS(String load) {
		put("load", load);
	}

	/**
	 * The instance that started the run, when the scripts come from another machine than this
	 * master's (isDifferentMaster).
	 */
	public String host() {
		return get("host");
	}

	public String port() {
		return get("port");
	}

	public boolean isDifferentMaster() {
		return isTrue("differentMaster");
	}

	/**
	 * The scripts folder of the run (relative to the user data dir), whose files go to the nodes.
	 */
	public String origScriptsPath() {
		return get("origScriptsPath");
	}

	public String debugScriptsPath() {
		return get("debugScriptsPath", origScriptsPath());
	}

	public String scriptsPathMaster() {
		return get("scriptsPathMaster", origScriptsPath());
	}

	public String scriptsPathInitiator() {
		return get("scriptsPathInitiator", origScriptsPath());
	}

	/**
	 * Where the nodes keep their copy of the run's scripts, under their user data dir.
	 */
	public String copiedScriptsPath() {
		return get("copiedScriptsPath");
	}

	/**
	 * The node that plays the subject of a load run (none: this instance).
	 */
	public String subjectNode() {
		return get("subjectNode");
	}

	public String subjectRepeatCount() {
		return get("subjectRepeatCount");
	}

	public NoiseInfo noiseInfo() {
		NoiseInfo noiseInfo = new NoiseInfo();
		noiseInfo.map.putAll(map);
		noiseInfo.put("originalSuitePath", noiseInfo.noisePath());
		return noiseInfo;
	}

	/**
	 * The number of scripts of the (sub)suite.
	 */
	public int count() {
		return Integer.parseInt(get("count", "0"));
	}

	public List<SuiteInfo> getChildSuites() {
		return childSuites;
	}

	public boolean isDone() {
		return done;
	}

	public void done(boolean done) {
		this.done = done;
	}

	/**
	 * The run settings as "key=value" lines, kept with the run (SUITEREPORTS.SUITEINFO); the mail
	 * settings stay out.
	 */
	public String toStringForDB() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (!entry.getKey().startsWith("email")) {
				sb.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
			}
		}
		return sb.toString();
	}
}
