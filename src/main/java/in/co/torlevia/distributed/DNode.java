package in.co.torlevia.distributed;

import net.sf.torlevia.util.Utils;

/**
 * A node (an instance of this program) that runs scripts of a suite.
 */
public class DNode {
	private final String host;
	private final String port;
	private final String nodeReportId;

	public DNode(String host, String port) {
		this.host = host;
		this.port = port;
		this.nodeReportId = Utils.generateId();
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getNodeReportid() {
		return nodeReportId;
	}

	/**
	 * The node in the suite result XML; its elements are the columns of NODEREPORTS.
	 */
	public String toXML() {
		return "<node>" + Utils.createSimpleXMLTag("hostName", host) + Utils.createSimpleXMLTag("port", port)
				+ Utils.createSimpleXMLTag("nodeReportId", nodeReportId) + "</node>";
	}
}
