package net.sf.torlevia.command;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.AccessControlAllowAllResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.Utils;

/**
 * Stand-in for the engine's browser end point (it drives browsers; not part of this program): only
 * the member the program calls.
 */
public class SahiEndPoint {

	/**
	 * The names of the browsers of config/browser_types.xml installed here, as a JSON array.
	 */
	public HttpResponse getBrowserList(HttpRequest request) {
		return new AccessControlAllowAllResponse(new SimpleHttpResponse(Utils.toJSON(BrowserTypesLoader.getAvailableBrowserTypes().keySet())));
	}
}
