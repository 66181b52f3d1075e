package in.co.torlevia.distributed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.test.SuiteLoader;

/**
 * The launchers of a run's scripts (SuiteLoader): suites within the suite are taken in with their
 * scripts, so the run has no sub-suites of its own.
 */
public class DSuiteLoader {
	private final SuiteInfo suiteInfo;
	private final List<DTestLauncher> launchers = new ArrayList<DTestLauncher>();
	private final Map<String, Map<String, String>> jsToArgsMap = new HashMap<String, Map<String, String>>();

	public DSuiteLoader(SuiteInfo suiteInfo, DSuiteRunner runner) {
		this.suiteInfo = suiteInfo;
		for (SuiteLoader.Entry entry : new SuiteLoader(Configuration.getAbsoluteUserPath(suiteInfo.suitePath()), suiteInfo.baseURL()).getEntries()) {
			DTestLauncher launcher = new DTestLauncher(entry.scriptPathRel2Suite, entry.scriptPath, entry.startURL, suiteInfo, runner);
			launcher.setData(entry.id, entry.scriptArgs, entry.tags);
			launchers.add(launcher);
			if (entry.scriptArgs != null) {
				jsToArgsMap.put(ScriptInfo.scriptArgsToJS(entry.scriptArgs), entry.scriptArgs);
			}
		}
		suiteInfo.put("count", "" + launchers.size());
	}

	public List<SuiteInfo> getSuiteInfoList() {
		return suiteInfo.getChildSuites();
	}

	public List<DTestLauncher> getDTestLaunchers() {
		return launchers;
	}

	/**
	 * The data of each script, by its text in SCRIPTREPORTS.SCRIPTARGS.
	 */
	public Map<String, Map<String, String>> getJsToArgsMap() {
		return jsToArgsMap;
	}
}
