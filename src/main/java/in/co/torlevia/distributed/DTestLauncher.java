package in.co.torlevia.distributed;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.report.ReportHelper2;
import in.co.torlevia.report.XMLReport;
import in.co.torlevia.util.XSLTransformer;
import net.sf.torlevia.Proxy;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.report.Report;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.Utils;

/**
 * One script of a run on the master: sends it to a node (its Worker_execute), and takes the result
 * the node sends back (Worker_setResult) into the report tables and report files. Each attempt on
 * a node is a script report of its own.
 */
public class DTestLauncher {
	private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.DTestLauncher");
	private static final int MAX_ABORTS_PER_NODE = 3;
	private static final Map<String, DTestLauncher> launchers = new ConcurrentHashMap<String, DTestLauncher>();

	private final String launcherId = Utils.generateId();
	private final String scriptPathRel2Suite;
	private final String scriptPath;
	private final String startURL;
	private final SuiteInfo suiteInfo;
	private final DSuiteRunner runner;
	private String scriptId;
	private Map<String, String> scriptArgs;
	private String scriptTags;
	private final List<String> depends = new ArrayList<String>();
	private final Set<String> unsupportedNodes = new HashSet<String>();
	private final Map<String, Integer> abortsPerNode = new HashMap<String, Integer>();
	private volatile Status status;
	private ScriptInfo scriptInfo;
	private String host;
	private int port;
	private int load;
	private boolean noise;
	private boolean singleSession;
	private boolean toBeSkipped;
	private long timeOut;
	private boolean stopped;
	private int abortedRetriesPending;
	private int failureRetriesPending;

	/**
	 * scriptPath is absolute or relative to the user data dir.
	 */
	public DTestLauncher(String scriptPathRel2Suite, String scriptPath, String startURL, SuiteInfo suiteInfo, DSuiteRunner runner) {
		this.scriptPathRel2Suite = scriptPathRel2Suite;
		this.scriptPath = Utils.makePathOSIndependent(Configuration.getAbsoluteUserPath(scriptPath));
		this.startURL = startURL;
		this.suiteInfo = suiteInfo;
		this.runner = runner;
		this.scriptId = scriptPathRel2Suite;
	}

	/**
	 * The suite's id of the script, its data (a .dd.csv row: its depends column lists the ids of
	 * scripts to wait for) and tags.
	 */
	void setData(String scriptId, Map<String, String> scriptArgs, String scriptTags) {
		this.scriptId = scriptId;
		this.scriptArgs = scriptArgs;
		this.scriptTags = scriptTags;
		String dependsColumn = scriptArgs == null ? null : scriptArgs.get("depends");
		if (!Utils.isBlankOrNull(dependsColumn)) {
			for (String depend : dependsColumn.trim().split("\\s+")) {
				depends.add(depend);
			}
		}
	}

	public static DTestLauncher get(String launcherId) {
		return launchers.get(launcherId);
	}

	public String getScriptId() {
		return scriptId;
	}

	public String getScriptName() {
		return new File(scriptPath).getName();
	}

