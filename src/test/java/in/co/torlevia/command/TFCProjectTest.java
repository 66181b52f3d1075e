/*
 * Covers flowchart projects on disk through the connector handlers of the running server, each
 * test under its own project name so that tests never share folders. get asserts HTTP 200 and
 * returns the body, post wraps the data as the editor sends it, and createProject creates a
 * project then saves artifacts given as triples; TFCConnectorTest reuses all three. Tests check
 * files under scripts/flowchartsdata/<name> directly and read the metadata index with
 * FlowchartsMetadata, which also follows files changed on disk. Tests that write the user settings
 * file delete it and reload Configuration at the end.
 */
package in.co.torlevia.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import in.co.torlevia.metadata.FlowchartsMetadata;
import in.co.torlevia.metadata.Metadata;
import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;

/**
 * Flowchart projects through the running server (jobs P1-P9); each test has its own project.
 */
public class TFCProjectTest {
	/**
	 * Path prefix of the connector handlers.
	 */
	static final String T = "/_s_/dyn/pro/TFCConnector_";

	static String get(String path) throws Exception {
		java.net.http.HttpResponse<String> response = TestServer.get(T + path);
		// Any status other than 200 fails the calling test at once, with the path and body in the
		// message, so callers only need to compare bodies.
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response.body();
	}

	/**
	 * The handlers read the body's second line, URL-encoded, as the editor posts it.
	 */
	static String post(String path, String data) throws Exception {
		// URLEncoder writes a space as '+'; it is swapped for %20 so spaces arrive in percent
		// form, while a literal plus stays %2B.
		return TestServer.post(T + path, "data\n" + URLEncoder.encode(data, StandardCharsets.UTF_8).replace("+", "%20")).body();
	}

	static Path project(String name) throws Exception {
		return new File(Configuration.getUserDataDir(), "scripts/flowchartsdata/" + name).toPath();
	}

