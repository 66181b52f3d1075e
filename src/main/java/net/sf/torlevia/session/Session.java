package net.sf.torlevia.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.torlevia.test.TestLauncher;

/**
 * A playback session on this instance: a script sent by a launcher (by its launcher id), or a
 * single session (by its child session id) with the browser it keeps open for the scripts played in
 * it.
 */
public class Session {
	private static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final String id;
	private volatile TestLauncher testLauncher;
	private volatile Process browser;

	private Session(String id) {
		this.id = id;
	}

	public static Session getInstance(String id) {
		return sessions.computeIfAbsent(id, Session::new);
	}

	public static Session getExistingInstance(String id) {
		return id == null ? null : sessions.get(id);
	}

	public void remove() {
		sessions.remove(id);
	}

	public TestLauncher getTestLauncher() {
		return testLauncher;
	}

	public void setTestLauncher(TestLauncher testLauncher) {
		this.testLauncher = testLauncher;
	}

	public Process getBrowser() {
		return browser;
	}

	public void setBrowser(Process browser) {
		this.browser = browser;
	}
}
