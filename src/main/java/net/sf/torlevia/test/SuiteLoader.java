package net.sf.torlevia.test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * The scripts of a suite to run, each with its start URL and data: a .suite file (a script or
 * suite per line, relative to the suite's folder, then an optional start URL; # or // starts a
 * comment), a .dd.csv file (a header row starting with # names the columns; then one script per
 * row: script, url, tags, and further columns, such as depends (ids of scripts that must pass
 * first, blank-separated) or timeout_minutes, all handed to the script as its data), a folder
 * (every script in it) or a single script. A script's id is its path as the suite writes it.
 */
public class SuiteLoader {
	private final String suiteDir;
	private final String baseURL;
	private final List<Entry> entries = new ArrayList<Entry>();

	/**
	 * One script of the suite.
	 */
	public static class Entry {
		public String id;
		public String scriptPath;
		public String scriptPathRel2Suite;
		public String startURL;
		public Map<String, String> scriptArgs;
		public String tags;
	}

	/**
	 * suitePath is absolute; baseURL is the start URL of scripts that name none.
	 */
	public SuiteLoader(String suitePath, String baseURL) {
		File suite = new File(suitePath);
		this.suiteDir = suite.isDirectory() ? suite.getPath() : suite.getParent();
		this.baseURL = baseURL;
		load(suitePath, null, null);
	}

	public List<Entry> getEntries() {
		return entries;
	}

	private void load(String path, String id, String startURL) {
		File file = new File(path);
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory() || isScript(child.getName())) {
					load(child.getPath(), null, null);
				}
			}
		} else if (path.endsWith(".suite")) {
			for (String line : Utils.readFileAsString(path).split("\r?\n")) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) {
					continue;
				}
				String[] tokens = line.split("\\s+");
				load(resolve(file, tokens[0]), tokens[0], tokens.length > 1 ? tokens[1] : null);
			}
		} else if (path.endsWith(".dd.csv")) {
			loadDDCSV(file);
		} else {
			add(file.getPath(), id, startURL, null, null);
		}
	}

	private void loadDDCSV(File file) {
		String[] header = null;
		String separator = Configuration.getCSVWordSeparator();
		for (String line : Utils.readFileAsString(file.getPath()).split("\r?\n")) {
			if (line.trim().isEmpty() || line.trim().startsWith("//")) {
				continue;
			}
			String[] columns = line.split(Pattern.quote(separator), -1);
			if (line.trim().startsWith("#")) {
				header = columns;
				continue;
			}
			Map<String, String> args = new LinkedHashMap<String, String>();
			for (int i = 0; i < columns.length; i++) {
				args.put(header != null && i < header.length ? header[i].trim() : "column" + i, columns[i].trim());
			}
			String script = columns[0].trim();
			add(resolve(file, script), script, columns.length > 1 ? columns[1].trim() : null, args, columns.length > 2 ? columns[2].trim() : null);
		}
	}

	private void add(String scriptPath, String id, String startURL, Map<String, String> args, String tags) {
		Entry entry = new Entry();
		entry.scriptPath = Utils.makePathOSIndependent(scriptPath);
		entry.scriptPathRel2Suite = Utils.getRelativePath(scriptPath, suiteDir);
		entry.id = id == null ? entry.scriptPathRel2Suite : id;
		entry.startURL = Utils.isBlankOrNull(startURL) ? baseURL : startURL;
		entry.scriptArgs = args;
		entry.tags = tags;
		entries.add(entry);
	}

	private static String resolve(File suite, String entry) {
		return new File(entry).isAbsolute() ? entry : Utils.concatPaths(suite.getParent(), entry);
	}

	private static boolean isScript(String name) {
		for (String extension : Configuration.getScriptExtensions()) {
			if (name.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A row of a .dd.csv suite for a script of SCRIPTREPORTS (row: SCRIPTRELPATH, STARTURL, ...):
	 * its data columns when it had them, else its path and start URL.
	 */
	public static String recreateDDCSVRow(ArrayList<String> row, Map<String, String> scriptArgs, String separator) {
		List<String> columns = new ArrayList<String>();
		if (scriptArgs == null || scriptArgs.isEmpty()) {
			columns.add(row.get(0));
			columns.add(row.get(1) == null ? "" : row.get(1));
		} else {
			columns.addAll(scriptArgs.values());
		}
		return String.join(separator, columns) + "\n";
	}
}
