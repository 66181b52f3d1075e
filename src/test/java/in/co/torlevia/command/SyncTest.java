/*
 * Syncs reports from the shared server to a second node, started once per class in its own JVM,
 * and checks the result through the node's HTTP port and the files in its user data dir. runAs
 * builds a one-run import from two_runs.xml so each test posts a run id of its own, and sync calls
 * the sending handler with steps, images and artifacts switched on and returns its status text.
 * The tests cover copying a run with its step rows, screenshot, artifact and coverage files, an id
 * containing a quote, and the refusals for the same machine and for an incompatible version
 * setting.
 */
package in.co.torlevia.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import in.co.torlevia.datastore.ReportDB;
import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;

/**
 * Report sync (R16) from the test server to a second instance of the program in its own JVM,
 * with its own port and user data dir.
 */
public class SyncTest {
	private static final String R = "/_s_/dyn/pro/DBReports_";
	/**
	 * Port and user data dir of the second node, set once by startNode before any test.
	 */
	private static int nodePort;
	private static Path nodeUserData;

	/**
	 * The first run of two_runs.xml (suite_a) alone, renamed to id, so that a test has a run of its own.
	 */
	static String runAs(String id) throws IOException {
		String xml = new String(SyncTest.class.getResourceAsStream("/two_runs.xml").readAllBytes(), StandardCharsets.UTF_8);
		// Removes every line mentioning suite_b or __b1, leaving only the first run, then renames
		// its ids; runAs("sync1") turns "checkout.sah__chrome__a2" into
		// "checkout.sah__chrome__sync12", the script report the step rows below are inserted
		// under.
		return xml.replaceAll(".*(suite_b|__b1).*\n", "").replace("suite_a", id).replace("__a", "__" + id)
				.replace("node_a", "node_" + id).replace("nightly-1", id);
	}

	@BeforeAll
	static void startNode() throws Exception {
		nodePort = TestServer.startNode();
		nodeUserData = TestServer.nodeUserData();
	}

	private static HttpResponse<byte[]> nodeGet(String path) throws InterruptedException {
		try {
			// The node is reached with a new JDK HTTP client on its own port.
			HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + nodePort + path)).build();
			return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException e) {
			// On an I/O failure the method returns null, and the caller's body() call then throws,
			// failing the test.
			return null;
		}
	}

	private static String sync(String id, int port) throws Exception {
		// Asks the shared server to send the run to localhost:port as machine m1; the reply text
		// starts with "SUCCESS;" or "FAILURE;", followed by an alert on failure.
		return TestServer.get(R + "getSuiteReportAsXML?suiteIds=" + id + "&host=localhost&port=" + port
				+ "&machineName=m1&syncSteps=true&syncImages=true&syncArtifacts=true").body();
	}

	@Test
	void runScreenshotsArtifactsAndCoverageReachTheNode() throws Exception {
		assertEquals("SUCCESS", TestServer.post(R + "addReportsToDB?machineName=m1", runAs("sync1")).body());
		// Step rows are inserted straight into the report DB to give the run an artifact and two
		// rows whose files do not exist.
		String step = "insert into STEPREPORTS (SCRIPTREPORTID, STEPID, STEPMESSAGE, MESSAGETYPE, SCREENSHOT, MESSAGETIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		ReportDB.getInstance().executeSQL(step, "checkout.sah__chrome__sync12", 9, "_saveArtifact(\"order.csv\")", "ARTIFACT", "art/order.csv", "2026-12-01 10:00:03.000");
		// A screenshot and an artifact whose files are gone: left out, the others of their batch still go.
		ReportDB.getInstance().executeSQL(step, "checkout.sah__chrome__sync12", 10, "_saveArtifact(\"gone.csv\")", "ARTIFACT", "art/gone.csv", "2026-12-01 10:00:04.000");
		ReportDB.getInstance().executeSQL(step, "checkout.sah__chrome__sync12", 11, "_takeScreenShot()", "SUCCESS", "gone.png", "2026-12-01 10:00:05.000");
		// Relative paths under the user data dir; the same paths are checked under the node's user
		// data dir after the sync.
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("images/pay_failed.png", new byte[] { 1, 2 });
		files.put("images/login_done.png", new byte[] { 3 });
		files.put("images/art/order.csv", "id,sum".getBytes());
		files.put("codecoverage/js/data/sync1_app.json", "{}".getBytes());
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			Path path = Path.of(Configuration.getUserDataDir(), file.getKey());
			Files.createDirectories(path.getParent());
			Files.write(path, file.getValue());
		}

		// The trailing semicolon follows SUCCESS even when there is no message after it.
		assertEquals("SUCCESS;", sync("sync1", nodePort));

		assertTrue(new String(nodeGet("/_s_/dyn/pro/DBReports").body()).contains("sync1"));
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			// Each file must arrive byte for byte at the same relative path; gone.csv and gone.png
			// were never written, so they are not in the map.
			assertArrayEquals(file.getValue(), Files.readAllBytes(nodeUserData.resolve(file.getKey())), file.getKey());
		}
		// A file placed beside the images folder, not inside it, and named below through "../".
		Files.writeString(nodeUserData.resolve("outside.txt"), "not an image");
		// Screenshot names are joined with __SAHIDELIMITER__ and are relative to the images
		// folder.
		byte[] zip = nodeGet(R + "getScreenshots?screenshots=pay_failed.png__SAHIDELIMITER__art/order.csv__SAHIDELIMITER__gone.png__SAHIDELIMITER__../outside.txt").body();
		Map<String, byte[]> served = new HashMap<String, byte[]>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				served.put(entry.getName(), in.readAllBytes());
			}
		}
		// Only pay_failed.png and art/order.csv come back: the missing gone.png and the name
		// leading out of the images folder are left out.
		assertEquals(2, served.size());
		assertArrayEquals(files.get("images/art/order.csv"), served.get("art/order.csv"));
	}

	@Test
	void aRunWhoseIdHasAQuoteIsSynced() throws Exception {
		// An id containing a single quote must survive import, sync and the node's report list.
		assertEquals("SUCCESS", TestServer.post(R + "addReportsToDB?machineName=m1", runAs("o'sync")).body());
		assertEquals("SUCCESS;", sync("o'sync", nodePort));
		assertTrue(new String(nodeGet("/_s_/dyn/pro/DBReports").body()).contains("o'sync"));
	}

	@Test
	void syncToItselfOrToAnIncompatibleVersionIsRefused() throws Exception {
		assertEquals("SUCCESS", TestServer.post(R + "addReportsToDB?machineName=m1", runAs("sync2")).body());
		// The shared server's own port is refused as the same machine.
		assertEquals("FAILURE;alert:Ip Address is of same machine. Please give different machine IP Address.", sync("sync2", TestServer.start()));
		Path settings = Path.of(Configuration.getUserSettingsFilePath());
		// Narrows the sender's compatible versions to one the node is expected not to match.
		Files.writeString(settings, "db.compatible_versions=0.9\n");
		Configuration.init();
		try {
			assertEquals("FAILURE;alert:The databases you are trying to sync are not compatible with each other.", sync("sync2", nodePort));
		} finally {
			Files.delete(settings);
			Configuration.init();
		}
		// Neither refused sync left the run on the node.
		assertFalse(new String(nodeGet("/_s_/dyn/pro/DBReports").body()).contains("sync2"));
	}
}
