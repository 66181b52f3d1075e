package net.sf.torlevia.rhino;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.torlevia.session.Session;
import net.sf.torlevia.test.TestLauncher;

/**
 * The scripts that this instance plays for a suite (its session: the suite id), so that what is
 * still playing when the suite is done can be ended.
 */
public class RhinoScriptRunner {
	private static final Map<String, List<Session>> suiteSessions = new ConcurrentHashMap<String, List<Session>>();

	public static void addSessionCommonScript(String suiteId, Session session) {
		suiteSessions.computeIfAbsent(suiteId, id -> new CopyOnWriteArrayList<Session>()).add(session);
	}

	public static void removeSessionCommonScript(String suiteId, Session session) {
		List<Session> sessions = suiteSessions.get(suiteId);
		if (sessions != null) {
			sessions.remove(session);
		}
	}

	/**
	 * Stops the suite's scripts still playing here (as aborted by the user) and forgets them.
	 */
	public static void removeSessionCommonSahiScriptBySessionId(String suiteId) {
		List<Session> sessions = suiteSessions.remove(suiteId);
		if (sessions == null) {
			return;
		}
		for (Session session : sessions) {
			TestLauncher launcher = session.getTestLauncher();
			if (launcher != null) {
				launcher.stop(session, true);
			}
		}
	}
}
