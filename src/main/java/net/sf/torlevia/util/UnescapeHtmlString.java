package net.sf.torlevia.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the character references of a stored message back into characters: numeric ones
 * (&#233; &#xE9;) and the named ones the report code writes (&amp; &lt; &gt; &quot; &apos;
 * &nbsp;). An unknown or invalid reference is left as it is.
 */
public class UnescapeHtmlString {
	private static final Pattern REFERENCE = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
	private static final Map<String, String> NAMED = new HashMap<String, String>();
	static {
		NAMED.put("amp", "&");
		NAMED.put("lt", "<");
		NAMED.put("gt", ">");
		NAMED.put("quot", "\"");
		NAMED.put("apos", "'");
		NAMED.put("nbsp", "\u00a0");
	}

	public static String unescapeHtml3(String s) {
		if (s == null) {
			return null;
		}
		Matcher matcher = REFERENCE.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String reference = matcher.group(1);
			String replacement = matcher.group();
			if (reference.startsWith("#")) {
				try {
					boolean hex = reference.length() > 1 && (reference.charAt(1) == 'x' || reference.charAt(1) == 'X');
					int codePoint = hex ? Integer.parseInt(reference.substring(2), 16) : Integer.parseInt(reference.substring(1));
					if (Character.isValidCodePoint(codePoint)) {
						replacement = new String(Character.toChars(codePoint));
					}
				} catch (NumberFormatException e) {
					// too long a number: left as it is
				}
			} else if (NAMED.containsKey(reference)) {
				replacement = NAMED.get(reference);
			}
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
