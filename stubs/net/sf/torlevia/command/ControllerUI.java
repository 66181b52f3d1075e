package net.sf.torlevia.command;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

/**
 * Stand-in for the engine's controller and device bridge (the recorder window, Android and iOS
 * viewers; not part of this program): only the members the program calls. Messages wait in a
 * mailbox per receiver until read; device queries run adb and ideviceinstaller when installed.
 */
public class ControllerUI {
	private static final Map<String, String> mailbox = new ConcurrentHashMap<String, String>();

	/**
	 * The message waiting for the receiver named by the parameter "for" (controller, android, ios,
	 * filePath, opened), "" when none; it is taken out.
	 */
	public HttpResponse getMessageToController(HttpRequest request) {
		String receiver = request.getParameter("for");
		String message = mailbox.remove(receiver == null ? "controller" : receiver);
		return new SimpleHttpResponse(message == null ? "" : message);
	}

	public void setMessageFromController(HttpRequest request) {
		put("controller", request.getParameter("message"));
	}

	public void setMessageToAndroidViewer(HttpRequest request) {
		put("android", request.getParameter("message"));
	}

	public void setMessageToIOSViewer(HttpRequest request) {
		put("ios", request.getParameter("message"));
	}

	public void setFilePathFromController(HttpRequest request) {
		put("filePath", request.getParameter("filePath"));
	}

	public void controllerOpened(HttpRequest request) {
		put("opened", "true");
	}

	private static void put(String receiver, String message) {
		if (message != null) {
			mailbox.put(receiver, message);
		}
	}

	public HttpResponse getInstalledPackagesInAndroidDevice(HttpRequest request) {
		return new SimpleHttpResponse(Utils.executeCommandAndGetOutputOrError(
				new String[] { "adb", "-s", "" + request.getParameter("deviceId"), "shell", "pm", "list", "packages" }, null));
	}

	public HttpResponse getAppsHistoryFromIOSDevice(HttpRequest request) {
		return new SimpleHttpResponse(Utils.executeCommandAndGetOutputOrError(
				new String[] { "ideviceinstaller", "-u", "" + request.getParameter("deviceId"), "-l" }, null));
	}

	private static File getHistoryFile() {
		return new File(Configuration.getTempDir(), "url_history.txt");
	}

	/**
	 * The URLs added, newest last, as a JSON array.
	 */
	public HttpResponse getURLHistory(HttpRequest request) {
		return new SimpleHttpResponse(Utils.toJSON(readHistory()));
	}

	public void addURLHistory(HttpRequest request) {
		String url = request.getParameter("url");
		Set<String> history = readHistory();
		if (url == null) {
			return;
		}
		history.remove(url);
		history.add(url);
		Utils.writeFile(String.join("\n", history), getHistoryFile().getPath(), true);
	}

	private static Set<String> readHistory() {
		Set<String> history = new LinkedHashSet<String>();
		for (String url : Utils.getfileDataIfExists(getHistoryFile()).split("\n")) {
			if (!url.isEmpty()) {
				history.add(url);
			}
		}
		return history;
	}
}
