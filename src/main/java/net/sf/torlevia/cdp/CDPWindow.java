/*
 * Holds the fields of one target announced in a Target.targetCreated DevTools message, reading
 * each from params.targetInfo of the raw JSON.
 */
package net.sf.torlevia.cdp;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.json.JsonParser;

public class CDPWindow {
	private String targetId;
	private String type;
	private String url;
	private boolean canAccessOpener;
	private String title;

	/**
	 * Five separate parses run per message, one per field; canAccessOpener decides which window a
	 * null context selects in the executor.
	 */
	CDPWindow(String json) {
		this.type = evalJson(json, "type");
		this.targetId = evalJson(json, "targetId");
		this.url = evalJson(json, "url");
		this.title = evalJson(json, "title");
		this.canAccessOpener = evalBooleanJson(json, "canAccessOpener");
	}

	public String getType() {
		return type;
	}

	private String evalJson(String json, String prop) {
		Object returnValue = getEvaledObj(json, prop);
		return (String) Context.jsToJava(returnValue, String.class);
	}

	/**
	 * Parses the message anew with Rhino for each property and walks params, targetInfo, then
	 * prop; a parse error or a non-object step raises a Rhino runtime error, and a missing
	 * property becomes Undefined. Example: {"params":{"targetInfo":{"type":"page"}}} with prop
	 * type yields page.
	 */
	private Object getEvaledObj(String json, String prop) {
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			Scriptable scope = cx.initStandardObjects();
			Object returnValue;
			try {
				returnValue = new JsonParser(cx, scope).parseValue(json);
			} catch (JsonParser.ParseException e) {
				throw Context.reportRuntimeError(e.getMessage());
			}
			for (String name : new String[] {"params", "targetInfo", prop}) {
				if (!(returnValue instanceof Scriptable)) {
					throw Context.reportRuntimeError("Cannot read property " + name);
				}
				returnValue = ScriptableObject.getProperty((Scriptable) returnValue, name);
				if (returnValue == Scriptable.NOT_FOUND) {
					returnValue = Undefined.instance;
				}
			}
			return returnValue;
		} finally {
			Context.exit();
		}
	}
	
	private boolean evalBooleanJson(String json, String prop) {
		Object returnValue = getEvaledObj(json, prop);
		Boolean val = (Boolean) Context.jsToJava(returnValue, Boolean.class);
		return val;	
	}
	
	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public boolean isCanAccessOpener() {
		return canAccessOpener;
	}

	public String getTargetId() {
		return targetId;
	}

}
