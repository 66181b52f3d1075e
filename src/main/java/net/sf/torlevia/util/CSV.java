package net.sf.torlevia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A table read from or written as CSV text: "," between words, a word holding ",", a quote or a
 * line break is quoted, with its quotes doubled. Row 0 is the header.
 */
public class CSV {
	private static final String SEPARATOR = ",";

	private List<List<String>> rows = new ArrayList<List<String>>();
	private String idField;

	public void load(String csvText) {
		rows = parse(csvText, SEPARATOR);
	}

	/**
	 * The header of the column that identifies a row for update.
	 */
	public void setIdField(String idField) {
		this.idField = idField;
	}

	/**
	 * Sets the given columns of the rows whose id column holds id; a column missing from the header
	 * is added at the end. No such row: nothing changes.
	 */
	public void update(String id, Map<String, String> changes) {
		if (rows.isEmpty()) {
			return;
		}
		List<String> header = rows.get(0);
		int idIndex = header.indexOf(idField);
		if (idIndex == -1) {
			return;
		}
		for (int i = 1; i < rows.size(); i++) {
			List<String> row = rows.get(i);
			if (idIndex >= row.size() || !row.get(idIndex).equals(id)) {
				continue;
			}
			for (Map.Entry<String, String> change : changes.entrySet()) {
				int column = header.indexOf(change.getKey());
				if (column == -1) {
					header.add(change.getKey());
					column = header.size() - 1;
				}
				while (row.size() <= column) {
					row.add("");
				}
				row.set(column, change.getValue() == null ? "" : change.getValue());
			}
		}
	}

	/**
	 * The table as a JSON array of rows, each an array of strings; the header is row 0.
	 */
	public String toJSON() {
		return Utils.toJSON(rows);
	}

	@Override
	public String toString() {
		return format(rows, SEPARATOR);
	}

	/**
	 * The rows of a CSV file, the first one left out when skipHeader is true.
	 */
	public static List<List<String>> readCSVDataAs2DList(String filePath, boolean skipHeader) {
		List<List<String>> data = parse(Utils.readFileAsString(filePath), SEPARATOR);
		if (skipHeader && !data.isEmpty()) {
			data.remove(0);
		}
		return data;
	}

	public static void write2DArrayToCSV(String[][] data, String filePath) {
		List<List<String>> rows = new ArrayList<List<String>>();
		for (String[] row : data) {
			rows.add(Arrays.asList(row));
		}
		Utils.writeFile(format(rows, SEPARATOR), filePath, true);
	}

	static List<List<String>> parse(String text, String separator) {
		List<List<String>> result = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		boolean quoted = false;
		boolean wordStarted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					word.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					word.append(c);
				}
			} else if (c == '"' && word.length() == 0) {
				quoted = true;
				wordStarted = true;
			} else if (text.startsWith(separator, i)) {
				row.add(word.toString());
				word.setLength(0);
				wordStarted = true;
				i += separator.length() - 1;
			} else if (c == '\n' || c == '\r') {
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				row.add(word.toString());
				result.add(row);
				row = new ArrayList<String>();
				word.setLength(0);
				wordStarted = false;
			} else {
				word.append(c);
				wordStarted = true;
			}
		}
		if (wordStarted || !row.isEmpty()) {
			row.add(word.toString());
			result.add(row);
		}
		return result;
	}

	static String format(List<List<String>> rows, String separator) {
		StringBuilder sb = new StringBuilder();
		for (List<String> row : rows) {
			for (int i = 0; i < row.size(); i++) {
				if (i > 0) {
					sb.append(separator);
				}
				String word = row.get(i) == null ? "" : row.get(i);
				if (word.contains(separator) || word.contains("\"") || word.contains("\n") || word.contains("\r")) {
					word = "\"" + word.replace("\"", "\"\"") + "\"";
				}
				sb.append(word);
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
