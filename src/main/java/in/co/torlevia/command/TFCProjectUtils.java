package in.co.torlevia.command;

import net.sf.torlevia.util.RhinoJS;

/**
 * Helpers of the flowchart project commands.
 */
public class TFCProjectUtils {

	/**
	 * Rhino's NativeArray or NativeObject of the JSON text, or null when it does not parse.
	 */
	public static Object parseJSON(String json) {
		return RhinoJS.parseJSON(json);
	}
}
