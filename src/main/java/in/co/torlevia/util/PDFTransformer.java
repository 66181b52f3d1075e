package in.co.torlevia.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;

/**
 * The legacy PDF path: the host program PhantomJS prints a report page to a PDF file. PDF reports
 * are printed with headless Chromium (CDPPrintToPdf); PhantomJS is not installed on this machine,
 * and then transform fails saying so.
 */
public class PDFTransformer {
	private static final Logger logger = Logger.getLogger("in.co.torlevia.util.PDFTransformer");

	/**
	 * Runs "phantomExecPath pdfJSPath url fileName", where url is the report page
	 * /_s_/dyn/pro/DBReports_<reportType>?<queryString>&type=pdf of this server.
	 */
	public void transform(String reportType, String queryString, String fileName, String phantomExecPath, String pdfJSPath)
			throws IOException, InterruptedException {
		if (phantomExecPath == null || !new File(phantomExecPath).isFile()) {
			throw new IllegalStateException("PhantomJS is not installed: no program at " + phantomExecPath
					+ " (plugin.phantom_js.execpath). Print PDF reports with headless Chromium instead (type=pdf&download=true).");
		}
		String url = "http://localhost:" + Configuration.getPort() + "/_s_/dyn/pro/DBReports_" + reportType + "?" + queryString + "&type=pdf";
		Process process = new ProcessBuilder(phantomExecPath, pdfJSPath, url, fileName).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		int exitCode = process.waitFor();
		if (exitCode != 0 || !new File(fileName).exists()) {
			throw new IOException("PhantomJS did not write " + fileName + " (exit code " + exitCode + ")");
		}
		logger.info("PhantomJS wrote " + fileName);
	}
}
