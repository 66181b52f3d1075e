package in.co.torlevia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runs one XSL file (XSLT 1.0, the JDK's processor) over an XML string. The XSL is read from its
 * file, so an xsl:import or xsl:include with a relative href is found beside it.
 */
public class XSLTransformer {
	private final String xslPath;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public XSLTransformer(String xslPath) {
		this.xslPath = xslPath;
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public void clearParameters() {
		parameters.clear();
	}

	/**
	 * Gives the output in the encoding the XSL's xsl:output names (UTF-8 when it names none). A
	 * missing or broken XSL, or XML that does not parse, throws IllegalStateException.
	 */
	public byte[] transform(String xml) {
		try {
			TransformerFactory factory = TransformerFactory.newDefaultInstance();
			Transformer transformer = factory.newTransformer(new StreamSource(new File(xslPath)));
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				transformer.setParameter(parameter.getKey(), parameter.getValue());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
			return out.toByteArray();
		} catch (TransformerException e) {
			throw new IllegalStateException("Could not transform with " + xslPath + ": " + e.getMessageAndLocation(), e);
		}
	}
}
