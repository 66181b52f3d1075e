package net.sf.torlevia.report;

/**
 * The type of a step report message, stored in STEPREPORTS.MESSAGETYPE under its name.
 */
public enum ResultType {
	STEP_GROUP_START;

	public String getName() {
		return name();
	}
}
