package in.co.torlevia.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import in.co.torlevia.datastore.ReportDB;
import jakarta.mail.internet.MimeMessage;
import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Status;

/**
 * Suite runs (D1-D7) on a suite of three scripts under the scripts folder, one of which does not
 * parse; the scripts are played by the playback stand-in.
 */
public class RunTest {
	private static final String R = "/_s_/dyn/pro/DBReports_";
	private static final int SMTP_PORT = freePort();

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
}