	public List<String> getScriptDepends() {
		return depends;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public void setLoad(int load) {
		this.load = load;
	}

	public void setNoise(boolean noise) {
		this.noise = noise;
	}

	public void markScriptAsToBeSkipped() {
		toBeSkipped = true;
	}

	/**
	 * The deadline (ms since 1970) of the script; 0: none.
	 */
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * An earlier deadline, taken once the script is on a node (0: no change).
	 */
	public void resetTimeOut(long timeOut) {
		if (timeOut != 0 && (this.timeOut == 0 || timeOut < this.timeOut)) {
			this.timeOut = timeOut;
		}
	}

	/**
	 * The script's own time limit (its timeout_minutes column), under "current".
	 */
	public Map<String, Long> getAllTimeOuts() {
		Map<String, Long> timeOuts = new HashMap<String, Long>();
		String minutes = scriptArgs == null ? null : scriptArgs.get("timeout_minutes");
		if (!Utils.isBlankOrNull(minutes)) {
			timeOuts.put("current", (long) (Double.parseDouble(minutes) * 60000));
		}
		return timeOuts;
	}

	/**
	 * The status of the script; null before it was first sent to a node. A script past its
	 * deadline is stopped.
	 */
	public Status getStatus() {
		if (status == Status.RUNNING && timeOut != 0 && System.currentTimeMillis() >= timeOut && !stopped) {
			stop(true);
		}
		return status;
	}

	/**
	 * A new script report of this script, as played on host:port.
	 */
	public ScriptInfo getScriptInfo(String host, String port) {
		scriptInfo = new ScriptInfo(scriptPathRel2Suite, scriptPath, startURL, launcherId, Proxy.getId(), scriptArgs, scriptTags, suiteInfo.suiteId());
		scriptInfo.setBrowserName(suiteInfo.browserType());
		scriptInfo.setWorkerInfo(host, port, "" + load, null);
		return scriptInfo;
	}

	public Status execute(String host, int port, String nodeReportId) {
		return execute(host, port, nodeReportId, false);
	}

	/**
	 * Sends the script to the node; answers INITIAL when the node plays it (with wait, the final
	 * status once it has played it), else the node's answer (RETRY: busy, NOT_SUPPORTED), null when
	 * the node cannot be reached, or SKIPPED / ABORTED_TIMEOUT for a script that is not to run.
	 */
	public synchronized Status execute(String host, int port, String nodeReportId, boolean wait) {
		if (toBeSkipped || (timeOut != 0 && System.currentTimeMillis() >= timeOut)) {
			status = toBeSkipped ? Status.SKIPPED : Status.ABORTED_TIMEOUT;
			new Report(getScriptInfo(host, "" + port), suiteInfo).addScriptReportToDBWithStatus(status);
			runner.updateSuiteReportDelayed(null, scriptInfo.getScriptReportId());
			return status;
		}
		ScriptInfo info = getScriptInfo(host, "" + port);
		Status previous = status;
		status = Status.RUNNING;
		this.host = host;
		this.port = port;
		launchers.put(launcherId, this);
		String answer = Utils.readURLAsString("http://" + host + ":" + port + "/_s_/dyn/pro/Worker_execute?" + nodeParameters(info));
		Status answerStatus = answer == null ? null : Status.valueOf(Utils.substrUpto(answer, ";"));
		if (answerStatus != Status.INITIAL) {
			status = previous;
			return answerStatus;
		}
		if (!noise) {
			ReportHelper2.addScriptReportToDB(info, suiteInfo, System.currentTimeMillis());
			ReportDB.getInstance().executeSQL("update SCRIPTREPORTS set NODEREPORTID = ?, THREADNO = ? where SCRIPTREPORTID = ?", nodeReportId,
					Integer.parseInt(answer.substring(answer.indexOf(';') + 1)), info.getScriptReportId());
		}
		while (wait && !status.isDone()) {
			try {
				wait(500);
			} catch (InterruptedException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
		return wait ? status : answerStatus;
	}

	private String nodeParameters(ScriptInfo info) {
		String path = scriptPath;
		String scriptsDir = runner.getSuiteInfo().copiedScriptsPath();
		if (scriptsDir != null) {
			path = Utils.getRelativePath(scriptPath, Configuration.getAbsoluteUserPath(runner.getSuiteInfo().origScriptsPath()));
		}
		String parameters = "launcherId=" + launcherId + "&scriptPath=" + Utils.encode(path) + "&startURL=" + Utils.encode(startURL)
				+ "&browserType=" + Utils.encode(info.getBrowserName()) + "&suiteId=" + Utils.encode(suiteInfo.suiteId()) + "&suiteReportId="
				+ Utils.encode(suiteInfo.suiteReportId()) + "&threads=" + suiteInfo.threads() + "&autoThreadEnabled="
				+ suiteInfo.isAutoThreadEnabled() + "&noise=" + noise + "&masterPort=" + Configuration.getPort();
		if (scriptsDir != null) {
			parameters += "&scriptsDir=" + Utils.encode(scriptsDir);
		}
		if (singleSession) {
			parameters += "&singleSessionChildSessionId=" + Utils.encode(runner.getSuiteInfo().singleSessionChildSessionId());
		}
		return parameters;
	}

	/**
	 * Plays the script in the single session that the node keeps open, and waits for its status.
	 */
	public Status executeTestInSingleSession(String host, int port, String nodeReportId) {
		singleSession = true;
		return execute(host, port, nodeReportId, true);
	}

	/**
	 * The result XML of the node (config/db/script_sql_gen.xsl): into the report tables and the
	 * run's report files.
	 */
	public synchronized void setResult(String xml) {
		XMLReport report = new XMLReport(xml, host, port, scriptInfo.getScriptPath(), scriptInfo.getScriptReportId(), load);
		runner.suiteSummary.getReportHelper().writeTestResultToDB(report.getXML(), report.getReportId(),
				new XSLTransformer(Configuration.getAbsolutePath("config/db/script_sql_gen.xsl")));
		ReportHelper2.writeTestResultsToFS(report.getReportId(), runner.getSuiteInfo(), false);
		status = Status.valueOf(report.fetchContentWithin("status"));
		notifyAll();
		runner.updateSuiteReportDelayed(null, report.getReportId());
	}

	/**
	 * Asks the node to stop the script, as aborted by the user or by a timeout.
	 */
	public void stop(boolean timedOut) {
		if (host != null && status != null && !status.isDone()) {
			stopped = true;
			Utils.readURL("http://" + host + ":" + port + "/_s_/dyn/pro/Worker_stop?launcherId=" + launcherId + "&timedOut=" + timedOut);
		}
	}

	/**
	 * After the run.
	 */
	public void cleanup() {
		launchers.remove(launcherId);
	}

	/**
	 * A node taken out of the run for not answering takes part again once it answers.
	 */
	public void checkInactiveNode(DNode node) {
		if (!node.getActive() && node.isAlive()) {
			node.setActive(true);
		}
	}

	public boolean ignoreNodeForExecution(String nodeHost) {
		return unsupportedNodes.contains(nodeHost) || abortsPerNode.getOrDefault(nodeHost, 0) >= MAX_ABORTS_PER_NODE;
	}

	public void addUnsupportedNode(String nodeHost) {
		unsupportedNodes.add(nodeHost);
	}

	public void incrementAbortedNodeRetryCount(String nodeHost) {
		abortsPerNode.merge(nodeHost, 1, Integer::sum);
	}

	/**
	 * True when no node is left that may play the script.
	 */
	public boolean shouldExecutionStop(List<DNode> nodes) {
		for (DNode node : nodes) {
			if (node.getActive() && !ignoreNodeForExecution(node.getHost())) {
				return false;
			}
		}
		return true;
	}

	public void markFailureBecauseOfMultipleAborts() {
		status = Status.NOT_SUPPORTED;
	}

	public void decrementAbortedRetriesPending() {
		abortedRetriesPending--;
	}

	public void decrementFailureRetriesPending() {
		failureRetriesPending--;
	}
}
