/*
 * Builds script-report XML from the report database and hands it to every configured report type
 * for transformation. writeTestResults resolves the script report ids (the given id, or the ones
 * recorded for a launcher id), takes the FC-report flag from the suite path or suite name, and
 * calls buildScriptSummaryPageXML once per id. When test-case-wise reports are enabled, that XML
 * carries comment markers around header, footer, test cases and logs, and
 * splitTestcaseWiseForScriptReportXml uses them to cut out one document per test case.
 * copyTestcaseImages adds screenshot copy entries, keyed by destination path, to the same
 * transformationData map that the transforms receive.
 */
package in.co.torlevia.report;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.SuiteInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * helper methods to write test results
 *
 */
public class TestResultHelper {

    private static final Logger logger = Logger.getLogger(TestResultHelper.class.getName());
    /**
     * One database handle shared by every static method here.
     */
    private static ReportDB reportDB = ReportDB.getInstance();

    /**
     * Does nothing when the suite has no report types. A failure while building or transforming
     * one report id is logged, and the loop moves on to the next id.
     */
    public static void writeTestResults(String id, SuiteInfo suiteInfo, boolean isLauncherId, ConcurrentHashMap<String, byte[]> transformationData) {
        List<ReportType> reportTypes = suiteInfo.getReportTypes();
        if (reportTypes.size() == 0) return;
        List<String> reportIds = new ArrayList<>();

        if (isLauncherId) {
            try {
                // Any exception during the lookup leaves reportIds empty, so nothing is written
                // for that launcher.
                reportIds = getScriptReportIdFromLauncherId(id);
                // the newest entry is skipped
                if (reportIds.size() > 0) reportIds.remove(0);
            } catch (Exception e) {
            }
        } else reportIds.add(id);

        String suiteReportId = suiteInfo.suiteReportId();
        String suitePath = suiteInfo.suitePath();
        boolean isFCReport;

        // Without a suite path, the suite name is recovered from the suite report id, so the FC
        // flag always comes from whichever source is present.
        if (Utils.isBlankOrNull(suitePath)) {
            String suiteName = ReportHelper.getSuiteNameFromSuiteReportId(suiteReportId);
            isFCReport = Utils.isTFCScriptURL(suiteName);
        } else {
            isFCReport = Utils.isTFCScriptURL(suitePath);
        }

        for (String reportId : reportIds) {
            try {
                // Built once per report id and shared by all report types.
                String xmlResults = buildScriptSummaryPageXML(reportId);
                for (ReportType reportType : reportTypes) {
                    // The flag is set on the report type before each transform, so it reflects the
                    // current suite.
                    reportType.setFCReport(isFCReport);
                    if (Configuration.isTestcaseWiseReportsEnabled()) {
                        // Keys are test-case names, with a " (n)" suffix on repeats; each test
                        // case's output goes under reportId/key. The split is redone for each
                        // report type.
                        Map<String, String> testcaseXmlResults = splitTestcaseWiseForScriptReportXml(xmlResults);
                        testcaseXmlResults.forEach((key, value) -> {
                            reportType.transform(value, reportId + "/" + key, transformationData);
                            if (reportType.isInlineTCImages()) {
                                copyTestcaseImages(reportType.getFilePath(reportId), value, transformationData);
                            }
                        });
                    }
                    // The whole-script report is produced in addition to any per-test-case
                    // reports.
                    reportType.transform(xmlResults, reportId, transformationData);
                }
            } catch (Exception e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        }
    }

    /**
     * Finds each SCREENSHOT element, with or without a CDATA wrapper. For each image that exists
     * in the configured images directory, it puts an entry mapping imagesDir/images/name to the
     * source path prefixed with "(String)", as UTF-8 bytes. Names that contain angle brackets
     * don't match, and files that are missing are skipped.
     */
    private static void copyTestcaseImages(String imagesDir, String testcaseXmlResults, ConcurrentHashMap<String, byte[]> transformationData) {
        Pattern pattern = Pattern.compile("<SCREENSHOT>(?:<!\\[CDATA\\[)?([^<>]+)(?:]]>)?</SCREENSHOT>");
        Matcher matcher = pattern.matcher(testcaseXmlResults);
        while (matcher.find()) {
            String imageName = matcher.group(1);
            String imageSrc = Utils.concatPaths(Configuration.getImagesDir(), imageName);
            File image = new File(imageSrc);
            if (image.exists()) {
                String dest = Utils.makePathOSIndependent(imagesDir + "/images/" + imageName);
                transformationData.put(dest, ("(String)" + imageSrc).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * A report counts as a scenario when the script name in the header ends in .s.csv, .xls or
     * .xlsx. Both header markers must be present, and if several SCRIPTNAME elements match, the
     * last one is used.
     */
    private static boolean isScenario(String xml) {
        String headerStartFlag = "<!--__SAHI_HEADER_START__-->";
        String headerEndFlag = "<!--__SAHI_HEADER_END__-->";

        String header = xml.substring(xml.indexOf(headerStartFlag) + headerStartFlag.length(), xml.indexOf(headerEndFlag));
        String scriptName = "";
        Pattern scriptNamePattern = Pattern.compile("<SCRIPTNAME><!\\[CDATA\\[(.+)\\]\\]></SCRIPTNAME>");
        Matcher scriptNameMatcher = scriptNamePattern.matcher(header);
        while (scriptNameMatcher.find()) {
            scriptName = scriptNameMatcher.group(1);
        }
        if (!scriptName.endsWith(".s.csv") && !scriptName.endsWith(".xls") && !scriptName.endsWith(".xlsx")) {
            return false;
        }
        return true;
    }

    /**
     * Cuts the marker-annotated XML into one standalone result document per test case: header,
     * that test case's summary, then steps made of the script start tag, the steps before the
     * first log block, that test case's log block, the steps after the last log block and the
     * script end tag, then footer. Header and footer markers must be present for the substrings
     * below.
     */
    private static Map<String, String> splitTestcaseWiseForScriptReportXml(String xml) {
        Map<String, String> testcaseWiseXml = new HashMap<>();
        boolean isReportForScenario = isScenario(xml);
        List<String> testcaseNames = new ArrayList<>();
        List<String> testcases = new ArrayList<>();
        List<String> testcaseSteps = new ArrayList<>();
        String headerStartFlag = "<!--__SAHI_HEADER_START__-->";
        String headerEndFlag = "<!--__SAHI_HEADER_END__-->";
        String footerStartFlag = "<!--__SAHI_FOOTER_START__-->";
        String footerEndFlag = "<!--__SAHI_FOOTER_END__-->";
        String tcStartFlag = "<!--__SAHI_TESTCASE_START__-->";
        String tcEndFlag = "<!--__SAHI_TESTCASE_END__-->";
        // Scenario reports mark per-test-case logs with the test-case log markers; other reports
        // use the unit-test markers.
        String tcLogStartFlag = isReportForScenario ? "<!--__SAHI_TESTCASE_LOG_START__-->" : "<!--__UNIT_TEST_START__-->";
        String tcLogEndFlag = isReportForScenario ? "<!--__SAHI_TESTCASE_LOG_END__-->" : "<!--__UNIT_TEST_END__-->";
        String scriptStartOpenFlag = "<!--__SAHI_SCRIPT_START_OPEN__-->";
        String scriptStartCloseFlag = "<!--__SAHI_SCRIPT_START_CLOSE__-->";
        String scriptEndOpenFlag = "<!--__SAHI_SCRIPT_END_OPEN__-->";
        String scriptEndCloseFlag = "<!--__SAHI_SCRIPT_END_CLOSE__-->";

        String header = xml.substring(xml.indexOf(headerStartFlag) + headerStartFlag.length(), xml.indexOf(headerEndFlag));
        String footer = xml.substring(xml.indexOf(footerStartFlag) + footerStartFlag.length(), xml.indexOf(footerEndFlag));

        // Without all four script markers, an empty map is returned and no per-test-case output is
        // produced.
        if (!(xml.contains(scriptStartOpenFlag) && xml.contains(scriptStartCloseFlag) && xml.contains(scriptEndOpenFlag)
                && xml.contains(scriptEndCloseFlag))) return testcaseWiseXml;
        String scriptStartTag = xml.substring(xml.indexOf(scriptStartOpenFlag) + scriptStartOpenFlag.length(), xml.indexOf(scriptStartCloseFlag));
        String scriptEndTag = xml.substring(xml.indexOf(scriptEndOpenFlag) + scriptEndOpenFlag.length(), xml.indexOf(scriptEndCloseFlag));

        String outsideStepsStart = "";
        // Steps between the script start and the first log block are shared by every test case;
        // when there is no log block, everything up to the script end is shared.
        if (xml.indexOf(tcLogStartFlag) > 0) {
            outsideStepsStart = xml.substring(xml.indexOf(scriptStartCloseFlag) + scriptStartCloseFlag.length(), xml.indexOf(tcLogStartFlag));
        } else {
            outsideStepsStart = xml.substring(xml.indexOf(scriptStartCloseFlag) + scriptStartCloseFlag.length(), xml.indexOf(scriptEndOpenFlag));
        }

        int startIndex, tcStart, tcEnd;

        // Each pass resumes just after the end marker it found last, and the loop stops when
        // either marker is no longer found.
        for (startIndex = 0; startIndex != -1; startIndex = tcEnd + tcEndFlag.length()) {
            tcStart = xml.indexOf(tcStartFlag, startIndex);
            tcEnd = xml.indexOf(tcEndFlag, startIndex);
            if (tcStart == -1 || tcEnd == -1) break;
            String tcXml = xml.substring(tcStart, tcEnd + tcEndFlag.length());
            testcases.add(tcXml);
            String tcName = "";
            Pattern idPattern = Pattern.compile("<ID>\\D+(\\d+)\\D+</ID>");
            Matcher idMatcher = idPattern.matcher(tcXml);
            Pattern namePattern = Pattern.compile("<TESTCASEREPORTID>.+\\[([^\\[\\]]+)\\].+</TESTCASEREPORTID>");
            Matcher nameMatcher = namePattern.matcher(tcXml);
            // Only the name is kept: the last bracketed text inside TESTCASEREPORTID, with spaces
            // turned into underscores. For example, abc[Login test]1 yields Login_test.
            while (idMatcher.find() && nameMatcher.find()) {
                idMatcher.group(1);
                tcName = nameMatcher.group(1);
                testcaseNames.add(tcName.replace(" ", "_"));
            }
        }

        int tcLogEnd;
        // Log blocks are collected in document order, so the i-th log pairs with the i-th test
        // case.
        for (startIndex = 0; startIndex != -1; startIndex = tcLogEnd + tcLogEndFlag.length()) {
            int tcLogStart = xml.indexOf(tcLogStartFlag, startIndex);
            tcLogEnd = xml.indexOf(tcLogEndFlag, startIndex);
            if (tcLogStart == -1 || tcLogEnd == -1) break;
            String tcLogXml = xml.substring(tcLogStart, tcLogEnd + tcLogEndFlag.length());
            testcaseSteps.add(tcLogXml);
        }

        String outsideStepsEnd = "";
        // startIndex is greater than zero only when at least one log block was found; it then sits
        // just past the last log end marker, and the steps from there to the script end are
        // shared.
        if (startIndex > 0) {
            outsideStepsEnd = xml.substring(startIndex, xml.indexOf(scriptEndOpenFlag));
        }

        // Repeated names are told apart: the first keeps its name, the second becomes "name (1)",
        // the third "name (2)".
        Map<String, Integer> tcNameCounts = new HashMap<>();
        for (int i = 0; i < testcaseNames.size(); i++) {
            String key = testcaseNames.get(i);
            String tcCountsStr = "";
            if (tcNameCounts.containsKey(key)) {
                tcCountsStr = " (" + tcNameCounts.get(key) + ")";
                tcNameCounts.put(key, tcNameCounts.get(key) + 1);
            } else {
                tcNameCounts.put(key, 1);
            }
            key += tcCountsStr;
            // A name with no matching summary or log block at the same position is skipped, but it
            // still counts toward later suffixes.
            if (i >= testcases.size() || i >= testcaseSteps.size()) continue;
            String tcXml = testcases.get(i);
            String tcLogXml = testcaseSteps.get(i);
            StringBuilder sb = new StringBuilder();
            sb.append(
                            "<result>" + header + "<testCaseSummaries>" + tcXml + "</testCaseSummaries>" +
                                    "<steps>" + scriptStartTag + outsideStepsStart +
                                    tcLogXml + outsideStepsEnd + scriptEndTag + "</steps>" + footer + "</result>"
                    );
            testcaseWiseXml.put(key, sb.toString());
        }
        return testcaseWiseXml;
    }


    /**
     * Newest first (id descending). Returns an empty list on a database error.
     */
    private static List<String> getScriptReportIdFromLauncherId(String id) {
        // Rows with a null script report id are left out, and the newest row comes first.
        String sql = "select scriptReportId from SCRIPTREPORTS where launcherId=" + SQLUtils.sqlString(id) +
                " and scriptReportId is not null order by id desc";
        try {
            return reportDB.selectAs1DList(sql);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
            return new ArrayList<>();
        }
    }

    /**
     * Assembles the result from four queries: the script summary, the test case summaries, the
     * steps in ascending timestamp order, and the suite info reached through the script's suite
     * report id. Header and footer markers are written only when test-case-wise reports are
     * enabled, which matches what splitTestcaseWiseForScriptReportXml cuts on. The same flag is
     * passed to every selectAsXMLFragment call.
     */
    private static String buildScriptSummaryPageXML(String scriptReportId) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("<result>");
        boolean isTestcaseWiseReportsEnabled = Configuration.isTestcaseWiseReportsEnabled();
        if (Configuration.isTestcaseWiseReportsEnabled()) {
            sb.append("<!--__SAHI_HEADER_START__-->");
        }
        String summary = reportDB.selectAsXMLFragment("select * from SCRIPTREPORTS where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId), "summary", isTestcaseWiseReportsEnabled);
        sb.append(summary);
        if (Configuration.isTestcaseWiseReportsEnabled()) {
            sb.append("<!--__SAHI_HEADER_END__-->");
        }
        sb.append("<testCaseSummaries>");
        String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId), "testCaseSummary", isTestcaseWiseReportsEnabled);
        sb.append(testCases);
        sb.append("</testCaseSummaries>");
        sb.append("<steps>");
        String steps = reportDB.selectAsXMLFragment("select * from STEPREPORTS where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId) + " order by MESSAGETIMESTAMP asc",
                "step", isTestcaseWiseReportsEnabled);
        sb.append(steps);
        sb.append("</steps>");
        if (Configuration.isTestcaseWiseReportsEnabled()) {
            sb.append("<!--__SAHI_FOOTER_START__-->");
        }
        sb.append(reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=(SELECT SUITEREPORTID from SCRIPTREPORTS where SCRIPTREPORTID=" +
                SQLUtils.sqlString(scriptReportId) + ")", "suiteInfo", isTestcaseWiseReportsEnabled));
        if (Configuration.isTestcaseWiseReportsEnabled()) {
            sb.append("<!--__SAHI_FOOTER_END__-->");
        }
        sb.append("</result>");
        return sb.toString();
    }

}
