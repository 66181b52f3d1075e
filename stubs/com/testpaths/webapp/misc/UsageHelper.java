/*
 * Lists usages within a flowchart project from its scanned artifacts. Only the values of an
 * artifact's JSON are searched, never its keys. DATASETS files are not read, so they use nothing,
 * an artifact is never counted as using itself, and each used type and name appears once. TreeMaps
 * sort the all-artifacts answer by type and then by name.
 */
package com.testpaths.webapp.misc;

import in.co.torlevia.command.TFCProjectUtils;
import in.co.torlevia.metadata.FCUsageInfo;
import in.co.torlevia.metadata.FlowchartsUsageMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sf.torlevia.util.Utils;

/**
 * Stand-in for the outside usage indexer of flowchart projects (loaded by name; not part of this
 * program): only the members the program calls. An artifact uses another when a text value of
 * its JSON equals the other's name; e.g. a flowchart holding "login" uses the keyword login.
 */
public class UsageHelper {

	/**
	 * The usages of every artifact: {type: {name: [usage]}}.
	 */
	public static String getUsagesForAllArtifacts(String projectDirName, String scriptDir) {
		String projectDir = Utils.makePathOSIndependent(Utils.concatPaths(scriptDir, TFCProjectUtils.flowChartsDir, projectDirName));
		List<String[]> artifacts = TFCProjectUtils.scanArtifacts(projectDir);
		Map<String, Map<String, List<Map<String, String>>>> usages = new TreeMap<String, Map<String, List<Map<String, String>>>>();
		for (String[] artifact : artifacts) {
			usages.computeIfAbsent(artifact[0], type -> new TreeMap<String, List<Map<String, String>>>())
					.put(artifact[1], getUsages(projectDir, artifact, artifacts));
		}
		return Utils.toJSON(usages);
	}

	/**
	 * Indexes the usages of the given artifacts (type -> names) again.
	 */
	public static void syncUsagesForMultipleArtifacts(String projectPath, Map<String, Set<String>> updatesMap) {
		List<String[]> artifacts = TFCProjectUtils.scanArtifacts(projectPath);
		List<Map<String, String>> updated = new ArrayList<Map<String, String>>();
		List<FCUsageInfo> usages = new ArrayList<FCUsageInfo>();
		for (String[] artifact : artifacts) {
			if (updatesMap.getOrDefault(artifact[0], Set.of()).contains(artifact[1])) {
				Map<String, String> key = new HashMap<String, String>();
				key.put("artifactType", artifact[0]);
				key.put("artifactName", artifact[1]);
				updated.add(key);
				getUsages(projectPath, artifact, artifacts).forEach(usage -> usages.add(new FCUsageInfo(projectPath, usage)));
			}
		}
		new FlowchartsUsageMetadata(projectPath).removeAndAddUsagesForArtifactInBatch(updated, usages);
	}

	private static List<Map<String, String>> getUsages(String projectDir, String[] artifact, List<String[]> artifacts) {
		List<String> texts = new ArrayList<String>();
		if (!artifact[0].equals("DATASETS")) {
			collectTexts(TFCProjectUtils.parseJSON(Utils.readFileAsString(new File(projectDir, artifact[2]))), texts);
		}
		List<Map<String, String>> usages = new ArrayList<Map<String, String>>();
		Set<String> seen = new HashSet<String>();
		for (String[] used : artifacts) {
			if (used != artifact && texts.contains(used[1]) && seen.add(used[0] + "/" + used[1])) {
				Map<String, String> usage = new LinkedHashMap<String, String>();
				usage.put("artifactType", artifact[0]);
				usage.put("artifactName", artifact[1]);
				usage.put("usedArtifactType", used[0]);
				usage.put("usedArtifactName", used[1]);
				usages.add(usage);
			}
		}
		return usages;
	}

	private static void collectTexts(Object json, List<String> texts) {
		if (json instanceof Map) {
			((Map<?, ?>) json).values().forEach(value -> collectTexts(value, texts));
		} else if (json instanceof List) {
			((List<?>) json).forEach(value -> collectTexts(value, texts));
		} else if (json instanceof CharSequence) {
			texts.add(json.toString());
		}
	}
}
