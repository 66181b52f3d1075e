package net.sf.torlevia.util;

/**
 * A path outside the folders the server may touch.
 */
public class ForbiddenException extends Exception {
	private static final long serialVersionUID = 1L;

	public ForbiddenException(String message) {
		super(message);
	}
}
