/*
 * Answers settings queries as commands: Proxy reaches each method through
 * /_s_/dyn/Configuration_name and sends back its plain-text or JSON result. The settings class
 * these methods read has the same simple name as this class, so every call to it is written with
 * the fully qualified name.
 */
package net.sf.torlevia.command;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

/**
 * Settings queries over HTTP, for other instances (nodes) and the editor.
 */
public class Configuration {

	public HttpResponse getImagesDir(HttpRequest request) {
		return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getImagesDir());
	}

	public HttpResponse getCodeCoverageDir(HttpRequest request) {
		// Only the exact text true picks the script folder; a missing parameter picks the js
		// folder.
		boolean isScript = "true".equals(request.getParameter("isSahiScript"));
		return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getCodeCoverageDir(isScript));
	}

	/**
	 * Returns nothing, so the caller gets an empty response after the settings files are read
	 * again.
	 */
	public void reinitialize(HttpRequest request) {
		net.sf.torlevia.config.Configuration.init();
	}

	public static HttpResponse isAIAssistEnabled(HttpRequest request) {
		return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isAIAssistEnabled());
	}

	public HttpResponse getCSVWordSeparatorAndScriptExtensions(HttpRequest request) {
		// A LinkedHashMap keeps the JSON keys in the order they are put.
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("csvWordSeparator", net.sf.torlevia.config.Configuration.getCSVWordSeparator());
		json.put("scriptExtensions", net.sf.torlevia.config.Configuration.getScriptExtensions());
		return new SimpleHttpResponse(Utils.toJSON(json));
	}

	public static HttpResponse getExposedJavaClassesTxtFile(HttpRequest request) {
		return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getExposedJavaClassesTxtFile());
	}

	public static HttpResponse getJavaDirName(HttpRequest request) {
		return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getJavaDirName());
	}

	/**
	 * Encrypts the parameter key with the configured salt, as the GenAI settings store their API key.
	 */
	public static HttpResponse encrypt(HttpRequest request) {
		String salt = net.sf.torlevia.config.Configuration.getSaltForPasswordEncryption();
		return new SimpleHttpResponse(Utils.encrypt(request.getParameter("key"), salt));
	}
}
