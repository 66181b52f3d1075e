package net.sf.torlevia.playback;

/**
 * The kind of application a recorded element belongs to.
 */
public enum ApplicationType {
	WEB, ANDROID, IOS, WINDOWS, JAVA, SAP
}
