package in.co.torlevia.command;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;

/**
 * Tells a master that this instance is up to run scripts as its node.
 */
public class NodeHealthChecker {

	public HttpResponse checkHealth(HttpRequest request) {
		return new SimpleHttpResponse("true");
	}
}
