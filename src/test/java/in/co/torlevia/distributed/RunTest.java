/*
 * Drives suite runs end to end over HTTP: each test writes its scripts with suite(), starts a run
 * through tfc() on a TFCConnector handler, polls getStatus with waitForEnd() and then checks the
 * outcome in the ReportDB tables, the report pages and the mails the GreenMail server receives.
 * The node instance from startNode() is shared by all tests, and its user data dir is read
 * directly to see what was copied to it. A few tests instead work on DSuiteRunner, DTestLauncher
 * and CapacityTracker inside this JVM. Each test uses its own report ids, so queries filtered by
 * SUITEREPORTID only see that test's rows.
 */
package in.co.torlevia.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.sf.torlevia.TestServer.page;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import jakarta.mail.internet.MimeMessage;
import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.Utils;

/**
 * Suite runs (D1-D7) through TFCConnector on suites of three scripts under the scripts folder, one
 * of which does not parse (the playback stand-in plays them), with a second instance of the
 * program in its own JVM as a node.
 */
public class RunTest {
	private static final String R = "/_s_/dyn/pro/DBReports_";
	/**
	 * Port of the GreenMail SMTP server, handed to runs as mail.port inside emailProp so their
	 * mails reach it.
	 */
	private static final int SMTP_PORT = TestServer.freePort();
	/**
	 * Both set once in startNode(); nodeUserData is where tests look for scripts copied to the
	 * node under temp/copied.
	 */
	private static int nodePort;
	private static Path nodeUserData;

