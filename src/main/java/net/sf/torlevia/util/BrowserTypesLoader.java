package net.sf.torlevia.util;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import in.co.torlevia.distributed.BrowserType;
import net.sf.torlevia.config.Configuration;

/**
 * Reads config/browser_types.xml (the user's copy first): each browserType element has a name, a
 * path and optionally a capacity (instances run at once on this node, default 5). A browser is
 * available when its path is an existing file or a command on the PATH.
 */
public class BrowserTypesLoader {
	private static final Logger logger = Logger.getLogger("net.sf.torlevia.util.BrowserTypesLoader");

	public static Map<String, BrowserType> getAvailableBrowserTypes() {
		Map<String, BrowserType> browserTypes = new LinkedHashMap<String, BrowserType>();
		String path = Configuration.getAbsoluteUserOrBasePath("config/browser_types.xml");
		if (!new File(path).exists()) {
			return browserTypes;
		}
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
					.getElementsByTagName("browserType");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element browser = (Element) nodes.item(i);
				String name = browser.getElementsByTagName("name").item(0).getTextContent().trim();
				String browserPath = browser.getElementsByTagName("path").item(0).getTextContent().trim();
				NodeList capacity = browser.getElementsByTagName("capacity");
				if (isInstalled(Utils.expandSystemProperties(browserPath, true))) {
					browserTypes.put(name, new BrowserType(browserPath,
							capacity.getLength() == 0 ? 5 : Integer.parseInt(capacity.item(0).getTextContent().trim())));
				}
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return browserTypes;
	}

	private static boolean isInstalled(String path) {
		if (new File(path).isFile()) {
			return true;
		}
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			if (new File(dir, path).isFile()) {
				return true;
			}
		}
		return false;
	}
}
