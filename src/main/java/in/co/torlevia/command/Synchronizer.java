package in.co.torlevia.command;

import java.io.File;
import java.io.IOException;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

/**
 * The receiving end of DSync: files that another instance sends into a folder of this instance's
 * user data dir (screenshots, artifacts, code coverage, a node's copied scripts), and their removal.
 * Paths are absolute or relative to the user data dir.
 */
public class Synchronizer {

	/**
	 * The body is a zip; its entries are extracted under destFolder. Answers SUCCESS.
	 */
	public HttpResponse receive(HttpRequest request) throws IOException {
		String destFolder = request.getParameter("destFolder");
		File dest = new File(Configuration.getAbsoluteUserPath(destFolder));
		String zipPath = Utils.concatPaths(Configuration.getTempDir(), Utils.generateId() + "_sync.zip");
		Utils.writeFile(request.data(), zipPath, true);
		try {
			new ZipUtils().unzip(zipPath, dest.getPath());
		} finally {
			Utils.deleteFile(zipPath);
		}
		return new SimpleHttpResponse("SUCCESS");
	}

	/**
	 * Deletes the file or folder filePath. Answers SUCCESS.
	 */
	public HttpResponse delete(HttpRequest request) {
		String filePath = request.getParameter("filePath");
		File file = new File(Configuration.getAbsoluteUserPath(filePath));
		Utils.deleteDir(file.getPath());
		return new SimpleHttpResponse("SUCCESS");
	}
}
