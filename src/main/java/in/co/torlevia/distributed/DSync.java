package in.co.torlevia.distributed;

/**
 * Sends files to another instance (a node, or the instance a report is synced to).
 */
public class DSync {

	/**
	 * Unzips zipBytes into destFolder on the instance at hostPort.
	 */
	public void sync(String hostPort, String destFolder, byte[] zipBytes) throws Exception {
		throw new UnsupportedOperationException("issue 4: report sync to another instance");
	}
}
