/*
 * Gathers the files a test script depends on, and rewrites or extends suite files and scenario
 * tables. getPathsForZip and its flowchart variant feed each script to getResourceFilesRecursive.
 * That method calls getIncludedFiles, which walks _include lines and loadSahi rows depth first,
 * and getResourceFiles, which turns each _resource pattern into paths through getPathsFromRegex
 * and listFiles. The two extension arrays must be set through their setters before any of this
 * runs. All callers share the static addJavaClassesForDrun flag: getIncludedLines sets it and
 * getIncludedFiles reads and resets it. Visited sets passed down the calls stop a file from being
 * scanned twice.
 */
package net.sf.torlevia.script;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.test.SuiteLoaderForPaths;
import net.sf.torlevia.util.CSV;
import net.sf.torlevia.util.ClassUtils;
import net.sf.torlevia.util.ExcelPOI;
import net.sf.torlevia.util.FileAccessException;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;

public class ScriptHelper {
    private static final Logger logger = Logger.getLogger(ScriptHelper.class.getName());

    /**
     * Both arrays stay null until their setters run; isSahiScriptFile and isSahiScenarioFile loop
     * over them, so calling either before then throws a NullPointerException.
     */
    private static String[] sahiScriptExtensions;
    private static String[] sahiScenarioExtensions;
    public static long timeTaken = 0;
    /**
     * getIncludedLines sets this to true on the first _importJava or _loadJavaInstance line.
     * getIncludedFiles copies it for the current script and clears it before reading that script's
     * includes.
     */
    public static boolean addJavaClassesForDrun = false;
    private static String resourceRegex = ".*_resource[\\s]*\\([\\s]*[\"|'](.*)[\"|'][\\s]*\\).*";
    private static Pattern resourcePattern = Pattern.compile(resourceRegex);

    public static void setSahiScriptExtensions(String[] extensions) {
        sahiScriptExtensions = extensions;
    }

    public static void setSahiScenarioExtensions(String[] extensions) {
        sahiScenarioExtensions = extensions;
    }

