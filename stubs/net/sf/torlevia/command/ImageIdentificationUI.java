package net.sf.torlevia.command;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

/**
 * Stand-in for the engine's AI assist and image identification (it snips the screen and finds
 * snips on it; not part of this program): only the members the program calls. A snip is the image
 * posted as the request body, kept as <images dir>/snips/<name>.png.
 */
public class ImageIdentificationUI {

	public void openImagesDir(HttpRequest request) {
		Utils.openDirInSystemExplorer(Configuration.getImagesDir());
	}

	private static File getSnip(HttpRequest request) {
		return new File(Utils.concatPaths(Configuration.getImagesDir(), "snips"), ("" + request.getParameter("name")).replaceAll("\\W", "_") + ".png");
	}

	/**
	 * Keeps the posted image as the snip (parameter name); answers its path.
	 */
	public HttpResponse captureSnip(HttpRequest request) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(request.data()));
		if (image == null) {
			return new SimpleHttpResponse("Error: the body is no image");
		}
		File snip = getSnip(request);
		snip.getParentFile().mkdirs();
		ImageIO.write(image, "png", snip);
		return new SimpleHttpResponse(Utils.makePathOSIndependent(snip.getAbsolutePath()));
	}

	/**
	 * The size of the snip (parameter name) and the colour at the cursor (parameters x, y) in it.
	 */
	public HttpResponse identifyFromCursor(HttpRequest request) throws IOException {
		File snip = getSnip(request);
		if (!snip.isFile()) {
			return new SimpleHttpResponse("Error: no snip " + request.getParameter("name"));
		}
		BufferedImage image = ImageIO.read(snip);
		int x = Integer.parseInt(request.getParameter("x"));
		int y = Integer.parseInt(request.getParameter("y"));
		if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) {
			return new SimpleHttpResponse("Error: the cursor is outside the snip");
		}
		return new SimpleHttpResponse(String.format("{\"width\":%d,\"height\":%d,\"color\":\"#%06x\"}", image.getWidth(), image.getHeight(),
				image.getRGB(x, y) & 0xffffff));
	}
}
