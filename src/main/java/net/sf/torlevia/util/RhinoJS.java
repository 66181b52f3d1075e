/*
 * Wraps the Mozilla Rhino engine for three jobs: evaluating a script to a string, parsing JSON
 * text into Rhino native objects, and turning a JSON array of metadata records into MetadataObject
 * instances. Each call enters its own Rhino Context and exits it in finally, so no engine state
 * carries over between calls. Failures show up as a null return or an empty list rather than an
 * exception, except for wrongly shaped metadata, which fails a cast.
 */
package net.sf.torlevia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.playback.ApplicationType;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

public class RhinoJS {
	private static final Logger logger = Logger.getLogger(RhinoJS.class.getName());
	public String execute(String js) {
		String result = null;
		Context cx = Context.enter();
		// Level -1 runs Rhino in interpreted mode, so no classes are generated for each evaluated
		// script.
		cx.setOptimizationLevel(-1);
		Scriptable scope = cx.initStandardObjects();
		try {
			// Any evaluation error is swallowed and null is returned, so callers must treat null
			// as failure.
			Object evaled = cx.evaluateString(scope, js, "RhinoJS.execute", 1, null);
			result = evaled.toString();
		}
		catch (RhinoException e) {
		}
		catch (Exception e) {
		} finally {
			// Context.exit must pair with Context.enter on the same thread, which is why it sits
			// in finally.
			Context.exit();
			cx = null;
		}
		return result;
	}

    public List<MetadataObject> loadMetadata(String metadataStr, ApplicationType applicationType) {
        List<MetadataObject> allMetadata = new ArrayList<MetadataObject>();
        // The top-level JSON must be an array, or the cast throws ClassCastException; text that
        // fails to parse gives null here and an empty result.
        NativeArray parseValue = (NativeArray) parseJSON(metadataStr);
        if(parseValue == null){
            return allMetadata;
        }
        for (int i = 0; i < parseValue.size(); i++) {
            // Each element must be an object or null (null elements are skipped), and attributes
            // and since must be arrays of strings.
            NativeObject no = (NativeObject) parseValue.get(i);
            if(no != null) {
                NativeArray attributes = (NativeArray) no.get("attributes");
                ArrayList<String> attributeList = new ArrayList<String>();
                if (attributes != null) {
                    for (int j = 0; j < attributes.size(); j++) {
                        String attribute = (String) attributes.get(j);
                        attributeList.add(attribute);
                    }
                }
                NativeArray since = (NativeArray) no.get("since");
                ArrayList<String> sinceVersionList = new ArrayList<String>();
                // A record without a since array gets three "NA" entries; a since array that is
                // present is copied at whatever length it has.
                if(since == null){
                    for (int k = 0; k < 3; k++) {
                        sinceVersionList.add("NA");
                    }
                }
                else {
                    for (int k = 0; k < since.size(); k++) {
                        String version = (String) since.get(k);
                        sinceVersionList.add(version);
                    }
                }

                String name = getStringFromNO("name", no);
                String className = getStringFromNO("qn", no);
                String tag = getStringFromNO("tag", no);
                String[] attributeAr = attributeList.toArray(new String[attributeList.size()]);
                String[] sinceVersionAr = sinceVersionList.toArray(new String[sinceVersionList.size()]);

                String action = getStringFromNO("action", no);
                String value = getStringFromNO("value", no);
                String type = getStringFromNO("type", no);
                String itemCount = getStringFromNO("itemCount", no);
                String matchWith = getStringFromNO("matchWith", no);
                String selectedIndex = getStringFromNO("selectedIndex", no);
                String selectedValue = getStringFromNO("selectedValue", no);
                String selectAction = getStringFromNO("selectAction", no);
                String assertType = getStringFromNO("assertType", no);

                allMetadata.add(new MetadataObject(name, className, tag, attributeAr, action, value, type,
                        applicationType, itemCount, matchWith, selectedIndex, selectedValue, selectAction, sinceVersionAr, assertType));
            }
        }

        return allMetadata;
    }

    /**
     * Returns null both for an absent key and for a JSON null, otherwise the value's string form,
     * so numbers arrive as text.
     */
    private static String getStringFromNO(String key, NativeObject no) {
        if(no.containsKey(key)) {
            Object value = no.get(key);
            if (value == null) {
                return null;
            }
            return value.toString();
        }
        else {
            return null;
        }
    }

    public static Object parseJSON(String json) {
        Context cx = Context.enter();
        // Turning off primitive wrapping keeps strings and numbers as plain Java values, which
        // lets loadMetadata cast array items straight to String.
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        cx.setOptimizationLevel(0);
        ScriptableObject scope = cx.initStandardObjects();
        JsonParser jp = new JsonParser(cx, scope);
        try {
            return jp.parseValue(json);
        } catch (JsonParser.ParseException e) {
            System.out.println("Failed for: " + json);
            logger.warning(Utils.getStackTraceString(e));
        } finally {
            Context.exit();
        }
        return null;
    }

    public String concatJSONArrays(String a, String b) {
        // Both arguments are pasted in as script source, so they must be array literals: "[1]" and
        // "[2]" give "[1,2]", and any error gives null through execute.
        return execute("JSON.stringify(" + a + ".concat(" + b + "))");
    }
}
