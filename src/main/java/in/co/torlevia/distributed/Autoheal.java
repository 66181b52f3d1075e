package in.co.torlevia.distributed;

/**
 * Where the healed accessors of a scripts folder are kept: beside it, in a folder of its name
 * with "_autoheal".
 */
public class Autoheal {

	public static String getAutohealDirPath(String scriptsPath) {
		return scriptsPath + "_autoheal";
	}
}
