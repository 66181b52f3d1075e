/*
 * Sends HTTP GET requests to a node's worker endpoints to start, stop or check a browser for one
 * single-session child session. Only startURL is URL-encoded, so the session id and browser type
 * must already be safe for a query string.
 */
package in.co.torlevia.distributed;

import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class DSingleSessionBrowserLauncher {

	private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.DSingleSessionBrowserLauncher");

	public static boolean startBrowserForSingleSession(String host, int port, String singleSessionChildSessionId, String browserType, String startURL) {
		String url = "http://" + host + ":" + port
					+ "/_s_/dyn/in.co.torlevia.command.Worker_startBrowserForSingleSession"
					+ "?singleSessionChildSessionId=" + singleSessionChildSessionId
					+ "&browserType=" + browserType
					+ "&startURL=" + Utils.encode(startURL);
		String response = Utils.readURLAsString(url);
		// Anything but the exact body "true", including no response, counts as a failed start.
		return "true".equals(response);
	}

	public static void stopBrowserForSingleSession(String host, int port, String singleSessionChildSessionId, String browserType) {
		String url = "http://" + host + ":" + port
				+ "/_s_/dyn/in.co.torlevia.command.Worker_stopBrowserForSingleSession"
				+ "?singleSessionChildSessionId=" + singleSessionChildSessionId
				+ "&browserType=" + browserType;
		// The reply is ignored, so a stop request gives no sign of success.
		Utils.readURL(url);
	}

	public static boolean isBrowserForSingleSessionRunning(String host, int port, String singleSessionChildSessionId, String browserType) {
		String url = "http://" + host + ":" + port
				+ "/_s_/dyn/in.co.torlevia.command.Worker_isBrowserForSingleSessionRunning"
				+ "?singleSessionChildSessionId=" + singleSessionChildSessionId
				+ "&browserType=" + browserType;
		String response = Utils.readURLAsString(url);
		// Counts as running only when the node answers exactly "true".
		return "true".equals(response);
	}
}
