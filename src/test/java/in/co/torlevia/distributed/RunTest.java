package in.co.torlevia.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import in.co.torlevia.datastore.ReportDB;
import jakarta.mail.internet.MimeMessage;
import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.script.ScriptHelper;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.Utils;

/**
 * Suite runs (D1-D7) on a suite of three scripts under the scripts folder, one of which does not
 * parse; the scripts are played by the playback stand-in.
 */
public class RunTest {
	private static final String R = "/_s_/dyn/pro/DBReports_";
	private static final int SMTP_PORT = freePort();
	private static Process node;
	private static int nodePort;
	private static Path nodeUserData;

	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(SMTP_PORT, "localhost", ServerSetup.PROTOCOL_SMTP));

	private static int freePort() {
		try {
			return TestServer.freePort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * scripts/name/ with a.sah and b.sah (they pass), c.sah (does not parse) and name.suite.
	 */
	static String suite(String name) throws Exception {
		TestServer.start();
		Path dir = Path.of(Configuration.getUserDataDir(), "scripts", name);
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("a.sah"), "_navigateTo(\"/\");\n_click(_link(\"Cart\"));\n");
		Files.writeString(dir.resolve("b.sah"), "_assertExists(_div(\"total\"));\n");
		Files.writeString(dir.resolve("c.sah"), "_click(_link(\"Pay\");\n");
		Files.writeString(dir.resolve(name + ".suite"), "a.sah\nb.sah http://example.com/\nc.sah\n");
		return "scripts/" + name + "/" + name + ".suite";
	}

	static Map<String, String> settings(String id, String suitePath) {
		Map<String, String> settings = new LinkedHashMap<String, String>();
		settings.put("suiteReportId", id);
		settings.put("suitePath", suitePath);
		settings.put("browserType", "chrome");
		settings.put("baseURL", "http://localhost/");
		settings.put("threads", "3");
		return settings;
	}

	private static String page(String path) throws Exception {
		java.net.http.HttpResponse<String> response = TestServer.get(R + path);
		assertEquals(200, response.statusCode(), path);
		return response.body();
	}

	@BeforeAll
	static void startNode() throws Exception {
		TestServer.start();
		nodePort = TestServer.freePort();
		nodeUserData = Files.createTempDirectory("torlevia-node");
		node = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Dtorlevia.port=" + nodePort, "-Dtorlevia.userdata=" + nodeUserData, "net.sf.torlevia.Proxy")
				.redirectErrorStream(true).redirectOutput(nodeUserData.resolve("node.log").toFile()).start();
		for (int i = 0; i < 100 && Utils.readURL("http://localhost:" + nodePort + "/_s_/dyn/pro/NodeHealthChecker_checkHealth") == null; i++) {
			Thread.sleep(200);
		}
	}

	@AfterAll
	static void stopNode() {
		node.destroy();
	}

	@Test
	void suiteRunsOnThisInstanceIntoTheReportsAndMailsItsResult() throws Exception {
		Map<String, String> settings = settings("d1run", suite("d1"));
		settings.put("nonDistributedRun", "true");
		settings.put("failedScriptsSuite", "scripts/d1/failed.suite");
		settings.put("logsInfo", "html,email");
		settings.put("sendEmail", "true");
		settings.put("emailProp", "mail.port=" + SMTP_PORT + "\nmail.to=team@example.com");
		DSuiteRunner runner = new DSuiteRunner();
		runner.setSuiteInfo(new SuiteInfo(settings));
		runner.addAndSyncNodes("localhost:" + TestServer.start(), false);

		assertEquals(Status.FAILURE, runner.execute());

		Map<String, String> suite = ReportDB.getInstance().selectAsMapList("select * from SUITEREPORTS where SUITEREPORTID = ?", "d1run").get(0);
		assertEquals("FAILURE 3 2 1", suite.get("SUITESTATUS") + " " + suite.get("TOTALCOUNT") + " " + suite.get("PASSEDCOUNT") + " " + suite.get("FAILEDCOUNT"));
		assertEquals("c.sah http://localhost/\n", Files.readString(Path.of(Configuration.getUserDataDir(), "scripts/d1/failed.suite")));
		String scriptReportId = ReportDB.getInstance().selectSingleValue("select SCRIPTREPORTID from SCRIPTREPORTS where SCRIPTNAME = 'c.sah' and SUITEREPORTID = 'd1run'");
		assertTrue(page("suiteReport?id=d1run").contains(scriptReportId));
		assertTrue(page("scriptReport?id=" + scriptReportId).contains("missing ) after argument list"));
		assertTrue(page("failureReport?id=d1run").contains("\"name\":\"c.sah\""));
		assertTrue(page("testCaseReport?id=d1run").contains("b.sah"));
		assertTrue(page("execute").contains("d1.suite"));
		assertTrue(Files.exists(Path.of(Configuration.getLogsRoot(), "playback/d1run/html")));
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertTrue(mail.getSubject().startsWith("FAILURE [chrome]"), mail.getSubject());
	}

	@Test
	void distributedRunSyncsScriptsToTheNodesRunsOnBothAndSkipsANodeThatIsDown() throws Exception {
		String suitePath = suite("d2");
		Map<String, String> settings = settings("d2run", suitePath);
		settings.put("origScriptsPath", "scripts");
		settings.put("copiedScriptsPath", "temp/copied/d2run");
		DSuiteRunner runner = new DSuiteRunner();
		runner.setSuiteInfo(new SuiteInfo(settings));
		runner.setSyncNodes(true);
		runner.setZipPaths(ScriptHelper.getPathsForZip(Configuration.getAbsoluteUserPath("scripts"), Configuration.getAbsoluteUserPath(suitePath), false, null,
				Configuration.getUserDataDir()));
		runner.addAndSyncNodes("localhost:" + TestServer.start() + ",localhost:" + nodePort + ",localhost:" + TestServer.freePort(), false);

		assertEquals(Status.FAILURE, runner.execute());

		ReportDB db = ReportDB.getInstance();
		assertEquals("2", db.selectSingleValue("select count(distinct NODEPORT) from SCRIPTREPORTS where SUITEREPORTID = 'd2run'"));
		assertEquals("2", db.selectSingleValue("select count(*) from SCRIPTREPORTS where SUITEREPORTID = 'd2run' and SCRIPTSTATUS = 'SUCCESS'"));
		String cpuNodes = "select count(distinct p.NODEREPORTID) from PERFORMANCEREPORT p join NODEREPORTS n on p.NODEREPORTID = n.NODEREPORTID where n.SUITEREPORTID = 'd2run'";
		for (int i = 0; i < 50 && (Files.exists(nodeUserData.resolve("temp/copied/d2run")) || !"2".equals(db.selectSingleValue(cpuNodes))); i++) {
			Thread.sleep(200);
		}
		assertEquals("2", db.selectSingleValue(cpuNodes));
		assertFalse(Files.exists(nodeUserData.resolve("temp/copied/d2run")));
		String nodes = page("nodeAnalysis?id=d2run");
		assertTrue(nodes.contains("" + nodePort) && nodes.contains("" + TestServer.start()), "both nodes");
		assertTrue(nodes.contains("MONITORTIME"), "and their CPU data");
	}

	@Test
	void statusIsRunningUntilTheRunEndsAndAKillAbortsIt() throws Exception {
		Map<String, String> settings = settings("d3run", suite("d3"));
		settings.put("threads", "1");
		settings.put("nonDistributedRun", "true");
		DSuiteRunner runner = new DSuiteRunner();
		runner.setSuiteInfo(new SuiteInfo(settings));
		runner.addAndSyncNodes("localhost:" + TestServer.start(), false);
		Thread run = new Thread(runner::execute);
		run.start();
		for (int i = 0; i < 50 && runner.getStatus() != Status.RUNNING; i++) {
			Thread.sleep(20);
		}
		assertEquals(Status.RUNNING, runner.getStatus());
		runner.kill();
		run.join(20000);
		assertEquals(Status.USER_ABORTED, runner.getStatus());
		assertEquals("USER_ABORTED", ReportDB.getInstance().selectSingleValue("select SUITESTATUS from SUITEREPORTS where SUITEREPORTID = 'd3run'"));
		assertTrue(Integer.parseInt(ReportDB.getInstance().selectSingleValue("select count(*) from SCRIPTREPORTS where SUITEREPORTID = 'd3run'")) < 3);
	}

	@Test
	void singleSessionKeepsAHeadlessBrowserOnTheNodeForItsScripts() throws Exception {
		Map<String, String> settings = settings("d5run", suite("d5"));
		settings.put("singleSession", "true");
		settings.put("singleSessionChildSessionId", "d5session");
		settings.put("baseURL", "about:blank");
		DSuiteRunner runner = new DSuiteRunner();
		runner.setSuiteInfo(new SuiteInfo(settings));
		runner.addAndSyncNodes("localhost:" + nodePort, false);

		assertTrue(runner.startSingleSession());
		assertTrue(runner.isSingleSessionRunning());
		SuiteInfo test = new SuiteInfo(settings("", "scripts/d5/a.sah"));
		assertEquals(Status.SUCCESS, runner.executeTestInSingleSession(test));
		assertEquals(Status.FAILURE, runner.executeTestInSingleSession(new SuiteInfo(settings("", "scripts/d5/c.sah"))));
		runner.stopSingleSession();
		assertFalse(runner.isSingleSessionRunning());
		assertEquals("2", ReportDB.getInstance().selectSingleValue("select count(*) from SCRIPTREPORTS where SUITEREPORTID = 'd5run' and NODEPORT = ?", "" + nodePort));
	}

	@Test
	void loadRunPlaysNoiseAndSubjectAtEachLevelIntoItsReconciledReport() throws Exception {
		suite("d6");
		Map<String, String> settings = settings("LOAD_d6run", "scripts/d6/a.sah");
		settings.put("noisePath", "scripts/d6/b.sah");
		settings.put("noiseBrowserType", "chrome");
		settings.put("min", "1");
		settings.put("max", "2");
		settings.put("incrementBy", "1");
		settings.put("subjectRepeatCount", "1");
		settings.put("logsInfo", "html");
		DNoiseAndSubjectRunner runner = new DNoiseAndSubjectRunner(new SuiteInfo(settings));
		runner.addAndSyncNodes("localhost:" + TestServer.start() + ",localhost:" + nodePort, false);

		assertEquals(Status.SUCCESS, runner.executeLoad());
		assertEquals("[LOADCOUNT, 1, 2]", ReportDB.getInstance().selectAs1DList("select LOADCOUNT from SCRIPTREPORTS where SUITEREPORTID = 'LOAD_d6run' order by LOADCOUNT").toString());
		assertTrue(page("reconciledReport?id=LOAD_d6run").contains("a.sah"));
		assertTrue(Files.list(Path.of(Configuration.getLogsRoot(), "playback/LOAD_d6run/html")).anyMatch(f -> f.toString().contains("reconciled")));
	}

	@Test
	void runningSuiteMailsItsStateAsOftenAsAsked() throws Exception {
		Map<String, String> settings = settings("d7run", suite("d7"));
		settings.put("threads", "1");
		settings.put("nonDistributedRun", "true");
		settings.put("sendEmail", "true");
		settings.put("sendEmailPeriodically", "true");
		settings.put("sendEmailPeriodicallyTime", "0.01");
		settings.put("emailProp", "mail.port=" + SMTP_PORT + "\nmail.to=team@example.com");
		DSuiteRunner runner = new DSuiteRunner();
		runner.setSuiteInfo(new SuiteInfo(settings));
		runner.addAndSyncNodes("localhost:" + TestServer.start(), false);
		runner.execute();
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		assertTrue(smtp.getReceivedMessages()[0].getSubject().startsWith("RUNNING [chrome]"), smtp.getReceivedMessages()[0].getSubject());
	}

	@Test
	void nodeStartsScriptsOnlyWithinTheBrowserCapacityAndTheCPUThreshold() throws Exception {
		String script = Configuration.getAbsoluteUserPath(suite("d7b").replace("d7b.suite", "a.sah"));
		Files.writeString(Path.of(Configuration.getUserdataConfigPath(), "browser_types.xml"),
				"<browserTypes><browserType><name>chrome</name><path>/usr/bin/chromium</path><capacity>1</capacity></browserType></browserTypes>");
		Path settingsFile = Path.of(Configuration.getUserSettingsFilePath());
		try {
			assertEquals("1", TestServer.get("/_s_/dyn/Driver_getCapacityStatus?browserType=chrome").body());
			String execute = "/_s_/dyn/pro/Worker_execute?browserType=chrome&threads=5&suiteReportId=d7b&masterPort=" + TestServer.start()
					+ "&scriptPath=" + Utils.encode(script) + "&launcherId=";
			assertEquals("INITIAL;0", TestServer.get(execute + "noise7&noise=true").body());
			assertEquals("RETRY", TestServer.get(execute + "second7").body(), "the one chrome is taken");
			TestServer.get("/_s_/dyn/pro/Worker_stop?launcherId=noise7");
			String answer = null;
			for (int i = 0; i < 30 && !"INITIAL;0".equals(answer = TestServer.get(execute + "third7").body()); i++) {
				Thread.sleep(200);
			}
			assertEquals("INITIAL;0", answer);

			Files.writeString(settingsFile, "cpu_monitoring.launch_threshold_percentage=-1\n");
			Configuration.reinitialize();
			assertEquals("RETRY", TestServer.get(execute + "cpu7&autoThreadEnabled=true").body(), "over the CPU threshold");
			assertEquals("INITIAL;0", TestServer.get(execute + "cpu8&autoThreadEnabled=false").body());
		} finally {
			Files.delete(Path.of(Configuration.getUserdataConfigPath(), "browser_types.xml"));
			Files.deleteIfExists(settingsFile);
			Configuration.reinitialize();
		}
	}
}
