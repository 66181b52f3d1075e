package net.sf.torlevia.util;

import java.io.File;
import java.io.IOException;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * A scenario sheet in an .xls or .xlsx file.
 */
public class ExcelPOI {
	private final String filePath;

	public ExcelPOI(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * The cells of the first sheet as they show, a row per sheet row (a missing row is empty, a
	 * missing cell "").
	 */
	public String[][] getData() throws IOException {
		try (Workbook workbook = WorkbookFactory.create(new File(filePath), null, true)) {
			Sheet sheet = workbook.getSheetAt(0);
			DataFormatter formatter = new DataFormatter();
			String[][] data = new String[sheet.getLastRowNum() + 1][];
			for (int i = 0; i < data.length; i++) {
				Row row = sheet.getRow(i);
				data[i] = new String[row == null ? 0 : Math.max(row.getLastCellNum(), 0)];
				for (int j = 0; j < data[i].length; j++) {
					data[i][j] = formatter.formatCellValue(row.getCell(j));
				}
			}
			return data;
		}
	}
}
