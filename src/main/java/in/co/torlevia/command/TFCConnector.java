/*
 * Exposes the tool's request handlers as public methods, each taking an HttpRequest and returning
 * an HttpResponse, and delegates the real work to helper objects. Master, EditorUI, ControllerUI,
 * Recorder, REST, Player, Script and ImageIdentificationUI are built fresh on each call, and
 * project and filesystem work goes through TFCProject.getInstance(). TFCConnector itself keeps no
 * fields and no state between requests. Every handler except getBrowsersList wraps its result, or
 * an empty body, in AccessControlAllowAllResponse. Six handlers catch exceptions and reply with an
 * empty or error-text body instead, and runSuite, runDistributedSuite and syncNodes do nothing
 * when playback-only mode is on.
 */
package in.co.torlevia.command;

import in.co.torlevia.genai.SahiGenainaConfiguration;
import in.co.torlevia.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import net.sf.torlevia.command.ControllerUI;
import net.sf.torlevia.command.ImageIdentificationUI;
import net.sf.torlevia.command.Player;
import net.sf.torlevia.command.Recorder;
import net.sf.torlevia.command.SahiEndPoint;
import net.sf.torlevia.command.Script;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.AccessControlAllowAllResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

/**
 * No constructor is declared, so the default no-argument one is used; with no fields, any instance
 * can serve any request in any order.
 */
public class TFCConnector {
    
    /**
     * The body of the reply is whatever Master.startSingleSession returns; the Master instance is
     * built for this call only and then dropped.
     */
    public HttpResponse startSingleSession(HttpRequest request) {
        return new AccessControlAllowAllResponse(new Master().startSingleSession(request));
    }

    /**
     * Any Exception from creating the Master or from the stop call is caught and dropped. The
     * reply is the same empty wrapped response whether or not stopping worked, and nothing thrown
     * here reaches the caller.
     */
    public HttpResponse stopSingleSession(HttpRequest request) {
        try {
            Master master = new Master();
            master.stopSingleSession(request);
        } catch (Exception e) {
            
        }
        return new AccessControlAllowAllResponse();
    }
    
    /**
     * Follows the same pattern as stopSingleSession: exceptions from the kill are caught and
     * dropped, and an empty response is returned in every case.
     */
    public HttpResponse killSingleSession(HttpRequest request) {
        try {
            Master master = new Master();
            master.killSingleSession(request);
        } catch (Exception e) {
            
        }
        return new AccessControlAllowAllResponse();
    }
    
    public HttpResponse executeTestInSingleSession(HttpRequest request) {
        return new AccessControlAllowAllResponse(new Master().executeTestInSingleSession(request));
    }
    
    /**
     * Asks a new Master and returns its answer as the body; any state it reports must live outside
     * that discarded instance.
     */
    public HttpResponse isSingleSessionRunning(HttpRequest request) {
        return new AccessControlAllowAllResponse(new Master().isSingleSessionRunning(request));
    }
    
    /**
     * Runs Master.runNonDistributed and replies with an empty body once it returns; unlike
     * runSuite, this path has no playback-only check.
     */
    public HttpResponse execute(HttpRequest request) {
        Master master = new Master();
        master.runNonDistributed(request);
        return new AccessControlAllowAllResponse();
    }

    /**
     * When playback-only mode is enabled, the EditorUI run is skipped entirely and the caller
     * still gets an empty response, so the reply alone does not show whether anything ran.
     */
    public HttpResponse runSuite(HttpRequest request) {
        if (!Configuration.isSahiPlaybackOnlyEnabled()) {
            EditorUI ui = new EditorUI();
            ui.runNonDistributed(request);
        }
        return new AccessControlAllowAllResponse();
    }

    /**
     * Each call builds a new ControllerUI, so any message passed between this handler and
     * setMessageFromController must be held somewhere other than the discarded instance.
     */
    public HttpResponse getMessageToController(HttpRequest request) {
        return new AccessControlAllowAllResponse((new ControllerUI()).getMessageToController(request));
    }

    public HttpResponse setMessageFromController(HttpRequest request) {
        (new ControllerUI()).setMessageFromController(request);
        return new AccessControlAllowAllResponse();
    }
	
