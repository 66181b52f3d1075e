/*
 * Converts HTML files, or one URL, to PDF with headless browsers driven over the DevTools
 * Protocol, one browser per thread id. print launches up to numInstances browsers, gives each a
 * first file through getNextFile and navigates its page to that file with threadId, pageWSUrl,
 * uuid, commandId and sahiPort in the query. processEvents, found through the static uuid
 * registry, stores a thread's PDF and returns its next encoded path, or closes the browser when
 * none is left. print and printURL block until openBrowsers reaches zero or their timeout closes
 * the browsers. A transformation map, when given, replaces disk for HTML input and PDF output.
 */
package net.sf.torlevia.cdp;

import in.co.torlevia.command.TFCProjectUtils;
import in.co.torlevia.util.Base64Codec;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.ws.WSClientEndpoint;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class CDPPrintToPdf {
    /*
    Use the uuid from class instance to identify the objects and get path to assign to each thread
    Use threadId to identify the headless instance
    Get commandId for current threadId
    Pass headless instance ws url details, uuid, commandId, threadId, pageWSUrl
    */

    private static Logger logger = Logger.getLogger("net.sf.torlevia.cdp.CDPPrintToPdf2");
    /**
     * Registry of live instances by uuid, which lets the static processEvents reach one;
     * closeBrowser removes an instance when its open-browser count drops to zero.
     */
    private static final Map<String, CDPPrintToPdf> instances = new HashMap<>();

    private final String uuid;
    private final List<String> filePaths;
    /**
     * Guards index in getNextFile and the decrement of openBrowsers in closeBrowser.
     */
    private final Object indexMutex = new Object();
    private Integer index;
    private volatile Integer openBrowsers = 0;
    private final int numInstances;
    private final String browserExePath;
    private final String profileDir;
    private String logDir = null;
    /**
     * browserInstances, browserEndpoints, pageEndpoints, assignedFiles and commandIds are parallel
     * lists indexed by thread id; each successful launch appends one entry to all five, so a
     * thread id is the position of a launched browser.
     */
    private List<Map<String, String>> browserInstances = new ArrayList<>();
    private List<WSClientEndpoint> browserEndpoints = new ArrayList<>();
    private List<WSClientEndpoint> pageEndpoints = new ArrayList<>();
    private List<String> assignedFiles = new ArrayList<>();
    private List<Integer> commandIds = new ArrayList<>();
    /**
     * Maps input file paths to HTML bytes in the zip input technique; PDF bytes are put back into
     * the same map under their derived names. Null means files are read from and written to disk.
     */
    private ConcurrentHashMap<String, byte[]> transformationData = null;

    /**
     * CDPPrintToPdf is used to launch headless browsers that print html files to pdf
     *
     * @param filePaths      list of html path to be converted to pdf on disk
     * @param numInstances   number of browsers to be launched
     * @param browserName    browser name
     * @param browserExePath browser executable path
     */
    private CDPPrintToPdf(List<String> filePaths, int numInstances, String browserName, String browserExePath) {
        uuid = UUID.randomUUID().toString();
        this.filePaths = filePaths;
        index = 0; // index is used to choose assigned file to a thread from available files
        if (filePaths != null && !filePaths.isEmpty()) {
            // Example: 3 files with 5 instances requested launches 3 browsers.
            this.numInstances = Math.min(filePaths.size(), numInstances); // lower of the two
        } else {
            this.numInstances = numInstances; // irrelevant if no filepaths specified
        }
        this.browserExePath = browserExePath;
        // Each browser later gets its own headless<threadId> profile under this directory, so
        // parallel browsers do not share user data.
        profileDir = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getTempDir(), "browser/" + browserName + "/profiles"));
    }

    /**
     * getCDPPrintToPdf instance controlled by uuid, properties relevant for this instance
     *
     * @param filePaths      list of html path to be converted to pdf on disk
     * @param numInstances   number of browsers to be launched
     * @param browserName    browser name
     * @param browserExePath browser executable path
     * @return instance of this class
     */
    public static CDPPrintToPdf getCDPPrintToPdfInstance(List<String> filePaths, int numInstances, String browserName, String browserExePath) {
        CDPPrintToPdf instance = new CDPPrintToPdf(filePaths, numInstances, browserName, browserExePath);
        instances.put(instance.getInstanceId(), instance);
        return instance;
    }

    public void setLogDir(String logDir) {
        this.logDir = Utils.makePathOSIndependent(logDir);
    }

    public String getInstanceId() {
        return uuid;
    }

    /**
     * Gives each thread one reused temp HTML name, threadId.html, under logDir, mirroring the
     * file's folder through Utils.getRelativePath when the file is not directly in logDir; logDir
     * is set only by setLogDir. Example: thread 2 with a file directly in logDir gets
     * logDir/2.html.
     */
    public String getTempHtmlFilePath(String filePath, int threadId) {
        File f = new File(filePath);
        if (Utils.makePathOSIndependent(f.getParentFile().getAbsolutePath()).equals(logDir)) {
            return Utils.concatPaths(logDir, threadId + ".html");
        } else {
            String relativePath = Utils.getRelativePath(f.getParentFile().getAbsolutePath(), logDir);
            return Utils.makePathOSIndependent(logDir + "/" + relativePath + "/" + threadId + ".html");
        }
    }

    /**
     * Hands out files in list order across threads; with a transformation map, entries missing
     * from it are skipped. Example: files [a, b, c] with only c in the map returns c and leaves
     * index at 3, so every later call returns an empty string. The result is also recorded as the
     * thread's assigned file.
     */
    public String getNextFile(int threadId) {
        synchronized (indexMutex) {
            if (filePaths == null || index >= filePaths.size()) {
                return ""; // no more files to process, return empty string
            }
            String filePath;
            do { // if transformationData exists, get another file in filePaths
                if (index >= filePaths.size()) {
                    return ""; // none of the remaining files is in transformationData
                }
                filePath = filePaths.get(index++);
            } while (transformationData != null && !transformationData.containsKey(filePath));
            assignedFiles.set(threadId, filePath);
            return filePath;
        }
    }

    private String getNavigateCommand(int commandId, String url) {
        return "{\"id\": " + commandId + ", \"method\": \"Page.navigate\", \"params\": {\"url\": \"" + url + "\"}}";
    }

    /**
     * Reads the target list from the browser's HTTP /json endpoint and returns the WebSocket URL
     * of the first page target, or null when there is none.
     */
    private String getPageWSEndpoint(String hostAndPort) {
        String json = Utils.readURLAsString("http://" + hostAndPort + "/json");
        NativeArray nJson = (NativeArray) TFCProjectUtils.parseJSON(json);
        for (Object propsObj : nJson) {
            NativeObject nPageObj = (NativeObject) propsObj;
            if ("page".equals(nPageObj.get("type"))) {
                return ((String) nPageObj.get("webSocketDebuggerUrl"));
            }
        }
        return null; // no page target found
    }

    private Map<String, String> getWSUrlParts(String wsEndpoint) throws URISyntaxException {
        if (!(wsEndpoint.startsWith("ws://") || wsEndpoint.startsWith("wss://"))) {
            return null;
        }
        Map<String, String> wsParts = new HashMap<>();
        String protocol = wsEndpoint.substring(0, wsEndpoint.indexOf("://") + "://".length());
        String hostAndPort = wsEndpoint.substring(wsEndpoint.indexOf("://") + "://".length(), wsEndpoint.indexOf("/devtools/"));
        String browserId = wsEndpoint.substring(wsEndpoint.lastIndexOf("/") + 1);
        String pageWSEndpointStr = getPageWSEndpoint(hostAndPort);
        if (pageWSEndpointStr == null) { // no page target found
            return null;
        }
        String pageId = pageWSEndpointStr.substring(pageWSEndpointStr.lastIndexOf("/") + 1);
        String browserWSUrl = protocol + hostAndPort + "/devtools/browser/" + browserId;
        String pageWSUrl = protocol + hostAndPort + "/devtools/page/" + pageId;
        wsParts.put("protocol", protocol);
        wsParts.put("host", hostAndPort);
        wsParts.put("browserId", browserId);
        wsParts.put("pageId", pageId);
        wsParts.put("browserWSUrl", browserWSUrl);
        wsParts.put("pageWSUrl", pageWSUrl);
        return wsParts;
    }

    /**
     * Port 0 leaves the debugging port to the browser, so the endpoint must be learned from
     * Utils.executeAndGetDevToolsEndpoint instead of built; null is returned if it cannot be found
     * or parsed.
     */
    private Map<String, String> getBrowserInstance(int threadId) throws Exception {
        logger.info("Launching headless instance: " + threadId);
        String[] command = {
                browserExePath,
                "--headless",
                "--disable-extensions",
                "--incognito",
                "--user-data-dir=" + profileDir + "/headless" + threadId,
                "--remote-debugging-port=0",
                "--remote-allow-origins=*"
        };
        String wsDevToolsEndpoint = Utils.executeAndGetDevToolsEndpoint(command, null);
        if (wsDevToolsEndpoint == null) {
            logger.warning("Unable to launch browser instance [" + threadId + "] " + browserExePath
                    + " devtoolsurl not found :: " + wsDevToolsEndpoint);
            logger.warning("Please check for any already running instances and terminate them before trying again.");
            return null;
        }
        Map<String, String> wsUrlParts = getWSUrlParts(wsDevToolsEndpoint);
        if (wsUrlParts == null) {
            logger.warning("Unable to launch browser instance [" + threadId + "] " + browserExePath
                    + " due to error in parsing devtools endpoint :: " + wsDevToolsEndpoint);
            return null;
        }
        return wsUrlParts;
    }

    /**
     * The timeout loops in print and printURL call this on every pass, so the cleared slot is what
     * keeps openBrowsers from being counted down more than once per browser.
     */
    private void closeBrowser(int threadId) {
        WSClientEndpoint browserEndpoint = browserEndpoints.get(threadId);
        if (browserEndpoint == null) {
            return; // browser is closed (or) not opened yet for this thread Id
        }
        Integer commandId = commandIds.get(threadId);
        browserEndpoints.set(threadId, null); // closed: a later call for this thread does nothing
        closeBrowser(browserEndpoint, commandId);
    }

    private void closeBrowser(WSClientEndpoint browserWSEndpoint, int commandId) {
        String closeCommand = "{\"id\": " + commandId + ", \"method\": \"Browser.close\" }";
        browserWSEndpoint.sendMessage(closeCommand);
        synchronized (indexMutex) {
            // The wait loops in print and printURL end once this count drops to zero. Each
            // launched browser adds one.
            if ((openBrowsers -= 1) == 0) { // no browsers left open for this instance
                instances.remove(uuid);
            }
        }
    }

    public void closeAllBrowsers() {
        for (int i = 0; i < browserInstances.size(); i++) {
            closeBrowser(i);
        }
    }

    public int getCommandId(int threadId) {
        return commandIds.get(threadId);
    }

    /**
     * Command ids start at 1 per thread and only grow; navigateBrowserToPage and processEvents
     * advance them.
     */
    public int incrementCommandId(int threadId) {
        commandIds.set(threadId, commandIds.get(threadId) + 1);
        return commandIds.get(threadId);
    }

    private void navigateBrowserToPage(WSClientEndpoint pageClientEndpoint, String filePath, int threadId, String pageWSUrl) {
        navigateBrowserToPage(pageClientEndpoint, filePath, threadId, pageWSUrl, false);
    }

    /**
     * Sends Page.enable with the thread's current id, pauses 100 ms, then navigates with the next
     * id, which is also passed to the page as commandId. Example: a thread at id 1 sends
     * Page.enable as 1 and Page.navigate as 2 with commandId=2 in the query. With isURL the
     * address is used as given.
     */
    private void navigateBrowserToPage(WSClientEndpoint pageClientEndpoint, String filePath, int threadId, String pageWSUrl, boolean isURL) {
        int commandId = getCommandId(threadId);
        String htmlFilePath = "";
        String pageEnableCommand = "{\"id\": " + commandId + ", \"method\": \"Page.enable\"}";
        pageClientEndpoint.sendMessage(pageEnableCommand);
        Utils.sleep(100);
        commandId = incrementCommandId(threadId);
        String url = filePath;
        if (!isURL) {
            // The HTML bytes are written to the thread's temp file and that file is loaded instead
            // of the input path.
            if (transformationData != null) { // zip input technique
                htmlFilePath = getTempHtmlFilePath(filePath, threadId);
                writeHtmlFile(htmlFilePath, filePath);
                url = htmlFilePath.replace("\\", "/");
            } else {
                url = Utils.makePathOSIndependent(filePath);
            }
            // encode each path segment separately
            url = Arrays.stream(url.split("/")).map(Utils::encode).collect(Collectors.joining("/"));
            // Turns any + the encoder left for spaces into %20, since + would be read literally in
            // a file URL.
            url = url.replace("+", "%20");
            // keep the drive letter colon unencoded
            if (url.contains("%3A") && url.indexOf("%3A") < url.indexOf("/")) {
                url = url.replaceFirst("%3A", ":");
            }
            url = "file:///" + url;
        }
        // pass the instance details to the page
        if (!url.contains("?")) {
            url += "?";
        } else {
            url += "&";
        }
        // pageWSUrl is encoded because it holds : and / characters; commandId equals the id of the
        // navigate command being sent.
        url += "threadId=" + threadId + "&pageWSUrl=" + Utils.encode(pageWSUrl)
                + "&uuid=" + Utils.encode(uuid) + "&commandId=" + commandIds.get(threadId)
                + "&sahiPort=" + Configuration.getPort();
        String pageNavigateCommand = getNavigateCommand(commandId, url);
        pageClientEndpoint.sendMessage(pageNavigateCommand);
    }

    /**
     * Copies the input's bytes from the transformation map to the temp file, creating its folders
     * first; the map must be non-null here.
     */
    private void writeHtmlFile(String htmlFilePath, String filePath) {
        htmlFilePath = Utils.makePathOSIndependent(htmlFilePath);
        File f = new File(htmlFilePath);
        f.getParentFile().mkdirs();
        byte[] fileContentBytes = transformationData.get(filePath);
        Utils.writeFile(fileContentBytes, htmlFilePath, true);
    }

    /**
     * With a transformation map the PDF bytes are stored in it under fileName, prefixed by the
     * folder path relative to the zip root when the parent is not that root; without one they are
     * written to parentDir on disk, except for http names, which are then neither stored nor
     * written.
     */
    private void writeFile(String parentDir, String fileName, String base64EncodedData) {
        byte[] dataBytes = Base64Codec.fromBase64(base64EncodedData);
        String fullPath = fileName;
        String zipDir = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getPlayBackLogsRoot(), "zip"));
        if (transformationData != null) { // zip input technique
            if (parentDir != null && !parentDir.equals(zipDir)) {
                parentDir = Utils.getRelativePath(parentDir, zipDir);
                fullPath = Utils.makePathOSIndependent(parentDir + "/" + fileName);
            }
        }
        if (transformationData != null) {
            transformationData.put(fullPath, dataBytes);
        } else if (!fileName.startsWith("http")) {
            fullPath = Utils.makePathOSIndependent(Utils.concatPaths(parentDir, fileName));
            Utils.writeFile(dataBytes, fullPath, true);
        }
    }

    /**
     * Derives the output name from the thread's assigned entry: a local path becomes its file name
     * with a trailing .html turned to .pdf, alongside its absolute parent folder; a URL is passed
     * on unchanged with no folder.
     */
    public void printPDF(int threadId, String base64EncodedData) {
        String assignedFilePath = assignedFiles.get(threadId);
        String parentDir = null;
        if (!assignedFilePath.startsWith("http")) {
            File f = new File(assignedFilePath);
            String fileName = f.getName();
            assignedFilePath = fileName.replaceAll(".html$", ".pdf");
            parentDir = Utils.makePathOSIndependent(f.getParentFile().getAbsolutePath());
            f.delete(); // temp html file no longer required
        }
        writeFile(parentDir, assignedFilePath, base64EncodedData);
    }

    public static String processEvents(String uuid, int threadId, String base64EncodedData) {
        CDPPrintToPdf instance = instances.get(uuid);
        instance.printPDF(threadId, base64EncodedData);
        String filePath = instance.getNextFile(threadId);
        if (filePath.isEmpty()) { // no more files left for this thread
            instance.closeBrowser(threadId);
            return "";
        }
        if (instance.transformationData != null) { // zip input technique
            String htmlFilePath = instance.getTempHtmlFilePath(filePath, threadId);
            instance.writeHtmlFile(htmlFilePath, filePath);
            instance.incrementCommandId(threadId);
            filePath = htmlFilePath;
        }
        if (!filePath.startsWith("http://") && !filePath.startsWith("https://")) {
            filePath = Utils.makePathOSIndependent(filePath);
            filePath = Arrays.stream(filePath.split("/")).map(Utils::encode).collect(Collectors.joining("/"));
            filePath = filePath.replace("+", "%20");
            // keep the drive letter colon unencoded
            if (filePath.contains("%3A") && filePath.indexOf("%3A") < filePath.indexOf("/")) {
                filePath = filePath.replaceFirst("%3A", ":");
            }
        }
        return filePath;
    }

    public void print() throws Exception {
        print(null);
    }

    /**
     * Prints a single URL on one browser as thread 0; the map is set even when null, unlike print,
     * so a null map leaves nothing stored for the URL. Waits for the browser to close, closing it
     * itself after 30 seconds.
     */
    public void printURL(String url, ConcurrentHashMap<String, byte[]> transformationData) throws Exception {
        int threadId = 0;
        this.transformationData = transformationData;
        Map<String, String> instanceDetails = getBrowserInstance(0);
        if (instanceDetails == null) {
            return;
        }
        WSClientEndpoint browserEndpoint;
        WSClientEndpoint pageEndpoint;
        try {
            browserEndpoint = new WSClientEndpoint(new URI(instanceDetails.get("browserWSUrl")));
            pageEndpoint = new WSClientEndpoint(new URI(instanceDetails.get("pageWSUrl")));
        } catch (URISyntaxException e) {
            logger.severe("Unable to connect to browser websocket endpoints: \n" + instanceDetails.get("browserWSUrl")
                    + " or " + instanceDetails.get("pageWSUrl") + " ::\n" + e.getMessage());
            logger.severe(Utils.getStackTraceString(e));
            return;
        }
        browserInstances.add(instanceDetails); // used to kill the instances
        browserEndpoints.add(browserEndpoint); // used to send browser.close command
        pageEndpoints.add(pageEndpoint);
        assignedFiles.add(null);
        commandIds.add(1);
        openBrowsers++;
        assignedFiles.set(threadId, url);
        navigateBrowserToPage(pageEndpoint, url, 0, instanceDetails.get("pageWSUrl"), true);
        long startTimeMs = new Date().getTime();
        long thirtySecs = 30 * 1000; // wait for max 30 secs
        while (openBrowsers > 0) {
            Utils.sleep(100);
            long currentTimeMs = new Date().getTime();
            if ((currentTimeMs - startTimeMs) > thirtySecs) {
                closeBrowser(0);
            }
        }
    }

    /**
     * Launches all browsers first, then navigates them in a second pass, and waits until every
     * browser is closed, either by processEvents running out of files or by the ten-minute limit.
     * A null map keeps any map already set on the instance.
     */
    public void print(ConcurrentHashMap<String, byte[]> transformationData) throws Exception {
        int threadId = 0;
        if (transformationData != null) {
            this.transformationData = transformationData;
        }
        // threadId counts only successful launches, so a failed launch leaves no gap in the
        // per-thread lists.
        for (int i = 0; i < numInstances; i++) {
            Map<String, String> instanceDetails = getBrowserInstance(i);
            if (instanceDetails == null) {
                continue;
            }
            WSClientEndpoint browserEndpoint;
            WSClientEndpoint pageEndpoint;
            try {
                browserEndpoint = new WSClientEndpoint(new URI(instanceDetails.get("browserWSUrl")));
                pageEndpoint = new WSClientEndpoint(new URI(instanceDetails.get("pageWSUrl")));
            } catch (URISyntaxException e) {
                logger.severe("Unable to connect to browser websocket endpoints: \n" + instanceDetails.get("browserWSUrl")
                        + " or " + instanceDetails.get("pageWSUrl") + " ::\n" + e.getMessage());
                logger.severe(Utils.getStackTraceString(e));
                continue;
            }
            browserInstances.add(instanceDetails); // used to kill the instances
            browserEndpoints.add(browserEndpoint); // used to send browser.close command
            pageEndpoints.add(pageEndpoint);
            assignedFiles.add(null);
            commandIds.add(1);
            openBrowsers++;
            String filePath = getNextFile(threadId);
            assignedFiles.set(threadId, filePath);
            threadId++;
        }
        for (int i = 0; i < threadId; i++) {
            Map<String, String> instanceDetails = browserInstances.get(i);
            navigateBrowserToPage(pageEndpoints.get(i), assignedFiles.get(i), i, instanceDetails.get("pageWSUrl"));
        }
        long startTimeMs = new Date().getTime();
        long tenMinsMs = 10 * 60 * 1000; // kill browsers after 10 mins, do not wait for indefinite time
        while (openBrowsers > 0) {
            Utils.sleep(100);
            long currentTimeMs = new Date().getTime();
            if ((currentTimeMs - startTimeMs) > tenMinsMs) {
                for (int i = 0; i < threadId; i++) {
                    closeBrowser(i);
                }
            }
        }
    }

    public static void killAllHeadlessInstances() {
        // Iterates over a copy because closing an instance's last browser removes it from
        // instances, which would otherwise disturb the iteration.
        for (CDPPrintToPdf instance : new ArrayList<>(instances.values())) {
            instance.closeAllBrowsers();
        }
    }
}
