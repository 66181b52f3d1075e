package net.sf.torlevia.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Node;

/**
 * Stand-in for the engine's snippet player (it plays steps in a browser; not part of this
 * program): only the member the program calls.
 */
public class Player {

	/**
	 * Plays the parameter code: each top-level statement is one step; {"status": "SUCCESS",
	 * "steps"}, or "FAILURE" with the parser's error when the code does not parse.
	 */
	public HttpResponse executeSnippet(HttpRequest request) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		List<String> steps = new ArrayList<String>();
		try {
			for (Node statement : SahiScript.parse(request.getParameter("code"), false, "snippet")) {
				steps.add(((org.mozilla.javascript.ast.AstNode) statement).toSource().trim());
			}
			result.put("status", "SUCCESS");
		} catch (RuntimeException e) {
			result.put("status", "FAILURE");
			result.put("error", "" + e.getMessage());
		}
		result.put("steps", steps);
		return new SimpleHttpResponse(Utils.toJSON(result));
	}
}