    /**
     * Hands the whole request to a new Player and returns the snippet result as the body.
     */
    public HttpResponse executeSnippet(HttpRequest request) {
        return new AccessControlAllowAllResponse(new Player().executeSnippet(request));
    }

    public HttpResponse startRecording(HttpRequest request) {
        return new AccessControlAllowAllResponse(new Recorder().start(request));
    }

    /**
     * Stops recording on a fresh Recorder; the reply body is empty.
     */
    public HttpResponse stopRecording(HttpRequest request) {
        new Recorder().stop(request);
        return new AccessControlAllowAllResponse();
    }

    /**
     * Uses the fully qualified net.sf.torlevia.command.Configuration because the simple name
     * Configuration in this file means the imported net.sf.torlevia.config.Configuration, a
     * different class.
     */
    public HttpResponse isAIAssistEnabled(HttpRequest request) {
        return new AccessControlAllowAllResponse(net.sf.torlevia.command.Configuration.isAIAssistEnabled(request));
    }

    public HttpResponse getAllRecordedStepsAndDeleteFile(HttpRequest request) {
        return new AccessControlAllowAllResponse(new Recorder().getAllStepsAndDeleteFile(request));
    }

    /**
     * Builds a one-field JSON object by hand: the body is {"version": X}, where X is
     * Utils.toJSON(Versions.version), so any quoting and escaping of the value come from toJSON.
     */
    public HttpResponse getTFCEngineVersion(HttpRequest request) {
        return new AccessControlAllowAllResponse(new SimpleHttpResponse("{\"version\": " + Utils.toJSON(Versions.version) + "}"));
    }
    
    /**
     * Builds a new REST helper for each call and returns the result of sendRequest as the body.
     */
    public HttpResponse sendRestRequest(HttpRequest request) {
        return new AccessControlAllowAllResponse(new REST().sendRequest(request));
    }

    /**
     * The handler name says Oauth1Header, but the REST method it calls is getAuthValue, so a
     * search by the handler name will not find it.
     */
    public HttpResponse getOauth1Header(HttpRequest request) {
        return new AccessControlAllowAllResponse(new REST().getAuthValue(request));
    }
    
    public HttpResponse refreshAccessToken(HttpRequest request) {
        return new AccessControlAllowAllResponse(new REST().refreshAccessToken(request));
    }

    /**
     * On success the reply is empty. On any Exception the stack trace is printed and the body
     * becomes "Error: " plus the message, which reads "Error: null" when the exception has no
     * message, so callers spot failure by that prefix.
     */
    public HttpResponse launchBrowser(HttpRequest request) {
    	try {
            new REST().launchBrowser(request);
            return new AccessControlAllowAllResponse();
    	} catch (Exception e) {
            e.printStackTrace();
            return new AccessControlAllowAllResponse(new SimpleHttpResponse("Error: " + e.getMessage()));
    	}
    }
    
    /**
     * Only handler whose result is returned as is, without AccessControlAllowAllResponse, so the
     * caller receives exactly the response SahiEndPoint builds.
     */
    public HttpResponse getBrowsersList(HttpRequest request) {
    	SahiEndPoint ep = new SahiEndPoint();
    	return ep.getBrowserList(request);
    }
    
    public HttpResponse getInstalledPackagesInAndroidDevice(HttpRequest request) {
        return new AccessControlAllowAllResponse((new ControllerUI()).getInstalledPackagesInAndroidDevice(request));
    }
    
    public HttpResponse getAppsHistoryFromIOSDevice(HttpRequest request) {
        return new AccessControlAllowAllResponse((new ControllerUI()).getAppsHistoryFromIOSDevice(request));
    }
    
    /**
     * If the version check throws, the stack trace is printed and an empty wrapped reply is
     * returned, the same shape as a call that produced nothing.
     */
    public HttpResponse checkNewTFCEngineVersion(HttpRequest request) {
        try {
            return new AccessControlAllowAllResponse(VersionUpdater.checkNewVersions(request));
        } catch (Exception e) {
            e.printStackTrace();
            return new AccessControlAllowAllResponse();
        }
    }
        
