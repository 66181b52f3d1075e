package in.co.torlevia.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

/**
 * Stand-in for the engine's accessor API generator (not part of this program): only the member
 * the program calls.
 */
public class SahiAPIHelper {

	/**
	 * For each element of the parameter accessors, a JSON array of {"type", "identifier"}, its
	 * accessor API, e.g. {"type": "link", "identifier": "Login"} gives _link("Login").
	 */
	public HttpResponse generateAccessorApis(HttpRequest request) {
		Object accessors = RhinoJS.parseJSON("" + request.getParameter("accessors"));
		if (!(accessors instanceof List)) {
			return new SimpleHttpResponse("Error: accessors is not a JSON array");
		}
		List<String> apis = new ArrayList<String>();
		for (Object o : (List<?>) accessors) {
			Map<?, ?> accessor = (Map<?, ?>) o;
			apis.add("_" + accessor.get("type") + "(" + Utils.toJSON(Utils.castToString(accessor.get("identifier"))) + ")");
		}
		return new SimpleHttpResponse(Utils.toJSON(apis));
	}
}
