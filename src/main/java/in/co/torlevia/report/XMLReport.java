/*
 * Wraps one script run's result XML and derives three things from it: a summary fragment extended
 * with node host, port, report id and load, a test case summary fragment tagged with the report
 * id, and a SUCCESS or FAILURE status. The constructor does all of this derivation at once.
 * getFailedReport builds a minimal failure report with no source XML. The fetch methods do plain
 * substring searches on the first occurrence of each tag rather than parsing the XML.
 */
package in.co.torlevia.report;

import java.util.logging.Logger;

import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.Utils;

public class XMLReport {

    private static final Logger logger = Logger.getLogger(XMLReport.class.getName());
    private String xmlResults;
    private String xmlSummary;
    private String testCaseXmlSummary;
    private String host = null;
    private int port = -1;
    private String reportId = null;
    private int load = -1;
    private Status status;
    private String scriptPath;


    /**
     * createSummaries reads host, port, reportId and load, so it has to run after they are
     * assigned.
     */
    public XMLReport(String xml, String host, int port, String scriptPath, String reportId, int load) {
        this.xmlResults = xml;
        this.host = host;
        this.port = port;
        this.scriptPath = scriptPath;
        this.reportId = reportId;
        this.load = load;
        createSummaries();
    }

    /**
     * Used only by getFailedReport, which fills the fields itself; testCaseXmlSummary and
     * scriptPath stay null.
     */
    private XMLReport() {
    }

    private void createSummaries() {
        xmlSummary = fetchContentWithinWithStartTag("<summary>", "</summary>");
        // The XML must contain a summary element, otherwise xmlSummary is null and this line
        // throws. The status is SUCCESS only when the exact text <status>SUCCESS</status> appears.
        status = (xmlSummary.indexOf("<status>SUCCESS</status>") != -1) ? Status.SUCCESS : Status.FAILURE;
        String newSummaryEnd = getSummarySuffixXML(host, port, reportId, load);
        xmlSummary += newSummaryEnd;
        // The extracted text lacks its closing tag, so it is re-added here; a result without
        // test cases has none.
        String testCaseSummaries = fetchContentWithinWithStartTag("<testCaseSummaries>", "</testCaseSummaries>");
        testCaseXmlSummary = testCaseSummaries == null ? "" : testCaseSummaries + "</testCaseSummaries>";
        testCaseXmlSummary = testCaseXmlSummary.replace("</testCaseSummary>", "<reportId>" + reportId + "</reportId></testCaseSummary>");
        // Every </summary> in the full XML gets the same suffix.
        xmlResults = xmlResults.replace("</summary>", newSummaryEnd);
    }

    public String fetchContentWithin(String tag) {
        return fetchContentWithin("<" + tag + ">", "</" + tag + ">");
    }

    /**
     * Returns defaultValue when the text is not an integer, and also when the tag is missing,
     * because parsing null throws; both cases are logged.
     */
    public int fetchIntContentWithin(String tag, int defaultValue) {
        try {
            return Integer.parseInt(fetchContentWithin(tag));
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
            return defaultValue;
        }
    }

    /**
     * Unlike fetchContentWithin, keeps the start tag and drops the end tag, so
     * "<summary>x</summary>" gives "<summary>x". Both tags are searched from the start of the
     * string, so the first end tag must exist and come after the start tag.
     */
    public String fetchContentWithinWithStartTag(String startTag, String endTag) {
        int startIx = xmlResults.indexOf(startTag);
        if (startIx == -1) {
            return null;
        }
        int endIx = xmlResults.indexOf(endTag);
        return xmlResults.substring(startIx, endIx);
    }

    public String fetchContentWithin(String startTag, String endTag) {
        int startIx = xmlResults.indexOf(startTag);
        if (startIx == -1) {
            return null;
        }
        int endIx = xmlResults.indexOf(endTag);
        return xmlResults.substring(startIx + startTag.length(), endIx);
    }

    /**
     * The suffix ends with </summary>, so it must be appended to a summary that is still open.
     */
    public static String getSummarySuffixXML(String host, int port, String reportId, int load) {
        StringBuilder sb = new StringBuilder();
        sb.append("<nodeHost>" + host + "</nodeHost>");
        sb.append("<nodePort>" + port + "</nodePort>");
        sb.append("<reportId>" + reportId + "</reportId>");
        sb.append("<load>" + load + "</load>");
        sb.append("</summary>");
        return sb.toString();
    }

    /**
     * The summary arrives already closed by the suffix, and the full XML wraps it in a result
     * element with empty steps.
     */
    public static XMLReport getFailedReport(String scriptName, String host, int port, String reportId, int load) {
        XMLReport xmlReport = new XMLReport();
        xmlReport.xmlSummary = "<summary><scriptName>" + scriptName + "</scriptName><steps>0</steps><failures>0</failures><errors>0</errors><status>FAILURE</status><timeTaken>0</timeTaken>"
                + getSummarySuffixXML(host, port, reportId, load);
        xmlReport.xmlResults = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>" + xmlReport.xmlSummary + "<steps></steps></result>";
        xmlReport.status = Status.FAILURE;
        return xmlReport;
    }

    public String getSummaryXML() {
        return xmlSummary;
    }

    public String getTestCaseSummaryXML() {
        return testCaseXmlSummary;
    }

    public String getXML() {
        return xmlResults;
    }

    public String getReportId() {
        return reportId;
    }

    public Status getStatus() {
        return status;
    }

    public String getScriptPath() {
        return scriptPath;
    }

}
