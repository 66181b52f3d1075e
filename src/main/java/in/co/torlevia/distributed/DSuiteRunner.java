/*
 * Runs a test suite across a list of remote nodes and turns the results stored in the report
 * database into suite and sub-suite summaries, report files, failed-script suites and optional
 * PDFs. execute() drives the run. It initialises the summary and nodes, sets the deadline and
 * loads the launchers. It then starts the periodic email timer, background node syncing and a
 * monitor thread, and schedules launchers through executeOnAnyNode in repeated passes until no
 * deferred launcher remains. After joining the monitor it writes reports and cleans up. The
 * monitor polls getCurrentStatus every 2 seconds, which also re-dispatches retried scripts and
 * sets the timeout flag. The killed and isTimedOut flags, skippedScripts and the node list are
 * shared by the scheduling loop, the monitor, timer threads and callers such as kill and
 * addAndSyncNodes.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.command.DBReports;
import in.co.torlevia.command.JSCodeCoverage;
import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.report.ReportHelper2;
import in.co.torlevia.report.ReportType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.sf.torlevia.cdp.CDPPrintToPdf;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.report.Report;
import net.sf.torlevia.rhino.RhinoScriptRunner;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.test.SuiteLoader;
import net.sf.torlevia.test.SuiteSummary;
import net.sf.torlevia.test.TestLauncher;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.ForbiddenException;
import net.sf.torlevia.util.TriggerEmailTimer;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

public class DSuiteRunner {

	private static final Logger logger = Logger
			.getLogger("in.co.torlevia.distributed.DSuiteRunner");
    /**
     * Status names as they appear in the SCRIPTSTATUS and SUITESTATUS columns; they are the keys
     * of the count maps built from GROUP BY queries and the filter of the failed-scripts query.
     */
    private final String SKIPPED = "SKIPPED";
    private final String ABORTED = "ABORTED";
    private final String SUCCESS = "SUCCESS";
    private final String FAILURE = "FAILURE";
    private final String ERROR = "ERROR";
    /**
     * Relative folder deleted from every synced node in cleanup when config syncing was requested.
     */
    private final String CONFIG_DEST_FOLDER = "temp/config";
    /**
     * Prefix that makes getCurrentStatusOfDepend treat a dependency as a suite report id, read
     * from SUITEREPORTS, rather than a script id of this run.
     */
    private final String SAHI_ = "sahi_";
    /**
     * Key in a launcher's timeout map that holds its own per-script timeout; manageTimeOuts skips
     * it and addTimeOutForCurrentScript applies it only once the script has been accepted by a
     * node.
     */
    private final static String CURRENT = "current";
    /**
     * Script id to launcher, filled during the first scheduling pass of execute and read by
     * getCurrentStatusOfScript; an id not in this map counts as a satisfied dependency.
     */
    protected Map<String, DTestLauncher> dependsInfo = new HashMap<>();

	/**
	 * Launchers of this run; null when the loader returns none, which getCurrentStatus reports as
	 * SUCCESS.
	 */
	protected List<DTestLauncher> scripts;
	/**
	 * Launchers put aside in the current pass because a dependency is still running, or queued by
	 * executeOnAnyNode for an internal retry in a GENERIC suite; execute loops over it until it
	 * stays empty.
	 */
	protected List<DTestLauncher> skippedScripts = new ArrayList<>();
	protected HashMap<DTestLauncher, Boolean> reportedScripts = new HashMap<>();
	/**
	 * Nodes in registration order; additions hold nodesAccessLock, and long iterations work on a
	 * snapshot from cloneNodes.
	 */
	protected ArrayList<DNode> nodes = new ArrayList<>();
	protected Status suiteStatus = Status.INITIAL;
	protected SuiteSummary suiteSummary = new SuiteSummary();
	protected SuiteInfo suiteInfo;
    /**
     * Argument maps from the loader, looked up by the SCRIPTARGS column value when data-driven CSV
     * rows are rebuilt for the failed-scripts suite.
     */
    private Map<String, Map<String, String>> jsToArgsMap;
    protected TriggerEmailTimer triggerEmail;
	/**
	 * Set by kill, or by getCurrentStatus when any script reports USER_ABORTED; it stops further
	 * dispatch and forces USER_ABORTED as the final status.
	 */
	private boolean killed;
	protected boolean logsWritten = false;
	protected ArrayList<String> zipPaths = new ArrayList<String>();
	protected ArrayList<String> autoHealZipPaths = new ArrayList<String>();
	/**
	 * Node index where the next dispatch search begins; executeOnAnyNode sets it past the node
	 * that accepted a script and resets it to 0 after a pass in which no node accepted.
	 */
	protected  int nextNodeIndex = 0;
	protected boolean runScriptsInRotation = true;
	/**
	 * When true, scripts are pushed to nodes through DSync and removed from them in cleanup; when
	 * false, cleanup only handles master CPU data and master logs.
	 */
	private boolean syncNodes = false;
	/**
	 * Cleared by syncToMaster; when false, cleanup also copies master logs and deletes the locally
	 * copied scripts.
	 */
	protected boolean masterIsNode = true;
	private boolean stoppedSyncing = false;

	/**
	 * kill sets killed while holding this lock, and dispatch checks the flag and starts a launcher
	 * while holding it, so no launcher starts after kill has left its synchronized block.
	 */
	private Object executeLock = new Object();
	private Object nodeRegistrationLock = new Object();
	private boolean readyForNodeRegistration = false;
	private Object nodesAccessLock = new Object();
	/**
	 * Static, so copies into the staging folder are serialised across all runner instances in the
	 * process.
	 */
	protected static Object stagingCopyLock = new Object();
	/**
	 * Replaced on every delayed update request, so a burst of requests collapses into a single
	 * report write after the configured delay.
	 */
	private Timer suiteReportUpdateTimer = new Timer();
	/**
	 * Synchronized because messages are added from scheduling and monitor threads and drained by
	 * getMessages.
	 */
	private List<String> messages = Collections
			.synchronizedList(new ArrayList<String>());
	/**
	 * getSummaryInfo queries the database only when a message was added since its previous call.
	 */
	private boolean updateCount = false;
	private Properties emailProps = null;
	/**
	 * Suite id to the millisecond time from which that suite's timeout is counted; manageTimeOuts
	 * records the current time on the first lookup, and processSuiteTimeOut stores this run's
	 * deadline under its own suite id.
	 */
	protected Map<String, Long> startTimes = new HashMap<String, Long>();
	/**
	 * Absolute deadline of the run in epoch milliseconds; 0 means no deadline.
	 */
	private long timeOut;
	private boolean isTimedOut;
	private Thread singleSessionMonitorThread;
	/**
	 * Script report ids queued for the next delayed report update; a copy-on-write list lets the
	 * timer thread remove ids while other threads keep adding.
	 */
	private List<String> launcherScriptIds = new CopyOnWriteArrayList<String>();
	
	private static ReportDB reportDB = ReportDB.getInstance();

	public DSuiteRunner() {
		runScriptsInRotation = Configuration.getDrunRunScriptsInRotation();
	}

	/**
	 * Runs the whole suite and blocks until the monitor thread ends, then returns the final
	 * status. Order matters: the summary is initialised before processSuiteTimeOut because the
	 * deadline is counted from the summary start time, and node registration opens only once the
	 * launchers are loaded.
	 */
	public Status execute() {
		suiteSummary.init(suiteInfo);
		initNodes();
		processSuiteTimeOut(); // startTimes configured 

		// The loader receives this runner and builds the sub-suite tree, the launchers and the
		// argument maps from the suite info.
		DSuiteLoader suiteLoader = new DSuiteLoader(suiteInfo, this);
		
		List<SuiteInfo> subSuiteList = suiteLoader.getSuiteInfoList();
        // Every sub-suite is registered in the summary before any script runs.
        for(SuiteInfo suiteInfo : subSuiteList) {
            suiteSummary.initSubSuite(suiteInfo);
        }
		
		scripts = suiteLoader.getDTestLaunchers();

        jsToArgsMap = suiteLoader.getJsToArgsMap();
		// Decided once, so it reflects the node count at this point; nodes registered later do not
		// change it.
		boolean isSequential = checkIsSequential();

		suiteStatus = Status.RUNNING;

        // The periodic email timer starts only when both email and periodic email are enabled;
        // updateSuiteReportImpl stops it once the suite is done.
        if(suiteInfo.isSendEmail() && suiteInfo.isSendEmailPeriodically()) {
            triggerEmail = new TriggerEmailTimer( suiteInfo.suiteReportId(), suiteInfo.emailProp(),
                    suiteInfo.suiteId(), true, suiteInfo.getSendEmailPeriodicallyTime());
            triggerEmail.trigger();
        }
		// Background syncing and node registration start before dispatch, so nodes that join late
		// can still receive scripts.
		syncUnsyncedNodesPeriodically();
		setReadyForNodeRegistration(true);

		// The monitor runs alongside the scheduling loop and can itself call executeOnAnyNode to
		// re-dispatch retries.
		Thread monitorThread = startMonitor();
		
		if (scripts != null) {
			// True only for the first pass, which goes over every launcher; later passes go over
			// the deferred ones. Example: B is listed before A and A depends on B; pass one
			// dispatches B and defers A while B runs, then after a 1-second pause pass two retries
			// only A.
			boolean completeScripts = true;
			do {
				List<DTestLauncher> scriptIterator = new ArrayList<DTestLauncher>();
				if (completeScripts) {
					scriptIterator.addAll(scripts);
				} else {
					// Copied and cleared so that launchers deferred again in this pass collect in
					// a fresh list.
					scriptIterator.addAll(skippedScripts);
					skippedScripts.clear();
				}

				for (int i = 0; i < scriptIterator.size(); i++) {
					// Scheduling stops, but execution falls through to join the monitor and write
					// the reports.
					if (killed || isTimedOut) {
						logger.info("Distributed suite run killed");
						break;
					}

					DTestLauncher dTestLauncher = scriptIterator
							.get(i);
					
					// Only the first pass registers launchers; deferred launchers are registered
					// already.
					if(completeScripts) {
					    dependsInfo.put(dTestLauncher.getScriptId(), dTestLauncher);
					}
					
					// In sequential mode each launcher waits for the previous one in this pass to
					// finish.
					if (isSequential && i != 0) {
					    waitForSequential(scriptIterator.get(i - 1));
					}
					Status dependsStatus = getDependStatus(dTestLauncher);

					// getDependStatus returns SUCCESS, FAILURE or RUNNING. On FAILURE the launcher
					// is still dispatched after being marked, so the skip is recorded through the
					// normal execute path.
					if (dependsStatus.isDone()) {
						if(dependsStatus == Status.FAILURE) {
							dTestLauncher.markScriptAsToBeSkipped();
						}
						// The configured pause applies between scripts, not before the first
						// script of a pass.
						if (i != 0) {
							try {
								Thread.sleep(Configuration.getTimeBetweenTestsInSuite());
							} catch (InterruptedException e) {
								logger.warning(Utils.getStackTraceString(e));
							}
						}
						// The deadline is fixed just before dispatch from the launcher's
						// enclosing-suite timeouts, capped by the suite deadline.
						dTestLauncher.setTimeOut(manageTimeOuts(dTestLauncher.getAllTimeOuts(), System.currentTimeMillis()));
						executeOnAnyNode(dTestLauncher);
					} else {
						// A dependency still running defers the launcher to the next pass.
						skippedScripts.add(dTestLauncher);
					}
				}
				if (completeScripts) {
					completeScripts = false;
				}
				// The 1-second pause keeps repeated dependency polling from spinning.
				if (skippedScripts.size() != 0) {
					Utils.sleep(1000);
				}
			} while (skippedScripts.size() != 0);
		} else {
			logger.info("There are NO scripts to run.");
		}

		// wait for execution of scripts to get over
		try {
			// The monitor returns once getCurrentStatus leaves RUNNING, so this join waits for
			// every script, including retries.
			monitorThread.join();
		} catch (InterruptedException e) {
			logger.warning(Utils.getStackTraceString(e));
		}

		stopSyncing();
		dinitNodes();
		// Killed takes precedence over timeout, and both override the status the monitor stored.
		suiteStatus = killed ? Status.USER_ABORTED : isTimedOut ? Status.ABORTED_TIMEOUT : suiteStatus;

		// Coverage data is added to the summary before updateSuiteReport persists it.
		if (isJSCodeCoverageEnabled(suiteInfo)) {
			addAndWriteCodeCoverageReport(false);
		}
		if (isSahiCodeCoverageEnabled(suiteInfo)) {
			addAndWriteCodeCoverageReport(true);
		}			

		updateSuiteReport(); // write final report
		ReportHelper2.writeSuiteAnalysisToFS(suiteInfo);
		ReportHelper2.writeCommonStylesAndScriptsToFS(suiteInfo);
		generatePdfReportsIfRequired(suiteInfo);

    	// Cleanup runs after the final report, because it deletes copied scripts and pulls logs.
    	cleanup(); // nodes sync / monitor
        
    	// copy console logs
    	ReportHelper2.copyConsoleLogs(suiteInfo);
        // Until this is set, getStatus reports RUNNING even if suiteStatus is already final.
        logsWritten = true;
		return suiteStatus;
	}

	/**
	 * Prints each report directory whose type is "pdf" using a headless browser. Chrome is
	 * preferred over Edge, the name stays empty if neither is available, and nothing is printed
	 * when no browser path is configured.
	 */
	private void generatePdfReportsIfRequired(SuiteInfo suiteInfo) {
		List<ReportType> reportTypes = suiteInfo.getReportTypes();
		if (reportTypes == null || reportTypes.isEmpty())
			return;

		String browserExePath = DBReports.getBrowserPathForPrintToPdf();
		Map<String, BrowserType> availableBrowserTypes = BrowserTypesLoader.getAvailableBrowserTypes();
		String browserName = "";
		if (availableBrowserTypes.containsKey("chrome"))
			browserName = "chrome";
		else if (availableBrowserTypes.containsKey("edge") || availableBrowserTypes.containsKey("edgenew"))
			browserName = "edge";

		if (browserExePath == null)
			return;

		for (ReportType reportType : reportTypes) {
			if (!reportType.getType().equalsIgnoreCase("pdf"))
				continue;
			String logDir = reportType.getLogDir();
			int numInstances = Configuration.getNumHeadlessInstancesForOfflinePDFReports();
			ReportHelper2.printAllHtmlToPdf(logDir, null, numInstances, browserName, browserExePath);
		}
	}

	private void addAndWriteCodeCoverageReport(boolean isSahiScript) {
		addJSCodeCoverageReport(suiteInfo, suiteSummary, isSahiScript); // add code coverage data to the suite summary
		ReportHelper2.writeJSCodeCoverageReportToFS(suiteInfo, isSahiScript);
	}

	/**
	 * Reads the suite timeout in minutes and turns it into an absolute deadline.
	 */
	private void processSuiteTimeOut() {
		String suiteTimeOut = suiteInfo.suiteTimeOut();
		// Null, "0", "0.0" and a value that is not a number leave timeOut at 0, and 0 means the
		// suite has no deadline.
		if(suiteTimeOut == null || "0.0".equals(suiteTimeOut) || "0".equals(suiteTimeOut)) return;
		double value = 0;
		try {
			value = Double.parseDouble(suiteTimeOut);
		}catch(Exception e) {
			logger.info("Please provide valid number for timeOut");
			return;
		}
		// Example: "1.5" minutes adds 90000 ms to the summary start time.
		timeOut = suiteSummary.getStartTime() +(long)(value * 60000);
		startTimes.put(suiteInfo.suiteId(), timeOut);
	}

	/**
	 * Returns the earliest end time among the non-zero timeouts of the enclosing suites, counted
	 * from when each suite first had a script scheduled. It is capped by the suite deadline only
	 * when that deadline is non-zero and earlier; with no usable entries the result is 0. Example:
	 * s1 = 60000 ms starting at 1000 and s2 = 30000 ms starting at 5000 give ends 61000 and 35000,
	 * so the result is 35000.
	 */
	protected long manageTimeOuts(Map<String, Long> allTimeOuts, long currentTime) {
		if(allTimeOuts == null) return 0;

		long finalTimeOut = 0;
		for(Map.Entry<String, Long> eachTimeOut: allTimeOuts.entrySet()) {
			String suiteId = eachTimeOut.getKey();
			long timeOut = eachTimeOut.getValue();
			if(timeOut == 0) continue;

			// skip if running the current script as it is added just before running current
			if(suiteId.equals(CURRENT)) continue;

			if(!startTimes.containsKey(suiteId)) {
				startTimes.put(suiteId, currentTime);
			}
			finalTimeOut = getTimeOut(startTimes.get(suiteId), timeOut, finalTimeOut);
		}

		if(this.timeOut != 0 && this.timeOut < finalTimeOut) return this.timeOut; // user defined timeout for the suite 
		return finalTimeOut;
	}

	/**
	 * Called after a node accepts the script, so the per-script clock starts when the script
	 * actually starts; the result is 0 when there is no CURRENT entry.
	 */
	protected long addTimeOutForCurrentScript(Map<String, Long> allTimeOuts) {
		if(allTimeOuts!= null && allTimeOuts.containsKey(CURRENT)) {
			return getTimeOut(System.currentTimeMillis(), allTimeOuts.get(CURRENT), 0);
		}
		return 0;
	}

	/**
	 * Returns the earlier of startTime + timeOut and finalTimeOut, where a finalTimeOut of 0 means
	 * none yet. Example: start 1000 with timeout 500 gives 1500, which becomes 1200 when
	 * finalTimeOut is 1200; a timeOut of 0 returns 0.
	 */
	private long getTimeOut(long startTime, long timeOut, long finalTimeOut) {
		if(timeOut == 0) return 0;
		long endTime = startTime + timeOut;

		if(finalTimeOut != 0 && endTime  >= finalTimeOut) {
			return finalTimeOut;
		} 
		return endTime;		
	}


	/**
	 * A single-session run is always sequential. Otherwise the run is sequential only with threads
	 * "1" and either a non-distributed run or exactly one node; any exception counts as parallel.
	 */
	private boolean checkIsSequential() {
        try {
            if(suiteInfo.isSingleSession()) return true;
            if (!"1".equals(suiteInfo.threads())) return false;
            if (suiteInfo.isNonDistributedRun()) return true;
            
			if(nodes.size() != 1) return false; // if more than one node, no need to wait
    
            return true;
        } catch(Exception ex) {
            logger.info(ex.getMessage());
            return false;
        }
	}
	
	/**
	 * Polls once a second until the launcher has a finished status. A null status counts as not
	 * finished. It does nothing unless there is exactly one node, nor for a launcher put aside in
	 * this pass, which has not started.
	 */
	private void waitForSequential(DTestLauncher launcher) {
	    
	    if(nodes.size() != 1) return;
	    if(launcher == null || skippedScripts.contains(launcher)) return;
	    // The wait has no upper bound; an interrupt is logged and polling continues.
	    while(launcher.getStatus() == null || !launcher.getStatus().isDone()) {
	        try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
               logger.info(e.getMessage());
            }
	    }
	    return;
	}
	
	/**
	 * Writes a script report row with the given status for a launcher that never ran, using empty
	 * strings for the getScriptInfo arguments.
	 */
	private void addToScriptReport(DTestLauncher dTestLauncher, Status status) {
	    ScriptInfo scriptInfo = dTestLauncher.getScriptInfo("", "");
	    Report report = new Report(scriptInfo, suiteInfo);
        report.addScriptReportToDBWithStatus(status);
	}
	
	/**
	 * A non-null suite setting wins, and only "true" enables coverage; a null suite or a null
	 * setting falls back to the configuration.
	 */
	public boolean isJSCodeCoverageEnabled(SuiteInfo suiteInfo){
		if(suiteInfo != null && (suiteInfo==null || suiteInfo.isJSCodeCoverageEnabled() != null)) {
			return "true".equals(suiteInfo.isJSCodeCoverageEnabled());
		} else {
			return Configuration.isJSCodeCoverageEnabled();
		}
	}
		
	/**
	 * Same precedence as the JS check: the suite setting if present, otherwise the configuration.
	 */
	public boolean isSahiCodeCoverageEnabled(SuiteInfo suiteInfo){
		if(suiteInfo != null  && suiteInfo.isSahiCodeCoverageEnabled() != null) {
			return "true".equals(suiteInfo.isSahiCodeCoverageEnabled());
		} else {
			return Configuration.isSahiCodeCoverageEnabled();
		}
	}
	
	/**
	 * Stops scheduling first, under executeLock, then asks running scripts to stop without waiting
	 * for them; the monitor sees killed and finishes once started scripts are done.
	 */
	public void kill() {
		logger.info("kill called");
		synchronized(executeLock) {
			killed = true; // to stop scheduling of further scripts
		}

		stopAllScripts(false); // initiate stopping of running scripts
		CDPPrintToPdf.killAllHeadlessInstances(); // get rid of arbitrary headless instances, if any
	}

	/**
	 * Stops every launcher on a separate thread so the caller, the monitor or a request thread, is
	 * not held up. A failure on one launcher is logged and the loop continues, and timedOut is
	 * passed to each stop.
	 */
	private void stopAllScripts(final boolean timedOut) {
		// new thread for stopping scripts to ensure speedy execution
		new Thread(new Runnable(){
			@Override
			public void run() {
				if (scripts != null) {
					for (DTestLauncher script: scripts) {
						try {
							script.stop(timedOut);
						} catch (Exception e) {
							logger.warning(Utils.getStackTraceString(e));
						}
					}
				}
			}}
		).start();
	}

	public boolean isKilled() {
		return killed || isTimedOut;
	}

	public void setSyncNodes(boolean syncNodes) {
		this.syncNodes = syncNodes;
	}

	public void setReadyForNodeRegistration(boolean ready) {
		synchronized (nodeRegistrationLock) {
			this.readyForNodeRegistration = ready;
		}
	}

	public boolean readyForNodeRegistration() {
		synchronized (nodeRegistrationLock) {
			return readyForNodeRegistration;
		}
	}

	public void setSuiteInfo(SuiteInfo suiteInfo) {
		this.suiteInfo = suiteInfo;
	}

	public SuiteInfo getSuiteInfo() {
		return this.suiteInfo;
	}

	public void setZipPaths(ArrayList<String> zipPaths) {
		this.zipPaths = zipPaths;
	}
	public void setAutoHealZipPaths(ArrayList<String> autoHealZipPaths) {
		this.autoHealZipPaths = autoHealZipPaths;
	}

	public ArrayList<String> getZipPaths() {
		return zipPaths;
	}

	/**
	 * Node monitoring is enabled only for distributed runs with monitoring configured; nodes added
	 * later are initialised by nodeInit, which uses syncNodes instead.
	 */
	protected void initNodes() {
		final boolean monitor = !(suiteInfo.isNonDistributedRun())
				&& Configuration.isDrunNodesMonitoringEnabled();
		for (DNode node : nodes) {
			node.init(suiteInfo.suiteReportId(), monitor, suiteInfo.isAutoThreadEnabled());
		}
	}

	/**
	 * Uses the same monitoring flag as initNodes, so each node is de-initialised the way it was
	 * initialised.
	 */
	protected void dinitNodes() {
		final boolean monitor = !(suiteInfo.isNonDistributedRun())
				&& Configuration.isDrunNodesMonitoringEnabled();

		for (DNode node : nodes) {
			node.dinit(monitor);
		}
	}

	public void updateReconciledReport(SuiteInfo reconciledSuiteInfo) {
		ReportHelper2.writeReconciledReportToFS(reconciledSuiteInfo);
	}
	
	/**
	 * Cancels any pending delayed update and writes the report immediately with a null status, so
	 * the current suiteStatus is persisted.
	 */
	private synchronized void updateSuiteReport() {
		suiteReportUpdateTimer.cancel();
		updateSuiteReportImpl(null);
	}

	public void updateSuiteReportDelayed() {
		updateSuiteReportDelayed(null);
	}

	public synchronized void updateSuiteReportDelayed(final Status reportStatus) {
		updateSuiteReportDelayed(reportStatus, null);
	}

	/**
	 * Debounces report writes. Each call cancels the pending timer, queues the script id and
	 * schedules a fresh task. Example: three scripts finishing within the delay produce one write
	 * that processes all three ids.
	 */
	public synchronized void updateSuiteReportDelayed(final Status reportStatus, String launcherScriptId) {
		suiteReportUpdateTimer.cancel();
		launcherScriptIds.add(launcherScriptId);
		suiteReportUpdateTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			public void run() {
				updateSuiteReportImpl(reportStatus, launcherScriptIds);
			}
		};
		suiteReportUpdateTimer.schedule(timerTask,
				Configuration.getSuiteReportUpdateDelayTime());
	}

	private synchronized void updateSuiteReportImpl(final Status reportStatus) {
		updateSuiteReportImpl(reportStatus, null);
	}

	/**
	 * With ids, only the sub-suites on the path from the root to each finished script's suite are
	 * recomputed; without ids, the whole tree is. The run-level counts are then recounted from the
	 * database, abort overrides are applied, and the summary is persisted and written out.
	 */
	private synchronized void updateSuiteReportImpl(Status reportStatus, List<String> finishedScriptIds) {
		String mainSuiteId = suiteInfo.suiteReportId();
		
		if(finishedScriptIds != null) {
		    // A copy is iterated because each id is removed from the shared list, which other
		    // threads may extend meanwhile; ids added after the copy wait for the next write.
		    List<String> copyScriptReportIds = new ArrayList<>(finishedScriptIds);
		    for(String scriptReportId : copyScriptReportIds) {
		        finishedScriptIds.remove(scriptReportId);
		        String scriptSuiteId = getLauncherSuiteScriptId(scriptReportId);
		        if(Utils.isBlankOrNull(scriptSuiteId)) continue;

	            List<SuiteInfo> parentSuiteInfos = new ArrayList<SuiteInfo>();
	            boolean found = getParentSuiteInfoHierarchy(suiteInfo, scriptSuiteId, parentSuiteInfos);
	            if(found)
	                updateSubSuiteReportImpl(suiteInfo, mainSuiteId, scriptReportId, parentSuiteInfos, 0);
	        }
		} else {
		    updateSubSuiteReportImpl(suiteInfo, mainSuiteId);
		}
		// must up date here from db for all statii (done, success, failiure, skipped, aborted, notsuppored
		HashMap<String, Integer> scriptCounts = getSuiteScriptCounts(suiteInfo);
		int passed = getStatusCount(scriptCounts, SUCCESS);
		int failed = getStatusCount(scriptCounts, FAILURE);
		int error = getStatusCount(scriptCounts, ERROR);
		int skipped = getStatusCount(scriptCounts, SKIPPED);
		int notSupported = getStatusCount(scriptCounts, "NOT_SUPPORTED");
		int aborted = getStatusCount(scriptCounts, ABORTED);
		int abortedTimeOut = getStatusCount(scriptCounts, "ABORTED_TIMEOUT");
		int userAborted = getStatusCount(scriptCounts, "USER_ABORTED");
        int internalAborted = getStatusCount(scriptCounts, "INTERNAL_ABORTED");

		// Same grouping, restricted to scripts whose intermediate statuses contain HEALED.
		scriptCounts = getHealedScriptCounts(suiteInfo);
		int healed = getStatusCount(scriptCounts, SUCCESS);
		int failedHealed = getStatusCount(scriptCounts, FAILURE);
		int errorHealed = getStatusCount(scriptCounts, ERROR);
		int abortedHealed = getStatusCount(scriptCounts, ABORTED);
		int abortedTimeoutHealed = getStatusCount(scriptCounts, "ABORTED_TIMEOUT");
		int userAbortedHealed = getStatusCount(scriptCounts, "USER_ABORTED");


		// User-aborted scripts are folded into the aborted count. A kill or any user abort forces
		// USER_ABORTED; a timeout comes next.
		if (userAborted > 0 || killed) {
			aborted += userAborted;
			reportStatus = Status.USER_ABORTED;
		} else if (isTimedOut) {
			reportStatus = Status.ABORTED_TIMEOUT;
		}

		if(userAbortedHealed > 0){
			abortedHealed += userAbortedHealed;
		}

		// Indexes follow the SELECT order in getTCCounts: total, passed, failed, error, skipped,
		// aborted, abortedTimeout, notSupported.
		int[] tcCounts = getTCCounts();
		int scriptsSize = (scripts == null) ? 0 : scripts.size();
		int[] tcHealedCounts = getTCHealedCounts();


		suiteSummary.setCounts(scriptsSize, passed, failed, skipped,
				aborted, notSupported, abortedTimeOut, tcCounts[0],
				tcCounts[1], tcCounts[2], tcCounts[3], tcCounts[4],
				tcCounts[5], tcCounts[6], tcCounts[7], error, healed, failedHealed, errorHealed, abortedHealed, abortedTimeoutHealed, tcHealedCounts[0], tcHealedCounts[1], tcHealedCounts[2], tcHealedCounts[3], tcHealedCounts[4], internalAborted); //write counts to suite summary object
		// Extra key/value pairs stored in GENERIC_ENTITIES for this suite are merged into the
		// suite info before it is persisted.
		suiteInfo.map.putAll(getUpdatedSuiteInfo());
		suiteSummary.persist(reportStatus);  //write suite summary to db
		// A null reportStatus means the current suiteStatus, which during a run is still RUNNING.
		Status currSuiteStatus = reportStatus == null ? suiteStatus : reportStatus;
        if(currSuiteStatus.isDone() && (triggerEmail != null)) {
            triggerEmail.stopEmailTimer();
        }
		ReportHelper2.writeSuiteResultsToFS(suiteInfo, currSuiteStatus.isDone(), currSuiteStatus.toString());
		
		// Report syncing runs on its own thread so the synchronized update is not held up by it.
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		    	ReportHelper2.autoSyncSuiteReport(suiteInfo, currSuiteStatus.isDone(), currSuiteStatus.toString());
		    }}
		).start();
		
		// When done, the session's common script is removed. A flowcharts suite that passed, or
		// that has retry-failures off, updates the flowchart script status; otherwise the
		// failed-scripts suite is written. It is also rewritten on every interim update.
		if (currSuiteStatus.isDone()) {
			RhinoScriptRunner.removeSessionCommonSahiScriptBySessionId(suiteInfo.suiteId());
				if(suiteInfo.isFlowchartsSuite() && (currSuiteStatus== Status.SUCCESS ||
				    !"true".equals(suiteInfo.isTFCRetryFailuresEnabledS()))) {
					String scriptDir;
					String suiteFullPath;
					if(suiteInfo.isDifferentMaster()) {
						scriptDir = suiteInfo.scriptsPathInitiator();
						suiteFullPath = Utils.concatPaths(scriptDir, suiteInfo.suitePath());
					} else {
						scriptDir = suiteInfo.scriptsPathMaster();
						suiteFullPath = suiteInfo.originalSuitePath(); 
					}
					Utils.updateScriptStatusForTFC(suiteInfo.suitePath(), scriptDir, suiteFullPath, suiteInfo.getFCKey());
				} else { 
					createFailedSuite(); 
				}
		} else {
			createFailedSuite();
		}

	}

	/**
	 * Full mode: recurses through every child suite and rolls their counts up the tree.
	 */
	public HashMap<String, Integer> updateSubSuiteReportImpl(SuiteInfo suiteInfoNode, String mainSuiteId){
		return updateSubSuiteReportImpl(suiteInfoNode, mainSuiteId, null, null, -1);
	}

	/**
	 * Recomputes and persists counts for one suite and returns a count map for its caller. In path
	 * mode parentSuiteInfos runs from root to target and index is the current level. Each level
	 * above the target adds its stored SUITEREPORTS totals and the target level's return to its
	 * own direct counts. The target level returns the counts of the one finished script, and every
	 * level above passes that map up unchanged. In full mode each child's returned counts, its own
	 * plus its descendants', are summed.
	 */
	public HashMap<String, Integer> updateSubSuiteReportImpl(SuiteInfo curSuiteInfoNode, String mainSuiteId, String scriptReportId, List<SuiteInfo> parentSuiteInfos, int index) {
		Status suiteStatus = Status.RUNNING;

		SuiteInfo suiteInfoNode = curSuiteInfoNode;

	    HashMap<String, Integer> allSubsuiteDetails = new HashMap<String, Integer>();
	    HashMap<String, Integer> subsuiteDetails = new HashMap<String, Integer>();

	    if(parentSuiteInfos != null) {
	        if(index >= parentSuiteInfos.size()) return new HashMap<String, Integer>();
	        suiteInfoNode = parentSuiteInfos.get(index);
	        if(index < parentSuiteInfos.size()  - 1) {
	            HashMap<String, Integer> suiteCounts = getSubsuiteCounts(suiteInfoNode);
	            addScriptCounts(suiteCounts, allSubsuiteDetails);
	        }
	        
	        subsuiteDetails = updateSubSuiteReportImpl(suiteInfoNode, mainSuiteId, scriptReportId, parentSuiteInfos, index + 1);
	        addScriptCounts(subsuiteDetails, allSubsuiteDetails);
	    } else {
    	    List<SuiteInfo> childSuites = suiteInfoNode.getChildSuites();
    	    for (SuiteInfo childSuiteInfo : childSuites) {
    	        subsuiteDetails = updateSubSuiteReportImpl(childSuiteInfo, mainSuiteId);
    	        addScriptCounts(subsuiteDetails, allSubsuiteDetails);
    	    }
	    }

	    // must up date here from db for all statii (done, success, failiure, skipped, aborted, notsuppored
        HashMap<String, Integer> scriptCounts = getSubsuiteScriptCounts(suiteInfoNode); 
        scriptCounts.putAll(getSubsuiteTCCounts(suiteInfoNode));
        
        addScriptCounts(allSubsuiteDetails,  scriptCounts);
        
        // TOTAL is the node's planned count, replacing any TOTAL summed from children.
        scriptCounts.put("TOTAL", suiteInfoNode.count());

        // getStatusCount also stores 0 for each missing key, so the returned map holds every
        // status key.
        int passed = getStatusCount(scriptCounts, SUCCESS);
        int failed = getStatusCount(scriptCounts, FAILURE);
        int error = getStatusCount(scriptCounts, ERROR);
        int skipped = getStatusCount(scriptCounts, SKIPPED);
        int notSupported = getStatusCount(scriptCounts, "NOT_SUPPORTED");
        int internalAborted = getStatusCount(scriptCounts, "INTERNAL_ABORTED");
        int aborted = getStatusCount(scriptCounts, ABORTED);
        int abortedTimeOut = getStatusCount(scriptCounts, "ABORTED_TIMEOUT");
        int userAbortedCount = getStatusCount(scriptCounts, "USER_ABORTED");

        //testcase related scripwise/ sub suitewise
        int tcPassed = getStatusCount(scriptCounts, "TCSUCCESS");
        int tcFailed= getStatusCount(scriptCounts, "TCFAILURE");
        int tcError = getStatusCount(scriptCounts, "TCERROR");
        int tcSkipped = getStatusCount(scriptCounts, "TCSKIPPED");
        int tcNotSupported = getStatusCount(scriptCounts, "TCNOT_SUPPORTED");
        int tcAborted = getStatusCount(scriptCounts, "TCABORTED");
        int tcAbortedTimeOut = getStatusCount(scriptCounts, "TCABORTED_TIMEOUT");

        int subsuitesTCCount =  tcPassed+tcFailed+tcError+tcSkipped+tcNotSupported+tcAborted+tcAbortedTimeOut;

        int totalScriptCount = getStatusCount(scriptCounts, "TOTAL");

        if (userAbortedCount > 0 || killed) {
            aborted += userAbortedCount;
            suiteStatus = Status.USER_ABORTED;
        } else if (isTimedOut) {
        	suiteStatus = Status.ABORTED_TIMEOUT;
        } else { // once every script has a final status, derive the suite status from the counts
            // Example: TOTAL 4 with 3 SUCCESS and 1 SKIPPED gives 4 == 4 and no failure-type
            // count, so SUCCESS; 4 SKIPPED gives SKIPPED; any failure-type count gives FAILURE. A
            // sum below the total keeps RUNNING.
            int childStatusCount = passed + failed + error + skipped + aborted + notSupported + abortedTimeOut + internalAborted;
            if(childStatusCount == totalScriptCount) {
            	suiteStatus = (failed > 0 || error > 0 || aborted > 0 || abortedTimeOut > 0 || notSupported > 0 || internalAborted > 0) ? Status.FAILURE : (passed > 0 ? Status.SUCCESS : Status.SKIPPED);
            }
        }

        // The root suite is persisted by updateSuiteReportImpl through suiteSummary.persist, not
        // here.
        if(!mainSuiteId.equals(suiteInfoNode.suiteReportId())) {
            // write counts to suite summary object
            if(!suiteInfoNode.isDone()) {
                suiteSummary.persistSubSuitesInfo(suiteInfoNode, suiteStatus, totalScriptCount,
                    passed, failed, skipped, aborted, notSupported, abortedTimeOut, error, internalAborted,
                    subsuitesTCCount,tcPassed,tcFailed,tcError,tcSkipped,tcNotSupported,tcAborted,tcAbortedTimeOut);// write suite summary to db
                if (suiteStatus.isDone()) {
                	suiteInfoNode.done(true);
               }
            }

                                 
            // The email properties are parsed once from the suite's property string and reused for
            // every sub-suite email.
            if (emailProps == null && suiteInfo.emailProp() != null) {
                emailProps = new Properties();
                try {
                    emailProps.load(new StringReader(suiteInfo.emailProp())); // load it once
                } catch (IOException e) {
                    logger.warning(Utils.getStackTraceString(e));
                }
            }

            // A finished sub-suite sends its email at most once, because its flag is turned off
            // afterwards; the email is tied to the main suite id.
            if(suiteStatus.isDone() && suiteInfoNode.isSendEmail()) {
                ReportHelper2.callTriggerEmailThread(mainSuiteId, suiteStatus.toString(), emailProps);
                suiteInfoNode.setIsSendEmailS("false");
            }

        }

        // In path mode the target level returns the finished script's own counts and levels above
        // return their child's result; full mode returns this suite's combined counts.
        if(parentSuiteInfos != null) {
            if(index < parentSuiteInfos.size() - 1) return subsuiteDetails;
            else if(index == parentSuiteInfos.size() - 1) {
                HashMap<String, Integer> parentScriptCounts = getScriptCounts(scriptReportId);
                parentScriptCounts.putAll(getScriptTCCounts(scriptReportId));
            
                return parentScriptCounts;
            }
        }
        
        return scriptCounts;
    }
	
	/**
	 * Depth-first search by suite id that leaves the path from the root to the match in
	 * parentSuiteInfos; a branch that fails is removed on the way back. Example: root R has
	 * children A (with child A1) and B; searching B adds and removes A1 and A, and ends with [R,
	 * B].
	 */
	public boolean getParentSuiteInfoHierarchy(SuiteInfo suiteInfoNode, String leafSuiteId, List<SuiteInfo> parentSuiteInfos) {
		parentSuiteInfos.add(suiteInfoNode);
		if(suiteInfoNode.suiteId().equals(leafSuiteId)) {
			return true;
		}
		
		List<SuiteInfo> childSuites = suiteInfoNode.getChildSuites();
		boolean found = false;
		for (SuiteInfo childSuiteInfo : childSuites) {
		    if(getParentSuiteInfoHierarchy(childSuiteInfo, leafSuiteId, parentSuiteInfos)) {
		    	found = true;
		    	break;
		    }
		}

		if(!found) parentSuiteInfos.remove(parentSuiteInfos.size() - 1);

		return found;
	}

	/**
	 * Adds every entry of the first map into the second, which is changed and returned. Example:
	 * {SUCCESS=2} into {SUCCESS=1, FAILURE=1} gives {SUCCESS=3, FAILURE=1}.
	 */
	private HashMap<String, Integer> addScriptCounts(HashMap<String, Integer> subScriptCount, HashMap<String, Integer> scriptCounts) {
	    for(Map.Entry<String, Integer> entry : subScriptCount.entrySet()) {
	        scriptCounts.put(entry.getKey(), entry.getValue() + scriptCounts.getOrDefault(entry.getKey(), 0));
	    }
	    return scriptCounts;
	}

	/**
	 * Stores 0 for a missing status, so the map gains that key as a side effect.
	 */
	public int getStatusCount(HashMap<String, Integer> scriptCounts,
			String status) {
		if (scriptCounts.get(status) == null) {
			scriptCounts.put(status, 0);
		}
		return scriptCounts.get(status);
	}

	/**
	 * Row 0 of the result is the header; columns 2 and 3 of each later row become a key and a
	 * value. A query failure is logged and yields an empty map.
	 */
	public Map<String, String> getUpdatedSuiteInfo() {		
		Map<String, String> extra = new HashMap<String, String>();
		String entityName = "suiteInfo::" + suiteInfo.suiteId();
		String sql = "SELECT * FROM GENERIC_ENTITIES where ENTITYNAME = " + SQLUtils.sqlString(entityName);
		try {			

			ArrayList<ArrayList<String>> res = reportDB.selectAs2DList(sql);
			for (int i = 1; i < res.size(); i++) {
				extra.put(res.get(i).get(2), res.get(i).get(3));
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}

		return extra;
	}


	/**
	 * Nothing is written when the run comes from a temporary staging directory or when no
	 * failed-scripts suite path is set; write errors are logged.
	 */
	private void createFailedSuite() {
		if (suiteRunFromTempStagingDir())
        	return;
        
        String failedScriptsSuite = suiteInfo.autoFailedScriptsSuiteAbs();
        if (failedScriptsSuite == null)
        	return;

        try {
			writeToFailedSuite(failedScriptsSuite);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Synchronized because the delayed timer and the final report can both reach it; the file is
	 * deleted, recreated and filled with the content.
	 */
	private synchronized void writeToFailedSuite(String failedScriptsSuite) {
		Utils.deleteFile(failedScriptsSuite);
		try {
			Utils.createNewFile(failedScriptsSuite);
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}

		String failedContent = getFailedScriptsSuiteContent();
		Utils.writeFile(failedContent, failedScriptsSuite, false);
	}

	/**
	 * Selects this run's scripts that ended in FAILURE, SKIPPED, ABORTED, NOT_SUPPORTED or ERROR.
	 * The output format follows the extension of failedScriptsSuite(): ".suite" or ".dd.csv"; any
	 * other extension returns null.
	 */
	public String getFailedScriptsSuiteContent() {
		String failedContent = null;
		String sql = "select SCRIPTRELPATH, STARTURL, SCRIPTARGS, SCRIPTREPORTID from SCRIPTREPORTS where SCRIPTSTATUS in "
				+ "("+SQLUtils.sqlString(FAILURE)
				+ ","+SQLUtils.sqlString(SKIPPED)
				+ ","+SQLUtils.sqlString(ABORTED)
				+ ","+SQLUtils.sqlString("NOT_SUPPORTED")
				+ ","+SQLUtils.sqlString(ERROR)
				+") and SUITEREPORTID="+SQLUtils.sqlString(suiteInfo.suiteReportId());
		try {
			ArrayList<ArrayList<String>> result = reportDB.selectAs2DList(sql);
			if(suiteInfo.failedScriptsSuite().endsWith(".suite")) {
				failedContent = failedSuiteContent(result);
			} else if (suiteInfo.failedScriptsSuite().endsWith(".dd.csv")) {
				failedContent = failedDDCSVContent(result);
			}
		} catch(Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return failedContent;
	}

	/**
	 * Matches the path suffix against the configured scenario extensions.
	 */
	private boolean isSahiScenarioFile(String path) {
		String[] sahiScriptExtensions = Configuration.getScenarioExtensions();
		for(String extension: sahiScriptExtensions){		
			if(path.endsWith(extension)){
					return true;
				}
			}
			return false;
	}


	/**
	 * Rebuilds one CSV row per failed script from its original argument map, narrowed to failed
	 * testcases for scenario files. A row that throws is logged and skipped, so the other rows are
	 * still written.
	 */
	private String failedDDCSVContent(ArrayList<ArrayList<String>> result) {
		StringBuilder content = new StringBuilder();
		for (int i = 1; i < result.size(); i++) {
			try{
				ArrayList<String> row = result.get(i);
				Map<String, String> scriptArgsMap = jsToArgsMap.get(row.get(2));
				content.append(SuiteLoader.recreateDDCSVRow(row,modifyScriptArgsMap(row, scriptArgsMap), Configuration.getCSVWordSeparator()));
			}catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		} 
		return content.toString();
	}

	/**
	 * Non-scenario paths keep their map. For scenarios, the FAILURE and ERROR testcase ids are
	 * joined and replace any argument whose key, lowercased without spaces, starts with
	 * "testcase", such as "Test Cases". If no such key exists and retrying only failed testcases
	 * is configured, a "testcases" entry is appended. A null or empty map is returned as is.
	 */
	private Map<String,String> modifyScriptArgsMap(ArrayList<String> row, Map<String, String> scriptArgsMap) {
		String scriptPath = row.get(0);
		if(!isSahiScenarioFile(scriptPath)){			
			return scriptArgsMap;
		}
		String scriptReportId = row.get(3);
		String tcSql = "select TESTCASEREPORTID from TESTCASEREPORTS where (TCSTATUS="+SQLUtils.sqlString(FAILURE)
			+ " OR TCSTATUS="+SQLUtils.sqlString(ERROR)+") and SCRIPTREPORTID="+SQLUtils.sqlString(scriptReportId);
		ArrayList<String> tcResult = new ArrayList<String>();
		String failedTcs = "";
		try {
			tcResult = reportDB.selectAs1DList(tcSql);
			// Row 0 is the header; the remaining ids are comma-joined with no trailing comma, for
			// example ["hdr", "t1", "t2"] gives "t1,t2".
			for(int i = 1; i < tcResult.size(); i++){
				String failedTc = tcResult.get(i);
				failedTcs += failedTc;
				if(i != tcResult.size() - 1){
					failedTcs += ",";
				}
			}			
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		} 
		
		if(scriptArgsMap == null || scriptArgsMap.isEmpty()){
			return scriptArgsMap;
		}else{
			// A LinkedHashMap keeps the original argument order for the rebuilt CSV row.
			Map<String, String> newScriptArgsMap = new LinkedHashMap<String, String>();
			boolean addTestcasesFieldExplicitly = true;
			for(Map.Entry<String,String> entry : scriptArgsMap.entrySet()){
				String key = entry.getKey();
				String value = entry.getValue();
				if(entry.getKey().replaceAll(" ", "").toLowerCase().matches("testcase.*")){
					addTestcasesFieldExplicitly = false;
				}
				if(entry.getKey().replaceAll(" ", "").toLowerCase().matches("testcase.*")){
					value = failedTcs;
				}
				newScriptArgsMap.put(key, value);
			}
			if(addTestcasesFieldExplicitly && Configuration.retryOnlyFailedTestcasesForScenario()){
				newScriptArgsMap.put("testcases", failedTcs);
			}
			return newScriptArgsMap;	
		}		
	
	}

	/**
	 * One line per failed script: its relative path, a space, then its start URL.
	 */
	private String failedSuiteContent(ArrayList<ArrayList<String>> result) {
		StringBuilder content = new StringBuilder();		
        for (int i = 1; i < result.size(); i++) {
			ArrayList<String> row = result.get(i);
			content.append(row.get(0) + " "+ row.get(1)+"\n");
		} 
		return content.toString();
	}

	/**
	 * Sums testcase counts over this run's script rows, excluding FAILURE_RETRY and ABORTED_RETRY
	 * rows. A null sum, when no row matches, becomes 0, and any error leaves all eight counts at
	 * 0.
	 */
	private int[] getTCCounts() {
		int[] counts = new int[8];
		try {
			String sql = "select sum(TCCOUNT) as total, sum(TCPASSED) as passed, sum(TCFAILED) as failed, sum(TCERROR) as error, sum(TCSKIPPED) as skipped, sum(TCABORTED) as aborted, sum(TCABORTEDTIMEOUT) as abortedTimeout, sum(TCNOTSUPPORTED) as notSupported  from SCRIPTREPORTS where suiteReportId=" + SQLUtils.sqlString(suiteInfo.suiteReportId())
                    +" AND SCRIPTSTATUS NOT IN ('FAILURE_RETRY', 'ABORTED_RETRY')";
			
			
			ArrayList<ArrayList<String>> result = reportDB.selectAs2DList(sql);
			ArrayList<String> row = result.get(1);
			for (int i = 0; i < row.size(); i++) {
				counts[i] = row.get(i) == null ? 0 : Integer.parseInt(row.get(i));
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return counts;
	}

	/**
	 * Same sums for healed scripts only, in the order passed, failed, error, aborted,
	 * abortedTimeout.
	 */
	private int[] getTCHealedCounts() {
		int[] counts = new int[5];
		try {
			String sql = "select sum(TCPASSED) as passed, sum(TCFAILED) as failed, sum(TCERROR) as error, sum(TCABORTED) as aborted, sum(TCABORTEDTIMEOUT) as abortedTimeout from SCRIPTREPORTS where suiteReportId=" + SQLUtils.sqlString(suiteInfo.suiteReportId())
					+" AND SCRIPTSTATUS NOT IN ('FAILURE_RETRY', 'ABORTED_RETRY') AND SCRIPTINTERMEDIATESTATUSES LIKE '%HEALED%'";

			ArrayList<ArrayList<String>> result = reportDB.selectAs2DList(sql);
			ArrayList<String> row = result.get(1);
			for (int i = 0; i < row.size(); i++) {
				counts[i] = row.get(i) == null ? 0 : Integer.parseInt(row.get(i));
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return counts;
	}

	/**
	 * Counts by status across every script of the run, including those in sub-suites, since rows
	 * are matched on the run's report id.
	 */
	private HashMap<String, Integer> getSuiteScriptCounts(SuiteInfo suiteInfo) {
		HashMap<String, Integer> scriptCountMap = new HashMap<String, Integer>();
		try {
			String sql = "select COUNT(*), SCRIPTSTATUS from SCRIPTREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteInfo.suiteReportId()) + " GROUP BY SCRIPTSTATUS";
			ArrayList<ArrayList<String>> result = reportDB.selectAs2DList(sql);
			scriptCountMap = scriptCountsMap(result);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return scriptCountMap;
	}

	private HashMap<String, Integer> getHealedScriptCounts(SuiteInfo suiteInfo) {
		HashMap<String, Integer> scriptCountMap = new HashMap<String, Integer>();
		try {
			String sql = "select COUNT(*), SCRIPTSTATUS from SCRIPTREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteInfo.suiteReportId())+ " AND SCRIPTINTERMEDIATESTATUSES LIKE '%HEALED%' GROUP BY SCRIPTSTATUS";
			ArrayList<ArrayList<String>> result = reportDB.selectAs2DList(sql);
			scriptCountMap = scriptCountsMap(result);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return scriptCountMap;
	}

	/**
	 * Each row after the header is [count, status]. Example: [["COUNT(*)", "SCRIPTSTATUS"], ["3",
	 * "SUCCESS"]] gives {SUCCESS=3}; a later duplicate status would overwrite the earlier one.
	 */
	private HashMap<String, Integer> scriptCountsMap(
			ArrayList<ArrayList<String>> scriptCountWithStatuses) {
		ArrayList<String> row = new ArrayList<String>();
		HashMap<String, Integer> scriptCountMap = new HashMap<String, Integer>();
		for (int i = 1; i < scriptCountWithStatuses.size(); i++) {
			row = scriptCountWithStatuses.get(i);
			scriptCountMap.put(row.get(1), row.get(0) == null ? 0
					: Integer.parseInt(row.get(0)));
		}
		return scriptCountMap;
	}

    /**
     * Same as scriptCountsMap but prefixes each key with "TC", for example FAILURE becomes
     * TCFAILURE, so testcase and script counts can share one map.
     */
    private HashMap<String, Integer> tcCountsMap(
        ArrayList<ArrayList<String>> scriptCountWithStatuses) {
        ArrayList<String> row = new ArrayList<String>();
        HashMap<String, Integer> tcCountMap = new HashMap<String, Integer>();
        for (int i = 1; i < scriptCountWithStatuses.size(); i++) {
            row = scriptCountWithStatuses.get(i);
            tcCountMap.put("TC" + row.get(1), row.get(0) == null ? 0
                : Integer.parseInt(row.get(0)));
        }
        return tcCountMap;
    }

    /**
     * Matches on SUITEID, so only scripts placed directly in this suite are counted, not those of
     * its children.
     */
    private HashMap<String, Integer> getSubsuiteScriptCounts(SuiteInfo suiteInfo) {
        HashMap<String, Integer> scriptCountMap = new HashMap<String, Integer>();
        try {
            String sql = "select COUNT(*), SCRIPTSTATUS from SCRIPTREPORTS where SUITEID=" + SQLUtils.sqlString(suiteInfo.suiteId()) + "  GROUP BY SCRIPTSTATUS";
           
            ArrayList<ArrayList<String>> result = reportDB.selectAs2DList(sql);
            scriptCountMap = scriptCountsMap(result);
        } catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
        return scriptCountMap;
    }

    private HashMap<String, Integer> getSubsuiteTCCounts(SuiteInfo suiteInfo) {
        HashMap<String, Integer> tcCountMap = new HashMap<String, Integer>();
        try {
            String sql = "select COUNT(*), TCSTATUS from TESTCASEREPORTS where SUITEID=" + SQLUtils.sqlString(suiteInfo.suiteId()) + "  GROUP BY TCSTATUS";
            ArrayList<ArrayList<String>> result = reportDB.selectAs2DList(sql);
            tcCountMap = tcCountsMap(result);
        } catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
        return tcCountMap;
    }

    private HashMap<String, Integer> getScriptCounts(String scriptReportId) {
        HashMap<String, Integer> scriptCountMap = new HashMap<String, Integer>();
        try {
            String sql = "select COUNT(*), SCRIPTSTATUS from SCRIPTREPORTS where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId) + "  GROUP BY SCRIPTSTATUS";
            ArrayList<ArrayList<String>> result = reportDB.selectAs2DList(sql);
            scriptCountMap = scriptCountsMap(result);
        } catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
        return scriptCountMap;
    }

    private HashMap<String, Integer> getScriptTCCounts(String scriptReportId) {
        HashMap<String, Integer> tcCountMap = new HashMap<String, Integer>();
        try {
            String sql = "select COUNT(*), TCSTATUS from TESTCASEREPORTS where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId) + "  GROUP BY TCSTATUS";
            ArrayList<ArrayList<String>> result = reportDB.selectAs2DList(sql);
            tcCountMap = tcCountsMap(result);
        } catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
        return tcCountMap;
    }

    /**
     * Reads the totals already stored for a suite. The column aliases equal the status keys used
     * elsewhere, so the result can be summed with addScriptCounts; no row gives an empty map.
     */
    private HashMap<String, Integer> getSubsuiteCounts(SuiteInfo suiteInfo) {
        HashMap<String, Integer> scriptCountMap = new HashMap<String, Integer>();
        try {
            String sql = "select PASSEDCOUNT as SUCCESS, FAILEDCOUNT as FAILURE, SKIPPEDCOUNT as SKIPPED, ABORTEDCOUNT as ABORTED, NOTSUPPORTEDCOUNT as NOT_SUPPORTED, ABORTEDTIMEOUTCOUNT as ABORTED_TIMEOUT, ERRORCOUNT as ERROR, INTERNALABORTED as INTERNAL_ABORTED, TCCOUNT, TCPASSED as TCSUCCESS, TCFAILED as TCFAILURE, TCERROR, TCSKIPPED, TCNOTSUPPORTED as TCNOT_SUPPORTED, TCABORTED, TCABORTEDTIMEOUT as TCABORTED_TIMEOUT from SUITEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteInfo.suiteId());
            ArrayList<ArrayList<String>> result = reportDB.selectAs2DList(sql);
            if(result.size() > 1) {
                ArrayList<String> header = result.get(0);
                ArrayList<String> values = result.get(1);
                for (int i = 0; i < header.size(); i++) {
                    scriptCountMap.put(header.get(i), values.get(i) == null ? 0
                        : Integer.parseInt(values.get(i)));
                }
            }
        } catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
        return scriptCountMap;
    }
	
	
	/**
	 * Returns the id of the suite that owns the given script report.
	 */
	public static String getLauncherSuiteScriptId(String scriptReportId) {

		String result = reportDB.selectSingleValue("SELECT SUITEID FROM SCRIPTREPORTS WHERE SCRIPTREPORTID ="
				+ SQLUtils.sqlString(scriptReportId));
		return result;
	}

	protected Thread startMonitor() {
		Thread monitorThread = new Thread(new Runnable() {
			public void run() {
				monitor();
			}
		});
		monitorThread.start();

		return monitorThread;
	}
	/**
	 * True for a flowcharts suite in single-session mode unless useSingleSession or isAnt is
	 * "true"; in this mode the monitor keeps polling after a finished status and returns only once
	 * killed.
	 */
	private boolean isFlowchartsSingleSession() {
        return suiteInfo.isFlowchartsSuite() && suiteInfo.isSingleSession() && !"true".equals(suiteInfo.get("useSingleSession")) && !"true".equals(suiteInfo.isAnt());
    }
	
	/**
	 * Every 2 seconds it computes the status, which also re-dispatches retries, stores it once it
	 * is not RUNNING, and returns. When the deadline has passed it sets isTimedOut and issues
	 * stopAllScripts on every tick until the status leaves RUNNING.
	 */
	private void monitor() {
		while (true) {
			Status currentStatus = getCurrentStatus();
			if(killed && isFlowchartsSingleSession()) return;
			if (currentStatus != Status.RUNNING) {
				suiteStatus = currentStatus;
				if(!isFlowchartsSingleSession()) return;
			}

			// check timeOut
			if(timeOut != 0 && System.currentTimeMillis() >= timeOut) {
				isTimedOut = true;
				stopAllScripts(true);
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}

	/**
	 * Runs each launcher's cleanup, then branches on syncNodes. Node deletions and CPU fetches run
	 * on threads that are not waited on, so execute can return before they finish.
	 */
	protected void cleanup() {
		if (scripts != null) {
			// clean temp dir
			for (DTestLauncher script : scripts) {
				try {
					script.cleanup();
				} catch (Exception e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
		}

		boolean isCPUMonitoringEnabled = Configuration
				.isCPUMonitoringEnabled();

		if (!syncNodes) { // These are cases where the suite has been sent individually to nodes and synced nodes is false
			if (isCPUMonitoringEnabled) {
				// Node 0 stands in for the master here; the local performance data since suite
				// start is stored under its node report id.
				DNode master = nodes.get(0);
				String data = PerformanceMonitor.getInstance().
						getCPUMonitorData(suiteSummary.getStartTime());
				populateCPUDataForNode(data,  master.getNodeReportid());
			}			
			if (Configuration.isDrunDebuggingEnabled()) {
				copyMasterLogs(); // don't pull logs from node if sync nodes is false.
			}
		} else { // Sync attempted and succeeded, will delete copied folders from nodes
			if (Configuration.isDrunDebuggingEnabled()) {
				pullLogsFromNodes();
				if (!masterIsNode) {
					copyMasterLogs();
				}
			}
			
			// cleanup copied & autoheal scripts etc
			boolean isSyncConfig = "true".equalsIgnoreCase(suiteInfo.isSyncConfig());
			// Copied files stay on the nodes when distributed-run debugging is enabled. Each
			// synced node is cleaned on its own thread, and the deletions share one try, so a
			// failure skips the remaining deletions for that node.
			if (!Configuration.isDrunDebuggingEnabled()) {
			    String copiedAutohealDir = Autoheal.getAutohealDirPath(suiteInfo.copiedScriptsPath());
	            for (final DNode node : nodes) {
					if (node.getSynced()) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Utils.readURLThrowException(
										"http://" + node.getHost() + ":" + node.getPort()
												+ "/_s_/dyn/pro/Synchronizer_delete?filePath="
												+ Utils.encode(suiteInfo.copiedScriptsPath()));
									
									if (suiteInfo.isAutohealEnabled()) {
									    Utils.readURLThrowException(
		                                        "http://" + node.getHost() + ":" + node.getPort()
		                                                + "/_s_/dyn/pro/Synchronizer_delete?filePath="
		                                                + Utils.encode(copiedAutohealDir));
									}
									
									if (isSyncConfig) {
										Utils.readURLThrowException(
												"http://" + node.getHost() + ":" + node.getPort()
												+ "/_s_/dyn/pro/Synchronizer_delete?filePath="
												+ Utils.encode(CONFIG_DEST_FOLDER));
									}
									
								} catch (Exception e) {
									logger.warning("Failed to delete copied scripts from node: " 
											+ node.getHost() + ":" + node.getPort() + " due to " + e.toString());
								}
							}
						}).start();
					}
				}

				if (!masterIsNode) {		
					Utils.deleteDir(Configuration.getAbsoluteUserPath(suiteInfo.copiedScriptsPath()));
				}
			}

			if (suiteRunFromTempStagingDir() && !Utils.suiteRunFromFlowchartsDir(suiteInfo.originalSuitePath())) { // copy over scripts from temp to staging only for non-flowcharts case
		    	// Taken so that concurrent runs do not copy into the staging folder at the same
		    	// time.
		    	synchronized(stagingCopyLock) {
		    		try {
			    		FileUtils.copyDir(Configuration.getAbsoluteUserPath(suiteInfo.origScriptsPath()),
			            		Configuration.getAbsoluteUserPath(suiteInfo.debugScriptsPath()));
		    		} catch(Exception e) {
		    			logger.info("Failed to copy over scripts to staging folder. Exception is " + e.getMessage());
		    		}
		    	}
		    }
			
			// Monitoring data is fetched per synced node on separate threads and stored through
			// populateCPUDataForNode.
			if (isCPUMonitoringEnabled) {
				for (final DNode node : nodes) {
					if (node.getSynced()) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								byte[] bytes = null;
								String data = null;
								if (isCPUMonitoringEnabled) {
									try {
										bytes = Utils.readURLThrowException("http://"+node.getHost()+":"+node.getPort()
												+"/_s_/dyn/pro/Worker_getMonitorData?"
												+ "startTime=" + suiteSummary.getStartTime());
										
										data = new String(bytes);
										populateCPUDataForNode(data,  node.getNodeReportid());
									} catch (Exception e) {
										logger.warning("Could not fetch monitoring data for node: "
												+ node.getHost() + ":" + node.getPort() + " due to " + e.toString());
									}
								}
							}
						} ).start();
					}
				}
			}			
		}
	}

	/**
	 * Fetches logs from every synced node in parallel and waits at most 10 minutes; tasks still
	 * running after that are only logged, not cancelled.
	 */
	private void pullLogsFromNodes() {
		ExecutorService es = Executors.newCachedThreadPool();
		long time = 10;
		for (final DNode node : nodes) {
			if (node.getSynced()) {
				es.execute(new Runnable() {
					@Override
					public void run() {
						fetchNodeLogs(node);
					}});
			}
		}
		
		
        es.shutdown();
        try {
			boolean finished = es.awaitTermination(time, TimeUnit.MINUTES);
	        if (finished) {
	        	logger.info("Fetching logs from node completed");
	        } else {
	        	logger.warning("Fetching logs from node did not complete in " + time + " min");
	        }
		} catch (InterruptedException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * A null or empty response writes nothing, and any failure is logged for that node only.
	 */
	private void fetchNodeLogs(final DNode node) {
		byte[] bytes = null;
		try {
		    bytes = Utils.readURLThrowException("http://"+node.getHost()+":"+node.getPort()
		    		+"/_s_/dyn/pro/Worker_getNodeLogs?"
		    		+ "startTime=" + suiteSummary.getStartTime());

		    if(bytes!=null && bytes.length != 0) {
		    	saveLogData(bytes, node.getHost() + "_" + node.getPort());
		    }
		} catch (Exception e) {
		    logger.warning("Could not fetch logs from node: " + node.getHost() + ":" + node.getPort() + " due to " + e.toString());
		}
	}

	/**
	 * Zips the log-root files modified after suite start, ignoring paths that match the svn/copied
	 * pattern, into a temporary allLogs.zip. The zip is copied to consoleLogs/Master/AllLogs.zip
	 * under the run's log directory and the temporary file is then deleted.
	 */
	private void copyMasterLogs() {
		String ignorePattern = ".*(svn|copied).*";
		Long startTime = suiteSummary.getStartTime();
		File logsFolder = new File(Configuration.getLogsRoot());

		ArrayList<String> paths = new ArrayList<String>();
		for(File logFile : logsFolder.listFiles()) {
			if(logFile.lastModified() > startTime) {
				paths.add(logFile.getAbsolutePath());
			}
		}

		if(!paths.isEmpty()) {
			String zipFilePath = Utils.concatPaths(logsFolder.getAbsolutePath(),"allLogs.zip");
			ZipUtils.doNotRestrictZipForZipFiePath(logsFolder.getAbsolutePath(), ignorePattern, zipFilePath, paths);
			try {
				FileUtils.copyFile(zipFilePath, getLogSavingDirectory("Master"));
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
			Utils.deleteFile(zipFilePath);
		}
	}
	
	/**
	 * Writes the node's log zip to its slot, replacing any earlier file.
	 */
	private void saveLogData(byte[] bytes, String nodeName) throws IOException {
		String zipFilePath = getLogSavingDirectory(nodeName);
		File file = new File(zipFilePath);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.flush();
		out.close();
	}

	/**
	 * Creates <logs root>/<suite report id>/consoleLogs/<nodeName> level by level and returns the
	 * path of AllLogs.zip inside it.
	 */
	private String getLogSavingDirectory(String nodeName) {
		String logDir = Configuration.appendLogsRoot(suiteInfo.suiteReportId());

		new File(logDir).mkdirs();
		logDir = Utils.concatPaths(logDir, "consoleLogs");

		new File(logDir).mkdirs();
		logDir = Utils.concatPaths(logDir, nodeName);
		new File(logDir).mkdirs();	
		return Utils.concatPaths(logDir, "AllLogs.zip");	
	}

	/**
	 * Records are separated by "__NEXT__", and each holds a CPU usage and a timestamp separated by
	 * "__TIME__". The usage goes through BigDecimal, so "1.50E1" is inserted as 15.0. Blank
	 * records are skipped, and a record that fails to parse or insert is logged while the rest
	 * continue.
	 */
	private void populateCPUDataForNode(String data, String nodeReportId) {
		Scanner scanner = new Scanner(data).useDelimiter("__NEXT__");
		String insertSqlPrefix = "INSERT INTO PERFORMANCEREPORT (CPUUSAGE, MONITORTIME , NODEREPORTID)"
				+ " VALUES (";
		while (scanner.hasNext()) {
			String cpuData = scanner.next();
			
			if (Utils.isBlankOrNull(cpuData)) {
				continue;
			}
			String cpuUsage = null;
			String startTime = null;
			try (Scanner cpuScanner = new Scanner(cpuData).useDelimiter("__TIME__")) {
				cpuUsage = new BigDecimal(cpuScanner.next().trim()).toPlainString();
				startTime = cpuScanner.next().trim();
				
				Date startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
							.parse(startTime);
				String insertSql = insertSqlPrefix 
						+ cpuUsage + ", " + SQLUtils.sqlStringFormat(startDate, Configuration.isOracle())
						+ ", " + SQLUtils.sqlString(nodeReportId) + ")";
				
				reportDB.executeSQL(insertSql);			
				
			} catch (Exception e) {
				logger.info("Could not insert data into PERFORMANCEREPORT for time "
						+ startTime + " ,cpuUsage " + cpuUsage + " and nodeReportId " + nodeReportId + ", due to "
						+ e.getMessage());
			}
		}
		scanner.close();
	}

	/**
	 * True when the master differs and the debug scripts path is not the original scripts path,
	 * compared case-insensitively.
	 */
	protected boolean suiteRunFromTempStagingDir() {
		return suiteInfo.isDifferentMaster()
                && !(new File(suiteInfo.debugScriptsPath()).getPath().equalsIgnoreCase(new File(suiteInfo.origScriptsPath()).getPath()));
	}

	/**
	 * Derives the suite status from the launcher statuses. It has side effects: retry statuses are
	 * re-dispatched from here, and a USER_ABORTED script sets killed. After a kill or timeout it
	 * waits only for started launchers, those with a non-null status, to finish. Otherwise any
	 * unfinished launcher gives RUNNING, and a finished run passes when its pass percentage
	 * reaches the threshold.
	 */
	private Status getCurrentStatus() {
		if (scripts == null || scripts.size() == 0)
			return Status.SUCCESS;

		int totalCount = scripts.size();
		int failedScriptsCount = 0;
		int skippedScriptsCount = 0;
		Status currentStatus = Status.SUCCESS;

		for (int i = 0; i < totalCount; i++) {
			DTestLauncher dTestLauncher = scripts.get(i);
			Status status = dTestLauncher.getStatus();

			if (killed || isTimedOut) {
				if (status != null && !status.isDone()) {
					return Status.RUNNING;
				}
				continue;
			}

			if (status == null || !status.isDone()) {
				currentStatus = Status.RUNNING;
			}

			if (currentStatus != Status.RUNNING
					&& (status == Status.ERROR || status == Status.FAILURE || status == Status.ABORTED || status == Status.ABORTED_TIMEOUT || status == Status.INTERNAL_ABORTED || status == Status.NOT_SUPPORTED)) {
				failedScriptsCount++;
			}
			// The abort is counted against the current host, then the script is dispatched again;
			// this blocks the monitor until executeOnAnyNode returns.
			if(status == Status.INTERNAL_ABORTED_RETRY) {
				logger.info("Script " + dTestLauncher.getScriptName() + " INTERNAL_ABORTED_RETRY on " + dTestLauncher.getHost() +
						":" + dTestLauncher.getPort() + "; RETRYING");

				// try running it again on some other node if possible
				dTestLauncher.incrementAbortedNodeRetryCount(dTestLauncher.getHost());
				executeOnAnyNode(dTestLauncher);
				currentStatus = Status.RUNNING;
			} else if (status == Status.ABORTED_RETRY || status == Status.FAILURE_RETRY) {
				// Each retry uses up one pending retry of its kind before the script is dispatched
				// again.
				if(status == Status.ABORTED_RETRY){
					logger.info("Script " + dTestLauncher.getScriptName() + " aborted on " + dTestLauncher.getHost() +
							":" + dTestLauncher.getPort() + "; RETRYING");
					dTestLauncher.decrementAbortedRetriesPending();
				} else {
					logger.info("Script " + dTestLauncher.getScriptName() + " failed on " + dTestLauncher.getHost() +
							":" + dTestLauncher.getPort() + "; RETRYING");
					dTestLauncher.decrementFailureRetriesPending();
				}
				

				// try running it again on some other node if possible
				executeOnAnyNode(dTestLauncher);
				currentStatus = Status.RUNNING;
			} else if (status == Status.SKIPPED) {
				skippedScriptsCount++;
			} else if (status == Status.USER_ABORTED) {
				// a user aborted script stops the whole suite
				killed = true;
				currentStatus = status;
			}
		}
		// Skipped scripts lower the pass rate. Example: 10 scripts with 2 failed and 1 skipped
		// give 7 * 100 / 10 = 70 by integer division, which is FAILURE at a threshold of 80 and
		// SUCCESS at 70.
		int passedCount = totalCount - failedScriptsCount - skippedScriptsCount;
		float passPercentage = (float)((totalCount == 0) ? 0.0
				: ((passedCount * 100 / totalCount)));
		int thresholdPercentage = Configuration.getPassThresholdPercentage();
		if(currentStatus != Status.RUNNING) {
			currentStatus = (passPercentage < thresholdPercentage)
                        ? Status.FAILURE : Status.SUCCESS;
		}

		return currentStatus;
	}

	/**
	 * Shallow copy under the lock, so iteration does not clash with addNode; the DNode objects
	 * themselves are shared.
	 */
	private ArrayList<DNode> cloneNodes() {
		synchronized (nodesAccessLock) {
			return (ArrayList<DNode>) nodes.clone();
		}
	}

	/**
	 * Runs only with syncNodes and node monitoring enabled. Every 2 seconds it collects unsynced
	 * nodes as a comma-separated host:port list, pushes scripts to them with DSync (zip paths only
	 * when the master is the same), and marks the returned nodes synced. The flag reaches the
	 * master list because the snapshot shares the nodes.
	 */
	protected void syncUnsyncedNodesPeriodically() {
		if (syncNodes && Configuration.isDrunNodesMonitoringEnabled()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (!stoppedSyncing) {
						ArrayList<DNode> nodes = cloneNodes();
						String unSyncedNodes = "";
						for (DNode dNode : nodes) {
							if (!dNode.getSynced()) {
								if (!unSyncedNodes.equals("")) {
									unSyncedNodes += ",";
								}
								unSyncedNodes += dNode.getHost() + ":" + dNode.getPort();
							}
						}
						List<String> syncedNodes = null;
						if (!unSyncedNodes.equals("")) {
							logger.info("Nodes to be synced: " + unSyncedNodes);
							// synchronize nodes
							String orig = Utils.concatPaths(
									Configuration.getUserDataDir(),
									suiteInfo.get("origScriptsPath"));
							if (suiteInfo.isDifferentMaster()) {
								syncedNodes = new DSync().syncNodes(unSyncedNodes,
										suiteInfo.get("copiedScriptsPath"),
										orig,
										suiteInfo.get("ignorePattern"),
										suiteInfo.getFCKey());
							} else {
								syncedNodes = new DSync().syncNodes(unSyncedNodes,
										suiteInfo.get("copiedScriptsPath"),
										orig,
										suiteInfo.get("ignorePattern"),
										zipPaths, suiteInfo.getFCKey());
							}
						}

						if (syncedNodes != null && syncedNodes.size() > 0) {
							for (DNode node : nodes) {
								if (syncedNodes.contains(node.getHost() + ":" + node.getPort())) {
									node.setSynced(true);
								}
							}
						}
						Utils.sleep(2000);
					}
				}
			}).start();
		}
	}

	/**
	 * Ends the background sync loop at its next check.
	 */
	protected void stopSyncing() {
		stoppedSyncing = true;
	}

	protected boolean executeOnAnyNode(DTestLauncher dTestLauncher) {
		return executeOnAnyNode(dTestLauncher, false);
	}
	
	/**
	 * Loops until the launcher is accepted, skipped or given up on. Example: with 3 nodes and a
	 * start index of 2, a pass tries only node 2; if it refuses, the index resets and after 1
	 * second the next pass tries nodes 0, 1 and 2. Acceptance on node j starts the per-script
	 * clock, persists the node's script count and moves the start to j + 1, wrapping to 0 at the
	 * end.
	 */
	protected boolean executeOnAnyNode(DTestLauncher dTestLauncher,
			boolean loadTest) {
		while (true) {
			ArrayList<DNode> nodes = cloneNodes();

			int loadExhaustedCount = 0;
			boolean isScriptToBeReexecuted = false;
			int startIndex = suiteInfo.isNonDistributedRun() ? 0 : (runScriptsInRotation ? (nextNodeIndex >= nodes.size() ? 0: nextNodeIndex) :0);

			for (int j = startIndex; j < nodes.size(); j++) {
				DNode node = nodes.get(j);
				String nodeHost = node.getHost();

					dTestLauncher.checkInactiveNode(node);
					if (!node.getActive()) {
						logger.info("Node " + nodeHost + " is inactive. Ignoring node");
						continue;
					}
					if(dTestLauncher.ignoreNodeForExecution(nodeHost)) continue;

				if (loadTest && node.getLoadExhausted()) {
					loadExhaustedCount++;
					continue;
				}

				Status status = null;
				try {
					synchronized (executeLock) {
						// Checked inside executeLock, so a completed kill is always seen and no
						// launcher starts after it.
						if(killed || isTimedOut) return false;
						status = dTestLauncher.execute(nodeHost,
								node.getPort(), node.getNodeReportid());
					}
				} catch (Exception e) {
					logger.warning(Utils.getStackTraceString(e));
				}

				if (status == Status.INITIAL) {
					dTestLauncher.resetTimeOut(addTimeOutForCurrentScript(dTestLauncher.getAllTimeOuts()));
					node.incrementScriptCount();
					node.persist(suiteInfo.suiteReportId());
					nextNodeIndex = j + 1;
					return true;
				}

				else if (status == Status.NOT_SUPPORTED) {
					// A node that cannot run the script is recorded for the launcher, and the
					// search goes on.
					dTestLauncher.addUnsupportedNode(nodeHost);
				} else if(status == null || status == Status.NOT_STARTED){
					// No status or NOT_STARTED counts an abort against the host; in monitored
					// distributed runs the node is also deactivated.
					dTestLauncher.incrementAbortedNodeRetryCount(nodeHost);
					if(!suiteInfo.isNonDistributedRun() && Configuration.isDrunNodesMonitoringEnabled()){ 						
						node.setActive(false); 						
					}
				}

				// In a load test, a RETRY marks the node as exhausted, and the search ends once
				// every node is exhausted.
				if (loadTest && status == Status.RETRY) {
					loadExhaustedCount++;
					node.setLoadExhausted(true);
				}
				else if (status == Status.SKIPPED || status == Status.ABORTED_TIMEOUT) {
				    return true;
				}
				else if (status == Status.INTERNAL_RETRY) {
					isScriptToBeReexecuted = true;
				}
			}
			nextNodeIndex = 0;
			// In a GENERIC suite an internal retry defers the launcher to execute's next pass
			// instead of blocking here.
			if ("GENERIC".equals(suiteInfo.startWith()) && isScriptToBeReexecuted) { // give precedence to internal retry in case of generic suite
				skippedScripts.add(dTestLauncher);
				return true;
			} else if (dTestLauncher.shouldExecutionStop(nodes)) {
				dTestLauncher.markFailureBecauseOfMultipleAborts();
				logger.info("Execution stopped for DTestLauncher script "
						+ dTestLauncher.getScriptName());
				addToScriptReport(dTestLauncher, Status.NOT_SUPPORTED);
				String message = "NOT_SUPPORTED: " + dTestLauncher.getScriptName();
				addToMessages(message);
				return false;
			} else if (loadExhaustedCount == nodes.size()) {
				return false;
			}
			

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}

	public void addAndSyncNodes(String nodes, boolean initNodes) {
		addAndSyncNodes(nodes, initNodes, false);
	}

	/**
	 * Drops nodes whose health check is forbidden and nodes already known. With syncNodes, it
	 * pushes scripts and config through DSync. Synced nodes are added as synced, and unsynced ones
	 * are added only when monitoring is on, so the background sync can retry them. Subject nodes
	 * are synced but never added.
	 */
	public void addAndSyncNodes(String nodes, boolean initNodes, boolean isSubjectNode) {
		nodes = filterPermissionDeniedNodes(nodes);
		if (Utils.isBlankOrNull(nodes))
			return;

		String[] nodesAr = getNodesToAdd(nodes);
		if (syncNodes) {
			List<String> syncedNodes = null;
			String orig = Utils.concatPaths(Configuration.getUserDataDir(),
					suiteInfo.get("origScriptsPath"));

			boolean isAutohealEnabled = suiteInfo.isAutohealEnabled();
			String configPath = null;
			boolean isSyncConfig = "true".equalsIgnoreCase(suiteInfo.isSyncConfig());
			// For a different master the config path comes from the original scripts path.
			// Example: "/u/scripts/staging/abc" becomes "/u/staging/config/abc".
			if (isSyncConfig) {
				if (suiteInfo.isDifferentMaster()) {
					configPath = orig.replace("\\", "/");
					configPath = configPath.replace("scripts/staging", "staging/config");
				} else {
					configPath = Configuration.getUserdataConfigPath();
				}
			}
			if (suiteInfo.isDifferentMaster()) {
				syncedNodes = new DSync().syncNodes(nodes,
					suiteInfo.get("copiedScriptsPath"),
					orig,
					suiteInfo.get("ignorePattern"), configPath, true, isAutohealEnabled, suiteInfo.getFCKey());	
			} else {
				syncedNodes = new DSync().syncNodes(nodes,
						suiteInfo.get("copiedScriptsPath"),
						orig,
						suiteInfo.get("ignorePattern"), zipPaths, configPath, isAutohealEnabled, suiteInfo.getFCKey());
			}
			for (int i = 0; i < nodesAr.length; i++) {
				String node = nodesAr[i];
				DNode dNode = null;
				if (!isSubjectNode) {
					if (syncedNodes.contains(node)) {
						dNode = addNode(node, true);
					} else if (Configuration.isDrunNodesMonitoringEnabled()) {
						dNode = addNode(node, false);
					}
				}

				if (initNodes) {
					nodeInit(dNode);
				}
			}
		} else {
			for (int i = 0; i < nodesAr.length; i++) {
				String node = nodesAr[i];
				DNode dNode = null;
				if (!isSubjectNode) {
					dNode = addNode(node,true);
				}

				if (initNodes) {
					nodeInit(dNode);
				}				
			}
		}
	}

	/**
	 * Splits on '|' or ','. A forbidden response removes a node; any other error, such as an
	 * unreachable node, keeps it so monitoring can pick it up. Example: "a:1|b:2" with b forbidden
	 * gives "a:1", and the result is "" when every node is removed.
	 */
	private String filterPermissionDeniedNodes(String nodes) {
		StringBuilder filteredNodes = new StringBuilder();
		String[] nodesAr = nodes.split("[|,]");
		for (int i = 0; i < nodesAr.length; i++) {
			String[] hostPortAr = getHostAndPort(nodesAr[i]);
			String url = "http://" + hostPortAr[0] + ":" + hostPortAr[1]
					+ "/_s_/dyn/in.co.torlevia.command.NodeHealthChecker_checkHealth";
			try {
				Utils.readURLThrowException(url, true);
				filteredNodes.append(nodesAr[i] + ",");
			} catch (ForbiddenException e) {
				logger.info("---------------------------------------------------------------------------------------------------");
				logger.info("Node " + nodesAr[i] + " cannot be used as a slave due to IP restrictions. Hence removing from node list");
				logger.info("---------------------------------------------------------------------------------------------------");
			} catch (Exception e) {
				logger.fine("Caught exception while checking permission. Hence adding to monitoring node");
				filteredNodes.append(nodesAr[i] + ",");
			}
		}
		return filteredNodes.length() > 0 ? filteredNodes.substring(0, filteredNodes.length()-1) : "";
	}

	/**
	 * Duplicates within the input are compared as exact strings, while registered nodes are
	 * compared by case-insensitive host and numeric port. So "h:1,h:1,H:1" with no registered
	 * nodes yields "h:1" and "H:1".
	 */
	private String[] getNodesToAdd(String nodesStr) {
		ArrayList<String> nodesToAdd = new ArrayList<String>();
		String[] nodesAr = nodesStr.split("[|,]");
		for (String node : nodesAr) {
			if (!nodeAlreadyAdded(node) && !nodesToAdd.contains(node)) {
				nodesToAdd.add(node);
			}
		}
		return nodesToAdd.toArray(new String[nodesToAdd.size()]);
	}

	private boolean nodeAlreadyAdded(String node) {
		boolean added = false;
		String[] hostPortAr = getHostAndPort(node);
		for (DNode dNode : nodes) {
			if (dNode.getHost().equalsIgnoreCase(hostPortAr[0])
					&& dNode.getPort() == Integer.parseInt(hostPortAr[1])) {
				added = true;
				break;
			}
		}
		return added;
	}

	/**
	 * Splits on the first colon and trims both parts; without a colon the port defaults to 9999.
	 * Example: "host:8080" gives ["host", "8080"], and "host" gives ["host", "9999"].
	 */
	public static String[] getHostAndPort(String hostPort) {
		int ix = hostPort.indexOf(":");
		String host = hostPort;
		String port = "9999";
		if (ix != -1) {
			host = hostPort.substring(0, ix).trim();
			port = hostPort.substring(ix + 1).trim();
		}
		return new String[] { host, port };
	}

	public DNode addNode(String hostPort, boolean synced) {
		String[] hostPortAr = getHostAndPort(hostPort);
		DNode node = addNode(hostPortAr[0], Integer.parseInt(hostPortAr[1]), synced);
		return node;
	}

	/**
	 * The node is created with the given synced flag and appended under nodesAccessLock.
	 */
	public DNode addNode(String host, int port, boolean synced) {
		logger.info("Adding " + host + ":" + port);
		DNode node = new DNode(host, port, synced);
		synchronized (nodesAccessLock) {
			nodes.add(node);
		}
		return node;
	}

	/**
	 * A null node, such as a subject node or an unsynced node skipped without monitoring, is
	 * ignored; here monitoring depends on syncNodes.
	 */
	private void nodeInit(DNode node) {
		if (node == null) return; // a subject node, or a node left out
		boolean monitor = syncNodes
				&& Configuration.isDrunNodesMonitoringEnabled();

		node.init(suiteInfo.suiteReportId(), monitor, suiteInfo.isAutoThreadEnabled());
	}

	/**
	 * Pushes scripts to the master's own host and port and marks the master as not a node, which
	 * makes cleanup copy master logs and delete the local copied scripts.
	 */
	public void syncToMaster() {
		logger.info("Adding " + suiteInfo.host() + ":" + suiteInfo.port());
		// synchronize nodes
		String orig = Utils.concatPaths(Configuration.getUserDataDir(),
				suiteInfo.get("origScriptsPath"));

		if (suiteInfo.isDifferentMaster()) {
			new DSync().syncNodes(suiteInfo.host() + ":" + suiteInfo.port(),
					suiteInfo.get("copiedScriptsPath"),
					orig,
					suiteInfo.get("ignorePattern"), suiteInfo.getFCKey());	
		} else {
			new DSync().syncNodes(suiteInfo.host() + ":" + suiteInfo.port(),
					suiteInfo.get("copiedScriptsPath"),
					orig,
					suiteInfo.get("ignorePattern"), zipPaths, suiteInfo.getFCKey());
		}
		masterIsNode = false;
	}

	/**
	 * Reports INITIAL before the run, RUNNING while reports are still being written even if the
	 * monitor already stored a final status, and the real status only once logsWritten is set.
	 */
	public Status getStatus() {
		return logsWritten ? suiteStatus : (suiteStatus == Status.INITIAL) ? suiteStatus : Status.RUNNING;
	}

	/**
	 * Only node 0 is consulted in single-session mode.
	 */
	public boolean isSingleSessionRunning() {
		DNode node = nodes.get(0);
		return DSingleSessionBrowserLauncher
				.isBrowserForSingleSessionRunning(node.getHost(),
						node.getPort(),
						suiteInfo.singleSessionChildSessionId(),
						suiteInfo.browserType());
	}

	/**
	 * Starts an empty launcher list that executeTestInSingleSession appends to. While the list is
	 * empty getCurrentStatus returns SUCCESS, so on its first poll the monitor returns unless
	 * isFlowchartsSingleSession holds.
	 */
	public boolean startSingleSession() {
		scripts = new ArrayList<DTestLauncher>();
		
		suiteSummary.init(suiteInfo);
		initNodes();
		
		DNode node = nodes.get(0);
		
		boolean success = DSingleSessionBrowserLauncher
				.startBrowserForSingleSession(node.getHost(),
						node.getPort(),
						suiteInfo.singleSessionChildSessionId(),
						suiteInfo.browserType(), suiteInfo.baseURL());
		singleSessionMonitorThread = startMonitor(); //monitor thread will exit after the killSingleSession call
		return success;
	}
	
	public void stopSingleSession() {
		stopSingleSession(false);
	}

	/**
	 * With fromKill true the report update is left to killSingleSession, which writes it at once.
	 */
	public void stopSingleSession(boolean fromKill) {
		DNode node = nodes.get(0);
		DSingleSessionBrowserLauncher.stopBrowserForSingleSession(node.getHost(),
                node.getPort(),
                suiteInfo.singleSessionChildSessionId(),
                suiteInfo.browserType());
		if(!fromKill) {
		    updateSuiteReportDelayed();
		    logsWritten = true;
		}
	}

    /**
     * Order: stop the child session's launcher, stop the browser, set killed through kill, then
     * write the report directly, which also cancels any pending delayed write.
     */
    public void killSingleSession(String childSessionId) {
        Session session = Session.getExistingInstance(childSessionId);
        if(session != null) {
            TestLauncher launcher = session.getTestLauncher();
            if(launcher != null) launcher.stop(session, true);
        }
        this.stopSingleSession(true);
        this.kill();
        suiteStatus = killed ? Status.USER_ABORTED : isTimedOut ? Status.ABORTED_TIMEOUT : suiteStatus;
        this.updateSuiteReport();
        logsWritten = true;
    }

	/**
	 * Appends every launcher loaded for the test so the monitor and reports count them, but runs
	 * only the first one, on node 0. An ERROR or FAILURE suite status is kept: a FAILURE followed
	 * by a SUCCESS leaves the suite at FAILURE. The argument map is replaced by the latest test's.
	 */
	public Status executeTestInSingleSession(SuiteInfo testSuiteInfo) {
        testSuiteInfo.put("suiteReportId", suiteInfo.suiteReportId());
		DSuiteLoader suiteLoader = new DSuiteLoader(testSuiteInfo, this);
        List<DTestLauncher> dTestLaunchers = suiteLoader.getDTestLaunchers();
        scripts.addAll(dTestLaunchers);    
        this.jsToArgsMap = suiteLoader.getJsToArgsMap();
        
        DNode node = nodes.get(0);
        DTestLauncher dTestLauncher = dTestLaunchers.get(0);
		Status status = dTestLauncher.executeTestInSingleSession(node.getHost(),
                                                                node.getPort(),
                                                                node.getNodeReportid());
		node.incrementScriptCount();
		node.persist(testSuiteInfo.suiteReportId());
        if(suiteStatus == Status.ERROR || suiteStatus == Status.FAILURE) {
        	// Do nothing
        } else {
        	suiteStatus = status;
        }
		return status;
	}

	/**
	 * Returns the list's string form, for example "[NOT_SUPPORTED: a]", and empties it.
	 */
	public String getMessages() {
		String msg = messages.toString();
		messages.clear();
		return msg;
	}

	public void addToMessages(String message) {
		messages.add(message);
		updateCount = true;
	}

	/**
	 * Builds a one-line progress summary such as "Testcases: 3/5, Scripts: 2/4 BROWSER: chrome";
	 * the testcases part appears only when the testcase total is non-null. PostgreSQL folds
	 * unquoted aliases to lower case, hence the lower-case keys on that branch. The flag is reset
	 * even when the query fails.
	 */
	public String getSummaryInfo() {
		if (!updateCount) return "";
		String suiteId = suiteInfo.suiteReportId();
		String msg = "";
		try {
			String suiteReportId = SQLUtils.sqlString(suiteId);
			String sql = "select TCCOUNT as TTOTAL, TCPASSED as TSUC, PASSEDCOUNT as SSUC, "
					+ "(select count('SCRIPTREPORTID') from SCRIPTREPORTS where suiteReportId="
					+ suiteReportId + ") as STOTAL, BROWSERTYPE as BROWSER from SUITEREPORTS"
					+ " where suiteReportId=" + suiteReportId;
			
			ArrayList<LinkedHashMap<String, String>> rows = reportDB.selectAsMapList(sql);
			LinkedHashMap<String,String> row = rows.get(0);
			
			if(Configuration.getDBType().equals("postgresql")){
				if(row.get("ttotal") != null){
					msg +=  "Testcases: " + (row.get("tsuc") == null ? "0" : row.get("tsuc")) + "/" + (row.get("ttotal") == null ? "0" : row.get("ttotal")) + ", ";
				}
				msg += "Scripts: " + (row.get("ssuc") == null ? "0" : row.get("ssuc")) + "/" + (row.get("stotal") == null ? "0" : row.get("stotal"));
				
				if(!Utils.isBlankOrNull(row.get("browser"))) {
					msg += " BROWSER: " + row.get("browser");
				}
			}else{
				if(row.get("TTOTAL") != null){
					msg +=  "Testcases: " + (row.get("TSUC") == null ? "0" : row.get("TSUC")) + "/" + (row.get("TTOTAL") == null ? "0" : row.get("TTOTAL")) + ", ";
				}
				msg += "Scripts: " + (row.get("SSUC") == null ? "0" : row.get("SSUC")) + "/" + (row.get("STOTAL") == null ? "0" : row.get("STOTAL"));
				
				if(!Utils.isBlankOrNull(row.get("BROWSER"))) {
					msg += " BROWSER: " + row.get("BROWSER");
				}
			}
			

		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		updateCount = false;
		return msg;
	}

	/**
	 * Adds each script's coverage entry to the summary under its key; no coverage data adds
	 * nothing, and errors are logged.
	 */
	public void addJSCodeCoverageReport(SuiteInfo suiteInfo, SuiteSummary suiteSummary, boolean isSahiScript) {
		try {
		    String suiteReportId = suiteInfo.suiteReportId();

		    JSCodeCoverage jsCodeCoverage = new JSCodeCoverage(isSahiScript);
		    Map<String, Map<String,Object>> codeCoverageData = jsCodeCoverage.getCodeCoverageData(suiteReportId);

		    // See if any scripts have JSCC. If not, return
		    if(codeCoverageData.size() == 0) return;

		    Set<String> keySet = codeCoverageData.keySet();

		    for(String md5Hex : keySet) {
		        // write for a single script
		        suiteSummary.addJSCodeCoverageReport(md5Hex, codeCoverageData.get(md5Hex));
		    }
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}
	
    /**
     * A dependency is "id" or "id:STATUS", with SUCCESS by default; ALL or ANY accept any finished
     * status. The result is RUNNING while a dependency is unfinished, FAILURE on a mismatch unless
     * avoidSkipping is set, and FAILURE when the run is killed or timed out first. Satisfied
     * entries are removed from the launcher. Example: with ["s1:FAILURE", "s2"], s1 failed and s2
     * running, s1 is removed and RUNNING is returned.
     */
    public Status getDependStatus(DTestLauncher dTestLauncher) {
        if(dTestLauncher == null || dTestLauncher.getScriptDepends() == null || dTestLauncher.getScriptDepends().isEmpty()) {
            return Status.SUCCESS;
        }
        // The loop works on a copy because satisfied entries are removed from the launcher's own
        // list.
        Set<String> dependsTemp = new HashSet<String>();
        dependsTemp.addAll(dTestLauncher.getScriptDepends());
            
		String avoidSkipping = suiteInfo.isAvoidSkipping();
		boolean isAvoidSkipping = false;
		if(!Utils.isBlankOrNull(avoidSkipping) && avoidSkipping.equalsIgnoreCase("true")) {
			isAvoidSkipping = true;
		} 
        
        for(String eachDepends : dependsTemp) {
            String dependEntry = eachDepends;
            String dependStatus = Status.SUCCESS.toString();
            
            int ix = eachDepends.indexOf(":");
            if(ix != -1) {
                dependStatus = eachDepends.substring(ix + 1);
                eachDepends = eachDepends.substring(0, ix);
            }
          
            Status status = getCurrentStatusOfDepend(eachDepends.trim());
            // In sequential mode an unfinished dependency gets up to 3 more one-second polls
            // before the decision.
            if(checkIsSequential() && !statusIsDoneOrKilledOrTimedOut(status)) {
                for(int i = 0; i < 3; i++ ){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        logger.info(e.getMessage());
                    }
                    status = getCurrentStatusOfDepend(eachDepends.trim());
                    if(statusIsDoneOrKilledOrTimedOut(status)) break;
                }
            }

            if(!status.isDone()) {
                if(killed || isTimedOut) return Status.FAILURE;
                else return Status.RUNNING; 
            } 
            
            // Example: "login:FAILURE" while login finished SUCCESS gives FAILURE, so the launcher
            // is marked to be skipped.
            if(!isAvoidSkipping && !(dependStatus.equalsIgnoreCase("ALL") ||dependStatus.equalsIgnoreCase("ANY") || status.toString().equalsIgnoreCase(dependStatus))) {
                return Status.FAILURE; 
            }
            
            dTestLauncher.getScriptDepends().remove(dependEntry);
        }
        return Status.SUCCESS;
    }
    
    /**
     * Killed or timed out counts as finished for the sequential wait, so it stops early.
     */
    public boolean statusIsDoneOrKilledOrTimedOut(Status status) {
        return status.isDone() || killed || isTimedOut;
    }
    
    public Status getCurrentStatusOfDepend(String depends) {
    	if (depends.startsWith(SAHI_)) {
    		return getCurrentStatusOfSuite(depends);
    	}
    	return getCurrentStatusOfScript(depends);
	}

	/**
	 * Substring checks run in a fixed order, so "ABORTED_TIMEOUT" and "USER_ABORTED" map to
	 * ABORTED and "FAILURE_RETRY" maps to FAILURE; no match, such as RUNNING, gives RUNNING.
	 */
	public Status getCurrentStatusOfSuite(String depends) {
		String sql = "SELECT SUITESTATUS FROM SUITEREPORTS WHERE SUITEREPORTID = " + SQLUtils.sqlString(depends);
		String result = reportDB.selectSQL(sql);
		if (result.contains(SUCCESS)) {
			return Status.SUCCESS;
		}else if (result.contains(FAILURE)) {
			return Status.FAILURE;
		}else if (result.contains(SKIPPED)) {
			return Status.SKIPPED;
		}else if (result.contains(ABORTED)) {
			return Status.ABORTED;
		}else if (result.contains(ERROR)) {
			return Status.ERROR;
		}
		return Status.RUNNING;
	}

	/**
	 * An id unknown to this run counts as SUCCESS, so it never blocks; a null status or a lookup
	 * exception leaves RUNNING.
	 */
	public Status getCurrentStatusOfScript(String depends) {
		Status status = Status.RUNNING;
		if(dependsInfo.containsKey(depends)) {
			try {
				status = dependsInfo.get(depends).getStatus();
				if(status == null) {
				    status = Status.RUNNING;
				} 
			} catch (Exception exception) {
				logger.warning(Utils.getStackTraceString(exception));
			} 
		} else { 
			status = Status.SUCCESS; 
		}
		return status;
	}

	
}
