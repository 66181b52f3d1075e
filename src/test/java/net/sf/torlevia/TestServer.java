package net.sf.torlevia;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

/**
 * Starts the program once per test run, as its README does, on a free port with a fresh user data
 * dir, and sends requests to it.
 */
public class TestServer {
	private static int port;

	public static synchronized int start() throws Exception {
		if (port == 0) {
			System.setProperty("torlevia.userdata", Files.createTempDirectory("torlevia-userdata").toString());
			System.setProperty("torlevia.port", "" + freePort());
			Proxy.main(new String[0]);
			port = Integer.getInteger("torlevia.port");
		}
		return port;
	}

	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	public static HttpResponse<String> get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + start() + path)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<byte[]> getBytes(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + start() + path)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
	}

	public static HttpResponse<String> post(String path, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + start() + path))
				.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "text/xml").build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}
}
