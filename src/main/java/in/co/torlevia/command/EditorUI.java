package in.co.torlevia.command;

import in.co.torlevia.distributed.DNoiseAndSubjectRunner;
import in.co.torlevia.distributed.DSuiteRunner;
import in.co.torlevia.distributed.DSync;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.metadata.Metadata;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.script.ScriptHelper;
import net.sf.torlevia.util.Utils;

/**
 * The editor's commands of TFCConnector: its runs (see Master), its flowchart preferences (kept in
 * the user's settings) and metadata.
 */
public class EditorUI {
	private static final String VIEW_TYPE = "flowchart.view_type";
	private static final String FILTER_TYPE = "flowchart.filter_type";

	public void runNonDistributed(HttpRequest request) {
		new Master().runNonDistributed(request);
	}

	/**
	 * Runs the suite over the nodes (nodes; none: this instance), which first get the run's files
	 * of the scripts folder (origScriptsPath, default scripts) into temp/copied/<suiteReportId>.
	 * With noisePath, a load run (DNoiseAndSubjectRunner): the noise on the nodes, the subject
	 * (suitePath, a script) on subjectNode (none: this instance), which gets the files too.
	 */
	public void runDistributed(HttpRequest request) {
		startDistributed(request, 0);
	}

	/**
	 * A distributed run (runDistributed) that starts at scheduleTime (yyyy-MM-dd HH:mm:ss, this
	 * machine's time); its status is INITIAL until then.
	 */
	public void schedulePlayback(HttpRequest request) throws InterruptedException {
		try {
			startDistributed(request, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(request.getParameter("scheduleTime")).getTime());
		} catch (ParseException e) {
			throw new IllegalArgumentException("scheduleTime is not yyyy-MM-dd HH:mm:ss: " + request.getParameter("scheduleTime"));
		}
	}

	private static void startDistributed(HttpRequest request, long time) {
		boolean load = !Utils.isBlankOrNull(request.getParameter("noisePath"));
		SuiteInfo suiteInfo = Master.suiteInfo(request, load ? "LOAD_" : "");
		suiteInfo.put("origScriptsPath", suiteInfo.get("origScriptsPath", "scripts"));
		suiteInfo.put("copiedScriptsPath", "temp/copied/" + suiteInfo.suiteReportId());
		DSuiteRunner runner = new DSuiteRunner();
		if (load) {
			suiteInfo.setIsLoadS("true");
			runner = new DNoiseAndSubjectRunner(suiteInfo, new DNoiseAndSubjectRunner(suiteInfo).getBrowserStatus(suiteInfo.nodes()));
		}
		runner.setSuiteInfo(suiteInfo);
		runner.setSyncNodes(true);
		runner.setZipPaths(ScriptHelper.getPathsForZip(Configuration.getAbsoluteUserPath(suiteInfo.origScriptsPath()),
				Configuration.getAbsoluteUserPath(suiteInfo.suitePath()), load, suiteInfo.noiseInfo().noisePath(), Configuration.getUserDataDir()));
		final DSuiteRunner run = runner;
		Master.start(runner, () -> {
			Utils.sleep(Math.max(0, time - System.currentTimeMillis()));
			run.addAndSyncNodes(suiteInfo.nodes(), false);
			if (load) {
				run.addAndSyncNodes(suiteInfo.get("subjectNode", "localhost:" + Configuration.getPort()), false, true);
			}
			if (run instanceof DNoiseAndSubjectRunner) {
				((DNoiseAndSubjectRunner) run).executeLoad();
			} else {
				run.execute();
			}
		});
	}

	/**
	 * Copies the files of the suite suitePath (of the scripts folder origScriptsPath, default
	 * scripts) to copiedScriptsPath (default temp/copied/synced) of each node of nodes.
	 */
	public void syncNodes(HttpRequest request) {
		SuiteInfo suiteInfo = new SuiteInfo(request.getParameters());
		String orig = Configuration.getAbsoluteUserPath(suiteInfo.get("origScriptsPath", "scripts"));
		new DSync().syncNodes(suiteInfo.nodes(), suiteInfo.get("copiedScriptsPath", "temp/copied/synced"), orig, null,
				ScriptHelper.getPathsForZip(orig, Configuration.getAbsoluteUserPath(suiteInfo.suitePath()), false, null, Configuration.getUserDataDir()), null);
	}

	/**
	 * The status of the run suiteReportId: INITIAL, RUNNING, then its final status.
	 */
	public HttpResponse getStatus(HttpRequest request) {
		return new SimpleHttpResponse(Master.getStatus(request.getParameter("suiteReportId")));
	}

	public void refreshMetadata(HttpRequest request) {
		Metadata.parseAll(true);
	}

	/**
	 * Keeps the parameter viewType.
	 */
	public void saveFlowchartViewType(HttpRequest request) {
		save(VIEW_TYPE, request.getParameter("viewType"));
	}

	public HttpResponse getFlowchartViewType(HttpRequest request) {
		return new SimpleHttpResponse(Configuration.getSetting(VIEW_TYPE));
	}

	/**
	 * Keeps the parameter filterType.
	 */
	public void saveFlowchartFilterType(HttpRequest request) {
		save(FILTER_TYPE, request.getParameter("filterType"));
	}

	public HttpResponse getFlowchartFilterType(HttpRequest request) {
		return new SimpleHttpResponse(Configuration.getSetting(FILTER_TYPE));
	}

	private static void save(String key, String value) {
		if (value != null) {
			Configuration.setUserSetting(key, value.trim());
		}
	}
}
