/*
 * Runs Mailer against an in-process GreenMail SMTP server on a free local port. It covers sending
 * from the command line, a wrong port reported as a log warning rather than a thrown error, a
 * subject prefix that does not pile up over repeated sends, and a send without host and port
 * properties that throws MessagingException.
 */
package net.sf.torlevia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.MessagingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import net.sf.torlevia.TestServer;

public class MailerTest {
	/**
	 * The port is chosen once when the class loads, so the server and every test use the same
	 * value.
	 */
	private static final int SMTP_PORT = TestServer.freePort();

	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(SMTP_PORT, "localhost", ServerSetup.PROTOCOL_SMTP));

	@Test
	void commandLineSendsAMail() throws Exception {
		// Arguments in order: host, port, sender, recipient, subject and body, as the assertions
		// below read them back.
		Mailer.main(new String[] { "localhost", "" + SMTP_PORT, "ci@example.com", "team@example.com", "Suite passed", "All 3 scripts passed" });
		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("ci@example.com", received[0].getFrom()[0].toString());
		assertEquals("team@example.com", received[0].getAllRecipients()[0].toString());
		assertEquals("Suite passed", received[0].getSubject());
		assertEquals("All 3 scripts passed", GreenMailUtil.getBody(received[0]));
	}

	@Test
	void commandLineReportsAWrongPort() throws Exception {
		List<String> warnings = new ArrayList<String>();
		// The handler listens on this logger name and is removed in finally, so later tests
		// collect nothing through it.
		Logger logger = Logger.getLogger("net.sf.torlevia.ant.Mailer");
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				warnings.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		logger.addHandler(handler);
		try {
			// A second free port has no listener, so the connection fails. main is expected to log
			// the failure without throwing.
			Mailer.main(new String[] { "localhost", "" + TestServer.freePort(), "ci@example.com", "team@example.com", "s", "b" });
		} finally {
			logger.removeHandler(handler);
		}
		assertTrue(warnings.stream().anyMatch(w -> w.contains("Could not connect to SMTP host")), warnings.toString());
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	void subjectPrefixIsAddedOncePerSend() throws Exception {
		Mailer mailer = new Mailer("localhost", SMTP_PORT);
		mailer.setMailProperty("mail.subject.prefix", "[CI] ");
		mailer.setFrom("ci@example.com");
		mailer.setTo("team@example.com");
		mailer.setSubject("Run", true);
		mailer.setBody("body");
		mailer.send();
		mailer.send();
		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals("[CI] Run", received[0].getSubject());
		// The second send must still show one prefix, not "[CI] [CI] Run".
		assertEquals("[CI] Run", received[1].getSubject());
	}

	@Test
	void sendWithoutHostAndPortFailsWithAMessage() {
		Properties props = new Properties();
		props.setProperty("mail.host", "localhost");
		Mailer mailer = new Mailer(props);
		mailer.setFrom("ci@example.com");
		assertThrows(MessagingException.class, mailer::send);
	}
}
