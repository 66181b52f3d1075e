package net.sf.torlevia.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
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
	/**
	 * Shipped files the program reads from the user's config folder; copied there when absent.
	 */
	private static final String[] USER_CONFIG_TEMPLATES = { "flowcharts.gitignore", "flowcharts.gitattributes" };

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
		for (String template : USER_CONFIG_TEMPLATES) {
			File userCopy = new File(getUserdataConfigPath(), template);
			if (!userCopy.exists()) {
				Utils.writeFile(Utils.readFile(Utils.concatPaths(getConfigPath(), template)), userCopy.getPath(), true);
			}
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
	public static String getCodeCoverageDir(boolean isScript) {
		return Utils.concatPaths(Utils.concatPaths(userDataPath, "codecoverage"), isScript ? "script" : "js");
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

	private static boolean isTrue(String key) {
		return "true".equals(get(key));
	}

	private static int getInt(String key) {
		return Integer.parseInt(get(key));
	}

	public static String getVersion() {
		return in.co.torlevia.command.Versions.version;
	}

	/**
	 * Versions of other instances whose report database this one can exchange runs with.
	 */
	public static String[] getDatabaseCompatiblity() {
		return get("db.compatible_versions").split("\\s*,\\s*");
	}

	public static String getDBType() {
		return get("db.type");
	}

	public static boolean isMysql() {
		return "mysql".equals(getDBType());
	}

	public static boolean isOracle() {
		return "oracle".equals(getDBType());
	}

	public static boolean isPostgresql() {
		return "postgresql".equals(getDBType());
	}

	/**
	 * A path relative to the base dir.
	 */
	public static String getAbsolutePath(String path) {
		return new File(path).isAbsolute() ? path : Utils.concatPaths(basePath, path);
	}

	/**
	 * A path relative to the user data dir.
	 */
	public static String getAbsoluteUserPath(String path) {
		return new File(path).isAbsolute() ? path : Utils.concatPaths(userDataPath, path);
	}

	/**
	 * The user's copy of a shipped file (under the user data dir) when there is one, else the
	 * shipped file under the base dir.
	 */
	public static String getAbsoluteUserOrBasePath(String path) {
		String userPath = getAbsoluteUserPath(path);
		return new File(userPath).exists() ? userPath : getAbsolutePath(path);
	}

	public static String getLogsRoot() {
		return Utils.concatPaths(userDataPath, "logs");
	}

	public static String getPlayBackLogsRoot() {
		return Utils.concatPaths(getLogsRoot(), "playback");
	}

	public static String appendLogsRoot(String path) {
		return Utils.concatPaths(getPlayBackLogsRoot(), path);
	}

	/**
	 * Where the offline (file) reports of a run are written before they are zipped.
	 */
	public static String getFSLogDir(String suiteReportId) {
		return Utils.concatPaths(Utils.concatPaths(getPlayBackLogsRoot(), "zip"), suiteReportId);
	}

	public static String getTempDir() {
		return Utils.concatPaths(userDataPath, "temp");
	}

	public static String getTempImagesDir() {
		return Utils.concatPaths(getTempDir(), "images");
	}

	public static boolean isTestcaseWiseReportsEnabled() {
		return isTrue("reports.testcase_wise");
	}

	public static boolean isReportOptimizedViewEnabled() {
		return isTrue("reports.optimized_view");
	}

	public static boolean isSuiteReportFetchTopLevelOnly() {
		return isTrue("reports.suite.top_level_only");
	}

	public static boolean isFCEnglishStepEnabled() {
		return isTrue("reports.flowchart.english_steps");
	}

	public static boolean isOfflineReportSuiteAnalysisEnabled() {
		return isTrue("reports.offline.suite_analysis");
	}

	public static boolean isOfflineReportJsCodeCoverageEnabled() {
		return isTrue("reports.offline.js_code_coverage");
	}

	public static int getThreadCountForOfflineReport() {
		return getInt("reports.offline.threads");
	}

	public static int getNumHeadlessInstancesForOfflinePDFReports() {
		return getInt("reports.offline.pdf.headless_instances");
	}

	public static int getCountOfStatusToBeShown() {
		return getInt("reports.history.status_count");
	}

	public static boolean isInternalAutomationMode() {
		return isTrue("internal_automation_mode");
	}

	public static String getCentralDBNetworkHost() {
		return get("reports.network.host");
	}

	public static String getCentralDBNetworkPort() {
		String port = get("reports.network.port");
		return Utils.isBlankOrNull(port) ? "" + getPort() : port;
	}

	public static boolean isAutoSyncDBEnable() {
		return isTrue("syncdb.autosync");
	}

	public static String getAutoSyncDBHost() {
		return get("syncdb.autosync.host");
	}

	public static String getAutoSyncDBPort() {
		return get("syncdb.autosync.port");
	}

	public static String getAutoSyncDBMachineName() {
		return get("syncdb.autosync.machine_name");
	}

	public static boolean isAutoSyncStepsEnabled() {
		return isTrue("syncdb.autosync.steps");
	}

	public static boolean isAutoSyncImagesEnabled() {
		return isTrue("syncdb.autosync.images");
	}

	public static String getAutoSyncDBNumberOfImagesPerBatch() {
		return get("syncdb.autosync.images_per_batch");
	}

	public static boolean isAutoSyncArtifactsEnabled() {
		return isTrue("syncdb.autosync.artifacts");
	}

	public static String getAutoSyncDBNumberOfArtifactsPerBatch() {
		return get("syncdb.autosync.artifacts_per_batch");
	}

	public static String getAutoSyncIgnoreTestPattern() {
		return get("syncdb.autosync.ignore_pattern");
	}

	public static boolean isAutoSyncTriggerEmailEnabled() {
		return isTrue("syncdb.trigger_email");
	}

	/**
	 * Lines "machineName=address,address": who gets the suite mail when a sync from that machine
	 * arrives.
	 */
	public static String getSyncEmailTriggerFile() {
		return getAbsoluteUserPath(get("syncdb.trigger_email.file"));
	}

	public static Properties getDefaultEmailProperty() {
		Properties props = new Properties();
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("mail.")) {
				props.setProperty(key, get(key));
			}
		}
		return props;
	}

	public static String getEmailTemplateFilePath() {
		return getAbsoluteUserOrBasePath(get("mail.template"));
	}

	public static boolean isSendAttachment() {
		return isTrue("mail.send_attachment");
	}

	/**
	 * Largest zip attached to a mail, in bytes; 0 means no limit.
	 */
	public static long sendAttachmentAllowedSize() {
		return Long.parseLong(get("mail.attachment_max_bytes"));
	}

	/**
	 * The script folders (setting scripts.roots, relative to the user data dir); with absolute each
	 * as an absolute path with "/" separators ending in "/".
	 */
	public static String[] getScriptRoots(boolean absolute) {
		String[] roots = get("scripts.roots").split("\\s*,\\s*");
		for (int i = 0; absolute && i < roots.length; i++) {
			roots[i] = Utils.makePathOSIndependent(getAbsoluteUserPath(roots[i])).replaceAll("/+$", "") + "/";
		}
		return roots;
	}

	/**
	 * The file that keeps the scripts folder chosen for flowchart projects.
	 */
	public static String getFlowchartsScriptsDirFilePath() {
		return getAbsoluteUserPath(get("flowcharts.scripts_dir_file"));
	}

	public static int getProjectSuiteGenerationThreadCount() {
		return getInt("flowcharts.suite.project_threads");
	}

	public static int getFlowChartSuiteGenerationThreadCount() {
		return getInt("flowcharts.suite.flowchart_threads");
	}

	public static int getThreadCountForDRunScriptsZipCreation() {
		return getInt("flowcharts.drun.zip_threads");
	}

	/**
	 * The flowchart settings the editor shows: every key starting with flowchart.
	 */
	public static Map<String, String> getFlowchartProperties() {
		Map<String, String> props = new TreeMap<String, String>();
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("flowchart.")) {
				props.put(key, get(key));
			}
		}
		return props;
	}

	public static String getSetting(String key) {
		return get(key);
	}

	/**
	 * Keeps the setting in the user's settings file and in memory.
	 */
	public static void setUserSetting(String key, String value) {
		Utils.writePropertyKeyValue(getUserSettingsFilePath(), key, value, false);
		properties.setProperty(key, value);
	}

	public static boolean isSahiPlaybackOnlyEnabled() {
		return isTrue("playback_only");
	}

	public static boolean isEditorMetadataEnabled() {
		return isTrue("editor.metadata.enabled");
	}

	public static String getSAPLogonPath() {
		return get("sap.logon_path");
	}

	/**
	 * The mail settings (keys mail.*) as JSON.
	 */
	public static String getEmailProperties() {
		return Utils.toJSON(getDefaultEmailProperty(), true);
	}

	public static boolean isGenainaAvailable() {
		return isTrue("genaina.available");
	}

	public static String getGenainaPropertiesPath() {
		return getAbsoluteUserPath(get("genaina.settings_file"));
	}

	/**
	 * The GenAI settings file; empty when there is none yet.
	 */
	public static Properties getGenainaProperties() {
		Properties props = new Properties();
		load(props, getGenainaPropertiesPath());
		return props;
	}

	// Runs (DSuiteRunner, its nodes and their Worker)

	public static String[] getScenarioExtensions() {
		return get("script.scenario_extensions").split("\\s*,\\s*");
	}

	public static boolean getDrunRunScriptsInRotation() {
		return isTrue("drun.run_scripts_in_rotation");
	}

	public static boolean isDrunNodesMonitoringEnabled() {
		return isTrue("drun.nodes_monitoring");
	}

	public static boolean isDrunDebuggingEnabled() {
		return isTrue("drun.debugging");
	}

	public static int getPassThresholdPercentage() {
		return getInt("suite.pass_threshold_percentage");
	}

	public static long getSuiteReportUpdateDelayTime() {
		return getInt("suite.report_update_delay_ms");
	}

	public static long getTimeBetweenTestsInSuite() {
		return getInt("suite.time_between_tests_ms");
	}

	public static boolean retryOnlyFailedTestcasesForScenario() {
		return isTrue("suite.failed_suite.only_failed_testcases");
	}

	public static boolean isJSCodeCoverageEnabled() {
		return isTrue("code_coverage.js");
	}

	public static boolean isSahiCodeCoverageEnabled() {
		return isTrue("code_coverage.script");
	}

	public static boolean isCPUMonitoringEnabled() {
		return isTrue("cpu_monitoring.enabled");
	}

	public static int getCPUMonitoringInterval() {
		return getInt("cpu_monitoring.interval_seconds");
	}

	public static int getThresholdCpuUsageForInstanceLaunch() {
		return getInt("cpu_monitoring.launch_threshold_percentage");
	}

	public static boolean isAutoThreadEnabled() {
		return isTrue("cpu_monitoring.auto_thread");
	}
}