	/**
	 * artifacts is read as triples of type, name and content; ("k", "keyword", "k1", "{}") saves
	 * one keyword, and a length that is not a multiple of three throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static void createProject(String name, String... artifacts) throws Exception {
		assertEquals("true", get("canCreateProject?pName=" + name));
		assertTrue(post("createProjectOnFilesystem?pName=" + name, "{\"title\":\"" + name + "\"}").startsWith("success: "));
		for (int i = 0; i < artifacts.length; i += 3) {
			assertEquals("success", post("saveArtifactToFilesystem?pName=" + name + "&type=" + artifacts[i] + "&name=" + artifacts[i + 1], artifacts[i + 2]));
		}
	}

	@Test
	void scriptDirIsChosenAmongTheRootsAndKept() throws Exception {
		// Strips brackets and quotes from the JSON array, leaving the path of the single
		// configured root.
		String scripts = get("getScriptDirs").replaceAll("[\\[\\]\"]", "");
		assertEquals(Configuration.getScriptRoots(true)[0], scripts);
		Files.writeString(Path.of(Configuration.getUserSettingsFilePath()), "scripts.roots=scripts,more\n");
		Configuration.init();
		try {
			// The second root, "more", as resolved by Configuration.
			String more = Configuration.getScriptRoots(true)[1];
			// Created on disk before it is chosen.
			new File(more).mkdirs();
			// A folder outside the configured roots is refused.
			assertEquals("failure", get("setCurrentScriptDir?dir=/tmp/elsewhere/"));
			assertEquals("success", get("setCurrentScriptDir?dir=" + more));
			assertEquals(more, get("getCurrentScriptDir"));
			// The saved choice is read back without a trailing slash, so one is added before
			// comparing.
			assertEquals(more, TFCProject.getInstance().loadSelectedScriptsDir() + "/", "what a restart reads");
			// Choosing a root creates its flowchartsdata folder.
			assertTrue(new File(more, "flowchartsdata").isDirectory());
			assertEquals(200, TestServer.get(T + "openCurrentScriptDir").statusCode());
		} finally {
			// Switching back in finally leaves the first root selected for the tests that follow.
			assertEquals("success", get("setCurrentScriptDir?dir=" + scripts));
			Files.delete(Path.of(Configuration.getUserSettingsFilePath()));
			Configuration.init();
		}
	}

	@Test
	void projectIsCreatedListedRenamedAndDeleted() throws Exception {
		createProject("demo", "keyword", "k1", "{}");
		Path demo = project("demo");
		// A new project gets one folder per artifact kind, plus a files folder.
		for (String dir : new String[] { "datasets", "entities", "flowcharts", "keywords", "screens", "customfunctions", "files" }) {
			assertTrue(Files.isDirectory(demo.resolve(dir)), dir);
		}
		assertTrue(Files.readString(demo.resolve(".gitignore")).contains("*.bak"));
		assertTrue(Files.readString(demo.resolve(".gitattributes")).contains("eol=lf"));
		assertEquals("another project with same name already exists.", get("canCreateProject?pName=demo"));
		assertEquals("Project name can't end with a dot (.) character", get("canCreateProject?pName=x."));
		// %09 is a tab in the name.
		assertTrue(get("canCreateProject?pName=a%09b").contains("can't contain tabs"));
		assertTrue(get("getFilesystemProjects").contains("{\"name\":\"demo\""));
		assertTrue(get("getFileSystemProjectByName?pName=demo").endsWith("\"project\":{\"title\":\"demo\"}}"));
		// An unknown project answers "{}" rather than an error.
		assertEquals("{}", get("getFileSystemProjectByName?pName=nope"));

		// Renaming the project moves its folder from demo to demo2 and writes the new title into
		// its project json.
		assertTrue(post("updateProjectOnFilesystem?pName=demo&pTitle=demo2", "{\"title\":\"demo2\"}").startsWith("success: "));
		assertFalse(Files.exists(demo));
		assertEquals("{\"title\":\"demo2\"}", Files.readString(project("demo2").resolve("flowcharts_project.json")));
		// The old path has no entries left in the metadata; under the new path, column 3 of k1's
		// entry is its relative file path.
		assertTrue(new FlowchartsMetadata(demo.toString()).getAllArtifacts().isEmpty());
		assertEquals("keywords/k1.keyword.json", new FlowchartsMetadata(project("demo2").toString()).getAllArtifacts().get(0).get(3));

		assertEquals("success", get("deleteProjectFromFilesystem?pName=demo2"));
		assertFalse(Files.exists(project("demo2")));
		// Deleting the project also clears its metadata.
		assertTrue(new FlowchartsMetadata(project("demo2").toString()).getAllArtifacts().isEmpty());
		// A second delete fails because the folder is already gone.
		assertEquals("failure: project directory does not exists.", get("deleteProjectFromFilesystem?pName=demo2"));
	}

	@Test
	void artifactsAreSavedListedReadRenamedAndDeleted() throws Exception {
		createProject("arts", "keyword", "login", "{\"steps\":[]}", "flowchart", "main", "{\"description\":\"main flow\"}");
		Path arts = project("arts");
		assertEquals("false", get("canCreateArtifact?pName=arts&type=keyword&name=login"), "a second save of the name is refused");
		assertEquals("true", get("canCreateArtifact?pName=arts&type=keyword&name=logout"));
		assertEquals("[{\"steps\":[]}]", get("getArtifactsByTypeFromFilesystem?pName=arts&type=keyword"));
		assertEquals("{\"FLOWCHART\":[\"main\"],\"KEYWORD\":[\"login\"]}", get("getAllArtifactNames?pName=arts"));
		assertEquals("[\"main\"]", get("getAllArtifactNamesOfType?pName=arts&type=flowchart"));
		assertEquals("Error: artifact type not found in given project", get("getAllArtifactNamesOfType?pName=arts&type=bogus"));
		assertEquals("{\"description\":\"main flow\"}", get("getArtifactFromFilesystem?pName=arts&type=flowchart&name=main"));
		// Artifact files live at <type>s/<name>.<type>.json inside the project.
		assertTrue(get("getArtifactMetadata?pName=arts&type=flowchart").contains("\"path\":\"flowcharts/main.flowchart.json\""));
		assertEquals("1", get("getProjectFlowchartCount?pName=arts"));

		assertEquals("success", post("saveArtifactToFilesystem?pName=arts&type=flowchart&name=main", "{\"v\":2}"));
		assertEquals("{\"v\":2}", Files.readString(arts.resolve("flowcharts/main.flowchart.json")), "a save of an existing artifact overwrites it");

		assertEquals("success", get("renameArtifactOnFilesystem?pName=arts&type=flowchart&name=main&renameTo=start"));
		assertTrue(Files.exists(arts.resolve("flowcharts/start.flowchart.json")));
		assertEquals("[\"start\"]", get("getAllArtifactNamesOfType?pName=arts&type=flowchart"));
		// Renaming a name that no longer exists fails.
		assertTrue(get("renameArtifactOnFilesystem?pName=arts&type=flowchart&name=main&renameTo=x").startsWith("failure: File to be renamed"));

		assertEquals("success", get("deleteArtifactFromFilesystem?pName=arts&type=keyword&name=login"));
		assertFalse(Files.exists(arts.resolve("keywords/login.keyword.json")));
		// A second delete of the same artifact fails.
		assertEquals("Failure: Error while deleting artifact file.", get("deleteArtifactFromFilesystem?pName=arts&type=keyword&name=login"));
		// Batch delete takes a JSON list of type and name pairs.
		assertEquals("success", post("deleteArtifacts?pName=arts", "[{\"type\":\"flowchart\",\"name\":\"start\"}]"));
		assertFalse(Files.exists(arts.resolve("flowcharts/start.flowchart.json")));
		// A project with no artifacts left answers "{}".
		assertEquals("{}", get("getAllArtifactNames?pName=arts"));

		// Saves a script under a scripts path; the answer lists the file names in the target
		// folder.
		assertTrue(post("saveScriptToFilesystem?path=gen/a.sah", "_click(_link(\"a\"));").contains("\"files\":[\"a.sah\"]"));
	}

	@Test
	void datasetEnvironments() throws Exception {
		createProject("envs", "dataset", "users.csv", "id,name\n1,bob");
		// A dataset saved without an env belongs to the default env.
		assertEquals("default", get("getEnvsForDataset?pName=envs&name=users.csv"));
		assertEquals("success", get("createNewDatasetEnv?pName=envs&env=qa"));
		// Creating the same env again is refused.
		assertEquals("failure", get("createNewDatasetEnv?pName=envs&env=qa"));
		// Creating the first extra env places the existing dataset under datasets/default.
		assertTrue(Files.exists(project("envs").resolve("datasets/default/users.csv")));
		assertEquals("default,qa", get("getEnvsForDataset?pName=envs&name=users.csv"));
		// With all=false only envs holding the dataset are listed, so qa is missing until
		// users.csv is saved there.
		assertEquals("default", get("getEnvsForDataset?pName=envs&name=users.csv&all=false"));
		assertEquals("success", post("saveArtifactToFilesystem?pName=envs&type=dataset&name=users.csv&env=qa", "id,name\n2,ann"));
		assertEquals("default,qa", get("getEnvsForDataset?pName=envs&name=users.csv&all=false"));
		assertEquals("id,name\n2,ann", get("getArtifactFromFilesystem?pName=envs&type=dataset&name=users.csv&env=qa"));
		// Renaming a dataset renames its file in every env folder.
		assertEquals("success", get("renameArtifactOnFilesystem?pName=envs&type=dataset&name=users.csv&renameTo=people.csv"));
		assertTrue(Files.exists(project("envs").resolve("datasets/default/people.csv")) && Files.exists(project("envs").resolve("datasets/qa/people.csv")));
	}

	@Test
	void namesEnvsAndTypesStayInsideTheirFolder() throws Exception {
		// %20 decodes to a space, which a project name may contain.
		assertTrue(post("createProjectOnFilesystem?pName=my%20proj", "{}").startsWith("success: "));
		// A name leading out of flowchartsdata is refused, and nothing is created there.
		assertTrue(post("createProjectOnFilesystem?pName=../outside", "{}").startsWith("failure"));
		assertFalse(Files.exists(project("../outside")));
		createProject("inside", "dataset", "d.csv", "a");
		createProject("other", "keyword", "k", "{\"other\":1}");
		assertEquals("success", get("createNewDatasetEnv?pName=inside&env=qa"));
		// env=../.. would reach the flowchartsdata folder itself; the save is refused and no file
		// appears.
		assertTrue(post("saveArtifactToFilesystem?pName=inside&type=dataset&name=d.csv&env=../..", "b").startsWith("Failure"));
		assertFalse(Files.exists(project("d.csv")));
		// A type leading into another project returns "{}", not that project's keyword.
		assertEquals("{}", get("getArtifactsByTypeFromFilesystem?pName=inside&type=../other/keyword"));
	}

	@Test
	void conflictsOfFilesChangedOnDisk() throws Exception {
		createProject("merge", "keyword", "k1", "{}", "dataset", "d.csv", "a");
		// Merge conflict markers written straight into the keyword file.
		Files.writeString(project("merge").resolve("keywords/k1.keyword.json"), "<<<<<<< HEAD\n{}\n=======\n{\"a\":1}\n>>>>>>> theirs\n");
		// env is null for artifacts that are not datasets.
		assertEquals("{\"KEYWORD\":[{\"name\":\"k1\",\"path\":\"keywords/k1.keyword.json\",\"conflictType\":\"CONFLICT\",\"env\":null}]}",
				get("getArtifactsForMergeConflict?pName=merge"));
		assertEquals("1", get("getMergeConflictCountForSingleProject?pName=merge"));
		assertEquals("1", get("getEnvsMergerConflict?pName=merge&type=keyword"));
		assertEquals("CONFLICT", get("verifyFileConflictType?pName=merge&type=keyword&name=k1"));
		// A project that does not exist counts 0 conflicts.
		String counts = post("getMergeConflictCountForProjects", "[\"merge\",\"nope\"]");
		assertTrue(counts.contains("\"merge\":1") && counts.contains("\"nope\":0"), counts);

		// Marking as resolved changes only the metadata; the file still holds its markers.
		assertEquals("success", get("markArtifactAsResolvedInMetadata?pName=merge&type=keyword&name=k1"));
		assertEquals("0", get("getMergeConflictCountForSingleProject?pName=merge"));
		assertEquals("{}", get("getArtifactsForMergeConflict?pName=merge"));
		// Rebuilding from the files finds the markers again; the handler answers with an empty
		// body.
		assertEquals("", get("refreshFileMetadata?pName=merge"));
		assertEquals("1", get("getMergeConflictCountForSingleProject?pName=merge"), "rebuilt from the file, still in conflict");
		assertEquals("success", get("markArtifactAsResolvedInMetadata?pName=merge&type=keyword&name=k1"));
		assertEquals("", get("refreshFileMetadata"));
		assertEquals("1", get("getMergeConflictCountForSingleProject?pName=merge"), "without pName every project is rebuilt");

		// Conflict markers in the dataset file make its envs report a conflict.
		Files.writeString(project("merge").resolve("datasets/d.csv"), "<<<<<<< HEAD\na\n=======\nb\n>>>>>>> theirs\n");
		assertEquals("true", get("isEnvsHaveMergeConflict?pName=merge&name=d.csv"));
		assertEquals("1", get("getEnvsMergerConflict?pName=merge&type=dataset"), "datasets are DATASETS in the metadata");
		assertEquals("success", get("markArtifactAsResolvedInMetadata?pName=merge&type=dataset&name=d.csv"));
		assertEquals("false", get("isEnvsHaveMergeConflict?pName=merge&name=d.csv"));
		// The project json's own markers count as a second conflict.
		Files.writeString(project("merge").resolve("flowcharts_project.json"), "<<<<<<< HEAD\n{}\n=======\n{}\n>>>>>>> theirs\n");
		assertEquals("2", get("getMergeConflictCountForSingleProject?pName=merge"), "k1 and the project json");
		// Truncated JSON without markers is reported as INVALID rather than CONFLICT.
		Files.writeString(project("merge").resolve("keywords/k1.keyword.json"), "{\"a\":");
		assertEquals("INVALID", get("verifyFileConflictType?pName=merge&type=keyword&name=k1"));
	}

	@Test
	void visitorFollowsFilesChangedOutsideTheProgram() throws Exception {
		createProject("watched");
		String dir = project("watched").toString();
		// Written straight to disk, not through a handler, so only the file watcher can index it.
		Files.writeString(project("watched").resolve("screens/home.screen.json"), "{}");
		// Polls every 100 ms for up to 10 seconds until the metadata lists the screen; column 2 of
		// an entry is the artifact name.
		long end = System.currentTimeMillis() + 10000;
		while (new FlowchartsMetadata(dir).getAllArtifacts().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals("home", new FlowchartsMetadata(dir).getAllArtifacts().get(0).get(2));
	}

	@Test
	void suitesComeFromTheGenerator() throws Exception {
		createProject("suites", "flowchart", "f1", "{}");
		// The regex keeps only the suiteId value of the JSON answer, which is the path of the
		// generated suite file.
		String suite = get("createPathSuite?pName=suites&fcName=f1&pathIndex=2").replaceAll(".*\"suiteId\":\"([^\"]*)\".*", "$1");
		// The suite line names the flowchart file followed by the requested path index.
		assertTrue(Files.readString(Path.of(suite)).contains("flowchartsdata/suites/flowcharts/f1.flowchart.json path=2"));
		// An unknown flowchart gives "failure".
		assertEquals("failure", get("createFlowChartSuite?pName=suites&fcName=nope"));
	}

	@Test
	void customFunctionsDdCsvAndEditorMetadata() throws Exception {
		createProject("fns");
		Files.writeString(project("fns").resolve("customfunctions/login.js"), "/**\n * Logs in.\n */\nfunction loginAsUser(user, pass) {}\n");
		String fns = get("getCustomJSFunctions?pName=fns");
		// The label splits the camelCase name, loginAsUser giving "login As User", and details
		// come from the doc comment above the function.
		assertTrue(fns.contains("\"action\":\"loginAsUser\"") && fns.contains("\"label\":\"login As User\"") && fns.contains("\"details\":\"Logs in.\""), fns);
		// Each parameter is listed with type string.
		assertTrue(fns.contains("{\"name\":\"pass\",\"type\":\"string\"}") && fns.contains("\"scriptPath\":\"customfunctions/login.js\""), fns);
		Files.writeString(Path.of(Configuration.getUserDataDir(), "scripts/data.dd.csv"), "a\n");
		assertTrue(get("getAllDdcsv").contains("\"data.dd.csv\""));

