package in.co.torlevia.distributed;

/**
 * The load steps of a load run: noise threads from min to max by incrementBy, each level held for
 * at least interval seconds.
 */
public class NoiseInfo extends NoiseInfoBase {

	public String min() {
		return get("min", "1");
	}

	public String max() {
		return get("max", "1");
	}

	public String incrementBy() {
		return get("incrementBy", "1");
	}

	public String interval() {
		return get("interval", "0");
	}
}
