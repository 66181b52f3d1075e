/*
 * Posts runs to the test server as synced reports, downloads archives of them as zip bytes, and
 * unpacks each into a sorted map of entry name to text so that the tests can check which entries
 * exist and what they hold. Run ids with an apostrophe check that quoted ids give the same entries
 * as plain ones.
 */
package in.co.torlevia.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import in.co.torlevia.datastore.ReportDB;
import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;

/**
 * Offline archives of runs (R10) and the artifacts of a run (R11), as the browser downloads them.
 */
public class ArchiveTest {
	private static final String R = "/_s_/dyn/pro/DBReports_";

	/**
	 * ISO-8859-1 maps each byte to one char, so any entry decodes without error; the TreeMap sorts
	 * the names, which keeps keySet().toString() stable for the exact comparisons below.
	 */
	private static Map<String, String> unzip(String path) throws Exception {
		Map<String, String> entries = new TreeMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(TestServer.getBytes(R + path).body()))) {
			// getNextEntry returns null after the last entry, and readAllBytes reads only the
			// current entry's data.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.put(entry.getName(), new String(in.readAllBytes(), "ISO-8859-1"));
			}
		}
		return entries;
	}

	@Test
	void archivesHoldTheReportsOfTheRunsAndOfTheNamedScripts() throws Exception {
		TestServer.post(R + "addReportsToDB?machineName=m1", SyncTest.runAs("arc1"));
		TestServer.post(R + "addReportsToDB?machineName=m1", SyncTest.runAs("arc2"));
		// Comma-separated ids give one folder per run in a single zip.
		Map<String, String> html = unzip("downloadArchive?id=arc1,arc2&type=html");
		for (String run : new String[] { "arc1", "arc2" }) {
			// Script pages are named script__browser__run id plus the script's index, so arc1's
			// first script is "login.sah__chrome__arc11".
			for (String page : new String[] { "index.html", "testcase_summary.html", "login.sah__chrome__" + run + "1.html", "checkout.sah__chrome__" + run + "2.html" }) {
				assertTrue(html.containsKey(run + "/" + page), run + "/" + page + " in " + html.keySet());
			}
		}
		assertTrue(html.get("arc1/checkout.sah__chrome__arc12.html").contains("Pay button missing"));
		// The index of an archive must not link to a page that is not in it.
		assertFalse(html.get("arc1/index.html").contains("node_analysis.html"), "a link to a page the archive lacks");
		Map<String, String> excel = unzip("downloadArchive?id=arc1,arc2&type=excel");
		assertTrue(excel.keySet().containsAll(java.util.List.of("arc1/suite_report.xls", "arc2/testcase_summary.xls", "arc2/checkout.sah__chrome__arc22.xls")), excel.keySet().toString());

		// Naming one script report must leave out the run's other script pages.
		Map<String, String> scripts = unzip("downloadScriptsArchive?suiteReportId=arc1&id=checkout.sah__chrome__arc12&type=html");
		assertTrue(scripts.containsKey("arc1/checkout.sah__chrome__arc12.html"), scripts.keySet().toString());
		assertTrue(scripts.keySet().stream().noneMatch(name -> name.contains("login.sah")), scripts.keySet().toString());
		TestServer.post(R + "addReportsToDB?machineName=m1", SyncTest.runAs("arc'3"));
		Map<String, String> quoted = unzip("downloadScriptsArchive?suiteReportId=arc'3&id=checkout.sah__chrome__arc'32&type=html");
		assertTrue(quoted.get("arc'3/index.html").contains("checkout.sah"), quoted.keySet().toString());
	}

	@Test
	void artifactsAreZippedBySuiteAndScript() throws Exception {
		TestServer.post(R + "addReportsToDB?machineName=m1", SyncTest.runAs("art1"));
		String sql = "insert into STEPREPORTS (SCRIPTREPORTID, STEPID, MESSAGETYPE, SCREENSHOT) values (?, ?, ?, ?)";
		// The SCREENSHOT column of an ARTIFACT step holds comma-separated paths relative to the
		// images dir; this step names two artifacts.
		ReportDB.getInstance().executeSQL(sql, "checkout.sah__chrome__art12", 10, "ARTIFACT", "out/receipt.pdf,out/order.csv");
		ReportDB.getInstance().executeSQL(sql, "login.sah__chrome__art11", 11, "ARTIFACT", "out/session.txt");
		// The artifact files must exist under the images dir, or they would be left out of the
		// zip.
		for (String name : new String[] { "receipt.pdf", "order.csv", "session.txt" }) {
			Path file = Path.of(Configuration.getImagesDir(), "out", name);
			Files.createDirectories(file.getParent());
			Files.writeString(file, "content of " + name);
		}
		Map<String, String> zip = unzip("allArtifactsAsZip?suiteReportId=art1");
		// Each entry is the suite folder, then the script report id, then the bare file name; the
		// "out/" part of the stored path is dropped, and the names come sorted by the TreeMap.
		assertEquals("[shop_art1/checkout.sah__chrome__art12/order.csv, shop_art1/checkout.sah__chrome__art12/receipt.pdf, shop_art1/login.sah__chrome__art11/session.txt]",
				zip.keySet().toString());
		assertEquals("content of order.csv", zip.get("shop_art1/checkout.sah__chrome__art12/order.csv"));
		TestServer.post(R + "addReportsToDB?machineName=m1", SyncTest.runAs("art'2"));
		ReportDB.getInstance().executeSQL(sql, "login.sah__chrome__art'21", 11, "ARTIFACT", "out/session.txt");
		assertEquals("[shop_art'2/login.sah__chrome__art'21/session.txt]", unzip("allArtifactsAsZip?suiteReportId=art'2").keySet().toString());
		// The artifact download of one script gives the same entry as the whole run's artifact zip
		// when the run has only that artifact.
		assertEquals("[shop_art'2/login.sah__chrome__art'21/session.txt]",
				unzip("downloadScriptsArchive?suiteReportId=art'2&id=login.sah__chrome__art'21&type=artifact").keySet().toString());
	}
}
