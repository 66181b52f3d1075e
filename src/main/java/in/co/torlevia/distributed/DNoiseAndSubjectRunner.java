/*
 * Runs a load test that ramps up background "noise" scripts across nodes and repeatedly runs a
 * "subject" script at each load level. executeLoad first checks the browserStatus passed in. If
 * that text is non-blank, the suite ends as FAILURE without starting anything. Otherwise, at each
 * step it starts more noise launchers through executeOnAnyNode, then runs the subject script a set
 * number of times. getBrowserStatus checks capacity beforehand by asking each node's capacity
 * endpoint over HTTP. Launchers collect in scripts and noises, so cleanup and killAllNoises can
 * reach them all.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.report.ReportHelper2;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.TriggerEmailTimer;
import net.sf.torlevia.util.Utils;

public class DNoiseAndSubjectRunner extends DSuiteRunner {
	private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.DNoiseAndSubjectRunner");	
	/**
	 * Every noise launcher ever created, including any whose dispatch failed, so all of them are
	 * stopped and cleaned up.
	 */
	private ArrayList<DTestLauncher> noises = new ArrayList<DTestLauncher>();
	/**
	 * Non-blank text here is treated as a capacity error, and executeLoad then ends the suite as
	 * FAILURE.
	 */
	String browserStatus = null;

	public DNoiseAndSubjectRunner(SuiteInfo suiteInfo) {
		super();
		this.suiteInfo = suiteInfo;
	}
	public DNoiseAndSubjectRunner(SuiteInfo suiteInfo, String browserStatus) {
		super();
		this.suiteInfo = suiteInfo;
		this.browserStatus = browserStatus;
	}

	public Status executeLoad() {
		suiteInfo.setIsLoadS("true");
		this.suiteStatus = Status.RUNNING;
		scripts = new ArrayList<DTestLauncher>();
		NoiseInfo noiseInfo = suiteInfo.noiseInfo();
		int min = getInt(noiseInfo.min()); 
		int max = getInt(noiseInfo.max());
		int step = getInt(noiseInfo.incrementBy());
		int interval = getInt(noiseInfo.interval());

		suiteSummary.init(suiteInfo);

		initNodes();
		if(suiteInfo.isSendEmail() && suiteInfo.isSendEmailPeriodically()) {
			triggerEmail = new TriggerEmailTimer(suiteInfo.suiteReportId(), suiteInfo.emailProp(), suiteInfo.suiteId(),true,suiteInfo.getSendEmailPeriodicallyTime());
			triggerEmail.trigger();
		}
		syncUnsyncedNodesPeriodically();

		boolean success = false;
		if (!Utils.isBlankOrNull(browserStatus)) {
			suiteStatus = Status.FAILURE;
			updateSuiteReportDelayed(suiteStatus);
			stopSyncing();
			dinitNodes();
			cleanup();
			logsWritten = true;
			return suiteStatus;
		}

		// Noise launchers are cumulative: the first pass starts min, and each later pass adds
		// step. For example, min 2, max 6 and step 2 give 2, 4, then 6 running. If min exceeds
		// max, the loop never runs, success stays false and the status becomes LOAD_EXHAUSTED.
		for (int i = min; i <= max; i += step) {
			long start = System.currentTimeMillis();
			success = startNoiseThreads(i == min ? min : step);
			if (!success) {
				logger.info("Load has been exhausted on all nodes. Cannot start more noise threads");
				break;
			}
			int sample = 0;
			int numOfSubjectRun = subjectRepeatCount();
			while (sample++ < numOfSubjectRun) {
				runSubject(i);	
			}
			long end = System.currentTimeMillis();
			// Each level is held for interval seconds in total. With interval 60 and a pass that
			// took 45000 ms, the code sleeps 15000 ms. A pass that overruns gets no sleep.
			int leftOver = (int) (interval * 1000 - (end - start));
			logger.info("------- Noise threads running: " + i);
			if (leftOver > 0) {
				Utils.sleep(leftOver);
			}
		}
		killAllNoises();
		stopSyncing();
		dinitNodes();
		// LOAD_EXHAUSTED means a step could not place all its noise launchers on a node.
		suiteStatus = success ? Status.SUCCESS : Status.LOAD_EXHAUSTED;		
		ReportHelper2.writeSuiteAnalysisToFS(suiteInfo);
		updateSuiteReportDelayed(suiteStatus);
		updateReconciledReport(suiteInfo);
		cleanup();
		logsWritten = true;
		return suiteStatus;
	}
	
	/**
	 * Returns an empty string when both browsers have capacity, or else a message. Node entries
	 * are split on "|" or "," after all spaces are removed.
	 */
	public String getBrowserStatus(String availableNodes) {
		availableNodes = availableNodes.replace(" ", "");
		String[] nodesAr = availableNodes.split("[|,]");
		String noiseBrowser = suiteInfo.noiseInfo().noiseBrowserType();
		String subjectBrowser = suiteInfo.browserType();
		int noiseMaxCapacity = getInt(suiteInfo.noiseInfo().max());
		int noiseBrowserCapacity = getnoiseBrowserCapacity(nodesAr,
				noiseBrowser,noiseMaxCapacity);
		if (noiseBrowserCapacity == 0) {
			return "Noise Browser Not Found";
		} else if (noiseBrowserCapacity < noiseMaxCapacity) {
			return "Maximum value of noise scripts provided : "
					+ noiseMaxCapacity
					+ " is greater than the browser capacity :"
					+ noiseBrowserCapacity + " in all the available nodes.";
		}
		int subBrowserCapacity = 0;
		Map<String, BrowserType> browserTypes = BrowserTypesLoader
				.getAvailableBrowserTypes();
		if (!Utils.isBlankOrNull(suiteInfo.subjectNode()))
			subBrowserCapacity = getSubBrowserCapacity(suiteInfo.subjectNode(),
					subjectBrowser);
		// Without a subject node, the subject browser only has to be among the locally loaded
		// browser types. With one, that node must report a capacity above zero.
		if ((Utils.isBlankOrNull(suiteInfo.subjectNode()) && !browserTypes
				.containsKey(subjectBrowser))
				|| (!Utils.isBlankOrNull(suiteInfo.subjectNode()) && subBrowserCapacity == 0)) {
			return "Subject Browser Not Found";
		}
		return "";
	}
	
	/**
	 * A missing response or a non-numeric body counts as zero capacity.
	 */
	public int getSubBrowserCapacity(String node, String subBrowser) {
		int subBrowserCapacity = 0;
		String[] hostAndPort = getHostAndPort(node);
		byte[] resp = Utils
				.readURL("http://" + hostAndPort[0] + ":" + hostAndPort[1]
						+ "/_s_/dyn/Driver_getCapacityStatus?browserType="
						+ subBrowser);
		if (resp != null) {
			String browsersCapacity = new String(resp);
			try {
				subBrowserCapacity = Integer.parseInt(browsersCapacity);
			} catch (Exception e) {
				logger.info("Unable to retreive browser capacity"
						+ e.getMessage());
			}
		}
		return subBrowserCapacity;
	}
	
	/**
	 * Sums the capacity reported by each distinct node entry, skipping repeats. Summing stops once
	 * the total exceeds the maximum. For example, entries a,a,b reporting 3 and 4 with a maximum
	 * of 5 give 3, then 7, then stop.
	 */
	public int getnoiseBrowserCapacity(String[] nodesAr, String noiseBrowser,
			int noiseMaxCapacity) {
		int browserCapacity = 0;
		ArrayList<String> diffNodes = new ArrayList<String>();
		for (String node : nodesAr) {
			String[] hostAndPort = getHostAndPort(node);
			if (!diffNodes.contains(node)) {
				diffNodes.add(node);
				byte[] resp = Utils
						.readURL("http://" + hostAndPort[0] + ":"
								+ hostAndPort[1]
								+ "/_s_/dyn/Driver_getCapacityStatus?browserType="
								+ noiseBrowser);
				if (resp != null) {
					String browsersCapacity = new String(resp);
					if (browsersCapacity != null) {
						try {
							browserCapacity += Integer
									.parseInt(browsersCapacity);
						} catch (NumberFormatException e) {
							logger.info("Unable to retreive browser capacity"
									+ e.getMessage());
						}
					}
				}
				if(browserCapacity > noiseMaxCapacity)
					break;
			}
		}
		return browserCapacity;
	}

	/**
	 * Falls back to 3 when the count is missing or is not a number.
	 */
	private int subjectRepeatCount() {
		try{
			String count = suiteInfo.subjectRepeatCount();
			if(count == null)
				return 3;
			return getInt(count);
		} catch(Exception e) {
			return 3;
		}
	}

	private int getInt(String value) {
		return Integer.parseInt(value);
	}

	private void killAllNoises() {
		for (DTestLauncher dTestLauncher : noises) {
			try {
				dTestLauncher.stop(false);
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}

	/**
	 * The launcher is added to scripts before it runs, so cleanup covers it even if execute
	 * throws. The subject goes to the first listed subject node, or to this host's configured port
	 * when none is set.
	 */
	private void runSubject(int currentLoad) {
		DTestLauncher subjectTest = new DTestLauncher(suiteInfo.suitePath(),
				suiteInfo.suitePath(), suiteInfo.baseURL(), suiteInfo, this);
		subjectTest.setLoad(currentLoad);
		scripts.add(subjectTest);
		String subHost = "";
		int subPort = 0;
		String subjectNodes = suiteInfo.subjectNode();
		try {
			if(Utils.isBlankOrNull(subjectNodes)) {
				subHost = "localhost";
				subPort = Configuration.getPort();
			} else{
				String[] subjectNodeArr = subjectNodes.split("[|,]");
				String[] hostAndPort = getHostAndPort(subjectNodeArr[0]);
				subHost = hostAndPort[0];
				subPort = Integer.parseInt(hostAndPort[1]);
			}		
			subjectTest.execute(subHost, subPort, "", true);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * One shared SuiteInfo serves every noise launcher in this batch. The method returns false as
	 * soon as executeOnAnyNode reports that no node can take one. The launchers already started
	 * keep running until killAllNoises.
	 */
	private boolean startNoiseThreads(int count) {
		NoiseInfoBase noiseInfo = suiteInfo.noiseInfo();
		SuiteInfo noiseSuiteInfo = new SuiteInfo(noiseInfo.noisePath(),
				suiteInfo.baseURL(), noiseInfo.noiseBrowserType(), noiseInfo.get("originalSuitePath"));

		for (int i = 0; i < count; i++) {
			DTestLauncher noiseTest = new DTestLauncher(noiseInfo.noisePath(),
					noiseInfo.noisePath(), noiseSuiteInfo.baseURL(),
					noiseSuiteInfo, this);
			noiseTest.setNoise(true);
			noises.add(noiseTest);
			boolean areNodesAvailable = executeOnAnyNode(noiseTest, true);
			if(!areNodesAvailable) {
				logger.info("No nodes available");
				return false;
			}
		}
		// Pauses for a second after the whole batch is dispatched, before the subject runs.
		Utils.sleep(1000L);
		return true;
	}

	@Override
	protected void cleanup() {
		if (scripts != null) {
			for (DTestLauncher script : scripts) {
				try {
					script.cleanup();
				} catch (Exception e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
		}
		for (DTestLauncher dTestLauncher : noises) {
			try {
				dTestLauncher.cleanup();
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
		// The delete request to each synced node runs on its own thread, so cleanup does not wait
		// for slow nodes or check their replies.
		for (final DNode node : nodes) {
			if (node.getSynced()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Utils.readURL("http://"
								+ node.getHost()
								+ ":"
								+ node.getPort()
								+ "/_s_/dyn/pro/Synchronizer_delete?filePath="
								+ Utils.encode(suiteInfo.copiedScriptsPath()));
					}
				}).start();
			}
		}
		if(!masterIsNode) {
			Utils.deleteDir(Configuration.getAbsoluteUserPath(suiteInfo.copiedScriptsPath()));
		}
		if(suiteRunFromTempStagingDir()) {
			// Copies the original scripts back into the debug path while holding stagingCopyLock.
			// A failure is only logged.
			synchronized (stagingCopyLock) {
				try {
					FileUtils.copyDir(Configuration.getAbsoluteUserPath(suiteInfo.origScriptsPath()),
							Configuration.getAbsoluteUserPath(suiteInfo.debugScriptsPath()));
				} catch (Exception e) {
					logger.info("Failed to copy over scripts to staging folder. Exception is " + e.getMessage());
				}
			}
		}
	}

	@Override
	public void kill() {
		logger.info("PLEASE NOTE: Stop ALL has not yet been implemented for load run");
	}

}
