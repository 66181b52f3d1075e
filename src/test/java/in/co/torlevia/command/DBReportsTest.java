/*
 * Runs the report commands of the running test server against the imported runs and against rows
 * written straight into the report database, checking page text, zip and workbook bytes, and files
 * on disk. The runs are imported once before all tests; some tests add their own rows, runs,
 * images and files. The filters, paging, image comparison, reference saving and file serving are
 * each checked for what they keep and for what they must leave out, including paths that climb out
 * of their folder.
 */
package in.co.torlevia.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.sf.torlevia.TestServer.page;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import in.co.torlevia.datastore.ReportDB;
import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;

/**
 * The report pages through the running server, on the two runs of two_runs.xml (suite_a: login
 * passed, checkout failed; suite_b: find passed), imported as another instance would sync them.
 */
public class DBReportsTest {
	private static final String R = "/_s_/dyn/pro/DBReports_";

	@BeforeAll
	static void importRuns() throws Exception {
		TestServer.importRuns();
	}

	@Test
	void syncReceivingStoresOnceAndAnswersVersionAndHistory() throws Exception {
		// Importing the same runs a second time must not add rows: the counts stay at two suites
		// and three scripts.
		TestServer.importRuns();
		assertEquals("2", ReportDB.getInstance().selectSingleValue("select count(*) from SUITEREPORTS where SUITEREPORTID in ('suite_a', 'suite_b')"));
		assertEquals("3", ReportDB.getInstance().selectSingleValue("select count(*) from SCRIPTREPORTS where SUITEREPORTID in ('suite_a', 'suite_b')"));
		assertEquals(Versions.version, page("getVersion"));
		// The "+" in the query decodes to a space, which comes back unchanged.
		page("createSyncHistory?value=m1+synced");
		assertEquals("m1 synced", page("getSyncHistory"));
	}

	@Test
	void runHistoryListsNewestFirstAndFilters() throws Exception {
		// Newest first means suite_b's search.suite comes before suite_a's shop.suite.
		String all = page("execute");
		assertTrue(all.indexOf("search.suite") < all.indexOf("shop.suite"), "newest first");
		// Each q value is a filter name, the delimiter and the filter value.
		String failed = page("runHistory?q=status_flt__SAHI_PROPS_DELIMITER__FAILURE");
		assertTrue(failed.contains("shop.suite") && !failed.contains("search.suite"));
		String byName = page("runHistory?q=suite_name_flt__SAHI_PROPS_DELIMITER__search");
		assertTrue(byName.contains("search.suite") && !byName.contains("shop.suite"));
		// The same day as start and end of the range keeps only the run that started on that day.
		String range = page("runHistory?q=range_flt__SAHI_PROPS_DELIMITER__2026-12-01:::2026-12-01");
		assertTrue(range.contains("shop.suite") && !range.contains("search.suite"));
		// The URL-decoded value is ">= 1" failed tests, which only suite_a has.
		String failedTests = page("runHistory?q=failed_flt__SAHI_PROPS_DELIMITER__%3E%3D+1");
		assertTrue(failedTests.contains("shop.suite") && !failedTests.contains("search.suite"));
		// The decoded value is ">0 OR 1=1"; the passing run must still stay out, so the value is
		// read as a comparison with a number, not as part of a query.
		assertFalse(page("runHistory?q=failed_flt__SAHI_PROPS_DELIMITER__%3E0+OR+1%3D1").contains("search.suite"), "the value is a number, not SQL");
		// With one run per page, page two holds the second newest run, shop.suite.
		String secondPage = page("runHistory?q=&pageNumber=2&pageSize=1");
		assertTrue(secondPage.contains("shop.suite") && !secondPage.contains("search.suite"));
		assertTrue(page("runHistoryTFC").contains("shop.suite"));
		assertTrue(page("summariesXML").contains("<SUITEREPORTID>suite_b</SUITEREPORTID>"));
	}

