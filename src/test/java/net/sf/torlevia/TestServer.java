package net.sf.torlevia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.sf.torlevia.util.Utils;

/**
 * Starts the program once per test run, as its README does, on a free port with a fresh user data
 * dir, and sends requests to it.
 */
public class TestServer {
	private static int port;
	private static int nodePort;
	private static Path nodeUserData;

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

	/**
	 * The page of DBReports_path, which must answer 200.
	 */
	public static String page(String path) throws Exception {
		HttpResponse<String> response = get("/_s_/dyn/pro/DBReports_" + path);
		assertEquals(200, response.statusCode(), path);
		return response.body();
	}

	/**
	 * The two runs of two_runs.xml (suite_a, suite_b), received as another instance syncs them.
	 */
	public static void importRuns() throws Exception {
		String xml = new String(TestServer.class.getResourceAsStream("/two_runs.xml").readAllBytes(), StandardCharsets.UTF_8);
		assertEquals("SUCCESS", post("/_s_/dyn/pro/DBReports_addReportsToDB?machineName=m1", xml).body());
	}

	/**
	 * The port of a second instance of the program in its own JVM (a node) with the user data dir
	 * nodeUserData(), started once per test run and ended with it.
	 */
	public static synchronized int startNode() throws Exception {
		if (nodePort == 0) {
			start();
			int port = freePort();
			nodeUserData = Files.createTempDirectory("torlevia-node");
			Process node = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
					"-Dtorlevia.port=" + port, "-Dtorlevia.userdata=" + nodeUserData, "net.sf.torlevia.Proxy")
					.redirectErrorStream(true).redirectOutput(nodeUserData.resolve("node.log").toFile()).start();
			Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
			for (int i = 0; i < 100 && Utils.readURL("http://localhost:" + port + "/_s_/dyn/pro/DBReports_getVersion") == null; i++) {
				Thread.sleep(200);
			}
			nodePort = port;
		}
		return nodePort;
	}

	public static Path nodeUserData() {
		return nodeUserData;
	}
}
