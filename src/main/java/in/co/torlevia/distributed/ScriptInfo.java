/*
 * Holds everything one script run needs: its paths, start URL, arguments, tags and suite, the node
 * that runs it, retry counters, dialog expectations and final status. Most values are set at
 * construction or through setters and read back unchanged. Script name, title, report id and the
 * path relative to the script directory are worked out on first request and then cached, so the
 * fields they read must be set first. The static helpers turn a suite's argument map into a
 * test-case string or into script variable assignments.
 */
package in.co.torlevia.distributed;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import net.sf.torlevia.Proxy;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ScriptFactory;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.RegExpMap;
import net.sf.torlevia.util.Utils;

public class ScriptInfo extends InfoBase{
	private final String scriptPath;
	private final String startURL;
	private final String launcherId;
	private boolean isWorker = false;
	private boolean isNoise = false;
	private String browserName;
	private String scriptReportId;
	private final String proxyId;
	/**
	 * Defaults point at the local node; setWorkerInfo overrides host, port, load and node report
	 * id together.
	 */
	private String nodeHost="localhost";
	/**
	 * The port is read from Configuration when the object is built, not when it is read.
	 */
	private String nodePort=""+Configuration.getPort();
	private String load="0";
	private final String scriptPathRel2Suite;
	private Map<String, String> scriptArgs;
	private String scriptTags;
	private String suiteId;
	private RegExpMap<String> expectedConfirms = new RegExpMap<String>();
    private RegExpMap<String> expectedPrompts = new RegExpMap<String>();
    private RegExpMap<String> expectedAlerts = new RegExpMap<String>();
    private RegExpMap<String> expectedPrints = new RegExpMap<String>();
	private boolean confirmPersist = false;
	private boolean alertPersist = false;
	private boolean printPersist = false;
	private boolean promptPersist = false;
	private String scriptDir = "";
	private String scriptPathRel2ScriptDir = "";
	private String autohealFilepath = "";
	private int abortedRetryPending;
	private int failureRetryPending;
	private int threadNo;
	private String nodeReportId;
	private Status status;
	private String scriptTitle;
	

