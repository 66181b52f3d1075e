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

/**
 * Stand-in for the engine's step parser (not part of this program): only the members the program
 * calls.
 */
public class Script {

	/**
	 * Each line of the parameter steps as {"step", "valid", "error" when it does not parse}.
	 */
	public HttpResponse parseSteps(HttpRequest request) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		String steps = request.getParameter("steps");
		for (String line : (steps == null ? "" : steps).split("\\R")) {
			if (line.trim().isEmpty()) {
				continue;
			}
			Map<String, Object> step = new LinkedHashMap<String, Object>();
			step.put("step", line);
			try {
				SahiScript.parse(line, false, "step");
				step.put("valid", true);
			} catch (RuntimeException e) {
				step.put("valid", false);
				step.put("error", e.getMessage());
			}
			result.add(step);
		}
		return new SimpleHttpResponse(Utils.toJSON(result));
	}

	/**
	 * The parameter step as SahiScript.convertStepToJSON gives it.
	 */
	public HttpResponse parseStep(HttpRequest request) {
		return new SimpleHttpResponse(SahiScript.convertStepToJSON(request.getParameter("step")));
	}
}
