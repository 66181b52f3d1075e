/*
 * The constructor groups the step file rows by script report id and then by element name.
 * getProcessedInfo parses the summaries, finds each SCRIPTREPORTID element and appends one element
 * per group to its parent. Linked maps keep the row order, so file names are joined in the order
 * the rows came.
 */
package in.co.torlevia.report;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The files that the steps of scripts left behind (rows of SCRIPTREPORTID, SCREENSHOT, MESSAGETYPE):
 * getProcessedInfo adds them to each script summary as SCREENSHOTS, ARTIFACTS and OUTPUTS
 * (comma-separated file names).
 */
public class StepReportInfo {
	/**
	 * Script report id, then element name, then file names.
	 */
	private final Map<String, Map<String, List<String>>> filesByScript = new LinkedHashMap<String, Map<String, List<String>>>();

	public StepReportInfo(ArrayList<LinkedHashMap<String, String>> rows) {
		for (LinkedHashMap<String, String> row : rows) {
			String messageType = row.get("MESSAGETYPE");
			// A MESSAGETYPE other than ARTIFACT or OUTPUT, null included, counts as a screenshot.
			String element = "ARTIFACT".equals(messageType) ? "ARTIFACTS" : "OUTPUT".equals(messageType) ? "OUTPUTS" : "SCREENSHOTS";
			filesByScript.computeIfAbsent(row.get("SCRIPTREPORTID"), k -> new LinkedHashMap<String, List<String>>())
					.computeIfAbsent(element, k -> new ArrayList<String>()).add(row.get("SCREENSHOT"));
		}
	}

	/**
	 * scriptSummaries: summary elements, each with its SCRIPTREPORTID.
	 */
	public String getProcessedInfo(String scriptSummaries) throws Exception {
		if (filesByScript.isEmpty()) {
			return scriptSummaries;
		}
		// The summaries are sibling elements with no single root. Wrapping them in <root> makes
		// them parse as one document; the return strips it again.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<root>" + scriptSummaries + "</root>")));
		NodeList ids = document.getElementsByTagName("SCRIPTREPORTID");
		for (int i = 0; i < ids.getLength(); i++) {
			Map<String, List<String>> files = filesByScript.get(ids.item(i).getTextContent());
			if (files == null) {
				continue;
			}
			for (Map.Entry<String, List<String>> entry : files.entrySet()) {
				Element element = document.createElement(entry.getKey());
				element.setTextContent(String.join(",", entry.getValue()));
				// For example, a summary with SCRIPTREPORTID 7 and two screenshot rows a.png and
				// b.png gains <SCREENSHOTS>a.png,b.png</SCREENSHOTS> beside that id.
				ids.item(i).getParentNode().appendChild(element);
			}
		}
		StringWriter out = new StringWriter();
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Without the declaration the output starts with "<root>", which the substring below
		// relies on.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(document.getDocumentElement()), new StreamResult(out));
		String xml = out.toString();
		return xml.substring("<root>".length(), xml.length() - "</root>".length());
	}
}
