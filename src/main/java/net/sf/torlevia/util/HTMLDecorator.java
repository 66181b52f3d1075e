package net.sf.torlevia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the markup of the API spec text into HTML: [code]...[/code] blocks and
 * [doc=page.html]label[/doc] links.
 */
public class HTMLDecorator {
	private static final Pattern CODE = Pattern.compile("\\[code\\](.*?)\\[/code\\]", Pattern.DOTALL);
	private static final Pattern DOC = Pattern.compile("\\[doc=([^\\]]*)\\](.*?)\\[/doc\\]", Pattern.DOTALL);

	/**
	 * The JavaScript type of a spec type: "int", "long", "float", "double" give "number", "bool"
	 * gives "boolean", "str" gives "string"; any other stands lower-cased.
	 */
	public static String getJsType(String type) {
		String t = type.trim().toLowerCase();
		if (t.matches("int|long|float|double")) {
			return "number";
		}
		return "bool".equals(t) ? "boolean" : "str".equals(t) ? "string" : t;
	}

	/**
	 * The JavaScript type of the elements of an array type; "" when the spec names none.
	 */
	public static String getJsSubType(String subType) {
		return Utils.isBlankOrNull(subType) ? "" : getJsType(subType);
	}

	public static String newlineToBR(String s) {
		return s.replace("\r", "").replace("\n", "<br/>");
	}

	/**
	 * The text with its doc links made (docifyFile) and each [code] block set in a
	 * &lt;pre class="code"&gt;, its text escaped; docsDir as in docifyFile.
	 */
	public String modifySquareTags(String s, String docsDir) {
		return CODE.matcher(docifyFile(s, docsDir)).replaceAll(r -> Matcher.quoteReplacement("<pre class=\"code\">" + Utils.escapeForXML(r.group(1).trim()) + "</pre>"));
	}

	/**
	 * Each [doc=page.html]label[/doc] becomes a link to the page, inside docsDir when that is not
	 * null.
	 */
	public String docifyFile(String s, String docsDir) {
		String dir = docsDir == null ? "" : docsDir + "/";
		return DOC.matcher(s).replaceAll(r -> Matcher.quoteReplacement("<a href='" + dir + r.group(1) + "'>" + r.group(2) + "</a>"));
	}
}
