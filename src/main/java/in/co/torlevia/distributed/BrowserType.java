package in.co.torlevia.distributed;

/**
 * One browser of config/browser_types.xml.
 */
public class BrowserType {
	private final String name;
	private final String path;

	public BrowserType(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String name() {
		return name;
	}

	public String path() {
		return path;
	}
}
