package in.co.torlevia.command;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;

/**
 * Runs on this machine, for TFCConnector. The runs come with the runs issue (issue 6); until
 * then each member says so.
 */
public class Master {

	private static UnsupportedOperationException notYet(String job) {
		return new UnsupportedOperationException("issue 6: " + job + " is not in the program yet");
	}

	public void runNonDistributed(HttpRequest request) {
		throw notYet("running a suite or script");
	}

	public HttpResponse startSingleSession(HttpRequest request) {
		throw notYet("the single session");
	}

	public void stopSingleSession(HttpRequest request) {
		throw notYet("the single session");
	}

	public void killSingleSession(HttpRequest request) {
		throw notYet("the single session");
	}

	public HttpResponse executeTestInSingleSession(HttpRequest request) {
		throw notYet("the single session");
	}

	public HttpResponse isSingleSessionRunning(HttpRequest request) {
		throw notYet("the single session");
	}
}
