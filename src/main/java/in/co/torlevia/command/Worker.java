package in.co.torlevia.command;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import in.co.torlevia.distributed.BrowserType;
import in.co.torlevia.distributed.CPUMonitor;
import in.co.torlevia.distributed.CapacityTracker;
import in.co.torlevia.distributed.DTestLauncher;
import in.co.torlevia.distributed.PerformanceMonitor;
import in.co.torlevia.distributed.ScriptInfo;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.test.TestLauncher;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

/**
 * The node commands of a run: scripts that a launcher (DTestLauncher) sends here are played
 * (TestLauncher) and their results sent back to the run's master (setResult); the CPU samples and
 * logs of the node; the browser of a single session.
 */
public class Worker {
	private static final Logger logger = Logger.getLogger("in.co.torlevia.command.Worker");
	private static final Map<String, CapacityTracker> browserSlots = new ConcurrentHashMap<String, CapacityTracker>();
	private static final Map<String, CapacityTracker> suiteSlots = new ConcurrentHashMap<String, CapacityTracker>();

	/**
	 * Starts playing a script; answers INITIAL;threadNo, or RETRY while the node is busy (no free
	 * slot of the suite's threads or of the browser's capacity; or, with autoThreadEnabled or the
	 * setting cpu_monitoring.auto_thread, the CPU over its threshold), or NOT_SUPPORTED when the
	 * browser (or the single session) is not here. Parameters: launcherId, scriptPath (with
	 * scriptsDir: in that folder of the user data dir, which holds a copy of the scripts),
	 * startURL, browserType, suiteId, suiteReportId, threads, autoThreadEnabled, noise,
	 * singleSessionChildSessionId, and masterPort (the master is the instance that sent this).
	 */
	public HttpResponse execute(HttpRequest request) {
		String browserType = request.getParameter("browserType");
		BrowserType browser = BrowserTypesLoader.getAvailableBrowserTypes().get(browserType);
		String childSessionId = request.getParameter("singleSessionChildSessionId");
		if (browser == null || (childSessionId != null && Session.getExistingInstance(childSessionId) == null)) {
			return new SimpleHttpResponse(Status.NOT_SUPPORTED.toString());
		}
		if (Configuration.isCPUMonitoringEnabled()) {
			PerformanceMonitor.getInstance();
		}
		CPUMonitor.loadProperties();
		boolean noise = "true".equals(request.getParameter("noise"));
		CapacityTracker browserTracker = childSessionId != null ? null
				: browserSlots.computeIfAbsent(browserType, name -> new CapacityTracker(browser.capacity()));
		if (browserTracker != null) {
			browserTracker.updateCapacity(browser.capacity());
		}
		CapacityTracker suiteTracker = childSessionId != null || noise ? null
				: suiteSlots.computeIfAbsent(request.getParameter("suiteReportId"), id -> new CapacityTracker(Integer.parseInt(request.getParameter("threads"))));
		int browserSlot = -1;
		int thread = 0;
		boolean autoThread = "true".equals(request.getParameter("autoThreadEnabled")) || Configuration.isAutoThreadEnabled();
		if ((autoThread && !CPUMonitor.canScriptsLaunch(true))
				|| (browserTracker != null && (browserSlot = browserTracker.acquire()) == -1)
				|| (suiteTracker != null && (thread = suiteTracker.acquire()) == -1)) {
			if (browserSlot != -1) {
				browserTracker.release(browserSlot);
			}
			return new SimpleHttpResponse(Status.RETRY.toString());
		}
		String scriptPath = request.getParameter("scriptPath");
		if (request.getParameter("scriptsDir") != null) {
			scriptPath = Utils.concatPaths(Configuration.getAbsoluteUserPath(request.getParameter("scriptsDir")), scriptPath);
		}
		String launcherId = request.getParameter("launcherId");
		Session session = childSessionId == null ? Session.getInstance(launcherId) : Session.getExistingInstance(childSessionId);
		ScriptInfo scriptInfo = new ScriptInfo(scriptPath, scriptPath, request.getParameter("startURL"), launcherId, null, null, null,
				request.getParameter("suiteId"));
		scriptInfo.setIsNoise(noise);
		String host = request.getRemoteSocketHost();
		String resultURL = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + request.getParameter("masterPort")
				+ "/_s_/dyn/pro/Worker_setResult?launcherId=" + launcherId;
		final int browserSlotTaken = browserSlot;
		final int threadTaken = thread;
		new Thread(new TestLauncher(scriptInfo, session, resultURL, () -> {
			if (browserTracker != null) {
				browserTracker.release(browserSlotTaken);
				session.remove();
			}
			if (suiteTracker != null) {
				suiteTracker.release(threadTaken);
			}
		}), "TestLauncher-" + launcherId).start();
		return new SimpleHttpResponse(Status.INITIAL + ";" + thread);
	}

