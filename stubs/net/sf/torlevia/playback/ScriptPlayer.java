package net.sf.torlevia.playback;

import java.io.File;

import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;

import net.sf.torlevia.script.ScriptHelper;
import net.sf.torlevia.util.Utils;

/**
 * Stand-in for the playback engine, which plays a script in a browser (the engine is not part of
 * this program). It parses the script with Rhino and logs each top-level statement as one step; a
 * script that does not parse, or is missing, ends in failure with the error as its failure step
 * (the message, then "at file&n=line file" as the engine reports where a step failed).
 * Scenario and data-driven files (.s.csv, .xls, .xlsx) are played row by row the same way: the
 * row's keyword called with the row's further cells; a row with a TestCase cell starts a test case.
 */
public class ScriptPlayer {

	/**
	 * Where the engine logs what it plays.
	 */
	public interface Listener {
		/**
		 * One step: its text, where it is (file&n=line), and the failure message or null. Answers
		 * false to stop the playback.
		 */
		boolean step(String message, String debugInfo, String failure);

		void testCase(String name);
	}

	/**
	 * Plays the script file; true when it passed.
	 */
	public static boolean play(String scriptPath, Listener listener) {
		String name = new File(scriptPath).getName();
		if (!new File(scriptPath).isFile()) {
			listener.step("Script " + name, name, "Script not found: " + scriptPath + "\nat " + name + " " + name);
			return false;
		}
		String[][] rows = ScriptHelper.isSahiScenarioFile(scriptPath) ? ScriptHelper.getScenarioData(scriptPath) : null;
		if (rows == null) {
			return playStatements(Utils.readFileAsString(scriptPath), name, 0, listener);
		}
		int keyword = -1;
		int testCase = -1;
		for (int i = 0; i < rows[0].length; i++) {
			keyword = ScriptHelper.isColumnNameKeyWord(rows[0][i]) ? i : keyword;
			testCase = ScriptHelper.isColumnNameTestCase(rows[0][i]) ? i : testCase;
		}
		boolean passed = true;
		for (int i = 1; i < rows.length; i++) {
			String[] row = rows[i];
			if (row.length == 0 || row[0].trim().startsWith("//") || keyword == -1 || row.length <= keyword || row[keyword].trim().isEmpty()) {
				continue;
			}
			if (testCase != -1 && row.length > testCase && !row[testCase].trim().isEmpty()) {
				listener.testCase(row[testCase].trim());
			}
			StringBuilder call = new StringBuilder(row[keyword].trim()).append("(");
			for (int j = keyword + 1; j < row.length; j++) {
				if (!row[j].trim().isEmpty()) {
					call.append(call.charAt(call.length() - 1) == '(' ? "" : ", ").append(Utils.quote(row[j].trim()));
				}
			}
			if (!playStatements(call.append(");").toString(), name, i, listener)) {
				passed = false;
			}
		}
		return passed;
	}

	private static boolean playStatements(String source, String name, int lineOffset, Listener listener) {
		AstRoot root;
		try {
			root = SahiScript.parse(source, false, name);
		} catch (EvaluatorException e) {
			String debugInfo = name + "&n=" + (lineOffset + e.lineNumber());
			listener.step(e.lineSource() == null ? source.trim() : e.lineSource().trim(), debugInfo, e.details() + "\nat " + debugInfo + " " + name);
			return false;
		}
		for (Node statement : root) {
			AstNode node = (AstNode) statement;
			if (!listener.step(node.toSource().trim(), name + "&n=" + (lineOffset + node.getLineno()), null)) {
				return false;
			}
		}
		return true;
	}
}
