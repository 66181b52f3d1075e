/*
 * Sends Chrome DevTools Protocol commands as JSON over one short-lived WebSocket connection per
 * command and waits for the reply with the same id. executeWSCommand registers the current id,
 * increments it and polls until the message handler stores the matching reply, so each command
 * string is built from id just before the call. Target.targetCreated events fill windows, which
 * getWindowTarget searches to reach a page endpoint for screenshots or script evaluation.
 */
package net.sf.torlevia.cdp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sf.torlevia.util.Utils;
import net.sf.torlevia.ws.WSClientEndpoint;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.json.JsonParser;

public class CDPExecutor {
	private int id = 0;
	private int port;
	private String webSocketUrl;
	private Map<Integer, CDPCommonAttributes> openCDPs = new HashMap<>();
	private ArrayList<CDPWindow> windows = new ArrayList<>();
	private String wsDomain = "127.0.0.1:";
	
	public CDPExecutor(String webSocketUrl) {
		this.webSocketUrl = webSocketUrl;
		// wsDomain must be settled before getPort runs, since getPort cuts the port out of the URL
		// right after that prefix.
		if (webSocketUrl != null && webSocketUrl.startsWith("ws://localhost:")) {
			wsDomain = "localhost:";
		}
		port = getPort(webSocketUrl);
	}

	public String takePageScreenshot(String windowContext) {
		String winTarget = getWindowTarget(windowContext);
		if (winTarget != null) {
			String endPoint = "ws://" + wsDomain + getPort() + "/devtools/page/" + winTarget;
			String command = "{\"id\": " + id + ", \"method\": \"Target.activateTarget\", \"params\": {\"targetId\": "
					+ Utils.quoted(winTarget) + "}}";
			executeWSCommand(endPoint, command);
			command = "{\"id\": " + id + ", \"method\": \"Page.captureScreenshot\"}";
			return executeWSCommand(endPoint, command);
		}
		return null;
	}

	/**
	 * Switching discovery on makes the browser report existing targets as Target.targetCreated
	 * events, which the message handler stores; it is switched off again before windows is
	 * searched. windows is never cleared here, so entries reported earlier are matched first.
	 */
	private String getWindowTarget(String windowContext) {
		String command = "{\"id\": " + id
				+ ", \"method\": \"Target.setDiscoverTargets\", \"params\": {\"discover\": true}}";
		executeWSCommand(webSocketUrl, command);
		command = "{\"id\": " + id
				+ ", \"method\": \"Target.setDiscoverTargets\", \"params\": {\"discover\": false}}";
		executeWSCommand(webSocketUrl, command);
		return getMatchingWindowTarget(windowContext);
	}

	public void setDevToolsEndPointToSession() {
		String winTarget = getWindowTarget(null);
		if (winTarget != null) {
			String endPoint = "ws://" + wsDomain + getPort() + "/devtools/page/" + winTarget;
			String command = "{\"id\": " + id + ", \"method\": \"Runtime.evaluate\", \"params\": "
					+ "{\"expression\": \"_sahi.setDevToolsEndPointToSession('" + endPoint + "')\"}}";
			executeWSCommand(endPoint, command);
		}
	}

	/**
	 * A null context picks the first window with no opener access; otherwise the first window
	 * whose title or URL Utils.areSame accepts against the context wins.
	 */
	private String getMatchingWindowTarget(String windowContext) {
		for (int i = 0; i < windows.size(); i++) {
			CDPWindow w = windows.get(i);
			if (windowContext == null && !w.isCanAccessOpener()) {
				return w.getTargetId();
			} else {
				boolean matches = Utils.areSame(w.getTitle(), windowContext, false)
						|| Utils.areSame(w.getUrl(), windowContext, false);
				if (matches)
					return w.getTargetId();
			}
		}
		return null;
	}

	private int getPort(String webSocketUrl) {
		String port = webSocketUrl.substring(webSocketUrl.indexOf(wsDomain) + wsDomain.length(),
				webSocketUrl.indexOf("/devtools/"));
		return Integer.parseInt(port);
	}

	public int getPort() {
		return port;
	}

	/**
	 * Checks once a second, up to 90 times, whether the handler has answered; returns the reply
	 * text, or an empty string on timeout or a malformed URI.
	 */
	public String executeWSCommand(String webSocketUrl, String command) {

		try {
			WSClientEndpoint clientEndPoint = new WSClientEndpoint(new URI(webSocketUrl));
			clientEndPoint.addMessageHandler(new WSClientEndpoint.MessageHandler() {

				@Override
				public void handleMessage(String message) {
					Context cx = Context.enter();
					try {
						cx.setOptimizationLevel(-1);
						Scriptable scope = cx.initStandardObjects();
						if (message.contains("Target.targetCreated")) {
							Object targetCreated = getJsonProperty(cx, scope, message, "method");
							if (targetCreated != null) {
								CDPWindow window = new CDPWindow(message);
								if ("page".equals(window.getType())) {
									windows.add(window);
								}
							}
						} else {
							Object returnValue = getJsonProperty(cx, scope, message, "id");
							// The text check confirms a real id field before conversion; replies
							// whose id is not pending or was already answered are ignored.
							if (returnValue != null && (message.contains("\"id\"") || message.contains("'id'"))) {
								int id = (Integer) Context.jsToJava(returnValue, Integer.class);
								if (openCDPs.containsKey(id) && openCDPs.get(id).isOpen()) {
									CDPCommonAttributes openCDP = openCDPs.get(id);
									openCDP.setResult(message);
									openCDP.setOpen(false);
								}
							}
						}
					} finally {
						Context.exit();
					}
				}
			});
			// Registering before sending lets a quick reply find its entry; the increment gives
			// the next command a fresh id.
			CDPCommonAttributes attrObj = new CDPCommonAttributes(id);
			openCDPs.put(id, attrObj);
			id++;
			clientEndPoint.sendMessage(command);
			// wait up to 90 seconds for the response
			for (int i = 0; i < 90; i++) {
				if (!attrObj.isOpen()) {
					clientEndPoint.close();
					return attrObj.getResult();
				}
				Utils.sleep(1000L);
			}
			clientEndPoint.close();
			return "";
		} catch (URISyntaxException e) {
			System.err.println("URISyntaxException exception: " + e.getMessage());
			return "";
		}
	}

	/**
	 * A parse error becomes a Rhino runtime error; a non-object value or a missing property yields
	 * Undefined rather than null.
	 */
	private static Object getJsonProperty(Context cx, Scriptable scope, String json, String prop) {
		Object parsed;
		try {
			parsed = new JsonParser(cx, scope).parseValue(json);
		} catch (JsonParser.ParseException e) {
			throw Context.reportRuntimeError(e.getMessage());
		}
		if (!(parsed instanceof Scriptable)) {
			return Undefined.instance;
		}
		Object value = ScriptableObject.getProperty((Scriptable) parsed, prop);
		return value == Scriptable.NOT_FOUND ? Undefined.instance : value;
	}
}