	/**
	 * Stops the playing script of launcherId: as aborted by the user, or with timedOut=true by a
	 * timeout.
	 */
	public HttpResponse stop(HttpRequest request) {
		Session session = Session.getExistingInstance(request.getParameter("launcherId"));
		TestLauncher launcher = session == null ? null : session.getTestLauncher();
		if (launcher != null) {
			launcher.stop(session, !"true".equals(request.getParameter("timedOut")));
		}
		return new SimpleHttpResponse("SUCCESS");
	}

	/**
	 * On the master: the result XML (the body) of the script that a node played for launcherId.
	 */
	public HttpResponse setResult(HttpRequest request) {
		DTestLauncher launcher = DTestLauncher.get(request.getParameter("launcherId"));
		if (launcher == null) {
			return new SimpleHttpResponse("FAILURE: no such launcher");
		}
		launcher.setResult(new String(request.data(), StandardCharsets.UTF_8));
		return new SimpleHttpResponse("SUCCESS");
	}

	/**
	 * The CPU samples of this node since startTime (PerformanceMonitor.getCPUMonitorData).
	 */
	public HttpResponse getMonitorData(HttpRequest request) {
		return new SimpleHttpResponse(PerformanceMonitor.getInstance().getCPUMonitorData(Long.parseLong(request.getParameter("startTime"))));
	}

	/**
	 * A zip of this node's log files changed since startTime.
	 */
	public HttpResponse getNodeLogs(HttpRequest request) throws IOException {
		long startTime = Long.parseLong(request.getParameter("startTime"));
		ArrayList<String> paths = new ArrayList<String>();
		for (File file : new File(Configuration.getLogsRoot()).listFiles()) {
			if (file.lastModified() > startTime) {
				paths.add(file.getAbsolutePath());
			}
		}
		String zipFile = Utils.concatPaths(Configuration.getTempDir(), Utils.generateId() + "_logs.zip");
		ZipUtils.doNotRestrictZipForZipFiePath(Configuration.getLogsRoot(), null, zipFile, paths);
		byte[] zip = Utils.readFile(zipFile);
		Utils.deleteFile(zipFile);
		return new SimpleHttpResponse(zip);
	}

	/**
	 * Opens the browser (headless) at startURL for the single session singleSessionChildSessionId;
	 * answers true when it started.
	 */
	public HttpResponse startBrowserForSingleSession(HttpRequest request) throws IOException {
		BrowserType browser = BrowserTypesLoader.getAvailableBrowserTypes().get(request.getParameter("browserType"));
		if (browser == null) {
			return new SimpleHttpResponse("false");
		}
		String id = request.getParameter("singleSessionChildSessionId");
		String profile = Utils.concatPaths(Configuration.getTempDir(), "singlesession/" + id);
		Process process = new ProcessBuilder(Utils.expandSystemProperties(browser.path(), true), "--headless", "--disable-extensions",
				"--user-data-dir=" + profile, "--remote-debugging-port=0", request.getParameter("startURL")).redirectErrorStream(true).start();
		if (Utils.getDevToolsEndpoint(process) != null) {
			Session.getInstance(id).setBrowser(process);
			return new SimpleHttpResponse("true");
		}
		logger.warning("The browser of single session " + id + " did not start");
		return new SimpleHttpResponse("false");
	}

	public HttpResponse stopBrowserForSingleSession(HttpRequest request) {
		Session session = Session.getExistingInstance(request.getParameter("singleSessionChildSessionId"));
		if (session != null) {
			Process browser = session.getBrowser();
			if (browser != null) {
				browser.descendants().forEach(ProcessHandle::destroy);
				browser.destroy();
			}
			session.remove();
		}
		return new SimpleHttpResponse("true");
	}

	public HttpResponse isBrowserForSingleSessionRunning(HttpRequest request) {
		Session session = Session.getExistingInstance(request.getParameter("singleSessionChildSessionId"));
		return new SimpleHttpResponse("" + (session != null && session.getBrowser() != null && session.getBrowser().isAlive()));
	}
}
