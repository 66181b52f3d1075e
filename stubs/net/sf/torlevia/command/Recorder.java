package net.sf.torlevia.command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

/**
 * Stand-in for the engine's recorder (it records the steps done in a browser; not part of this
 * program): only the members the program calls. A recording (parameter sessionId) is the file
 * <user data dir>/temp/recorder/<sessionId>.txt, into which the engine writes each recorded step
 * as a line.
 */
public class Recorder {

	private static File getFile(HttpRequest request) {
		String id = request.getParameter("sessionId");
		return new File(Utils.concatPaths(Configuration.getTempDir(), "recorder"), (id == null ? "default" : id.replaceAll("\\W", "_")) + ".txt");
	}

	/**
	 * Starts an empty recording; answers its file.
	 */
	public HttpResponse start(HttpRequest request) {
		File file = getFile(request);
		Utils.writeFile("", file.getPath(), true);
		return new SimpleHttpResponse(file.getAbsolutePath());
	}

	public void stop(HttpRequest request) {
	}

	/**
	 * The steps recorded as a JSON array; the recording is deleted.
	 */
	public HttpResponse getAllStepsAndDeleteFile(HttpRequest request) {
		File file = getFile(request);
		List<String> steps = new ArrayList<String>();
		if (file.exists()) {
			for (String line : Utils.readFileAsString(file).split("\\R")) {
				if (!line.isEmpty()) {
					steps.add(line);
				}
			}
			file.delete();
		}
		return new SimpleHttpResponse(Utils.toJSON(steps));
	}
}
