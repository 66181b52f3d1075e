package in.co.torlevia.command;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;

/**
 * Stand-in for the version-update server (not part of this program): only the member the program
 * calls. It compares this program's version with the newest one it is told of (parameter
 * latestVersion).
 */
public class VersionUpdater {

	public static HttpResponse checkNewVersions(HttpRequest request) {
		String latest = request.getParameter("latestVersion") == null ? Versions.version : request.getParameter("latestVersion");
		return new SimpleHttpResponse("{\"version\":\"" + Versions.version + "\",\"latestVersion\":\"" + latest.replaceAll("[^\\w.-]", "")
				+ "\",\"newVersionAvailable\":" + (compare(latest, Versions.version) > 0) + "}");
	}

	/**
	 * Compares dotted versions part by part as numbers.
	 */
	private static int compare(String a, String b) {
		String[] as = a.split("\\."), bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			int diff = (i < as.length ? Integer.parseInt(as[i].replaceAll("\\D", "0")) : 0) - (i < bs.length ? Integer.parseInt(bs[i].replaceAll("\\D", "0")) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}
}