	@Test
	void excelPagesAreWorkbooks() throws Exception {
		// HSSFWorkbook throws if the bytes are not a binary Excel workbook, so parsing them is
		// itself a check.
		byte[] xls = TestServer.getBytes(R + "suiteReport?id=suite_a&type=excel").body();
		try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
			assertTrue(workbook.getNumberOfSheets() > 0);
		}
	}

	@Test
	void reportPagesShowTheImportedRun() throws Exception {
		// Each page is reached by run id, by "latest" with a comparison, or by the run's user
		// defined id, and each must show the failed script of suite_a.
		for (String path : new String[] { "suiteReport?id=suite_a", "suiteReport?id=latest&compareIds=suite_a", "suiteReport?userDefinedId=nightly-1",
				"failureReport?id=suite_a", "failureReport?userDefinedId=nightly-1", "nodeAnalysis?id=suite_a", "nodeAnalysis?userDefinedId=nightly-1", "testCaseReport?id=suite_a",
				"reconciledReport?id=suite_a" }) {
			assertTrue(page(path).contains("checkout.sah"), path);
		}
		String script = page("scriptReport?id=checkout.sah__chrome__a2");
		assertTrue(script.contains("Pay button missing") && script.contains("_click(_link("));
		String failures = page("failureReport?id=suite_a");
		// The failure tree is embedded as JSON, so the script name appears as a quoted "name"
		// field.
		assertTrue(failures.contains("_button(") && failures.contains("\"name\":\"pay.sah\""), "failure tree");
		assertTrue(page("failureReport?userDefinedId=nightly-1").contains("\"name\":\"pay.sah\""), "failure tree by user defined id");
		assertTrue(page("nodeAnalysis?id=suite_a").contains("60"));
		// An unknown id gives a message page, not an error.
		assertTrue(page("suiteReport?id=no_such_run").contains("No suite report was found"));
	}

	@Test
	void screenshotsAreComparedAndKeptAsReference() throws Exception {
		// The two images differ in one pixel, so the comparison must find a difference.
		writeImage("pay_failed.png", 0xff0000);
		writeImage("login_done.png", 0x00ff00);
		String compare = page("scriptUIComparisonReport?id=checkout.sah__chrome__a2&compareIds=login.sah__chrome__a1");
		assertTrue(compare.contains("pay_failed.png"));
		String template = page("compare?logFile1=pay_failed.png&logFile2=login_done.png");
		assertTrue(template.contains("pay_failed.png") && template.contains("login_done.png"));
		assertTrue(page("getDissimilar?id1=pay_failed.png&id2=login_done.png").startsWith("data:image/png;base64,"));
		// Identical images give an empty answer instead of a data URL.
		assertEquals("", page("getDissimilar?id1=pay_failed.png&id2=pay_failed.png"));
		// The step message is the URL-encoded _assertEqualImage("ref.png"); the reference goes
		// into the scriptPath folder under the user data dir.
		String answer = page("saveActualImageAsReference?stepMessage=_assertEqualImage(%22ref.png%22)&actualImage=pay_failed.png&scriptPath=scripts");
		assertTrue(answer.startsWith("ref.png"), answer);
		assertArrayEquals(Files.readAllBytes(new File(Configuration.getImagesDir(), "pay_failed.png").toPath()),
				Files.readAllBytes(new File(Configuration.getUserDataDir(), "scripts/ref.png").toPath()));
		Files.writeString(new File(Configuration.getUserDataDir(), "not_an_image.txt").toPath(), "text");
		// An actual image that climbs out of the images dir fails to save.
		assertTrue(page("saveActualImageAsReference?stepMessage=_assertEqualImage(%22ref.png%22)&actualImage=../not_an_image.txt&scriptPath=scripts").endsWith("update failed."));
		// A scriptPath that climbs out of the user data dir fails, and no file is written there.
		assertTrue(page("saveActualImageAsReference?stepMessage=_assertEqualImage(%22ref.png%22)&actualImage=pay_failed.png&scriptPath=../x").endsWith("update failed."));
		assertFalse(new File(Configuration.getUserDataDir(), "../x/ref.png").exists());
		// the user data dir outside a scripts folder holds the settings and logs
		assertTrue(page("saveActualImageAsReference?stepMessage=_assertEqualImage(%22ref.png%22)&actualImage=pay_failed.png&scriptPath=logs").endsWith("update failed."));
		assertFalse(new File(Configuration.getUserDataDir(), "logs/ref.png").exists());
	}

	private static void writeImage(String name, int rgb) throws Exception {
		// A 4x4 RGB image starts black; only pixel (1,1) gets the given colour.
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, rgb);
		ImageIO.write(image, "png", new File(Configuration.getImagesDir(), name));
	}

	@Test
	void csvTestCasesMergeTheResults() throws Exception {
		// One CSV test case with a header row, tied to suite_a.
		ReportDB.getInstance().executeSQL("insert into CSVREPORTS (SUITEREPORTID, CSVDATA) values (?, ?)", "suite_a",
				"Test Case Id,Description\ntc_pay,pay by card\n");
		assertTrue(page("csvTestCasesReport?id=suite_a").contains("tc_pay"));
		String csv = page("csvTestCasesReportAsCSV?id=suite_a");
		// The merged CSV pairs the test case with the result and the id of the failed checkout
		// script.
		assertTrue(csv.contains("tc_pay") && csv.contains("FAILURE") && csv.contains("checkout.sah__chrome__a2"), csv);
	}

	@Test
	void consoleLogsAreZippedWhenTheRunHasThem() throws Exception {
		// suite_b has no consoleLogs folder, so the answer is "false".
		assertEquals("false", page("hasConsoleLogs?suiteReportId=suite_b"));
		File logs = new File(Configuration.appendLogsRoot("suite_a"), "consoleLogs");
		logs.mkdirs();
		Files.writeString(new File(logs, "browser.log").toPath(), "console line");
		assertEquals("true", page("hasConsoleLogs?suiteReportId=suite_a"));
		byte[] zip = TestServer.getBytes(R + "downloadConsoleLogs?suiteReportId=suite_a").body();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Entries are named relative to the consoleLogs folder, so the first one is just the
			// file name.
			assertEquals("browser.log", in.getNextEntry().getName());
		}
	}

	@Test
	void deleteSuiteRemovesOnlyTheNamedRun() throws Exception {
		// A copy of the two runs with every suite_b id renamed to suite_c adds a third run that
		// can be deleted without touching the shared ones.
		String xml = new String(getClass().getResourceAsStream("/two_runs.xml").readAllBytes(), StandardCharsets.UTF_8)
				.replace("suite_b", "suite_c").replace("find.sah__firefox__b1", "find.sah__firefox__c1").replace("node_b1", "node_c1");
		TestServer.post(R + "addReportsToDB?machineName=m2", xml);
		writeImage("only_c.png", 0x0000ff);
		// The step's screenshot lets the test check that deleting the run also deletes its image
		// file.
		ReportDB.getInstance().executeSQL("update STEPREPORTS set SCREENSHOT = ? where SCRIPTREPORTID = ?", "only_c.png", "find.sah__firefox__c1");
		page("deleteSuite?cb_1=suite_c");
		assertEquals("0", ReportDB.getInstance().selectSingleValue("select count(*) from SCRIPTREPORTS where SUITEREPORTID = 'suite_c'"));
		assertEquals("0", ReportDB.getInstance().selectSingleValue("select count(*) from STEPREPORTS where SCRIPTREPORTID = 'find.sah__firefox__c1'"));
		assertFalse(new File(Configuration.getImagesDir(), "only_c.png").exists());
		// The other runs must stay after the delete.
		assertEquals("1", ReportDB.getInstance().selectSingleValue("select count(*) from SUITEREPORTS where SUITEREPORTID = 'suite_b'"));
	}

	@Test
	void commentShowsOnTheSuitePage() throws Exception {
		// A "+" in the comment decodes to a space.
		assertEquals("SUCCESS", page("updateComment?id=suite_b&comment=flaky+network"));
		assertTrue(page("suiteReport?id=suite_b").contains("flaky network"));
	}

	@Test
	void estimatesComeFromTheStoredTimes() throws Exception {
		// The script files must exist at the path asked about; the answers come from the stored
		// run times, not from the script text.
		File folder = new File(Configuration.getUserDataDir(), "scripts/shop");
		folder.mkdirs();
		Files.writeString(new File(folder, "login.sah").toPath(), "_click(_submit(\"Login\"));");
		Files.writeString(new File(folder, "checkout.sah").toPath(), "_click(_button(\"Pay\"));");
		assertEquals("40000", page("getAverageRunTime?path=" + folder.getPath() + "/login.sah"));
		assertEquals("110000_2", page("getEstimatedRunTime?path=" + folder.getPath()));
	}

	@Test
	void reportTypesAndFilesAreServed() throws Exception {
		String types = page("getAllReportsTypes");
		assertTrue(types.contains("\"html\"") && types.contains("\"excel\""));
		File file = new File(Configuration.getImagesDir(), "note.txt");
		Files.writeString(file.toPath(), "plain file");
		// A file under the images dir is served as it is.
		assertEquals("plain file", page("viewFile?f=" + file.getPath()));
		File outside = Files.writeString(Files.createTempFile("outside", ".txt"), "not served").toFile();
		// A path that climbs out of the images dir through "../.." gives 404 even though the file
		// exists.
		assertEquals(404, TestServer.get(R + "viewFile?f=" + Configuration.getImagesDir() + "/../../" + outside.getName()).statusCode());
		File data = Files.writeString(new File(Configuration.getUserDataDir(), "data.txt").toPath(), "not an image").toFile();
		// A file in the user data dir but outside the images dir also gives 404.
		assertEquals(404, TestServer.get(R + "viewFile?f=" + data.getPath()).statusCode());
	}

	@Test
	void flowchartFailureTreeIsJsonMergesRepeatedFramesAndKeepsHealedSteps() throws Exception {
		ReportDB db = ReportDB.getInstance();
		// A flowchart suite built straight in the database, with two scripts that fail the same
		// step at the same debug position.
		db.executeSQL("insert into SUITEREPORTS (SUITEREPORTID, SUITENAME, SUITEPATH, ORIGINALPATH, SUITEINFO, STARTTIME, ENDTIME, SUITESTATUS) values (?, ?, ?, ?, ?, ?, ?, ?)",
				"suite_fc", "pay.flowcharts.dd.csv", "scripts", "scripts/pay.flowcharts.dd.csv", "runType=suite", "2026-11-01 10:00:00.000", "2026-11-01 10:01:00.000", "FAILURE");
		for (String id : new String[] { "fc1", "fc2" }) {
			db.executeSQL("insert into SCRIPTREPORTS (SCRIPTREPORTID, SUITEREPORTID, SUITEID, SCRIPTNAME, SCRIPTRELPATH, LAUNCHERID, SCRIPTSTATUS, STARTTIME) values (?, ?, ?, ?, ?, ?, ?, ?)",
					id, "suite_fc", "suite_fc", "pay.sah", "pay.sah", id, "FAILURE", "2026-11-01 10:00:0" + id.charAt(2) + ".000");
			db.executeSQL("insert into STEPREPORTS (SCRIPTREPORTID, STEPMESSAGE, MESSAGETYPE, DEBUGINFORMATION, FAILUREMESSAGE) values (?, ?, ?, ?, ?)",
					id, "_click(_button(\"Pay\"))", "FAILURE", "pay.sah&n=3", "Pay missing\nat pay.sah&n=3 _click");
		}
		// A healed step passes but keeps a failure message and a healed message.
		db.executeSQL("insert into STEPREPORTS (SCRIPTREPORTID, STEPMESSAGE, MESSAGETYPE, MESSAGESUBTYPE, DEBUGINFORMATION, FAILUREMESSAGE, HEALEDMESSAGE) values (?, ?, ?, ?, ?, ?, ?)",
				"fc1", "_click(_button(\"Buy\"))", "SUCCESS", "HEALED", "pay.sah&n=5", "Buy missing\nat pay.sah&n=5 _click", "healed by text");
		String failures = page("failureReport?id=suite_fc");
		// Both scripts fail at the same frame, so the tree has one first-level node that occurs
		// twice.
		assertTrue(failures.contains("\"depthLevel\":1,\"occurrence\":2"), "the frame of both scripts is one node");
		// A trailing comma before a closing brace would not parse as JSON.
		assertFalse(failures.contains(",}"), "the tree is JSON");
		// The healed step shows up in the tree with its type and subtype joined.
		assertTrue(failures.contains("FAILUREHEALED"), "a healed step with a failure message");
	}
}
