package net.sf.torlevia.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * The settings: config/torlevia.properties under the base dir, overridden by
 * config/userdata.properties under the user data dir. The base dir is the system property
 * torlevia.base (default the working directory), the user data dir torlevia.userdata (default
 * userdata under the base dir).
 */
public class Configuration {
	private static final Logger logger = Logger.getLogger("net.sf.torlevia.config.Configuration");
	private static final String[] USER_DATA_FOLDERS = { "config", "scripts", "logs", "database", "images", "temp" };

	private static String basePath;
	private static String userDataPath;
	private static Properties properties;

	static {
		init();
	}

	/**
	 * Reads both settings files again and creates the user data folders that are missing.
	 */
	public static synchronized void init() {
		basePath = new File(System.getProperty("torlevia.base", System.getProperty("user.dir"))).getAbsolutePath();
		userDataPath = new File(System.getProperty("torlevia.userdata", Utils.concatPaths(basePath, "userdata"))).getAbsolutePath();
		for (String folder : USER_DATA_FOLDERS) {
			Utils.createDirectory(Utils.concatPaths(userDataPath, folder));
		}
		Properties defaults = new Properties();
		load(defaults, Utils.concatPaths(getConfigPath(), "torlevia.properties"));
		properties = new Properties(defaults);
		load(properties, getUserSettingsFilePath());
	}

	private static void load(Properties props, String path) {
		if (!new File(path).exists()) {
			return;
		}
		try (InputStream in = new FileInputStream(path)) {
			props.load(in);
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	public static void reinitialize() {
		init();
	}

	private static String get(String key) {
		String value = properties.getProperty(key);
		return value == null ? null : value.trim();
	}

	public static String getBaseDir() {
		return basePath;
	}

	public static String getUserDataDir() {
		return userDataPath;
	}

	public static String getConfigPath() {
		return Utils.concatPaths(basePath, "config");
	}

	public static String getUserdataConfigPath() {
		return Utils.concatPaths(userDataPath, "config");
	}

	public static String getUserSettingsFilePath() {
		return Utils.concatPaths(getUserdataConfigPath(), "userdata.properties");
	}

	public static String getHtdocsRoot() {
		return Utils.concatPaths(basePath, "htdocs");
	}

	/**
	 * The system property torlevia.port, which starts a second instance as a node, wins over the
	 * setting.
	 */
	public static int getPort() {
		return Integer.parseInt(System.getProperty("torlevia.port", get("proxy.port")));
	}

	public static String getImagesDir() {
		return Utils.concatPaths(userDataPath, "images");
	}

	public static String getCodeCoverageDir() {
		return getCodeCoverageDir(false);
	}

	/**
	 * Coverage of the scripts themselves and of the pages' JavaScript are kept apart.
	 */
	public static String getCodeCoverageDir(boolean isSahiScript) {
		return Utils.concatPaths(Utils.concatPaths(userDataPath, "codecoverage"), isSahiScript ? "script" : "js");
	}

	public static String[] getScriptExtensions() {
		return get("script.extensions").split("\\s*,\\s*");
	}

	public static String getCSVWordSeparator() {
		return get("csv.word_separator");
	}

	public static boolean isAIAssistEnabled() {
		return "true".equals(get("ai_assist.enabled"));
	}

	public static String getExposedJavaClassesTxtFile() {
		return Utils.concatPaths(getUserdataConfigPath(), get("java.exposed_classes_file"));
	}

	public static String getJavaDirName() {
		return get("java.dir_name");
	}

	public static String getSaltForPasswordEncryption() {
		return get("encryption.salt");
	}
}
