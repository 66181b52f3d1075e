package net.sf.torlevia.playback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.FunctionCall;

/**
 * Stand-in for the playback engine's script class (the engine is not part of this program): only
 * the members the program calls. parse reads script text with Rhino's parser; the step converter
 * turns steps into JSON and back.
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

	/**
	 * Each statement of the steps as {"step": its text, "api": the function it calls, "args": the
	 * texts of the arguments}; a call of nothing has api null. Steps that do not parse give
	 * {"error": the parser's message}.
	 */
	public static String convertStepToJSON(String steps) {
		try {
			List<Map<String, Object>> json = new ArrayList<Map<String, Object>>();
			for (Node node : parse(steps == null ? "" : steps, false, "steps")) {
				AstNode statement = (AstNode) node;
				Map<String, Object> step = new LinkedHashMap<String, Object>();
				step.put("step", statement.toSource().trim());
				AstNode expression = statement instanceof ExpressionStatement ? ((ExpressionStatement) statement).getExpression() : null;
				List<String> args = new ArrayList<String>();
				if (expression instanceof FunctionCall) {
					((FunctionCall) expression).getArguments().forEach(arg -> args.add(arg.toSource()));
				}
				step.put("api", expression instanceof FunctionCall ? ((FunctionCall) expression).getTarget().toSource() : null);
				step.put("args", args);
				json.add(step);
			}
			return Utils.toJSON(json);
		} catch (RuntimeException e) {
			return "{\"error\":" + Utils.toJSON(e.getMessage()) + "}";
		}
	}

	/**
	 * The steps of such JSON again, one a line: api(args) where api is given, else step.
	 */
	public static String convertJSONToStep(String json) {
		Object steps = RhinoJS.parseJSON(json);
		if (!(steps instanceof List)) {
			return "error: not a JSON array of steps";
		}
		StringBuilder text = new StringBuilder();
		for (Object o : (List<?>) steps) {
			Map<?, ?> step = (Map<?, ?>) o;
			if (step.get("api") != null) {
				List<String> args = new ArrayList<String>();
				((List<?>) step.get("args")).forEach(arg -> args.add(arg.toString()));
				text.append(step.get("api")).append("(").append(String.join(", ", args)).append(");\n");
			} else {
				text.append(step.get("step")).append("\n");
			}
		}
		return text.toString();
	}
}
