package in.co.torlevia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.torlevia.config.Configuration;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs an excel view and writes its output as an .xls workbook. The view outputs
 * <workbook><sheet name="..."><row><cell>text</cell>...</row>...</sheet>...</workbook>;
 * a cell with type="number" is written as a number.
 */
public class XMLtoExcelTransformer {
	private static final int MAX_CELL_LENGTH = 32767;

	private final String xslPath;
	private final String lang;

	public XMLtoExcelTransformer(String xslPath) {
		this(xslPath, null);
	}

	/**
	 * A relative xslPath is taken from the user data dir when present there, else from the base dir.
	 */
	public XMLtoExcelTransformer(String xslPath, String lang) {
		this.xslPath = new File(xslPath).isAbsolute() ? xslPath : Configuration.getAbsoluteUserOrBasePath(xslPath);
		this.lang = lang;
	}

	public byte[] transform(String xml) {
		XSLTransformer transformer = new XSLTransformer(xslPath);
		if (lang != null) {
			transformer.setParameter("lang", lang);
		}
		byte[] workbookXML = transformer.transform(xml);
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(workbookXML));
			NodeList sheets = document.getDocumentElement().getElementsByTagName("sheet");
			for (int i = 0; i < sheets.getLength(); i++) {
				Element sheetElement = (Element) sheets.item(i);
				String name = sheetElement.getAttribute("name");
				if (name.isEmpty()) {
					name = "Sheet" + (i + 1);
				}
				HSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(name));
				NodeList rows = sheetElement.getElementsByTagName("row");
				for (int r = 0; r < rows.getLength(); r++) {
					HSSFRow row = sheet.createRow(r);
					NodeList cells = ((Element) rows.item(r)).getElementsByTagName("cell");
					for (int c = 0; c < cells.getLength(); c++) {
						Element cellElement = (Element) cells.item(c);
						setCellValue(row.createCell(c), cellElement.getTextContent(), "number".equals(cellElement.getAttribute("type")));
					}
				}
			}
			// A workbook without sheets is not a valid .xls.
			if (workbook.getNumberOfSheets() == 0) {
				workbook.createSheet("Sheet1");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException("Could not write the workbook of " + xslPath + ": " + e.getMessage(), e);
		}
	}

	private void setCellValue(HSSFCell cell, String text, boolean isNumber) {
		if (isNumber) {
			try {
				cell.setCellValue(Double.parseDouble(text.trim()));
				return;
			} catch (NumberFormatException e) {
				// not a number after all: written as text
			}
		}
		// An .xls cell holds at most 32767 characters.
		cell.setCellValue(text.length() > MAX_CELL_LENGTH ? text.substring(0, MAX_CELL_LENGTH) : text);
	}
}
