package net.sf.torlevia.request;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * One request to the server. The query string and a form body both fill the parameters (the query
 * string wins on a name in both); data() is the raw body.
 */
public class HttpRequest {

	private final HttpExchange exchange;
	private final byte[] data;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public HttpRequest(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		try (InputStream in = exchange.getRequestBody()) {
			this.data = in.readAllBytes();
		}
		addParameters(exchange.getRequestURI().getRawQuery());
		String contentType = getHeader("Content-Type");
		if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			addParameters(new String(data, StandardCharsets.ISO_8859_1));
		}
	}

	private void addParameters(String encoded) {
		if (encoded == null) {
			return;
		}
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			try {
				String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				parameters.putIfAbsent(name, value);
			} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
				// a pair that is not url-encoded (a raw body posted without its own content type) is no parameter
			}
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public byte[] data() {
		return data;
	}

	public String getHeader(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	public String getRemoteSocketHost() {
		return exchange.getRemoteAddress().getAddress().getHostAddress();
	}
}
