/*
 * Drives the connector's usage index, settings queries, GenAI settings and step conversion through
 * the running server, reusing the get, post and createProject helpers of TFCProjectTest. The usage
 * test walks one project's index from empty through per-artifact, multi-artifact and whole-project
 * syncs, a rename, a removal and an update, then rebuilds it in a background request while polling
 * the ping handler. Tests that change the user settings file delete it in finally and reload
 * Configuration, so other tests see the defaults.
 */
package in.co.torlevia.command;

import static in.co.torlevia.command.TFCProjectTest.createProject;
import static in.co.torlevia.command.TFCProjectTest.get;
import static in.co.torlevia.command.TFCProjectTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;


import org.junit.jupiter.api.Test;

import in.co.torlevia.genai.SahiGenainaConfiguration;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * The usage index (P6), the settings queries (S2), the GenAI settings (P10) and the handlers of
 * the engine's stand-ins (E1-E9) through the running server.
 */
public class TFCConnectorTest {

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Builds one usage record by string concatenation with no escaping, so the names passed must
	 * not contain quotes or backslashes.
	 */
	static String usage(String type, String name, String usedType, String usedName) {
		return "{\"artifactType\":\"" + type + "\",\"artifactName\":\"" + name + "\",\"usedArtifactType\":\"" + usedType
				+ "\",\"usedArtifactName\":\"" + usedName + "\"}";
	}

