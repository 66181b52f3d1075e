package in.co.torlevia.distributed;

/**
 * One browser of config/browser_types.xml, with the number of its instances a node runs at once.
 */
public class BrowserType {
	private final String path;
	private final int capacity;

	public BrowserType(String path, int capacity) {
		this.path = path;
		this.capacity = capacity;
	}

	public String path() {
		return path;
	}

	public int capacity() {
		return capacity;
	}
}
