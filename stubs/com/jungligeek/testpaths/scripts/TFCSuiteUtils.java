package com.jungligeek.testpaths.scripts;

import in.co.torlevia.command.TFCProject;
import in.co.torlevia.command.TFCProjectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.torlevia.util.Utils;

/**
 * Stand-in for the outside generator of suites and scripts from flowcharts (loaded by name; not
 * part of this program): only the members the program calls. Each method writes, into the scripts
 * dir, a file listing the flowcharts of the project (parameter pName) or the one named by fcName,
 * with the path (pathIndex) asked for (in a script as comments), and answers {"suiteId": its
 * path, "flowcharts", "threads"}; "failure" when the project or flowchart is not there.
 */
public class TFCSuiteUtils {
	private final Map<String, String> args;

	private TFCSuiteUtils(Map<String, String> args) {
		this.args = args;
	}

	public static TFCSuiteUtils getInstance(Map<String, String> args) {
		return new TFCSuiteUtils(args);
	}

	/**
	 * After a run of a flowchart suite (called by name through Utils.updateScriptStatusForTFC): the
	 * generator would mark the flowcharts with their scripts' statuses; the stand-in logs the run it
	 * was given.
	 */
	public static void updateScriptStatus(String suitePath, String scriptDir, String suiteFullPath, String fcKey) {
		java.util.logging.Logger.getLogger("com.jungligeek.testpaths.scripts.TFCSuiteUtils")
				.info("flowchart statuses of " + suiteFullPath + " (" + fcKey + ") in " + scriptDir + " from " + suitePath);
	}

	public String createProjectSuite(Map<String, String> params) {
		return create(params, "project", ".flowcharts.suite", false);
	}

	public String createFlowChartSuite(Map<String, String> params) {
		return create(params, "flowchart", ".flowcharts.suite", true);
	}

	public String createPathSuite(Map<String, String> params) {
		return create(params, "path", ".flowcharts.suite", true);
	}

	public String createValidValidationPathSuite(Map<String, String> params) {
		return create(params, "validation", ".flowcharts.suite", true);
	}

	public String createPathScript(Map<String, String> params) {
		return create(params, "path", ".flowcharts.sah", true);
	}

	public String createLaunchScript(Map<String, String> params) {
		return create(params, "launch", ".flowcharts.sah", false);
	}

	private String create(Map<String, String> params, String kind, String extension, boolean oneFlowchart) {
		String scriptDir = Utils.isBlankOrNull(params.get("scriptDir")) ? TFCProject.getInstance().getSelectedScriptsDir() : params.get("scriptDir");
		String pName = params.get("pName");
		File flowcharts = new File(Utils.concatPaths(scriptDir, TFCProjectUtils.flowChartsDir, pName), "flowcharts");
		List<String> names = new ArrayList<String>();
		for (String[] artifact : TFCProjectUtils.scanArtifacts(flowcharts.getParent())) {
			if (artifact[0].equals("FLOWCHART") && (!oneFlowchart || artifact[1].equals(params.get("fcName")))) {
				names.add(artifact[1]);
			}
		}
		if (pName == null || !flowcharts.isDirectory() || oneFlowchart && names.isEmpty()) {
			return "failure";
		}
		String pathIndex = params.get("pathIndex");
		File suite = new File(scriptDir, pName + "_" + (oneFlowchart ? params.get("fcName") : "all") + "_" + kind + extension);
		StringBuilder lines = new StringBuilder();
		for (String name : names) {
			lines.append(extension.endsWith(".sah") ? "// " : "").append("flowchartsdata/").append(pName).append("/flowcharts/").append(name).append(".flowchart.json")
					.append(pathIndex == null ? "" : " path=" + pathIndex).append("\n");
		}
		Utils.writeFile(lines.toString(), suite.getPath(), true);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("suiteId", Utils.makePathOSIndependent(suite.getAbsolutePath()));
		answer.put("flowcharts", names);
		answer.put("threads", args.get(oneFlowchart ? "flowChartSuiteThreadCount" : "projectSuiteThreadCount"));
		return Utils.toJSON(answer);
	}
}
