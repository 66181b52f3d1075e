package net.sf.torlevia.util;

import java.io.File;
import java.util.regex.Pattern;

import in.co.torlevia.command.TFCProjectUtils;

/**
 * Git state of the files of flowchart projects, which users share through git.
 */
public class FlowchartsGitUtils {
	private static final Pattern CONFLICT_MARKERS = Pattern.compile("(?s)(^|\\n)<<<<<<< .*\\n=======\\r?\\n.*\\n>>>>>>> ");

	/**
	 * CONFLICT when the file holds the markers git writes for a merge conflict, INVALID when
	 * checkJSON and the file is .json text that does not parse, else RESOLVED (also for a missing
	 * file). content: the file's text when the caller has it, null to read the file.
	 */
	public static String getConflictType(String filePath, String content, boolean checkJSON) {
		if (content == null) {
			File file = new File(filePath);
			if (!file.isFile()) {
				return "RESOLVED";
			}
			content = Utils.readFileAsString(file);
		}
		if (CONFLICT_MARKERS.matcher(content).find()) {
			return "CONFLICT";
		}
		if (checkJSON && filePath.endsWith(".json") && TFCProjectUtils.parseJSON(content) == null) {
			return "INVALID";
		}
		return "RESOLVED";
	}
}