	/**
	 * Receives the mails that runs started with sendEmail=true send to localhost on SMTP_PORT.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(SMTP_PORT, "localhost", ServerSetup.PROTOCOL_SMTP));

	/**
	 * scripts/name/ with a.sah and b.sah (they pass), c.sah (does not parse) and name.suite.
	 */
	static String suite(String name) throws Exception {
		// start() boots the program on its first call and sets torlevia.userdata, so it must run
		// before Configuration.getUserDataDir() resolves the folder.
		TestServer.start();
		Path dir = Path.of(Configuration.getUserDataDir(), "scripts", name);
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("a.sah"), "_navigateTo(\"/\");\n_click(_link(\"Cart\"));\n");
		Files.writeString(dir.resolve("b.sah"), "_assertExists(_div(\"total\"));\n");
		// The unbalanced parenthesis makes c.sah fail to parse, so each run of this suite has one
		// failed script.
		Files.writeString(dir.resolve("c.sah"), "_click(_link(\"Pay\");\n");
		// Only b.sah carries its own start URL; the other lines leave the run's baseURL in force.
		Files.writeString(dir.resolve(name + ".suite"), "a.sah\nb.sah http://example.com/\nc.sah\n");
		// The path is relative to the user data dir, the form suitePath takes in every handler.
		return "scripts/" + name + "/" + name + ".suite";
	}

	/**
	 * Sends a GET to the named TFCConnector handler, fails the test with the handler name and body
	 * unless the answer is 200, and returns the body; parameters must already be URL-encoded.
	 */
	static String tfc(String handler, String parameters) throws Exception {
		java.net.http.HttpResponse<String> response = TestServer.get("/_s_/dyn/pro/TFCConnector_" + handler + "?" + parameters);
		assertEquals(200, response.statusCode(), handler + ": " + response.body());
		return response.body();
	}

	/**
	 * The parameters of a run of suitePath as report id, in chrome.
	 */
	static String run(String id, String suitePath) {
		// Only baseURL is encoded, since the suite paths used here hold only letters, digits, dots
		// and slashes.
		return "suiteReportId=" + id + "&suitePath=" + suitePath + "&browserType=chrome&baseURL=" + Utils.encode("http://localhost/") + "&threads=3";
	}

	static String status(String id) throws Exception {
		return tfc("getStatus", "suiteReportId=" + id);
	}

	/**
	 * Polls every 200 ms, at most 150 times (about 30 s), while the status is empty, INITIAL or
	 * RUNNING; it returns the last status even if the run is still going, so the caller's
	 * assertion shows it.
	 */
	static String waitForEnd(String id) throws Exception {
		String status = status(id);
		for (int i = 0; i < 150 && (status.isEmpty() || "INITIAL".equals(status) || "RUNNING".equals(status)); i++) {
			Thread.sleep(200);
			status = status(id);
		}
		return status;
	}

	@BeforeAll
	static void startNode() throws Exception {
		// startNode() also starts this instance first, and both stay up for the whole test run.
		nodePort = TestServer.startNode();
		nodeUserData = TestServer.nodeUserData();
	}

	@Test
	void suiteRunsOnThisInstanceIntoTheReportsAndMailsItsResult() throws Exception {
		// Plays on this instance, writes the failed scripts to failed.suite and mails the result.
		tfc("execute", run("d1run", suite("d1")) + "&failedScriptsSuite=scripts/d1/failed.suite&sendEmail=true&emailProp="
				+ Utils.encode("mail.port=" + SMTP_PORT + "\nmail.to=team@example.com"));

		assertEquals("FAILURE", waitForEnd("d1run"));
		Map<String, String> suite = ReportDB.getInstance().selectAsMapList("select * from SUITEREPORTS where SUITEREPORTID = ?", "d1run").get(0);
		// Three scripts where a.sah and b.sah pass and c.sah fails give total, passed and failed
		// counts of "3 2 1".
		assertEquals("3 2 1", suite.get("TOTALCOUNT") + " " + suite.get("PASSEDCOUNT") + " " + suite.get("FAILEDCOUNT"));
		// Only c.sah is written back, followed by the run's baseURL.
		assertEquals("c.sah http://localhost/\n", Files.readString(Path.of(Configuration.getUserDataDir(), "scripts/d1/failed.suite")));
		// The id of c.sah's script report ties the suite report page to the script report that
		// shows the parse error.
		String scriptReportId = ReportDB.getInstance().selectSingleValue("select SCRIPTREPORTID from SCRIPTREPORTS where SCRIPTNAME = 'c.sah' and SUITEREPORTID = 'd1run'");
		assertTrue(page("suiteReport?id=d1run").contains(scriptReportId));
		assertTrue(page("scriptReport?id=" + scriptReportId).contains("missing ) after argument list"));
		assertTrue(page("failureReport?id=d1run").contains("\"name\":\"c.sah\""));
		assertTrue(page("testCaseReport?id=d1run").contains("b.sah"));
		assertTrue(page("execute").contains("d1.suite"));
		assertTrue(Files.exists(Path.of(Configuration.getLogsRoot(), "playback/d1run/html")));
		// Waits up to 10 s for one mail, whose subject starts with the final status and the
		// browser type in brackets.
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertTrue(mail.getSubject().startsWith("FAILURE [chrome]"), mail.getSubject());

		// A suite file that does not exist still ends the run with FAILURE instead of leaving it
		// running.
		tfc("execute", run("d1none", "scripts/d1/nosuch.suite"));
		assertEquals("FAILURE", waitForEnd("d1none"), "a suite file that is not there");
	}

	@Test
	void distributedRunSyncsScriptsToTheNodesRunsOnBothAndSkipsANodeThatIsDown() throws Exception {
		String suitePath = suite("d2");
		// Three nodes: this instance (start() returns its port), the node JVM, and a free port
		// where nothing listens.
		tfc("runDistributedSuite", run("d2run", suitePath) + "&nodes=localhost:" + TestServer.start() + ",localhost:" + nodePort + ",localhost:" + TestServer.freePort());

		assertEquals("FAILURE", waitForEnd("d2run"));
		ReportDB db = ReportDB.getInstance();
		// Script reports come from two ports only, so the node that was down got no scripts; the
		// two successes are a.sah and b.sah.
		assertEquals("2", db.selectSingleValue("select count(distinct NODEPORT) from SCRIPTREPORTS where SUITEREPORTID = 'd2run'"));
		assertEquals("2", db.selectSingleValue("select count(*) from SCRIPTREPORTS where SUITEREPORTID = 'd2run' and SCRIPTSTATUS = 'SUCCESS'"));
		String cpuNodes = "select count(distinct p.NODEREPORTID) from PERFORMANCEREPORT p join NODEREPORTS n on p.NODEREPORTID = n.NODEREPORTID where n.SUITEREPORTID = 'd2run'";
		// Both the removal of the node's copy folder for the run and the CPU rows from each node
		// can land after the status ends, so this waits up to about 10 s for both.
		for (int i = 0; i < 50 && (Files.exists(nodeUserData.resolve("temp/copied/d2run")) || !"2".equals(db.selectSingleValue(cpuNodes))); i++) {
			Thread.sleep(200);
		}
		assertEquals("2", db.selectSingleValue(cpuNodes));
		assertFalse(Files.exists(nodeUserData.resolve("temp/copied/d2run")));
		String nodes = page("nodeAnalysis?id=d2run");
		assertTrue(nodes.contains("" + nodePort) && nodes.contains("" + TestServer.start()), "both nodes");
		assertTrue(nodes.contains("MONITORTIME"), "and their CPU data");

		// syncNodes copies the suite's folder to the node without playing it; c.sah is copied
		// although it does not parse.
		tfc("syncNodes", "suitePath=" + suitePath + "&nodes=localhost:" + nodePort);
		assertTrue(Files.exists(nodeUserData.resolve("temp/copied/synced/d2/c.sah")));
	}

	@Test
	void statusIsRunningUntilTheRunEnds() throws Exception {
		// One thread plays the scripts one after another, which keeps the run RUNNING long enough
		// to be seen.
		tfc("execute", run("d3run", suite("d3")).replace("threads=3", "threads=1"));
		// Polls for up to about 1 s, in 20 ms steps, while the run is still INITIAL.
		for (int i = 0; i < 50 && "INITIAL".equals(status("d3run")); i++) {
			Thread.sleep(20);
		}
		assertEquals("RUNNING", status("d3run"));
		assertEquals("FAILURE", waitForEnd("d3run"));
	}

	@Test
	void scheduledRunStartsAtItsTime() throws Exception {
		// Truncates to a whole second and adds two, so 12:00:00.700 gives 12:00:02.000, an instant
		// the second-precision scheduleTime below names exactly.
		long time = System.currentTimeMillis() / 1000 * 1000 + 2000;
		tfc("schedulePlayback", run("d4run", suite("d4")) + "&scheduleTime=" + Utils.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time))));
		// Right after scheduling the run waits for its time, so it is still INITIAL.
		assertEquals("INITIAL", status("d4run"));
		assertEquals("FAILURE", waitForEnd("d4run"));
		String started = ReportDB.getInstance().selectSingleValue("select STARTTIME from SUITEREPORTS where SUITEREPORTID = 'd4run'");
		// The start time must not be before the scheduled instant; both sides are strings from
		// SQLUtils.format and are compared as text.
		assertTrue(started.compareTo(SQLUtils.format(new Date(time))) >= 0, started);
	}

	@Test
	void singleSessionKeepsAHeadlessBrowserOnTheNodeForItsScripts() throws Exception {
		suite("d5");
		String session = "singleSessionChildSessionId=d5session";
		// The session's browser is started on the node, and the handler answers true once it is
		// up.
		assertEquals("true", tfc("startSingleSession", session + "&suiteReportId=d5run&browserType=chrome&baseURL=about:blank&nodes=localhost:" + nodePort));
		assertEquals("true", tfc("isSingleSessionRunning", session));
		assertEquals("SUCCESS", tfc("executeTestInSingleSession", session + "&suitePath=scripts/d5/a.sah"));
		// Each script played in the session answers with its own status: a.sah passes, c.sah
		// fails.
		assertEquals("FAILURE", tfc("executeTestInSingleSession", session + "&suitePath=scripts/d5/c.sah"));
		tfc("stopSingleSession", session);
		assertEquals("false", tfc("isSingleSessionRunning", session));
		// Both scripts are recorded under d5run with the node's port.
		assertEquals("2", ReportDB.getInstance().selectSingleValue("select count(*) from SCRIPTREPORTS where SUITEREPORTID = 'd5run' and NODEPORT = ?", "" + nodePort));

		// The same child session id is reused after the stop, now on this instance.
		assertEquals("true", tfc("startSingleSession", session + "&suiteReportId=d5kill&browserType=chrome&baseURL=about:blank&nodes=localhost:" + TestServer.start()));
		assertEquals("SUCCESS", tfc("executeTestInSingleSession", session + "&suitePath=scripts/d5/a.sah"));
		tfc("killSingleSession", session);
		assertEquals("USER_ABORTED", waitForEnd("d5kill"), "a kill on this instance after a script has played");
		assertEquals("true", tfc("startSingleSession", session + "&suiteReportId=d5idle&browserType=chrome&baseURL=about:blank&nodes=localhost:" + TestServer.start()));
		tfc("killSingleSession", session);
		assertEquals("USER_ABORTED", waitForEnd("d5idle"), "a kill before any script has played");
		// Asks the Worker command directly whether the session's browser is still running.
		assertEquals("false", TestServer.get("/_s_/dyn/in.co.torlevia.command.Worker_isBrowserForSingleSessionRunning?" + session).body(), "and its browser is stopped");

		// An unknown browser type makes the start answer false, and its run ends with FAILURE.
		assertEquals("false", tfc("startSingleSession", session + "&suiteReportId=d5none&browserType=nosuch&baseURL=about:blank&nodes=localhost:" + nodePort));
		assertEquals("FAILURE", waitForEnd("d5none"), "a session whose browser did not start is not kept");
	}

	@Test
	void loadRunPlaysNoiseAndSubjectAtEachLevelIntoItsReconciledReport() throws Exception {
		suite("d6");
		// With the LOAD_ prefix, a.sah is the subject and b.sah the noise, with load levels from
		// min 1 to max 2 in steps of 1.
		tfc("runDistributedSuite", run("LOAD_d6run", "scripts/d6/a.sah").replace("threads=3", "threads=1") + "&noisePath=scripts/d6/b.sah&noiseBrowserType=chrome&min=1&max=2&incrementBy=1"
				+ "&nodes=localhost:" + nodePort);

		assertEquals("SUCCESS", waitForEnd("LOAD_d6run"));
		// The list starts with the column name, then the LOADCOUNT of each script report in order:
		// three reports at level 1 and three at level 2.
		assertEquals("[LOADCOUNT, 1, 1, 1, 2, 2, 2]", ReportDB.getInstance().selectAs1DList("select LOADCOUNT from SCRIPTREPORTS where SUITEREPORTID = 'LOAD_d6run' order by LOADCOUNT").toString());
		assertTrue(page("reconciledReport?id=LOAD_d6run").contains("a.sah"));
		assertTrue(Files.list(Path.of(Configuration.getLogsRoot(), "playback/LOAD_d6run/html")).anyMatch(f -> f.toString().contains("reconciled")));
	}

	@Test
	void runningSuiteMailsItsStateAsOftenAsAsked() throws Exception {
		// The small sendEmailPeriodically time makes the running suite mail its state again and
		// again, so at least two mails arrive and the first shows RUNNING.
		tfc("runSuite", run("d7run", suite("d7")).replace("threads=3", "threads=1") + "&sendEmail=true&sendEmailPeriodically=true&sendEmailPeriodicallyTime=0.01&emailProp="
				+ Utils.encode("mail.port=" + SMTP_PORT + "\nmail.to=team@example.com"));
		assertEquals("FAILURE", waitForEnd("d7run"));
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		assertTrue(smtp.getReceivedMessages()[0].getSubject().startsWith("RUNNING [chrome]"), smtp.getReceivedMessages()[0].getSubject());
	}

	@Test
	void nodeStartsScriptsOnlyWithinTheBrowserCapacityAndTheCPUThreshold() throws Exception {
		String script = Configuration.getAbsoluteUserPath(suite("d7b").replace("d7b.suite", "a.sah"));
		// Gives chrome a capacity of 1, so the node can hold one script of that type at a time.
		Files.writeString(Path.of(Configuration.getUserdataConfigPath(), "browser_types.xml"),
				"<browserTypes><browserType><name>chrome</name><path>/usr/bin/chromium</path><capacity>1</capacity></browserType></browserTypes>");
		Path settingsFile = Path.of(Configuration.getUserSettingsFilePath());
		try {
			assertEquals("1", TestServer.get("/_s_/dyn/Driver_getCapacityStatus?browserType=chrome").body());
			// Calls the node's Worker_execute directly, as a master would, with this instance as
			// masterPort; each call appends its own launcherId.
			String execute = "/_s_/dyn/pro/Worker_execute?browserType=chrome&threads=5&suiteReportId=d7b&masterPort=" + TestServer.start()
					+ "&scriptPath=" + Utils.encode(script) + "&launcherId=";
			// "INITIAL;0" means the script was taken on; while noise7 holds the only browser,
			// second7 gets RETRY.
			assertEquals("INITIAL;0", TestServer.get(execute + "noise7&noise=true").body());
			assertEquals("RETRY", TestServer.get(execute + "second7").body(), "the one chrome is taken");
			// Stopping noise7 frees the browser, and the loop retries third7 for up to about 6 s
			// until it is taken on.
			TestServer.get("/_s_/dyn/pro/Worker_stop?launcherId=noise7");
			String answer = null;
			for (int i = 0; i < 30 && !"INITIAL;0".equals(answer = TestServer.get(execute + "third7").body()); i++) {
				Thread.sleep(200);
			}
			assertEquals("INITIAL;0", answer);

			// A launch threshold of -1 puts any CPU reading over the threshold;
			// Configuration.init() re-reads the settings file.
			Files.writeString(settingsFile, "cpu_monitoring.launch_threshold_percentage=-1\n");
			Configuration.init();
			// The CPU check refuses with RETRY only when autoThreadEnabled is true; with false the
			// script is taken on.
			assertEquals("RETRY", TestServer.get(execute + "cpu7&autoThreadEnabled=true").body(), "over the CPU threshold");
			assertEquals("INITIAL;0", TestServer.get(execute + "cpu8&autoThreadEnabled=false").body());
		} finally {
			// Removes both files and re-reads the configuration so later tests see the default
			// settings.
			Files.delete(Path.of(Configuration.getUserdataConfigPath(), "browser_types.xml"));
			Files.deleteIfExists(settingsFile);
			Configuration.init();
		}
	}

	@Test
	void dataDrivenSuiteWaitsForDependsAndSkipsWhenOneIsNotMet() throws Exception {
		suite("dd");
		// c.sah has no depends; b.sah waits for c.sah to end with FAILURE; a.sah waits on c.sah
		// with no status named. c.sah fails, so b.sah plays and a.sah is skipped.
		Files.writeString(Path.of(Configuration.getUserDataDir(), "scripts/dd/dd.dd.csv"), "#script,url,tags,depends\nc.sah,,,\nb.sah,,,c.sah:FAILURE\na.sah,,,c.sah\n");
		tfc("execute", run("ddrun", "scripts/dd/dd.dd.csv") + "&failedScriptsSuite=scripts/dd/failed.dd.csv");

		assertEquals("FAILURE", waitForEnd("ddrun"));
		assertEquals("[SCRIPTNAME, a.sah, b.sah, c.sah][SCRIPTSTATUS, SKIPPED, SUCCESS, FAILURE]",
				ReportDB.getInstance().selectAs1DList("select SCRIPTNAME from SCRIPTREPORTS where SUITEREPORTID = 'ddrun' order by SCRIPTNAME").toString()
						+ ReportDB.getInstance().selectAs1DList("select SCRIPTSTATUS from SCRIPTREPORTS where SUITEREPORTID = 'ddrun' order by SCRIPTNAME"));
		String failed = Files.readString(Path.of(Configuration.getUserDataDir(), "scripts/dd/failed.dd.csv"));
		// The failed file keeps the rows of c.sah and a.sah exactly as written, and leaves out
		// b.sah, which passed.
		assertTrue(failed.contains("c.sah,,,\n") && failed.contains("a.sah,,,c.sah\n") && !failed.contains("b.sah"), failed);
	}

	@Test
	void aMetDependIsDroppedAlsoWhenItNamesTheStatus() throws Exception {
		// Works on the runner objects directly, with no server involved.
		DSuiteRunner runner = new DSuiteRunner();
		runner.setSuiteInfo(new SuiteInfo());
		DTestLauncher depend = new DTestLauncher("c.sah", "c.sah", "", runner.getSuiteInfo(), runner);
		// c.sah is recorded as failed before b.sah's depends are checked.
		depend.markFailureBecauseOfMultipleAborts();
		runner.dependsInfo.put("c.sah", depend);
		DTestLauncher launcher = new DTestLauncher("b.sah", "b.sah", "", runner.getSuiteInfo(), runner);
		// Both depends entries name c.sah, one with NOT_SUPPORTED and one with ANY; the check
		// yields SUCCESS and removes both from the launcher's list.
		launcher.setData("b.sah", Map.of("depends", "c.sah:NOT_SUPPORTED c.sah:ANY"), null);
		assertEquals(Status.SUCCESS, runner.getDependStatus(launcher));
		assertEquals("[]", launcher.getScriptDepends().toString());
	}

	@Test
	void capacitySlotsAreHandedOutOnceWhileTheCapacityIsUpdated() throws Exception {
		// With two slots, acquire hands out the lowest free one: 0, then 1. After the capacity
		// drops to 1, releasing slot 1 frees nothing usable, and acquire answers -1 because slot 0
		// is still held.
		CapacityTracker tracker = new CapacityTracker(2);
		assertEquals(0, tracker.acquire());
		assertEquals(1, tracker.acquire());
		tracker.updateCapacity(1);
		tracker.release(1);
		assertEquals(-1, tracker.acquire(), "slot 0 is still busy, slot 1 is gone");
		tracker.release(0);
		assertEquals(0, tracker.acquire());

		// Four threads each acquire and release 20000 times; held marks every slot in use, and
		// twice is set if a slot is handed out while already marked.
		CapacityTracker slots = new CapacityTracker(100000);
		boolean[] held = new boolean[100000];
		AtomicBoolean twice = new AtomicBoolean();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 20000; i++) {
					int slot = slots.acquire();
					if (slot == -1) continue;
					synchronized (held) {
						twice.compareAndSet(false, held[slot]);
						held[slot] = true;
					}
					synchronized (held) {
						held[slot] = false;
					}
					slots.release(slot);
				}
			});
			threads[t].start();
		}
		// Repeats updateCapacity with the same size while the first worker runs, up to 2000 times,
		// so updates race with acquire and release.
		for (int i = 0; i < 2000 && threads[0].isAlive(); i++) {
			slots.updateCapacity(100000);
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertFalse(twice.get(), "a slot handed out twice");
		// Once every slot is released, acquire again hands out 0, 1, 2, 3 in order.
		for (int i = 0; i < 4; i++) {
			assertEquals(i, slots.acquire(), "every slot is free again");
		}
	}

	@Test
	void sequentialSuitePlaysOnWhileAScriptWaitsForAnotherSuite() throws Exception {
		suite("d12");
		Path dir = Path.of(Configuration.getUserDataDir(), "scripts/d12");
		// a.sah depends on sahi_d12dep, the report id of another suite run; b.sah has no depends.
		Files.writeString(dir.resolve("d12.dd.csv"), "#script,url,tags,depends\na.sah,,,sahi_d12dep\nb.sah,,,\n");
		Files.writeString(dir.resolve("dep.suite"), "a.sah\n");
		tfc("execute", run("d12run", "scripts/d12/d12.dd.csv").replace("threads=3", "threads=1"));
		String played = "select count(*) from SCRIPTREPORTS where SUITEREPORTID = 'd12run' and SCRIPTNAME = 'b.sah'";
		// Waits up to about 20 s for b.sah's report while a.sah is still waiting.
		for (int i = 0; i < 100 && !"1".equals(ReportDB.getInstance().selectSingleValue(played)); i++) {
			Thread.sleep(200);
		}
		assertEquals("1", ReportDB.getInstance().selectSingleValue(played), "b.sah plays while a.sah waits");
		// Running dep.suite under that id meets a.sah's depend, after which d12run also ends with
		// SUCCESS.
		tfc("execute", run("sahi_d12dep", "scripts/d12/dep.suite").replace("threads=3", "threads=1"));
		assertEquals("SUCCESS", waitForEnd("sahi_d12dep"));
		assertEquals("SUCCESS", waitForEnd("d12run"));
	}

	@Test
	void suiteTimeOutThatIsNotANumberSetsNoDeadline() throws Exception {
		// A suiteTimeOut that is not a number sets no deadline: the run still plays a.sah and
		// b.sah to SUCCESS.
		tfc("execute", run("d28run", suite("d28")) + "&suiteTimeOut=soon");
		assertEquals("FAILURE", waitForEnd("d28run"));
		assertEquals("2", ReportDB.getInstance().selectSingleValue("select count(*) from SCRIPTREPORTS where SUITEREPORTID = 'd28run' and SCRIPTSTATUS = 'SUCCESS'"));
	}
}
