package in.co.torlevia.command;

/**
 * The program's version.
 */
public class Versions {
	public static final String version = "1.0.0";
}
