/*
 * Builds a response from a file on disk: a plain-text 404 when the path is not a regular file,
 * otherwise the file's bytes, with substitution applied when asked, plus Content-Type and
 * Cache-Control headers.
 */
package net.sf.torlevia.response;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import net.sf.torlevia.util.Utils;

/**
 * Serves a file. A text file given substitutions has each $name of the properties replaced by its
 * value (Utils.substitute). A missing file answers 404.
 */
public class HttpFileResponse extends HttpResponse {

	public HttpFileResponse(String fileName, Properties substitutions, boolean addCacheHeader, boolean isRaw) {
		File file = new File(fileName);
		// isFile is false for folders as well as for missing paths, so a directory name also
		// answers 404.
		if (!file.isFile()) {
			status = 404;
			data = ("File not found: " + fileName).getBytes(StandardCharsets.UTF_8);
			setHeader("Content-Type", "text/plain; charset=UTF-8");
			return;
		}
		data = Utils.readFile(fileName);
		// isRaw wins over any substitutions; the text is decoded and re-encoded as UTF-8.
		if (!isRaw && substitutions != null) {
			data = Utils.substitute(new String(data, StandardCharsets.UTF_8), substitutions).getBytes(StandardCharsets.UTF_8);
		}
		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		// These suffixes override the name-based guess, which may give null for them.
		if (fileName.endsWith(".css")) {
			contentType = "text/css";
		} else if (fileName.endsWith(".js")) {
			contentType = "application/javascript";
		}
		// An unknown type falls back to a generic binary type.
		setHeader("Content-Type", contentType == null ? "application/octet-stream" : contentType);
		// 3600 seconds lets clients reuse the file for an hour.
		setHeader("Cache-Control", addCacheHeader ? "max-age=3600" : "no-cache");
	}
}
