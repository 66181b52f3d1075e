package net.sf.torlevia.test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * Lists the script files of a suite without running it: a .suite file (a script or suite per
 * line, relative to the suite's folder, then optional start URL; # starts a comment), a .dd.csv
 * file (the script in the first column, a header row starting with #), a folder (every script in
 * it, by the configured extensions) or a single script.
 */
public class SuiteLoaderForPaths {
	private final String suitePath;
	private final List<String> paths = new ArrayList<String>();
	private final List<String> suites = new ArrayList<String>();

	public SuiteLoaderForPaths(String suitePath, String baseURL, String tags) {
		this.suitePath = Utils.makePathOSIndependent(suitePath);
		load(this.suitePath);
	}

	private void load(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			java.util.Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory() || isScript(child.getName())) {
					load(Utils.makePathOSIndependent(child.getPath()));
				}
			}
		} else if (path.endsWith(".suite") || path.endsWith(".dd.csv")) {
			suites.add(path);
			boolean ddcsv = path.endsWith(".dd.csv");
			String separator = ddcsv ? Configuration.getCSVWordSeparator() : null;
			for (String line : Utils.readFileAsString(path).split("\r?\n")) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) {
					continue;
				}
				String[] columns = ddcsv ? line.split(java.util.regex.Pattern.quote(separator), -1) : line.split("\\s+");
				String entry = columns[0].trim();
				load(new File(entry).isAbsolute() ? entry : Utils.makePathOSIndependent(Utils.concatPaths(file.getParent(), entry)));
			}
		} else {
			paths.add(path);
		}
	}

	private static boolean isScript(String name) {
		for (String extension : Configuration.getScriptExtensions()) {
			if (name.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	public List<String> getPaths() {
		return paths;
	}

	/**
	 * The scripts and the suite files they were listed in.
	 */
	public List<String> getPathsWithSuite() {
		List<String> all = new ArrayList<String>(suites);
		all.addAll(paths);
		return all;
	}
}
