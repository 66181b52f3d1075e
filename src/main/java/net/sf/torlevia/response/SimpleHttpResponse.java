/*
 * Holds a fixed body with a Content-Type that defaults to UTF-8 HTML; a null body becomes empty.
 */
package net.sf.torlevia.response;

import java.nio.charset.StandardCharsets;

public class SimpleHttpResponse extends HttpResponse {

	public SimpleHttpResponse(String content) {
		// UTF-8 bytes match the charset named in the default Content-Type.
		this(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
	}

	public SimpleHttpResponse(byte[] content) {
		this(content, "text/html; charset=UTF-8");
	}

	public SimpleHttpResponse(byte[] content, String contentType) {
		data = content == null ? new byte[0] : content;
		setHeader("Content-Type", contentType);
	}
}
