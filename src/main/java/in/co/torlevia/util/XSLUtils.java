package in.co.torlevia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting of report values.
 */
public class XSLUtils {

	/**
	 * A stored time "yyyy-MM-dd HH:mm:ss[.fraction]" becomes "17 Dec 2024 13:05:22". Any other text
	 * is given back as it is.
	 */
	public static String humanTime(String time) {
		if (time == null || time.length() < 19) {
			return time;
		}
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.substring(0, 19));
			return new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(date);
		} catch (ParseException e) {
			return time;
		}
	}

	/**
	 * A time taken in milliseconds becomes "HH:mm:ss"; the hours do not wrap at 24, so 90000000
	 * gives "25:00:00". Text that is not a number throws NumberFormatException.
	 */
	public static String prettyTimeMoreThan24Hours(String millis) {
		long seconds = (long) Double.parseDouble(millis.trim()) / 1000;
		return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}
}
