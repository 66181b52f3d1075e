package in.co.torlevia.command;

import in.co.torlevia.distributed.BrowserType;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

/**
 * Stand-in for the editor's REST helper (part of the engine, not of this program): only the
 * members the program calls. It sends the requests it is given with the JDK's HTTP client.
 */
public class REST {

	/**
	 * Sends the request of the parameters method (GET), url, headers (a JSON object) and body;
	 * answers {"status", "headers", "body"} or {"error"}.
	 */
	public HttpResponse sendRequest(HttpRequest request) {
		String method = request.getParameter("method") == null ? "GET" : request.getParameter("method").toUpperCase();
		String body = request.getParameter("body");
		try {
			java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(URI.create(request.getParameter("url")))
					.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
			Object headers = RhinoJS.parseJSON(request.getParameter("headers") == null ? "{}" : request.getParameter("headers"));
			((Map<?, ?>) headers).forEach((name, value) -> builder.header("" + name, "" + value));
			return answer(HttpClient.newHttpClient().send(builder.build(), BodyHandlers.ofString()));
		} catch (Exception e) {
			return new SimpleHttpResponse("{\"error\":" + Utils.toJSON("" + e) + "}");
		}
	}

	private static HttpResponse answer(java.net.http.HttpResponse<String> response) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("status", response.statusCode());
		Map<String, String> headers = new TreeMap<String, String>();
		response.headers().map().forEach((name, values) -> headers.put(name, String.join(", ", values)));
		answer.put("headers", headers);
		answer.put("body", response.body());
		return new SimpleHttpResponse(Utils.toJSON(answer));
	}

	/**
	 * The OAuth 1.0a Authorization header (HMAC-SHA1) of the request of the parameters method and
	 * url, signed with consumerKey, consumerSecret, token and tokenSecret; nonce and timestamp are
	 * made up when not given.
	 */
	public HttpResponse getAuthValue(HttpRequest request) {
		try {
			return new SimpleHttpResponse(getOAuth1Header(request));
		} catch (Exception e) {
			return new SimpleHttpResponse("Error: " + e);
		}
	}

	private static String getOAuth1Header(HttpRequest request) throws Exception {
		String url = request.getParameter("url");
		Map<String, String> oauth = new TreeMap<String, String>();
		oauth.put("oauth_consumer_key", request.getParameter("consumerKey"));
		oauth.put("oauth_nonce", request.getParameter("nonce") == null ? Utils.generateId() : request.getParameter("nonce"));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", request.getParameter("timestamp") == null ? "" + System.currentTimeMillis() / 1000 : request.getParameter("timestamp"));
		oauth.put("oauth_token", request.getParameter("token"));
		oauth.put("oauth_version", "1.0");
		oauth.values().removeIf(v -> v == null);
		Map<String, String> signed = new TreeMap<String, String>();
		oauth.forEach((name, value) -> signed.put(encode(name), encode(value)));
		if (url.contains("?")) {
			for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
				String[] nameValue = pair.split("=", 2);
				signed.put(encode(Utils.decode(nameValue[0])), encode(Utils.decode(nameValue.length > 1 ? nameValue[1] : "")));
			}
		}
		StringBuilder params = new StringBuilder();
		signed.forEach((name, value) -> params.append(params.length() == 0 ? "" : "&").append(name).append("=").append(value));
		String base = request.getParameter("method").toUpperCase() + "&" + encode(Utils.substrUpto(url, "?")) + "&" + encode(params.toString());
		String key = encode(request.getParameter("consumerSecret")) + "&" + encode(request.getParameter("tokenSecret"));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		oauth.put("oauth_signature", Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
		StringBuilder header = new StringBuilder("OAuth ");
		oauth.forEach((name, value) -> header.append(header.length() == 6 ? "" : ", ").append(name).append("=\"").append(encode(value)).append("\""));
		return header.toString();
	}

	private static String encode(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/**
	 * Asks the token server (parameter tokenUrl) for a new access token with the refreshToken,
	 * clientId and clientSecret; answers what the server answers.
	 */
	public HttpResponse refreshAccessToken(HttpRequest request) {
		String form = "grant_type=refresh_token&refresh_token=" + encode(request.getParameter("refreshToken")) + "&client_id="
				+ encode(request.getParameter("clientId")) + "&client_secret=" + encode(request.getParameter("clientSecret"));
		try {
			return answer(HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(URI.create(request.getParameter("tokenUrl")))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(form)).build(), BodyHandlers.ofString()));
		} catch (Exception e) {
			return new SimpleHttpResponse("{\"error\":" + Utils.toJSON("" + e) + "}");
		}
	}

	/**
	 * Starts the browser of config/browser_types.xml named by the parameter browser on the url.
	 */
	public void launchBrowser(HttpRequest request) throws Exception {
		BrowserType browser = BrowserTypesLoader.getAvailableBrowserTypes().get(request.getParameter("browser"));
		if (browser == null) {
			throw new IllegalArgumentException("no browser " + request.getParameter("browser") + " in browser_types.xml is installed here");
		}
		new ProcessBuilder(Utils.expandSystemProperties(browser.path(), true), request.getParameter("url")).start();
	}
}
