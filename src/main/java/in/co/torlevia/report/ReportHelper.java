/*
 * Builds, stores and renders test-run reports against the report database held in the static
 * reportDB. An instance serves one suite run: the constructor reads the SuiteInfo and sets up log
 * directories and report types, and createReports turns each finished XMLReport into SQL through
 * an XSL transform, runs it, then writes per-script and per-suite files by reading the stored rows
 * back. The static builders query SUITEREPORTS, SCRIPTREPORTS, TESTCASEREPORTS, STEPREPORTS and
 * NODEREPORTS and concatenate the fragments into XML strings for summary, test-case, node-analysis
 * and comparison pages. The failure summary groups failing steps by debug line with SQL chosen by
 * dbType, then parses the result, merges similar failures, replaces delimited messages with JSON
 * stack-trace trees, and appends pass-rate history built from per-launcher status strings.
 */
package in.co.torlevia.report;

import static in.co.torlevia.datastore.SQLUtils.sqlString;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.DNode;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.util.XSLTransformer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.report.ResultType;
import net.sf.torlevia.report.TestCaseCSVDBUpdater;
import net.sf.torlevia.rhino.SahiToEnglishTranslator;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.UnescapeHtmlString;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Instance state belongs to one suite run and feeds createReports and the file writers; the static
 * members serve any caller that has a report id and share the single reportDB handle.
 */
public class ReportHelper {
    private static final Logger logger = Logger.getLogger("in.co.torlevia.report.ReportHelper");
    private String suitePath;
    private final String browserType;
    /**
     * suiteName is the last path element of suitePath, with a LOAD_ prefix for load runs; logDir
     * is the logs root joined with suiteReportId and is the default parent for every report type
     * directory.
     */
    private String suiteName, suiteReportId, logDir;
    /**
     * Values are set to true here and only key presence is checked. A script found here is not
     * written to the database or to files again when createReports runs a second time with the
     * same XMLReport, though its summaries are still collected.
     */
    protected HashMap<XMLReport, Boolean> reportedScripts = new HashMap<>();
    private long startTime;
    /**
     * isCSV is set only for a plain .csv suite, and csvDBUpdater is created only then, so
     * updateCSV must check isCSV before touching it.
     */
    private boolean isCSV;
    private TestCaseCSVDBUpdater csvDBUpdater;
    private List<ReportType> reportTypes = new ArrayList<>();
    private SuiteInfo suiteInfo;

    /**
     * failedScriptsSuite is the absolute path of the file that collects paths of failed scripts;
     * createFailedScriptsSuite stays false unless that path is given and differs from the suite's
     * own absolute path.
     */
    private String failedScriptsSuite;
    private boolean createFailedScriptsSuite = false;
	/**
	 * While true, createReports and addSuiteReportToDB return at once without doing anything.
	 */
	private boolean disabled = true;
    /**
     * Read once when the class loads; the failure and history queries pick their SQL dialect from
     * this value, while getLatestSuiteId reads the setting again on each call.
     */
    private static String dbType = Configuration.getDBType();
    private static ReportDB reportDB = ReportDB.getInstance();
    /**
     * The lazy group captures each cell separately, so a row of three cells yields three matches;
     * without DOTALL a cell whose text spans a line break does not match.
     */
    private static Pattern tableCellPattern = Pattern.compile("<td>(.*?)</td>");

    /**
     * The surrounding spaces are part of the token; getDataToAddNodesInTree replaces the whole
     * token with one space so the words on each side stay apart.
     */
    protected static String validationsPositive = " VALIDATIONS POSITIVE ";
    protected static String validationsNegative = " VALIDATIONS NEGATIVE ";

    /**
     * isLoad only changes the displayed suite name. The steps run in a fixed order: ids and log
     * directory first, then the failed-scripts file, then report types (which need logDir), then
     * the CSV updater.
     */
    public ReportHelper(SuiteInfo suiteInfo, boolean isLoad) {
        this.suiteInfo = suiteInfo;
        suitePath = suiteInfo.suitePath();
        browserType = suiteInfo.browserType();
        startTime = System.currentTimeMillis();
        suiteName = new File(suitePath).getName();
        if (isLoad) {
            suiteName = "LOAD_" + suiteName;
        }
        suiteReportId = suiteInfo.suiteReportId();
        logDir = Configuration.appendLogsRoot(suiteReportId);
        // Comparing absolute paths keeps a run from deleting or appending to the suite file it is
        // itself running, e.g. when the failed-scripts suite is set to the suite being run.
        if (!Utils.isBlankOrNull(suiteInfo.failedScriptsSuite())) {
            failedScriptsSuite = Configuration.getAbsoluteUserPath(suiteInfo.failedScriptsSuite());
            createFailedScriptsSuite = !failedScriptsSuite.equals(Configuration.getAbsoluteUserPath(suitePath));
        }
        // The old list is removed up front so that only failures of this run end up in the file,
        // which createReports fills one line per failed script.
        if (createFailedScriptsSuite) {
            Utils.deleteFile(failedScriptsSuite);
        }
        loadReportTypes();
        // For example "login.csv" gets test-case status updates, while "login.s.csv" is handled
        // like any other suite.
        if (suitePath.endsWith(".csv") && !suitePath.endsWith(".s.csv")) {
            isCSV = true;
            csvDBUpdater = new TestCaseCSVDBUpdater(suiteReportId);
            // The updater is initialised with the suite file so later update calls can match
            // test-case ids against it.
            csvDBUpdater.initialize(Configuration.getAbsoluteUserPath(suitePath));
        }
    }

    /**
     * logsInfo is a comma-separated list of "type" or "type:dir" entries. Splitting on the first
     * colon only keeps a directory that contains colons whole: "html:C:/out" gives type "html" and
     * dir "C:/out". A missing, empty or "default" dir becomes logDir/type, e.g. "xml" gives logDir
     * + "/xml". Blank entries are skipped and a null logsInfo leaves the list empty.
     */
    private void loadReportTypes() {
        String logsInfo = suiteInfo.logsInfo();
        logger.info("logsInfo=" + logsInfo);
        if (logsInfo == null) {
            return;
        }
        String[] logConfigs = logsInfo.split(",");
        for (int i = 0; i < logConfigs.length; i++) {
            if ("".equals(logConfigs[i].trim())) {
                continue;
            }
            String[] logConfig = logConfigs[i].split(":", 2);
            String configDir = (logConfig.length > 1) ? logConfig[1] : "";
            String type = logConfig[0];
            if ("default".equals(configDir) || "".equals(configDir)) {
                configDir = logDir + "/" + type;
            }
            // mkdirs also creates missing parents; its result is not checked, so an already
            // existing directory is fine.
            new File(configDir).mkdirs();
            logger.info("logType=" + type + " logDir=" + configDir);
            reportTypes.add(new ReportType(type, configDir));
        }
    }

    public List<ReportType> getReportTypes() {
        return reportTypes;
    }

    /**
     * May be called more than once for the same run; counts and summaries are rebuilt from the
     * whole list each time, while database and file output for a script happens only on the first
     * call where it is done. nodes must not be null because getConsolidatedXML iterates over it.
     */
    public void createReports(List<XMLReport> xmlReports, ArrayList<DNode> nodes, Status suiteStatus) {
        if (disabled) return;
        long endTime = System.currentTimeMillis();
        int passed = 0;
        int failed = 0;
        int tcCount = 0;
        int tcPassed = 0;
        int tcFailed = 0;
        StringBuilder summaries = new StringBuilder();
        StringBuilder testCaseSummaries = new StringBuilder();
        for (int i = 0; i < xmlReports.size(); i++) {
            XMLReport xmlReport = xmlReports.get(i);
            if (xmlReport == null) {
                continue;
            }
            Status status = xmlReport.getStatus();
            // Only SUCCESS counts as passed and only FAILURE or ERROR as failed; any other status
            // adds to neither, though it still counts in the total, which is xmlReports.size()
            // including null entries.
            if (status == Status.SUCCESS) {
                passed++;
            } else if (status == Status.FAILURE || status == Status.ERROR) {
                failed++;
            }
            // Test-case counts are summed before the done check, so scripts still running or
            // aborted contribute whatever counts their reports hold.
            tcCount += xmlReport.fetchIntContentWithin("tcCount", 0);
            tcPassed += xmlReport.fetchIntContentWithin("tcPassed", 0);
            tcFailed += xmlReport.fetchIntContentWithin("tcFailed", 0);
            // Unfinished, unknown and aborted scripts stop here, so they get no database rows, no
            // files and no summary entries.
            if (status == null || !status.isDone() || status == Status.ABORTED) {
                continue;
            }
            if (!reportedScripts.containsKey(xmlReport)) {
                // script_sql_gen.xsl turns the script's XML report into the SQL that stores it.
                XSLTransformer scriptXmlToSqlTransformer = new XSLTransformer(Configuration.getAbsolutePath("config/db/script_sql_gen.xsl"));
                // writeTestResultsToFS queries the rows this call inserts, so reversing the two
                // steps would find no rows for this script.
                writeTestResultToDB(xmlReport.getXML(), xmlReport.getReportId(), scriptXmlToSqlTransformer);
                reportedScripts.put(xmlReport, true);
                writeTestResultsToFS(xmlReport.getReportId());
                // Only FAILURE is recorded in the failed-scripts suite; ERROR scripts are counted
                // as failed above but are not written here.
                if (status == Status.FAILURE && createFailedScriptsSuite) {
                    logger.info(">>>> " + failedScriptsSuite);
                    Utils.writeFile(xmlReport.getScriptPath() + "\n", failedScriptsSuite, false);
                }
            }
            // These run on every call, even for scripts already stored, so each call's suite XML
            // covers all done scripts.
            summaries.append(xmlReport.getSummaryXML());
            testCaseSummaries.append(xmlReport.getTestCaseSummaryXML());
            updateCSV(xmlReport.getTestCaseSummaryXML());
        }
        // Each script summary arrives wrapped in its own testCaseSummaries element; the wrappers
        // are dropped so getConsolidatedXML can put all entries inside a single one.
        String testCaseResult = fetchAllTestCaseSummaries(testCaseSummaries);

        // A caller-supplied status wins. Otherwise the suite passes only with at least one pass
        // and no failures: 3 passed and 0 failed gives SUCCESS, while 0 passed and 0 failed gives
        // FAILURE.
        if (suiteStatus == null) {
            suiteStatus = (failed == 0 && passed > 0) ? Status.SUCCESS : Status.FAILURE;
        }
        String suiteXML = getConsolidatedXML(suiteReportId, suiteName, suitePath, browserType, startTime, endTime,
                xmlReports.size(), passed, failed, suiteStatus, tcCount, tcPassed, tcFailed, nodes,
                summaries.toString(), testCaseResult);
        // As with scripts, the suite row is stored before writeSuiteResultsToFS, which builds its
        // XML from the database.
        addSuiteReportToDB(suiteXML, suiteReportId);
        writeSuiteResultsToFS();
    }

    private String fetchAllTestCaseSummaries(StringBuilder testCaseSummaries) {
        //Remove the per-script testCaseSummaries wrapper tags
        return testCaseSummaries.toString().replace("<testCaseSummaries>", "").replace("</testCaseSummaries>", "");
    }

    /**
     * Parses one script's test-case summary and pushes each entry's id, status, time taken and
     * script report id to csvDBUpdater. Doctype declarations are rejected by the parser. Parse and
     * read errors are logged and swallowed, so a bad summary leaves the rest of the suite report
     * untouched.
     */
    private void updateCSV(String xmlTestCaseSummary) {
        if (!isCSV) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder parser = factory.newDocumentBuilder();
            InputStream is = new ByteArrayInputStream(xmlTestCaseSummary.getBytes("UTF-8"));
            Document document = parser.parse(is);
            Element root = document.getDocumentElement();
            // getElementsByTagName searches all descendants, so entries are found at any depth
            // below the root.
            NodeList childNodes = root.getElementsByTagName("testCaseSummary");
            for (int i = 0; i < childNodes.getLength(); i++) {
                Element el = (Element) childNodes.item(i);
                String id = XMLUtils.getTextFromXMLNode("testCaseReportId", el);
                String timeTaken = XMLUtils.getTextFromXMLNode("timeTaken", el);
                String status = XMLUtils.getTextFromXMLNode("status", el);
                String scriptReportId = XMLUtils.getTextFromXMLNode("reportId", el);
                csvDBUpdater.update(id, status, timeTaken, scriptReportId);
            }
        } catch (SAXException e) {
            logger.warning(Utils.getStackTraceString(e));
        } catch (IOException e) {
            logger.warning(Utils.getStackTraceString(e));
        } catch (ParserConfigurationException e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Produces a result document with the script row as summary, then its test cases in ID order
     * and its steps in timestamp order, then the parent suite row as suiteInfo. When
     * test-case-wise reports are enabled, the summary and suite parts are wrapped in header and
     * footer comment markers that later processing can locate.
     */
    public static String buildScriptSummaryPageXML(String scriptReportId) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("<result>");
        if(Configuration.isTestcaseWiseReportsEnabled()){
        sb.append("<!--__SAHI_HEADER_START__-->");
        }
        String summary = reportDB.selectAsXMLFragment("select * from SCRIPTREPORTS where SCRIPTREPORTID=" + sqlString(scriptReportId), "summary");
        // Assumes the fragment ends exactly with "</summary>". Its last 10 characters are cut so
        // the extra element lands inside summary before the tag is re-added.
        summary = summary.substring(0, summary.length() - "</summary>".length());
        // The extra element carries the top-level-only setting so the page rendered from this XML
        // can read it.
        summary += "<SUITEREPORTTOPLEVELONLY>" + Configuration.isSuiteReportFetchTopLevelOnly() + "</SUITEREPORTTOPLEVELONLY></summary>";
        sb.append(summary);
        if(Configuration.isTestcaseWiseReportsEnabled()){
        sb.append("<!--__SAHI_HEADER_END__-->");
        }
        sb.append("<testCaseSummaries>");
        String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SCRIPTREPORTID=" + sqlString(scriptReportId) + " " +
                " order by ID asc", "testCaseSummary");
        sb.append(testCases);
        sb.append("</testCaseSummaries>");
        sb.append("<steps>");
        String steps = reportDB.selectAsXMLFragment("select * from STEPREPORTS where SCRIPTREPORTID=" + sqlString(scriptReportId) + " " +
                " order by messageTimestamp asc", "step");
        sb.append(steps);
        sb.append("</steps>");
        if(Configuration.isTestcaseWiseReportsEnabled()){
        sb.append("<!--__SAHI_FOOTER_START__-->");
        }
        // The suite row is found through the script's own SUITEREPORTID, so only the script report
        // id is needed.
        sb.append(reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=(SELECT SUITEREPORTID from SCRIPTREPORTS where SCRIPTREPORTID=" + sqlString(scriptReportId) + ")", "suiteInfo"));
        if(Configuration.isTestcaseWiseReportsEnabled()){
        sb.append("<!--__SAHI_FOOTER_END__-->");
        }
        sb.append("</result>");
        return sb.toString();
    }

    /**
     * Returns only the script row as an otherSummary fragment, with no enclosing element;
     * buildScriptUIComparisonReportXML appends one of these for each compared script after the
     * first.
     */
    public static String buildScriptSummaryPageTableXML(String scriptReportId)
            throws Exception {
        StringBuilder sb = new StringBuilder();
        String summary = reportDB.selectAsXMLFragment(
                "select * from SCRIPTREPORTS where SCRIPTREPORTID="
                        + sqlString(scriptReportId), "otherSummary");
        sb.append(summary);
        return sb.toString();
    }

    public static String buildSuiteSummaryPageXML(String suiteReportId) throws Exception {
        // A single id serves as both the main suite and the full id list.
        return buildSuiteSummaryPageXML(suiteReportId, suiteReportId);
    }

    /**
     * allIds is comma-separated. Every id gets its own suiteSummary with its nodes, and all ids
     * share one script-summary query through an IN list, ordered by suite id, script name and
     * suite report id. Test cases are read only for suiteReportId. For "a,b" there are two
     * suiteSummary blocks and one IN list built from both quoted ids.
     */
    public static String buildSuiteSummaryPageXML(String suiteReportId, String allIds) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("<suite>");

