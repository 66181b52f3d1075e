package net.sf.torlevia.response;

/**
 * The wrapped response with allow-all CORS headers, so that pages of other origins (the editor UI)
 * can read it.
 */
public class AccessControlAllowAllResponse extends HttpResponse {

	public AccessControlAllowAllResponse() {
		this(new SimpleHttpResponse(""));
	}

	public AccessControlAllowAllResponse(HttpResponse response) {
		status = response.getStatus();
		headers.putAll(response.getHeaders());
		data = response.getData();
		setHeader("Access-Control-Allow-Origin", "*");
		setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		setHeader("Access-Control-Allow-Headers", "*");
	}
}
