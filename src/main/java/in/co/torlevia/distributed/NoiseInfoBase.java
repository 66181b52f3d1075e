package in.co.torlevia.distributed;

/**
 * The noise of a load run: the script played over and over in the background, and its browser.
 */
public class NoiseInfoBase extends InfoBase {

	public String noisePath() {
		return get("noisePath");
	}

	public String noiseBrowserType() {
		return get("noiseBrowserType");
	}
}
