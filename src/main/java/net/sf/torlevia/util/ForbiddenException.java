package net.sf.torlevia.util;

/**
 * Another instance answered 403: it does not allow this one.
 */
public class ForbiddenException extends Exception {
	private static final long serialVersionUID = 1L;

	public ForbiddenException(String message) {
		super(message);
	}
}
