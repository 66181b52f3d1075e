/*
 * Checks the program's HTTP routes on the instance TestServer shares: the user data folders made
 * at start, Configuration commands under /_s_/dyn/, files under /_s_/spr/, and 404 answers for
 * unknown commands and files.
 */
package net.sf.torlevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sf.torlevia.config.Configuration;

public class ProxyTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@Test
	void startCreatesTheUserDataFoldersAndAnswersTheNodeQueries() throws Exception {
		// TestServer.start() sets torlevia.userdata to a fresh temporary folder.
		String userData = System.getProperty("torlevia.userdata");
		for (String folder : new String[] { "config", "scripts", "logs", "database", "images", "temp" }) {
			assertTrue(new File(userData, folder).isDirectory(), folder);
		}
		// The images folder is reported as an absolute path under the user data dir.
		assertEquals(new File(userData, "images").getAbsolutePath(), TestServer.get("/_s_/dyn/Configuration_getImagesDir").body());
		assertEquals(new File(userData, "codecoverage/script").getAbsolutePath(),
				TestServer.get("/_s_/dyn/Configuration_getCodeCoverageDir?isSahiScript=true").body());
	}

	@Test
	void reinitializeShowsAnEditedUserSetting() throws Exception {
		// This command is named by its fully qualified class name, where the others use the short
		// one.
		String path = "/_s_/dyn/net.sf.torlevia.command.Configuration_getJavaDirName";
		assertEquals("java", TestServer.get(path).body());
		Path settings = new File(Configuration.getUserSettingsFilePath()).toPath();
		Files.writeString(settings, "java.dir_name=javaclasses\n");
		try {
			// Writing the settings file alone does not change the answer; only reinitialize
			// reloads it, and the finally block deletes the file and re-reads the configuration.
			assertEquals("java", TestServer.get(path).body());
			assertEquals(200, TestServer.get("/_s_/dyn/Configuration_reinitialize").statusCode());
			assertEquals("javaclasses", TestServer.get(path).body());
		} finally {
			Files.delete(settings);
			Configuration.init();
		}
	}

	@Test
	void sprServesTheFilesOfHtdocs() throws Exception {
		java.net.http.HttpResponse<String> css = TestServer.get("/_s_/spr/css/reports_styles.css");
		assertEquals(200, css.statusCode());
		// The stylesheet is served with the text/css type.
		assertEquals("text/css", css.headers().firstValue("Content-Type").get());
	}

	@Test
	void unknownCommandsAndFilesAnswerNotFound() throws Exception {
		// An unknown method, an unknown command class and a missing file each answer 404.
		assertEquals(404, TestServer.get("/_s_/dyn/Configuration_noSuchMethod").statusCode());
		assertEquals(404, TestServer.get("/_s_/dyn/pro/NoSuchCommand").statusCode());
		assertEquals(404, TestServer.get("/_s_/spr/no_such_file.css").statusCode());
	}
}
