package in.co.torlevia.distributed;

import java.io.IOException;

import net.sf.torlevia.util.Utils;

/**
 * Sends files to another instance (a node, or the instance a report is synced to).
 */
public class DSync {

	/**
	 * Unzips zipBytes into destFolder on the instance at hostPort (its Synchronizer_receive);
	 * destFolder is a folder of that instance's user data dir, absolute or relative to it. Throws
	 * when the instance cannot be reached or refuses.
	 */
	public void sync(String hostPort, String destFolder, byte[] zipBytes) throws Exception {
		String url = "http://" + hostPort + "/_s_/dyn/pro/Synchronizer_receive?destFolder=" + Utils.encode(destFolder);
		String answer = Utils.getString(Utils.readURLThrowException(url, "POST", zipBytes, "application/zip"));
		if (!"SUCCESS".equals(answer)) {
			throw new IOException("Sync to " + hostPort + " failed: " + answer);
		}
	}
}
