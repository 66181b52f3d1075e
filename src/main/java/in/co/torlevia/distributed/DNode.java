package in.co.torlevia.distributed;

import in.co.torlevia.datastore.ReportDB;
import net.sf.torlevia.util.Utils;

/**
 * A node (an instance of this program) that runs scripts of a suite, and its row of NODEREPORTS.
 */
public class DNode {
	private final String host;
	private final int port;
	private final String nodeReportId;
	private volatile boolean synced;
	private volatile boolean active = true;
	private volatile boolean loadExhausted;
	private int scriptCount;

	public DNode(String host, int port, boolean synced) {
		this.host = host;
		this.port = port;
		this.synced = synced;
		this.nodeReportId = Utils.generateId();
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getNodeReportid() {
		return nodeReportId;
	}

	public boolean getSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean getLoadExhausted() {
		return loadExhausted;
	}

	public void setLoadExhausted(boolean loadExhausted) {
		this.loadExhausted = loadExhausted;
	}

	public synchronized void incrementScriptCount() {
		scriptCount++;
	}

	/**
	 * Answers whether the node's server is up (its NodeHealthChecker).
	 */
	public boolean isAlive() {
		return "true".equals(Utils.readURLAsString("http://" + host + ":" + port + "/_s_/dyn/in.co.torlevia.command.NodeHealthChecker_checkHealth"));
	}

	/**
	 * At the start of a run: the node takes part from now on, with its row in the run's node
	 * analysis. The node itself reads its CPU and decides on its threads (Worker).
	 */
	public void init(String suiteReportId, boolean monitor, boolean autoThread) {
		active = true;
		loadExhausted = false;
		persist(suiteReportId);
	}

	/**
	 * At the end of a run.
	 */
	public void dinit(boolean monitor) {
		active = false;
	}

	/**
	 * Writes the node's row of NODEREPORTS with the count of scripts it was given.
	 */
	public synchronized void persist(String suiteReportId) {
		ReportDB.getInstance().executeSQL("MERGE INTO NODEREPORTS (NODEREPORTID, SUITEREPORTID, HOSTNAME, PORT, SCRIPTCOUNT) KEY (NODEREPORTID) VALUES (?, ?, ?, ?, ?)",
				nodeReportId, suiteReportId, host, "" + port, scriptCount);
	}

	/**
	 * The node in the suite result XML; its elements are the columns of NODEREPORTS.
	 */
	public String toXML() {
		return "<node>" + Utils.createSimpleXMLTag("hostName", host) + Utils.createSimpleXMLTag("port", "" + port)
				+ Utils.createSimpleXMLTag("scriptCount", "" + scriptCount) + Utils.createSimpleXMLTag("nodeReportId", nodeReportId) + "</node>";
	}
}
