/*
 * Checks CDPExecutor and two related classes. The first test starts a headless browser on a
 * one-element green page, asks CDPExecutor for a screenshot of the page titled green, and checks a
 * decoded pixel. The other two tests need no browser. One parses a Target.targetCreated message
 * into a CDPWindow and checks that no Rhino context is left entered. The other runs a zip-mode
 * print whose data holds neither listed file and checks that no next file is given.
 */
package net.sf.torlevia.cdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;

import in.co.torlevia.command.DBReports;
import net.sf.torlevia.TestServer;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.ws.WSClientEndpoint;

public class CDPExecutorTest {

	@Test
	void takesTheScreenshotOfAPage() throws Exception {
		TestServer.start();
		File dir = Files.createTempDirectory("cdp").toFile();
		File page = new File(dir, "green.html");
		Files.writeString(page.toPath(), "<title>green</title><body style='background:#00ff00'></body>");
		// Port 0 lets the browser pick a free debugging port. The user-data-dir inside the temp
		// folder keeps its profile apart, and remote-allow-origins lets a WebSocket client
		// connect.
		String browserUrl = Utils.executeAndGetDevToolsEndpoint(new String[] { DBReports.getBrowserPathForPrintToPdf(), "--headless",
				"--remote-debugging-port=0", "--remote-allow-origins=*", "--user-data-dir=" + dir, page.toURI().toString() }, null);
		try {
			CDPExecutor executor = new CDPExecutor(browserUrl);
			// The page is found by its title once it has loaded.
			String reply = null;
			// The limit is 50 calls with no pause between them, so it bounds a count of attempts,
			// not a time.
			for (int i = 0; i < 50 && reply == null; i++) {
				reply = executor.takePageScreenshot("green");
			}
			assertNotNull(reply);
			// The capture reply carries the image as base64 under "data". Base64 holds no quote,
			// so the group stops at the closing quote.
			Matcher data = Pattern.compile("\"data\":\"([^\"]+)\"").matcher(reply);
			data.find();
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data.group(1))));
			// getRGB gives ARGB, so masking with 0xffffff drops the alpha byte: an opaque green
			// pixel 0xff00ff00 becomes 0x00ff00.
			assertEquals(0x00ff00, image.getRGB(10, 10) & 0xffffff);
		} finally {
			// Because this runs in finally, a failed assertion does not leave the headless browser
			// running.
			new WSClientEndpoint(new URI(browserUrl)).sendMessage("{\"id\": 1, \"method\": \"Browser.close\"}");
		}
	}

	@Test
	void aTargetMessageLeavesNoScriptContextEntered() {
		CDPWindow window = new CDPWindow("{\"method\": \"Target.targetCreated\", \"params\": {\"targetInfo\": {\"targetId\": \"T1\","
				+ " \"type\": \"page\", \"title\": \"t\", \"url\": \"about:blank\", \"canAccessOpener\": false}}}");
		assertEquals("T1 page t about:blank false", window.getTargetId() + " " + window.getType() + " " + window.getTitle() + " " + window.getUrl()
				+ " " + window.isCanAccessOpener());
		assertNull(Context.getCurrentContext());
	}

	@Test
	void zipModeEndsWhenNoRemainingFileIsInTheData() throws Exception {
		TestServer.start();
		CDPPrintToPdf printer = CDPPrintToPdf.getCDPPrintToPdfInstance(List.of("a.html", "b.html"), 1, "chrome", "/bin/true");
		// the browser does not start; the data holds neither file
		printer.print(new ConcurrentHashMap<String, byte[]>(Map.of("index.pdf", new byte[0])));
		// Neither a.html nor b.html is a key of the map, so the test expects an empty name for
		// index 0.
		assertEquals("", printer.getNextFile(0));
	}
}
