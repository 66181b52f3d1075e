package net.sf.torlevia.session;

/**
 * The status of a step, script, suite or launcher. The retry statuses are not final: the script is
 * run again.
 */
public enum Status {
	INITIAL(false), NOT_STARTED(false), RUNNING(false), RETRY(false), FAILURE_RETRY(false), ABORTED_RETRY(false),
	INTERNAL_RETRY(false), INTERNAL_ABORTED_RETRY(false),
	SUCCESS(true), FAILURE(true), ERROR(true), SKIPPED(true), ABORTED(true), ABORTED_TIMEOUT(true),
	USER_ABORTED(true), INTERNAL_ABORTED(true), LOAD_EXHAUSTED(true), NOT_SUPPORTED(true);

	private final boolean done;

	Status(boolean done) {
		this.done = done;
	}

	public boolean isDone() {
		return done;
	}
}