        String ids[] = allIds.split(",");
        for (String id : ids) {
            sb.append("<suiteSummary>");
            String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + sqlString(id), null);
            sb.append(suiteSummary);
            sb.append("<nodes>");
            String nodeSummaries = reportDB.selectAsXMLFragment("select * from NODEREPORTS where SUITEREPORTID=" + sqlString(id), "node");
            sb.append(nodeSummaries);
            sb.append("</nodes>");
            sb.append("</suiteSummary>");
        }

        sb.append("<scriptSummaries>");
        // Each id is quoted by sqlString before joining, the same quoting the single-id queries
        // use.
        String allIdsList = Arrays.stream(ids).map(SQLUtils::sqlString).collect(Collectors.joining(","));
        String scriptSummaries = reportDB.selectAsXMLFragment("select SCRIPTREPORTS.*, SUITEREPORTS.SUITENAME, SUITEREPORTS.SUITEINFO from SCRIPTREPORTS LEFT JOIN SUITEREPORTS on SCRIPTREPORTS.SUITEID=SUITEREPORTS.SUITEREPORTID where SCRIPTREPORTS.SUITEREPORTID in (" + allIdsList + ") order by SCRIPTREPORTS.suiteid, SCRIPTREPORTS.scriptName, SCRIPTREPORTS.suiteReportId asc", "summary");
        // Screenshot, artifact and output data are merged into the script summaries before they
        // are appended.
        scriptSummaries = ReportHelper2.addScreenshotArtifactAndOutput(allIds, scriptSummaries);
        sb.append(scriptSummaries);
        sb.append("</scriptSummaries>");
        sb.append("<testCaseSummaries>");
        String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SUITEREPORTID=" + sqlString(suiteReportId), "testCaseSummary");
        sb.append(testCases);
        sb.append("</testCaseSummaries>");

        sb.append("</suite>");
        return sb.toString();
    }

    public static String buildSuiteSummaryPageXMLNew(String suiteReportIds) throws Exception {
        return buildSuiteSummaryPageXMLNew(suiteReportIds, false);
    }

    /**
     * Builds one suite element per id. An id may carry a comma encoded as the placeholder token,
     * which is turned back into a comma after splitting. Old-format suites (scripts with no
     * SUITEID) are read by SUITEREPORTID and get no sub-suites; newer ones are read by SUITEID and
     * followed by their sub-suite tree. Test cases are added only when requested and the optimized
     * view is off.
     */
    public static String buildSuiteSummaryPageXMLNew(String suiteReportIds, boolean isIncludeTCReport) throws Exception {
        StringBuilder sb = new StringBuilder();
        String[] suiteReportIdArr = suiteReportIds.split(",");
        sb.append("<suites>");
        for (int i = 0; i < suiteReportIdArr.length; i++) {
            String suiteReportId = suiteReportIdArr[i].replaceAll("__SAHI_COMMA__", ",");
            sb.append("<suite>");
            sb.append("<suiteSummary>");
            String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + sqlString(suiteReportId), null);
            sb.append(suiteSummary);
            sb.append("<nodes>");
            String nodeSummaries = reportDB.selectAsXMLFragment("select * from NODEREPORTS where SUITEREPORTID=" + sqlString(suiteReportId), "node");
            sb.append(nodeSummaries);
            sb.append("</nodes>");
            sb.append("</suiteSummary>");
            // Decided per suite, so one call can mix old- and new-format suites.
            boolean isFromOldDB = isFromOldDB(suiteReportId);
            String scriptSummaries = "";
            if (isFromOldDB) {
                scriptSummaries = reportDB.selectAsXMLFragment("select * from SCRIPTREPORTS where SUITEREPORTID in (" + sqlString(suiteReportId) + ") order by STARTTIME, SCRIPTNAME, SUITEREPORTID asc", "summary");
            } else {
                // The optimized view reads SCRIPTREPORTS alone, with no suite-name join, and
                // further down also skips screenshots and test cases.
                if (Configuration.isReportOptimizedViewEnabled()) {
                    scriptSummaries = reportDB.selectAsXMLFragment("select * from SCRIPTREPORTS where SCRIPTREPORTS.SUITEID in (" + sqlString(suiteReportId) + ")", "summary");
                } else {
                    String nullOrder = "";
                    String summarySql = "select SCRIPTREPORTS.*, SUITEREPORTS.SUITENAME, SUITEREPORTS.SUITEINFO from SCRIPTREPORTS LEFT JOIN SUITEREPORTS on SCRIPTREPORTS.SUITEID=SUITEREPORTS.SUITEREPORTID where SCRIPTREPORTS.SUITEID in (" + sqlString(suiteReportId) + ") order by SCRIPTREPORTS.STARTTIME";
                    // NULLS FIRST puts scripts with no STARTTIME at the top on oracle and
                    // postgresql; other databases get the plain ascending sort.
                    if (Configuration.isOracle() || Configuration.isPostgresql()) nullOrder = " NULLS FIRST";
                    summarySql += nullOrder + ", SCRIPTREPORTS.scriptName, SCRIPTREPORTS.suiteReportId asc";
                    scriptSummaries = reportDB.selectAsXMLFragment(summarySql, "summary");
                }
            }
            sb.append("<scriptSummaries>");
            if (!Configuration.isReportOptimizedViewEnabled()) {
                scriptSummaries = ReportHelper2.addScreenshotArtifactAndOutput(suiteReportId, scriptSummaries);
            }
            sb.append(scriptSummaries);
            sb.append("</scriptSummaries>");
            if (!isFromOldDB)
                recursivelyAddSuiteInfo(suiteReportId, sb);
            if (!Configuration.isReportOptimizedViewEnabled() && isIncludeTCReport) {
                sb.append("<testCaseSummaries>");
                // Retried attempts (FAILURE_RETRY, ABORTED_RETRY) are excluded, so test cases come
                // only from scripts not marked as retried.
                String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SCRIPTREPORTID in (SELECT SCRIPTREPORTID FROM SCRIPTREPORTS WHERE SCRIPTSTATUS NOT IN ('FAILURE_RETRY', 'ABORTED_RETRY') AND SUITEREPORTID=" + sqlString(suiteReportId) + ")" +
                        " AND SUITEREPORTID=" + sqlString(suiteReportId), "testCaseSummary");
                sb.append(testCases);
                sb.append("</testCaseSummaries>");
            }
            sb.append("</suite>");
        }
        sb.append("</suites>");
        return sb.toString();
    }

    public static String buildTestcaseSummaryPageXMLNew(String suiteReportIds) throws Exception {
        return buildTestcaseSummaryPageXMLNew(suiteReportIds, null, null);
    }

    /**
     * Like buildSuiteSummaryPageXMLNew but limited to scripts that have test cases.
     * scriptReportIds, when not blank, narrows the scripts to that list; subSuiteIds, when not
     * null, limits which sub-suites are descended into. Retried attempts are excluded.
     */
    public static String buildTestcaseSummaryPageXMLNew(String suiteReportIds, String scriptReportIds, String subSuiteIds) throws Exception {
        StringBuilder sb = new StringBuilder();
        String[] suiteReportIdArr = suiteReportIds.split(",");
        sb.append("<suites>");
        for (int i = 0; i < suiteReportIdArr.length; i++) {
            String suiteReportId = suiteReportIdArr[i];
            sb.append("<suite>");
            sb.append("<suiteSummary>");
            String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + sqlString(suiteReportId), null);
            sb.append(suiteSummary);
            sb.append("<nodes>");
            String nodeSummaries = reportDB.selectAsXMLFragment("select * from NODEREPORTS where SUITEREPORTID=" + sqlString(suiteReportId), "node");
            sb.append(nodeSummaries);
            sb.append("</nodes>");
            sb.append("</suiteSummary>");
            sb.append("<scriptSummaries>");
            String scriptReportIdsClause = "";
            if (!Utils.isBlankOrNull(scriptReportIds)) {
                // sqlStrings turns the comma-separated id list into quoted values for the IN
                // clause.
                scriptReportIdsClause = " and SCRIPTREPORTID in (" + SQLUtils.sqlStrings(scriptReportIds) + ")";
            }
            List<String> allScriptReportIds = reportDB.selectAs1DList("select SCRIPTREPORTID from SCRIPTREPORTS where SUITEID in (" + sqlString(suiteReportId) + ") and SCRIPTSTATUS NOT IN ('FAILURE_RETRY', 'ABORTED_RETRY') " + scriptReportIdsClause + " order by STARTTIME, SCRIPTNAME, SUITEREPORTID asc");
            // Starts at 1 because index 0 of the selectAs lists is treated as the header row
            // throughout this class.
            for (int j = 1; j < allScriptReportIds.size(); j++) {
                StringBuilder sbScript = new StringBuilder();
                sbScript.append("<scriptSummary>");
                String scriptReportId = allScriptReportIds.get(j);
                String scriptSummaries = reportDB.selectAsXMLFragment("select SCRIPTREPORTS.SCRIPTNAME, SCRIPTREPORTS.SCRIPTREPORTID, SCRIPTREPORTS.SUITEID, SCRIPTREPORTS.SCRIPTSTATUS, SCRIPTREPORTS.SUITEREPORTID from SCRIPTREPORTS" +
                        " where SCRIPTREPORTID =" + sqlString(scriptReportId), "summary");
                sbScript.append(scriptSummaries);
                sbScript.append("<testCaseSummaries>");
                String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SCRIPTREPORTID =" + sqlString(scriptReportId), "testCaseSummary");
                // The script element is built aside and appended only when its script has test
                // cases, so scripts without any leave nothing in the output.
                if (!Utils.isBlankOrNull(testCases)) {
                    sb.append(sbScript);
                    sb.append(testCases);
                    sb.append("</testCaseSummaries>");
                    sb.append("</scriptSummary>");
                }
            }
            sb.append("</scriptSummaries>");
            recursivelyAddTestcaseInfo(suiteReportId, scriptReportIds, subSuiteIds, sb);
            sb.append("</suite>");
        }
        sb.append("</suites>");
        return sb.toString();

    }

    /**
     * Walks the sub-suites of suiteReportId depth first, writing one nested suite element per
     * child with the same script and test-case rules as buildTestcaseSummaryPageXMLNew, but
     * without node lists. A child is included when subSuiteIds is null or its id occurs in the
     * subSuiteIds text, tested with String.contains; an excluded child's own descendants are not
     * visited.
     */
    private static void recursivelyAddTestcaseInfo(String suiteReportId, String scriptReportIds, String subSuiteIds, StringBuilder sb) throws Exception {
        ArrayList<LinkedHashMap<String, String>> subSuitesInfo = reportDB.selectAsMapList("select * from SUITEREPORTS where PARENTSUITEID=" + sqlString(suiteReportId));
        for (LinkedHashMap<String, String> rows : subSuitesInfo) {
            // Column keys go through formatColumnName because the map keys follow the database's
            // column-name form.
            if (subSuiteIds == null || subSuiteIds.contains(rows.get(reportDB.formatColumnName("SUITEREPORTID")))) {
                sb.append("<suite>");
                sb.append("<suiteSummary>");
                String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + sqlString(rows.get(reportDB.formatColumnName("SUITEREPORTID"))), null);
                sb.append(suiteSummary);
                sb.append("</suiteSummary>");
                sb.append("<scriptSummaries>");
                String scriptReportIdsClause = "";
                if (!Utils.isBlankOrNull(scriptReportIds)) {
                    scriptReportIdsClause = " and SCRIPTREPORTID in (" + SQLUtils.sqlStrings(scriptReportIds) + ")";
                }
                List<String> allScriptReportIds = reportDB.selectAs1DList("select SCRIPTREPORTID from SCRIPTREPORTS where SUITEID in (" + sqlString(rows.get(reportDB.formatColumnName("SUITEREPORTID"))) + ") and SCRIPTSTATUS NOT IN ('FAILURE_RETRY', 'ABORTED_RETRY') " + scriptReportIdsClause + "order by STARTTIME, SCRIPTNAME, SUITEREPORTID asc");
                for (int j = 1; j < allScriptReportIds.size(); j++) {
                    StringBuilder sbScript = new StringBuilder();
                    sbScript.append("<scriptSummary>");
                    String scriptReportId = allScriptReportIds.get(j);
                    String scriptSummaries = reportDB.selectAsXMLFragment("select SCRIPTREPORTS.SCRIPTNAME, SCRIPTREPORTS.SCRIPTREPORTID, SCRIPTREPORTS.SUITEID, SCRIPTREPORTS.SCRIPTSTATUS, SCRIPTREPORTS.SUITEREPORTID from SCRIPTREPORTS" +
                            " where SCRIPTREPORTID =" + sqlString(scriptReportId), "summary");
                    sbScript.append(scriptSummaries);
                    sbScript.append("<testCaseSummaries>");
                    String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SCRIPTREPORTID =" + sqlString(scriptReportId), "testCaseSummary");
                    if (!Utils.isBlankOrNull(testCases)) {
                        sb.append(sbScript);
                        sb.append(testCases);
                        sb.append("</testCaseSummaries>");
                        sb.append("</scriptSummary>");
                    }
                }
                sb.append("</scriptSummaries>");
                recursivelyAddTestcaseInfo(rows.get(reportDB.formatColumnName("SUITEREPORTID")), scriptReportIds, subSuiteIds, sb);
                sb.append("</suite>");
            }
        }
    }

    /**
     * Collects, per comma-separated suite id, the suite timing, its nodes, each script's thread,
     * node and timing, and the CPU samples recorded for that suite's nodes, for the node-analysis
     * page.
     */
    public static String buildNodeAnalysisXml(String suiteReportIds) throws Exception {
        StringBuilder sb = new StringBuilder();
        String[] suiteReportIdArr = suiteReportIds.split(",");
        sb.append("<suites>");
        for (int i = 0; i < suiteReportIdArr.length; i++) {
            String suiteReportId = suiteReportIdArr[i];
            sb.append("<suite>");
            String suiteSql = "SELECT SUITENAME, STARTTIME, ENDTIME, SUITEREPORTID, SUITEINFO, FAILEDCOUNT FROM SUITEREPORTS WHERE SUITEREPORTID =" + sqlString(suiteReportId);
            String suiteData = reportDB.selectAsXMLFragment(suiteSql, "suiteSummary");
            sb.append(suiteData);
            sb.append("<nodeSummaries>");
            String nodeReportSql = "SELECT HOSTNAME, PORT, NODEREPORTID, NODEINFO FROM NODEREPORTS WHERE SUITEREPORTID =" + sqlString(suiteReportId);
            String nodeReports = reportDB.selectAsXMLFragment(nodeReportSql, "nodeSummary");
            sb.append(nodeReports);
            sb.append("</nodeSummaries>");
            sb.append("<scriptSummaries>");
            String scriptDetails = "SELECT SCRIPTREPORTID, SCRIPTNAME, TIMETAKEN, SCRIPTSTATUS, STARTTIME, THREADNO, NODEREPORTID FROM SCRIPTREPORTS WHERE SUITEREPORTID =" + sqlString(suiteReportId);
            String data = reportDB.selectAsXMLFragment(scriptDetails, "scriptSummary");
            sb.append(data);
            sb.append("</scriptSummaries>");
            sb.append("<cpuReports>");
            // CPU rows are tied to the suite only through NODEREPORTS, so the node report id is
            // what links samples to a suite.
            String cpuSql = "SELECT CPUUSAGE, MONITORTIME, NODEREPORTID FROM PERFORMANCEREPORT " +
                    "WHERE NODEREPORTID IN (SELECT NODEREPORTID FROM NODEREPORTS WHERE SUITEREPORTID =" + sqlString(suiteReportId) + ")";
            String cpuData = reportDB.selectAsXMLFragment(cpuSql, "cpuReport");
            sb.append(cpuData);
            sb.append("</cpuReports>");
            sb.append("</suite>");
        }
        sb.append("</suites>");
        return sb.toString();
    }

    /**
     * Returns the direct children of parentSuiteId plus the parent itself, each quoted by
     * sqlString and comma-joined, ready for an IN clause. Grandchildren are not included. With
     * children c1 and c2 the result lists c1, c2 and then the parent.
     */
    public static String getChildSuiteIds(String parentSuiteId) throws Exception {
        ArrayList<String> childSuites = reportDB.selectAs1DList(
                "SELECT SUITEREPORTID FROM SUITEREPORTS WHERE PARENTSUITEID =" + sqlString(parentSuiteId)
        );
        childSuites.add(parentSuiteId);
        return childSuites.stream().map(SQLUtils::sqlString).collect(Collectors.joining(","));
    }

    /**
     * For each suite: summary and nodes, the sub-suite tree for new-format suites, then failing
     * steps grouped by debug line with their messages joined by the delimiter token, then history
     * for failed and for passed scripts. isTFCReport switches the tree builder and the history to
     * their flowchart variants.
     */
    public static String buildFailureSummaryPageXML(String suiteReportIds, boolean isTFCReport) throws Exception {
        StringBuilder sb = new StringBuilder();
        String[] suiteReportIdArr = suiteReportIds.split(",");
        sb.append("<suites>");
        for(int i = 0; i < suiteReportIdArr.length; i++){
            String suiteReportId = suiteReportIdArr[i];
        	String childSuites = getChildSuiteIds(suiteReportId);
            // A step counts when its script belongs to the suite by SUITEREPORTID, or its SUITEID
            // is the suite or one of its direct children.
            String suiteFilterQuery = "where (sc.suitereportid=" + sqlString(suiteReportId) + " or sc.suiteid in (" + childSuites + "))";
            sb.append("<suite>");
            sb.append("<suiteSummary>");
            String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + sqlString(suiteReportId), null);
            sb.append(suiteSummary);
            sb.append("<nodes>");
            String nodeSummaries = reportDB.selectAsXMLFragment("select * from NODEREPORTS where SUITEREPORTID=" + sqlString(suiteReportId), "node");
            sb.append(nodeSummaries);
            sb.append("</nodes>");
            sb.append("</suiteSummary>");
            boolean isFromOldDB = isFromOldDB(suiteReportId);
            if (!isFromOldDB)
                recursivelyAddSuiteInfo(suiteReportId, sb);
            sb.append("<failures>");
            String failures;
            // One row per debug line: the subtypes seen, every step message and failure or healed
            // message, the step count, the script report ids both distinct and one per step, the
            // distinct script count and script names. Rows come most frequent first, ties by line
            // descending. Only ERROR, FAILURE and ABORTED steps and HEALED subtypes are kept, and
            // retried script attempts are left out.
            if("postgresql".equals(dbType)) {
                failures = "select debuginformation as line, " +
                        "string_agg(distinct st.messagesubtype, ',') as messagesubtype, " +
                        "string_agg(st.STEPMESSAGE, '__SAHIDELIMITER__' order by sc.STARTTIME) as stepmessage, " +
                        "string_agg(st.FAILUREMESSAGE, '__SAHIDELIMITER__' order by sc.STARTTIME) as failuremessages, " +
                        "string_agg(st.HEALEDMESSAGE, '__SAHIDELIMITER__' order by sc.STARTTIME) as healedmessages, count(*) as num_steps," +
                        " string_agg(distinct st.scriptreportid, '__SAHIDELIMITER__' order by st.scriptreportid) as failed_script_reportids," +
                        " string_agg(st.scriptreportid, '__SAHIDELIMITER__' order by st.scriptreportid) as failed_script_reportids_duplicates," +
                        " count(distinct sc.scriptreportid) as num_scripts," +
                        "string_agg(distinct sc.scriptname, '__SAHIDELIMITER__' order by sc.scriptname) as failed_scripts" +
                        " from stepreports st join scriptreports sc on st.scriptreportid=sc.scriptreportid " + suiteFilterQuery +
                        " and (st.MESSAGETYPE='ERROR' or st.MESSAGETYPE='FAILURE' or st.MESSAGETYPE='ABORTED' or st.MESSAGESUBTYPE='HEALED')" +
                        " and sc.SCRIPTSTATUS NOT IN ('FAILURE_RETRY','ABORTED_RETRY')" +
                        "group by line order by num_steps desc,line desc";
            }else if ("oracle".equals(dbType)){
                // failuremessages and healedmessages are built with XMLAGG, where each XMLELEMENT
                // holds the message followed by the delimiter, so the joined text ends with a
                // delimiter; the split later drops that trailing empty piece when isOracle is
                // true.
                failures = "select debuginformation line,"+
                        " LISTAGG(st.MESSAGESUBTYPE, ',') WITHIN GROUP (ORDER BY st.MESSAGESUBTYPE) as messagesubtype,"+
                        " LISTAGG(st.STEPMESSAGE, '__SAHIDELIMITER__') WITHIN GROUP (ORDER BY sc.STARTTIME) as stepmessage,"+
                        " XMLAGG(XMLELEMENT(E,st.FAILUREMESSAGE,'__SAHIDELIMITER__').EXTRACT('//text()') ORDER BY sc.STARTTIME).GetClobVal() AS failuremessages,"+
                        " XMLAGG(XMLELEMENT(E,st.HEALEDMESSAGE,'__SAHIDELIMITER__').EXTRACT('//text()') ORDER BY sc.STARTTIME).GetClobVal() AS healedmessages,"+
                        " count(*) as num_steps, LISTAGG(st.scriptreportid, '__SAHIDELIMITER__') WITHIN GROUP"+
                        " (ORDER BY sc.STARTTIME) as failed_script_reportids, LISTAGG(st.scriptreportid, '__SAHIDELIMITER__') WITHIN GROUP"+
                        " (ORDER BY sc.STARTTIME) as failed_script_reportids_duplicates, count(distinct sc.scriptreportid) as num_scripts,"+
                        " LISTAGG(sc.scriptname, '__SAHIDELIMITER__') WITHIN GROUP (ORDER BY sc.STARTTIME) as failed_scripts"+
                        " from stepreports st join scriptreports sc on st.scriptreportid=sc.scriptreportid "+suiteFilterQuery+" and"+
                        " (st.MESSAGETYPE='ERROR' or st.MESSAGETYPE='FAILURE' or"+
                        " st.MESSAGETYPE='ABORTED' or st.MESSAGESUBTYPE='HEALED') and"+
                        " sc.SCRIPTSTATUS NOT IN ('FAILURE_RETRY','ABORTED_RETRY')"+
                        "group by debuginformation order by num_steps desc,line desc";
            }else if ("mssql".equals(dbType)){
                // The filtered steps become a derived table reused in each correlated subquery.
                // FOR XML PATH('') joins the values of rows with the same LINE into one string,
                // and STUFF removes the leading separator: one character for the comma and 17 for
                // the delimiter token, which is 17 characters long.
                String select = "SELECT debuginformation as line, st.MESSAGESUBTYPE, st.STEPMESSAGE, st.FAILUREMESSAGE, st.HEALEDMESSAGE, sc.STARTTIME, sc.scriptreportid, sc.scriptname ";
                String condition = "from stepreports st join scriptreports sc on st.scriptreportid=sc.scriptreportid " + suiteFilterQuery +" and (st.MESSAGETYPE='ERROR' or st.MESSAGETYPE='FAILURE' or st.MESSAGETYPE='ABORTED' or st.MESSAGESUBTYPE='HEALED')" +
                        " and sc.SCRIPTSTATUS NOT IN ('FAILURE_RETRY','ABORTED_RETRY')";
                String subTable = "(" + select + condition + ")";
                String subTableCondition = "WHERE LINE = FAILURE_REPORT.LINE";
                failures = "select line, "+
                		"STUFF((select ',' + MESSAGESUBTYPE from " + subTable + " AS MESSAGESUBTYPE " + subTableCondition + " GROUP BY MESSAGESUBTYPE ORDER BY MIN(STARTTIME) FOR XML PATH ('')), 1, 1, '') as messagesubtype, "+
                        "STUFF((select '__SAHIDELIMITER__' + STEPMESSAGE from " + subTable + " AS STEP "+subTableCondition+" FOR XML PATH ('')), 1, 17, '') as stepmessage, "+
                        "STUFF((select '__SAHIDELIMITER__' + FAILUREMESSAGE from " + subTable + " AS FAILURE " + subTableCondition + " FOR XML PATH ('')), 1, 17, '') as failuremessages, "+
                        "STUFF((select '__SAHIDELIMITER__' + HEALEDMESSAGE from " + subTable + " AS FAILURE " + subTableCondition + " FOR XML PATH ('')), 1, 17, '') as healedmessages, count(*) as num_steps, " +
                        "STUFF((select '__SAHIDELIMITER__' + scriptreportid  from "+subTable+" AS REPORT "+subTableCondition+" GROUP BY scriptreportid ORDER BY MIN(STARTTIME) FOR XML PATH ('')), 1, 17, '') as failed_script_reportids, " +
                        "STUFF((select '__SAHIDELIMITER__' + scriptreportid  from "+subTable+" AS REPORT "+subTableCondition+" FOR XML PATH ('')), 1, 17, '') as failed_script_reportids_duplicates," +
                        " count(distinct scriptreportid) as num_scripts, "+
                        "STUFF((select '__SAHIDELIMITER__' + scriptname from "+subTable+" AS NAME "+subTableCondition+" GROUP BY scriptname ORDER BY MIN(STARTTIME) FOR XML PATH ('')), 1, 17, '') as failed_scripts from "+subTable+" AS FAILURE_REPORT group by line ORDER BY num_steps desc,line desc";
            }else {
                // GROUP_CONCAT with SEPARATOR is the fallback form; any dbType other than the
                // three named ones gets this query.
                failures = "select debuginformation as line, " +
                        "GROUP_CONCAT(distinct st.MESSAGESUBTYPE separator ',') as messagesubtype, " +
                        "GROUP_CONCAT(st.STEPMESSAGE ORDER BY sc.STARTTIME separator '__SAHIDELIMITER__') as stepmessage, " +
                        "GROUP_CONCAT(st.HEALEDMESSAGE ORDER BY sc.STARTTIME separator '__SAHIDELIMITER__') as healedmessages, " +
                        "GROUP_CONCAT(st.FAILUREMESSAGE ORDER BY sc.STARTTIME separator '__SAHIDELIMITER__') as failuremessages, " +
                        "count(*) as num_steps, " +
                        "GROUP_CONCAT(distinct st.scriptreportid ORDER BY sc.STARTTIME separator '__SAHIDELIMITER__') as failed_script_reportids, " +
                        "GROUP_CONCAT(st.scriptreportid ORDER BY sc.STARTTIME separator '__SAHIDELIMITER__') as failed_script_reportids_duplicates,"+
                        " count(distinct sc.scriptreportid) as num_scripts," +
                        "GROUP_CONCAT(distinct sc.scriptname ORDER BY sc.STARTTIME separator '__SAHIDELIMITER__') as failed_scripts " +
                        "from STEPREPORTS st join SCRIPTREPORTS sc on st.scriptreportid=sc.scriptreportid " + suiteFilterQuery +
                        " and (st.MESSAGETYPE='ERROR' or st.MESSAGETYPE='FAILURE' or st.MESSAGETYPE='ABORTED' or st.MESSAGESUBTYPE='HEALED')" +
                        " and sc.SCRIPTSTATUS NOT IN ('FAILURE_RETRY','ABORTED_RETRY')" +
                        "group by line order by num_steps desc,line desc";
            }
            String failureSummaries = reportDB.selectAsXMLFragment(failures, "failure");
			// An empty result is passed through unchanged, so no suite info lookup or parsing
			// happens for a suite without failures.
			if (!Utils.isBlankOrNull(failureSummaries)) {
				/*
				 * Merge similar failures and convert the __SAHIDELIMITER__ separated
				 * STEPMESSAGE and FAILUREMESSAGES values into JSON step lists and stack trace trees.
				 */
				String suiteInfo = getSuiteInfo(suiteReportId);
				failureSummaries = splitStepAndFailureMessages(failureSummaries, isTFCReport, suiteInfo);
			}
			sb.append(failureSummaries);
            sb.append("</failures>");
            // Each history call catches its own errors and returns an empty string, so a failing
            // history query does not lose the failure list.
            sb.append(getFailedScriptsHistory(suiteReportId, isTFCReport));
            sb.append(getFailedHistoryForSuccessScripts(suiteReportId, isTFCReport));
            sb.append("</suite>");
            
        }
    	sb.append("</suites>");
        return sb.toString();
    }


	/**
	 * Failure rows have no common parent, so they are wrapped in a temporary f root to parse.
	 * Similar failures are merged first, then each failure's messages are turned into JSON. Any
	 * exception, including one from a missing element or an unexpected stack line, is logged and
	 * the input is returned unchanged.
	 */
	public static String splitStepAndFailureMessages(String failureSummaries, boolean isTFCReport, String suiteInfo) {
		try {
			// To make parsing work - add root element
			String xml =  "<f>" + failureSummaries + "</f>";
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder parser = factory.newDocumentBuilder();
			StringReader strReader = new StringReader(xml);
			InputSource is = new InputSource(strReader);
			Document document = parser.parse(is);
			Element root = document.getDocumentElement();
			mergeFailureMessagesForFlowCharts(root);
			NodeList childNodes = root.getElementsByTagName("failure");
			// modifyStepAndFailureMessages empties a failure that yields no tree; it is removed
			// and i is stepped back because the NodeList from getElementsByTagName is live and
			// shifts after a removal.
			for (int i = 0; i < childNodes.getLength(); i++) {
				Element el = (Element) childNodes.item(i);
				el = modifyStepAndFailureMessages(el, document, isTFCReport, suiteInfo);
				if (!el.hasChildNodes()) {
					root.removeChild(el);
					i--;
				}
			}
			// Remove the root. The document element which was added is not required
			return extractString(document);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		//Fallback to return as it is in failureSummaries
		return failureSummaries;
	}

	/**
	 * Merges failure elements that share subtype text and step message, whose first failure
	 * messages have the same first line, and whose stack frames share at least one function name.
	 * Each later match is folded into the earliest failure and then removed. The subtype is also
	 * rewritten: HEALED with failure messages becomes FAILUREHEALED, HEALED without them stays
	 * HEALED, and any other value, including a list such as "HEALED,X", becomes FAILURE.
	 */
	private static void mergeFailureMessagesForFlowCharts(Element root) {
		String sahiDelimiter = "__SAHIDELIMITER__";
		NodeList childNodes = root.getElementsByTagName("failure");
		List<Map<String, Object>> failureList = new ArrayList<>();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Element el = (Element) childNodes.item(i);
			Node messageTypeItem = el.getElementsByTagName("MESSAGESUBTYPE").item(0);
			// messageType keeps the text read before the rewrite below, so the comparison in the
			// merge loop uses the database values.
			String messageType = getXmlNodeValue(el, "MESSAGESUBTYPE");
			// For healed steps without failure messages use HEALEDMESSAGES instead
			String message = getXmlNodeValue(el, "STEPMESSAGE");
			String failureMsgs = getXmlNodeValue(el, "FAILUREMESSAGES");
			if (messageType.equals("HEALED") && failureMsgs.equals("null")) {
				failureMsgs = getXmlNodeValue(el, "HEALEDMESSAGES");
			} else if (messageType.equals("HEALED")) {
				messageTypeItem.setTextContent("FAILUREHEALED");
			} else
				messageTypeItem.setTextContent("FAILURE");
			// The -1 limit keeps empty pieces, so the array has one entry per joined message even
			// when some messages are empty.
			String[] failureMsgsArr = failureMsgs.split(sahiDelimiter, -1);
			if (Configuration.isOracle())
				failureMsgsArr = Arrays.copyOf(failureMsgsArr, failureMsgsArr.length - 1);
			Map<String, Object> failureInfo = new HashMap<>();
			failureInfo.put("index", i);
			failureInfo.put("messageType", messageType);
			failureInfo.put("message", message);
			failureInfo.put("failureMsgsArr", failureMsgsArr);
			failureList.add(failureInfo);
		}

		Map<Integer, List<Integer>> mergeFailures = new HashMap<>();
		List<Integer> mergedIndex = new ArrayList<>();

		// mergedIndex keeps a failure from joining two groups: once j is merged it is skipped both
		// as a candidate and as a group head. Only the first failure message of each side is
		// compared.
		for (int i = 0; i < failureList.size(); i++) {
			if (mergedIndex.contains(i)) {
				continue;
			}
			List<Integer> similarFailure = new ArrayList<>();
			// For each failure find similar failure
			for (int j = i + 1; j < failureList.size(); j++) {
				if (mergedIndex.contains(j)) {
					continue;
				}
				Map<String, Object> failureOne = failureList.get(i);
				Map<String, Object> failureTwo = failureList.get(j);
				// Merge if message and messageType is same
				if (failureOne == null || failureTwo == null
						|| !failureOne.get("messageType").equals(failureTwo.get("messageType"))
						|| !failureOne.get("message").equals(failureTwo.get("message"))) {
					continue;
				}
				String[] failureMsgListOne = (String[]) failureOne.get("failureMsgsArr");
				String[] failureMsgListTwo = (String[]) failureTwo.get("failureMsgsArr");
				String[] failureMsgArrOne = failureMsgListOne[0].split("\n");
				String[] failureMsgArrTwo = failureMsgListTwo[0].split("\n");
				String errorMsgOne = failureMsgArrOne[0];
				String errorMsgTwo = failureMsgArrTwo[0];

				if (errorMsgOne.equals(errorMsgTwo)) {
					// If root error message is same, see if stack trace pattern is same
					Set<String> functionNames = new HashSet<>();
					for (int k = 1; k < failureMsgArrOne.length; k++) {
						String steLine = failureMsgArrOne[k];
						if (steLine.startsWith("at ")) {
							steLine = steLine.substring("at ".length());
							// getFunctionName throws when a frame has no "&n=" part; that
							// exception reaches splitStepAndFailureMessages, which then returns
							// the summaries unmerged.
							String fn = getFunctionName(steLine);
							if (!Utils.isBlankOrNull(fn)) {
								functionNames.add(fn);
							}
						}
					}
					for (int k = 1; k < failureMsgArrTwo.length; k++) {
						String steLine = failureMsgArrTwo[k];
						if (steLine.startsWith("at ")) {
							steLine = steLine.substring("at ".length());
							String fn = getFunctionName(steLine);
							if (functionNames.contains(fn)) {
								similarFailure.add(j);
								break;
							}
						}
					}
				}
			}
			mergedIndex.addAll(similarFailure);
			if (!similarFailure.isEmpty()) {
				mergeFailures.put(i, similarFailure);
			}
		}

		// Removals wait until every merge is done because childNodes is live and the indices
		// stored in mergeFailures would point at other elements after a removal.
		List<Element> removeElementsList = new ArrayList<>();
		// Merge similar failure elements into first one
		for (Integer index : mergeFailures.keySet()) {
			Element parentEL = (Element) childNodes.item(index);
			if (parentEL == null) {
				continue;
			}
			List<Integer> similarIndex = mergeFailures.get(index);
			for (Integer ix : similarIndex) {
				Element childEl = (Element) childNodes.item(ix);
				if (childEl != null) {
					mergerXMLElValues(parentEL, childEl, "STEPMESSAGE");
					mergerXMLElValues(parentEL, childEl, "FAILUREMESSAGES");
					// NUM_STEPS is summed while the text columns are joined with the delimiter, so
					// the merged failure reports the combined step count and lists the scripts of
					// both.
					mergerXMLElValues(parentEL, childEl, "NUM_STEPS", true);
					mergerXMLElValues(parentEL, childEl, "FAILED_SCRIPT_REPORTIDS");
					mergerXMLElValues(parentEL, childEl, "FAILED_SCRIPT_REPORTIDS_DUPLICATES");
					mergerXMLElValues(parentEL, childEl, "FAILED_SCRIPTS");
					removeElementsList.add(childEl);
				}
			}
		}
		//Remove similar failure elements but for the first failure.
		for (Element el : removeElementsList) {
			root.removeChild(el);
		}

	}


	private static void mergerXMLElValues(Element elOne, Element elTwo, String nodeName) {
		mergerXMLElValues(elOne, elTwo, nodeName, false);
	}

	/**
	 * Replaces nodeName in elOne with the combination of both values. Nothing changes if either
	 * element lacks the node or both values are blank. For integers the values are added: 3 and 2
	 * give 5; otherwise "a" and "b" give "a", the delimiter, then "b". The replacement is appended
	 * as the last child, so child order changes.
	 */
	private static void mergerXMLElValues(Element elOne, Element elTwo, String nodeName, boolean isInteger) {
		Node nodeItemOne = elOne.getElementsByTagName(nodeName).item(0);
		Node nodeItemTwo = elTwo.getElementsByTagName(nodeName).item(0);
		if (nodeItemOne == null || nodeItemTwo == null) {
			return;
		}
		String nodeValueOne = getXmlNodeValue(elOne, nodeName);
		String nodeValueTwo = getXmlNodeValue(elTwo, nodeName);
		if (Utils.isBlankOrNull(nodeValueOne, true) && Utils.isBlankOrNull(nodeValueTwo, true)) {
			return;
		}
		if (isInteger) {
			nodeValueOne = String.valueOf(Integer.parseInt(nodeValueOne) + Integer.parseInt(nodeValueTwo));
		} else {
			nodeValueOne = nodeValueOne + "__SAHIDELIMITER__" + nodeValueTwo;
		}
		elOne.removeChild(nodeItemOne);
		Document doc = elOne.getOwnerDocument();
		Element subElement = doc.createElement(nodeName);
		subElement.setTextContent(nodeValueOne);
		// Add new value to global node
		elOne.appendChild(subElement);
	}

	/**
	 * Takes the text from "&n=" on and returns the second space-separated token only when there
	 * are exactly two: "x&n=5 doLogin" gives "&n=5 doLogin", then "doLogin". With more or fewer
	 * tokens it returns null; without "&n=" the substring call throws.
	 */
	private static String getFunctionName(String steLine) {
		steLine = steLine.substring(steLine.indexOf("&n="));
		String[] ste = steLine.split(" ");
		return ste.length == 2 ? ste[1].trim() : null;
	}


	/**
	 * Turns one failure's delimited messages into JSON. STEPMESSAGE becomes a JSON list of step
	 * texts, and the failure or healed messages become a tree whose root is the failing step and
	 * whose children follow each message's "at " frames, so repeated frame paths share nodes. The
	 * flowchart variant labels frames with group steps replayed from STEPREPORTS and hangs
	 * suite-hierarchy nodes below them. When neither variant applies, the element's content is
	 * cleared so the caller drops it.
	 */
	private static Element modifyStepAndFailureMessages(Element el, Document document, boolean isTFCReport, String suiteInfo) {
		String sahiDelimiter = "__SAHIDELIMITER__";
        Node stepmessageItem = el.getElementsByTagName("STEPMESSAGE").item(0);
        Node failureMessagesItem = el.getElementsByTagName("FAILUREMESSAGES").item(0);
        Node messageTypeItem = el.getElementsByTagName("MESSAGESUBTYPE").item(0);

        // For healed steps without failure messages use HEALEDMESSAGES instead
        String messageType = getXmlNodeValue(el, "MESSAGESUBTYPE");
        String message = getXmlNodeValue(el, "STEPMESSAGE");
        String failureMsgs = getXmlNodeValue(el, "FAILUREMESSAGES");
        String failedScriptReportIds = getXmlNodeValue(el, "FAILED_SCRIPT_REPORTIDS_DUPLICATES");
        String[] failedScriptReportIdsArr = failedScriptReportIds.split(sahiDelimiter);
        // A healed step without failure messages builds its tree from HEALEDMESSAGES and writes
        // the JSON there instead of into FAILUREMESSAGES.
        if (messageType.equals("HEALED") && failureMsgs.equals("null")) {
            failureMsgs = getXmlNodeValue(el, "HEALEDMESSAGES");
            failureMessagesItem = el.getElementsByTagName("HEALEDMESSAGES").item(0);
        } else {
            // mergeFailureMessagesForFlowCharts has already made a healed subtype FAILUREHEALED
            if (messageType.equals("HEALED") || messageType.equals("FAILUREHEALED"))
                messageTypeItem.setTextContent("FAILUREHEALED");
            else
                messageTypeItem.setTextContent("FAILURE");
        }

        // The delimited script ids and script names become child elements, one per value, before
        // the messages are processed.
        updateXMLStructure(el, "FAILED_SCRIPT_REPORTIDS", "reportId", sahiDelimiter);
        updateXMLStructure(el, "FAILED_SCRIPTS", "script", sahiDelimiter);

        String[] failureMsgsArr = failureMsgs.split(sahiDelimiter, -1);
        if (Configuration.isOracle())
            failureMsgsArr = Arrays.copyOf(failureMsgsArr, failureMsgsArr.length - 1);
        String line = getXmlNodeValue(el, "LINE");
        // NUM_STEPS must be numeric; parseInt throws otherwise and the caller falls back to the
        // unmodified summaries.
        int stepCount = Integer.parseInt(getXmlNodeValue(el, "NUM_STEPS"));
        String[] stepArr = message.split(sahiDelimiter);
        // The first step message is the default root label; the flowchart branch may replace it
        // with the innermost group step.
        String rootLabel = stepArr[0];
        int lineNum = -1;

        ArrayList<ArrayList<String>> stepReportsTable = null;
        Stack<ArrayList<String>> stack = null;
        boolean isTFCCustomFunction = false;
        SahiToEnglishTranslator translator = null;
        if (isTFCReport && Configuration.isFCEnglishStepEnabled()) {
            translator = new SahiToEnglishTranslator();
        }

        if (isTFCReport) {
            // One query loads the steps of all failing scripts so each failure can be replayed
            // without another round trip.
            stepReportsTable = getStepReportsTable(failedScriptReportIdsArr);
            // The first failure's stack decides the root label. A "Raw Script" top gets a prefix
            // on the step text; a top without the "[+]" marker becomes the label itself,
            // translated when English steps are on; a "[+]" top marks a custom function and the
            // root keeps the step text.
            stack = getFunctionCallStackTillFailure(stepReportsTable, failedScriptReportIdsArr[0], failureMsgsArr[0]);
            if (!stack.isEmpty()) {
                ArrayList<String> lastEl = stack.peek();
                String label = lastEl.get(0);
                if ("Raw Script".equals(label)) {
                    rootLabel = label + " : " + rootLabel;
                } else {
                    if (!label.startsWith("[+]")) {
                        rootLabel = label;
                        if (translator != null) {
                            rootLabel = translator.translate(rootLabel);
                        }
                        String lineNumber = lastEl.get(1);
                        lineNum = Integer.parseInt(lineNumber);
                    } else {
                        isTFCCustomFunction = true;
                    }
                }
            }
        }
        StackTraceNode treeRoot = new StackTraceNode(rootLabel, line, true);

        int rootDepth = 0;
        int rootHeight = 1;
        Map<Integer, Integer> depthLevelChildren = new HashMap<>();

        if (isTFCReport) {
            // The occurrence starts at the step count and drops by one for each failure message
            // that reads "undefined", so 4 steps with one such message show 3.
            treeRoot.setOccurrence(stepCount);
            String newStepMsgsStr = Utils.toJSON(new String[]{rootLabel});
            stepmessageItem.setTextContent(newStepMsgsStr);
            // The root shows no line number unless the failure sits in a custom function.
            if (!isTFCCustomFunction) {
                treeRoot.setLineNumber(-1);
            }

            String runType = getValueFromSuiteInfo(suiteInfo, "runType");
            String flowchartName = getValueFromSuiteInfo(suiteInfo, "flowchartName");
            boolean isPathRun = "path".equalsIgnoreCase(runType);
            // Keyed by script report id; a script with no known suite gets an empty hierarchy and
            // no extra nodes.
            Map<String, List<ArrayList<String>>> suiteHierarchyMap = getSuiteHierarchyMap(Arrays.asList(failedScriptReportIdsArr));

            for (int i = 0; i < failureMsgsArr.length; i++) {
                StackTraceNode parent = treeRoot;
                String failureMsg = failureMsgsArr[i];
                if (!Utils.isBlankOrNull(failureMsg) && "undefined".equals(failureMsg.trim())) {
                    //Reduce occurrence for undefined failure messages
                    int occurrence = treeRoot.getOccurrence();
                    treeRoot.setOccurrence(occurrence - 1);
                } else {
                	String failedScriptReportId = failedScriptReportIdsArr[i];
                    // The first failure reuses the stack computed above; later ones replay their
                    // own script, since failedScriptReportIdsArr[i] is taken as the script of the
                    // i-th message.
                    if (i != 0) {
                        stack = getFunctionCallStackTillFailure(stepReportsTable, failedScriptReportId, failureMsgsArr[i]);
                    }
					// The top frame already serves as the root label, so it is popped unless it is
					// a custom function, whose frame then labels the first child.
					if (!stack.isEmpty() && !isTFCCustomFunction) {
                        stack.pop();
                    }
                    String[] failureMsgLines = failureMsgsArr[i].split("\n");
                    for (int j = 0; j < failureMsgLines.length; j++) {
                        String failureMsgLine = failureMsgLines[j];
                        // Each "at " line takes the next popped group as its label and step
                        // number, so frames take groups from the innermost outward. A "[+]" group
                        // gives its label with no step number and no translation; once the stack
                        // is empty, frames get no label.
                        if (failureMsgLine.startsWith("at ")) {
                            failureMsgLine = failureMsgLine.substring("at ".length());
                            StackTraceNode node;
                            try {
                                String nodeLabel = null;
                                String stepNumber = null;
                                if (!stack.isEmpty()) {
                                    ArrayList<String> element = stack.pop();
                                    nodeLabel = element.get(0);
                                    if (Utils.isBlankOrNull(nodeLabel) || !nodeLabel.startsWith("[+]")) {
                                        stepNumber = element.get(1);
                                        if (translator != null) {
                                            //Translate step label when English steps are enabled
                                            nodeLabel = translator.translate(nodeLabel);
                                        }
                                    }
                                }
                                node = parent.addAndGetNodeTFC(failureMsgLine, nodeLabel, stepNumber);
                            } catch (Exception e) {
                                logger.warning(Utils.getStackTraceString(e));
                                node = parent.addAndGetNode("incomplete_data");
                            }
                            // A node with occurrence 1 was created by this call and adds one to
                            // the count for its depth; the largest count becomes the tree height
                            // and the largest depth the tree depth. For paths A then B and A then
                            // C, depth 1 has one node and depth 2 has two, so depth and height are
                            // both 2.
                            int nodeDepthLevel = node.getDepthLevel();
                            if (node.getOccurrence() == 1) {
                                Integer childNumber = depthLevelChildren.get(nodeDepthLevel);
                                if (childNumber == null) {
                                    childNumber = 1;
                                } else {
                                    childNumber = childNumber + 1;
                                }
                                depthLevelChildren.put(nodeDepthLevel, childNumber);
                            }
                            if (nodeDepthLevel > rootDepth) {
                                rootDepth = nodeDepthLevel;
                            }
                            parent = node;
                        }
                    }
                    //Add virtual nodes for the suite hierarchy
                    List<ArrayList<String>> hierarchy = suiteHierarchyMap.getOrDefault(failedScriptReportId, new ArrayList<>());
                    // Suite-hierarchy labels continue the chain below the last frame, innermost
                    // suite first, and are counted like frames.
                    List<String> dummyNodeData = getDataToAddNodesInTree(hierarchy, isPathRun, flowchartName);
                    for (int k = 0; k < dummyNodeData.size(); k++) {
						StackTraceNode node = parent.addAndGetNodeTFC(dummyNodeData.get(k), dummyNodeData.get(k), null);
                        int nodeDepthLevel = node.getDepthLevel();
                        if (node.getOccurrence() == 1) {
                            Integer childNumber = depthLevelChildren.get(nodeDepthLevel);
                            if (childNumber == null) {
                                childNumber = 1;
                            } else {
                                childNumber = childNumber + 1;
                            }
                            depthLevelChildren.put(nodeDepthLevel, childNumber);
                        }
                        if (nodeDepthLevel > rootDepth) {
                            rootDepth = nodeDepthLevel;
                        }
                        parent = node;
                    }
                }
            }
            String treeJson = null;

            for (Map.Entry<Integer, Integer> entry : depthLevelChildren.entrySet()) {
                int value = entry.getValue();
                if (rootHeight < value) {
                    rootHeight = value;
                }
            }
            // With no frame nodes, depth stays 0 and the JSON is null; setTextContent(null) then
            // leaves the message element empty.
            if (rootDepth != 0) {
                treeJson = treeRoot.toJSON(rootDepth, rootHeight);
            }
            failureMessagesItem.setTextContent(treeJson);
        } else if (treeRoot.getLineNumber() != -1) {
            // Outside flowchart reports, STEPMESSAGE keeps every step message in the JSON list and
            // frames are added by their text alone, with the same depth and height counting.
            treeRoot.setOccurrence(stepCount);

            String newStepMsgsStr = Utils.toJSON(stepArr);
            stepmessageItem.setTextContent(newStepMsgsStr);

            for (int i = 0; i < failureMsgsArr.length; i++) {
                StackTraceNode parent = treeRoot;
                String[] failureMsgLines = failureMsgsArr[i].split("\n");
                for (int j = 0; j < failureMsgLines.length; j++) {
                    String failureMsgLine = failureMsgLines[j];
                    if (failureMsgLine.startsWith("at ")) {
                        failureMsgLine = failureMsgLine.substring("at ".length());
                        StackTraceNode node;
                        try {
                            node = parent.addAndGetNode(failureMsgLine);
                        } catch (Exception e) {
                            logger.warning(Utils.getStackTraceString(e));
                            node = parent.addAndGetNode("incomplete_data");
                        }

                        int nodeDepthLevel = node.getDepthLevel();
                        if (node.getOccurrence() == 1) {
                            Integer childNumber = depthLevelChildren.get(nodeDepthLevel);
                            if (childNumber == null) {
                                childNumber = 1;
                            } else {
                                childNumber = childNumber + 1;
                            }
                            depthLevelChildren.put(nodeDepthLevel, childNumber);
                        }
                        if (nodeDepthLevel > rootDepth) {
                            rootDepth = nodeDepthLevel;
                        }
                        parent = node;
                    }
                }
            }
            String treeJson = null;

            for (Map.Entry<Integer, Integer> entry : depthLevelChildren.entrySet()) {
                int value = entry.getValue();
                if (rootHeight < value) {
                    rootHeight = value;
                }
            }
            if (rootDepth != 0) {
                treeJson = treeRoot.toJSON(rootDepth, rootHeight);
            }
            failureMessagesItem.setTextContent(treeJson);
        } else {
            // Clearing every child makes hasChildNodes false, which is what
            // splitStepAndFailureMessages tests to drop the failure.
            el.setTextContent("");
        }
        return el;
    }

    //Remove existing nodes and add again
    private static void updateXMLStructure(Element el, String nodeName, String subNodeName, String delimiter) {
        // For "r1", delimiter, "r2" under FAILED_SCRIPT_REPORTIDS with subNodeName reportId, the
        // node ends up holding two reportId elements with r1 and r2. The -1 limit keeps empty
        // values, so a trailing delimiter yields an empty child.
        Node nodeItem = el.getElementsByTagName(nodeName).item(0);
        if (nodeItem == null) {
            return;
        }
        String nodeValue = getXmlNodeValue(el, nodeName);
        String[] nodeValueArr = nodeValue.split(delimiter, -1);
        //Remove existing items
        while (nodeItem.hasChildNodes()) {
            nodeItem.removeChild(nodeItem.getFirstChild());
        }
        //Add items
        Document doc = el.getOwnerDocument();
        for (String value : nodeValueArr) {
            Element subElement = doc.createElement(subNodeName);
            subElement.setTextContent(value);
            nodeItem.appendChild(subElement);
        }
    }

    /**
     * Returns the text after the first "=" of the first entry that contains key anywhere in it and
     * has a value, so "flowchartName=a=b" gives "a=b", and a key that is part of another key's
     * name can match that entry. Returns an empty string when nothing matches.
     */
    private static String getValueFromSuiteInfo(String suiteInfo, String key) {
        String[] info = getInfo(suiteInfo);
        for (int i = 0; i < info.length; i++) {
            if (info[i].contains(key)) {
                String[] keyValue = info[i].split("=");
                if (keyValue.length > 1) {
                    return info[i].substring(info[i].indexOf("=") + 1);
                }
            }
        }
        return "";
    }

    /**
     * Entries are separated by semicolons when any semicolon is present and by newlines otherwise.
     */
    private static String[] getInfo(String suiteInfo) {
        String splitStr = ";";
        if (!suiteInfo.contains(";"))
            splitStr = "\n";
        return suiteInfo.split(splitStr);
    }

    /**
     * Returns the stored SUITEINFO text that getValueFromSuiteInfo reads runType and flowchartName
     * from.
     */
    private static String getSuiteInfo(String suiteReportId) {
        String sql = "SELECT SUITEINFO FROM SUITEREPORTS WHERE SUITEREPORTID = " + sqlString(suiteReportId);
        return reportDB.selectSingleValue(sql);
    }

    /**
     * Replays the steps of one script in ID order to find which groups were open when the given
     * failure happened. Each stack element is a label and a step counter held as text. GROUP_START
     * pushes a new group, or renames the top group when its display name equals "[+] " + top label
     * + "()"; other group starts bump the top's counter first. GROUP_END pops. A FAILURE or ERROR
     * row whose unescaped message equals failureMsg returns the stack as it stands; with no match
     * the stack after the last row is returned.
     */
    private static Stack<ArrayList<String>> getFunctionCallStackTillFailure(ArrayList<ArrayList<String>> stepReportsTable,
                                                                            String failedScriptReportId, String failureMsg) {
        Stack<ArrayList<String>> stack = new Stack<>();
        if (!Utils.isBlankOrNull(failedScriptReportId)) {
            for (int row = 1; row < stepReportsTable.size(); row++) {
                ArrayList<String> tableRow = stepReportsTable.get(row);
                String scriptReportId = tableRow.get(1);
                if (failedScriptReportId.equals(scriptReportId)) {
                    String messageType = tableRow.get(3);
                    if ("GROUP_START".equals(messageType) || ResultType.STEP_GROUP_START.getName().equals(messageType)) {
                        String stepMessage = tableRow.get(2);
                        String newElDisplayName = extractDisplayName(stepMessage);
                        if (!stack.isEmpty()) {
                            ArrayList<String> lastEl = stack.peek();
                            String lastElDisplayName = lastEl.get(0);
                            // Example: from an empty stack, "Login" pushes Login/0; "Enter name"
                            // sets Login to 1 and pushes Enter name/0; a matching failure now
                            // returns Login/1 under Enter name/0. A following "[+] Enter name()"
                            // would instead rename the top.
                            if (!Utils.isBlankOrNull(newElDisplayName) && newElDisplayName.equals("[+] " + lastElDisplayName + "()")) {
                                lastEl.set(0, newElDisplayName);
                            } else {
                                int stepNo = Integer.parseInt(lastEl.get(1));
                                stepNo++;
                                lastEl.set(1, stepNo + "");
                                ArrayList<String> newEl = new ArrayList<>();
                                newEl.add(newElDisplayName);
                                newEl.add("0");
                                stack.push(newEl);
                            }
                        } else {
                            ArrayList<String> newEl = new ArrayList<>();
                            newEl.add(newElDisplayName);
                            newEl.add("0");
                            stack.push(newEl);
                        }
                    } else if ("GROUP_END".equals(messageType)) {
                        if (!stack.isEmpty()) {
                            stack.pop();
                        }
                    } else if ("FAILURE".equals(messageType) || "ERROR".equals(messageType)) {
                        String failureMessage = tableRow.get(4);
                        // Stored failure messages may hold numeric entities, which are unescaped
                        // before the exact match against failureMsg.
                        if (failureMessage.indexOf("&#") != -1) {
                            failureMessage = UnescapeHtmlString.unescapeHtml3(failureMessage);
                        }
                        if (!Utils.isBlankOrNull(failureMsg) && failureMsg.equals(failureMessage)) {
                            return stack;
                        }
                    }
                }
            }
        }
        return stack;
    }

    /**
     * A step stored as an HTML table becomes its cell texts joined by tabs, with the first cell
     * turned into a readable API name; numeric entities are then unescaped. For "<table
     * class=x><tr><td>_clickLink</td><td>Save</td></tr></table>" the result is "Click Link", a
     * tab, then "Save". Blank input is returned as is.
     */
    private static String extractDisplayName(String stepMessage) {
        if (!Utils.isBlankOrNull(stepMessage)) {
            if (stepMessage.startsWith("<table class=")) {
                Matcher matcher = tableCellPattern.matcher(stepMessage);
                List<String> tdValues = new ArrayList<>();
                boolean isApiName = true;
                while (matcher.find()) {
                    String value = matcher.group(1);
                    if (isApiName) {
                        value = updateApiName(value);
                    }
                    tdValues.add(value);
                    isApiName = false;
                }
                stepMessage = String.join("\t", tdValues);
            }
            if (stepMessage.indexOf("&#") != -1) {
                stepMessage = UnescapeHtmlString.unescapeHtml3(stepMessage);
            }
        }
        return stepMessage;
    }

    /**
     * Only names starting with "_" change: "_clickLink" becomes "clickLink", then "ClickLink",
     * then " Click Link" after spacing each capital, then "Click Link" after trimming.
     */
    private static String updateApiName(String name) {
        if (name.startsWith("_")) {
            name = name.substring(1);
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            name = name.replaceAll("([A-Z])", " $1").trim();
        }
        return name;
    }

    /**
     * Rows hold ID, SCRIPTREPORTID, STEPMESSAGE, MESSAGETYPE and FAILUREMESSAGE in that column
     * order, which getFunctionCallStackTillFailure reads by index. A query failure is logged and
     * null is returned.
     */
    private static ArrayList<ArrayList<String>> getStepReportsTable(String[] scriptReportIdArr) {
        String query = "SELECT ID, SCRIPTREPORTID, STEPMESSAGE, MESSAGETYPE, FAILUREMESSAGE FROM STEPREPORTS"
                + " WHERE SCRIPTREPORTID IN "
                + Stream.of(scriptReportIdArr).map(SQLUtils::sqlString).collect(Collectors.joining(", ", "(", ")"))
                + " ORDER BY SCRIPTREPORTID, ID";
        ArrayList<ArrayList<String>> result = null;
        try {
            result = reportDB.selectAs2DList(query);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return result;
    }

    /**
     * hierarchy runs from the script's own suite out to the root suite. It is read from the root
     * inward, building labels outer to inner, and the list is reversed at the end so the innermost
     * label comes first, ready to hang below the last stack frame. The first ".flowcharts.dd.csv"
     * names the flowchart, the second names the path, and later ones are skipped; a
     * ".flowcharts.sah" suite adds both. Other suites are listed by name, the outermost one marked
     * as external.
     */
    private static List<String> getDataToAddNodesInTree(List<ArrayList<String>> hierarchy, boolean isPathRun, String flowchartName) {
        List<String> nodeData = new ArrayList<>();
        int count = 0;
        boolean isToplevelExternalDdcsvFound = false;
        for (int i = hierarchy.size() - 1; i >= 0; i--) {
            String suiteName = hierarchy.get(i).get(2);
            if (suiteName.endsWith(".project.dd.csv")) {
                //project.dd.csv suites are not shown
            } else if (suiteName.endsWith(".flowcharts.dd.csv") && count == 0) {
                // In a path run the node uses flowchartName from the suite info rather than the
                // suite file name; a two-suite chain thus passes here first as Flowchart and then,
                // with count 1, as Path.
                if (isPathRun) {
                    nodeData.add("Flowchart : " + flowchartName);
                    //Revisit this suite so that its Path node gets added too
                    if (hierarchy.size() == 2)
                        i++;
                } else
                    nodeData.add("Flowchart : " + suiteName.substring(0, suiteName.indexOf(".flowcharts.dd.csv")));
                count++;
                continue;
            } else if (suiteName.endsWith(".flowcharts.dd.csv") && count == 1) {
                String name = suiteName;
                // For "Login VALIDATIONS POSITIVE flow.flowcharts.dd.csv" the token becomes one
                // space, leaving "Login flow.flowcharts.dd.csv", and the node is "Path : Login
                // flow". Only one of the two tokens is replaced.
                if (name.indexOf(validationsPositive) != -1)
                    name = name.replace(validationsPositive, " ");
                else if (name.indexOf(validationsNegative) != -1)
                    name = name.replace(validationsNegative, " ");
                nodeData.add("Path : " + name.substring(0, name.indexOf(".flowcharts.dd.csv")));
                count++;
                continue;
            } else if (suiteName.endsWith(".flowcharts.sah")) {
                //Path Run
                String name = suiteName;
                if (name.indexOf(validationsPositive) != -1)
                    name = name.replace(validationsPositive, " ");
                else if (name.indexOf(validationsNegative) != -1)
                    name = name.replace(validationsNegative, " ");
                nodeData.add("Flowchart : " + flowchartName);
                nodeData.add("Path : " + name.substring(0, name.indexOf(".flowcharts.sah")));
                continue;
            } else if (suiteName.endsWith(".flowcharts.dd.csv")) {
                continue;
            } else {
                if (isToplevelExternalDdcsvFound) {
                    nodeData.add(suiteName);
                } else {
                    nodeData.add("External ddcsv : " + suiteName);
                    isToplevelExternalDdcsvFound = true;
                }
            }

        }
        Collections.reverse(nodeData);
        return nodeData;
    }

	/**
	 * Maps each given script report id to its suite chain, from its own suite up to the root. Two
	 * queries serve the whole list: one finds each script's SUITEID, one fetches all those suites
	 * and their ancestors. On any error the map built so far is returned after logging, and
	 * callers then see no hierarchy for the missing ids.
	 */
	private static Map<String, List<ArrayList<String>>> getSuiteHierarchyMap(List<String> scriptReportIds) {
		Map<String, List<ArrayList<String>>> resultMap = new HashMap<>();
	
		String idList = scriptReportIds.stream()
				.map(SQLUtils::sqlString)
				.collect(Collectors.joining(","));
	
		String suiteIdQuery = "SELECT SCRIPTREPORTID, SUITEID FROM SCRIPTREPORTS WHERE SCRIPTREPORTID IN (" + idList + ")";
	
		try {
			List<ArrayList<String>> suiteIdRows = reportDB.selectAs2DList(suiteIdQuery);
			// skip(1) drops the header row. toMap throws on a repeated SCRIPTREPORTID, which ends
			// in the catch block.
			Map<String, String> scriptToSuite = suiteIdRows.stream()
					.skip(1)
					.collect(Collectors.toMap(row -> row.get(0), row -> row.get(1)));
	
			if (scriptToSuite.isEmpty()) return resultMap; // No matching records
	
			String suiteIdList = scriptToSuite.values().stream()
					.distinct()
					.map(SQLUtils::sqlString)
					.collect(Collectors.joining(","));
	
			String hierarchyQuery;
			// Oracle walks the parent chain with CONNECT BY; the other dialects use a recursive
			// common table expression, and only mysql and postgresql get the RECURSIVE keyword.
			if (Configuration.isOracle()) {
				hierarchyQuery = "SELECT suitereportid, parentsuiteid, suitename FROM suitereports " +
						"START WITH suitereportid IN (" + suiteIdList + ") " +
						"CONNECT BY PRIOR parentsuiteid = suitereportid";
			} else {
				hierarchyQuery = "WITH " + (Configuration.isMysql() || Configuration.isPostgresql() ? "RECURSIVE " : "") +
						"parent_chain(suitereportid, parentsuiteid, suitename) AS (" +
						"SELECT suitereportid, parentsuiteid, suitename FROM suitereports WHERE suitereportid IN (" + suiteIdList + ") " +
						"UNION ALL " +
						"SELECT sr.suitereportid, sr.parentsuiteid, sr.suitename " +
						"FROM suitereports sr INNER JOIN parent_chain pc " +
						"ON sr.suitereportid = pc.parentsuiteid" +
						") SELECT * FROM parent_chain;";
			}
	
			List<ArrayList<String>> hierarchyRows = reportDB.selectAs2DList(hierarchyQuery);
	
			Map<String, ArrayList<String>> suiteReportIdRowMap = new HashMap<>();
			hierarchyRows.stream().forEach(row -> suiteReportIdRowMap.put(row.get(0), row));
	
			Map<String, List<ArrayList<String>>> suiteChainCache = new HashMap<>();
	
			for (String scriptId : scriptReportIds) {
				String suiteId = scriptToSuite.get(scriptId);
				if (suiteId != null)
					resultMap.put(scriptId, getSuiteHierarchyCached(suiteId, suiteReportIdRowMap, suiteChainCache));
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	
		return resultMap;
	}
	

    /**
     * Returns a list starting with suiteId's row and followed by its parents' rows up to one whose
     * PARENTSUITEID is null. Results are cached per suite, so suites sharing ancestors reuse one
     * chain: for s3 under s2 under s1 the result is s3, s2, s1, and a later call for s2 returns
     * the cached s2, s1. An id missing from the rows yields, and caches, an empty list.
     */
    private static List<ArrayList<String>> getSuiteHierarchyCached(String suiteId,
			Map<String, ArrayList<String>> suiteReportIdRowMap,
			Map<String, List<ArrayList<String>>> cache) {
	
		// Already computed
		if (cache.containsKey(suiteId)) {
			return cache.get(suiteId);
		}
	
		// Current suite row (suitereportid, parentsuiteid, suitename)
		ArrayList<String> row = suiteReportIdRowMap.get(suiteId);
		if (row == null) {
			cache.put(suiteId, Collections.emptyList());
			return Collections.emptyList();
		}
	
		String parentSuiteId = row.get(1);
		List<ArrayList<String>> hierarchy;
	
		if (parentSuiteId == null) {
			hierarchy = new ArrayList<>();
			hierarchy.add(row); // base case: root node
		} else {
			List<ArrayList<String>> parentHierarchy = getSuiteHierarchyCached(parentSuiteId, suiteReportIdRowMap, cache);
			hierarchy = new ArrayList<>(1 + parentHierarchy.size());
			hierarchy.add(row);              // current node
			hierarchy.addAll(parentHierarchy);   // append parent chain
		}
	
		cache.put(suiteId, hierarchy);
		return hierarchy;
	}
	

	/**
	 * The element must exist; a missing element throws. Inside splitStepAndFailureMessages, that
	 * leads to the unmodified summaries being returned. An empty element (a NULL column) gives the
	 * text "null".
	 */
	private static String getXmlNodeValue(Element el, String nodeName) {
		Node nodeItem = el.getElementsByTagName(nodeName).item(0);
		Node node = nodeItem.getFirstChild();
		String message = node == null ? "null" : node.getNodeValue();
		message = Utils.revertEscapeForXML(message);
		return message;
	}
    
    private static String extractString(Document document){
	      TransformerFactory tf = TransformerFactory.newInstance();
	      String output = "";
		try {
			Transformer transformer = tf.newTransformer();
		      StringWriter writer = new StringWriter();
		      transformer.transform(new DOMSource(document), new StreamResult(writer));
		      output = writer.getBuffer().toString();
		} catch (TransformerException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		// Strip the XML declaration and the added <f> root element; an empty root has no content
		if (output.length() == 58) {
			return "";
		}
		return output.substring(57, output.length() - 4);
    }
    

    /**
     * Builds failure history for the scripts of a suite that ended in FAILURE, ERROR, ABORTED or
     * ABORTED_TIMEOUT, through the aggregated builder for flowchart reports and the per-script
     * builder otherwise. The section is wrapped in failureHistory only when there is content. Any
     * exception is logged and gives an empty string.
     */
    public static String getFailedScriptsHistory(String suiteReportId, boolean isTFCReport) {
        StringBuilder sb = new StringBuilder();
        try{
        List<ArrayList<String>> suiteData = getSuiteData(suiteReportId);
        // Order matters: getSuitePathOrTime removes the value it returns, so the first call yields
        // ORIGINALPATH and the second ENDTIME.
        String suitePath = getSuitePathOrTime(suiteData);
        String suiteEndTime = getSuitePathOrTime(suiteData);

        String failedScriptSql = "SELECT DISTINCT SCRIPTRELPATH FROM SCRIPTREPORTS WHERE SUITEREPORTID = " + sqlString(suiteReportId) +
                " AND SCRIPTSTATUS IN ('FAILURE', 'ERROR', 'ABORTED', 'ABORTED_TIMEOUT')";
        List<String> failedScripts = reportDB.selectAs1DList(failedScriptSql);
        String failureXml = null;
            if (isTFCReport) {
                failureXml = generateFailedHistoryXmlAggregated(failedScripts, suitePath, suiteEndTime, isTFCReport);
            }else {
                failureXml = generateFailedHistoryXml(failedScripts, suitePath, suiteEndTime, isTFCReport);
            }
            if (failureXml != null && !failureXml.isEmpty()) {
                sb.append("<failureHistory>");
                sb.append(failureXml);
                sb.append("</failureHistory>");
        }
        }catch (Exception e){
        	logger.warning(Utils.getStackTraceString(e));
        	return "";
        }
        return sb.toString();
    }

    /**
     * Same as getFailedScriptsHistory but for scripts of the suite with no row in the failed
     * statuses; only those whose history holds a failure in some run produce an entry.
     */
    public static String getFailedHistoryForSuccessScripts(String suiteReportId, boolean isTFCReport) {
        StringBuilder sb = new StringBuilder();
        try{
        List<ArrayList<String>> suiteData = getSuiteData(suiteReportId);
        String suitePath = getSuitePathOrTime(suiteData);
        String suiteEndTime = getSuitePathOrTime(suiteData);

        //first find all scripts
        String allScriptsSql = "SELECT DISTINCT SCRIPTRELPATH FROM SCRIPTREPORTS WHERE SUITEREPORTID =" + sqlString(suiteReportId);
        List<String> scripts = reportDB.selectAs1DList(allScriptsSql);
		//find failed scripts
		String failScriptsSql = "SELECT SCRIPTRELPATH FROM SCRIPTREPORTS WHERE SUITEREPORTID = " + sqlString(suiteReportId) +
				" AND SCRIPTSTATUS IN ('FAILURE', 'ERROR', 'ABORTED', 'ABORTED_TIMEOUT')";
		// Every path listed here is then removed from scripts by removeAll, so a script that
		// failed once and passed on another attempt in this suite is left out of the success
		// history.
		List<String> failScripts = reportDB.selectAs1DList(failScriptsSql);
		//remove failed scripts
		scripts.removeAll(failScripts);
        List<String> successScripts = new ArrayList<>();
        // A placeholder header goes at index 0 because generateFailedHistoryXml starts reading at
        // index 1.
        successScripts.add("SCRIPTRELPATH");
        successScripts.addAll(scripts);
        String successXml = null;
		if (isTFCReport) {
			successXml = generateFailedHistoryXmlAggregated(successScripts, suitePath, suiteEndTime, isTFCReport);
		} else {
			successXml = generateFailedHistoryXml(successScripts, suitePath, suiteEndTime, isTFCReport);
		}

        if (successXml != null && !successXml.isEmpty()) {
	            sb.append("<successHistory>");
	            sb.append(successXml);
	            sb.append("</successHistory>");
	        }
        }catch (Exception e){
        	logger.warning(Utils.getStackTraceString(e));
        	return "";
        }
        return sb.toString();
    }

    /**
     * For each script from index 1, builds a failedScript entry with an all-runs pass rate and
     * latest statuses across every suite that ran the same script file before this suite ended,
     * followed by the pass rate and statuses within top-level runs of this same suite path and
     * their failing sub-suites. A script that never failed in any run is skipped. Returns null
     * when the suite path is unknown.
     */
    public static String generateFailedHistoryXml(List<String> failedScripts, String suitePath, String suiteEndTime, boolean isTFCReport) throws Exception {
    	if(suitePath == null) {
    		return null;
    	}
        StringBuilder sb = new StringBuilder();
        boolean isScriptPresent = false;
        for (int i = 1; i < failedScripts.size(); i++) {
            String failedScriptRelPath = failedScripts.get(i);
            String scriptFullPath = Utils.concatPaths(suitePath, failedScriptRelPath);
            // The script is looked up by its file name; rows from other folders are removed
            // further down by comparing full paths.
            String failedScriptName = failedScriptRelPath;
            if( failedScriptName.indexOf("/") != -1 ) {
                failedScriptName = failedScriptName.substring(failedScriptName.lastIndexOf("/") + 1);
            }
            String getAllData = null;
            List<ArrayList<String>> completeData = new ArrayList<>();
            // Each row is one launcher's runs: base path, relative path, run count, statuses
            // joined by commas and latest start time.
            if("postgresql".equals(dbType)) {
                getAllData = "SELECT string_agg(DISTINCT SU.ORIGINALPATH, ',') as path, string_agg(DISTINCT SC.SCRIPTRELPATH, ',') as relPath, COUNT(SCRIPTSTATUS), string_agg(SCRIPTSTATUS, ',' ORDER BY SC.STARTTIME) AS ALLSTATUS, MAX(SC.STARTTIME) FROM SCRIPTREPORTS SC, SUITEREPORTS SU " +
                        "WHERE SC.SUITEREPORTID=SU.SUITEREPORTID " +
                        "AND SC.SCRIPTNAME =" + sqlString(failedScriptName) + "  " +
                        "AND SC.STARTTIME  <" + sqlString(suiteEndTime) + " GROUP BY LAUNCHERID";
            } else if("oracle".equals(dbType)) {
                // Oracle and mssql issue one query per launcher and merge the results, keeping
                // only the first header row; the other dialects are queried once after the
                // branches.
                String launcherIds = "SELECT DISTINCT LAUNCHERID FROM SCRIPTREPORTS SC, SUITEREPORTS SU  WHERE SC.SUITEREPORTID=SU.SUITEREPORTID " +
                        "AND SC.SCRIPTNAME =" + sqlString(failedScriptName) + "  " +
                        "AND SC.STARTTIME  <" + sqlString(suiteEndTime);
                List<String> launcherId = reportDB.selectAs1DList(launcherIds);
                for(int j = 1; j < launcherId.size(); j++) {
                    getAllData = "SELECT SU.ORIGINALPATH as path, SC.SCRIPTRELPATH as relPath, COUNT(SCRIPTSTATUS), LISTAGG(SCRIPTSTATUS,',') WITHIN GROUP (ORDER BY SC.STARTTIME) AS ALLSTATUS, MAX(SC.STARTTIME) FROM SCRIPTREPORTS SC,SUITEREPORTS SU WHERE SC.SUITEREPORTID=SU.SUITEREPORTID " +
                            "AND SC.SCRIPTNAME =" + sqlString(failedScriptName) + "  " +
                            "AND SC.STARTTIME  <" + sqlString(suiteEndTime) + " AND LAUNCHERID=" + sqlString(launcherId.get(j)) +
                            " GROUP BY SU.ORIGINALPATH, SC.SCRIPTRELPATH";
                    List<ArrayList<String>> data = reportDB.selectAs2DList(getAllData);
                    if(j == 1) {
                        completeData.addAll(data);
                    }
                    else{
                    data.remove(0);
                    completeData.addAll(data);
                    }
                }
            } else if("mssql".equals(dbType)) {
            	String condition = " FROM SCRIPTREPORTS SC, SUITEREPORTS SU  WHERE SC.SUITEREPORTID=SU.SUITEREPORTID " +
                        "AND SC.SCRIPTNAME =" + sqlString(failedScriptName) + "  " +
            			"AND SC.STARTTIME  <" + sqlString(suiteEndTime);
                String launcherIds = "SELECT DISTINCT LAUNCHERID" + condition;
                List<String> launcherId = reportDB.selectAs1DList(launcherIds);
                for(int j = 1; j < launcherId.size(); j++) {
                	String condition2 = condition + " AND LAUNCHERID = " + sqlString(launcherId.get(j));
                    getAllData = "SELECT STUFF((select ',' + SU.ORIGINALPATH" + condition2 +
                            " GROUP BY SU.ORIGINALPATH FOR XML PATH ('')), 1, 1, '') as path, STUFF((select ',' + SC.SCRIPTRELPATH" + condition2 +
                            " GROUP BY SC.SCRIPTRELPATH FOR XML PATH ('')), 1, 1, '') as Relpath, COUNT(SCRIPTSTATUS), " +
                            "STUFF((select ',' + SCRIPTSTATUS" + condition2 + " FOR XML PATH ('')), 1, 1, '') AS ALLSTATUS, MAX(SC.STARTTIME) AS TIME" + condition2;
                    List<ArrayList<String>> data = reportDB.selectAs2DList(getAllData);
                    if(j == 1) {
                        completeData.addAll(data);
                    }
                    else{
                    data.remove(0);
                    completeData.addAll(data);
                    }
                }
                getAllData = "SELECT STUFF((select ',' + SU.ORIGINALPATH" + condition +
                        " GROUP BY SU.ORIGINALPATH FOR XML PATH ('')), 1, 1, '') as path, STUFF((select ',' + SC.SCRIPTRELPATH" + condition +
                        " GROUP BY SC.SCRIPTRELPATH FOR XML PATH ('')), 1, 1, '') as Relpath, COUNT(SCRIPTSTATUS), " +
                        "STUFF((select ',' + SCRIPTSTATUS FROM SCRIPTREPORTS SC, SUITEREPORTS SU  WHERE SC.SUITEREPORTID=SU.SUITEREPORTID " +
                        "AND SC.SCRIPTNAME =" + sqlString(failedScriptName) + "  " +
                        "AND SC.STARTTIME  <" + sqlString(suiteEndTime) + " FOR XML PATH ('')), 1, 1, '') AS ALLSTATUS, MAX(SC.STARTTIME) FROM SCRIPTREPORTS SC, SUITEREPORTS SU WHERE SC.SUITEREPORTID=SU.SUITEREPORTID " +
                        "AND SC.SCRIPTNAME =" + sqlString(failedScriptName) + "  " +
                        "AND SC.STARTTIME  <" + sqlString(suiteEndTime) + " GROUP BY LAUNCHERID";
            } else {
                getAllData = "SELECT GROUP_CONCAT(DISTINCT SU.ORIGINALPATH SEPARATOR ',') as path, GROUP_CONCAT(DISTINCT SC.SCRIPTRELPATH SEPARATOR ',') as relPath, COUNT(SCRIPTSTATUS), GROUP_CONCAT(SCRIPTSTATUS SEPARATOR ',') AS ALLSTATUS, MAX(SC.STARTTIME) FROM SCRIPTREPORTS SC, SUITEREPORTS SU WHERE SC.SUITEREPORTID=SU.SUITEREPORTID " +
                        "AND SC.SCRIPTNAME =" + sqlString(failedScriptName) + "  " +
                        "AND SC.STARTTIME  <" + sqlString(suiteEndTime) + " GROUP BY LAUNCHERID";
            }
            if(!("mssql".equals(dbType)) && !("oracle".equals(dbType))) {
                completeData = reportDB.selectAs2DList(getAllData);
            }
            // Rows whose rebuilt path differs from this script's full path are removed, with j
            // stepped back to stay on the next row. Matching rows lose their two path columns,
            // leaving count, statuses and time in the layout computeStatus reads. Flowchart
            // reports compare paths with the generated folder segment ignored.
            for(int j = 1; j < completeData.size(); j++) {
                List<String> scriptData = completeData.get(j);
                String basePath = scriptData.get(0);
                String scriptRelPath = scriptData.get(1);
				if (basePath == null || scriptRelPath == null) {
					completeData.remove(j);
					j--;
					continue;
				}
				if (isTFCReport) {
					String scriptPath = Utils.concatPaths(basePath, scriptRelPath);
					if (arePathsEqualIgnoringRandomPart(Utils.makePathOSIndependent(scriptPath),
							Utils.makePathOSIndependent(scriptFullPath))) {
						completeData.get(j).subList(0,2).clear();
					} else {
						completeData.remove(j);
						j--;
					}
				} else {
					String scriptPath = Utils.concatPaths(basePath, scriptRelPath);
					if (scriptPath.equals(scriptFullPath)) {
						completeData.get(j).subList(0,2).clear();
					} else {
						completeData.remove(j);
						j--;
					}
				}
            }
            Map<String, String> statusWithTime = computeStatus(completeData);
            // A null result means no failure in any run; the script then gets no entry at all.
            String sahiAverageXml = getAverageXml(statusWithTime, "all");
            if (sahiAverageXml != null) {
                isScriptPresent = true;
            	sb.append("<failedScript>");
            	sb.append("<scriptName>");
                sb.append("<![CDATA[" + failedScriptRelPath + "]]>");
                sb.append("</scriptName>");
                sb.append(sahiAverageXml);
                // The all prefix tags these as the all-runs values: allpassPercentage and
                // alllatestStatus.
                sb.append(getLatestStatusXml(statusWithTime, "all"));
                //status of this script in earlier runs of this suite
                String scriptStatusGeneralSql = null;
                if("postgresql".equals(dbType)) {
                    scriptStatusGeneralSql = "SELECT COUNT(SCRIPTSTATUS) as count, string_agg(SCRIPTSTATUS, ',' ORDER BY STARTTIME) AS ALLSTATUS, MAX(STARTTIME) as time FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + sqlString(failedScriptRelPath) ;
                } else if("oracle".equals(dbType)) {
                    scriptStatusGeneralSql = "SELECT COUNT(SCRIPTSTATUS), LISTAGG(SCRIPTSTATUS, ',') WITHIN GROUP (ORDER BY STARTTIME) AS ALLSTATUS, MAX(STARTTIME) FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + sqlString(failedScriptRelPath);
                } else if("mssql".equals(dbType)) {
                	String condition = " FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + sqlString(failedScriptRelPath) + " AND SUITEREPORTID IN (SELECT SUITEREPORTID FROM SUITEREPORTS WHERE ORIGINALPATH = " + sqlString(suitePath) +
                    		" AND STARTTIME <" + sqlString(suiteEndTime) + "AND PARENTSUITEID IS NULL)";
                	String launcherIdsql = "SELECT DISTINCT LAUNCHERID" + condition;
                	List<String> launcherIds = reportDB.selectAs1DList(launcherIdsql);
                	List<ArrayList<String>> allScriptDetails = new ArrayList<>();
                    for(int j = 1; j < launcherIds.size(); j++) {
                        String stuff = condition + " AND LAUNCHERID = " + sqlString(launcherIds.get(j)) +
                                " FOR XML PATH ('')), 1, 1, '')";
                        scriptStatusGeneralSql = "SELECT COUNT(SCRIPTSTATUS) as status, STUFF((select ',' + SCRIPTSTATUS" + stuff + " AS ALLSTATUS, MAX(STARTTIME) as time FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + sqlString(failedScriptRelPath) + " AND SUITEREPORTID IN (SELECT SUITEREPORTID FROM SUITEREPORTS WHERE ORIGINALPATH = " + sqlString(suitePath) + " AND STARTTIME <" +
                        sqlString(suiteEndTime) + "AND PARENTSUITEID IS NULL) AND LAUNCHERID = " + sqlString(launcherIds.get(j));
                    List<ArrayList<String>> withEachLauncher = reportDB.selectAs2DList(scriptStatusGeneralSql);
                    if(j == 1) {
                        allScriptDetails.addAll(withEachLauncher);
                    }
                    else{
                        withEachLauncher.remove(0);
                        allScriptDetails.addAll(withEachLauncher);
                    }
                }
                    statusWithTime = computeStatus(allScriptDetails);
                }else {
                scriptStatusGeneralSql = "SELECT COUNT(SCRIPTSTATUS), GROUP_CONCAT(SCRIPTSTATUS SEPARATOR ',') AS ALLSTATUS, MAX(STARTTIME) FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + sqlString(failedScriptRelPath) ;

                }
                if(!("mssql".equals(dbType))) {
                String scriptStatusSql = scriptStatusGeneralSql + " AND SUITEREPORTID IN (SELECT SUITEREPORTID FROM SUITEREPORTS WHERE ";
                if (isTFCReport) {
                    // The generated folder segment becomes a LIKE wildcard, so
                    // "x/generated/abc/s.csv" matches runs stored under any generated folder name.
                    String suitePathNormalized = suitePath.replaceAll("generated/[^/]+/", "generated/%/");
                    scriptStatusSql += "ORIGINALPATH LIKE " + sqlString(suitePathNormalized);
                } else {
                    scriptStatusSql += "ORIGINALPATH = " + sqlString(suitePath);
                }
                scriptStatusSql += " AND STARTTIME <" + sqlString(suiteEndTime) +
                		"AND PARENTSUITEID IS NULL) GROUP BY LAUNCHERID";
                // statusWithTime is replaced here, so the later sections hold same-suite history
                // only.
                statusWithTime = executeAndFormat(scriptStatusSql);
                }
               //status of this script in the top-level suites run from this suite path
                String condition = null;
                String scriptStatusGeneralSql2 = null;
                String scriptStatusGeneralSql3 = null;
                // For mssql, condition and the second SQL part are set, which makes
                // executeAndFindScripts take its per-launcher branch; other dialects leave them
                // null and group by LAUNCHERID in one query.
                if("postgresql".equals(dbType)) {
                    scriptStatusGeneralSql2 = "SELECT COUNT(SCRIPTSTATUS), STRING_AGG(SCRIPTSTATUS, ',') AS ALLSTATUS, MAX(STARTTIME) FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + sqlString(failedScriptRelPath) + " AND SUITEID =";
                }else if("oracle".equals(dbType)) {
                    scriptStatusGeneralSql2 = "SELECT COUNT(SCRIPTSTATUS), LISTAGG(SCRIPTSTATUS, ',') WITHIN GROUP (ORDER BY SCRIPTSTATUS) AS ALLSTATUS, MAX(STARTTIME) FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + sqlString(failedScriptRelPath) + " AND SUITEID =";
                }else if("mssql".equals(dbType)) {
                    String stuff1 = " FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + sqlString(failedScriptRelPath) + " AND SUITEID =";
                    String stuff2 = " ORDER BY SCRIPTSTATUS FOR XML PATH ('')), 1, 1, '')";
                    scriptStatusGeneralSql2 = "SELECT COUNT(SCRIPTSTATUS) AS COUNT, STUFF((select ',' + SCRIPTSTATUS" + stuff1;
                    scriptStatusGeneralSql3 = stuff2 + " AS ALLSTATUS, MAX(STARTTIME) AS TIME FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + sqlString(failedScriptRelPath) + " AND SUITEID =";
                    condition = " SCRIPTRELPATH =" + sqlString(failedScriptRelPath) + " AND SUITEID =";
                }else {
                    scriptStatusGeneralSql2 = "SELECT COUNT(SCRIPTSTATUS), GROUP_CONCAT(SCRIPTSTATUS SEPARATOR ',') AS ALLSTATUS, MAX(STARTTIME) FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + sqlString(failedScriptRelPath) + " AND SUITEID =";
                }
                String suiteIdSql = "SELECT SUITEREPORTID FROM SUITEREPORTS WHERE ORIGINALPATH = " + sqlString(suitePath) + " AND STARTTIME <" + sqlString(suiteEndTime) +
                		" AND PARENTSUITEID IS NULL";
                // The flowchart variant reads the top-level suites only; the other also descends
                // into sub-suites whose status is FAILURE, ABORTED, RUNNING or ABORTED_TIMEOUT.
                if (isTFCReport) {
                    statusWithTime.putAll(executeAndFindScriptsTFC(suiteIdSql, scriptStatusGeneralSql2, scriptStatusGeneralSql3, condition));
                }else
                statusWithTime.putAll(executeAndFindScripts(suiteIdSql, scriptStatusGeneralSql2, scriptStatusGeneralSql3, condition));
                // Results are keyed by start time, so a run found by two queries counts once. With
                // an empty prefix getAverageXml always returns a value; with no runs at all it
                // prints NaN.
                sb.append(getAverageXml(statusWithTime, ""));
                sb.append(getLatestStatusXml(statusWithTime, ""));
                sb.append("</failedScript>");
           }
        }
        // The count excludes the header at index 0 and covers every listed script, not only those
        // with entries.
        if (failedScripts.size() > 1 && isScriptPresent) {
            sb.append("<scriptCount>");
            sb.append(failedScripts.size() - 1);
            sb.append("</scriptCount>");
        }
        return sb.toString();
    }
	
	/**
	 * Flowchart form of generateFailedHistoryXml using one query for all scripts. Rows are grouped
	 * by normalized full path, merged per launcher, and each script's entry lists the same-suite
	 * values first and the all-runs values after. Scripts with no failure in any run are skipped;
	 * null is returned when the suite path is unknown.
	 */
	public static String generateFailedHistoryXmlAggregated(List<String> failedScripts, String suitePath,
			String suiteEndTime, boolean isTFCReport) throws Exception {
		if (suitePath == null) {
			return null;
		}
		String normalizedSuitePath = Utils.makePathOSIndependent(suitePath);
		StringBuilder sb = new StringBuilder();
		boolean isScriptPresent = false;
		
		// Only file names go into the IN list; rows of same-named scripts in other folders are
		// separated by the full-path grouping below.
		String scriptNamesInClause = failedScripts.stream().map(path -> {
			if (path.contains("/")) {
				return path.substring(path.lastIndexOf("/") + 1);
			}
			return path;
		}).map(SQLUtils::sqlString).collect(Collectors.joining(", "));

		String getAllData = "SELECT SC.SCRIPTRELPATH as relPath, SU.ORIGINALPATH as path, SC.LAUNCHERID, SC.SCRIPTSTATUS as ALLSTATUS, SC.STARTTIME FROM SCRIPTREPORTS SC JOIN SUITEREPORTS SU ON SC.SUITEREPORTID = SU.SUITEREPORTID WHERE SC.SCRIPTNAME IN ("
		+ scriptNamesInClause + ") AND SC.STARTTIME < " + SQLUtils.sqlString(suiteEndTime);

		List<ArrayList<String>> completeData = reportDB.selectAs2DList(getAllData);
		Map<String, List<ArrayList<String>>> byFullPath = new HashMap<>();
		for (int i = 1; i < completeData.size(); i++) {
			ArrayList<String> row = completeData.get(i);
			String basePath = row.get(1);
			String scriptRelPath = row.get(0);
			if (basePath == null || scriptRelPath == null) {
				continue;
			}
			String normFullPath = Utils.makePathOSIndependent(Utils.concatPaths(basePath, scriptRelPath));
			String normBasePath = Utils.makePathOSIndependent(basePath);
			if (isTFCReport) {
				normFullPath = normalizeForTFC(normFullPath);
			}
			// The normalized base path is appended as column 5 for the same-suite filter after
			// merging.
			row.add(normBasePath);
			byFullPath.computeIfAbsent(normFullPath, k -> new ArrayList<>()).add(row);
		}
		for (String failedScriptRelPath : failedScripts) {
			String normScriptFullPath = Utils.makePathOSIndependent(Utils.concatPaths(suitePath, failedScriptRelPath));
			if (isTFCReport) {
				normScriptFullPath = normalizeForTFC(normScriptFullPath);
			}
			List<ArrayList<String>> allMatches = byFullPath.getOrDefault(normScriptFullPath, Collections.emptyList());
			if (allMatches.isEmpty()) {
				continue;
			}
			allMatches = mergeBasedOnLauncherId(allMatches);
			// The merged column 5 joins every base path of a launcher with commas, so a launcher
			// whose runs came from two base paths matches neither.
			List<ArrayList<String>> sameSuiteMatches = allMatches.stream()
					.filter(row -> arePathsEqualIgnoringRandomPart(row.get(5), normalizedSuitePath))
					.collect(Collectors.toList());
			Map<String, String> statusWithTimeAll = computeStatusList(allMatches);
			Map<String, String> statusWithTimeSameSuite = computeStatusList(sameSuiteMatches);
			String averageXmlAll = getAverageXml(statusWithTimeAll, "all");
			if (getAverageXml(statusWithTimeAll, "all") == null) {
				continue;
			}
			isScriptPresent = true;
			sb.append("<failedScript>");
			sb.append("<scriptName><![CDATA[").append(failedScriptRelPath).append("]]></scriptName>");
			// same suite
			sb.append(getAverageXml(statusWithTimeSameSuite, ""));
			sb.append(getLatestStatusXml(statusWithTimeSameSuite, ""));
			// Across suite
			sb.append(averageXmlAll);
			sb.append(getLatestStatusXml(statusWithTimeAll, "all"));
			sb.append("</failedScript>");
		}
		if (failedScripts.size() > 1 && isScriptPresent) {
			sb.append("<scriptCount>").append(failedScripts.size() - 1).append("</scriptCount>");
		}
		return sb.toString();
	}
	
	/**
	 * Folds all rows of one launcher into one row of relative paths, base paths, launcher id,
	 * comma-joined statuses, latest start time, normalized base paths and the run count. The
	 * latest time is picked by comparing the STARTTIME text. For rows L1 SUCCESS and L1 FAILURE
	 * the result holds "SUCCESS,FAILURE" and count "2". Output order follows HashMap iteration.
	 */
	private static List<ArrayList<String>> mergeBasedOnLauncherId(List<ArrayList<String>> allMatches) {
		if (allMatches == null) {
			return new ArrayList<>();
		}
		Map<String, List<ArrayList<String>>> mergedByKey = new HashMap<>();
		for (ArrayList<String> row : allMatches) {
			String launcherId = row.get(2);
			mergedByKey.computeIfAbsent(launcherId, k -> new ArrayList<>()).add(row);
		}

		List<ArrayList<String>> mergedScripts = new ArrayList<>();

		// Combine data for each launcherId
		for (String launcherId : mergedByKey.keySet()) {
			List<ArrayList<String>> scripts = mergedByKey.get(launcherId);

			Set<String> paths = new LinkedHashSet<>();
			Set<String> relPaths = new LinkedHashSet<>();
			List<String> allStatus = new ArrayList<>();
			String time = null;
			Set<String> modifiedPath = new LinkedHashSet<>();
			for (ArrayList<String> row : scripts) {
				paths.add(row.get(1)); // path
				relPaths.add(row.get(0)); // relPath
				allStatus.add(row.get(3)); // status
				if (Utils.isBlankOrNull(time) || time.compareTo(row.get(4)) < 0) {
					time = row.get(4);
				}
				modifiedPath.add(row.get(5)); // modified path
			}

			ArrayList<String> newRow = new ArrayList<>();
			newRow.add(String.join(",", relPaths));
			newRow.add(String.join(",", paths));
			newRow.add(launcherId);
			newRow.add(String.join(",", allStatus));
			newRow.add(time);
			newRow.add(String.join(",", modifiedPath));
			newRow.add(String.valueOf(allStatus.size()));
			mergedScripts.add(newRow);
		}

		return mergedScripts;
	}

	/**
	 * Reshapes merged rows into count, statuses and time behind a header row, the layout
	 * computeStatus skips and reads.
	 */
	private static Map<String, String> computeStatusList(List<ArrayList<String>> rows) throws Exception {
		List<ArrayList<String>> data = new ArrayList<>(rows.size() + 1);
		data.add(new ArrayList<>(Arrays.asList("COUNT", "STATUS", "STARTTIME")));
		for (ArrayList<String> row : rows) {
			data.add(new ArrayList<>(Arrays.asList(row.get(6), row.get(3), row.get(4))));
		}
		return computeStatus(data);
	}

    /**
     * Index 0 is the header row and index 1 holds ORIGINALPATH then ENDTIME; getSuitePathOrTime
     * consumes them in that order.
     */
    public static List<ArrayList<String>> getSuiteData(String suiteReportId) throws Exception{
        String suitePathSql = "SELECT ORIGINALPATH, ENDTIME FROM SUITEREPORTS WHERE SUITEREPORTID =" + sqlString(suiteReportId);
        return reportDB.selectAs2DList(suitePathSql);
    }

    /**
     * Returns and removes the first remaining cell of row 1. If the suite row is missing, the
     * error is logged and null returned, which makes the history builders return null.
     */
    public static String getSuitePathOrTime(List<ArrayList<String>> suiteData) {
        String pathOrTime = null;
    	try {
        pathOrTime = suiteData.get(1).get(0);
        suiteData.get(1).remove(0);
    	}catch (Exception e){
    		logger.warning(Utils.getStackTraceString(e));
    	}
        return pathOrTime;
    }

    /**
     * Counts S and F statuses and returns their pass rate in a tag named by the prefix plus
     * passPercentage. With 3 successes and 1 failure it writes 75.0. With the "all" prefix and no
     * failures it returns null, which callers read as a script with no failure history.
     */
    public static String getAverageXml(Map<String, String> statusWithTime, String all) throws Exception{
        StringBuilder sb = new StringBuilder();
        String tag = all + "passPercentage";
        Map<String, Integer> counts = calculateCounts(statusWithTime);
        int successCount = counts.get("SUCCESS");
        int failureCount = counts.get("FAILURE");
		if (failureCount == 0 && all.equals("all")) {
			return null;
		}
        float passPercentage = (float) (successCount*100) / (successCount+failureCount);
        sb.append("<" + tag + ">");
        sb.append("<![CDATA[" + passPercentage + "]]>");
        sb.append("</" + tag + ">");
        return sb.toString();
    }

    /**
     * Lists the newest statuses first, up to the configured count, separated by commas. Keys are
     * start times in a TreeMap, so the last key is the latest run: for t1 S, t2 F2, t3 S and a
     * count of 2 the text is "S, F2".
     */
    public static String getLatestStatusXml(Map<String, String> scriptDetails, String all){
        // all for ddcsv all suites result and empty for same suite result
        String tag = all + "latestStatus";
        StringBuilder sb = new StringBuilder();
        int countOfStatusToShow = Configuration.getCountOfStatusToBeShown();
        ArrayList<String> keys = new ArrayList<>(scriptDetails.keySet());
        sb.append("<" + tag + ">");
        sb.append("<![CDATA[");
        for (int i = keys.size() - 1, j = 0; i >= 0 && j < countOfStatusToShow; i--, j++) {
            String status = scriptDetails.get(keys.get(i));
            if (j != 0)
                sb.append(", ");
            sb.append(status);
        }
        sb.append("]]>");
        sb.append("</" + tag + ">");
        return sb.toString();
    }

    public static Map<String, String> executeAndFormat(String sql) throws Exception{
        List<ArrayList<String>> scriptDetails = reportDB.selectAs2DList(sql);
        return computeStatus(scriptDetails);
    }

    /**
     * Each row after the header holds run count, comma-joined statuses and start time. When
     * several runs were grouped, only the last status is kept and the count is appended, so 3 runs
     * "FAILURE,FAILURE,SUCCESS" at T give T mapped to "S3". SUCCESS maps to S; FAILURE, ERROR,
     * ABORTED and ABORTED_TIMEOUT map to F; any other status, or a blank time, drops the row. A
     * later row with the same time replaces an earlier one, and a non-numeric count throws.
     */
    public static Map<String, String> computeStatus(List<ArrayList<String>> scriptDetails) throws Exception{
        Map<String, String> statusWithTime = new TreeMap<>();
        for(int i = 1; i < scriptDetails.size(); i++) {
            List<String> statusList = scriptDetails.get(i);
			if (statusList == null || statusList.isEmpty()) {
				continue;
			}
		    int scriptRanCount = Integer.parseInt(statusList.get(0));
		    String allStatus = statusList.get(1);
		    if (allStatus == null) {
			    continue;
            }
            String status = null;
            if (scriptRanCount > 1) {
                allStatus = allStatus.substring(allStatus.lastIndexOf(",") + 1);
            }
            if (allStatus.equals("SUCCESS")) {
                status = "S";
            } else if (allStatus.equals("FAILURE") || allStatus.equals("ERROR") || allStatus.equals("ABORTED")|| allStatus.equals("ABORTED_TIMEOUT")) {
                status = "F";
            }
            if (null != status) {
                if (scriptRanCount > 1) {
                    status = status + scriptRanCount;
                }
                if (statusList.size() > 2 && !Utils.isBlankOrNull(statusList.get(2))) {
                    statusWithTime.put(statusList.get(2), status);
                }
            }
        }
        return statusWithTime;
    }

    /**
     * Runs the status query for every suite returned by suiteIdSql and merges the results by start
     * time, then recurses into each suite's sub-suites whose status is FAILURE, ABORTED, RUNNING
     * or ABORTED_TIMEOUT. When scriptStatusSqlStructure2 is set, it issues one query per launcher
     * from the split SQL parts; otherwise it appends the suite id and GROUP BY LAUNCHERID.
     */
    public static Map<String, String> executeAndFindScripts(String suiteIdSql, String scriptStatusSqlStructure, String scriptStatusSqlStructure2, String condition) throws Exception{
        List<String> suiteId = reportDB.selectAs1DList(suiteIdSql);
        Map<String, String> statusWithTime = new TreeMap<>();
        //scripts present in each suite
        for (int i = 1; i < suiteId.size(); i++) {
            Map<String, String> scriptDetails = null;
            if(scriptStatusSqlStructure2 != null) {
                List<ArrayList<String>> allScriptDetails = new ArrayList<>();
                String launcherIdsql = "SELECT DISTINCT LAUNCHERID FROM SCRIPTREPORTS WHERE" + condition + sqlString(suiteId.get(i));
                List<String> launcherIds = reportDB.selectAs1DList(launcherIdsql);
                for (int j = 1; j < launcherIds.size(); j++) {
                    // The query is assembled from parts: first part, quoted suite id and launcher
                    // filter, then the second part with the same id and filter.
                    String sql = scriptStatusSqlStructure + sqlString(suiteId.get(i)) + " AND LAUNCHERID = " + sqlString(launcherIds.get(j));
                    sql += scriptStatusSqlStructure2 + sqlString(suiteId.get(i)) + " AND LAUNCHERID = " + sqlString(launcherIds.get(j));
                    List<ArrayList<String>> withEachLauncher = reportDB.selectAs2DList(sql);
                    if(j == 1) {
                        allScriptDetails.addAll(withEachLauncher);
                    }
                    else{
                    withEachLauncher.remove(0);
                    allScriptDetails.addAll(withEachLauncher);
                    }
                }
                scriptDetails = computeStatus(allScriptDetails);
            }else {
                String scriptStatusSql = scriptStatusSqlStructure + sqlString(suiteId.get(i)) + " GROUP BY LAUNCHERID";
                scriptDetails = executeAndFormat(scriptStatusSql);
            }
            statusWithTime.putAll(scriptDetails);
            //subsuites scripts
            String subSuiteIdSql = "SELECT SUITEREPORTID FROM SUITEREPORTS WHERE PARENTSUITEID =" + sqlString(suiteId.get(i)) + " AND SUITESTATUS IN ('FAILURE', 'ABORTED', 'RUNNING', 'ABORTED_TIMEOUT')";
            statusWithTime.putAll(executeAndFindScripts(subSuiteIdSql, scriptStatusSqlStructure, scriptStatusSqlStructure2, condition));
        }
        return statusWithTime;
    }

    /**
     * Same as executeAndFindScripts but without descending into sub-suites.
     */
    public static Map<String, String> executeAndFindScriptsTFC(String suiteIdSql, String scriptStatusSqlStructure, String scriptStatusSqlStructure2, String condition) throws Exception{
        List<String> suiteId = reportDB.selectAs1DList(suiteIdSql);
        Map<String, String> statusWithTime = new TreeMap<>();
        //scripts present in each suite
        for (int i = 1; i < suiteId.size(); i++) {
            Map<String, String> scriptDetails = null;
            if(scriptStatusSqlStructure2 != null) {
                List<ArrayList<String>> allScriptDetails = new ArrayList<>();
                String launcherIdsql = "SELECT DISTINCT LAUNCHERID FROM SCRIPTREPORTS WHERE" + condition + sqlString(suiteId.get(i));
                List<String> launcherIds = reportDB.selectAs1DList(launcherIdsql);
                for (int j = 1; j < launcherIds.size(); j++) {
                    String sql = scriptStatusSqlStructure + sqlString(suiteId.get(i)) + " AND LAUNCHERID = " + sqlString(launcherIds.get(j));
                    sql += scriptStatusSqlStructure2 + sqlString(suiteId.get(i)) + " AND LAUNCHERID = " + sqlString(launcherIds.get(j));
                    List<ArrayList<String>> withEachLauncher = reportDB.selectAs2DList(sql);
                    if(j == 1) {
                        allScriptDetails.addAll(withEachLauncher);
                    }
                    else{
                        withEachLauncher.remove(0);
                        allScriptDetails.addAll(withEachLauncher);
                    }
                }
                scriptDetails = computeStatus(allScriptDetails);
            }else {
                String scriptStatusSql = scriptStatusSqlStructure + sqlString(suiteId.get(i)) + " GROUP BY LAUNCHERID";
                scriptDetails = executeAndFormat(scriptStatusSql);
            }
            statusWithTime.putAll(scriptDetails);
        }
        return statusWithTime;
    }

    /**
     * A status containing S counts as success and any other non-null status as failure, so "S3" is
     * one success and "F2" one failure, each entry counting once whatever its run count. Both keys
     * are always set, so callers can unbox them without a null check.
     */
    public static Map<String, Integer> calculateCounts(Map<String, String> scriptDetails) throws Exception{
        int successCount = 0;
        int failureCount = 0;
        for(Map.Entry<String, String> entry: scriptDetails.entrySet()) {
            String status = entry.getValue();
            if(status == null) {
            	continue;
			}
            if(status.contains("S")) {
                successCount++;
            }else {
                failureCount++;
            }
        }
        Map<String, Integer> counts = new HashMap<>();
        addCounts("SUCCESS", successCount, counts);
        addCounts("FAILURE", failureCount, counts);
        return counts;
    }

    /**
     * Adds count to any existing value for key; with the fresh map in calculateCounts each key is
     * simply set once.
     */
    public static void addCounts(String key, int count, Map<String, Integer> counts){
        if(counts.containsKey(key)) {
            int oldCount = counts.get(key);
            count += oldCount;
        }
        counts.put(key, count);
    }

    /**
     * Appends one nested suite element per direct child, each with its summary and its scripts
     * joined to suite names and enriched with screenshots. The first level is added regardless of
     * settings; deeper levels only when top-level-only fetching is off. Children are ordered by id
     * on postgresql only.
     */
    private static void recursivelyAddSuiteInfo(String suiteReportId, StringBuilder sb)
            throws Exception {
        String subSuitesQuery = "select * from SUITEREPORTS where PARENTSUITEID=" + sqlString(suiteReportId);
        if(Configuration.isPostgresql()) subSuitesQuery += " ORDER BY id";
        ArrayList<LinkedHashMap<String, String>> subSuitesInfo = reportDB.selectAsMapList(subSuitesQuery);
        for (LinkedHashMap<String, String> rows : subSuitesInfo) {

            sb.append("<suite>");
            sb.append("<suiteSummary>");
            String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + sqlString(rows.get(reportDB.formatColumnName("SUITEREPORTID"))), null);
            sb.append(suiteSummary);
            sb.append("</suiteSummary>");
            sb.append("<scriptSummaries>");
            String scriptSummaries = reportDB.selectAsXMLFragment("select SCRIPTREPORTS.*, SUITEREPORTS.SUITENAME, SUITEREPORTS.SUITEINFO from SCRIPTREPORTS LEFT JOIN SUITEREPORTS on SCRIPTREPORTS.SUITEID=SUITEREPORTS.SUITEREPORTID where SCRIPTREPORTS.SUITEID in (" + sqlString(rows.get(reportDB.formatColumnName("SUITEREPORTID"))) + ") order by SCRIPTREPORTS.STARTTIME, SCRIPTREPORTS.scriptName, SCRIPTREPORTS.suiteReportId asc", "summary");
            scriptSummaries = ReportHelper2.addScreenshotArtifactAndOutput(rows.get(reportDB.formatColumnName("SUITEREPORTID")), scriptSummaries);
            sb.append(scriptSummaries);
            sb.append("</scriptSummaries>");
            if (!Configuration.isSuiteReportFetchTopLevelOnly())
                recursivelyAddSuiteInfo(rows.get(reportDB.formatColumnName("SUITEREPORTID")), sb);
            sb.append("</suite>");
        }
    }

    /**
     * True when at least one script row of the suite has a null SUITEID; a size above 1 means a
     * data row exists besides the header.
     */
    private static boolean isFromOldDB(String suiteReportId) throws Exception {
        ArrayList<String> listSuiteIds = reportDB.selectAs1DList("select SUITEID FROM SCRIPTREPORTS WHERE SUITEREPORTID=" + sqlString(suiteReportId) + " and SUITEID IS NULL");
        if (listSuiteIds.size() > 1)
            return true;
        return false;
    }

    /**
     * Rebuilds the script's page XML from the database, lets every report type add its output to
     * one shared map, and writes the map once at the end. Errors are logged and not thrown.
     */
    public void writeTestResultsToFS(final String reportId) {
        try {
            final ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<>();
            String xmlResults = buildScriptSummaryPageXML(reportId);
            for (ReportType reportType : reportTypes) {
                reportType.transform(xmlResults, reportId, transformationData);
            }
            ReportHelper2.writeTransformationDataToFile(transformationData);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Same pattern for the suite page; screenshot files are copied into a report type's image
     * folder only when that type asks for images.
     */
    private void writeSuiteResultsToFS() {
        try {
            final String suiteXML = buildSuiteSummaryPageXMLNew(suiteReportId);
            final List<String> images = getSuiteImages(suiteReportId);
            final ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<>();
            for (ReportType reportType : reportTypes) {
                reportType.transformSuite(suiteXML, suiteReportId, suiteName, transformationData);
                if (reportType.isCopyImages()) {
                    copyImages(reportType.getImagesDir(), images);
                }
            }
            ReportHelper2.writeTransformationDataToFile(transformationData);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Existing files are left in place; a failed copy is logged and the remaining images are still
     * tried.
     */
    private void copyImages(String imagesDir, List<String> images) {
        for (String imageName : images) {
            try {
                String dest = imagesDir + "/" + imageName;
                if (!new File(dest).exists()) {
                    FileUtils.copyFile(Configuration.getImagesDir() + "/" + imageName, dest);
                }
            } catch (IOException e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        }
    }

    /**
     * Screenshot names of every step in the suite's scripts that has a non-empty SCREENSHOT; the
     * header row at index 0 is skipped.
     */
    private static List<String> getSuiteImages(String suiteReportId) {
        List<String> images = new ArrayList<>();
        try {
            String sql = "select st.SCREENSHOT from STEPREPORTS st, SCRIPTREPORTS sc where st.SCRIPTREPORTID=sc.SCRIPTREPORTID and sc.SUITEREPORTID=" + sqlString(suiteReportId)
                    + " and st.SCREENSHOT != ''";
            ArrayList<ArrayList<String>> images2D = reportDB.selectAs2DList(sql);
            for (int i = 1; i < images2D.size(); i++) {
                images.add(images2D.get(i).get(0));
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return images;
    }

    /**
     * Clearing parameters first keeps a reused transformer from carrying values of an earlier
     * call; suiteId links the generated script rows to this suite. When an "sql" report type
     * exists, the SQL is also written to its sql folder under a name derived from the report id.
     */
    public void writeTestResultToDB(String xmlResults, String reportId, XSLTransformer transformer) {
        try {
            transformer.clearParameters();
            transformer.setParameter("suiteId", suiteReportId);
            String sql = Utils.getString(transformer.transform(xmlResults));
            reportDB.executeSQL(sql);
            ReportType sqlType = getReportType("sql");
            if (sqlType != null) {
                String sqlFile = Utils.getScriptNameFromLogFileName(reportId) + ".sql";
                Utils.writeFile(sql, Utils.concatPaths(sqlType.logDir, "sql/" + sqlFile), true);
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Returns the first report type with that name, or null.
     */
    private ReportType getReportType(String type) {
        for (ReportType reportType : reportTypes) {
            if (type.equals(reportType.type)) {
                return reportType;
            }
        }
        return null;
    }

    public void addSuiteReportToDB(String suiteXML, String suiteId) {
        if (disabled) {
            return;
        }
        // suite_sql_gen.xsl turns the consolidated suite XML into the SQL for the suite row.
        XSLTransformer transformer = new XSLTransformer(Configuration.getAbsolutePath("config/db/suite_sql_gen.xsl"));
        try {
            String sql = Utils.getString(transformer.transform(suiteXML));
            reportDB.executeSQL(sql);

            ReportType sqlType = getReportType("sql");
            if (sqlType != null) {
                String sqlFile = suiteId + ".sql";
                Utils.writeFile(sql, Utils.concatPaths(sqlType.logDir, "sql/" + sqlFile), true);
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Builds the suite XML that addSuiteReportToDB transforms into SQL: a summary with ids, times,
     * counts, status, escaped suite info and node XML, then the script and test-case summaries
     * passed in. timeTaken is endTime minus startTime in milliseconds, so a start of 1000 and an
     * end of 4500 give 3500.
     */
    public String getConsolidatedXML(String suiteId, String suiteName, String suitePath, String browserType, long startTime, long endTime, int scriptsCount, int passed, int failed, Status suiteStatus, int tcCount, int tcPassed, int tcFailed, ArrayList<DNode> nodes, String summaries, String testCaseResult) {
        StringBuilder consolidated = new StringBuilder();
            consolidated.append("<suite>");
            consolidated.append("<suiteSummary>");
            consolidated.append("<suiteId>" + suiteId + "</suiteId>");
            consolidated.append("<suiteName>" + suiteName + "</suiteName>");
            consolidated.append("<suitePath>" + suitePath + "</suitePath>");
            consolidated.append("<browserType>" + browserType + "</browserType>");
            consolidated.append("<startTime>" + SQLUtils.format(new Date(startTime)) + "</startTime>");
            consolidated.append("<endTime>" + SQLUtils.format(new Date(endTime)) + "</endTime>");
            consolidated.append("<timeTaken>" + (endTime - startTime) + "</timeTaken>");
            consolidated.append("<totalCount>" + scriptsCount + "</totalCount>");
            consolidated.append("<passedCount>" + passed + "</passedCount>");
            consolidated.append("<failedCount>" + failed + "</failedCount>");
            consolidated.append("<tcCount>" + tcCount + "</tcCount>");
            consolidated.append("<tcPassed>" + tcPassed + "</tcPassed>");
            consolidated.append("<tcFailed>" + tcFailed + "</tcFailed>");
            consolidated.append("<status>" + suiteStatus+ "</status>");
            consolidated.append("<suiteInfo>" + Utils.escapeForXML(suiteInfo.toStringForDB()) + "</suiteInfo>");
            consolidated.append("<userDefinedId>" + Utils.escapeForXML(suiteInfo.userDefinedId()) + "</userDefinedId>");

            consolidated.append("<nodes>");
            for(int j = 0; j < nodes.size(); j++){
            	DNode node = nodes.get(j);
                consolidated.append(node.toXML());
            }
            consolidated.append("</nodes>");
            consolidated.append("</suiteSummary>");
            consolidated.append("<scriptSummaries>");
            consolidated.append(summaries);
            consolidated.append("</scriptSummaries>");
            consolidated.append("<testCaseSummaries>");
            consolidated.append(testCaseResult);
            consolidated.append("</testCaseSummaries>");
            consolidated.append("</suite>");
        return consolidated.toString();
    }

    /**
     * The first id yields a full script page without its closing tag, each further id appends its
     * row fragment, and the screenshot steps of all ids, including the first, are added as a 2D
     * JSON list in a CDATA section before the result element is closed.
     */
    public static String buildScriptUIComparisonReportXML(String scriptReportId, String allIds) throws Exception {
        StringBuilder xml = new StringBuilder();
        String allIdsArr[] = allIds.split(",");
        xml.append(buildScriptSummaryPageXML(scriptReportId).replace("</result>", ""));
        for (int i = 1; i < allIdsArr.length; i++) {
            xml.append(buildScriptSummaryPageTableXML(allIdsArr[i]).replace("</result>", ""));
        }
        xml.append("<otherScreenShots><![CDATA[");
        ArrayList<ArrayList<String>> listSteps = new ArrayList<>();
        for (int i = 0; i < allIdsArr.length; i++) {
        	String otherScreenShotsQuery = "select STEPMESSAGE, DEBUGINFORMATION, SCREENSHOT from STEPREPORTS" +
                    " where SCRIPTREPORTID =" + sqlString(allIdsArr[i]) + " and ";
			// Oracle stores an empty string as NULL, so a comparison with '' would match nothing
			// there; IS NOT NULL is used instead.
			if (Configuration.isOracle()) {
				otherScreenShotsQuery += "SCREENSHOT IS NOT NULL";
			} else {
				otherScreenShotsQuery += "SCREENSHOT != ''";
			}
            listSteps.addAll(reportDB.selectAs2DList(otherScreenShotsQuery));
        }
        xml.append(Utils.toJSON2D(listSteps));
        xml.append(" ]]></otherScreenShots></result>");
        return xml.toString();
    }

    /**
     * Returns the suite report id stored for a user-defined id.
     */
    public static String getSuiteId(String userDefinedId) {
        return reportDB.selectSingleValue("select SUITEREPORTID from SUITEREPORTS where USERDEFINEDID=" + sqlString(userDefinedId));
    }

    public static String getSuiteNameFromSuiteReportId(String suiteReportId) {
        return reportDB.selectSingleValue("select SUITENAME from SUITEREPORTS where SUITEREPORTID=" + sqlString(suiteReportId));
    }

    public static String getScriptRelPathFromScriptReportId(String scriptReportId) {
        return reportDB.selectSingleValue("select SCRIPTRELPATH from SCRIPTREPORTS where SCRIPTREPORTID=" + sqlString(scriptReportId));
    }

    /**
     * Picks the newest suite by STARTTIME with each dialect's way of taking one row; the setting
     * is read on every call rather than from the static dbType.
     */
    public static String getLatestSuiteId() {
        String sql;
        String dbType = Configuration.getDBType();
        if ("mssql".equals(dbType))
            sql = "select top 1 SUITEREPORTID from SUITEREPORTS order by STARTTIME desc";
		else if("oracle".equals(dbType))
			sql = "select SUITEREPORTID from (select SUITEREPORTID from SUITEREPORTS order by STARTTIME desc) WHERE ROWNUM <= 1";
        else
            sql = "select SUITEREPORTID from SUITEREPORTS order by STARTTIME desc limit 1";
        return reportDB.selectSingleValue(sql);
    }

    /**
     * Splits str on delimiter, which String.split treats as a regular expression, then each token
     * at its first "=". "a=1;b;c=x=y" with ";" gives a to 1, b to "", c to "x=y". A repeated key
     * keeps its first position with the last value. Returns null for null, the text "null" or
     * blank input.
     */
    public static Map<String, String> stringToMap(String str, String delimiter) {
        if (str == null || str.equals("null") || str.trim().equals("")) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        String[] tokens = str.split(delimiter);
        for (String token : tokens) {
            String[] keyValue = token.split("=", 2);
            if (keyValue.length == 1) {
                map.put(keyValue[0], "");
            } else {
                map.put(keyValue[0], keyValue[1]);
            }
        }
        return map;
    }

	// path1 = .../tfcSuites/generated/1765433758012/test/flowcharts/testDataTable.sah
	// path2 = .../tfcSuites/generated/1765370255018/test/flowcharts/testDataTable.sah
	public static boolean arePathsEqualIgnoringRandomPart(String path1, String path2) {
		// Two paths are equal when they match after each segment following "generated/" has been
		// removed.
		String normalizedPath1 = normalizeForTFC(path1);
		String normalizedPath2 = normalizeForTFC(path2);
		return normalizedPath1.equals(normalizedPath2);
	}

	/**
	 * For TFC - generated folder contains random part in path. Replace it to make
	 * path comparisons possible.
	 * 
	 * @return .../tfcSuites/generated/test/flowcharts/testDataTable.sah
	 */
	private static String normalizeForTFC(String path) {
		if (Utils.isBlankOrNull(path)) {
			return path;
		}
		// Every "generated/<segment>/" occurrence is collapsed, so "a/generated/x/b/generated/y/c"
		// becomes "a/generated/b/generated/c"; a trailing "generated/name" with no slash after it
		// is kept.
		return path.replaceAll("generated/[^/]+/", "generated/");
	}

}
