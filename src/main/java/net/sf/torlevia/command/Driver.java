package net.sf.torlevia.command;

import in.co.torlevia.distributed.BrowserType;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.BrowserTypesLoader;

/**
 * The browsers of this instance as a node of a load run.
 */
public class Driver {

	/**
	 * How many instances of browserType this node runs at once (its capacity in
	 * config/browser_types.xml); 0 when the browser is not here.
	 */
	public HttpResponse getCapacityStatus(HttpRequest request) {
		BrowserType browser = BrowserTypesLoader.getAvailableBrowserTypes().get(request.getParameter("browserType"));
		return new SimpleHttpResponse("" + (browser == null ? 0 : browser.capacity()));
	}
}
