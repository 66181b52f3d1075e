package in.co.torlevia.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.distributed.DSuiteRunner;
import in.co.torlevia.distributed.SuiteInfo;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.Utils;

/**
 * Runs on this machine, for TFCConnector: the run request's parameters (named as the accessors of
 * SuiteInfo) become the run's settings; the run goes on its own thread and is known by its
 * suiteReportId (given, or made up) while it runs.
 */
public class Master {
	private static final Logger logger = Logger.getLogger("in.co.torlevia.command.Master");
	private static final Map<String, DSuiteRunner> runs = new ConcurrentHashMap<String, DSuiteRunner>();
	private static final Map<String, DSuiteRunner> singleSessions = new ConcurrentHashMap<String, DSuiteRunner>();
	private static final Map<String, String> ended = new ConcurrentHashMap<String, String>();

	/**
	 * The settings of a run request: a report id when it names none, and the report types its mail
	 * needs.
	 */
	static SuiteInfo suiteInfo(HttpRequest request, String idPrefix) {
		SuiteInfo suiteInfo = new SuiteInfo(request.getParameters());
		if (Utils.isBlankOrNull(suiteInfo.suiteReportId())) {
			suiteInfo.setSuiteReportId(idPrefix + "sahi_" + Utils.generateId());
		}
		String logsInfo = suiteInfo.get("logsInfo", "html");
		suiteInfo.put("logsInfo", suiteInfo.isSendEmail() && !logsInfo.contains("email") ? logsInfo + ",email" : logsInfo);
		return suiteInfo;
	}

	/**
	 * Runs the runner (runner.execute, or run when given) on its own thread; known by its report id
	 * until it ends.
	 */
	static void start(DSuiteRunner runner, Runnable run) {
		String id = runner.getSuiteInfo().suiteReportId();
		runs.put(id, runner);
		new Thread(() -> {
			String status = Status.FAILURE.toString();
			try {
				if (run == null) {
					runner.execute();
				} else {
					run.run();
				}
				status = runner.getStatus().toString();
			} catch (RuntimeException e) {
				logger.warning("Run " + id + " failed: " + Utils.getStackTraceString(e));
				runner.updateSuiteReportDelayed(Status.FAILURE);
			} finally {
				ended.put(id, status);
				runs.remove(id);
			}
		}, "run-" + id).start();
	}

	/**
	 * The status of the run: the runner's (also once it ended here), else the one in the report
	 * database.
	 */
	static String getStatus(String suiteReportId) {
		DSuiteRunner runner = runs.get(suiteReportId);
		if (runner != null) {
			return runner.getStatus().toString();
		}
		if (ended.containsKey(suiteReportId)) {
			return ended.get(suiteReportId);
		}
		String status = ReportDB.getInstance().selectSingleValue("select SUITESTATUS from SUITEREPORTS where SUITEREPORTID = ?", suiteReportId);
		return status == null ? "" : status;
	}

	/**
	 * Runs a suite or script on this instance.
	 */
	public void runNonDistributed(HttpRequest request) {
		SuiteInfo suiteInfo = suiteInfo(request, "");
		suiteInfo.put("nonDistributedRun", "true");
		start(runnerOnNodes(suiteInfo), null);
	}

	/**
	 * A runner of the suite on its nodes (this instance when none), the nodes' files not synced.
	 */
	private static DSuiteRunner runnerOnNodes(SuiteInfo suiteInfo) {
		DSuiteRunner runner = new DSuiteRunner();
		runner.setSuiteInfo(suiteInfo);
		runner.addAndSyncNodes(suiteInfo.nodes(), false);
		return runner;
	}

	/**
	 * Opens the browser of a single session (singleSessionChildSessionId) at baseURL on the first
	 * node of nodes (this instance when none), which then plays the scripts sent to the session.
	 * Answers true when the browser started.
	 */
	public HttpResponse startSingleSession(HttpRequest request) {
		SuiteInfo suiteInfo = suiteInfo(request, "");
		suiteInfo.put("singleSession", "true");
		DSuiteRunner runner = runnerOnNodes(suiteInfo);
		singleSessions.put(suiteInfo.singleSessionChildSessionId(), runner);
		runs.put(suiteInfo.suiteReportId(), runner);
		boolean started = runner.startSingleSession();
		if (!started) {
			endSingleSession(request);
			runner.updateSuiteReportDelayed(Status.FAILURE);
		}
		return new SimpleHttpResponse("" + started);
	}

	public void stopSingleSession(HttpRequest request) {
		DSuiteRunner runner = endSingleSession(request);
		runner.stopSingleSession();
	}

	public void killSingleSession(HttpRequest request) {
		DSuiteRunner runner = endSingleSession(request);
		runner.killSingleSession(runner.getSuiteInfo().singleSessionChildSessionId());
	}

	private static DSuiteRunner endSingleSession(HttpRequest request) {
		DSuiteRunner runner = singleSessions.remove(request.getParameter("singleSessionChildSessionId"));
		runs.remove(runner.getSuiteInfo().suiteReportId());
		return runner;
	}

	/**
	 * Plays the script suitePath in the single session (with the session's settings but those the
	 * request gives); answers its status.
	 */
	public HttpResponse executeTestInSingleSession(HttpRequest request) {
		DSuiteRunner runner = singleSessions.get(request.getParameter("singleSessionChildSessionId"));
		SuiteInfo testSuiteInfo = new SuiteInfo(runner.getSuiteInfo().map);
		testSuiteInfo.map.putAll(request.getParameters());
		Status status = runner.executeTestInSingleSession(testSuiteInfo);
		return new SimpleHttpResponse(status.toString());
	}

	public HttpResponse isSingleSessionRunning(HttpRequest request) {
		DSuiteRunner runner = singleSessions.get(request.getParameter("singleSessionChildSessionId"));
		return new SimpleHttpResponse("" + (runner != null && runner.isSingleSessionRunning()));
	}
}
