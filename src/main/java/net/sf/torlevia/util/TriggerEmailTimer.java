package net.sf.torlevia.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import in.co.torlevia.report.ReportHelper2;

/**
 * Mails the state of a running suite (its status as the report database has it) every so
 * many minutes until the suite is done.
 */
public class TriggerEmailTimer {
	private static final Logger logger = Logger.getLogger("net.sf.torlevia.util.TriggerEmailTimer");
	private final String suiteReportId;
	private final Properties emailProp = new Properties();
	private final boolean periodically;
	private final long periodMillis;
	private final Timer timer;

	/**
	 * minutes may be a fraction ("0.5": every 30 seconds); periodically false mails only once.
	 */
	public TriggerEmailTimer(String suiteReportId, String emailProp, String suiteId, boolean periodically, String minutes) {
		this.suiteReportId = suiteReportId;
		this.periodically = periodically;
		this.periodMillis = (long) (Double.parseDouble(minutes) * 60000);
		this.timer = new Timer("email-" + suiteId, true);
		try {
			this.emailProp.load(new StringReader(emailProp));
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	public void trigger() {
		TimerTask task = new TimerTask() {
			public void run() {
				ReportHelper2.callTriggerEmailThread(suiteReportId, null, emailProp);
			}
		};
		if (periodically) {
			timer.scheduleAtFixedRate(task, periodMillis, periodMillis);
		} else {
			timer.schedule(task, periodMillis);
		}
	}

	public void stopEmailTimer() {
		timer.cancel();
	}
}
