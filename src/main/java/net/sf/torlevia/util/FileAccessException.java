package net.sf.torlevia.util;

/**
 * A file that cannot be read or written.
 */
public class FileAccessException extends Exception {
	private static final long serialVersionUID = 1L;

	public FileAccessException(String message) {
		super(message);
	}
}
