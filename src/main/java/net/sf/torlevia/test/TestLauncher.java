/*
 * Runs one playback. The constructor registers the launcher on its session and under the suite id,
 * so that RhinoScriptRunner can stop it. run calls play once, or repeatedly for noise scripts,
 * then unregisters, runs onEnd and posts the last result XML. play resets the per-run state and
 * feeds the player's callbacks into addStep and the test-case methods, then builds the result
 * string. stopStatus is written by stop, read by the step listener to end playback, and overrides
 * every pass or fail status.
 */
package net.sf.torlevia.test;

import java.io.File;
import java.util.Date;
import java.util.logging.Logger;

import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.ScriptInfo;
import net.sf.torlevia.playback.ScriptPlayer;
import net.sf.torlevia.rhino.RhinoScriptRunner;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.Utils;

/**
 * Plays one script on this instance (a node) for a launcher of a run, through the playback engine,
 * and sends the result XML (the steps, test cases and status; see config/db/script_sql_gen.xsl)
 * to resultURL on the run's master. A noise script of a load run is played over and over until it
 * is stopped, and reports nothing.
 */
public class TestLauncher implements Runnable {
	private static final Logger logger = Logger.getLogger("net.sf.torlevia.test.TestLauncher");
	private final ScriptInfo scriptInfo;
	private final Session session;
	private final String resultURL;
	private final Runnable onEnd;
	/**
	 * Volatile because stop is called from another thread than the one running the playback.
	 */
	private volatile Status stopStatus;
	/**
	 * This field and those below it up to tcStart are reset at the start of each play and filled
	 * by the listener callbacks.
	 */
	private StringBuilder steps;
	private StringBuilder testCases;
	private int stepCount;
	private int failures;
	private int tcCount;
	private int tcPassed;
	private String testCase;
	private String tcFailure;
	private long tcStart;

	public TestLauncher(ScriptInfo scriptInfo, Session session, String resultURL, Runnable onEnd) {
		this.scriptInfo = scriptInfo;
		this.session = session;
		this.resultURL = resultURL;
		this.onEnd = onEnd;
		// Registration happens here rather than in run, so a suite abort can reach the launcher
		// before its thread starts.
		session.setTestLauncher(this);
		RhinoScriptRunner.addSessionCommonScript(scriptInfo.getSuiteId(), session);
	}

	public void run() {
		String xml = null;
		try {
			// A normal script plays once; a noise script replays with a one-second pause until
			// stopped, and xml keeps only the last pass.
			do {
				xml = play();
				if (scriptInfo.isNoise()) {
					Utils.sleep(1000);
				}
			} while (scriptInfo.isNoise() && stopStatus == null);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		} finally {
			RhinoScriptRunner.removeSessionCommonScript(scriptInfo.getSuiteId(), session);
			onEnd.run();
		}
		try {
			if (!scriptInfo.isNoise()) {
				Utils.readURLThrowException(resultURL, "POST", xml);
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Ends the playback after its current step: as aborted by the user, or else by a timeout.
	 */
	public void stop(Session session, boolean userAborted) {
		stopStatus = userAborted ? Status.USER_ABORTED : Status.ABORTED_TIMEOUT;
	}

	private String play() {
		long start = System.currentTimeMillis();
		steps = new StringBuilder();
		testCases = new StringBuilder();
		// Chained assignment zeroes all four counters.
		stepCount = failures = tcCount = tcPassed = 0;
		String name = new File(scriptInfo.getScriptPath()).getName();
		// null means no test case has been opened yet in this pass.
		testCase = null;
		boolean passed = ScriptPlayer.play(scriptInfo.getScriptAbsolutePath(), new ScriptPlayer.Listener() {
			public boolean step(String message, String debugInfo, String failure) {
				addStep(message, debugInfo, failure);
				// Returning false is how a stop request reaches the player.
				return stopStatus == null;
			}

			public void testCase(String name) {
				startTestCase(name);
			}
		});
		// A script that declares no test case is reported as one, named after the file and timed
		// from the start of play.
		if (testCase == null) {
			testCase = name;
			tcStart = start;
		}
		// Closes the last open test case, which no later testCase callback would close.
		endTestCase();
		// A stop wins over the result: a user abort gives USER_ABORTED even if every step passed.
		Status status = stopStatus != null ? stopStatus : passed ? Status.SUCCESS : Status.FAILURE;
		return "<result><summary>" + Utils.createSimpleXMLTag("scriptName", name) + "<steps>" + stepCount + "</steps><failures>" + failures
				+ "</failures><errors>0</errors><status>" + status + "</status><timeTaken>" + (System.currentTimeMillis() - start)
				+ "</timeTaken><tcCount>" + tcCount + "</tcCount><tcPassed>" + tcPassed + "</tcPassed><tcFailed>" + (tcCount - tcPassed)
				+ "</tcFailed></summary><testCaseSummaries>" + testCases + "</testCaseSummaries><steps>" + steps + "</steps></result>";
	}

	private void addStep(String message, String debugInfo, String failure) {
		stepCount++;
		if (failure != null) {
			failures++;
			// Keeps only the first failure message of the current test case.
			tcFailure = tcFailure == null ? failure : tcFailure;
		}
		steps.append("<step><stepId>").append(stepCount).append("</stepId>").append(Utils.createSimpleXMLTag("stepMessage", message))
				.append("<messageType>").append(failure == null ? Status.SUCCESS : Status.FAILURE).append("</messageType>")
				.append(Utils.createSimpleXMLTag("debugInformation", debugInfo)).append(Utils.createSimpleXMLTag("failureMessage", failure))
				.append(Utils.createSimpleXMLTag("messageTimestamp", SQLUtils.format(new Date()))).append("</step>");
	}

	private void startTestCase(String name) {
		// Opening a test case closes the previous one, so each step belongs to the latest test
		// case.
		if (testCase != null) {
			endTestCase();
		}
		testCase = name;
		tcStart = System.currentTimeMillis();
	}

	private void endTestCase() {
		tcCount++;
		// Each test case is judged only on its own steps, because tcFailure is cleared at the end
		// of this method.
		Status status = stopStatus != null ? stopStatus : tcFailure == null ? Status.SUCCESS : Status.FAILURE;
		// tcFailed is later tcCount minus tcPassed, so aborted test cases count as failed; for
		// example, three test cases with one failure give tcPassed 2 and tcFailed 1.
		tcPassed += status == Status.SUCCESS ? 1 : 0;
		testCases.append("<testCaseSummary>").append(Utils.createSimpleXMLTag("testCaseReportId", testCase))
				.append(Utils.createSimpleXMLTag("description", testCase)).append("<status>").append(status).append("</status><timeTaken>")
				.append(System.currentTimeMillis() - tcStart).append("</timeTaken>").append(Utils.createSimpleXMLTag("failureMessage", tcFailure))
				.append("</testCaseSummary>");
		tcFailure = null;
	}
}