	@Test
	void usagesAreIndexedSyncedRenamedAndRemoved() throws Exception {
		// Triples of type, name and content: keyword login, and flowchart main whose node uses
		// login.
		createProject("uses", "keyword", "login", "{}", "flowchart", "main", "{\"nodes\":[{\"keyword\":\"login\"}]}");
		// A new project has no usage metadata until the first sync.
		assertEquals("false", get("checkUsageMetadata?pName=uses"));
		assertEquals("success", post("syncUsages?pName=uses&type=FLOWCHART&name=main", "[]"), "builds the index from the project");
		assertEquals("true", get("checkUsageMetadata?pName=uses"));
		assertTrue(get("getArtifactUsages?pName=uses&type=KEYWORD&name=login").contains("\"artifactName\":\"main\""));

		// Adds accessorId and pathIndex by replacing the record's only closing brace.
		String screenUsage = usage("FLOWCHART", "main", "SCREEN", "home").replace("}", ",\"accessorId\":\"a1\",\"pathIndex\":2}");
		assertEquals("success", post("syncUsages?pName=uses&type=FLOWCHART&name=main", "[" + screenUsage + "]"));
		assertEquals("[]", get("getArtifactUsages?pName=uses&type=KEYWORD&name=login"), "main's usages were replaced");
		// pathIndex is returned as a string, "2", even though it was posted as a number.
		assertTrue(get("getArtifactUsages?pName=uses&type=SCREEN&name=home&accId=a1").contains("\"pathIndex\":\"2\""));
		// usagesData holds the usage list as a quoted JSON string, not as a nested array.
		String multiple = "[{\"artifactType\":\"KEYWORD\",\"artifactName\":\"login\",\"usagesData\":" + Utils.quoted("[" + usage("KEYWORD", "login", "ENTITY", "user") + "]") + "}]";
		assertEquals("success", post("syncMultipleUsages?pName=uses", multiple));
		// Splitting on the key yields one more part than its occurrences, so length - 1 counts the
		// records; here main→home and login→user make 2.
		assertEquals(2, get("getAllArtifactUsages?pName=uses").split("usedArtifactName").length - 1);

		assertEquals("success", get("updateArtifactUsages?pName=uses&type=SCREEN&name=home&rename=start"));
		assertTrue(get("getArtifactUsages?pName=uses&type=SCREEN&name=start").contains("\"artifactName\":\"main\""));
		assertEquals("Error: invalid artifact type for update", get("updateArtifactUsages?pName=uses&type=PAGE&name=home&rename=x"));
		assertEquals("Error: invalid parameters", get("updateArtifactUsages?pName=uses&type=SCREEN&name=home"));
		assertEquals("success", get("removeArtifactUsages?pName=uses&type=KEYWORD&name=login"));
		assertFalse(get("getAllArtifactUsages?pName=uses").contains("ENTITY"));

		String all = "{\"DATASETS\":{\"d.csv\":[" + usage("DATASETS", "d.csv", "DATASETS", "d.csv") + "," + usage("DATASETS", "d.csv", "DATASETS", "d.csv")
				+ "]},\"KEYWORD\":{\"login\":[" + usage("KEYWORD", "login", "SCREEN", "home") + "]}}";
		// A truncated body "{" must fail the sync.
		assertFalse(post("syncAllUsages?pName=uses", "{").startsWith("success"));
		// After the failed sync the project must still answer the metadata check.
		assertTrue(get("checkUsageMetadata?pName=uses").matches("true|false"), "a failed sync leaves the project free");
		assertEquals("success", post("syncAllUsages?pName=uses", all));
		String usages = get("getAllArtifactUsages?pName=uses");
		// The two identical d.csv records collapse to one, and login→home makes the second.
		assertEquals(2, usages.split("usedArtifactName").length - 1, "a dataset's repeated use of itself is kept once: " + usages);
		// With isUpdate=true, login's usages are replaced: home goes and menu comes in.
		assertEquals("success", post("updateUsages?pName=uses&isUpdate=true", "{\"KEYWORD\":{\"login\":[" + usage("KEYWORD", "login", "SCREEN", "menu") + "]}}"));
		assertTrue(get("getAllArtifactUsages?pName=uses").contains("menu") && !get("getAllArtifactUsages?pName=uses").contains("home"));

		// The refresh runs on another thread so pings can be sent while it works; checked
		// exceptions are wrapped because supplyAsync takes a Supplier.
		CompletableFuture<String> refresh = CompletableFuture.supplyAsync(() -> {
			try {
				return get("refreshUsageMetadata?pName=uses");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Polls without pause until the refresh finishes; every ping in between must answer "true"
		// or "false".
		while (!refresh.isDone()) {
			assertTrue(get("flowchartPing?type=isCreatingUsages&project=uses").matches("true|false"), "answers while the index is built");
		}
		// get() rethrows a failure of the refresh, wrapped in ExecutionException.
		assertEquals("success", refresh.get());
		assertEquals("false", get("flowchartPing?type=isCreatingUsages&project=uses"));
		assertEquals("false", get("flowchartPing?type=isCreatingMetadata&project=uses"));
		// Rebuilding from the files drops the posted usages and restores main→login from the
		// flowchart file.
		assertTrue(get("getArtifactUsages?pName=uses&type=KEYWORD&name=login").contains("\"artifactName\":\"main\""), "rebuilt from the files");
	}

	@Test
	void settingsQueriesAnswerFromTheSettings() throws Exception {
		assertEquals("{\"version\": \"" + Versions.version + "\"}", get("getTFCEngineVersion"));
		assertEquals(Configuration.getUserDataDir(), get("getUserDataDir"));
		// The test expects to run on a Linux host.
		assertEquals("linux", get("getOSType"));
		assertEquals("true", get("isFileExists?filePath=" + enc(Configuration.getUserdataConfigPath())));
		assertEquals("false", get("isFileExists?filePath=/no/such/file"));
		assertEquals("", get("getSAPLogonExePath"));
		assertTrue(get("getEmailProperties").contains("\"mail.host\":\"localhost\""));
		assertEquals("true", get("isEditorMetadataEnabled"));
		assertTrue(get("getCSVWordSeparatorAndScriptExtensions").contains("\"scriptExtensions\":[\".sah\""));
		assertTrue(get("getExposedJavaClassesTxtFile").endsWith("exposed_java_classes.txt"));
		assertEquals("java", get("getJavaDirName"));
		// Round trip: the handler encrypts with the configured salt, and decrypting with the same
		// salt gives back the input.
		assertEquals("secret", Utils.decrypt(get("encryptMessage?key=secret"), Configuration.getSaltForPasswordEncryption()));
		assertEquals("false", get("isAIAssistEnabled"));
		Path settings = Path.of(Configuration.getUserSettingsFilePath());
		// A root whose name contains a space and double quotes checks that the script dirs answer
		// escapes quotes in its JSON.
		Files.writeString(settings, "scripts.roots=scripts,say \"hi\"\n");
		Configuration.init();
		try {
			assertTrue(get("getScriptDirs").endsWith("/say \\\"hi\\\"/\"]"), get("getScriptDirs"));
		} finally {
			Files.delete(settings);
			Configuration.init();
		}
	}

	@Test
	void genainaSettingsAreKeptWithTheKeyEncrypted() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("enable", "true");
		params.put("apiKey", "sk-123");
		params.put("modelName", "m1");
		// Settings are set through the Java API; the handler then reads them back.
		SahiGenainaConfiguration.setGenainaParams(params);
		assertEquals("true", get("isGenainaEnabled"));
		String file = Files.readString(Path.of(Configuration.getGenainaPropertiesPath()));
		// The model name is stored as written; the API key must not appear in clear text in the
		// file.
		assertTrue(file.contains("genaina.llm.modelName=m1") && !file.contains("sk-123"));
		// getAPIKey returns the decrypted key.
		assertEquals("sk-123", SahiGenainaConfiguration.getAPIKey());
		params.clear();
		// Only the enable flag is passed on the second call.
		params.put("enable", "false");
		SahiGenainaConfiguration.setGenainaParams(params);
		assertEquals("false", get("isGenainaEnabled"));
	}

	@Test
	void jsonToStepConvertsBack() throws Exception {
		String json = get("stepsToJSON?steps=" + enc("_click(_link(\"a\"));"));
		// Converting the steps to JSON and back yields the step followed by a newline.
		assertEquals("_click(_link(\"a\"));\n", get("jsonToStep?json=" + enc(json)));
	}
}
