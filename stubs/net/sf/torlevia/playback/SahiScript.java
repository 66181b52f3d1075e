package net.sf.torlevia.playback;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;

/**
 * Stand-in for the playback engine's script class (the engine is not part of this program): only
 * the members the program calls. parse reads script text with Rhino's parser.
 */
public class SahiScript {

	/**
	 * The syntax tree of the script text; a text that does not parse throws Rhino's
	 * EvaluatorException. recoverFromErrors asks the parser to go on past errors.
	 */
	public static AstRoot parse(String source, boolean recoverFromErrors, String sourceName) {
		CompilerEnvirons environment = new CompilerEnvirons();
		environment.setRecoverFromErrors(recoverFromErrors);
		environment.setRecordingComments(false);
		return new Parser(environment).parse(source, sourceName, 1);
	}
}
