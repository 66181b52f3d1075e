package in.co.torlevia.command;

import in.co.torlevia.metadata.Metadata;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;

/**
 * The editor's commands of TFCConnector: its flowchart preferences (kept in the user's settings)
 * and metadata. The runs come with the runs issue (issue 6); until then each run member says so.
 */
public class EditorUI {
	private static final String VIEW_TYPE = "flowchart.view_type";
	private static final String FILTER_TYPE = "flowchart.filter_type";

	private static UnsupportedOperationException notYet(String job) {
		return new UnsupportedOperationException("issue 6: " + job + " is not in the program yet");
	}

	public void runNonDistributed(HttpRequest request) {
		throw notYet("running a suite");
	}

	public void runDistributed(HttpRequest request) {
		throw notYet("the distributed run");
	}

	public void schedulePlayback(HttpRequest request) throws InterruptedException {
		throw notYet("scheduling a run");
	}

	public void syncNodes(HttpRequest request) {
		throw notYet("syncing nodes");
	}

	public HttpResponse getStatus(HttpRequest request) {
		throw notYet("the run status");
	}

	public void refreshMetadata(HttpRequest request) {
		Metadata.parseAll(true);
	}

	/**
	 * Keeps the parameter viewType.
	 */
	public void saveFlowchartViewType(HttpRequest request) {
		save(VIEW_TYPE, request.getParameter("viewType"));
	}

	public HttpResponse getFlowchartViewType(HttpRequest request) {
		return new SimpleHttpResponse(Configuration.getSetting(VIEW_TYPE));
	}

	/**
	 * Keeps the parameter filterType.
	 */
	public void saveFlowchartFilterType(HttpRequest request) {
		save(FILTER_TYPE, request.getParameter("filterType"));
	}

	public HttpResponse getFlowchartFilterType(HttpRequest request) {
		return new SimpleHttpResponse(Configuration.getSetting(FILTER_TYPE));
	}

	private static void save(String key, String value) {
		if (value != null && !value.trim().isEmpty()) {
			Configuration.setUserSetting(key, value.trim());
		}
	}
}