    /**
     * This is a plain suffix test against every configured extension, so a path ending in any of
     * them counts; with an empty array it returns false.
     */
    public static boolean isSahiScriptFile(String path) {
        for (String extension : sahiScriptExtensions) {
            if (path.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSahiScenarioFile(String path) {
        for (String extension : sahiScenarioExtensions) {
            if (path.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds files under dir whose path matches patternList, one segment per directory level below
     * startDir, and appends them to paths. The FileFilter is used only for its side effects,
     * recursing into matching directories. Entries that fail validateFileAccess are skipped
     * silently.
     */
    private static void listFiles(final String startDir, String dir, final List<String> patternList, final ArrayList<String> paths) {

        File directory = new File(dir);
        Utils.validateFileAccessForDirectoriesThrowException(directory);
        directory.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                String path = pathname.getPath().replace("\\", "/");
                try {
                    Utils.validateFileAccess(pathname);
                } catch (FileAccessException fae) {
                    return false;
                } catch (IOException e) {
                    return false;
                }

                // A lone ".*" segment means every file in the whole subtree is taken, at any
                // depth.
                if (patternList.size() == 1 && ".*".equals(patternList.get(0))) {
                    if (path.matches(".*")) {
                        if (pathname.isDirectory()) {
                            listFiles(startDir, path, patternList, paths);
                        } else {
                            paths.add(path);
                        }
                    }
                } else {
                    // This is the depth of dir below startDir, plus one. With startDir "/s", dir
                    // "/s" gives "".split("/") of length 1, so segment 0 is used. Dir "/s/a" gives
                    // ["", "a"], length 2, so segment 1 is used.
                    int patternIx = dir.replace(startDir, "").split("/").length;

                    // Entries deeper than the pattern has segments are ignored.
                    if (patternList.size() >= patternIx) {
                        String pattern = patternList.get(patternIx - 1);
                        List<String> pList = null;
                        boolean addPath = false;
                        // A ".*" segment switches the subtree below to match-all mode: the
                        // recursive call gets the single-segment list, and files at this level are
                        // taken as well.
                        if (".*".equals(pattern)) {
                            pList = Arrays.asList(new String[]{pattern});
                            addPath = true;
                        } else {
                            pList = patternList;
                            // This avoids a doubled slash when dir already ends in "/".
                            if (dir.matches(".*/$")) {
                                pattern = dir + pattern;
                            } else {
                                pattern = dir + "/" + pattern;
                            }
                            // Each segment is matched against the whole path. "*" becomes "[^/]*"
                            // so it never crosses a "/", and the rest is quoted, so it is taken
                            // literally. With dir "/s" and segment "*.sah" the regex is
                            // "\Q/s/\E[^/]*\Q.sah\E".
                            pattern = Pattern.quote(pattern).replace("*", "\\E[^/]*\\Q");
                            addPath = (patternIx == patternList.size());
                        }

                        if (path.matches(pattern)) {
                            if (pathname.isDirectory()) {
                                listFiles(startDir, path, pList, paths);
                            } else {
                                if (addPath) paths.add(path);
                            }
                        }
                    }
                }
                // Returning false keeps the array that listFiles returns empty; results travel
                // only through paths.
                return false;
            }
        });
    }


    /**
     * Starts with an empty visited set, so a repeated pattern is only caught within this one call
     * tree.
     */
    public static void getPathsFromRegex(String filePath, String pattern, ArrayList<String> paths) {
        getPathsFromRegex(filePath, pattern, paths, new HashSet<String>());
    }

    public static void getPathsFromRegex(String filePath, String pattern, ArrayList<String> paths, final Set<String> visited) {
        String dir = "";

        if (pattern.indexOf("*") != -1) {
            String dirPrefix = pattern.substring(0, pattern.indexOf("*"));
            dirPrefix = dirPrefix.substring(0, dirPrefix.lastIndexOf("/") + 1);
            dir = Utils.concatPaths(filePath, dirPrefix).replace("\\", "/");

            pattern = pattern.substring(dirPrefix.length());
            if (pattern.endsWith("/")) {
                pattern = pattern + ".*";
            }
        } else {
            // With no wildcard, the pattern names one file or directory. A file becomes its own
            // name, searched in its parent directory; anything else becomes ".*", which takes the
            // whole tree.
            dir = Utils.concatPaths(filePath, pattern);
            String dirPath = dir.replace("\\", "/");
            if (visited.contains(dirPath)) return;
            visited.add(dirPath);

            File f = new File(dir);
            if (f.isFile()) {
                pattern = f.getName();
                dir = f.getParent();
            } else {
                pattern = ".*";
            }
            dir = dir.replace("\\", "/");
        }
        final List<String> patternList = Arrays.asList(pattern.split("/"));

        listFiles(dir, dir, patternList, paths);
    }

    public static ArrayList<String> getResourceFilesRecursive(String filePath) {
        return getResourceFilesRecursive(filePath, false);
    }

    /**
     * Returns every file, at any depth, under the snips directory that Utils names inside
     * scriptDir.
     */
    public static ArrayList<String> getSnipsFiles(String scriptDir) {
        final String snipDir = Utils.concatPaths(scriptDir, Utils.getSnipsDirName()).replace("\\", "/");
        ArrayList<String> snipsList = new ArrayList<>();
        List<String> patternList = new ArrayList<String>();
        patternList.add(".*");
        listFiles(snipDir, snipDir, patternList, snipsList);
        return snipsList;
    }

    public static ArrayList<String> getResourceFilesRecursive(String filePath, boolean addIncludes) {
        // Map.of builds a map that cannot be changed, but the two sets inside it can, and each
        // call gets new ones.
        return getResourceFilesRecursive(filePath, addIncludes, Map.of("include", new HashSet<String>(), "resource", new HashSet<String>()));
    }

    /**
     * Gathers the includes of filePath, then the resources of each existing script or scenario
     * include, then those of filePath itself. The visited map carries state across calls, so
     * getPathsForZip does not scan the same file twice. Any exception is logged, and whatever has
     * been gathered so far is returned.
     */
    public static ArrayList<String> getResourceFilesRecursive(String filePath, boolean addIncludes, final Map<String, Set<String>> visited) {
        filePath = filePath.replace("\\", "/");
        ArrayList<String> resourceList = new ArrayList<>();
        Set<String> visitedInclude = visited.get("include");
        // A file already reached as an include of an earlier call returns an empty list, because
        // its resources were gathered in that call.
        if (visitedInclude.contains(filePath)) return resourceList;
        ArrayList<String> includeList = new ArrayList<>();
        try {
            includeList = getIncludedFiles(filePath, includeList, visitedInclude);
            // Marking the includes here makes a later call that starts from one of them return
            // early at the check above.
            visitedInclude.addAll(includeList);

            Set<String> visitedResource = visited.get("resource");
            for (int i = 0, includeListSize = includeList.size(); i < includeListSize; i++) {
                String path = includeList.get(i).replace("\\", "/");
                // Entries matching neither extension list are not scanned for resources, but they
                // are still returned when addIncludes is set.
                if (!isSahiScriptFile(path) && !isSahiScenarioFile(path)) continue;
                if (!new File(path).exists()) {
                    continue;
                }
                if (!visitedResource.contains(path)) {
                    resourceList = getResourceFiles(path, resourceList, visitedResource);
                    visitedResource.add(path);
                }
            }
            // The script's own resources are gathered last, after those of its includes.
            if (!visitedResource.contains(filePath)) {
                resourceList = getResourceFiles(filePath, resourceList, visitedResource);
                visitedResource.add(filePath);
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        if (addIncludes) {
            resourceList.addAll(includeList);
        }
        return resourceList;
    }

    public static ArrayList<String> getResourceFiles(String filePath, ArrayList<String> resourceList) {
        return getResourceFiles(filePath, resourceList, new HashSet<String>());
    }

    /**
     * Plain scripts, read from a URL or from disk, are scanned for _resource lines. Scenario
     * tables (.xls, .xlsx, .s.csv) are read as grids instead. A path matching both extension lists
     * goes to the scenario branch, and an Excel read error leaves the list unchanged.
     */
    public static ArrayList<String> getResourceFiles(String filePath, ArrayList<String> resourceList, Set<String> visited) {
        if (isSahiScriptFile(filePath) && !isSahiScenarioFile(filePath)) {
            byte[] contents = Utils.isURL(filePath) ? Utils.readURL(filePath) : Utils.readFile(filePath);
            String[] lines = getResourceLines(contents);
            // Lines are walked from the last to the first, so the matches of the last _resource
            // line come first in the list.
            for (int i = lines.length - 1; i >= 0; i--) {
                String line = lines[i].trim();
                String resourceSt = "";
                Matcher m = resourcePattern.matcher(line.trim());
                if (m.matches()) {
                    // Group offsets are taken from line, which is already trimmed, so they line up
                    // with the trimmed text that was matched.
                    resourceSt = line.substring(m.start(1), m.end(1));
                }
                if (!"".equals(resourceSt)) {
                    getPathsFromRegex(filePath, resourceSt, resourceList, visited);
                }
            }
        } else if (isSahiScenarioFile(filePath)) {
            if (filePath.endsWith(".xls") || filePath.endsWith(".xlsx")) {
                ExcelPOI excelPOI = new ExcelPOI(filePath);
                try {
                    resourceList = getResourceFilesFromExcel(excelPOI.getData(), filePath, resourceList);
                } catch (Exception e) {
                }
            } else if (filePath.endsWith(".s.csv")) {
                String[][] data = readCSVAs2Darray(filePath);
                resourceList = getResourceFilesFromExcel(data, filePath, resourceList);
            }
        }

        return resourceList;

    }

    /**
     * Row 0 is the header and is skipped, as are rows whose first cell starts with "//". A row
     * whose keyword cell is "_resource" gives a pattern in the next cell, with its quotes removed.
     * Any other row can name a data-drive file in the "data" column. When the table has no keyword
     * header, column 0 is used as the keyword column.
     */
    private static ArrayList<String> getResourceFilesFromExcel(String[][] data, String filePath, ArrayList<String> resourceList) {
        int keywordColumnIndex = getKeyWordStartIndex(data);
        int dataColumnIndex = getDataColumnIndex(data);
        for (int i = 1; i < data.length; i++) {
            String[] row = data[i];
            if (row.length >= keywordColumnIndex + 2 && !row[0].trim().startsWith("//")
                    && row[keywordColumnIndex].trim().equals("_resource")) {
                String resourceSt = row[keywordColumnIndex + 1].replace("'", "").replace("\"", "").trim();
                if (!"".equals(resourceSt)) {
                    // This overload starts a new visited set, so repeats are not shared with the
                    // script-side scan.
                    getPathsFromRegex(filePath, resourceSt, resourceList);
                }
            } else if (dataColumnIndex != -1 && row.length > dataColumnIndex
                    && !row[0].trim().startsWith("//")) {
                if (!Utils.isBlankOrNull(row[dataColumnIndex].trim())) {
                    String dataDriveFile = getDataDriveFileName(row[dataColumnIndex].trim());
                    if (!Utils.isBlankOrNull(dataDriveFile)) {
                        getPathsFromRegex(filePath, dataDriveFile, resourceList);
                    }
                }
            }
        }

        return resourceList;
    }


    /**
     * The text is decoded with the platform default charset. A quick substring test skips the
     * split for files without _resource, and the result holds only the trimmed lines that begin
     * with it.
     */
    public static String[] getResourceLines(byte[] bytes) {
        String s = new String(bytes);
        ArrayList<String> resourceLines = new ArrayList<>();
        if (s.indexOf("_resource") > -1) {
            // Removing carriage returns lets files with CRLF line ends split cleanly on "\n".
            s = s.trim().replaceAll("\\\r", "");
            String[] lines = s.split("\n");
            for (String line : lines) {
                String token = line.trim();
                if (token.startsWith("_resource")) {
                    resourceLines.add(token);
                }
            }
        }
        return resourceLines.toArray(new String[0]);
    }


    /**
     * Each inner list becomes its own array, so rows keep their own lengths.
     */
    public static String[][] list2DToArray2D(ArrayList<ArrayList<String>> list2D) {
        String[][] data2D = null;
        data2D = new String[list2D.size()][];
        for (int i = 0; i < list2D.size(); i++) {
            ArrayList<String> row = list2D.get(i);
            data2D[i] = row.toArray(new String[row.size()]);
        }
        return data2D;
    }

    /**
     * The path is checked against restrictedDirs before anything is read.
     */
    public static String[][] restrictedReadCSVAs2Darray(String[] restrictedDirs, String filePath) {
        Utils.validateFileAccessForDirectoriesThrowException(new File(filePath), restrictedDirs);
        return readCSVAs2Darray(filePath);
    }

    /**
     * The grid may be ragged: each row is as long as its CSV record.
     */
    public static String[][] readCSVAs2Darray(String filePath) {
        List<List<String>> csvData = CSV.readCSVDataAs2DList(filePath, false);
        String[][] data = new String[csvData.size()][];
        for (int i = 0; i < csvData.size(); i++) {
            List<String> row = csvData.get(i);
            data[i] = row.toArray(new String[row.size()]);
        }
        return data;
    }

    public static String getInclude(String line, boolean includeOnce) {
        return getInclude(line, includeOnce, false);
    }

    /**
     * _includeOnce wins when both flags are set. Group 1 is lazy and stops at the first closing
     * quote, which must be followed by optional spaces and then one character from the bracketed
     * set, such as ")" or ",". For _include("lib/a.sah"); the result is lib/a.sah. The keyword
     * must be followed by spaces and "(", so an _includeOnce line does not match the plain
     * _include form. The method returns null when nothing matches.
     */
    public static String getInclude(String line, boolean includeOnce, boolean includeAR) {
        String include = includeOnce ? "_includeOnce" : (includeAR ? "_includeAR" : "_include");
        String re = ".*" + include + "[\\s]*\\([\\s]*[\"|'](.*?)[\"|'][\\s]*[(?=.*?((,*))|\\)))].*";
        Matcher m = Pattern.compile(re).matcher(line.trim());
        if (m.matches()) {
            return line.substring(m.start(1), m.end(1));
        }
        return null;
    }

    /**
     * Returns the trimmed lines that start with "_include", which covers all three include forms.
     * While the flag is clear, it also sets addJavaClassesForDrun on a line starting with
     * _importJava or containing _loadJavaInstance; nothing here clears the flag again.
     */
    public static String[] getIncludedLines(byte[] b) {
        String s = new String(b);
        ArrayList<String> includedLines = new ArrayList<>();
        if (s.indexOf("_include") > -1 || (!addJavaClassesForDrun && (s.indexOf("_importJava") > -1 || s.indexOf("_loadJavaInstance") > -1))) {
            s = s.trim().replaceAll("\\\r", "");
            String[] lines = s.split("\n");
            for (String line : lines) {
                String token = line.trim();
                if (token.startsWith("_include")) {
                    includedLines.add(token);
                } else if (!addJavaClassesForDrun && (token.startsWith("_importJava") || token.indexOf("_loadJavaInstance") != -1)) {
                    addJavaClassesForDrun = true;
                }
            }
        }
        return includedLines.toArray(new String[0]);
    }


    public static ArrayList<String> getIncludedFiles(String filePath) throws Exception {
        return getIncludedFiles(filePath, new ArrayList<>());
    }

    public static ArrayList<String> getIncludedFiles(String filePath, ArrayList<String> includes) throws Exception {
        return getIncludedFiles(filePath, includes, new HashSet<>());
    }

    /**
     * Depth-first walk that appends every existing included file to includes. It returns the list
     * unchanged for a missing file, a path matching no script extension, or a path already in
     * visited. Scenario tables are handled here only when their extension is also in the script
     * list.
     */
    public static ArrayList<String> getIncludedFiles(String filePath, ArrayList<String> includes, Set<String> visited) throws Exception {
        File file = new File(filePath);
        if (!file.isFile()) return includes;
        if (!isSahiScriptFile(filePath)) return includes;

        if (visited.contains(filePath.replace("\\", "/"))) return includes;
        visited.add(filePath);
        if (isSahiScenarioFile(filePath)) {
            //read the included files from the excel or csv scenario file
            if (filePath.endsWith(".xls") || filePath.endsWith(".xlsx")) {
                ExcelPOI excelPOI = new ExcelPOI(filePath);
                includes = getIncludedFilesFromExcel(excelPOI.getData(), filePath, includes, visited);
            } else if (filePath.endsWith(".s.csv")) {
                String[][] data = readCSVAs2Darray(filePath);
                includes = getIncludedFilesFromExcel(data, filePath, includes, visited);
            }
        } else {
            String[] lines = getIncludedLines(Utils.readFile(filePath));
            // The flag is taken for this file and reset before its includes are read, so each
            // included file finds its own Java imports.
            boolean addJavaClasses = addJavaClassesForDrun;
            addJavaClassesForDrun = false;
            // Lines are read from last to first, so each include is followed in the list by its
            // own includes, and the last include in the source comes first.
            for (int i = lines.length - 1; i >= 0; i--) {
                String line = lines[i].trim();

                boolean includeOnce = line.startsWith("_includeOnce");
                boolean includeAR = line.startsWith("_includeAR");
                String includedSt = getInclude(line, includeOnce, includeAR);

                includes = getIncludedFiles(includedSt, filePath, includes, visited);
            }

            // If this file imports Java, the Java classes for this path are added once its
            // includes are done.
            if (addJavaClasses) {
                ArrayList<String> classNames = getJavaClasses(filePath);
                for (String clazz : classNames) {
                    includes.add(clazz);
                }
            }
        }
        return includes;

    }

    /**
     * A string starting with "http" is kept as it is; anything else is resolved against filePath
     * and given separators independent of the OS.
     */
    public static String resolveIncludedFullPath(String filePath, String includedStr) {
        includedStr = Utils.stripQuotes(includedStr);

        String includedFile;
        if (includedStr.indexOf("http") == 0) {
            includedFile = includedStr;
        } else {
            includedFile = Utils.makePathOSIndependent(Utils.concatPaths(filePath, includedStr));
        }
        return includedFile;
    }

    /**
     * The test ignores case and all whitespace, so "Test Case" and "TESTCASE" both match; null
     * gives false.
     */
    public static boolean isColumnNameTestCase(String s) {
        if (s == null) {
            return false;
        }
        return "testcase".equals(s.toLowerCase().replaceAll("\\s", ""));
    }

    public static boolean isColumnNameKeyWord(String s) {
        if (s == null) {
            return false;
        }
        return "keyword".equals(s.toLowerCase().replaceAll("\\s", ""));
    }

    public static boolean isColumnNameData(String s) {
        if (s == null) {
            return false;
        }
        return "data".equals(s.toLowerCase().replaceAll("\\s", ""));
    }

    /**
     * Trimmed names that contain ".jar!" are cut at the first "!", so "/lib/x.jar!/a/B.class"
     * becomes "/lib/x.jar". Repeats are dropped and first-seen order is kept.
     */
    public static ArrayList<String> getJavaClasses(String filePath) {

        ArrayList<String> classNames = ClassUtils.getClassesOfPackage("", true, filePath);
        ArrayList<String> classNamesModified = new ArrayList<>();
        //for classes inside a jar, keep only the part before the '!' symbol
        for (int i = 0; i < classNames.size(); i++) {
            String className = classNames.get(i).trim();
            if (className.contains(".jar!")) {
                className = className.substring(0, className.indexOf("!"));
            }
            if (!classNamesModified.contains(className)) {
                classNamesModified.add(className);
            }
        }
        return classNamesModified;
    }

    /**
     * Scans every row, the header included. A loadSahi or loadExcel row is followed through the
     * cell after the keyword unless its first cell is exactly "//". The first importJava row with
     * a value adds the Java classes for filePath, and the addJavaClasses flag stops any further
     * importJava rows in the same table from adding them again.
     */
    public static ArrayList<String> getIncludedFilesFromExcel(String[][] data, String filePath, ArrayList<String> includes, Set<String> visited) throws Exception {
        if (data.length == 0) {
            return includes;
        }
        boolean addJavaClasses = true;
        int keywordIndex = getKeyWordStartIndex(data);
        for (int j = 0; j < data.length; j++) {
            // These keywords have no leading underscore. The path is the cell after the keyword.
            if (data[j].length > keywordIndex + 1 && ("loadSahi".equals(data[j][keywordIndex]) || "loadExcel".equals(data[j][keywordIndex]))) {
                if (data[j][keywordIndex + 1] == null) {
                    continue;
                }

                if (data[j][0] == null || !data[j][0].equals("//")) {
                    String includedSt = data[j][keywordIndex + 1].replace("'", "").replace("\"", "").trim();

                    includes = getIncludedFiles(includedSt, filePath, includes, visited);
                }
            } else if (addJavaClasses && data[j].length > keywordIndex + 1 && ("importJava".equals(data[j][keywordIndex]))) {
                if (data[j][keywordIndex + 1] == null) {
                    continue;
                }

                ArrayList<String> classNames = getJavaClasses(filePath);
                for (String clazz : classNames) {
                    includes.add(clazz);
                }
                addJavaClasses = false;
            }
        }
        return includes;
    }

    /**
     * Returns the first header column named as a test case column, or 0 when there is none. It
     * reads data[0], so the table must have at least one row.
     */
    private static int getTestCaseStartIndex(String[][] data) {
        int tcStartIndex = 0;
        for (int i = 0; i < data[0].length; i++) {
            if (isColumnNameTestCase(data[0][i])) {
                tcStartIndex = i;
                break;
            }
        }
        return tcStartIndex;
    }

    /**
     * The keyword column works the same way: the first matching header column, else 0.
     */
    private static int getKeyWordStartIndex(String[][] data) {
        int kwStartIndex = 0;
        for (int i = 0; i < data[0].length; i++) {
            if (isColumnNameKeyWord(data[0][i])) {
                kwStartIndex = i;
                break;
            }
        }
        return kwStartIndex;
    }

    /**
     * Unlike the two lookups above, this returns -1 when no header column is named "data", and
     * callers test for that.
     */
    private static int getDataColumnIndex(String[][] data) {
        int dataColumnIndex = -1;
        for (int i = 0; i < data[0].length; i++) {
            if (isColumnNameData(data[0][i])) {
                dataColumnIndex = i;
                break;
            }
        }
        return dataColumnIndex;
    }

    /**
     * Empty or null strings are ignored. Only existing local files not already in the list are
     * added and then walked; an "http" path fails the isFile test, so it is never added.
     */
    public static ArrayList<String> getIncludedFiles(String includedSt, String filePath, ArrayList<String> includes, Set<String> visited) throws Exception {
        if (includedSt == null || "".equals(includedSt)) return includes;
        String includedFile = resolveIncludedFullPath(filePath, includedSt);
        if (new File(includedFile).isFile() && !includes.contains(includedFile)) {
            includes.add(includedFile);
            includes = getIncludedFiles(includedFile, includes, visited);
        }
        return includes;
    }

    /**
     * Both paths are validated before any file is touched, so an edit can be refused before
     * anything changes.
     */
    public static ArrayList<String> restrictedUpdateSuiteFile(String[] restrictedDirs, String rootPath, String beforeEditPath, String afterEditPath, ArrayList<String> files) {
        Utils.validateFileAccessForDirectoriesThrowException(new File(beforeEditPath), restrictedDirs);
        Utils.validateFileAccessForDirectoriesThrowException(new File(afterEditPath), restrictedDirs);

        return updateSuiteFile(rootPath, beforeEditPath, afterEditPath, files);
    }

    /**
     * Walks rootPath recursively. The files list is shared across every level, and failed is a
     * synchronized list because the pool threads add to it.
     */
    public static ArrayList<String> updateSuiteFile(String rootPath, String beforeEditPath, String afterEditPath, ArrayList<String> files) {
        File folder = new File(rootPath);
        File[] listOfFiles = folder.listFiles();
        // Edits run on a pool; the list is returned once they are done and holds every .suite and
        // .dd.csv path found but those whose edit failed (the error is logged).
        ExecutorService pool = Executors.newCachedThreadPool();
        final List<String> failed = Collections.synchronizedList(new ArrayList<String>());
        for (File file : listOfFiles) {
            if (file.isFile()) {
                try {
                    String fileName = file.getName();
                    final String filePath = file.getAbsolutePath().replace("\\", "/");
                    if (fileName.endsWith(".suite") || fileName.endsWith(".dd.csv")) {
                        files.add(filePath);
                        pool.submit(new Runnable() {
                            public void run() {
                                try {
                                    if (filePath.endsWith(".suite")) {
                                        editSuite(filePath, beforeEditPath, afterEditPath);

                                    } else if (filePath.endsWith(".dd.csv")) {
                                        editDDCSV(filePath, beforeEditPath, afterEditPath);
                                    }
                                } catch (final Exception e) {
                                    logger.warning(Utils.getStackTraceString(e));
                                    failed.add(filePath);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    logger.warning(Utils.getStackTraceString(e));
                }
            } else if (file.isDirectory()) {
                // The call for a subdirectory runs its own pool and waits for it, so its edits
                // finish before this loop goes on.
                files = updateSuiteFile(file.getAbsolutePath(), beforeEditPath, afterEditPath, files);
            }
        }
        pool.shutdown();
        try {
            // The wait has no practical time limit; an interrupt ends it early and sets the
            // interrupt flag again.
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        files.removeAll(failed);
        return files;
    }

    /**
     * Each line that is not a comment or blank has a first space-separated token, which is a
     * script path resolved against the suite. If the path lies at or under beforeEditPath, that
     * prefix becomes afterEditPath and the token is rewritten relative to the suite. The appended
     * "/" stops "/s/old" from matching "/s/older/t.sah", while "/s/old/t.sah" becomes
     * "/s/new/t.sah". Mac and Linux compare case exactly; other systems ignore case. The file is
     * written only when at least one line changed.
     */
    public static void editSuite(String filePath, String beforeEditPath, String afterEditPath) {
        String s = new String(Utils.readFile(filePath));
        // output keeps the untouched text, carriage returns included, and is what gets written. The
        // lines below have no "\r" but still occur inside output.
        String output = s;
        s = s.trim().replaceAll("\\\r", "");
        String[] lines = s.split("\n");
        boolean updated = false;
        for (String line : lines) {
            String rawLine = line;
            line = line.trim();
            if (line.startsWith("//") || line.startsWith("#") || line.equals("")) {
                continue;
            }
            String script = line.split(" ")[0];
            String fullScriptPath = Utils.concatPaths(filePath, script).replace("\\", "/");

            if (Utils.isMac() || Utils.isLinux()) {
                if ((fullScriptPath + "/").contains(beforeEditPath + "/")) {
                    String newPath = fullScriptPath.replace(beforeEditPath, afterEditPath);
                    String newScript = Utils.getRelativePath(newPath, filePath);
                    String newLine = rawLine.replace(script, newScript);
                    // This replaces every occurrence of the raw line in output, so two identical
                    // lines are both rewritten on the first pass.
                    output = output.replace(rawLine, newLine);
                    updated = true;
                }
            } else {
                if ((fullScriptPath + "/").toLowerCase().contains((beforeEditPath + "/").toLowerCase())) {
                    // The inline (?i) flag makes the quoted prefix match without regard to case,
                    // and quoteReplacement keeps any "$" or "\" in afterEditPath literal.
                    String newPath = fullScriptPath.replaceAll("(?i)" + Pattern.quote(beforeEditPath), Matcher.quoteReplacement(afterEditPath));
                    String newScript = Utils.getRelativePath(newPath, filePath);
                    String newLine = rawLine.replace(script, newScript);
                    output = output.replace(rawLine, newLine);
                    updated = true;
                }
            }
        }
        if (updated) {
            Utils.writeFile(output, filePath, true);
        }
    }

    /**
     * The same rule as editSuite, applied to the first cell of each CSV row. The whole table is
     * written back only when a cell changed.
     */
    public static void editDDCSV(String filePath, String beforeEditPath, String afterEditPath) {
        String[][] data = readCSVAs2Darray(filePath);
        boolean updated = false;
        for (int i = 0; i < data.length; i++) {
            if (data[i].length <= 0) continue;
            String script = data[i][0].trim();
            if (script == null || script.startsWith("//") || script.startsWith("#") || script.equals("")) {
                continue;
            }
            String fullScriptPath = Utils.concatPaths(filePath, script).replace("\\", "/");
            if (Utils.isMac() || Utils.isLinux()) {
                if ((fullScriptPath + "/").contains(beforeEditPath + "/")) {
                    String newPath = fullScriptPath.replace(beforeEditPath, afterEditPath);
                    String newScript = Utils.getRelativePath(newPath, filePath);
                    data[i][0] = newScript;
                    updated = true;
                }
            } else {
                if ((fullScriptPath + "/").toLowerCase().contains((beforeEditPath + "/").toLowerCase())) {
                    String newPath = fullScriptPath.replaceAll("(?i)" + Pattern.quote(beforeEditPath), Matcher.quoteReplacement(afterEditPath));
                    String newScript = Utils.getRelativePath(newPath, filePath);
                    data[i][0] = newScript;
                    updated = true;
                }
            }

        }
        if (updated) {
            CSV.write2DArrayToCSV(data, filePath);
        }
    }

    /**
     * Returns null for any other extension, or when the Excel read fails.
     */
    public static String[][] getScenarioData(String filePath) {
        String[][] data = null;
        if (filePath.endsWith(".xls") || filePath.endsWith(".xlsx")) {
            ExcelPOI excelPOI = new ExcelPOI(filePath);
            try {
                data = excelPOI.getData();
            } catch (Exception e) {
            }
        } else if (filePath.endsWith(".s.csv")) {
            data = readCSVAs2Darray(filePath);
        }
        return data;
    }

    public static String[][] addLoadSahiToScenarioData(String[][] data, String libPath) {
        ArrayList<String> libPaths = new ArrayList<>();
        libPaths.add(libPath);
        return addLoadSahiToScenarioData(data, libPaths);
    }

    /**
     * Any lib path already found in the cell after the keyword, in any row, is removed from
     * libPaths, so the caller's list is changed. The rest are inserted as new rows right after the
     * header. For a 3-row table with keyword column 1 and two missing libs, the result has 5 rows:
     * the header, ["", "loadSahi", lib1], ["", "loadSahi", lib2], then the old rows 1 and 2. The
     * old rows are shared with the new table, not copied.
     */
    public static String[][] addLoadSahiToScenarioData(String[][] data, ArrayList<String> libPaths) {
        if (data == null || data.length == 0 || libPaths == null || libPaths.size() == 0) {
            return data;
        }

        int keywordIndex = getKeyWordStartIndex(data);
        for (int i = 0; i < data.length && libPaths.size() != 0; i++) {
            if (data[i].length >= keywordIndex + 2) {
                //get the file name from the column next to the keyword
                String loadSahiFile = data[i][keywordIndex + 1];
                if (Utils.isBlankOrNull(loadSahiFile)) continue;
                if (libPaths.contains(loadSahiFile)) {
                    libPaths.remove(loadSahiFile);
                }
            }
        }


        //All lib paths are already present in data
        if (libPaths.size() == 0) {
            return data;
        }
        String[][] updatedData = new String[data.length + libPaths.size()][];
        String[][] header = {data[0]};
        //Copy the data array to updatedData from 0 to 1 - header
        System.arraycopy(header, 0, updatedData, 0, header.length);
        //Copy the data array to updatedData after header to end of the data array - test cases and data
        System.arraycopy(data, 1, updatedData, libPaths.size() + 1, data.length - 1);

        for (int i = 0; i < libPaths.size(); i++) {
            //create a string array with keyword - loadSahi and it's corresponding file path from the libPaths list
            String libPath = libPaths.get(i);
            String[] loadSahiRow = new String[keywordIndex + 2];
            for (int j = 0; j < loadSahiRow.length; j++) {
                String cellValue = "";
                if (j == keywordIndex) {
                    cellValue = "loadSahi";
                } else if (j == keywordIndex + 1) {
                    cellValue = libPath;
                }
                loadSahiRow[j] = cellValue;
            }
            //copy the loadSahiRow to it's correct position in csv or excel
            String[][] module = {loadSahiRow};
            //Here, i+1 is used since index 0 contains header, loadsahis should be below the header
            System.arraycopy(module, 0, updatedData, i + 1, 1);
        }

        return updatedData;
    }

    /**
     * Finds the first row whose test case cell equals testCase. In each later row whose keyword is
     * oldFnName, it resizes the row to the keyword column plus args. Once set, the in-test-case
     * flag stays set, so matching rows in later test cases are rewritten too.
     */
    public static String[][] updateFunctionRow(String[][] data, String testCase, String oldFnName, String newFnName, String[] args) {
        if (data == null || data.length == 0) return data;
        int tcStartIndex = getTestCaseStartIndex(data);
        int keywordIndex = getKeyWordStartIndex(data);
        boolean isInCurrentTestCase = false;
        for (int i = 0; i < data.length; i++) {
            String[] row = data[i];
            if (row.length > keywordIndex) {
                if (!isInCurrentTestCase) {
                    String tcName = row[tcStartIndex];
                    if (!Utils.isBlankOrNull(tcName) && tcName.equals(testCase)) {
                        isInCurrentTestCase = true;
                    }
                } else {
                    String fnName = row[keywordIndex];
                    if (!Utils.isBlankOrNull(fnName) && fnName.equals(oldFnName)) {
                        int rowLength;
                        if (args != null && args.length > 0) {
                            // With keyword column 1 and args ["a", "b"], the row becomes 4 cells:
                            // the test case cell, the function name, "a" and "b". Without args it
                            // is cut to 2 cells, and extra cells from Arrays.copyOf are null.
                            rowLength = args.length + keywordIndex + 1;
                        } else {
                            rowLength = keywordIndex + 1;
                        }
                        String[] updatedRow = Arrays.copyOf(row, rowLength);
                        if (!oldFnName.equals(newFnName)) {
                            updatedRow[keywordIndex] = newFnName;
                        }
                        if (args != null && args.length > 0) {
                            for (int j = keywordIndex + 1, k = 0; j < updatedRow.length; j++, k++) {
                                updatedRow[j] = args[k];
                            }
                        }
                        data[i] = updatedRow;
                    }
                }
            }
        }
        return data;
    }

    /**
     * If groupName exists in data, the group's label row gains the cells of dataToBeAdd[0], and
     * each following blank-label row gains those of dataToBeAdd[1]. Otherwise each new row is
     * given a leading column, holding groupName on the first row and "" on the rest, and the block
     * is appended after an empty separator row. The rows of dataToBeAdd are replaced in place.
     */
    public static String[][] updateDataDrive(String[][] data, String[][] dataToBeAdd, String groupName) {

        int[] groupIxAndLength = getGroupIndexAndLength(data, groupName);
        String[][] resultData = null;
        if (groupIxAndLength[0] != -1) {
            // This is a shallow copy, so the rows left untouched are shared with data.
            resultData = Arrays.copyOf(data, data.length);
            // For a group at row 2 with two blank-label rows after it, the loop runs i from 0 to 2
            // and extends rows 2, 3 and 4.
            for (int i = 0, length = groupIxAndLength[1], j = groupIxAndLength[0]; i < length + 1; i++, j++) {
                String[] row = data[j];
                String[] row2 = (j == groupIxAndLength[0]) ? dataToBeAdd[0] : dataToBeAdd[1];
                String[] newRow = new String[(row.length + row2.length)];
                System.arraycopy(row, 0, newRow, 0, row.length);
                System.arraycopy(row2, 0, newRow, row.length, row2.length);
                resultData[j] = newRow;
            }
        } else {
            if (!Utils.isBlankOrNull(groupName)) {
                String[] header = new String[dataToBeAdd[0].length + 1];
                header[0] = groupName;
                for (int i = 0; i < dataToBeAdd.length; i++) {
                    String[] row = dataToBeAdd[i];
                    String[] newRow = new String[row.length + 1];
                    for (int j = 0; j < newRow.length; j++) {
                        if (j == 0) {
                            newRow[j] = (i == 0) ? groupName : "";
                        } else {
                            newRow[j] = row[j - 1];
                        }
                    }
                    dataToBeAdd[i] = newRow;
                }
            }
            // With null or empty data, the block itself is returned, without a separator row.
            if (data == null || data.length == 0) {
                resultData = dataToBeAdd;
            } else {
                resultData = Arrays.copyOf(data, data.length + dataToBeAdd.length + 1);
                resultData[data.length] = new String[]{};
                System.arraycopy(dataToBeAdd, 0, resultData, data.length + 1, dataToBeAdd.length);
            }
        }
        return resultData;
    }

    /**
     * Returns the index of the row whose first cell equals groupName, and the count of rows after
     * it with a blank first cell, stopping at the next non-blank label. Labels ["x", "g", "", "",
     * "y"] give [1, 2]. Null or empty rows are skipped without ending the run. It returns [-1, 0]
     * for a blank name, null or empty data, or no match.
     */
    public static int[] getGroupIndexAndLength(String[][] data, String groupName) {
        int labelIx = -1;
        int rowLength = 0;
        if (Utils.isBlankOrNull(groupName) || data == null || data.length == 0) {
            return new int[]{labelIx, rowLength};
        }
        boolean found = false;
        for (int i = 0; i < data.length; i++) {
            String[] row = data[i];
            if (row == null || row.length == 0) continue;
            String label = row[0];
            if (groupName.equals(label)) {
                found = true;
                labelIx = i;
            } else if (found && Utils.isBlankOrNull(label)) {
                rowLength++;
            } else if (found) {
                break;
            }
        }

        return new int[]{labelIx, rowLength};
    }


    /**
     * When the lowercased value matches the pattern from Utils, the first character is dropped and
     * the text is cut at the first ":" or, without one, before the last character. So "Ta.csv:1"
     * would give "a.csv". Any other value gives null.
     */
    public static String getDataDriveFileName(String dataDrive) {
        String dataDriveFile = null;
        if (dataDrive.toLowerCase().matches(Utils.getScenarioDataDriveValidPattern())) {
            dataDriveFile = dataDrive.indexOf(":") != -1 ? dataDrive.substring(1, dataDrive.indexOf(":")) : dataDrive.substring(1, dataDrive.length() - 1);
        }
        return dataDriveFile;
    }


    /**
     * Collects, with duplicates removed, the suite, the snips files, every path the suite lists,
     * global_include.sah when it exists, the noise file when isLoad is set, and the resources and
     * includes of each script. The one visitedFiles map is shared by every script, so common
     * includes are scanned once.
     */
    public static ArrayList<String> getPathsForZip(String origScriptPath, String origSuitePath, boolean isLoad, String origNoisePath, String userDataDir) {
        final ArrayList<String> zipPaths = new ArrayList<>();
        // Collapsing "//" covers an origScriptPath that already ends in "/".
        String globalIncludePath = (origScriptPath + "/global_include.sah").replace("//", "/");
        String suitePath = FileUtils.normalizePath(origSuitePath).replace("\\", "/");

        zipPaths.add(suitePath);  // suite file
        ArrayList<String> snips = getSnipsFiles(origScriptPath);
        zipPaths.addAll(snips); // add snips scripts

        List<String> scriptPaths = new ArrayList<>();
        scriptPaths.addAll(new SuiteLoaderForPaths(suitePath, "http://testsite.example/demo/", null).getPathsWithSuite());
        File globalInclude = new File(globalIncludePath);
        if (globalInclude.exists()) scriptPaths.add(globalIncludePath);

        if (isLoad) {
            String noisePath = Utils.concatPaths(userDataDir, origNoisePath).replace("\\", "/");
            zipPaths.add(noisePath);        // noise file
            scriptPaths.add(noisePath);
        }
        final Map<String, Set<String>> visitedFiles = new HashMap<>();
        visitedFiles.put("include", new HashSet<String>());
        visitedFiles.put("resource", new HashSet<String>());
        for (int i = 0; i < scriptPaths.size(); i++) {
            final String scriptPath = scriptPaths.get(i);
            String originalScript = FileUtils.normalizePath(scriptPath).replace("\\", "/");
            zipPaths.add(originalScript);
            // Suite and data-drive files are kept in the list but are not scanned for includes or
            // resources.
            if (originalScript.endsWith(".suite") || originalScript.endsWith(".dd.csv")) continue;
            ArrayList<String> list = getResourceFilesRecursive(originalScript, true, visitedFiles);
            zipPaths.addAll(list);
        }


        Set<String> hashSet;
        // On Windows, the TreeSet treats paths that differ only in case as one and returns them
        // sorted. Elsewhere the HashSet leaves their order unspecified.
        if (Utils.isWindows()) {
            hashSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        } else {
            hashSet = new HashSet<>();
        }
        hashSet.addAll(zipPaths);
        zipPaths.clear();
        zipPaths.addAll(hashSet);

        return zipPaths;
    }

    /**
     * Like getPathsForZip, but the script list comes from a list file next to the suite, with one
     * path per line resolved against the suite path. Directories add every file under them. Only
     * entries whose file name is not found in the suite's directory are scanned for resources.
     */
    public static ArrayList<String> getPathsForZipForFlowcharts(String origScriptPath, String origSuitePath, boolean isLoad, String origNoisePath, String userDataDir) {
        final ArrayList<String> zipPaths = new ArrayList<>();
        String globalIncludePath = (origScriptPath + "/global_include.sah").replace("//", "/");
        String suitePath = FileUtils.normalizePath(origSuitePath).replace("\\", "/");

        zipPaths.add(suitePath);  // suite file
        ArrayList<String> snips = getSnipsFiles(origScriptPath);
        zipPaths.addAll(snips); // add snips scripts

        File globalInclude = new File(globalIncludePath);
        if (globalInclude.exists()) zipPaths.add(globalIncludePath);

        if (isLoad) {
            String noisePath = Utils.concatPaths(userDataDir, origNoisePath).replace("\\", "/");
            zipPaths.add(noisePath);        // noise file
        }


        // The suite path must contain "/"; without one, lastIndexOf gives -1 and substring throws.
        String fileListDir = origSuitePath.substring(0, origSuitePath.lastIndexOf("/"));
        final String fileListPath = Utils.concatPaths(fileListDir, "sahi_tfc_include_resource_files.flowcharts.sah");
        String filesListContent = Utils.readFileAsString(fileListPath);
        String[] filesArr = filesListContent.split("\n");
        List<String> fileList = new ArrayList<>();
        for (int i = 0; i < filesArr.length; i++) {
            String scriptPath = Utils.concatPaths(origSuitePath, filesArr[i]);
            scriptPath = FileUtils.normalizePath(scriptPath).replace("\\", "/");

            File file = new File(scriptPath);
            // A .dd.csv entry whose file name is not in the suite's directory is replaced by every
            // path the suite lists; this happens again for each such entry, and the final set
            // removes the repeats.
            if (scriptPath.endsWith(".dd.csv") && !new File(fileListDir, file.getName()).exists()) {
                fileList.addAll(new SuiteLoaderForPaths(suitePath, "http://testsite.example/demo/", null).getPathsWithSuite());
            } else {
                fileList.add(filesArr[i]);
            }
        }
        final Map<String, Set<String>> visitedFiles = new HashMap<String, Set<String>>();
        visitedFiles.put("include", new HashSet<String>());
        visitedFiles.put("resource", new HashSet<String>());
        for (int i = 0; i < fileList.size(); i++) {
            String scriptPath = Utils.concatPaths(origSuitePath, fileList.get(i));
            String originalScript = FileUtils.normalizePath(scriptPath).replace("\\", "/");

            File file = new File(originalScript);
            if (file.isDirectory()) {
                List<String> patternList = new ArrayList<String>();
                patternList.add(".*");
                listFiles(originalScript, originalScript, patternList, zipPaths);
            } else if (file.exists()) {
                zipPaths.add(originalScript);
            }

            if (originalScript.endsWith(".suite") || originalScript.endsWith(".dd.csv")) continue;
            if (!new File(fileListDir, file.getName()).exists()) {
                ArrayList<String> list = getResourceFilesRecursive(originalScript, true, visitedFiles);
                zipPaths.addAll(list);
            }
        }


        Set<String> hashSet;
        if (Utils.isWindows()) {
            hashSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        } else {
            hashSet = new HashSet<>();
        }
        hashSet.addAll(zipPaths);
        zipPaths.clear();
        zipPaths.addAll(hashSet);
        return zipPaths;
    }
}
