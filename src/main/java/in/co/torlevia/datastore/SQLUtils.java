package in.co.torlevia.datastore;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

/**
 * SQL literals for the SQL the report code builds as text.
 */
public class SQLUtils {

	/**
	 * A quoted string literal with single quotes doubled; null gives NULL.
	 */
	public static String sqlString(String s) {
		if (s == null) {
			return "NULL";
		}
		return "'" + s.replace("'", "''") + "'";
	}

	/**
	 * Ids joined by "," as a list of quoted string literals, for an IN list.
	 */
	public static String sqlStrings(String ids) {
		return Arrays.stream(ids.split(",")).map(SQLUtils::sqlString).collect(Collectors.joining(","));
	}

	/**
	 * The number as it is; a blank value or one that is not a number gives NULL.
	 */
	public static String sqlNumber(String s) {
		if (s == null || s.trim().isEmpty()) {
			return "NULL";
		}
		try {
			return new BigDecimal(s.trim()).toPlainString();
		} catch (NumberFormatException e) {
			return "NULL";
		}
	}

	/**
	 * The time as the report tables keep it: "yyyy-MM-dd HH:mm:ss.SSS" (text, so it sorts and
	 * compares in time order).
	 */
	public static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
	}

	/**
	 * The time as a literal for a time column: the format text quoted, or for Oracle a
	 * TO_TIMESTAMP of it; null gives NULL.
	 */
	public static String sqlStringFormat(Date date, boolean isOracle) {
		if (date == null) {
			return "NULL";
		}
		if (isOracle) {
			return "TO_TIMESTAMP(" + sqlString(format(date)) + ", 'YYYY-MM-DD HH24:MI:SS.FF3')";
		}
		return sqlString(format(date));
	}
}
