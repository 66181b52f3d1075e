package in.co.torlevia.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class ImageUtils {
	private static final Logger logger = Logger.getLogger("in.co.torlevia.util.ImageUtils");
	private static final int DIFFERENT = 0xFFFF0000;

	/**
	 * Compares two screenshots, named as the step reports store them (relative to the images dir),
	 * pixel by pixel. Gives "" when they are the same; otherwise a PNG data URL of the first
	 * screenshot with every differing pixel painted red (over the larger of the two sizes, so a part
	 * only one of them covers counts as differing). A screenshot that cannot be read gives "" and a
	 * warning in the log.
	 */
	public String getDissimilar(String image1, String image2) {
		try {
			BufferedImage first = read(image1);
			BufferedImage second = read(image2);
			int width = Math.max(first.getWidth(), second.getWidth());
			int height = Math.max(first.getHeight(), second.getHeight());
			BufferedImage diff = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			boolean dissimilar = false;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					boolean inFirst = x < first.getWidth() && y < first.getHeight();
					boolean inSecond = x < second.getWidth() && y < second.getHeight();
					if (inFirst && inSecond && first.getRGB(x, y) == second.getRGB(x, y)) {
						diff.setRGB(x, y, first.getRGB(x, y));
					} else {
						diff.setRGB(x, y, DIFFERENT);
						dissimilar = true;
					}
				}
			}
			if (!dissimilar) {
				return "";
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(diff, "png", out);
			return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
			return "";
		}
	}

	private BufferedImage read(String imageName) throws IOException {
		File file = new File(Utils.concatPaths(Configuration.getImagesDir(), imageName));
		BufferedImage image = ImageIO.read(file);
		if (image == null) {
			throw new IOException("Not an image: " + file);
		}
		return image;
	}
}
