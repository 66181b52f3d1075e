package in.co.torlevia.distributed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The common type of the items of a run (a suite, the noise of a load run, a script): settings
 * kept by name, each read by the accessor of that name.
 */
public abstract class InfoBase {
	public final Map<String, String> map = new LinkedHashMap<String, String>();

	public String get(String key) {
		return map.get(key);
	}

	public void put(String key, String value) {
		map.put(key, value);
	}

	protected boolean isTrue(String key) {
		return "true".equalsIgnoreCase(get(key));
	}

	public String get(String key, String defaultValue) {
		String value = get(key);
		return value == null || value.isEmpty() ? defaultValue : value;
	}
}