    /**
     * From here the project handlers fetch TFCProject through getInstance() on every call and pass
     * the request through unchanged; the parameters each one reads are handled inside TFCProject.
     */
    public HttpResponse getFilesystemProjects(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getFilesystemProjects(request));
    }
    
    public HttpResponse getFileSystemProjectByName(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getFileSystemProjectByName(request));
    }

    public HttpResponse getFileSystemProjectByNameAndScriptDir(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getFileSystemProjectByNameAndScriptDir(request));
    }
    
    public HttpResponse getArtifactFromFilesystem(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getArtifactFromFilesystem(request));
    }
    
    public HttpResponse getEnvsForDataset(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getEnvsForDataset(request));
    }
    
    /**
     * Returns the TFCProject result unchanged; isEnvsHaveMergeConflict below follows the same
     * pass-through shape.
     */
    public HttpResponse getEnvsMergerConflict(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getEnvsMergerConflict(request));
    }
    public HttpResponse isEnvsHaveMergeConflict(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().isEnvsHaveMergeConflict(request));
    }
    
    public HttpResponse createNewDatasetEnv(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().createNewDatasetEnv(request));
    }
    
    public HttpResponse verifyFileConflictType(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().verifyFileConflictType(request));
    }
    
    public HttpResponse getArtifactsByTypeFromFilesystem(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getArtifactsByTypeFromFilesystem(request));
    }
    
    /**
     * The annotation only silences deprecation warnings raised inside this method and has no
     * effect at run time; getAllArtifactNames below carries the same annotation.
     */
    @SuppressWarnings("deprecation")
    public HttpResponse getAllArtifactNamesOfType(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getAllArtifactNamesOfType(request));
    }

    @SuppressWarnings("deprecation")
    public HttpResponse getAllArtifactNames(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getAllArtifactNames(request));
    }

    public HttpResponse getArtifactMetadata(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getArtifactMetadata(request));
    }

    public HttpResponse getProjectFlowchartCount(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getProjectFlowchartCount(request));
    }
    
    /**
     * The save result from TFCProject becomes the reply body, so the client learns the outcome
     * only from that body.
     */
    public HttpResponse saveArtifactToFilesystem(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().saveArtifactToFilesystem(request));
    }
    
    public HttpResponse renameArtifactOnFilesystem(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().renameArtifactOnFilesystem(request));
    }
    
    public HttpResponse saveScriptToFilesystem(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().saveScriptToFilesystem(request));
    }
    
    /**
     * Deletes through TFCProject and returns its result; deleteArtifacts further down is a
     * separate TFCProject call.
     */
    public HttpResponse deleteArtifactFromFilesystem(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().deleteArtifactFromFilesystem(request));
    }

    /**
     * The handler name ends in OnFilesystem, but the TFCProject method is createProject; the same
     * holds for updateProjectOnFilesystem and updateProject below.
     */
    public HttpResponse createProjectOnFilesystem(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().createProject(request));
    }

    public HttpResponse updateProjectOnFilesystem(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().updateProject(request));
    }
    
    public HttpResponse deleteProjectFromFilesystem(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().deleteProjectFromFilesystem(request));
    }

    /**
     * Opens the images directory through a new ImageIdentificationUI and replies with an empty
     * body.
     */
    public HttpResponse openImagesDir(HttpRequest request) {
        ImageIdentificationUI ui = new ImageIdentificationUI();
        ui.openImagesDir(request);
        return new AccessControlAllowAllResponse();
    }

    /**
     * Exceptions from the snip capture are caught, printed and turned into an empty wrapped reply;
     * aiAssistIdentifyFromCursor below follows the same rule.
     */
    public HttpResponse aiAssistCaptureSnip(HttpRequest request) {
        try {
            return new AccessControlAllowAllResponse(new ImageIdentificationUI().captureSnip(request));
        } catch (Exception e) {
            e.printStackTrace();
            return new AccessControlAllowAllResponse();
        }
    }
    
    public HttpResponse aiAssistIdentifyFromCursor(HttpRequest request) {
        try {
            return new AccessControlAllowAllResponse(new ImageIdentificationUI().identifyFromCursor(request));
        } catch (Exception e) {
            e.printStackTrace();
            return new AccessControlAllowAllResponse();
        }
    }

    /**
     * The roots come from getScriptRoots(true), the same call setCurrentScriptDir uses to validate
     * a choice, so both handlers see one list.
     */
    public HttpResponse getScriptDirs(HttpRequest request) {
        String[] scriptDirs = Configuration.getScriptRoots(true);
        // Maps each root through Utils.toJSON and joins the results with commas inside brackets.
        // For two roots a and b the body is "[" + toJSON(a) + "," + toJSON(b) + "]", and an empty
        // roots array gives "[]".
        String responseString = "[" + Arrays.stream(scriptDirs).map(Utils::toJSON).collect(Collectors.joining(",")) + "]";
        HttpResponse response = new SimpleHttpResponse(responseString);
        // Content-Type is removed before application/json is added, so any type already on the
        // SimpleHttpResponse does not appear alongside the JSON one.
        response.removeHeader("Content-Type");
        response.addHeader("Content-Type", "application/json");
        return new AccessControlAllowAllResponse(response);
    }

    /**
     * Returns the directory held by TFCProject as plain text, with no JSON wrapping, unlike
     * getScriptDirs.
     */
    public HttpResponse getCurrentScriptDir(HttpRequest request) {
        String selectedDir = TFCProject.getInstance().getSelectedScriptsDir();
        return new AccessControlAllowAllResponse(new SimpleHttpResponse(selectedDir));
    }

    /**
     * Accepts a directory only if it matches, by exact case-sensitive String equality, an entry of
     * the getScriptRoots(true) list. A path that differs only in case or in a trailing separator
     * gets "failure".
     */
    public HttpResponse setCurrentScriptDir(HttpRequest request) {
        String selectedDir = request.getParameter("dir");
        String[] scriptDirs = Configuration.getScriptRoots(true);
        if (Arrays.asList(scriptDirs).contains(selectedDir)) {
            // On a match the choice is stored on the TFCProject instance and the body is
            // "success"; otherwise nothing changes and the body is "failure".
            TFCProject.getInstance().setSelectedScriptsDir(selectedDir);
            return new AccessControlAllowAllResponse(new SimpleHttpResponse("success"));
        } else {
            return new AccessControlAllowAllResponse(new SimpleHttpResponse("failure"));
        }
    }
    
    /**
     * Asks TFCProject to open the selected directory and replies with an empty string body.
     */
    public HttpResponse openCurrentScriptDir(HttpRequest request) {
        TFCProject.getInstance().openSelectedScriptsDir();
        return new AccessControlAllowAllResponse(new SimpleHttpResponse(""));
    }

    public HttpResponse getAllDdcsv(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getAllDdcsvInCurrentScriptDir(request));
    }
    
    public HttpResponse canCreateProject(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().canCreateProject(request));
    }

    public HttpResponse canCreateArtifact(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().canCreateArtifact(request));
    }

    public HttpResponse createProjectSuite(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().createProjectSuite(request));
    }

    public HttpResponse createFlowChartSuite(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().createFlowChartSuite(request));
    }

    public HttpResponse createPathSuite(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().createPathSuite(request));
    }
    
    public HttpResponse createPathScript(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().createPathScript(request));
    }
    
    public HttpResponse createLaunchScript(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().createLaunchScript(request));
    }

    public HttpResponse createValidValidationPathSuite(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().createValidValidationPathSuite(request));
    }
    
    public HttpResponse syncUsages(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().syncUsages(request));
    }

    public HttpResponse syncMultipleUsages(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().syncMultipleUsages(request));
    }
    
    public HttpResponse syncAllUsages(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().syncAllUsages(request));
    }
    
    public HttpResponse updateUsages(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().syncAllUsages(request));
    }

    public HttpResponse checkUsageMetadata(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().checkUsageMetadata(request));
    }

    /**
     * Concatenating the boolean with "" gives a body of exactly "true" or "false".
     */
    public HttpResponse isEditorMetadataEnabled(HttpRequest request) {
        String enabled = Configuration.isEditorMetadataEnabled() + "";
        return new AccessControlAllowAllResponse(new SimpleHttpResponse(enabled));
    }
    
    /**
     * Parses the file named by the "file" parameter and replies "success" regardless of what the
     * parse found. Because no checked exception is declared, only unchecked exceptions from
     * Metadata.parse can escape to the caller.
     */
    public HttpResponse createMetadata(HttpRequest request) {
        String file = request.getParameter("file");
        Metadata.parse(file);
        return new AccessControlAllowAllResponse(new SimpleHttpResponse("success"));
    }

    /**
     * Reads all function definitions first and runs Metadata.parseAll(true) only when editor
     * metadata is enabled and that list is empty, so once definitions exist, later calls skip the
     * full parse.
     */
    public HttpResponse checkAndCreateMetadata(HttpRequest request) {
        ArrayList<ArrayList<String>> result = Metadata.getAllFunctionDefinitions();
        // Example: enabled with 0 definitions triggers parsing, enabled with 12 does not, and
        // disabled never does; the body is "success" on every path.
        if (Configuration.isEditorMetadataEnabled() && result.size() == 0) {
            Metadata.parseAll(true);
        }
        return new AccessControlAllowAllResponse(new SimpleHttpResponse("success"));
    }

    /**
     * Delegates to a new EditorUI and replies "success" once refreshMetadata returns, whatever it
     * did.
     */
    public HttpResponse refreshMetadata(HttpRequest request) {
        EditorUI ui = new EditorUI();
        ui.refreshMetadata(request);
        return new AccessControlAllowAllResponse(new SimpleHttpResponse("success"));
    }

    public HttpResponse getArtifactUsages(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getArtifactUsages(request));
    }

    public HttpResponse updateArtifactUsages(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().updateArtifactUsages(request));
    }

    public HttpResponse removeArtifactUsages(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().removeArtifactUsages(request));
    }
    
    public HttpResponse getSAPLogonExePath(HttpRequest request) {
        String path = Configuration.getSAPLogonPath();
        return new AccessControlAllowAllResponse(new SimpleHttpResponse(path));
    }

    public HttpResponse getCustomJSFunctions(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getCustomJSFunctions(request));
    }

    /**
     * Uses the same playback-only gate as runSuite but calls EditorUI.runDistributed; when the
     * gate skips the call, the reply is still empty.
     */
    public HttpResponse runDistributedSuite(HttpRequest request) {
        if (!Configuration.isSahiPlaybackOnlyEnabled()) {
            EditorUI ui = new EditorUI();
            ui.runDistributed(request);
        }
        return new AccessControlAllowAllResponse();
    }

    public HttpResponse getEmailProperties(HttpRequest request) {
        String file = Configuration.getEmailProperties();
        return new AccessControlAllowAllResponse(new SimpleHttpResponse(file));
    }

    /**
     * InterruptedException is declared, not caught, so whatever EditorUI.schedulePlayback throws
     * of that type goes to the caller.
     */
    public HttpResponse schedulePlayback(HttpRequest request) throws InterruptedException {
        EditorUI ui = new EditorUI();
        ui.schedulePlayback(request);
        return new AccessControlAllowAllResponse();
    }

	/**
	 * Gated by playback-only mode like runSuite; the reply is empty whether or not the sync ran.
	 */
	public HttpResponse syncNodes(HttpRequest request) {
        if (!Configuration.isSahiPlaybackOnlyEnabled()) {
            EditorUI ui = new EditorUI();
            ui.syncNodes(request);
        }
        return new AccessControlAllowAllResponse();
    }

    /**
     * Passes the file path in the request to a new ControllerUI; the reply carries no body.
     */
    public HttpResponse setFilePathFromController(HttpRequest request) {
        (new ControllerUI()).setFilePathFromController(request);
        return new AccessControlAllowAllResponse();
    }

    public HttpResponse setMessageToAndroidViewer(HttpRequest request) {
        (new ControllerUI()).setMessageToAndroidViewer(request);
        return new AccessControlAllowAllResponse();
    }

    public HttpResponse setMessageToIOSViewer(HttpRequest request) {
        (new ControllerUI()).setMessageToIOSViewer(request);
        return new AccessControlAllowAllResponse();
    }

    /**
     * Replies "true" or "false" from File.exists on the raw filePath parameter. A relative path
     * resolves against the process working directory, and a null parameter makes the File
     * constructor throw NullPointerException.
     */
    public HttpResponse isFileExists(HttpRequest request) {
        String filePath = request.getParameter("filePath");
        File file = new File(filePath);
        return new AccessControlAllowAllResponse(new SimpleHttpResponse(file.exists() + ""));
    }

    public HttpResponse controllerOpened(HttpRequest request) {
        (new ControllerUI()).controllerOpened(request);
        return new AccessControlAllowAllResponse();
    }

    /**
     * Reads history through a new ControllerUI; addURLHistory below writes through another new
     * instance, so the history must be kept outside those objects.
     */
    public HttpResponse getURLHistory(HttpRequest request) {
        return new AccessControlAllowAllResponse(new ControllerUI().getURLHistory(request));
    }

    public HttpResponse addURLHistory(HttpRequest request) {
        (new ControllerUI()).addURLHistory(request);
        return new AccessControlAllowAllResponse();
    }

    public HttpResponse getStatus(HttpRequest request) {
        return new AccessControlAllowAllResponse(new EditorUI().getStatus(request));
    }

    /**
     * Unlike the static calls nearby, this one creates an instance of the command-package
     * Configuration before calling it.
     */
    public HttpResponse getCSVWordSeparatorAndScriptExtensions(HttpRequest request) {
        return new AccessControlAllowAllResponse(new net.sf.torlevia.command.Configuration().getCSVWordSeparatorAndScriptExtensions(request));
    }

    public HttpResponse getExposedJavaClassesTxtFile(HttpRequest request) {
        return new AccessControlAllowAllResponse(net.sf.torlevia.command.Configuration.getExposedJavaClassesTxtFile(request));
    }

    public HttpResponse getJavaDirName(HttpRequest request) {
        return new AccessControlAllowAllResponse(net.sf.torlevia.command.Configuration.getJavaDirName(request));
    }

    public HttpResponse getUserDataDir(HttpRequest request) {
        return new AccessControlAllowAllResponse(new SimpleHttpResponse(Configuration.getUserDataDir()));
    }

    public HttpResponse getArtifactsForMergeConflict(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getArtifactsForMergeConflict(request));
    }

    public HttpResponse markArtifactAsResolvedInMetadata(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().markArtifactAsResolvedInMetadata(request));
    }

    /**
     * Checks Windows, then Mac, then Linux, and returns the first match as "win", "mac" or
     * "linux"; only when none match is the body "other".
     */
    public HttpResponse getOSType(HttpRequest request) {
        if (Utils.isWindows())
            return new AccessControlAllowAllResponse(new SimpleHttpResponse("win"));
		else if (Utils.isMac())
			return new AccessControlAllowAllResponse(new SimpleHttpResponse("mac"));
		else if (Utils.isLinux())
			return new AccessControlAllowAllResponse(new SimpleHttpResponse("linux"));
			else return new AccessControlAllowAllResponse(new SimpleHttpResponse("other"));
	        }
    /**
     * Saves and reads flowchart view and filter types through separate new EditorUI instances, so
     * the stored values must outlive each instance.
     */
    public HttpResponse saveFlowchartViewType(HttpRequest request) {
        (new EditorUI()).saveFlowchartViewType(request);
        return new AccessControlAllowAllResponse();
    }

    public HttpResponse getFlowchartViewType(HttpRequest request) {
        return new AccessControlAllowAllResponse((new EditorUI()).getFlowchartViewType(request));
    }

    public HttpResponse saveFlowchartFilterType(HttpRequest request) {
        (new EditorUI()).saveFlowchartFilterType(request);
        return new AccessControlAllowAllResponse();
    }

    public HttpResponse getFlowchartFilterType(HttpRequest request) {
        return new AccessControlAllowAllResponse((new EditorUI()).getFlowchartFilterType(request));
    }

	/**
	 * Converts the "steps" parameter with SahiScript.convertStepToJSON and returns the text as is;
	 * jsonToStep below calls convertJSONToStep on the "json" parameter.
	 */
	public HttpResponse stepsToJSON(HttpRequest request) {
        String json = SahiScript.convertStepToJSON(request.getParameter("steps"));
		return new AccessControlAllowAllResponse(new SimpleHttpResponse(json));
	}

	public HttpResponse jsonToStep(HttpRequest request) {
        String step = SahiScript.convertJSONToStep(request.getParameter("json"));
		return new AccessControlAllowAllResponse(new SimpleHttpResponse(step));
	}

    public HttpResponse encryptMessage(HttpRequest request) {
        request.getParameter("key");
        // The whole request goes to the command-package Configuration.encrypt, and the response it
        // builds is what gets wrapped.
        HttpResponse encryptedResponse = net.sf.torlevia.command.Configuration.encrypt(request);
        return new AccessControlAllowAllResponse(encryptedResponse);
    }

    /**
     * IOException from refreshFileMetadata is declared rather than caught, so it reaches the
     * caller; on success the body is an empty string.
     */
    public HttpResponse refreshFileMetadata(HttpRequest request) throws IOException {
        TFCProject project = TFCProject.getInstance();
        project.refreshFileMetadata(request);
        return new AccessControlAllowAllResponse(new SimpleHttpResponse(""));
    }

	public HttpResponse refreshUsageMetadata(HttpRequest request) {
		TFCProject project = TFCProject.getInstance();
		return new AccessControlAllowAllResponse(project.refreshUsageMetadata(request));
	}

    /**
     * Also declares IOException, unlike getMergeConflictCountForProjects below, which declares no
     * checked exceptions.
     */
    public HttpResponse getMergeConflictCountForSingleProject(HttpRequest request) throws IOException {
        TFCProject project = TFCProject.getInstance();
        return new AccessControlAllowAllResponse(project.getMergeConflictCountForSingleProject(request));
    }

	public HttpResponse getMergeConflictCountForProjects(HttpRequest request) {
		TFCProject project = TFCProject.getInstance();
		return new AccessControlAllowAllResponse(project.getMergeConflictCountForProjects(request));
	}

	public HttpResponse getAllArtifactUsages(HttpRequest request) {
		TFCProject project = TFCProject.getInstance();
		return new AccessControlAllowAllResponse(project.getAllArtifactUsages(request));
	}

	public HttpResponse deleteArtifacts(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().deleteArtifacts(request));
	}

	/**
	 * Builds a new SahiAPIHelper per call and returns its generateAccessorApis result as the body.
	 */
	public HttpResponse generateAccessorApis(HttpRequest request) {
        return new AccessControlAllowAllResponse(new SahiAPIHelper().generateAccessorApis(request));
	}


	/**
	 * parseSteps and parseStep each use a fresh Script, so nothing parsed in one call stays on
	 * that object for the next.
	 */
	public HttpResponse parseSteps(HttpRequest request) {
		Script script = new Script();
    	return new AccessControlAllowAllResponse(script.parseSteps(request));
	}

	public HttpResponse parseStep(HttpRequest request) {
		Script script = new Script();
    	return new AccessControlAllowAllResponse(script.parseStep(request));
	}

    /**
     * Ignores the request and returns TFCProject's getFlowChartProps result.
     */
    public HttpResponse getFlowChartProperties(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().getFlowChartProps());
    }

    /**
     * The body is "true" only when Configuration.isGenainaAvailable() and
     * SahiGenainaConfiguration.isEnabled() both hold; since && short-circuits, isEnabled is not
     * called when Genaina is unavailable.
     */
    public HttpResponse isGenainaEnabled(HttpRequest request) {
        return new AccessControlAllowAllResponse(new SimpleHttpResponse(
                (Configuration.isGenainaAvailable() && SahiGenainaConfiguration.isEnabled()) + ""));
    }

    /**
     * Passes the request to TFCProject.flowchartPing and wraps its reply like the other project
     * handlers.
     */
    public HttpResponse flowchartPing(HttpRequest request) {
        return new AccessControlAllowAllResponse(TFCProject.getInstance().flowchartPing(request));
    }

}