	public void setStatus(Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

	public ScriptInfo(String scriptPathRel2Suite, String scriptPath, String startURL) {
		this(scriptPathRel2Suite, scriptPath, startURL, null, null, null, null, "");
	}

	/**
	 * All other constructors delegate here; they pass null for the missing ids, args and tags, and
	 * "" or the given value for the suite id.
	 */
	public ScriptInfo(String scriptPathRel2Suite, String scriptPath, String startURL, String launcherId,
				String proxyId, Map<String, String> scriptArgs, String scriptTags, String suiteId) {
		this.scriptPathRel2Suite = scriptPathRel2Suite;
		this.scriptPath = scriptPath;
		this.startURL = startURL;
		this.launcherId = launcherId;
		this.proxyId = proxyId;
		this.scriptArgs = scriptArgs;
		this.scriptTags = scriptTags;
		this.suiteId = suiteId;
	}

	public ScriptInfo(String scriptPathRel2Suite, String scriptPath, String startURL, String launcherId, String proxyId) {
		this(scriptPathRel2Suite, scriptPath, startURL, launcherId, proxyId, null, null, "");
	}

	public ScriptInfo(String scriptPathRel2Suite, String scriptPath, String startURL, Map<String, String> scriptArgs) {
		// Only this constructor fills proxyId, with the current Proxy id, so such instances count
		// as master in isMaster.
		this(scriptPathRel2Suite, scriptPath, startURL, null, Proxy.getId(), scriptArgs, null, "");
	}

	public ScriptInfo(String scriptPathRel2Suite, String scriptPath, String startURL, Map<String, String> scriptArgs, String suiteId) {
		this(scriptPathRel2Suite, scriptPath, startURL, null, null, scriptArgs, null, suiteId);
	}

	public Map<String, String> getScriptArgs(){
		return this.scriptArgs;
	}

	public String getScriptTags(){
		return this.scriptTags;
	}

	public String getScriptAbsolutePath() {
		return ScriptFactory.getScriptAbsolutePath(scriptPath);
	}

	public String getScriptPathRel2Suite() {
		return scriptPathRel2Suite;
	}

	/**
	 * Computed once and cached until the field is blank again, so a later setScriptDirPath has no
	 * effect after the first call unless the cached value is cleared through the setter.
	 */
	public String getScriptPathRel2ScriptDir() {
		if (Utils.isBlankOrNull(scriptPathRel2ScriptDir)) {
			String scriptPathFull = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getUserDataDir(), scriptPath));
			// Under the temp dir the relative part is cut off by string length, e.g. scriptDir
			// "/tmp/s" and full path "/tmp/s/a/b.sah" give "a/b.sah" (the +1 drops the separator).
			if (scriptDir.startsWith(Utils.makePathOSIndependent(Configuration.getTempDir())) && scriptPathFull.startsWith(scriptDir)) {
				scriptPathRel2ScriptDir = Utils.makePathOSIndependent(scriptPathFull.substring(scriptDir.length()+1));
			} else {
				// Outside the temp dir the path is made relative to userDataDir plus scriptDir
				// when the file exists; otherwise the raw scriptPath is made relative to
				// scriptDir.
				File scriptFile = new File(scriptPathFull);
				if (scriptFile.exists()) 
					scriptPathRel2ScriptDir =  Utils.getRelativePath(scriptPathFull, 
							Utils.concatPaths(Configuration.getUserDataDir(), 
									scriptDir));
				else 
					scriptPathRel2ScriptDir = Utils.getRelativePath(scriptPath, scriptDir);
			}
		}
		return scriptPathRel2ScriptDir;
	}
	
	public void setScriptPathRel2ScriptDir(String scriptPathRel2ScriptDir) {
		this.scriptPathRel2ScriptDir = scriptPathRel2ScriptDir;
	}
	
	public String getScriptPath() {
		return scriptPath;
	}

	public String getScriptName() {
		String scriptName = getScriptParamFromPath("name");				
		return scriptName; 
	}
	
	/**
	 * Cached after the first non-blank result; with a blank scriptPath nothing is set and null is
	 * returned.
	 */
	public String getScriptTitle() {
		if (Utils.isBlankOrNull(scriptTitle))
			setScriptTitle();
		return scriptTitle;
	}
	
	private void setScriptTitle() {
		if (Utils.isBlankOrNull(scriptPath)) 
			return;
		this.scriptTitle =  getScriptParamFromPath("title");
	}
	
	private String getScriptParamFromPath(String param) {
		String scriptName = "";
		boolean isScriptNameSetFromURL = false;
		if (Utils.isURL(scriptPath)) {
			URI uriObj = URI.create(scriptPath); // from string
			String query = uriObj.getQuery();
			String[] pairs;
			if(query == null || "".equals(query)){
				pairs = new String[0];
			} else {
				pairs = query.split("&");
			}
			for (String pair : pairs) {
				if (pair.contains("=")) {
					int idx = pair.indexOf("=");
					String key = pair.substring(0, idx);
					if(param.equals(key)){
						if (pair.length() == idx + 1) {
							break;
						}
						String value = pair.substring(idx + 1);
						scriptName = value;
						isScriptNameSetFromURL = true;
						break;
					}
				}
			}
		}
		if (!isScriptNameSetFromURL) {
			scriptName = new File(scriptPath).getName();	
		}				
		return scriptName; 
	}
	

	public String getStartURL() {
		return startURL;
	}

	public String getLauncherId() {
		return launcherId;
	}

	public boolean isWorker() {
		return isWorker;
	}

	public void setWorker(boolean isWorker) {
		this.isWorker = isWorker;
	}

	public boolean isNoise() {
		return isNoise;
	}

	public void setIsNoise(boolean isNoise) {
		this.isNoise = isNoise;
	}

	public void setBrowserName(String browserName) {
		this.browserName = browserName;
	}

	public String getBrowserName() {
		return browserName;
	}

	/**
	 * Built once from the script name and browserName, so setBrowserName must be called before the
	 * first call to take effect.
	 */
	public String getScriptReportId() {
		if (scriptReportId == null) {
			scriptReportId = Utils.createLogFileName(getScriptName(), browserName);
		}
		return scriptReportId;
	}

	/**
	 * Sheet-style scripts (.s.csv, .xls, .xlsx) run through one fixed script under the htdocs root
	 * instead of their own path.
	 */
	public String getModifiedScriptPath() {
		if (scriptPath.endsWith(".s.csv") || scriptPath.endsWith(".xls") || scriptPath.endsWith(".xlsx")) {
			return Utils.concatPaths(Configuration.getHtdocsRoot(),"spr/excelfw.sah"); //handling for s.csv & .xls files
		} else {
			return ScriptFactory.getScriptAbsolutePath(scriptPath);
		}
	}

	
	/**
	 * Instances built with a null proxyId never count as master, because equals(null) is false.
	 */
	public boolean isMaster(){
		return Proxy.getId().equals(this.proxyId);
	}
	
	/**
	 * Replaces the four node values at once; they stay at their defaults until this is called.
	 */
	public void setWorkerInfo(String host, String port, String load, String nodeReportId){
		this.nodeHost = host;
		this.nodePort = port;
		this.load =load;
		this.nodeReportId = nodeReportId;
	}
	
	public String nodeHost(){
		return nodeHost;
	}
	
	public String nodePort(){
		return nodePort;
	}
	
	public String load(){
		return load;
	}

	public String getScriptTestcasesFromArgs() {
		return getScriptTestcasesFromArgs(getScriptArgs());
	}

	/**
	 * This method gets the script testcases from scriptArgs column in a suite
	 */
	public static String getScriptTestcasesFromArgs(Map<String, String> scriptArgs) {
		try {
			String testCases = null;
			for(Map.Entry<String, String> entry:scriptArgs.entrySet()) {
				if(entry.getKey().replaceAll(" ","").toLowerCase().matches("testcase.*")) {
					testCases=entry.getValue();
				}
			}
			return testCases;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Each entry becomes a line "$key=value;" with spaces removed from the key and the value
	 * passed through Utils.quote, e.g. {"user name":"bob"} gives "$username=" plus the quoted bob.
	 * $isDataPassed is true as soon as one key is not a default suite column (case-insensitive). A
	 * null map gives "" with no $isDataPassed line.
	 */
	public static String scriptArgsToJS(Map<String, String> scriptArgs){
		if(scriptArgs==null) return "";
		StringBuilder sb = new StringBuilder();
		boolean isDataPassed = false;
		for(Map.Entry<String, String> entry:scriptArgs.entrySet()){
			String key = entry.getKey();
			String value = entry.getValue();
			String keyWithoutSpaces = key.replace(" ", "");
			String[] defaultColumns = { "#script", "url", "tags", "prerequisites", "timeout_minutes", "depends","testcases","modes" };
			if (Arrays.stream(defaultColumns).noneMatch(keyWithoutSpaces::equalsIgnoreCase)) {
				isDataPassed = true;
			}
			sb.append("$" + keyWithoutSpaces + "=" + Utils.quote(value) + ";\n");
		}
		sb.append("$isDataPassed=" + isDataPassed + "; ");
		return sb.toString();
	}
	public String getSuiteId() {
		// A null suite id is returned as "".
		return suiteId != null ? suiteId : "";
	}
	
	public void setSuiteId(String suiteId) {
		this.suiteId = suiteId;
	}

	public void setExpectedPrompts(String text,String value){
        this.expectedPrompts.put(text,value);
    }

    public void setExpectedAlerts(String text,String value){
        this.expectedAlerts.put(text,value);
    }

    public void setExpectedPrints(String text,String value){
        this.expectedPrints.put(text,value);
    }

    public void setExpectedConfirms(String text,String value){
        this.expectedConfirms.put(text,value);
    }
    
    public void setConfirmPersist(boolean isPersist){
        this.confirmPersist = isPersist;
    }

    public void setAlertPersist(boolean isPersist){
        this.alertPersist = isPersist;
    }

    public void setPrintPersist(boolean isPersist){
        this.printPersist = isPersist;
    }

    public void setPromptPersist(boolean isPersist){
        this.promptPersist = isPersist;
    }

    public RegExpMap<String> getExpectedPrompts() {
        return expectedPrompts;
    }

    public RegExpMap<String> getExpectedAlerts(){
        return expectedAlerts;
    }

    public RegExpMap<String> getExpectedPrints(){
        return expectedPrints;
    }

    public RegExpMap<String> getExpectedConfirms(){
        return expectedConfirms;
    }	

    public boolean getConfirmPersist(){
        return confirmPersist;
    }

    public boolean getAlertPersist(){
        return alertPersist;
    }

    public boolean getPrintPersist(){
        return printPersist;
    }

    public boolean getPromptPersist(){
        return promptPersist;
    }
    
    public void setScriptDirPath(String dir) {
    	this.scriptDir = dir;
    }
    
    public String getAutohealFilepath(){
    	return autohealFilepath;
    }
    
    public void setAutohealFilepath(String autohealFilepath){
    	this.autohealFilepath = autohealFilepath;
    }

	public String getScriptDirPath() {
    	return scriptDir;
    }

	public int getAbortedRetryPending() {
		return abortedRetryPending;
	}

	public void setAbortedRetryPending(int retryPending) {
		abortedRetryPending = retryPending;
	}
	
	public int getFailureRetryPending() {
		return failureRetryPending;
	}

	public void setFailureRetryPending(int failureRetryPending) {
		this.failureRetryPending = failureRetryPending;
	}

	public int getThreadNo() {
		return threadNo;
	}

	public void setThreadNo(int threadNo) {
		this.threadNo = threadNo;
	}

	public String getNodeReportId() {
		return nodeReportId;
	}
	
	/**
	 * Only SKIPPED and NOT_SUPPORTED count as not run; a status that was never set (null) counts
	 * as run.
	 */
	public boolean isRan() {
		if (status == Status.SKIPPED || status == Status.NOT_SUPPORTED)
			return false;
		return true;
	}
}
