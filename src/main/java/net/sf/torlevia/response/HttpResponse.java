package net.sf.torlevia.response;

import com.sun.net.httpserver.Headers;

/**
 * A status, headers and a body; the server writes them out as they stand when the handler returns.
 */
public class HttpResponse {

	protected int status = 200;
	protected Headers headers = new Headers();
	protected byte[] data = new byte[0];

	public int getStatus() {
		return status;
	}

	public Headers getHeaders() {
		return headers;
	}

	public byte[] getData() {
		return data;
	}

	public void setHeader(String name, String value) {
		headers.set(name, value);
	}

	public void addHeader(String name, String value) {
		headers.add(name, value);
	}

	public void removeHeader(String name) {
		headers.remove(name);
	}

	/**
	 * The headers are sent from the header map itself, so there is no raw copy to rebuild after
	 * setHeader: this keeps the callers' calls and does nothing.
	 */
	public void resetRawHeaders() {
	}
}