		Files.writeString(Path.of(Configuration.getUserDataDir(), "scripts/lib.sah"), "function helper(a) {}\n");
		// Indexes a single file, given relative to the user data dir.
		assertEquals("success", get("createMetadata?file=scripts/lib.sah"));
		assertTrue(Metadata.getAllFunctionDefinitions().toString().contains("helper"));
		assertEquals("success", get("refreshMetadata"));
		assertEquals("success", get("checkAndCreateMetadata"));
		// After these calls the index also holds loginAsUser from the project's custom function
		// file.
		assertTrue(Metadata.getAllFunctionDefinitions().toString().contains("loginAsUser"));
		Files.delete(project("fns").resolve("customfunctions/login.js"));
		// Custom functions are read from the files on each call, so a deleted file's functions are
		// gone.
		assertEquals("[]", get("getCustomJSFunctions?pName=fns"), "a deleted file's functions are gone");
	}

	@Test
	void flowchartPreferencesAreKept() throws Exception {
		// The default view is graph while no preference is saved.
		assertEquals("graph", get("getFlowchartViewType"));
		get("saveFlowchartViewType?viewType=list");
		get("saveFlowchartFilterType?filterType=failed");
		assertEquals("list", get("getFlowchartViewType"));
		assertEquals("failed", get("getFlowchartFilterType"));
		// The choice is stored in the user settings file.
		assertTrue(Files.readString(Path.of(Configuration.getUserSettingsFilePath())).contains("flowchart.view_type=list"));
		assertTrue(get("getFlowChartProperties").contains("\"flowchart.filter_type\":\"failed\""));
		// Removing the settings file and reloading restores the default view and filter for other
		// tests.
		Files.delete(Path.of(Configuration.getUserSettingsFilePath()));
		Configuration.init();
	}
}
