/*
 * Exercises the PDF output of the report handlers over HTTP against the shared test server, whose
 * runs are imported once before any test. Each test fetches bytes from a handler under the prefix
 * R and, where a PDF is expected, extracts its text with PDFBox so assertions can look for suite
 * names, screenshot names or script steps. The archive test first unpacks the zip into a map
 * sorted by entry name. The last test overwrites the user's browser list to drive the printer
 * check and a failed launch, then deletes that file so later tests see the default list again.
 */
package in.co.torlevia.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;

/**
 * PDF reports printed by headless Chromium (config/browser_types.xml) through the running server,
 * on the runs of two_runs.xml (suite_a: shop.suite, suite_b: search.suite).
 */
public class PdfReportsTest {
	/**
	 * Common path prefix of the report handlers; each test appends a handler name and its query.
	 */
	private static final String R = "/_s_/dyn/pro/DBReports_";

	@BeforeAll
	static void importRuns() throws Exception {
		TestServer.importRuns();
	}

	/**
	 * Loads the bytes with PDFBox and returns the text of every page; bytes that are not a PDF
	 * make loadPDF throw, so the test fails instead of asserting on empty text.
	 */
	private static String text(byte[] pdf) throws Exception {
		try (PDDocument document = Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(document);
		}
	}

	@Test
	void reportPagesDownloadAsPdf() throws Exception {
		// The handler answers the literal text "true" when a browser that can print is configured;
		// the PDF checks below rely on it.
		assertEquals("true", TestServer.get(R + "checkBrowserForPrintToPdf").body());
		// With a value of the last column of its widest table, cut off when printed wider than the paper.
		String text = text(TestServer.getBytes(R + "suiteReport?id=suite_a&type=pdf&download=true").body());
		assertTrue(text.contains("shop.suite") && text.contains("pay_failed.png"), text);
	}

	@Test
	void pdfArchiveHoldsThePdfsOfBothRuns() throws Exception {
		// A comma-separated id list asks for a single archive holding both runs.
		byte[] zip = TestServer.getBytes(R + "downloadArchive?id=suite_a,suite_b&type=pdf").body();
		TreeMap<String, byte[]> entries = new TreeMap<String, byte[]>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Each readAllBytes ends at the end of the current entry, so every map value holds
			// exactly one file's bytes.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.put(entry.getName(), in.readAllBytes());
			}
		}
		assertTrue(entries.keySet().stream().allMatch(name -> name.endsWith(".pdf")), "" + entries.keySet());
		assertTrue(text(entries.get("suite_a/index.pdf")).contains("shop.suite"));
		// Script PDFs are named by the script report id (file, browser, run id and number) under
		// the run's folder.
		assertTrue(text(entries.get("suite_a/checkout.sah__chrome__a2.pdf")).contains("_click(_button(\"Pay\"))"));
		assertTrue(text(entries.get("suite_b/index.pdf")).contains("search.suite"));
		// The archive is assembled without leaving a run folder in the base dir.
		assertFalse(new File(Configuration.getBaseDir(), "suite_a").exists(), "the first run's PDFs written to the working folder");
	}

	@Test
	void withoutAUsableBrowserNothingPrints() throws Exception {
		// A browser list in the user data dir takes the place of the default one for the running
		// server.
		File browsers = new File(Configuration.getUserDataDir(), "config/browser_types.xml");
		browsers.getParentFile().mkdirs();
		try {
			Files.writeString(browsers.toPath(), "<browserTypes><browserType><name>chrome</name><path>/no/such/chromium</path></browserType></browserTypes>");
			// A path that does not exist makes the check answer "false".
			assertEquals("false", TestServer.get(R + "checkBrowserForPrintToPdf").body());
			// A browser that ends without its DevTools address: the launch fails, no PDF comes.
			Files.writeString(browsers.toPath(), "<browserTypes><browserType><name>chrome</name><path>/bin/true</path></browserType></browserTypes>");
			java.net.http.HttpResponse<byte[]> response = TestServer.getBytes(R + "suiteReport?id=suite_a&type=pdf&download=true");
			// The handler still replies 200; only the empty body shows that printing failed.
			assertEquals(200, response.statusCode());
			assertEquals(0, response.body().length);
		} finally {
			// Deleting in finally restores the default browser list even when an assertion above
			// fails.
			browsers.delete();
		}
	}
}
