/*
 * Checks the suite result mail against a GreenMail SMTP server on a free port, one server for the
 * whole class. settings() writes the user settings file with the mail port appended and reloads
 * Configuration; restoreSettings, after each test, empties the mailboxes and removes that file, so
 * every test starts with default settings and no mail. The first test posts runs from two machines
 * and expects mail only for the one named in the trigger file. The second writes the suite results
 * of one run twice under two attachment limits and compares the two mails.
 */
package in.co.torlevia.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.report.ReportHelper2;
import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;

/**
 * The suite result mail (R20): when a sync arrives from a machine that the trigger file names, and
 * at the end of a run with the email report type (the zipped report attached within the limit).
 */
public class SyncMailTest {
	/**
	 * Chosen once at class load, so the SMTP extension, the settings file and emailProp all use
	 * the same port.
	 */
	private static final int SMTP_PORT = TestServer.freePort();

	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(SMTP_PORT, "localhost", ServerSetup.PROTOCOL_SMTP)).withPerMethodLifecycle(false);

	private static void settings(String lines) throws Exception {
		// Makes sure the server is running before its settings file is written and reloaded.
		TestServer.start();
		// Each given line must end with a newline, since the port line is appended right after
		// them.
		Files.writeString(Path.of(Configuration.getUserSettingsFilePath()), lines + "mail.port=" + SMTP_PORT + "\n");
		Configuration.init();
	}

	@AfterEach
	void restoreSettings() throws Exception {
		smtp.purgeEmailFromAllMailboxes();
		Files.deleteIfExists(Path.of(Configuration.getUserSettingsFilePath()));
		Configuration.init();
	}

	@Test
	void arrivingSyncMailsTheRecipientsOfItsMachine() throws Exception {
		settings("syncdb.trigger_email=true\n");
		Files.write(Path.of(Configuration.getImagesDir(), "login_done.png"), new byte[] { 3 });
		// The trigger file maps a machine name to a comma-separated recipient list; m8 is not
		// listed, so its sync must send nothing, and m9 has two recipients.
		Files.writeString(Path.of(Configuration.getSyncEmailTriggerFile()), "m7=nobody@example.com\nm9=team@example.com, lead@example.com\n");
		assertEquals("SUCCESS", TestServer.post("/_s_/dyn/pro/DBReports_addReportsToDB?machineName=m8", SyncTest.runAs("mail8")).body());
		assertEquals("SUCCESS", TestServer.post("/_s_/dyn/pro/DBReports_addReportsToDB?machineName=m9", SyncTest.runAs("mail9")).body());

		// Waits up to 20 seconds for at least one message to arrive.
		assertTrue(smtp.waitForIncomingEmail(20000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		// Subject is the run status, browser in brackets, run time in brackets, then the suite
		// name.
		assertEquals("FAILURE [chrome] [01 Dec 2026 10:00:00] - shop.suite", mail.getSubject());
		// Recipients come in trigger-file order, with the space after the comma dropped.
		assertEquals("team@example.com", mail.getAllRecipients()[0].toString());
		assertEquals("lead@example.com", mail.getAllRecipients()[1].toString());
		String body = (String) mail.getContent();
		assertTrue(body.contains("Failed scripts: checkout.sah"), body);
		// runAs("mail9") renames the script report "checkout.sah__chrome__a2" to
		// "checkout.sah__chrome__mail92", which the link must carry.
		assertTrue(body.contains("http://localhost:" + TestServer.start() + "/_s_/dyn/pro/DBReports_scriptReport?id=checkout.sah__chrome__mail92"), body);
		// Captures the server-relative path of the screenshot link so it can be fetched back from
		// the server.
		Matcher screenshot = Pattern.compile("href=\"http://localhost:" + TestServer.start() + "(/[^\"]*viewFile[^\"]*login_done.png)\"").matcher(body);
		assertTrue(screenshot.find(), body);
		assertEquals(200, TestServer.get(screenshot.group(1)).statusCode(), screenshot.group(1));
		// GreenMail keeps one received copy per recipient, so a count of two is one mail to both
		// m9 addresses and nothing for m8.
		assertEquals(2, smtp.getReceivedMessages().length, "one mail, delivered to its two recipients; none for m8");
	}

	@Test
	void runEndMailAttachesTheReportWithinTheSizeLimit() throws Exception {
		// The run is imported under default settings, before either attachment limit is set.
		assertEquals("SUCCESS", TestServer.post("/_s_/dyn/pro/DBReports_addReportsToDB?machineName=m1", SyncTest.runAs("mailrun")).body());
		// The test expects a limit of 0 to still attach the zip, and the 100-byte limit below to
		// leave it out.
		settings("mail.send_attachment=true\nmail.attachment_max_bytes=0\n");
		ReportHelper2.writeSuiteResultsToFS(suiteMailingTo("team@example.com"), true, "FAILURE");
		settings("mail.send_attachment=true\nmail.attachment_max_bytes=100\n");
		ReportHelper2.writeSuiteResultsToFS(suiteMailingTo("team@example.com"), true, "FAILURE");

		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(2, mails.length);
		// A mail with an attachment is multipart: the body text first, the zip second.
		Multipart parts = (Multipart) mails[0].getContent();
		assertEquals(2, parts.getCount());
		BodyPart zip = parts.getBodyPart(1);
		assertEquals("shop.suite.zip", zip.getFileName());
		// ISO-8859-1 maps each byte to one char, so an entry name stored in the zip's headers can
		// be searched as text.
		assertTrue(new String(zip.getInputStream().readAllBytes(), "ISO-8859-1").contains("index.html"));
		assertTrue(!(mails[1].getContent() instanceof Multipart), "over the limit: no attachment");
	}

	/**
	 * A run's settings as the run would give them: the email report type, and mail to the address.
	 */
	private static SuiteInfo suiteMailingTo(String address) throws Exception {
		// An anonymous subclass supplies the mail properties directly, pointing at the GreenMail
		// port.
		SuiteInfo suiteInfo = new SuiteInfo() {
			@Override
			public String emailProp() {
				return "mail.host=localhost\nmail.port=" + SMTP_PORT + "\nmail.from=ci@example.com\nmail.to=" + address + "\n";
			}
		};
		suiteInfo.setSuiteReportId("mailrun");
		suiteInfo.setSuiteName("shop.suite");
		suiteInfo.setIsSendEmailS("true");
		// Registers the email report type with a fresh temporary folder as its output location.
		suiteInfo.addReport("email", Files.createTempDirectory("email-report").toString());
		return suiteInfo;
	}
}
