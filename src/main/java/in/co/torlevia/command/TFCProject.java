/*
 * Serves HTTP requests for flowchart projects kept in a flowcharts folder inside a selected
 * scripts directory. It creates, renames and deletes projects; saves, renames and deletes their
 * artifact files; and reports artifacts, usages, dataset environments and merge-conflict counts. A
 * single lazily built instance remembers the selected scripts directory, writing it to a
 * configuration file and reading it back when the instance is first created. Most handlers resolve
 * a project folder by name, change files on disk, then update the per-project FlowchartsMetadata
 * store and TFCProjectUsageUtils records to match. Handlers that read a request body drop
 * everything up to its first newline and decode the rest.
 */
package in.co.torlevia.command;

import in.co.torlevia.metadata.FlowchartsMetadata;
import in.co.torlevia.metadata.FlowchartsVisitor;
import in.co.torlevia.metadata.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.FlowchartsGitUtils;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Builds on TFCProjectUtils, which supplies the selectedScriptsDir field, projectNamesMap, the
 * static flowChartsDir folder name and the metadata, path and conflict helpers used throughout;
 * this class adds the request-facing layer on top.
 */
public class TFCProject 
extends TFCProjectUtils {
	
	private static final Logger logger = Logger.getLogger(TFCProject.class.getName());
	/**
	 * Resolved once per instance from the first configured script root, so a change to the script
	 * roots after construction is not reflected here.
	 */
	private final String TFC_PROJECTS_BASE_DIR = Configuration.getScriptRoots(true)[0] + "/" + flowChartsDir;
	
	/**
	 * Holds the one shared instance; it is created lazily by getInstance, and the protected
	 * constructor keeps outside code on that path.
	 */
	private static TFCProject instance = null;
    /**
     * Lock object used only to serialise the first creation of the instance.
     */
    private static Object mutex = new Object();
	
    protected TFCProject() {   	
        
    }
    
    /**
     * Uses double-checked locking: the unsynchronised read handles the common case, and the second
     * read inside the lock makes sure two threads racing past the first check build only one
     * instance. Construction, restoring the saved directory and initialize() all run inside the
     * lock.
     */
    public static TFCProject getInstance() {
        TFCProject result = instance;
        if (result == null) {
            synchronized (mutex) {
                result = instance;
                if (result == null) {
                	instance = result = new TFCProject();
                	// Restores the persisted directory through the setter, which also writes it
                	// back and makes sure the flowcharts folder exists with watches attached. This
                	// happens before initialize() is called, so the selected directory is already
                	// in place when initialization runs.
                	instance.setSelectedScriptsDir(instance.loadSelectedScriptsDir());
                	instance.initialize();
                }
            }
        }
        return result;
    }
	
	/**
	 * Persists the selected directory as the sole content of a configuration file, overwriting any
	 * earlier value, in UTF-8 with no trailing newline.
	 */
	public void saveSelectedScriptsDir(String scriptDirPath) throws IOException {
		String scriptsDirFile = Configuration.getFlowchartsScriptsDirFilePath();
		File file = new File(scriptsDirFile);
		if(!file.exists()) {
			file.createNewFile();
		}
		// Stores the path relative to the user data directory when possible, so the setting
		// survives moving that directory; loadSelectedScriptsDir resolves it back with
		// getAbsoluteUserPath.
		String scriptDirPathRelative = Utils.getRelativePath(scriptDirPath, 
				Configuration.getUserDataDir());
		// A relative form that starts with ".." means the directory lies outside the user data
		// directory, so the path as given is stored instead.
		if (scriptDirPathRelative.startsWith("..")) {
			scriptDirPathRelative = scriptDirPath;
		}
		try (FileOutputStream fos = new FileOutputStream(file, false)) {
			fos.write(scriptDirPathRelative.getBytes(StandardCharsets.UTF_8));
		}
	}
	
	/**
	 * Returns the first configured script root when nothing has been saved yet. Otherwise it reads
	 * the saved text, resolves it against the user data directory and normalises its separators.
	 */
	public String loadSelectedScriptsDir() {
		String scriptsDirFile = Configuration.getFlowchartsScriptsDirFilePath();
		File file = new File(scriptsDirFile);
		if(!file.exists()) {
			return Configuration.getScriptRoots(true)[0];
		}
		String scriptsDirRelativePath = Utils.getString(Utils.readFile(file));
		return Utils.makePathOSIndependent(Configuration.getAbsoluteUserPath(scriptsDirRelativePath));
	}
	
	@Override
	public String getSelectedScriptsDir() {
    	// Re-reads the configured roots on every call, so a selection that stops being a root is
    	// noticed on the next call.
    	String[] scriptDirs = Configuration.getScriptRoots(true);
    	// With no selection yet, the first root is taken and then checked below like any other
    	// value.
    	if(selectedScriptsDir == null) {
    		selectedScriptsDir = scriptDirs[0];
    	}
    	// Roots are compared with a trailing slash appended to the selection, so "/a" matches a
    	// root listed as "/a/". A path that is not exactly one of the roots counts as missing.
    	boolean dirExists = Arrays.asList(scriptDirs).contains(selectedScriptsDir.endsWith("/") ? 
			selectedScriptsDir : selectedScriptsDir+"/");
    	if(!dirExists) {
    		// Falls back to the first root that already has a flowcharts folder. For example, with
    		// roots "/a/" and "/b/" where only /b/ holds that folder, "/b/" is chosen; if none has
    		// one, the first root is used.
    		Optional<String> fcDir = Arrays.stream(scriptDirs).filter(dir -> {
    			String tfcProjectsDir = dir.endsWith("/") ? dir + TFCProject.flowChartsDir :
    				dir + "/" + TFCProject.flowChartsDir;
    			File tfcProjects = new File(tfcProjectsDir);
    			return tfcProjects.exists();
    		}).findFirst();
    		if(fcDir.isPresent()) {
    			// Goes through the setter so the fallback is also persisted and its folder is
    			// watched.
    			setSelectedScriptsDir(fcDir.get());
    		} else {
    			setSelectedScriptsDir(scriptDirs[0]);
    		}
    	}
    	return selectedScriptsDir;
    }

    @Override
    public void setSelectedScriptsDir(String selectedScriptsDir) {
    	// The field is assigned first, so the in-memory selection changes even if persisting or
    	// the folder check fails.
    	this.selectedScriptsDir = selectedScriptsDir;
    	try {
    		// If saving throws, the exception skips checkFlowchartsDir as well, so no folder is
    		// created and no watches are attached for this selection.
    		saveSelectedScriptsDir(selectedScriptsDir);
    		// Passes true so watches are attached for the newly selected directory even when its
    		// flowcharts folder already exists.
    		checkFlowchartsDir(selectedScriptsDir, true);
    	} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Open the scripts directory containing project folders in the explorer.
     */
    public void openSelectedScriptsDir() {
    	String flowchartDataPath = Utils.concatPaths(selectedScriptsDir, 
    			flowChartsDir);
    	if(Utils.isWindows()) {
    		// On Windows the forward slashes in the scripts directory are turned into backslashes
    		// before the path goes to the system explorer; the replacement text stands for one
    		// literal backslash.
    		flowchartDataPath = Utils.concatPaths(selectedScriptsDir.replaceAll("/", "\\\\"), 
    				flowChartsDir);
    	}
    	// Passing false means watches are attached only if the folder had to be created here. The
    	// explorer is not opened when the folder can neither be found nor created.
    	if(!checkFlowchartsDir(selectedScriptsDir, false)) {
    		return;
    	}
    	Utils.openDirInSystemExplorer(flowchartDataPath);
    }
    
    /**
     * Check if the given scripts directory structure has appropriate 'flowchartsdata' directory.
     * Create it if not exists.
     * 
     * @param selectedScriptsDir
     * @param attachDirWatch
     * @return true if the 'flowchartdata' directory exists or created successfully, false otherwise.
     */
    private boolean checkFlowchartsDir(String selectedScriptsDir, boolean attachDirWatch) {
    	// Adds a separator only when the directory does not already end in "/", so "/s/" and "/s"
    	// both give the same folder path.
    	String tfcProjectsDir = selectedScriptsDir.endsWith("/") ? 
    			selectedScriptsDir + TFCProject.flowChartsDir :
    				selectedScriptsDir + "/" + TFCProject.flowChartsDir;
    	File tfcProjects = new File(tfcProjectsDir);
		if(!tfcProjects.exists()) {
			// mkdir creates only the last level, so this fails and returns false when the scripts
			// directory itself is missing.
			if(!tfcProjects.mkdir()) {
				return false;
			}
			// A freshly created folder is always watched, whatever the caller asked for, so files
			// added to it later are picked up.
			attachDirWatch = true;
		}
		if(attachDirWatch) {
			try {
				// The watch root is the scripts directory joined onto the user data directory,
				// which resolves a relative selection against it. A watch failure is only printed,
				// and the method still reports success.
				FlowchartsVisitor.initializeWatches(Utils.getAbsolutePath(Utils.concatPaths(
						Configuration.getUserDataDir(), selectedScriptsDir)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
    }
    
    /**
     * Check if the project can be created in the current scripts parent directory based on the given
     * project name.
     * 
     * @param request - HttpRequest for project name.
     * @return Response JSON stating whether the project can be created or not.
     */
    public HttpResponse canCreateProject(HttpRequest request) {
    	// Answers with the text "true" when the name is acceptable and free, or with a readable
    	// reason otherwise; the client is expected to compare against "true".
    	String projectName = request.getParameter("pName");
    	projectName = sanitizeFileName(projectName);
		if(projectName == null) {
			return new SimpleHttpResponse("Project name is not provided.");
		}
		// Collects every control character from 0x01 to 0x1f, which includes tab, line feed and
		// carriage return; any of them rejects the name.
		List<Character> invalidCharacters = new ArrayList<Character>();
		for (int ascii = 0x01; ascii <= 0x1f; ascii++) {
		    invalidCharacters.add((char) ascii);
		}
		for(char c : invalidCharacters) {
			if(projectName.indexOf(c) != -1) {
				return new SimpleHttpResponse(" Project name can't contain tabs or newlines");
			}
		}
		
		// Trailing spaces are trimmed before the check, so both "demo." and "demo. " are refused.
		if(projectName.trim().endsWith(".")) {
			return new SimpleHttpResponse("Project name can't end with a dot (.) character");
		}
		
		// Reads the field directly rather than calling getSelectedScriptsDir, so no fallback or
		// validation of the selection happens here.
		String scriptsDir = this.selectedScriptsDir;
		String tfcDir = TFCProject.flowChartsDir;
		String projectDir = (scriptsDir.endsWith("/") ? scriptsDir + tfcDir : scriptsDir + "/" + tfcDir)
				+ "/" + projectName;
		File f = new File(projectDir);
		if(f.exists()) {
			// An existing folder counts as a project only if it holds flowcharts_project.json; any
			// other file or folder of that name gets a different message with its absolute path.
			if(new File(f.getAbsolutePath() + "/flowcharts_project.json").exists()) {
				return new SimpleHttpResponse("another project with same name already exists.");
			} else {
				return new SimpleHttpResponse("another file or folder with the same name already exists: "+f.getAbsolutePath());
			}
		}
		return new SimpleHttpResponse("true");
    }
    
    /*
     * Check if an artifact can be created based on the given information
     */
    public HttpResponse canCreateArtifact(HttpRequest request) {
    	// Answers "true" when no artifact of the given type and name is recorded in the project's
    	// metadata, and "false" when one is.
    	String projectName = request.getParameter("pName");
    	String artifactType = request.getParameter("type");
    	String artifactName = request.getParameter("name");
    	if(projectName == null || artifactType == null || artifactName == null) {
    		return new SimpleHttpResponse("some required details are missing");
    	}
    	
    	// Projects are found by name in the inherited projectNamesMap, so a project created on
    	// disk but not yet loaded into that map is reported as not found.
    	File projectDir = projectNamesMap.get(projectName);
    	if(projectDir == null || !projectDir.exists() || !projectDir.isDirectory()) {
    		return new SimpleHttpResponse("Parent project directory not found for creating the artifact.");
    	}
    	
    	// Maps the artifact type to its folder name: "entity" in any case becomes "entities", and
    	// other types gain an "s", so "screen" gives "screens". getArtifactType then turns the
    	// folder name into the type key the metadata store uses.
    	String artifactDir = "";
    	if(artifactType.equalsIgnoreCase("entity")) {
    		artifactDir = "entities";
    	} else {
    		artifactDir=artifactType+"s";
    	}
    	
    	FlowchartsMetadata metadata = null;
		try {
			metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
			// createFileMetadata is run on the store before it is queried; a failure to open the
			// store is logged and rethrown unchecked rather than turned into a response.
			createFileMetadata(projectDir.getAbsolutePath(), metadata);
		} catch (IOException e) {
			logger.severe("Error while connecting to metadata DB: " + e.getMessage());
			throw new RuntimeException(e);
		}
		
    	String response = String.valueOf(!metadata.checkIfArtifactExists(getArtifactType(artifactDir),
    			artifactName));
    	return new SimpleHttpResponse(response);
    }
    
    /*
     * Create Project from the given request information.
     */
    public HttpResponse createProject(HttpRequest request) {
		// The project name is cut at its first newline, which also fixes the folder name.
		String projectName = Utils.substrUpto(request.getParameter("pName"), "\n");
		byte[] contentBytes = request.data();
		String content = new String(contentBytes, StandardCharsets.UTF_8);
		// The body's first line is skipped and the rest is URL-decoded as UTF-8, so "a%20b"
		// becomes "a b". A body without a newline leaves the project JSON empty.
		if(!content.isEmpty() && content.contains("\n")) {
			content = content.substring(content.indexOf('\n')+1);
			try {
				content = java.net.URLDecoder.decode(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return new SimpleHttpResponse("Failure: Could not decode request project content");
			}
		} else {
			content = "";
		}
		HttpResponse response = null;
    	if(projectName==null) {
    		response = new SimpleHttpResponse("failed");
    	} else {
    		String scriptsDir = this.selectedScriptsDir;
    		String tfcDirName = TFCProject.flowChartsDir;
    		String tfcProjectsDir = scriptsDir.endsWith("/") ? 
    				scriptsDir + tfcDirName : scriptsDir+"/"+tfcDirName;
			// Makes sure the parent flowcharts folder exists first, because the later mkdir
			// creates only the project level.
			if(!checkFlowchartsDir(scriptsDir, false)) {
				return new SimpleHttpResponse("failure: unable to create the parent directory "
						+ "for flowchart projects - "+tfcProjectsDir);
			}
			String projectDir = tfcProjectsDir + "/" + projectName;
			File projectFile = new File(projectDir);
			// Rejects names such as "../x" whose folder would land outside the flowcharts folder.
			if(!Utils.isChildPath(projectDir, tfcProjectsDir)) {
				return new SimpleHttpResponse("failure: invalid project name - "+projectName);
			}
			if(projectFile.exists()) {
				return new SimpleHttpResponse("failure: another folder with same name already exists - "+projectDir);
			}
			if(!projectFile.mkdir()) {
				return new SimpleHttpResponse("failure: unable to create the project directory - "+projectDir);
			}
			try {
				File projectJson = new File(projectDir + "/flowcharts_project.json");
				boolean created = projectJson.createNewFile();
				if(!created) {
					// A failed createNewFile is turned into an exception so it reaches the catch
					// below and produces the generic failure response.
					throw new Exception("");
				}
				try (FileOutputStream fos = new FileOutputStream(projectJson, false)) {
					fos.write(content.getBytes(StandardCharsets.UTF_8));
				}
				
				// The standard layout of a project. The custom-functions folder name comes from
				// Utils, so it matches the folder getCustomJSFunctions later reads.
				String[] dirs = {
						"datasets",
						"entities",
						"flowcharts",
						"keywords",
						"screens",
						Utils.getFlowchartsCustomFnsDirName(),
						"files"
				};
				
				for(String dir : dirs) {
					String subDirPath = projectDir + "/" + dir;
					File subDir = new File(subDirPath);
					created = subDir.mkdir();
					// A missing subfolder is only logged; project creation still counts as
					// successful.
					if(!created) {
						System.err.println("Error creating the "+dir+" subdirectory in project \""+projectName+"\"");
					}
				}
				// copy gitignore from flowcharts.gitignore
				String fcGitIgnore = Utils.concatPaths(Configuration.getUserdataConfigPath(), "flowcharts.gitignore");
				// Both git files are copied from templates in the user data config folder, so
				// every new project starts with the same ignore and attribute rules.
				String gitIgnoreContent = Utils.readFileAsString(new File(Utils.makePathOSIndependent(fcGitIgnore)));
				Utils.writeFile(gitIgnoreContent, Utils.concatPaths(projectDir, ".gitignore"), true);
				
				// copy gitattributes from flowcharts.gitattributes
				String fcGitAttributes = Utils.concatPaths(Configuration.getUserdataConfigPath(), "flowcharts.gitattributes");
				String gitAttributesContent = Utils.readFileAsString(new File(Utils.makePathOSIndependent(fcGitAttributes)));
				Utils.writeFile(gitAttributesContent, Utils.concatPaths(projectDir, ".gitattributes"), true);
			} catch(Exception e) {
				return new SimpleHttpResponse("failure: could not create project");
			}
			// initialize() is called again only after the folder is complete, so the reload sees
			// the finished project.
			initialize();
			response = new SimpleHttpResponse("success: " + Utils.makePathOSIndependent(projectFile.getAbsolutePath()));
    	}
    	return response;
    }
    
    /**
     * Update flowcharts project with given title and content.
     * 
     * @param project - File for the project directory
     * @param projectJson - File for the existing projectJson
     * @param updatedTitle - New Title
     * @param content - New Project JSON as String
     * @return -
     * <p> success: newProjectAbsPath
     * <p> failure: error string
     * @throws IOException
     */
    public String updateProject(File project, File projectJson, String updatedTitle, String content) throws IOException  {
    	// The stored title is read from the current JSON and compared with the new one; only a
    	// changed title triggers a move.
    	NativeObject oldJson = (NativeObject) parseJSON(getProjectJsonFile(projectJson, true));
		String oldTitle = (String)oldJson.get("title");
		if(!oldTitle.equals(updatedTitle)) {
			// The new folder is a sibling of the old one, named after the sanitised new title.
			File newProject = new File(project.getParent() + "/" + sanitizeFileName(updatedTitle));
			// Watches on the old path are dropped before the move, so nothing is still watching a
			// path that no longer exists. If the move then fails, they are not restored.
			FlowchartsVisitor.removeProjectWatches(project.getAbsolutePath());
			try {
				// REPLACE_EXISTING lets the move proceed even when a folder of the new name is
				// already present.
				Files.move(project.toPath(), newProject.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception ex) {
				ex.printStackTrace();
				return "failure: could not move the project";
			}
			// The metadata store is opened with the old path and then renamed, so it is found by
			// where it was before the move.
			FlowchartsMetadata flowchartsMetadata = new FlowchartsMetadata(project.getAbsolutePath());
			flowchartsMetadata.renameProject(newProject.getName());
			TFCProjectUsageUtils.renameProject(project.getAbsolutePath(), newProject.getAbsolutePath());
			// From here on, project and projectJson point at the moved folder, so the content
			// below is written there and the success path names the new location.
			project = newProject;
			projectJson = new File(project.getAbsolutePath()+"/flowcharts_project.json");
			initialize();
		}

		// The new content replaces the whole project JSON, whether or not a rename took place.
		try (FileOutputStream fos = new FileOutputStream(projectJson, false)) {
			fos.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return "success: "+Utils.makePathOSIndependent(project.getAbsolutePath());
    }
    
    /*
     * Update an existing project, renaming it when the title has changed.
     */
    public HttpResponse updateProject(HttpRequest request) {
    	// Both the new title and the project name are cut at their first newline before use.
    	String updatedTitle = Utils.substrUpto(request.getParameter("pTitle"), "\n");
		String projectDir = Utils.substrUpto(request.getParameter("pName"), "\n");
		byte[] contentBytes = request.data();
		String content = new String(contentBytes, StandardCharsets.UTF_8);
		// Uses the same body handling as createProject: the first line is skipped and the rest
		// URL-decoded, and an empty or single-line body becomes "".
		if(!content.isEmpty() && content.contains("\n")) {
			content = content.substring(content.indexOf('\n')+1);
			try {
				content = java.net.URLDecoder.decode(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return new SimpleHttpResponse("Failure: Could not decode request project content");
			}
		} else {
			content = "";
		}
		// pName is the project's key in projectNamesMap; the folder must exist and hold
		// flowcharts_project.json before any update is attempted.
		File project = projectNamesMap.get(projectDir);
		if(project==null || !project.exists() || !project.isDirectory()) {
			return new SimpleHttpResponse("failure: project could not be found - "+projectDir);
    	}
		File projectJson = new File(project.getAbsolutePath()+"/flowcharts_project.json");
		if(!projectJson.exists()) {
			return new SimpleHttpResponse("failure: provided folder is not a flowcharts project");
		}
		try {
			String message = updateProject(project, projectJson, updatedTitle, content);
			return new SimpleHttpResponse(message);
		} catch(Exception e) {
			return new SimpleHttpResponse("failure: error while updating project details for project - "+projectDir);
		}
    }
    
    /*
     * Get the file system projects from the current script directory.
     */
    public HttpResponse getFilesystemProjects(HttpRequest request) {
    	String fileSystemProjects = getFilesystemProjects(request.getParameters());
		HttpResponse response = new SimpleHttpResponse(fileSystemProjects);
		// The JSON content type is set only for a non-empty result; an empty list "[]" keeps the
		// response's default type.
		if(!"[]".equals(fileSystemProjects)) {
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		}
		return response;
    }
    
    /*
     * Get the file system project with the given name.
     */
    public HttpResponse getFileSystemProjectByName(HttpRequest request) {    	
    	String projectJson = getFileSystemProjectByName(request.getParameters());
		HttpResponse response = new SimpleHttpResponse(projectJson);
		// An empty object "{}" means no project matched and keeps the default content type.
		if(!"{}".equals(projectJson)) {
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		}
		return response;
    }
    
    /*
     * Get the file system project with the given name on the given script directory.
     */
    public HttpResponse getFileSystemProjectByNameAndScriptDir(HttpRequest request) {    	
    	String projectJson = getFileSystemProjectByNameAndScriptDir(request.getParameters());
		HttpResponse response = new SimpleHttpResponse(projectJson);
		// Same convention as above: "{}" is sent without the JSON content type.
		if(!"{}".equals(projectJson)) {
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		}
		return response;
    }
    
    /**
     * Fetch all the custom javascript functions in the given project.
     * 
     * @param request - HttpRequest for project name
     * @return JSON array as String for all the custom functions.
     */
    public HttpResponse getCustomJSFunctions(HttpRequest request) {
    	String dirName = request.getParameter("pName");
    	File projectDir = getFileSystemProjectDirByName(dirName);
    	// A set of maps is used, so two functions with equal name, label, parameters, path and
    	// details appear once. The output order follows the set, not the scan.
    	Set<Map<String, Object>> fnList = new HashSet<Map<String, Object>>();
    	if(projectDir != null && projectDir.exists()) {
    		// When the flag is "true", functions are read from the whole selected scripts
    		// directory instead of the project's own custom-functions folder.
    		boolean isCustomFnsFromScriptsDir = "true".equals(request.getParameter("isCustomFnsFromScriptsDir"));
    		File customJSDir;
    		if(isCustomFnsFromScriptsDir) {
    			customJSDir = new File(getSelectedScriptsDir());
    		} else {
    			customJSDir = new File(projectDir + "/" + Utils.getFlowchartsCustomFnsDirName() + "/");
    		}
    		if(customJSDir.exists() && customJSDir.isDirectory()) {
    			// Each row holds the function name at index 0, its script path at 1, its
    			// comma-separated parameters at 2 and its details at 4.
    			ArrayList<ArrayList<String>> functionList = Metadata.getAllFunctionDefinitions(Utils.getAbsolutePath(customJSDir,true));
    			for(int i=0;i<functionList.size();i++) {
    				ArrayList<String> fn = functionList.get(i);
    				Map<String, Object> fnMap = new HashMap<String, Object>();
    				ArrayList<Map<String, String>> paramList = new ArrayList<Map<String, String>>();
    				String fnName = fn.get(0);
    				String scriptPath = fn.get(1);
    				
    				// Scripts inside this project are reported relative to the project folder.
    				// Scripts in another project's flowcharts data are skipped, and scripts
    				// elsewhere keep their full path.
    				if(Utils.isChildPath(scriptPath, projectDir.getAbsolutePath())) {
    					scriptPath = Utils.getRelativePath(scriptPath, projectDir.getAbsolutePath());
    				} else if(scriptPath.contains("flowchartsdata")) {
    					if(!scriptPath.startsWith(projectDir.getAbsolutePath())) {
    						continue;
    					}
    				}
    				
    				String args = fn.get(2);
    				// Functions whose parameter text is null are left out of the result entirely,
    				// since the entry is only built inside this branch.
    				if(args!=null) {
    					// One trailing comma is dropped and blank pieces are skipped, so "a,b,"
    					// gives parameters a and b, each typed "string".
    					if(args.endsWith(",")) {
    						args = args.substring(0, args.length() - 1);
    					}
    					String[] params = args.split(",");
    					for (String param : params) {
    						if(!Utils.isBlankOrNull(param)) {
    							Map<String, String> paramMap = new HashMap<String, String>();
    							paramMap.put("name", param);
        						paramMap.put("type", "string");
        						paramList.add(paramMap);
    						}
    					}
    					
    					fnMap.put("action", fnName);
    					// The display label is the camel-case name split into words by
    					// convertToSpaceSeparatedString.
    					fnMap.put("label", convertToSpaceSeparatedString(fnName));
    					fnMap.put("parameters", paramList);
    					fnMap.put("stepCategory", "customfn");
    					fnMap.put("stepType", Arrays.asList(new String[] {
    						"Action",
    						"Store"
    					}));
    					fnMap.put("scriptPath", scriptPath);
    					fnMap.put("details", fn.get(4));
    					fnList.add(fnMap);
    				}
    			}
    		}
    	}
    	
    	return new SimpleHttpResponse(Utils.toJSON(fnList));
    }
    
    /*
     * Convert the input string in camel case to words separated by spaces.
     * e.g. camelCase -> camel Case.
     */
    private String convertToSpaceSeparatedString(String str) {
    	// The first pass splits a lowercase letter or digit from the following capital, so
    	// "getUserName" becomes "get User Name".
    	Pattern p = Pattern.compile("([\\p{Ll}0-9])([\\p{Lu}])");
        Matcher m = p.matcher(str);
        if(m.find()) {
        	str = m.replaceAll("$1 $2");
        }
        // The second pass splits a run of capitals before its last capital when a lowercase letter
        // follows, so "parseHTMLText" becomes "parse HTMLText" after pass one and "parse HTML
        // Text" after this one.
        p = Pattern.compile("([\\p{Lu}])([\\p{Lu}])([\\p{Ll}])");
        m = p.matcher(str);
        if(m.find()) {
        	str = m.replaceAll("$1 $2$3");
        }
        return str;
    }
    
    /*
     * Get flowchart count in the given project.
     */
    public HttpResponse getProjectFlowchartCount(HttpRequest request) {
    	String dirName = request.getParameter("pName");
    	File projectDir = getFileSystemProjectDirByName(dirName);
    	// Stays 0 when the project or its flowcharts folder is missing, so the client always
    	// receives a number.
    	int numFlowcharts = 0;
    	if(projectDir != null && projectDir.exists()) {
    		File flowchartsDir = new File(projectDir + "/flowcharts/");
    		if(flowchartsDir.exists() && flowchartsDir.isDirectory()) {
    			File[] files = flowchartsDir.listFiles();
    			for (File file : files) {
    				// Counts only files directly in the flowcharts folder whose name ends in
    				// ".flowchart.json", ignoring case; subfolders are not searched.
    				if(file.getName().toLowerCase().endsWith(".flowchart.json")) {
    					numFlowcharts++;
    				}
    			}
    		}
    	}
    	return new SimpleHttpResponse(Integer.toString(numFlowcharts));
    }
    
    public HttpResponse getAllArtifactNamesOfType(HttpRequest request) {
    	// The helper returns an empty string when the type is unknown in the project, and that is
    	// turned into an error message here.
    	String artifacts = getAllArtifactNamesOfType(request.getParameters());
		HttpResponse response;
		if(!"".equals(artifacts)) {
			response = new SimpleHttpResponse(artifacts);
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		} else {
			response = new SimpleHttpResponse("Error: artifact type not found in given project");
		}
		return response;
    }
    
    public HttpResponse getAllArtifactNames(HttpRequest request) {
    	// Same convention: an empty result becomes an error message, and anything else is sent as
    	// JSON.
    	String artifacts = getAllArtifactNames(request.getParameters());
		HttpResponse response;
		if(!"".equals(artifacts)) {
			response = new SimpleHttpResponse(artifacts);
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		} else {
			response = new SimpleHttpResponse("Error: artifact type not found in given project");
		}
		return response;
    }
    
    public HttpResponse getArtifactMetadata(HttpRequest request) {
    	// Same convention: an empty result becomes an error message, and anything else is sent as
    	// JSON.
    	String artifacts = getArtifactMetadata(request.getParameters());
		HttpResponse response;
		if(!"".equals(artifacts)) {
			response = new SimpleHttpResponse(artifacts);
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		} else {
			response = new SimpleHttpResponse("Error: artifact type not found in given project");
		}
		return response;
    }
    
    public HttpResponse saveDatasetContentToFilesystem(HttpRequest request) throws IOException {
    	// The file name is cut at its first newline; it may include a subpath, which the
    	// containment check below limits to the datasets folder.
    	String fileName = Utils.substrUpto(request.getParameter("filename"), "\n");
    	String pName = request.getParameter("pName");
    	
    	String artifactType = "dataset";
    	
    	String artifactDir = artifactType + "s";
    	File project = getFileSystemProjectDirByName(pName);
    	if(project == null) {
    		return new SimpleHttpResponse("failure: project could not be found - " + pName);
    	}
    	String projectDir = project.getAbsolutePath();
    	
    	// Makes sure the datasets folder exists before the file is written into it.
    	Utils.createDirectory(projectDir+"/" + artifactDir);
    	
    	byte[] contentBytes = request.data();
		String content = new String(contentBytes, StandardCharsets.UTF_8);
		
		// When the body has no newline, indexOf returns -1 and the substring starts at 0, so the
		// whole body is kept and then decoded.
		if(!content.isEmpty()) {
			content = content.substring(content.indexOf('\n')+1);
			content = Utils.decode(content);
		}
		
		String filepath = Utils.concatPaths(projectDir, artifactDir, fileName);
		Path artifactBasePath = Paths.get(projectDir, artifactDir).toAbsolutePath().normalize();
		Path targetPath = Paths.get(filepath).toAbsolutePath().normalize();
		// Both paths are normalised before the comparison, so "../x.csv" resolves outside the
		// datasets folder and is rejected. An empty name or "." resolves to the folder itself and
		// is rejected too.
		if(!targetPath.startsWith(artifactBasePath) || targetPath.equals(artifactBasePath)) {
			return new SimpleHttpResponse("failure: invalid file name - " + fileName);
		}
		// Only the file is written; unlike saveArtifactToFilesystem, no metadata entry is recorded
		// here.
		Utils.createNewFile(filepath);
		Utils.writeFile(content, filepath, true);
		return new SimpleHttpResponse("success");
    }
    
    /*
     * Get the artifacts of given type for a project from filesystem based on the project name.
     */
    public HttpResponse getArtifactsByTypeFromFilesystem(HttpRequest request) {
    	String artifactType = request.getParameter("type");
    	String pName = request.getParameter("pName");
    	// Datasets are never listed here; any type spelled "dataset" in any case gets "{}".
    	if(artifactType.equalsIgnoreCase("dataset")) {
    		return new SimpleHttpResponse("{}");
    	}
    	File projectDir = getFileSystemProjectDirByName(pName);
    	if(projectDir != null && projectDir.exists()) {
    		// The type is lowercased before "s" is added, and only the exact lowercase "entity" is
    		// mapped to "entities".
    		String artifactDir = artifactType.toLowerCase() + "s";
    		if(artifactType.equals("entity")) {
    			artifactDir = "entities";
    		}
    		File artifactDirFile= new File(projectDir + "/" + artifactDir);
    		if(artifactDirFile.exists() && artifactDirFile.isDirectory()
    				&& Utils.isChildPath(artifactDirFile.getPath(), projectDir.getPath())) {
    			List<String> artifacts = new ArrayList<String>();
    			// Every entry in the folder is read as text and joined with commas inside
    			// brackets, so the response is a JSON array only if each file holds one JSON
    			// value.
    			for(File artifactFile : artifactDirFile.listFiles()) {
    				String fileData = Utils.readFileAsString(artifactFile);
    				artifacts.add(fileData);
    			}
    			HttpResponse response = new SimpleHttpResponse("["+String.join(",", artifacts)+"]");
    			response.removeHeader("Content-Type");
    			response.addHeader("Content-Type", "application/json");
    			return response;
    		}
    	}
    	return new SimpleHttpResponse("{}");
    }
    
    /*
     * Get the artifact details from the filesystem based on the project name, artifact type, artifact name and environment.
     */
    public HttpResponse getArtifactFromFilesystem(HttpRequest request) {
		String fileData = getArtifactFromFilesystem(request.getParameters());
		HttpResponse response = new SimpleHttpResponse(fileData);
		// "{}" means the artifact was not found and keeps the default content type.
		if(!"{}".equals(fileData)) {
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		}
		return response;
    }
    
    public HttpResponse verifyFileConflictType(HttpRequest request) {
    	// Sends the helper's conflict-type string back unchanged.
    	String updatedConflictType = verifyFileConflictType(request.getParameters());
    	return new SimpleHttpResponse(updatedConflictType);
    }
    
    /**
     * Save the artifact data for the given artifact based on the provided information.
     * 
     * @param request
     * @return A String to indicate success or failure of saves.
     */
    public HttpResponse saveArtifactToFilesystem(HttpRequest request) {
    	// Every parameter is cut at its first newline before use, so a name cannot carry a second
    	// line into a path.
    	String artifactType = Utils.substrUpto(request.getParameter("type"), "\n");
    	String artifactName = Utils.substrUpto(request.getParameter("name"), "\n");
    	String pName = Utils.substrUpto(request.getParameter("pName"), "\n");
    	String env = Utils.substrUpto(request.getParameter("env"), "\n");
    	byte[] contentBytes = request.data();
    	String content = new String(contentBytes, StandardCharsets.UTF_8);
		// The body is handled as in createProject: the first line is skipped and the rest
		// URL-decoded, and an empty or single-line body saves an empty file.
		if(!content.isEmpty() && content.contains("\n")) {
			content = content.substring(content.indexOf('\n')+1);
			try {
				content = java.net.URLDecoder.decode(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return new SimpleHttpResponse("Failure: Could not decode request artifact content");
			}
		} else {
			content = "";
		}
		File projectDir = getFileSystemProjectDirByName(pName);
		if(projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
			String artifactDir = null;
			if(artifactType.equalsIgnoreCase("entity")) {
				artifactDir="entities";
			}else {
				artifactDir=artifactType+"s";
			}
			// The folder name is lowercased after the mapping, so "Screen" and "screen" both write
			// to "screens".
			artifactDir=artifactDir.toLowerCase();
			File artifactDirFile= new File(projectDir.getAbsolutePath() + "/" + artifactDir);
			boolean isNew = false;
			boolean isDataset = false;
			// Rejects a type whose folder name would fall outside the project, before anything is
			// created.
			if(!Utils.isChildPath(artifactDirFile.getPath(), projectDir.getAbsolutePath())) {
				return new SimpleHttpResponse("Failure: Error creating the artifact directory for "+artifactDir);
			}
			if(!artifactDirFile.exists()) {
				boolean created = artifactDirFile.mkdir();
				if(!created) {
					return new SimpleHttpResponse("Failure: Error creating the artifact directory for "+artifactDir);
				}
				try {
					// A folder created here is watched at once so later changes to it are noticed;
					// a watch failure is only logged and the save goes on.
					FlowchartsVisitor.addWatchOnDir(artifactDirFile.toPath());
				} catch (IOException e) {
					// Not much to do here, logger.warning will help in discovering the problem.
					logger.warning("Unable to add watch on " + artifactDirFile.getAbsolutePath() + " for project: "
							+ projectDir.getAbsolutePath());
				}
			} else if(!artifactDirFile.isDirectory()) {
				return new SimpleHttpResponse("Failure: Error creating the artifact directory for "+artifactDir
						+ ", another file with same name exists in the project folder.");
			}
			String fileExtension = "";
			String filename;
			// Datasets keep their own extension, split off at the last dot: "users.csv" gives the
			// name "users" and the extension ".csv". Other artifacts get ".<type>.json", so a
			// screen "Login" becomes "Login.screen.json".
			if("dataset".equalsIgnoreCase(artifactType)) {
				filename = sanitizeFileName(artifactName);
				if(filename.contains(".")) {
					fileExtension = filename.substring(filename.lastIndexOf("."));
					filename = filename.substring(0, filename.lastIndexOf("."));
				}
				isDataset = true;
			} else {
				filename = sanitizeFileName(artifactName);
				fileExtension="."+artifactType+".json";
			}
			// When the datasets folder uses environment subfolders and no environment was given,
			// the save goes to the "default" environment.
			if(isDataset && TFCProjectUtils.hasDefaultEnv(projectDir.toPath().resolve("datasets"))
					&& Utils.isBlankOrNull(env, true)) {
				env="default";
			}
			String givenArtifactType = TFCProjectUtils.getArtifactType(artifactDir);
			String filePath = "";
			// An existing artifact is looked up in the metadata first. If it is recorded, its
			// stored path is overwritten in place, so renamed or truncated files keep their
			// location.
			if(givenArtifactType != null) {
				filePath = getArtifactFilePathFromMetadata(projectDir.getAbsolutePath(), artifactName, 
						givenArtifactType, env);
			}
			String jsonPath = "";
			boolean isTruncated=false;
			String filenameBeforeTruncate = filename;
			if(filePath.isEmpty()) {
				// Only new files go through truncateFileName. The untruncated name is kept so a
				// shortened dataset name can be mapped back to the original.
				filename = truncateFileName(filename, projectDir.getAbsolutePath()+"/"+artifactDir);
			if(!filenameBeforeTruncate.equals(filename)) isTruncated=true;
			jsonPath=projectDir.getAbsolutePath()+"/"+artifactDir+"/";
			// New dataset files go into the environment's subfolder when the folder is split by
			// environment and an environment is known.
			if(isDataset && TFCProjectUtils.hasDefaultEnv(Paths.get(jsonPath))
					&& !Utils.isBlankOrNull(env)) {
				jsonPath+=env+"/";
			}
			jsonPath+=filename+fileExtension;
			} else {
				jsonPath = Utils.makePathOSIndependent(projectDir.getAbsolutePath()) + "/" + filePath;
			}
			File artifactFile = new File(jsonPath);
			// The final path, whether built here or taken from the metadata, must still lie under
			// the artifact folder.
			if(!Utils.isChildPath(jsonPath, artifactDirFile.getAbsolutePath())) {
				return new SimpleHttpResponse("Failure: Error saving the artifact file.");
			}
			try {
				// isNew records whether the file was created by this call; only then is a metadata
				// entry added, because existing artifacts are already recorded.
				if(!artifactFile.exists()) {
					artifactFile.createNewFile();
					isNew=true;
				}			
				try (FileOutputStream fos = new FileOutputStream(artifactFile, false)) {
					fos.write(content.getBytes(StandardCharsets.UTF_8));
				}
				
				if(isNew) {
					FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
					createFileMetadata(projectDir.getAbsolutePath(), metadata);
					Path pJsonPath = Paths.get(jsonPath);
					String info = null;
					// artifactType is replaced with the metadata type key derived from the folder
					// name, the form addArtifact expects.
					artifactType=getArtifactType(artifactDir);
					if(!isDataset) {
						// Artifact info is extracted only for non-dataset files; datasets are
						// recorded with null info.
						info = getArtifactInfo(pJsonPath, artifactType);
					}
					// The metadata row holds the project-relative path, the file's MD5 hash, its
					// current git conflict type and the environment, which is null for
					// non-datasets.
					metadata.addArtifact(artifactType, artifactName, getArtifactRelativePath(pJsonPath),
							getMD5Hash(pJsonPath), getConflictType(pJsonPath, null, true), env, info);
					// A truncated dataset file name is recorded in the project together with its
					// original name, so the shortened file can still be matched to it.
					if(isTruncated && isDataset) {
						TFCProjectUtils.getInstance().addDatasetInfoToProject(pJsonPath,filenameBeforeTruncate);
					}
				}
			} catch(IOException e) {
				return new SimpleHttpResponse("Failure: Error saving the artifact file.");
			}
		} else {
			return new SimpleHttpResponse("Failure: Error opening project directory.");
		}
		return new SimpleHttpResponse("success");
    }
    
    /**
     * Request to create a new Dataset environment named as per the request. 
     * Will move the default datasets to 'default' sub-directory, if not present already.
     * @param request - HttpRequest for pName & env name
     * @return 'failure' if we couldn't create the new environment, 'success' otherwise.
     */
    public HttpResponse createNewDatasetEnv(HttpRequest request) {
    	String pName = request.getParameter("pName");
    	String envName = request.getParameter("env");
    	
    	File projectDir = getFileSystemProjectDirByName(pName);
    	
    	if(projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
    		String datasetsDirStr = projectDir.getAbsolutePath() + "/datasets";
    		// The first environment created also sets up the default environment; per the existing
    		// description, datasets not yet in one are moved into "default".
    		if(!hasDefaultEnv(Paths.get(datasetsDirStr))) {
    			createDefaultEnvAndMoveDatasets(Paths.get(datasetsDirStr));
    		}
    		String envDirStr = projectDir.getAbsolutePath()+"/datasets/"+envName;
    		File envDir = new File(envDirStr);
    		// Only a new environment folder inside the datasets folder is created; an existing
    		// one, or one that would fall outside the folder, returns "failure".
    		if(!envDir.exists() && Utils.isChildPath(envDirStr, datasetsDirStr)) {
    			boolean created = envDir.mkdir();
    			if(created) {
    				return new SimpleHttpResponse("success");
    			}
    		}
    	}
    	return new SimpleHttpResponse("failure");
    }

    /**
     * Renames an artifact file on disk. For datasets split by environment and no environment
     * given, it renames the dataset in every environment; otherwise it renames the single file,
     * with the environment selecting the subfolder.
     */
    public HttpResponse renameArtifactOnFilesystem(HttpRequest request) {
    	String artifactType = Utils.substrUpto(request.getParameter("type"), "\n");
    	String artifactName = Utils.substrUpto(request.getParameter("name"), "\n");
    	String renameTo = Utils.substrUpto(request.getParameter("renameTo"), "\n");
    	String pName = Utils.substrUpto(request.getParameter("pName"), "\n");
    	String env = Utils.substrUpto(request.getParameter("env"), "\n");
    	
    	File projectDir = getFileSystemProjectDirByName(pName);
    	
    	if(projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
    		String artifactDir = null;
    		if(artifactType.equalsIgnoreCase("entity")) {
    			artifactDir="entities";
    		}else {
    			artifactDir=artifactType.toLowerCase()+"s";
    		}
    		File artifactDirFile= new File(projectDir.getAbsolutePath() + "/" + artifactDir);
    		String suffix = "";
    		String filename;
    		// Dataset names already include their extension, so no suffix is added; other types
    		// get ".<type>.json" with the type lowercased, and the same suffix is put on the new
    		// name.
    		if("dataset".equalsIgnoreCase(artifactType)) {
    			filename = sanitizeFileName(artifactName);
    		} else {
    			suffix="."+artifactType.toLowerCase()+".json";
    			filename = sanitizeFileName(artifactName)+suffix;
    		}
    		
    		boolean isDataset = "datasets".equalsIgnoreCase(artifactDir);
    		
    		// A null environment on an environment-split datasets folder means "all environments".
    		// Usages are renamed before the result is checked, so they are updated even when some
    		// environment copies were not renamed.
    		if("datasets".equalsIgnoreCase(artifactDir)
    				&& TFCProjectUtils.hasDefaultEnv(Paths.get(projectDir.getAbsolutePath(), artifactDir))
    				&& env == null) {
    			boolean renamed = renameEnvDatasets(projectDir, artifactDir, filename, renameTo);
    			TFCProjectUsageUtils.renameArtifact(projectDir.getAbsolutePath(), "DATASETS", artifactName, renameTo);
    			if(!renamed) {
    				return new SimpleHttpResponse("failure: Could not rename dataset in all envs: ["
    						+artifactType+"] - "+artifactName);
    			}
    			return new SimpleHttpResponse("success");
    		}
    		
    		String jsonPath = Utils.concatPaths(projectDir.getAbsolutePath(), artifactDir);
    		
    		// With an explicit environment, the file is looked for inside that environment's
    		// subfolder.
    		if("datasets".equals(artifactDir)
    				&& TFCProjectUtils.hasDefaultEnv(Paths.get(projectDir.getAbsolutePath(), artifactDir))
    				&& env != null) {
    			jsonPath = Utils.concatPaths(jsonPath, env);
    		}
    		
    		jsonPath = Utils.makePathOSIndependent(Utils.concatPaths(jsonPath, filename));
    		
    		File artifactFile = new File(jsonPath);
    		
    		if(!artifactFile.exists()) {
    			return new SimpleHttpResponse("failure: File to be renamed does not exists: ["+artifactType+"] - "+artifactName);
    		}
    		// The new file stays in the same folder as the old one, under the sanitised new name
    		// plus the same suffix.
    		File renamedArtifact = new File(Utils.makePathOSIndependent(
    				artifactFile.getParent() + "/" + sanitizeFileName(renameTo) + suffix));
    		// Both the source and the destination must lie under the artifact folder before
    		// renameTo is attempted.
    		if(!Utils.isChildPath(jsonPath, artifactDirFile.getAbsolutePath())
    				|| !Utils.isChildPath(renamedArtifact.getPath(), artifactDirFile.getAbsolutePath())) {
    			return new SimpleHttpResponse("failure: Could not rename file : ["+artifactType+"] - "+artifactName);
    		}
    		boolean success = artifactFile.renameTo(renamedArtifact);
    		if(!success) {
    			return new SimpleHttpResponse("failure: Could not rename file : ["+artifactType+"] - "+artifactName);
    		}
    		// For datasets, the stored project info for the old relative path is removed once the
    		// rename has succeeded.
    		if(isDataset) {
    			removeDatasetInfoFromProject(projectDir.getAbsolutePath(),
    					getArtifactRelativePath(Paths.get(jsonPath)));
    		}
    	} else {
    		return new SimpleHttpResponse("failure: Error opening project directory: "+projectDir);
    	}
    	return new SimpleHttpResponse("success");
    }
    
    /** 
    * Save the given script file content to the filesystem with the given details.
    * @param request
    * @return JSON data for updated file with the updated folder structure
    */
    public HttpResponse saveScriptToFilesystem(HttpRequest request) {		
		Map<String, String> map = request.getParameters();
		byte[] contentBytes = request.data();
		String content = new String(contentBytes, StandardCharsets.UTF_8);
		// The decoded body is put into the parameter map under "content", and the map-based
		// overload does the actual save.
		if(!content.isEmpty()) {
			content = content.substring(content.indexOf('\n')+1);
			content = Utils.decode(content);
		}
		map.put("content", content);
		String scriptPath = saveScriptToFilesystem(map);
		HttpResponse response = new SimpleHttpResponse(scriptPath);
		// The overload returns "failure" on error and JSON describing the saved file otherwise;
		// only the JSON case gets the JSON content type.
		if(!"failure".equals(scriptPath)) {
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		}
		return response;
    }
    
    /**
     * Delete the artifact with the given details.
     * 
     * @param request - HttpRequest with the information for Artifact.
     * @return "success" if the delete is successful, "failure" otherwise.
     */
    public HttpResponse deleteArtifactFromFilesystem(HttpRequest request) {
    	String artifactType = request.getParameter("type");
    	String artifactName = request.getParameter("name");
    	String pName = request.getParameter("pName");
    	String envName = request.getParameter("env");
    	String updateUsages = request.getParameter("updateUsages");

    	
    	File projectDir = getFileSystemProjectDirByName(pName);

    	if(projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
    		String artifactDir = null;
    		
    		if(artifactType.equalsIgnoreCase("entity")) {
    			artifactDir="entities";
    		}else {
    			artifactDir=artifactType.toLowerCase()+"s";
    		}
    		
    		
    		// For environment-split datasets, the copies in every environment are deleted first,
    		// and any failure stops the request here.
    		if(artifactDir.equalsIgnoreCase("datasets")
    				&& hasDefaultEnv(Paths.get(projectDir.getAbsolutePath(), artifactDir))) {
    			boolean deleted = deleteEnvDatasets(projectDir, artifactDir, artifactName);
    			if(!deleted) {
    				return new SimpleHttpResponse("failure: Could not delete dataset in all envs: ["+artifactType
        					+"] - "+artifactName);
    			}
    		} else {
    			// For everything else the environment is cleared, so the metadata deletion below
    			// is not limited to one environment.
    			envName = null;
    		}
    		
    		// The file to delete is the path recorded in the metadata for this name and type, not
    		// a path built from the name.
    		String artifactFilePath = getArtifactFilePathFromMetadata(projectDir.getAbsolutePath(), artifactName, getArtifactType(artifactDir));
    		
    		String jsonPath = projectDir.getAbsolutePath() + "/" + artifactFilePath;
    		
    		File artifactFile = new File(jsonPath);
    		// An empty recorded path, a missing file or a failed delete all lead to the failure
    		// response, and the metadata and usages are then left untouched.
    		if(!artifactFilePath.isEmpty() &&
    				
    				artifactFile.exists() &&
    				artifactFile.delete()
    				) { 
    			FlowchartsMetadata metadata = null;
    			try {
    				metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
					createFileMetadata(projectDir.getAbsolutePath(), metadata);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
    			
    			metadata.deleteArtifact(getArtifactType(artifactDir), artifactName, envName);
    			
    			// Usages are removed unless updateUsages is "false" in any case; a missing
    			// parameter counts as "remove".
    			if(!"false".equalsIgnoreCase(updateUsages)) {
					TFCProjectUsageUtils.removeArtifactUsages(Utils.makePathOSIndependent(projectDir.getAbsolutePath()), 
							getArtifactType(artifactDir), artifactName, null, null);
				}
    			
    			return new SimpleHttpResponse("success");
    		} else {
    			return new SimpleHttpResponse("Failure: Error while deleting artifact file.");
    		}
    	} else {
    		return new SimpleHttpResponse("Failure: Error while accessing project directory.");
    	}
    	
    }
    
    public HttpResponse deleteProjectFromFilesystem(HttpRequest request) {
    	String dirName = request.getParameter("pName");
    	File projectDir = getFileSystemProjectDirByName(dirName);
    	if(projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
    		File projectJson = new File(projectDir.getAbsolutePath() + "/flowcharts_project.json");
    		// Only folders holding flowcharts_project.json are deleted, so an ordinary folder that
    		// merely shares the name is left alone.
    		if(!projectJson.exists()) {
    			return new SimpleHttpResponse("failure: this directory does not contains a flowcharts project - "
						+ projectJson.getAbsolutePath());
    		}
    		
    		// Watches are removed before any file is touched.
    		FlowchartsVisitor.removeProjectWatches(projectDir.getAbsolutePath());
    		
    		FlowchartsMetadata metadata = null;
    		try {
				// The metadata store is opened before deletion because deleteProject needs it
				// afterwards; if it cannot be opened, the request returns before anything is
				// deleted.
				metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
			} catch (IOException e) {
				logger.severe("unable to connect to metadata db while deleting the project: "
						+ projectDir + "\n" + e.getMessage());
				logger.severe(Utils.getStackTraceString(e));
				return new SimpleHttpResponse(
						"failure: unable to connect to metadata db while deleting the project: "+ projectDir.getAbsolutePath());
			}
    		
    		// The project JSON is deleted first, then the whole folder, then the usage records,
    		// and last the metadata store.
    		Utils.deleteFile(projectJson.getAbsolutePath());
    		System.out.println("Deleting Project - "+projectDir.getAbsolutePath());
    		Utils.deleteDir(projectDir);
    		
    		TFCProjectUsageUtils.removeProjectUsages(Utils.makePathOSIndependent(projectDir.getAbsolutePath()));
    		
    		metadata.deleteProject();
    		
    		
    		return new SimpleHttpResponse("success");
    	}
    	return new SimpleHttpResponse("failure: project directory does not exists.");
    }
    
    /**
     * Fetch the JSON string for all the Datadriven Csvs (.dd.csv) in the current script directory.
     * @param request
     * @return JSON data for the ddcsv file list
     */
    public HttpResponse getAllDdcsvInCurrentScriptDir(HttpRequest request) {
    	List<String> ddcsvList = getAllDdcsvInCurrentScriptDir();
    	// Wraps the list in an object under the key "ddcsvList", so the body is always a JSON
    	// object even when no file is found.
    	String allDdcsvJson = "{\"ddcsvList\":";
    	allDdcsvJson+=Utils.toJSON(ddcsvList)+"}";
    	HttpResponse response = new SimpleHttpResponse(allDdcsvJson);
    	response.removeHeader("Content-Type");
		response.addHeader("Content-Type", "application/json");
		return response;
    }
    
    /**
     * Fetch the list of relative filepaths for the data driven csv file (.dd.csv) in the selected scripts directory.
     * @return List of ddcsv file list
     */
    private List<String> getAllDdcsvInCurrentScriptDir() {
		// Collects the .dd.csv files under the selected scripts directory and returns their paths
		// relative to that directory.
		List<File> ddcsvFiles = findFilesWithExtension(new File(getSelectedScriptsDir()), ".dd.csv", TFCProject.flowChartsDir);
		return convertToRelativePaths(getSelectedScriptsDir(), ddcsvFiles);
	}
    
    /**
     * Shared by all suite and script generators: it loads the suite utility class by name at
     * runtime, gets an instance configured with thread counts and the English-step flag, and calls
     * the named method with the request parameters. A missing class or any failed call yields
     * "failure".
     */
    private HttpResponse createTFCSuite(HttpRequest request, String methodName) {
		String suiteJson = null;
		Map<String, String> parameters = request.getParameters();
		
		int projectThreadCount = Configuration.getProjectSuiteGenerationThreadCount();
		int flowChartThreadCount = Configuration.getFlowChartSuiteGenerationThreadCount();
		
		Map<String, String> args = new HashMap<String, String>();
		args.put("projectSuiteThreadCount", String.valueOf(projectThreadCount));
		args.put("flowChartSuiteThreadCount", String.valueOf(flowChartThreadCount));
		args.put("isEnglishStepEnabled", String.valueOf(Configuration.isFCEnglishStepEnabled()));
		// checkConflict is always forced to "true" in the parameters passed to the generator,
		// whatever the client sent.
		parameters.put("checkConflict","true");
	    
		try {
			Class<?> clazz = Class.forName("com.jungligeek.testpaths.scripts.TFCSuiteUtils");
			Object suiteUtils = Utils.invokeStaticMethod(clazz, "getInstance", new Class[] {Map.class}, new Object[] {args});
			suiteJson = (String) Utils.invokeMethodOnInstance(clazz, methodName, suiteUtils, new Class[] {Map.class}, new Object[] {parameters});
		} catch (Exception e) {
			e.printStackTrace();
			return new SimpleHttpResponse("failure");
		}
		// For a run flagged isDRun, the generated suite's "suiteId" is read from its JSON and the
		// flowcharts are zipped for it, using the request's key and script directory.
		boolean isDRun = "true".equals(parameters.get("isDRun"));
		
		String tfcKey = parameters.get("x-tfc-key");
		String scriptDir = parameters.get("scriptDir");
		
		if(isDRun) {
			NativeObject suiteJsonObj = (NativeObject) parseJSON(suiteJson);
			String suitePath = (String)suiteJsonObj.get("suiteId");
			ZipUtils.zipFlowcharts(suitePath, tfcKey, scriptDir, Configuration.getUserDataDir(),
					Configuration.getThreadCountForDRunScriptsZipCreation());
		}
		
		HttpResponse response = new SimpleHttpResponse(suiteJson);
		// Content type is JSON unless the generator itself returned the text "failure".
		if(!"failure".equals(suiteJson)) {
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		}
		
		return response;
	}
    
    /**
     * Create Project Suite
     */
    public HttpResponse createProjectSuite(HttpRequest request) {
    	// The method name must match a public method on the suite utility class that takes a
    	// single Map; the same holds for each generator below.
    	return createTFCSuite(request, "createProjectSuite");
	}
    
    /**
     * Create Flowchart Suite
     */
    public HttpResponse createFlowChartSuite(HttpRequest request) {
    	return createTFCSuite(request, "createFlowChartSuite");
	}
    
    /**
     * Create path Suite
     */
    public HttpResponse createPathSuite(HttpRequest request) {
    	return createTFCSuite(request, "createPathSuite");
	}
    
    
    public HttpResponse createPathScript(HttpRequest request) {
    	return createTFCSuite(request, "createPathScript");
	}
    
    public HttpResponse createLaunchScript(HttpRequest request) {
    	return createTFCSuite(request, "createLaunchScript");
	}
    
    public HttpResponse createValidValidationPathSuite(HttpRequest request) {
    	return createTFCSuite(request, "createValidValidationPathSuite");
	}
    
    /**
     * Sync usages with the given usage JSON data
     * 
     * @param request - HttpRequest for params and usages JSON data
     */
    public HttpResponse syncUsages(HttpRequest request) {
    	Map<String, String> params = request.getParameters();
    	
    	byte[] usagesBytes = request.data();
		String usagesJson = new String(usagesBytes, StandardCharsets.UTF_8);
		// Drops the first line of the body and decodes the rest with the false flag before handing
		// it to the shared TFCProjectUtils instance.
		if(!usagesJson.isEmpty()) {
			usagesJson = usagesJson.substring(usagesJson.indexOf("\n")+1);
			usagesJson = Utils.decode(usagesJson, false);
		}
		
		return new SimpleHttpResponse(TFCProjectUtils.getInstance().syncUsages(params, usagesJson));
    }
    
    /**
     * Sync multiple usages with the given usage JSON data
     * 
     * @param request - HttpRequest for params and usages JSON data
     * @return JSON map for artifactKey - error mapping
     */
    public HttpResponse syncMultipleUsages(HttpRequest request) {
    	Map<String, String> params = request.getParameters();
    	
    	byte[] usagesBytes = request.data();
		String usagesJson = new String(usagesBytes, StandardCharsets.UTF_8);
		// Same body handling as syncUsages; the result is the helper's JSON map from artifact key
		// to error.
		if(!usagesJson.isEmpty()) {
			usagesJson = usagesJson.substring(usagesJson.indexOf("\n")+1);
			usagesJson = Utils.decode(usagesJson, false);
		}
		
		return new SimpleHttpResponse(TFCProjectUtils.getInstance().syncMultipleUsages(params, usagesJson));
    }
    
    /**
     * Sync usages of all artifacts in given project with the JSON data
     * 
     * @param request - HttpRequest for params and usages JSON data
     * @return JSON map for artifactKey - error mapping
     */
    public HttpResponse syncAllUsages(HttpRequest request) {
    	Map<String, String> params = request.getParameters();
    	
    	byte[] usagesBytes = request.data();
		String usagesJson = new String(usagesBytes, StandardCharsets.UTF_8);
		// Same body handling as syncUsages, applied to every artifact of the project.
		if(!usagesJson.isEmpty()) {
			usagesJson = usagesJson.substring(usagesJson.indexOf("\n")+1);
			usagesJson = Utils.decode(usagesJson, false);
		}
		
		return new SimpleHttpResponse(TFCProjectUtils.getInstance().syncAllUsages(params, usagesJson));
    }
    
    /**
     * Check if the given project's usage metadata is available and updated.
     * 
     * @param request - HttpRequest for projectName
     * @return true - valid metadata available, false - invalid or unavailable
     */
    public HttpResponse checkUsageMetadata(HttpRequest request) {
    	String projectDir = request.getParameter("pName");
    	String scriptDir = request.getParameter("scriptDir");
    	
    	// Without a scriptDir, the selected scripts directory is used, so the project is located
    	// as <scriptDir>/<flowcharts folder>/<pName>.
    	if(Utils.isBlankOrNull(scriptDir)) {
    		scriptDir = getSelectedScriptsDir();
    	}
    	
    	projectDir = Utils.makePathOSIndependent(Utils.concatPaths(scriptDir, flowChartsDir, projectDir));
    	
    	return new SimpleHttpResponse(TFCProjectUsageUtils.checkUsageMetadata(projectDir));
    }
    
    /**
     * Retrieve the usages for requested artifact in the given project
     * 
     * @param request HttpRequest with the project and artifact names.
     * @return JSON list of usages for artifact
     */
    public HttpResponse getArtifactUsages(HttpRequest request) {
    	String pName = request.getParameter("pName");
    	String artifactName = request.getParameter("name");
    	String artifactType = request.getParameter("type");
    	String accessorId = request.getParameter("accId");
    	String attributeId = request.getParameter("attrId");
    	String attributeName = request.getParameter("attrName");
    	String datasetName = request.getParameter("dataset");
    	
    	// Always resolves the project in the selected scripts directory; this handler has no
    	// scriptDir parameter.
    	String projectDir = Utils.makePathOSIndependent(Utils.concatPaths(getSelectedScriptsDir(), flowChartsDir, pName));
    	
    	String usages;
    	// Chooses the query by which parameters are present, in this order: dataset, accessor id,
    	// attribute id or name, otherwise plain artifact usages.
    	if(datasetName != null) {
    		usages = TFCProjectUsageUtils.getDatasetUsages(projectDir, artifactType, artifactName, datasetName);
    	} else if(accessorId != null) {
    		usages = TFCProjectUsageUtils.getScreenAccessorUsages(projectDir, artifactType, artifactName, accessorId);
    	} else if(attributeId != null || attributeName != null) {
    		if("ACCESSOR_ENTITY".equalsIgnoreCase(artifactType)) {
        		usages = TFCProjectUsageUtils.getEntityAccessorUsages(projectDir, artifactType, artifactName, attributeId, attributeName);
        	} else if("ACCESSOR_SCREEN".equalsIgnoreCase(artifactType)) {
        		// For screen accessors, the attribute name is passed where getScreenAccessorUsages
        		// otherwise takes an accessor id.
        		usages = TFCProjectUsageUtils.getScreenAccessorUsages(projectDir, artifactType, artifactName, attributeName);
        	} else {
        		usages = TFCProjectUsageUtils.getAttributeUsages(projectDir, artifactType, artifactName, attributeId, attributeName);
        	}
    	} else {
    		usages = TFCProjectUsageUtils.getArtifactUsages(projectDir, artifactType, artifactName);
    	}
    	
    	return new SimpleHttpResponse(usages);
    }
    
    /**
     * Update usages of the given Artifact
     * 
     * @param request HttpRequest with the project, Artifact and update details
     * @return success or failure response
     */
    public HttpResponse updateArtifactUsages(HttpRequest request) {
    	String projectDir = request.getParameter("pName");
    	String artifactName = request.getParameter("name");
    	String artifactType = request.getParameter("type");
    	String updatedName = request.getParameter("rename");
    	
    	// Only these upper-case type keys are accepted; the check is case-sensitive, so "keyword"
    	// is rejected.
    	List<String> artifactTypes = Arrays.asList(new String[] {
    			"KEYWORD",
    			"DATASETS",
    			"ENTITY",
    			"SCREEN",
    			"FLOWCHART"
    	});
    	
    	if(projectDir == null || artifactName == null || artifactType == null || updatedName == null) {
    		return new SimpleHttpResponse("Error: invalid parameters");
    	}
    	if(!artifactTypes.contains(artifactType)) {
    		return new SimpleHttpResponse("Error: invalid artifact type for update");
    	}
    	
    	String projectDirAbs = Utils.makePathOSIndependent(Utils.concatPaths(getSelectedScriptsDir(), flowChartsDir, projectDir));
    	
    	String error = TFCProjectUsageUtils.updateArtifactUsages(projectDirAbs, artifactType, artifactName, updatedName);
    	
    	// The helper returns an error text, so a blank or null result means success.
    	if(Utils.isBlankOrNull(error)) {
    		return new SimpleHttpResponse("success");
    	}
    	
    	return new SimpleHttpResponse(error);
    }
    
    /**
     * Remove the usages of given artifact when it is deleted
     * 
     * @param request HttpRequest for artifact information
     */
    public HttpResponse removeArtifactUsages(HttpRequest request) {
    	String projectDir = request.getParameter("pName");
    	String artifactName = request.getParameter("name");
    	String artifactType = request.getParameter("type");
    	String attributeId = request.getParameter("attrId");
    	String accessorId = request.getParameter("accId");
    	
    	// The literal text "null", in any case, is treated as a missing id, since the client may
    	// send it that way.
    	attributeId = "null".equalsIgnoreCase(attributeId) ?
    			null : attributeId;
    	accessorId = "null".equalsIgnoreCase(accessorId) ?
    			null : accessorId;
    	
    	
    	if(projectDir == null || artifactName == null || artifactType == null) {
    		return new SimpleHttpResponse("Error: invalid parameters");
    	}
    	
    	String projectDirAbs = Utils.makePathOSIndependent(Utils.concatPaths(getSelectedScriptsDir(), flowChartsDir, projectDir));
    	
    	String error = TFCProjectUsageUtils.removeArtifactUsages(projectDirAbs, artifactType, artifactName, attributeId, accessorId);
    	
    	// Same convention as updateArtifactUsages: a blank error means success.
    	if(Utils.isBlankOrNull(error)) {
    		return new SimpleHttpResponse("success");
    	}
    	
    	return new SimpleHttpResponse(error);
    	
    }
    
    public HttpResponse getArtifactsForMergeConflict(HttpRequest request) {
    	String fileData = getArtifactsForMergeConflict(request.getParameters());
		HttpResponse response = new SimpleHttpResponse(fileData);
		// "{}" means nothing in conflict and keeps the default content type.
		if(!"{}".equals(fileData)) {
			response.removeHeader("Content-Type");
			response.addHeader("Content-Type", "application/json");
		}
		return response;
    }
    
    public HttpResponse markArtifactAsResolvedInMetadata(HttpRequest request) {
    	String artifactType = request.getParameter("type");
    	String artifactName = request.getParameter("name");
    	String pName = request.getParameter("pName");
    	String env = request.getParameter("env");
    	
    	File projectDir = getFileSystemProjectDirByName(pName);

    	if(projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
    		String artifactDir = null;
    		// The folder name is formed without lowercasing; getArtifactType then maps it to the
    		// metadata type key.
    		if(artifactType.equalsIgnoreCase("entity")) {
    			artifactDir="entities";
    		}else {
    			artifactDir=artifactType+"s";
    		}
    		
    		FlowchartsMetadata metadata = null;
			try {
				metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
				createFileMetadata(projectDir.getAbsolutePath(), metadata);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
    		// Marks the artifact as RESOLVED and stores the MD5 of its file as it is now, at the
    		// path the metadata records for this name and environment, so later changes can be
    		// compared against the resolved state.
    		metadata.updateArtifactConflictType(getArtifactType(artifactDir), artifactName, "RESOLVED",
    			getMD5Hash(Paths.get(projectDir.getAbsolutePath(),
    					metadata.getFilePathForArtifact(getArtifactType(artifactDir),artifactName,env)
    				)), env);
			
    	} else {
    		return new SimpleHttpResponse("Failure: Error while accessing project directory.");
    	}
    	
    	return new SimpleHttpResponse("success");
    }
    
    
    /**
     * Get list of all environments for a given datasource name. 
     * Return only the envs recorded in the metadata if all query parameter is false.
     * Return 'default' if no envs found for that datasource.
     * 
     * @param request - HttpRequest for datasource name and flag for all envs
     * @return envs as comma separated values
     */
    public HttpResponse getEnvsForDataset(HttpRequest request) {
    	String pName = request.getParameter("pName");
    	String datasetName = request.getParameter("name");
    	// all counts as true when the parameter is "true" in any case or missing; only an explicit
    	// other value restricts the result to the metadata.
    	boolean allEnvs = "true".equalsIgnoreCase(request.getParameter("all"))
    			|| request.getParameter("all") == null;
    	
    	File projectDir = getFileSystemProjectDirByName(pName);
    	
    	if(projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
    		List<String> envs;
    		
    		if(allEnvs) { 
    			// With all set, environments are read from the project's datasets layout on disk
    			// rather than from the metadata.
    			envs = getAllEnvsForDataset(projectDir);
    		} else {
    			envs = new ArrayList<String>();
    			FlowchartsMetadata metadata = null;
    			try {
    				metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
    				createFileMetadata(projectDir.getAbsolutePath(), metadata);
    			} catch (IOException e) {
    				throw new RuntimeException(e);
    			}
    			
    			ArrayList<ArrayList<String>> rows = metadata.getMetadataForArtifact("DATASETS", datasetName);
    			if(rows.isEmpty()) {
    				return new SimpleHttpResponse("failure: data source not found");
    			}
    			
    			// Column 6 of each metadata row holds the environment; null entries are skipped,
    			// so rows with "qa", null and "prod" give "qa,prod". Repeated values are kept.
    			for(ArrayList<String> row : rows) {
    				String env = row.get(6);
    				if(env!=null) {
    					envs.add(env);
    				}
    			}
    		} 
    		
    		// No environment at all, and a missing project, both answer "default".
    		if(envs==null || envs.isEmpty()) {
    			return new SimpleHttpResponse("default");
    		} else {
    			return new SimpleHttpResponse(String.join(",", envs));
    		}
    	}
    	
    	return new SimpleHttpResponse("default");
    	
    }
    
    public HttpResponse getEnvsMergerConflict(HttpRequest request) {
    	String  pName = request.getParameter("pName");
    	String artifactType = request.getParameter("type");
    	
    	File projectDir = getFileSystemProjectDirByName(pName);
    	// The artifact folder name is mapped back to the metadata type key before counting
    	// conflicts of that type.
    	String artifactDir = getArtifactDir(artifactType);
    	if(projectDir == null) {
    		return new SimpleHttpResponse("Failure: Error while accessing project directory.");
    	}
    	
    	FlowchartsMetadata metadata = null;
		try {
			metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
			createFileMetadata(projectDir.getAbsolutePath(), metadata);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		int count = metadata.getMergeConflictCountByArtifactType(getArtifactType(artifactDir));
    	
		return new SimpleHttpResponse(String.valueOf(count));
    }
    
	
    public HttpResponse isEnvsHaveMergeConflict(HttpRequest request) {
    	// Passes the helper's string result through unchanged.
    	String  isEnvConflict = isEnvsHaveMergeConflict(request.getParameters());
		return new SimpleHttpResponse(isEnvConflict);
    }
    
	/**
	 * Give the command to generate metadata for files in given scriptsDir.
	 * If pName is not blank, the metadata is for selected project in scriptsDir
	 * 
	 * @param request - HttpRequest with scriptDir and pName
	 * @throws IOException 
	 */
	public void refreshFileMetadata(HttpRequest request) throws IOException {
		String scriptDir = request.getParameter("scriptDir");
		String pName = request.getParameter("pName");
		// A blank scriptDir falls back to the selected scripts directory of the shared instance.
		if(Utils.isBlankOrNull(scriptDir, true)) {
			scriptDir = getInstance().getSelectedScriptsDir();
		}
		// The project path is <scriptDir>/<flowcharts folder>/<pName>, with separators normalised
		// before it is handed to the refresh.
		String projectDir = Utils.makePathOSIndependent(Utils.concatPaths(scriptDir, flowChartsDir, pName));
		TFCProjectUtils.refreshFileMetadata(projectDir);
	}
	
	/**
	 * Give the command to generate use metadata for artifacts in given scriptsDir.
	 * If pName is not blank, the metadata is for selected project in scriptsDir
	 * 
	 * @param request - HttpRequest with scriptDir and pName
	 */
	public HttpResponse refreshUsageMetadata(HttpRequest request) {
		String scriptDir = request.getParameter("scriptDir");
		String pName = request.getParameter("pName");
		// Same directory fallback and project path rule as refreshFileMetadata; the refresh result
		// text is returned to the client.
		if(Utils.isBlankOrNull(scriptDir, true)) {
			scriptDir = getInstance().getSelectedScriptsDir();
		}
		String projectDir = Utils.makePathOSIndependent(Utils.concatPaths(scriptDir, flowChartsDir, pName));
		
		return new SimpleHttpResponse(TFCProjectUsageUtils.refreshUsageMetadata(projectDir));
	}
	
	/**
	 * Get Merge Conflict Count for given Single Project and scriptDir
	 * 
	 * @param pName - project name
	 * @param scriptDir
	 * @return merge conflict count
	 * @throws IOException
	 */
	public int getMergeConflictCountForSingleProject(String pName, String scriptDir) throws IOException {
		// A missing project name counts as zero conflicts, without touching the disk.
		if(pName == null) {
			return 0;
		}
		if(Utils.isBlankOrNull(scriptDir, true)) {
			scriptDir = getInstance().getSelectedScriptsDir();
		}
		
		String projectDir = Utils.makePathOSIndependent(Utils.concatPaths(scriptDir, flowChartsDir, pName));
		
		FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir);
		// createFileMetadata is run before counting, so the count covers the metadata as this call
		// leaves it.
		createFileMetadata(projectDir, metadata);
		
		int count = metadata.getMergeConflictCount();
		Path projectJsonPath = Paths.get(projectDir).resolve("flowcharts_project.json");
		// The project JSON is tracked outside the metadata store, so it is checked on its own; any
		// conflict type other than "RESOLVED" adds one. For example, 3 conflicted artifacts plus
		// an unresolved project JSON give 4.
		if(projectJsonPath.toFile().exists()) {
			String projectJsonConflictType = FlowchartsGitUtils.getConflictType(
					projectJsonPath.toFile().getAbsolutePath(), null, false); 
			if(!projectJsonConflictType.equals("RESOLVED")) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Get Merge Conflict Count for given Single Project and scriptDir
	 * @param request - HttpRequest with project, and scriptDir information
	 * @return SimpleHttpResponse containing merge conflict count for given Single Project
	 * @throws IOException
	 */
	public SimpleHttpResponse getMergeConflictCountForSingleProject(HttpRequest request) throws IOException {
		// Thin wrapper that returns the count as plain text.
		String pName = request.getParameter("pName");
		String scriptDir = request.getParameter("scriptDir");
		return new SimpleHttpResponse(String.valueOf(
				getMergeConflictCountForSingleProject(pName, scriptDir)));
	}
	
    /**
     * Get the merge conflict count for given project names
     * 
     * @param request - HttpRequest containing projects as JSON data
     * @return JSON response string for project as key and corresponding conflict count as value
     */
    public HttpResponse getMergeConflictCountForProjects(HttpRequest request) {    	
    	byte[] contentBytes = request.data();
		String content = new String(contentBytes, StandardCharsets.UTF_8);
		if(!content.isEmpty()) {
			content = content.substring(content.indexOf('\n')+1);
			content = Utils.decode(content);
		}
		
		// The decoded body must be a JSON array of project names; a body that cannot be parsed
		// returns an error.
		NativeArray projectList = (NativeArray) parseJSON(content);
		if(projectList==null) {
			return new SimpleHttpResponse("Error: unable to parse project list");
		}	
		
		Map<String, Integer> projectConflictCounts = new HashMap<String, Integer>();
		for(Object obj : projectList) {
			int count=0;
			String projectDir =  (String) obj;
			try {
				// Each name is counted in the selected scripts directory; an I/O failure is logged
				// and that project is reported with 0.
				count = getMergeConflictCountForSingleProject(projectDir, null);
			} catch (IOException e) {
				logger.warning("Project not found: "+projectDir+" ["+getSelectedScriptsDir()+"]");
			}
			projectConflictCounts.put(projectDir, count);
		}
		return new SimpleHttpResponse(Utils.toJSON(projectConflictCounts, false));
    }
    
    /**
     * Get all usages of all artifacts in a project
     * 
     * @param request HttpRequest for project name
     * @return JSON response for usages
     */
    public HttpResponse getAllArtifactUsages(HttpRequest request) {
    	String pName = request.getParameter("pName");
    	
    	String projectDir = Utils.makePathOSIndependent(Utils.concatPaths(getSelectedScriptsDir(), flowChartsDir, pName));
    	
    	String usages = TFCProjectUsageUtils.getAllArtifactUsages(projectDir);
    	
    	return new SimpleHttpResponse(usages);
    }
    
    /**
     * Delete all the given artifacts in the project
     * @param request -
     *  <p> HttpRequest.params - request parameters for the project
     *  <p> HttpRequest.data() - JSON data for artifacts to be deleted.
     * @return "success", or "failure" when the artifacts could not be deleted
     */
    public HttpResponse deleteArtifacts(HttpRequest request) {
    	Map<String, String> params = request.getParameters();
    	
    	byte[] artifactsDataBytes = request.data();
		String artifactsData = new String(artifactsDataBytes, StandardCharsets.UTF_8);
		if(!artifactsData.isEmpty()) {
			artifactsData = artifactsData.substring(artifactsData.indexOf("\n")+1);
			artifactsData = Utils.decode(artifactsData, false);
		}
		
		try {
			// Any exception from the bulk delete is logged with its stack trace and reported as
			// "failure".
			TFCProjectUtils.getInstance().deleteArtifacts(params, artifactsData);
		}catch(Exception ex) {
    		logger.warning(Utils.getStackTraceString(ex));
    		return new SimpleHttpResponse("failure");
    	}
		
		return new SimpleHttpResponse("success");
    }
    
    
    /**
     * Get flowchart properties to be displayed on UI.
     * 
     * @return JSON string with the flowchart properties.
     */
    public HttpResponse getFlowChartProps() {
    	TFCProjectUtils tfcProjectUtils = TFCProjectUtils.getInstance();
		// Serialises the property map from the shared TFCProjectUtils instance as JSON.
		return new SimpleHttpResponse(Utils.toJSON(tfcProjectUtils.getFlowChartProperties()));
    }

	/**
	 * Respond to ping request to UI with different flowchart statuses
	 * @param request - type - "isCreatingMetadata", "isCreatingUsages"
	 * 
	 * @return true/false based on the 'type'
	 */
	public HttpResponse flowchartPing(HttpRequest request) {
		String pingType = request.getParameter("type");
		String result = "";
		boolean isCreatingUsages;
		boolean isCreatingMetadata;
		
		String scriptDir = getSelectedScriptsDir();
		String projectName = request.getParameter("project");
		
		// The project path stays null when no project name is given, and that null is passed on to
		// the status checks.
		String projectPath = null;
		if(!Utils.isBlankOrNull(projectName)) {
			projectPath = Utils.makePathOSIndependent(Utils.concatPaths(scriptDir, flowChartsDir, projectName));
		}
		
		switch(pingType) {
		
		case "isCreatingMetadata":
			isCreatingMetadata = FlowchartsVisitor.isCreatingMetadata(projectPath);
			result = String.valueOf(isCreatingMetadata);
			break;
			
		case "isCreatingUsages":
			isCreatingUsages = TFCProjectUsageUtils.isCreatingUsages(projectPath);
			result = String.valueOf(isCreatingUsages);
			break;
			
		// Any other ping type answers "true".
		default:
			result = "true";
		}
		
		return new SimpleHttpResponse(result);
	}
}
