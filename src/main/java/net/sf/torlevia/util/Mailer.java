/*
 * Builds and sends one MIME email over SMTP through JavaMail, keeping every setting, including the
 * sender and recipient lists, in a single Properties object that later becomes the Session
 * configuration. Constructors and setters only record values. send() calls processMailer(), which
 * fills gaps from the properties (host, port, user, password), normalizes the SSL, auth and
 * STARTTLS flags, then creates the Session and the MimeMessage. With attachments the body becomes
 * the first part of a multipart, followed by inline parts and then file attachments, and send
 * either connects an authenticated transport or uses the static Transport.send.
 */
package net.sf.torlevia.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Mailer {

	private static final Logger logger = Logger.getLogger("net.sf.torlevia.ant.Mailer");
	/**
	 * Becomes the JavaMail Session configuration; the from-address and the recipient lists live
	 * here under mail.* keys, not in fields.
	 */
	private Properties props = new Properties();

	private String host;
	private int port;
	private String username;
	private String password;
	private boolean isSSL;
	private boolean auth;
	private boolean usePrefix;

	private Message message;

	private Session session;

	private String bodyContent;
	private String contentType = "text/html";
	private String subject;
	/**
	 * Keys are the file names shown to the recipient and values are file paths; a repeated name
	 * replaces the earlier path, and HashMap iteration does not keep insertion order.
	 */
	private HashMap<String, String> attachments = new HashMap<String, String>();
	/**
	 * Keys become Content-ID values so an HTML body can refer to each part by cid; a repeated name
	 * replaces the earlier path, as with attachments.
	 */
	private HashMap<String, String> attachmentsInline = new HashMap<String, String>();

	public Mailer(final String host, final int port) {
		this(host, port, null, null);
	}

	public Mailer(final String host, final int port, final String username, final String password) {
		// host must be non-null because it is trimmed here.
		this.host = host.trim();
		this.port = port;
		props.setProperty("mail.smtp.host", this.host);
		props.setProperty("mail.smtp.port", port + "");
		// Credentials and mail.smtp.auth=true are set only for a non-blank username; a password
		// given without a username is ignored.
		if (!Utils.isBlankOrNull(username)) {
			this.username = username;
			props.setProperty("mail.smtp.user", username);
			this.password = password;
			if (password != null) {
				props.setProperty("mail.smtp.password", password);
			}
			props.setProperty("mail.smtp.auth", "true");
		}
	}

	public Mailer(final String host, final int port, final String username, final String password, final boolean isSSL) {
		this(host, port, username, password);
		if (isSSL) {
			// Only records the flag in the properties; processMailer reads mail.isSSL back and
			// installs the SSL socket factory.
			props.setProperty("mail.isSSL", "true");
		}
	}

	/**
	 * host stays null and port stays 0, which is the combination processMailer treats as the cue
	 * to read mail.host and mail.port from these properties.
	 */
	public Mailer(Properties props) {
		this.props = props;
	}

	public void setMailProperty(String key, String value) {
		props.setProperty(key, value);
	}

	public void addAttachment(final String name, final String path) {
		if (Utils.isBlankOrNull(name) || Utils.isBlankOrNull(path))
			return;
		attachments.put(name, path);
	}

	public void addAttachmentInline(final String name, final String path) {
		if (Utils.isBlankOrNull(name) || Utils.isBlankOrNull(path))
			return;
		attachmentsInline.put(name, path);
	}
	private String getBody() {
		return bodyContent;
	}

	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}

	@Deprecated
	public void addSubject(final String subject) {
		setSubject(subject);
	}

	public void setSubject(final String subject) {
		setSubject(subject, false);
	}

	public void setSubject(final String subject, boolean usePrefix) {
		this.subject = subject;
		this.usePrefix = usePrefix;
	}

	@Deprecated
	public void addBody(final String body) {
		setBody(body);
	}

	public void setBody(final String body) {
		this.bodyContent = body;
	}

	public void setFrom(final String from) {
		if (!Utils.isBlankOrNull(from)) {
			props.setProperty("mail.from", from);
		}
	}

	public void setTo(final String to) {
		props.setProperty("mail.to", to);
	}

	public void addTo(final String to) {
		if (!Utils.isBlankOrNull(to))
			props.setProperty("mail.to", props.getProperty("mail.to", "") + "," + to);
	}

	public void setCC(final String cc) {
		props.setProperty("mail.cc", cc);
	}

	public void addCC(final String cc) {
		if (!Utils.isBlankOrNull(cc))
			props.setProperty("mail.cc", props.getProperty("mail.cc", "") + "," + cc);
	}

	public void setBCC(final String bcc) {
		props.setProperty("mail.bcc", bcc);
	}

	public void addBCC(final String bcc) {
		if (!Utils.isBlankOrNull(bcc))
			props.setProperty("mail.bcc", props.getProperty("mail.bcc", "") + "," + bcc);
	}

	private void processMailer() throws MessagingException {

		// Both conditions hold only after the Properties constructor; a missing mail.host or
		// mail.port makes trim throw, and the generic catch logs it and returns before any message
		// is built.
		if (Utils.isBlankOrNull(host) && port == 0) {
			host = props.getProperty("mail.host").trim();
			try {
				port = Integer.parseInt(props.getProperty("mail.port").trim());
			}

			catch (NumberFormatException e) {
				System.out.println("Please enter the email credentials in the email properties file");
				logger.warning(Utils.getStackTraceString(e));
				return;
			} catch(Exception e) {
				logger.warning(Utils.getStackTraceString(e));
				return;
			}
			props.setProperty("mail.smtp.host", host);
			props.setProperty("mail.smtp.port", port + "");
		}

		// Constructor credentials take precedence; mail.user and mail.password are only fallbacks.
		if (Utils.isBlankOrNull(username)){
			username = props.getProperty("mail.user");
			if(username != null){
				props.setProperty("mail.smtp.user", username);
			}
		}

		if (Utils.isBlankOrNull(password)){
			password = props.getProperty("mail.password");
			if(password != null){
				props.setProperty("mail.smtp.password", password);
			}
		}

		// Re-read on every call, so setMailProperty("mail.isSSL", "true") works as well as the SSL
		// constructor; the socket factory port is the resolved port.
		isSSL = "true".equals(props.getProperty("mail.isSSL", "").trim());
		if (isSSL) {
			props.setProperty("mail.smtp.socketFactory.port", port + "");
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		}

		// Any value other than a trimmed "true" becomes "false"; this flag selects which sending
		// path send() takes.
		auth = "true".equals(props.getProperty("mail.smtp.auth", "").trim());
		props.setProperty("mail.smtp.auth", "" + auth);

		// Defaults STARTTLS to off and trims a value that is set, so stray spaces from a
		// properties file do not spoil a "true".
		if (props.getProperty("mail.smtp.starttls.enable") == null) {
			props.setProperty("mail.smtp.starttls.enable", "false");
		} else {
			props.setProperty("mail.smtp.starttls.enable",
					props.getProperty("mail.smtp.starttls.enable").trim());
		}

		// The session is rebuilt from the current properties on every call, so property changes
		// made between sends take effect.
		session = Session.getInstance(props, null);
		try {
			message = new MimeMessage(session);
			message.setFrom(new InternetAddress(props.getProperty("mail.from")));
			if (props.containsKey("mail.to")) {
				message.setRecipients(Message.RecipientType.TO,
						InternetAddress.parse(props.getProperty("mail.to")));
			}
			if (props.containsKey("mail.cc")) {
				message.setRecipients(Message.RecipientType.CC,
						InternetAddress.parse(props.getProperty("mail.cc")));
			}
			if (props.containsKey("mail.bcc")) {
				message.setRecipients(Message.RecipientType.BCC,
						InternetAddress.parse(props.getProperty("mail.bcc")));
			}
			if (props.containsKey("mail.replyto")) {
				message.setReplyTo(new InternetAddress[] {new InternetAddress(props.getProperty("mail.replyto"))});
			}
			// The prefix is used only after setSubject(subject, true) and only when
			// mail.subject.prefix exists; for example, prefix "[Build] " with subject "Done" gives
			// "[Build] Done".
			String mailSubjectPrefix = usePrefix && props.getProperty("mail.subject.prefix") != null ? props.getProperty("mail.subject.prefix") : "";
			message.setSubject(mailSubjectPrefix + this.subject);
			message.setText(bodyContent);
			message.setContent(bodyContent, contentType);

		}
		catch (MessagingException e) {
			logger.warning(Utils.getStackTraceString(e));
			throw e;
		}
		catch (Exception e) {
			System.out.println("Please enter the email credentials");
			logger.warning(Utils.getStackTraceString(e));
			throw new MessagingException("Mail not sent: " + e, e);
		}
		// With attachments, the body is added again as the first part of a multipart that then
		// replaces the content set above; failures in this block are only logged, so the message
		// can still go out without some parts.
		if (!attachmentsInline.isEmpty() || !attachments.isEmpty()) {
			Multipart multipart = new MimeMultipart();
			MimeBodyPart messageBodyPart = new MimeBodyPart();

			try {
				messageBodyPart.setContent(getBody(), contentType);
				multipart.addBodyPart(messageBodyPart);

			} catch (MessagingException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
			if (!attachmentsInline.isEmpty()) {
				try {
					Set<Map.Entry<String, String>> entrySet = attachmentsInline.entrySet();

					Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
					while (iterator.hasNext()) {

						Map.Entry<String, String> e = iterator.next();
						messageBodyPart = new MimeBodyPart();
						DataSource source = new FileDataSource(e.getValue());
						messageBodyPart.setDataHandler(new DataHandler(source));
						// Angle brackets form the Content-ID header, so a part named "logo" is
						// referenced from the HTML body as cid:logo.
						messageBodyPart.setHeader("Content-ID", "<" + e.getKey() + ">");
						multipart.addBodyPart(messageBodyPart);
					}
					message.setContent(multipart, contentType);
				} catch (MessagingException e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
			if (!attachments.isEmpty()) {
				try {
					Set<Map.Entry<String, String>> entrySet = attachments.entrySet();

					Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
					while (iterator.hasNext()) {

						Map.Entry<String, String> e = iterator.next();
						messageBodyPart = new MimeBodyPart();
						DataSource source = new FileDataSource(e.getValue());
						messageBodyPart.setDataHandler(new DataHandler(source));
						// The map key becomes the attachment file name the recipient sees,
						// independent of the name in the path.
						messageBodyPart.setFileName(e.getKey());
						multipart.addBodyPart(messageBodyPart);
					}
					message.setContent(multipart, contentType);
				} catch (MessagingException e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
		}
	}

	public void send() throws AddressException, MessagingException {
		processMailer();
		// processMailer returns early without throwing when host or port cannot be read from the
		// properties; this check turns that case into an error.
		if (message == null) {
			throw new MessagingException("Mail not sent: mail.host and mail.port are not set");
		}
		// Connects with the resolved host, port and credentials; saveChanges updates the headers
		// before sendMessage, and close runs in finally even when sending fails.
		if (auth) {
			Transport transport = session.getTransport("smtp");
			transport.connect(host, port, username, password);
			try {
				message.saveChanges();
				transport.sendMessage(message, message.getAllRecipients());
			} finally {
				transport.close();
			}
		} else {
			// Without auth, the static send uses the session's mail.smtp.host and mail.smtp.port.
			Transport.send(message);
		}
		System.out.println("Mail sent...");
	}

	public static void main(String[] args) throws Exception {
		try {
			Mailer mailer;
			// Eight arguments add a username and password; fewer than six arguments or a
			// non-numeric port throws, and the catch then logs the usage line.
			if (args.length == 8) {
				mailer = new Mailer(args[0], Integer.parseInt(args[1].trim()), args[6], args[7]);
			} else
				mailer = new Mailer(args[0], Integer.parseInt(args[1].trim()));
			mailer.setFrom(args[2]);
			mailer.setTo(args[3]);
			mailer.setSubject(args[4]);
			mailer.setBody(args[5]);
			mailer.send();
		} catch (Exception e) {
			logger.info("-------------------------------------------------");
			logger.info("Mailer <host> <port> <from> <to> <subject> <body> <username> <password>");
			logger.info("-------------------------------------------------");
			logger.warning(Utils.getStackTraceString(e));
		}
	}

}
