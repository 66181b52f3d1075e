package in.co.torlevia.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Report settings kept by the report pages as cookies: a cookie named "config_<name>" is handed to
 * the page's XSL as the parameter <name>, its value URL-decoded. Other cookies are left out.
 */
public class ConfigCookiesProcessor {
	private static final String PREFIX = "config_";

	private final Map<String, String> settings = new LinkedHashMap<String, String>();

	public ConfigCookiesProcessor(String cookieHeader) {
		for (String cookie : cookieHeader.split(";")) {
			int eq = cookie.indexOf('=');
			if (eq == -1) {
				continue;
			}
			String name = cookie.substring(0, eq).trim();
			if (name.startsWith(PREFIX) && name.length() > PREFIX.length()) {
				settings.put(name.substring(PREFIX.length()), URLDecoder.decode(cookie.substring(eq + 1).trim(), StandardCharsets.UTF_8));
			}
		}
	}

	public void setTransformerParams(XSLTransformer transformer) {
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			transformer.setParameter(setting.getKey(), setting.getValue());
		}
	}
}
