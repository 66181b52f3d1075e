package net.sf.torlevia.util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLUtils {

	/**
	 * The text of the first element named tagName inside ele. A missing element or an empty text
	 * gives the literal "" (callers compare the result with == "").
	 */
	public static String getTextValue(Element ele, String tagName) {
		NodeList nodes = ele.getElementsByTagName(tagName);
		if (nodes.getLength() == 0) {
			return "";
		}
		String text = nodes.item(0).getTextContent();
		if (text == null || text.isEmpty()) {
			return "";
		}
		return text;
	}

	public static String getTextFromXMLNode(String tagName, Element ele) {
		return getTextValue(ele, tagName);
	}
}
