package in.co.torlevia.distributed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

/**
 * Sends files to another instance (a node, or the instance a report is synced to).
 */
public class DSync {
	private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.DSync");
	private static final String CONFIG_DEST_FOLDER = "temp/config";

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

	/**
	 * The whole scripts folder orig (less the paths matching ignorePattern) to copiedScriptsPath
	 * of each node.
	 */
	public List<String> syncNodes(String nodes, String copiedScriptsPath, String orig, String ignorePattern, String fcKey) {
		return syncNodes(nodes, copiedScriptsPath, orig, ignorePattern, null, null, false, fcKey);
	}

	/**
	 * Only the run's files of orig (zipPaths, as ScriptHelper.getPathsForZip lists them).
	 */
	public List<String> syncNodes(String nodes, String copiedScriptsPath, String orig, String ignorePattern, ArrayList<String> zipPaths, String fcKey) {
		return syncNodes(nodes, copiedScriptsPath, orig, ignorePattern, zipPaths, null, false, fcKey);
	}

	public List<String> syncNodes(String nodes, String copiedScriptsPath, String orig, String ignorePattern, String configPath,
			boolean wholeFolder, boolean isAutohealEnabled, String fcKey) {
		return syncNodes(nodes, copiedScriptsPath, orig, ignorePattern, null, configPath, isAutohealEnabled, fcKey);
	}

	/**
	 * Zips the files of the run (zipPaths under orig, or all of orig when null) and unzips them into
	 * copiedScriptsPath on each node of nodes ("host:port" joined by , or |); configPath, when not
	 * null, goes to the node's temp/config, and with autoheal the autoheal folder of orig goes along.
	 * Answers the nodes that took everything, as they are written in nodes.
	 */
	public List<String> syncNodes(String nodes, String copiedScriptsPath, String orig, String ignorePattern, ArrayList<String> zipPaths,
			String configPath, boolean isAutohealEnabled, String fcKey) {
		List<String> synced = new ArrayList<String>();
		try {
			byte[] scripts = zip(orig, ignorePattern, zipPaths);
			byte[] config = configPath == null ? null : zip(configPath, ignorePattern, null);
			String autohealDir = Autoheal.getAutohealDirPath(orig);
			byte[] autoheal = isAutohealEnabled && new File(autohealDir).isDirectory() ? zip(autohealDir, ignorePattern, null) : null;
			for (String node : nodes.split("[|,]")) {
				String[] hostPort = DSuiteRunner.getHostAndPort(node);
				String hostAndPort = hostPort[0] + ":" + hostPort[1];
				try {
					sync(hostAndPort, copiedScriptsPath, scripts);
					if (config != null) {
						sync(hostAndPort, CONFIG_DEST_FOLDER, config);
					}
					if (autoheal != null) {
						sync(hostAndPort, Autoheal.getAutohealDirPath(copiedScriptsPath), autoheal);
					}
					synced.add(node);
				} catch (Exception e) {
					logger.warning("Could not sync node " + node + "\n" + Utils.getStackTraceString(e));
				}
			}
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return synced;
	}

	private static byte[] zip(String dir, String ignorePattern, List<String> paths) throws IOException {
		String zipFile = Utils.concatPaths(Configuration.getTempDir(), Utils.generateId() + "_nodes.zip");
		try {
			ZipUtils.doNotRestrictZipForZipFiePath(dir, ignorePattern, zipFile, paths);
			return Utils.readFile(zipFile);
		} finally {
			Utils.deleteFile(zipFile);
		}
	}
}
