package net.sf.torlevia.playback;

import java.io.File;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * Where the scripts are: a URL stays as it is, a relative path is taken from the user's scripts
 * folder.
 */
public class ScriptFactory {

	public static String getScriptAbsolutePath(String scriptPath) {
		if (Utils.isURL(scriptPath) || new File(scriptPath).isAbsolute()) {
			return Utils.makePathOSIndependent(scriptPath);
		}
		return Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getAbsoluteUserPath("scripts"), scriptPath));
	}
}
