/*
 * Tests ScriptHelper on small projects written into a JUnit temporary folder. It covers which
 * files a run's zip must hold (suite, scripts, includes, resources and Java classes), how a rename
 * rewrites suite and dd.csv entries, and how scenario and data-drive edits reshape the rows read
 * from CSV, XLSX and XLS sheets. The extension lists are static, so they are set once before all
 * tests. The helpers write files and build sets of absolute paths, so comparisons ignore order.
 * Rewrites after a rename are awaited by polling the file text.
 */
package net.sf.torlevia.script;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.torlevia.TestServer;

/**
 * L1: the files of a run's zip, the suite rewrite after a rename and the scenario and data-drive
 * edits, on files the tests make.
 */
public class ScriptHelperTest {
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		// ".s.csv" sits in both lists, so a scenario CSV counts as a script and as a scenario.
		ScriptHelper.setSahiScriptExtensions(new String[] { ".sah", ".s.csv" });
		ScriptHelper.setSahiScenarioExtensions(new String[] { ".s.csv", ".xls", ".xlsx" });
	}

	/**
	 * Parent folders are made first so nested names work. The returned path is what the tests pass
	 * to ScriptHelper and compare with its results.
	 */
	private String write(String path, String content) throws Exception {
		Path file = dir.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
		return file.toString();
	}

	private Set<String> paths(String... relative) {
		Set<String> set = new HashSet<String>();
		for (String path : relative) {
			set.add(dir.resolve(path).toString());
		}
		return set;
	}

	/** Scripts that include others (nested, shared, with ".."), name _resource globs, import Java. */
	private void project() throws Exception {
		// Neither of these two empty files is named by any script, yet both zip tests expect them
		// in the result.
		write("snips/s1.sah", "");
		write("global_include.sah", "");
		write("a.sah", "_include(\"lib/common.sah\");\n_resource(\"images/*.png\");\n_click(_link(\"x\"));\n");
		// This include uses single quotes and "..". The folder resource "../data/" is expected to
		// bring in data/d1.csv and also data/deep/d2.csv one level down.
		write("sub/b.sah", "_include('../lib/common.sah');\n_resource(\"../data/\");\n");
		// Names here resolve against lib: the include gives lib/helper.sah and the resource gives
		// lib/files/x.txt. The Java import goes with java/Foo.class and java/lib.jar in the
		// expected set.
		write("lib/common.sah", "_includeOnce(\"helper.sah\");\n_resource(\"files/x.txt\");\n_importJava(\"com.x\");\n");
		write("lib/helper.sah", "");
		write("lib/files/x.txt", "");
		write("lib/files/y.txt", "");
		write("lib/scen_lib.sah", "");
		write("images/p1.png", "");
		write("images/p2.png", "");
		write("images/notes.txt", "");
		write("data/d1.csv", "");
		write("data/deep/d2.csv", "");
		// unused.sah appears only on a commented suite line, so it must stay out of the zip.
		write("unused.sah", "");
		write("java/Foo.class", "");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(dir.resolve("java/lib.jar").toFile()))) {
			jar.putNextEntry(new ZipEntry("com/x/B.class"));
		}
		// keyword in column 0: a two-cell loadSahi row, a _resource row and a data-drive value
		write("scen.s.csv", "Keyword,Arg,Data\nloadSahi,lib/scen_lib.sah\n_resource,lib/files/y.txt,\ncheck,1,[data/d1.csv:Sheet1]\n");
		// The first line carries a start URL after the script, and the line starting with # is a
		// comment.
		write("demo.suite", "a.sah http://x/\nsub/b.sah\n# unused.sah\nscen.s.csv\n");
	}

	@Test
	void zipPathsListTheSuiteItsScriptsIncludesAndResourcesOnce() throws Exception {
		project();
		List<String> zip = ScriptHelper.getPathsForZip(dir.toString(), dir.resolve("demo.suite").toString(), false, null, null);
		// The set and the list have equal sizes only if no path is listed twice.
		assertEquals(new HashSet<String>(zip).size(), zip.size());
		assertEquals(paths("demo.suite", "snips/s1.sah", "global_include.sah", "a.sah", "sub/b.sah", "scen.s.csv", "lib/common.sah",
				"lib/helper.sah", "lib/scen_lib.sah", "lib/files/x.txt", "lib/files/y.txt", "images/p1.png", "images/p2.png", "data/d1.csv",
				"data/deep/d2.csv", "java/Foo.class", "java/lib.jar"), new HashSet<String>(zip));
	}

	@Test
	void flowchartZipPathsComeFromTheListFile() throws Exception {
		project();
		write("flow/f.flowcharts.sah", "_include(\"../a.sah\");\n");
		String suite = write("flow/f.suite", "f.flowcharts.sah\n");
		// The list file names paths relative to flow/. The folder "../images" is expected to bring
		// all three images, notes.txt included, unlike the glob. The expected set leaves out
		// a.sah, which f.flowcharts.sah includes, and leaves out the list file itself.
		write("flow/sahi_tfc_include_resource_files.flowcharts.sah", "f.flowcharts.sah\n../lib/common.sah\n../images\n");
		List<String> zip = ScriptHelper.getPathsForZipForFlowcharts(dir.toString(), suite, false, null, null);
		assertEquals(new HashSet<String>(zip).size(), zip.size());
		assertEquals(paths("flow/f.suite", "snips/s1.sah", "global_include.sah", "flow/f.flowcharts.sah", "lib/common.sah", "lib/helper.sah",
				"lib/files/x.txt", "images/p1.png", "images/p2.png", "images/notes.txt", "java/Foo.class", "java/lib.jar"), new HashSet<String>(zip));
	}

	@Test
	void renameRewritesTheSuiteAndDdCsvEntriesThatNamedTheScript() throws Exception {
		// Only the uncommented first line may change: its URL stays, and the commented copy and
		// the u.sah entry keep their text.
		String one = write("suites/one.suite", "../old/t.sah http://a/\n../old/u.sah\n# ../old/t.sah\nkeep.sah\n");
		String dd = write("suites/two.dd.csv", "#script,args,tags\n../old/t.sah,x,smoke\nother.sah,,\n");
		// This suite names only u.sah, which is not renamed, so its text must stay as it is.
		String three = write("suites/deeper/three.suite", "../../old/u.sah\n");
		List<String> files = ScriptHelper.updateSuiteFile(dir.toString(), dir.resolve("old/t.sah").toString(), dir.resolve("new/t2.sah").toString(),
				new ArrayList<String>());
		// Three entries are expected, although three.suite keeps its text.
		assertEquals(3, files.size());
		String expected = "#script,args,tags\n../new/t2.sah,x,smoke\nother.sah,,\n";
		// This waits up to 100 × 50 ms, about 5 s, for the expected text, so the check also holds
		// if the rewrite lands after updateSuiteFile returns.
		for (int i = 0; i < 100 && !Files.readString(Path.of(dd)).equals(expected); i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, Files.readString(Path.of(dd)));
		expected = "../new/t2.sah http://a/\n../old/u.sah\n# ../old/t.sah\nkeep.sah\n";
		for (int i = 0; i < 100 && !Files.readString(Path.of(one)).equals(expected); i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, Files.readString(Path.of(one)));
		assertEquals("../../old/u.sah\n", Files.readString(Path.of(three)));
	}

	/**
	 * Column 0 holds the test-case name and column 1 the keyword. The login case runs from its
	 * label row to the end.
	 */
	private static final String[][] SCENARIO = { { "TestCase", "Keyword", "Arg1", "Arg2" }, { "", "loadSahi", "lib/common.sah", "" },
			{ "login", "openPage", "/login", "" }, { "", "doLogin", "alice", "secret" }, { "", "check", "ok", "" } };

	@Test
	void scenarioAndDataDriveEditsGiveTheRowsOnCsvAndXlsx() throws Exception {
		StringBuilder csv = new StringBuilder();
		for (String[] row : SCENARIO) {
			csv.append(String.join(",", row)).append("\n");
		}
		// The same edits run on a CSV file and an XLSX file, so both readers must give the same
		// rows.
		for (String file : new String[] { write("t.s.csv", csv.toString()), sheet(new XSSFWorkbook(), "t.xlsx", SCENARIO) }) {
			String[][] data = ScriptHelper.getScenarioData(file);
			// common.sah is already loaded, so only extra.sah is expected to be added, right after
			// the header and before the existing loadSahi row.
			data = ScriptHelper.addLoadSahiToScenarioData(data, new ArrayList<String>(Arrays.asList("lib/common.sah", "lib/extra.sah")));
			// Inside the login case, doLogin becomes signIn with the single argument carol. The
			// expected row has three cells, so the old "secret" is dropped.
			data = ScriptHelper.updateFunctionRow(data, "login", "doLogin", "signIn", new String[] { "carol" });
			data = ScriptHelper.updateDataDrive(data, new String[][] { { "user", "pass" }, { "dave", "pw" } }, "creds");
			// A second call with the same group name is expected to add a column to the creds
			// group, not to start a new group. The group follows one empty row, has its label in
			// column 0 of its header, and shifts the values one column right.
			data = ScriptHelper.updateDataDrive(data, new String[][] { { "role" }, { "admin" } }, "creds");
			// Passing the file path as the message shows which format failed.
			assertArrayEquals(new String[][] { SCENARIO[0], { "", "loadSahi", "lib/extra.sah" }, SCENARIO[1], SCENARIO[2],
					{ "", "signIn", "carol" }, SCENARIO[4], {}, { "creds", "user", "pass", "role" }, { "", "dave", "pw", "admin" } }, data, file);
		}
	}

	private String sheet(Workbook workbook, String name, String[][] data) throws Exception {
		// A workbook variable in the try header is closed together with the stream. Cells are
		// written only as strings.
		try (workbook; OutputStream out = Files.newOutputStream(dir.resolve(name))) {
			org.apache.poi.ss.usermodel.Sheet sheet = workbook.createSheet();
			for (int i = 0; i < data.length; i++) {
				Row row = sheet.createRow(i);
				for (int j = 0; j < data[i].length; j++) {
					row.createCell(j).setCellValue(data[i][j]);
				}
			}
			workbook.write(out);
		}
		return dir.resolve(name).toString();
	}

	@Test
	void slipsOfTheRulesStayMended() throws Exception {
		project();
		// the one- and two-argument forms of getResourceFilesRecursive
		assertTrue(ScriptHelper.getResourceFilesRecursive(dir.resolve("a.sah").toString()).contains(dir.resolve("images/p1.png").toString()));
		// a row shorter than the keyword column inside the test case
		String[][] short_ = { { "TestCase", "Keyword" }, { "login", "open" }, { "" }, { "", "doLogin" } };
		// Row 2 is a single cell, shorter than the keyword column. The edit must pass it and still
		// rename row 3, with null arguments.
		assertEquals("signIn", ScriptHelper.updateFunctionRow(short_, "login", "doLogin", "signIn", null)[3][1]);
		// a group label right after another label ends the group
		String[][] groups = { { "g1", "h1" }, { "g2", "h2" }, { "", "v2" } };
		// g2 starts on the row right after g1's label, so g1 is expected to have index 0 and
		// length 0.
		assertArrayEquals(new int[] { 0, 0 }, ScriptHelper.getGroupIndexAndLength(groups, "g1"));
		// Row 2 belongs to g2, so editing g1 must leave it unchanged.
		assertArrayEquals(new String[] { "", "v2" }, ScriptHelper.updateDataDrive(groups, new String[][] { { "x" }, { "1" } }, "g1")[2]);
		// loadSahi in a sheet whose keyword column is not 1, as .xls
		String xls = sheet(new HSSFWorkbook(), "k.xls", new String[][] { { "A", "B", "Keyword", "Path" }, { "", "", "loadSahi", "lib/helper.sah" } });
		// In this XLS sheet the keyword sits in column 2. The loadSahi path resolves against the
		// sheet's folder, giving dir/lib/helper.sah.
		assertEquals(List.of(dir.resolve("lib/helper.sah").toString()), ScriptHelper.getIncludedFilesFromExcel(ScriptHelper.getScenarioData(xls), xls,
				new ArrayList<String>(), new HashSet<String>()));
	}

	@Test
	void javaClassesResourcesAndRenamesKeepToTheirOwnPaths() throws Exception {
		// Java classes of the script that imports them, not of its include
		String main = write("p/main.sah", "_include(\"child/c.sah\");\n_importJava(\"com.p\");\n");
		write("p/child/c.sah", "");
		write("p/java/P.class", "");
		write("p/child/java/C.class", "");
		// The list must be in this order and must not hold p/child/java/C.class: Java classes come
		// from the importing script's folder.
		assertEquals(List.of(dir.resolve("p/child/c.sah").toString(), dir.resolve("p/java/P.class").toString()), ScriptHelper.getIncludedFiles(main));
		// resource names with parentheses and a plus sign
		String script = write("r/a.sah", "_resource(\"img (v2)/*.png\");\n_resource(\"files/a+b.txt\");\n");
		write("r/img (v2)/p.png", "");
		write("r/files/a+b.txt", "");
		assertEquals(paths("r/img (v2)/p.png", "r/files/a+b.txt"), new HashSet<String>(ScriptHelper.getResourceFilesRecursive(script)));
		// renaming folder old leaves its sibling older
		String suite = write("suites/s.suite", "../old/t.sah\n../older/u.sah\n");
		ScriptHelper.updateSuiteFile(dir.resolve("suites").toString(), dir.resolve("old").toString(), dir.resolve("new").toString(), new ArrayList<String>());
		for (int i = 0; i < 100 && !Files.readString(Path.of(suite)).startsWith("../new/"); i++) {
			Thread.sleep(50);
		}
		// "old" is a prefix of "older", and the test expects only the ../old/ entry to change.
		assertEquals("../new/t.sah\n../older/u.sah\n", Files.readString(Path.of(suite)));
	}

	@Test
	void dataDriveNamesAndRestrictedReads() throws Exception {
		assertEquals("data.csv", ScriptHelper.getDataDriveFileName("[data.csv:Sheet1]"));
		assertEquals("Data.XLSX", ScriptHelper.getDataDriveFileName("[Data.XLSX]"));
		// A name without brackets gives null. A bracketed name gives the file with its case kept,
		// minus any ":sheet" part.
		assertNull(ScriptHelper.getDataDriveFileName("data.csv"));
		String csv = write("in/t.s.csv", "a,b\n");
		String[] allowed = { dir.resolve("in").toString() };
		assertEquals("b", ScriptHelper.restrictedReadCSVAs2Darray(allowed, csv)[0][1]);
		write("secret.s.csv", "x\n");
		// This path starts with the allowed folder as text but resolves outside it, so the check
		// has to compare normalised paths.
		assertThrows(SecurityException.class, () -> ScriptHelper.restrictedReadCSVAs2Darray(allowed, dir.resolve("in/../secret.s.csv").toString()));
	}
}
