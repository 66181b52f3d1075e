/*
 * Serves HTTP on one port and maps each request path either to a reflective call of a command
 * method or to a file under htdocs. The handler reads the path, dispatch resolves it to a class
 * and method and invokes it with the wrapped request, and the returned HttpResponse's status,
 * headers and bytes are written back; any exception becomes a plain-text 500. main sets up the
 * script extensions and the report database before the server starts taking requests.
 */
package net.sf.torlevia;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.distributed.PerformanceMonitor;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.script.ScriptHelper;
import net.sf.torlevia.util.Utils;

/**
 * The server. /_s_/dyn/pro/X_m calls method m of in.co.torlevia.command.X, /_s_/dyn/X_m of
 * net.sf.torlevia.command.X and /_s_/dyn/a.b.C_m of the fully named class; without _m the method is
 * execute. /_s_/spr/... serves the files of htdocs/spr/.
 */
public class Proxy {
	private static final Logger logger = Logger.getLogger("net.sf.torlevia.Proxy");
	private static final String DYN = "/_s_/dyn/";
	private static final String SPR = "/_s_/spr/";
	/**
	 * Generated once when the class loads, so every Proxy in the process shares it.
	 */
	private static final String id = Utils.generateId();

	private final int port;

	public Proxy(int port) {
		this.port = port;
	}

	/**
	 * Tells this instance from the others, for the whole life of the process.
	 */
	public static String getId() {
		return id;
	}

	public void start() throws IOException {
		// A backlog of 0 leaves the queue length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		// A cached pool runs each request on its own thread and reuses idle ones, so one slow
		// command does not hold up the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		logger.info("Listening on port " + port + "; user data in " + Configuration.getUserDataDir());
	}

	private void handle(HttpExchange exchange) throws IOException {
		HttpResponse response;
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith(DYN)) {
				response = dispatch(path.substring(DYN.length()), new HttpRequest(exchange));
			} else if (path.startsWith(SPR)) {
				response = new HttpFileResponse(Utils.concatPaths(Configuration.getHtdocsRoot(), "spr/" + path.substring(SPR.length())), null, true, true);
			} else {
				response = error(404, "Not found: " + path);
			}
		} catch (Exception e) {
			// Failures from building the request, dispatching or reading a file all end here,
			// logged and answered as 500.
			logger.warning(Utils.getStackTraceString(e));
			response = error(500, "Error: " + e);
		}
		exchange.getResponseHeaders().putAll(response.getHeaders());
		byte[] data = response.getData();
		// -1 tells HttpServer there is no body; 0 would instead mean a chunked body of unknown
		// length.
		exchange.sendResponseHeaders(response.getStatus(), data.length == 0 ? -1 : data.length);
		// Closing the body stream ends the exchange.
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private HttpResponse dispatch(String command, HttpRequest request) throws Exception {
		String packageName = "net.sf.torlevia.command.";
		// "pro/Report_list" picks class in.co.torlevia.command.Report and method list.
		if (command.startsWith("pro/")) {
			packageName = "in.co.torlevia.command.";
			command = command.substring("pro/".length());
		}
		// A dot replaces whatever package was chosen so far: "a.b.C_m" gives package "a.b." and
		// command "C_m".
		int lastDot = command.lastIndexOf('.');
		if (lastDot != -1) {
			packageName = command.substring(0, lastDot + 1);
			command = command.substring(lastDot + 1);
		}
		// Splits at the first underscore only, so "Foo_get_all" calls method "get_all" of class
		// Foo.
		int underscore = command.indexOf('_');
		String className = packageName + (underscore == -1 ? command : command.substring(0, underscore));
		String methodName = underscore == -1 ? "execute" : command.substring(underscore + 1);
		Method method;
		try {
			// Only a public method taking exactly one HttpRequest matches.
			method = Class.forName(className).getMethod(methodName, HttpRequest.class);
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			return error(404, "No such command: " + className + "." + methodName);
		}
		// An instance method gets a fresh object for each request, built with the no-argument
		// constructor.
		Object target = Modifier.isStatic(method.getModifiers()) ? null : method.getDeclaringClass().getDeclaredConstructor().newInstance();
		try {
			Object response = method.invoke(target, request);
			// A void method, or one returning anything other than an HttpResponse, answers with an
			// empty body.
			return response instanceof HttpResponse ? (HttpResponse) response : new SimpleHttpResponse("");
		} catch (InvocationTargetException e) {
			// Unwraps the command's own exception so that the 500 names it rather than the
			// reflection wrapper.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	private static HttpResponse error(int statusCode, String message) {
		// The initializer block sets the status and the content type on the new response.
		return new SimpleHttpResponse(message) {
			{
				status = statusCode;
				setHeader("Content-Type", "text/plain; charset=UTF-8");
			}
		};
	}

	public static void main(String[] args) throws Exception {
		ScriptHelper.setSahiScriptExtensions(Configuration.getScriptExtensions());
		ScriptHelper.setSahiScenarioExtensions(Configuration.getScenarioExtensions());
		// Calling getInstance here sets up the report database before the server starts, rather
		// than on the first request.
		ReportDB.getInstance();
		if (Configuration.isCPUMonitoringEnabled()) {
			PerformanceMonitor.getInstance();
		}
		new Proxy(Configuration.getPort()).start();
	}
}
