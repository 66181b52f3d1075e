package in.co.torlevia.command;

import in.co.torlevia.metadata.FlowchartsMetadata;
import in.co.torlevia.metadata.FlowchartsVisitor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.FlowchartsGitUtils;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Helpers of the flowchart project commands. A project is a folder
 * <scripts dir>/flowchartsdata/<project>/ holding flowcharts_project.json and one folder per
 * artifact type: flowcharts/x.flowchart.json, keywords/x.keyword.json, screens/x.screen.json,
 * entities/x.entity.json, datasets/<file> (or datasets/<env>/<file> once the project has dataset
 * environments, "default" the first), plus the custom-function scripts and files. Its artifact
 * files are listed in FlowchartsMetadata; the request-map methods take the parameters pName (the
 * project folder's name), type, name and env.
 */
public class TFCProjectUtils {
	private static final Logger logger = Logger.getLogger(TFCProjectUtils.class.getName());
	protected static final Logger metadataUpdatesLogger = Logger.getLogger("in.co.torlevia.metadata.updates");
	public static final String flowChartsDir = "flowchartsdata";
	/**
	 * The artifact types of the usage index.
	 */
	protected static final List<String> ARTIFACT_NAMES = Arrays.asList("FLOWCHART", "KEYWORD", "SCREEN", "ENTITY", "DATASETS", "FILE");
	private static final String[][] ARTIFACT_DIRS = { { "flowcharts", "FLOWCHART" }, { "keywords", "KEYWORD" }, { "screens", "SCREEN" },
			{ "entities", "ENTITY" }, { "datasets", "DATASETS" } };
	private static final int MAX_FILE_NAME_LENGTH = 100;

	protected String selectedScriptsDir;
	/**
	 * The projects of the selected scripts dir by folder name; read by initialize.
	 */
	protected volatile Map<String, File> projectNamesMap = new HashMap<String, File>();

	/**
	 * The one TFCProject, whose state (scripts dir, projects) every caller shares.
	 */
	public static TFCProjectUtils getInstance() {
		return TFCProject.getInstance();
	}

	/**
	 * Rhino's NativeArray or NativeObject of the JSON text, or null when it does not parse.
	 */
	public static Object parseJSON(String json) {
		return RhinoJS.parseJSON(json);
	}

	public String getSelectedScriptsDir() {
		return selectedScriptsDir;
	}

	public void setSelectedScriptsDir(String selectedScriptsDir) {
		this.selectedScriptsDir = selectedScriptsDir;
	}

	/**
	 * Reads the projects of the selected scripts dir: the folders of flowchartsdata/ that hold a
	 * flowcharts_project.json.
	 */
	public void initialize() {
		Map<String, File> projects = new HashMap<String, File>();
		for (File dir : listFiles(new File(selectedScriptsDir, flowChartsDir))) {
			if (new File(dir, "flowcharts_project.json").isFile()) {
				projects.put(dir.getName(), dir.getAbsoluteFile());
			}
		}
		projectNamesMap = projects;
	}

	/**
	 * The project folder, or null; a project made outside the program is found too.
	 */
	public File getFileSystemProjectDirByName(String name) {
		File dir = projectNamesMap.get(name);
		if (dir == null || !dir.exists()) {
			initialize();
			dir = projectNamesMap.get(name);
		}
		return dir;
	}

	private static File[] listFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	/**
	 * The type of the artifacts of a folder (flowcharts: FLOWCHART, datasets: DATASETS, ...), null
	 * for other folders.
	 */
	public static String getArtifactType(String artifactDir) {
		for (String[] dirType : ARTIFACT_DIRS) {
			if (dirType[0].equalsIgnoreCase(artifactDir)) {
				return dirType[1];
			}
		}
		return null;
	}

	/**
	 * The folder of an artifact type written any way (entity, ENTITY, dataset, DATASETS, ...).
	 */
	public static String getArtifactDir(String artifactType) {
		String type = artifactType.toLowerCase();
		return type.equals("entity") ? "entities" : type.endsWith("s") ? type : type + "s";
	}

	public static String sanitizeFileName(String name) {
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/**
	 * A name longer than MAX_FILE_NAME_LENGTH is cut, and numbered when another file of dir has
	 * the cut name.
	 */
	protected String truncateFileName(String fileName, String dir) {
		if (fileName.length() <= MAX_FILE_NAME_LENGTH) {
			return fileName;
		}
		String cut = fileName.substring(0, MAX_FILE_NAME_LENGTH);
		for (int i = 1; isNameTaken(cut, new File(dir)); i++) {
			cut = fileName.substring(0, MAX_FILE_NAME_LENGTH - 6) + "_" + i;
		}
		return cut;
	}

	private static boolean isNameTaken(String name, File dir) {
		for (File file : listFiles(dir)) {
			if (file.getName().startsWith(name + ".")) {
				return true;
			}
		}
		return false;
	}

	public static String getMD5Hash(Path file) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))));
		} catch (Exception e) {
			return null;
		}
	}

	public static String getConflictType(Path file, String content, boolean checkJSON) {
		return FlowchartsGitUtils.getConflictType(file.toString(), content, checkJSON);
	}

	/**
	 * The path of a file of a project relative to the project folder.
	 */
	public static String getArtifactRelativePath(Path file) {
		Path path = file.toAbsolutePath().normalize();
		for (int i = path.getNameCount() - 3; i >= 0; i--) {
			if (path.getName(i).toString().equals(flowChartsDir)) {
				return Utils.makePathOSIndependent(path.subpath(i + 2, path.getNameCount()).toString());
			}
		}
		return Utils.makePathOSIndependent(path.toString());
	}

	/**
	 * The artifact's description (its JSON's description), kept in the metadata.
	 */
	public static String getArtifactInfo(Path file, String artifactType) {
		Object json = parseJSON(Utils.readFileAsString(file.toFile()));
		Object description = json instanceof Map ? ((Map<?, ?>) json).get("description") : null;
		return description == null ? null : description.toString();
	}

	/**
	 * The artifact files of a project on disk, each as { type, name, path relative to the project,
	 * env }. The name is the file name less its .type.json suffix; a dataset's is the file name or
	 * the longer name kept for it in the project json.
	 */
	public static List<String[]> scanArtifacts(String projectDir) {
		List<String[]> artifacts = new ArrayList<String[]>();
		Map<?, ?> datasetNames = getDatasetNames(projectDir);
		for (String[] dirType : ARTIFACT_DIRS) {
			File dir = new File(projectDir, dirType[0]);
			boolean isDataset = dirType[1].equals("DATASETS");
			boolean hasEnvs = isDataset && hasDefaultEnv(dir.toPath());
			for (File file : listFiles(dir)) {
				for (File artifact : hasEnvs ? listFiles(file) : new File[] { file }) {
					String suffix = "." + dirType[1].toLowerCase() + ".json";
					String path = dirType[0] + "/" + (hasEnvs ? file.getName() + "/" : "") + artifact.getName();
					if (!artifact.isFile() || artifact.isHidden() || !isDataset && !artifact.getName().endsWith(suffix)) {
						continue;
					}
					String name = isDataset ? Utils.castToString(datasetNames.get(path)) : artifact.getName().replace(suffix, "");
					artifacts.add(new String[] { dirType[1], name == null ? artifact.getName() : name, path, hasEnvs ? file.getName() : null });
				}
			}
		}
		return artifacts;
	}

	/**
	 * Brings the project's file metadata in step with its files.
	 */
	public void createFileMetadata(String projectDir, FlowchartsMetadata metadata) {
		FlowchartsVisitor.syncMetadata(projectDir, metadata);
	}

	/**
	 * Rebuilds the project's file metadata from its files; for the flowchartsdata folder, of each of its projects.
	 */
	public static void refreshFileMetadata(String projectDir) throws IOException {
		if (new File(projectDir).getName().equals(flowChartsDir)) {
			for (File project : listFiles(new File(projectDir))) {
				if (new File(project, "flowcharts_project.json").isFile()) {
					refreshFileMetadata(project.getPath());
				}
			}
			return;
		}
		FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir);
		metadata.deleteProject();
		FlowchartsVisitor.syncMetadata(projectDir, metadata);
	}

	private FlowchartsMetadata getMetadata(File projectDir) {
		try {
			FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
			createFileMetadata(projectDir.getAbsolutePath(), metadata);
			return metadata;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getArtifactFilePathFromMetadata(String projectDir, String artifactName, String artifactType) {
		return getArtifactFilePathFromMetadata(projectDir, artifactName, artifactType, null);
	}

	/**
	 * The artifact's file relative to the project, "" when the metadata has none.
	 */
	public String getArtifactFilePathFromMetadata(String projectDir, String artifactName, String artifactType, String env) {
		return getMetadata(new File(projectDir)).getFilePathForArtifact(artifactType, artifactName, Utils.isBlankOrNull(env) ? null : env);
	}

	// Dataset environments

	public static boolean hasDefaultEnv(Path datasetsDir) {
		return datasetsDir.resolve("default").toFile().isDirectory();
	}

	protected void createDefaultEnvAndMoveDatasets(Path datasetsDir) {
		File defaultEnv = datasetsDir.resolve("default").toFile();
		defaultEnv.mkdirs();
		for (File file : listFiles(datasetsDir.toFile())) {
			if (file.isFile()) {
				file.renameTo(new File(defaultEnv, file.getName()));
			}
		}
	}

	protected List<String> getAllEnvsForDataset(File projectDir) {
		List<String> envs = new ArrayList<String>();
		for (File env : listFiles(new File(projectDir, "datasets"))) {
			if (env.isDirectory()) {
				envs.add(env.getName());
			}
		}
		return envs;
	}

	/**
	 * Renames the dataset file in every env folder.
	 */
	protected boolean renameEnvDatasets(File projectDir, String artifactDir, String fileName, String renameTo) {
		boolean renamed = true;
		for (String env : getAllEnvsForDataset(projectDir)) {
			File file = Paths.get(projectDir.getPath(), artifactDir, env, fileName).toFile();
			if (file.exists()) {
				renamed &= file.renameTo(new File(file.getParentFile(), sanitizeFileName(renameTo)));
			}
		}
		return renamed;
	}

	/**
	 * Deletes the dataset file in every env folder but default, whose file the caller deletes.
	 */
	protected boolean deleteEnvDatasets(File projectDir, String artifactDir, String artifactName) {
		boolean deleted = true;
		for (String env : getAllEnvsForDataset(projectDir)) {
			File file = Paths.get(projectDir.getPath(), artifactDir, env, sanitizeFileName(artifactName)).toFile();
			if (!env.equals("default") && file.exists()) {
				deleted &= file.delete();
			}
		}
		return deleted;
	}

	/**
	 * A dataset whose file name was cut keeps its name in the project json, under datasetNames by
	 * the file's path.
	 */
	public void addDatasetInfoToProject(Path datasetFile, String name) {
		Path projectDir = datasetFile.toAbsolutePath().normalize();
		while (!projectDir.getParent().getFileName().toString().equals(flowChartsDir)) {
			projectDir = projectDir.getParent();
		}
		setDatasetName(projectDir.toString(), getArtifactRelativePath(datasetFile), name);
	}

	public void removeDatasetInfoFromProject(String projectDir, String datasetPath) {
		setDatasetName(projectDir, datasetPath, null);
	}

	private static synchronized void setDatasetName(String projectDir, String path, String name) {
		File projectJson = new File(projectDir, "flowcharts_project.json");
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "text", Utils.readFileAsString(projectJson));
			ScriptableObject.putProperty(scope, "path", path);
			ScriptableObject.putProperty(scope, "name", name);
			Object json = cx.evaluateString(scope, "var p = JSON.parse(text); p.datasetNames = p.datasetNames || {};"
					+ " if (name == null) delete p.datasetNames[path]; else p.datasetNames[path] = name; JSON.stringify(p, null, 2)", "project", 1, null);
			Utils.writeFile(Context.toString(json), projectJson.getPath(), true);
		} catch (Exception e) {
			logger.warning("Could not keep the dataset name in " + projectJson + "\n" + Utils.getStackTraceString(e));
		} finally {
			Context.exit();
		}
	}

	private static Map<?, ?> getDatasetNames(String projectDir) {
		File projectJson = new File(projectDir, "flowcharts_project.json");
		Object json = projectJson.isFile() ? parseJSON(Utils.readFileAsString(projectJson)) : null;
		Object names = json instanceof Map ? ((Map<?, ?>) json).get("datasetNames") : null;
		return names instanceof Map ? (Map<?, ?>) names : new HashMap<String, String>();
	}

	// Projects

	/**
	 * raw: the text of flowcharts_project.json; else the project as listed: {"name": folder name,
	 * "path", "conflictType", "project": its json, null when that does not parse}.
	 */
	protected String getProjectJsonFile(File projectJson, boolean raw) {
		String text = Utils.readFileAsString(projectJson);
		if (raw) {
			return text;
		}
		Map<String, String> project = new LinkedHashMap<String, String>();
		project.put("name", projectJson.getParentFile().getName());
		project.put("path", Utils.makePathOSIndependent(projectJson.getParentFile().getAbsolutePath()));
		project.put("conflictType", FlowchartsGitUtils.getConflictType(projectJson.getPath(), text, false));
		String entry = Utils.toJSON(project);
		return entry.substring(0, entry.length() - 1) + ",\"project\":" + (parseJSON(text) == null ? "null" : text) + "}";
	}

	private String getProject(String scriptDir, String pName) {
		File projectJson = Paths.get(scriptDir, flowChartsDir, Utils.isBlankOrNull(pName) ? "." : pName, "flowcharts_project.json").toFile();
		return projectJson.isFile() ? getProjectJsonFile(projectJson, false) : "{}";
	}

	/**
	 * The projects of the scripts dir (parameter scriptDir, else the selected one) as a JSON array.
	 */
	public String getFilesystemProjects(Map<String, String> params) {
		String scriptDir = Utils.isBlankOrNull(params.get("scriptDir")) ? getSelectedScriptsDir() : params.get("scriptDir");
		List<String> projects = new ArrayList<String>();
		for (File dir : listFiles(new File(scriptDir, flowChartsDir))) {
			String project = getProject(scriptDir, dir.getName());
			if (!project.equals("{}")) {
				projects.add(project);
			}
		}
		return "[" + String.join(",", projects) + "]";
	}

	public String getFileSystemProjectByName(Map<String, String> params) {
		return getProject(getSelectedScriptsDir(), params.get("pName"));
	}

	public String getFileSystemProjectByNameAndScriptDir(Map<String, String> params) {
		return getProject(params.get("scriptDir"), params.get("pName"));
	}

	// Artifacts

	/**
	 * The artifact rows of the project, of one type when the type parameter is given; null when
	 * there is no such project or type.
	 */
	private List<ArrayList<String>> getArtifactRows(Map<String, String> params, boolean byType) {
		File projectDir = getFileSystemProjectDirByName(params.get("pName"));
		String type = byType && params.get("type") != null ? getArtifactType(getArtifactDir(params.get("type"))) : null;
		if (projectDir == null || byType && params.get("type") != null && type == null) {
			return null;
		}
		List<ArrayList<String>> rows = getMetadata(projectDir).getAllArtifacts();
		rows.removeIf(row -> type != null && !type.equals(row.get(1)));
		return rows;
	}

	/**
	 * The names of all artifacts by type, as JSON; "" without such a project.
	 */
	public String getAllArtifactNames(Map<String, String> params) {
		List<ArrayList<String>> rows = getArtifactRows(params, false);
		if (rows == null) {
			return "";
		}
		Map<String, Set<String>> names = new TreeMap<String, Set<String>>();
		for (ArrayList<String> row : rows) {
			names.computeIfAbsent(row.get(1), type -> new LinkedHashSet<String>()).add(row.get(2));
		}
		return Utils.toJSON(names);
	}

	/**
	 * The names of the artifacts of one type, as a JSON array; "" without such a project or type.
	 */
	public String getAllArtifactNamesOfType(Map<String, String> params) {
		List<ArrayList<String>> rows = params.get("type") == null ? null : getArtifactRows(params, true);
		if (rows == null) {
			return "";
		}
		Set<String> names = new LinkedHashSet<String>();
		rows.forEach(row -> names.add(row.get(2)));
		return Utils.toJSON(names);
	}

	/**
	 * The metadata of the artifacts (of one type when given) as a JSON array.
	 */
	public String getArtifactMetadata(Map<String, String> params) {
		List<ArrayList<String>> rows = getArtifactRows(params, true);
		if (rows == null) {
			return "";
		}
		List<Map<String, String>> artifacts = new ArrayList<Map<String, String>>();
		for (ArrayList<String> row : rows) {
			Map<String, String> artifact = new LinkedHashMap<String, String>();
			String[] keys = { null, "type", "name", "path", "md5", "conflictType", "env", "info" };
			for (int i = 1; i < keys.length; i++) {
				artifact.put(keys[i], row.get(i));
			}
			artifacts.add(artifact);
		}
		return Utils.toJSON(artifacts);
	}

	private File getArtifactFile(Map<String, String> params) {
		File projectDir = getFileSystemProjectDirByName(params.get("pName"));
		if (projectDir == null || params.get("type") == null) {
			return null;
		}
		String path = getArtifactFilePathFromMetadata(projectDir.getPath(), params.get("name"),
				getArtifactType(getArtifactDir(params.get("type"))), params.get("env"));
		return path.isEmpty() ? null : new File(projectDir, path);
	}

	/**
	 * The artifact file's content, "{}" when there is none.
	 */
	public String getArtifactFromFilesystem(Map<String, String> params) {
		File file = getArtifactFile(params);
		return file == null || !file.isFile() ? "{}" : Utils.readFileAsString(file);
	}

	/**
	 * Takes the conflict type of the artifact's file again, keeps it in the metadata and answers
	 * it.
	 */
	public String verifyFileConflictType(Map<String, String> params) {
		File file = getArtifactFile(params);
		if (file == null) {
			return "failure: artifact not found";
		}
		String conflictType = getConflictType(file.toPath(), null, true);
		getMetadata(getFileSystemProjectDirByName(params.get("pName"))).updateFile(getArtifactRelativePath(file.toPath()),
				getMD5Hash(file.toPath()), conflictType);
		return conflictType;
	}

	/**
	 * The artifacts (and the project json) in conflict, by type: {"KEYWORD": [{"name", "path",
	 * "conflictType", "env"}], ...}; "{}" when there are none.
	 */
	public String getArtifactsForMergeConflict(Map<String, String> params) {
		List<ArrayList<String>> rows = getArtifactRows(params, false);
		if (rows == null) {
			return "{}";
		}
		File projectJson = new File(getFileSystemProjectDirByName(params.get("pName")), "flowcharts_project.json");
		rows.add(new ArrayList<String>(Arrays.asList(null, "PROJECT", params.get("pName"), projectJson.getName(), null,
				FlowchartsGitUtils.getConflictType(projectJson.getPath(), null, false), null)));
		Map<String, List<Map<String, String>>> conflicts = new TreeMap<String, List<Map<String, String>>>();
		for (ArrayList<String> row : rows) {
			if (!"RESOLVED".equals(row.get(5))) {
				Map<String, String> artifact = new LinkedHashMap<String, String>();
				artifact.put("name", row.get(2));
				artifact.put("path", row.get(3));
				artifact.put("conflictType", row.get(5));
				artifact.put("env", row.get(6));
				conflicts.computeIfAbsent(row.get(1), type -> new ArrayList<Map<String, String>>()).add(artifact);
			}
		}
		return Utils.toJSON(conflicts);
	}

	/**
	 * "true" when the dataset (parameter name) is in conflict in any of its envs.
	 */
	public String isEnvsHaveMergeConflict(Map<String, String> params) {
		File projectDir = getFileSystemProjectDirByName(params.get("pName"));
		if (projectDir != null) {
			for (ArrayList<String> row : getMetadata(projectDir).getMetadataForArtifact("DATASETS", params.get("name"))) {
				if (!"RESOLVED".equals(row.get(5))) {
					return "true";
				}
			}
		}
		return "false";
	}

	/**
	 * Deletes the artifacts listed in the JSON array [{"type", "name", "env"}] (without env: in
	 * every env), their metadata and their usages.
	 */
	public void deleteArtifacts(Map<String, String> params, String artifactsJson) {
		File projectDir = getFileSystemProjectDirByName(params.get("pName"));
		FlowchartsMetadata metadata = getMetadata(projectDir);
		List<Map<String, String>> deleted = new ArrayList<Map<String, String>>();
		for (Object o : (List<?>) parseJSON(artifactsJson)) {
			Map<?, ?> artifact = (Map<?, ?>) o;
			String type = getArtifactType(getArtifactDir((String) artifact.get("type")));
			String name = (String) artifact.get("name");
			String env = (String) artifact.get("env");
			for (ArrayList<String> row : metadata.getMetadataForArtifact(type, name)) {
				if (env == null || env.equals(row.get(6))) {
					Utils.deleteFile(new File(projectDir, row.get(3)).getPath());
				}
			}
			metadata.deleteArtifact(type, name, env);
			Map<String, String> usage = new HashMap<String, String>();
			usage.put("artifactType", type);
			usage.put("artifactName", name);
			deleted.add(usage);
		}
		TFCProjectUsageUtils.deleteArtifactUsages(Utils.makePathOSIndependent(projectDir.getAbsolutePath()), deleted);
	}

	/**
	 * Saves a script (parameters path, relative to the selected scripts dir, and content); answers
	 * {"path", "files": the files of its folder}, or "failure" without a path.
	 */
	public String saveScriptToFilesystem(Map<String, String> params) {
		String path = params.get("path");
		File script = new File(getSelectedScriptsDir(), path == null ? "" : path);
		if (path == null || script.isDirectory()) {
			return "failure";
		}
		Utils.writeFile(params.get("content"), script.getPath(), true);
		List<String> files = new ArrayList<String>();
		for (File file : listFiles(script.getParentFile())) {
			files.add(file.getName());
		}
		Map<String, Object> saved = new LinkedHashMap<String, Object>();
		saved.put("path", Utils.getRelativePath(script.getPath(), getSelectedScriptsDir()));
		saved.put("files", files);
		return Utils.toJSON(saved);
	}

	protected List<File> findFilesWithExtension(File dir, String extension, String excludeDirName) {
		List<File> found = new ArrayList<File>();
		for (File file : listFiles(dir)) {
			if (file.isDirectory() && !file.getName().equals(excludeDirName)) {
				found.addAll(findFilesWithExtension(file, extension, excludeDirName));
			} else if (file.isFile() && file.getName().endsWith(extension)) {
				found.add(file);
			}
		}
		return found;
	}

	protected List<String> convertToRelativePaths(String baseDir, List<File> files) {
		List<String> paths = new ArrayList<String>();
		files.forEach(file -> paths.add(Utils.getRelativePath(file.getPath(), baseDir)));
		return paths;
	}

	public Map<String, String> getFlowChartProperties() {
		return Configuration.getFlowchartProperties();
	}

	// Usages

	private String getUsageProjectDir(Map<String, String> params) {
		return Utils.makePathOSIndependent(Utils.concatPaths(getSelectedScriptsDir(), flowChartsDir, params.get("pName")));
	}

	public String syncUsages(Map<String, String> params, String usagesJson) {
		return TFCProjectUsageUtils.syncUsages(getUsageProjectDir(params), params.get("type"), params.get("name"), usagesJson);
	}

	public String syncMultipleUsages(Map<String, String> params, String usagesJson) {
		return TFCProjectUsageUtils.syncMultipleUsages(getUsageProjectDir(params), usagesJson);
	}

	/**
	 * With isUpdate=true only the artifacts in the JSON get new usages.
	 */
	public String syncAllUsages(Map<String, String> params, String usagesJson) {
		return TFCProjectUsageUtils.syncAllUsages(getUsageProjectDir(params), usagesJson, "true".equals(params.get("isUpdate")));
	}
}
