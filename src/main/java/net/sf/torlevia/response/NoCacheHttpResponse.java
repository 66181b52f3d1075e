/*
 * Same body and Content-Type handling as SimpleHttpResponse, plus headers telling clients and
 * proxies not to keep the response.
 */
package net.sf.torlevia.response;

import java.nio.charset.StandardCharsets;

public class NoCacheHttpResponse extends SimpleHttpResponse {

	public NoCacheHttpResponse(String content) {
		this(content, "text/html; charset=UTF-8");
	}

	public NoCacheHttpResponse(byte[] content) {
		this(content, "text/html; charset=UTF-8");
	}

	public NoCacheHttpResponse(String content, String contentType) {
		// A null string stays null here; the superclass turns it into an empty body.
		this(content == null ? null : content.getBytes(StandardCharsets.UTF_8), contentType);
	}

	public NoCacheHttpResponse(byte[] content, String contentType) {
		super(content, contentType);
		setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		setHeader("Pragma", "no-cache");
		setHeader("Expires", "0");
	}
}
