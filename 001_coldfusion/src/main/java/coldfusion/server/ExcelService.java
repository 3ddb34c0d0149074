/*
 * Reads one sheet of an xls or xlsx file, through Apache POI, into a query table or into csv or
 * html text, and writes a query out as a sheet. read picks the sheet. toQuery then uses range and
 * text to turn the chosen rows and columns into a QueryTable of display strings, which csv or html
 * may render. write builds or loads a workbook, fills it through setValue and saves it. Rows and
 * columns count from 1 at the interface and are shifted to POI's 0-based indexes only where cells
 * are touched.
 */
package coldfusion.server;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.lang.SpreadSheetTag.ExcelIllegalValueException;
import coldfusion.tagext.lang.SpreadSheetTag.ExcelInvalidHeaderRowException;
import coldfusion.tagext.lang.SpreadSheetTag.ExcelInvalidSheetNameException;
import coldfusion.tagext.lang.SpreadSheetTag.ExcelInvalidSheetNumberException;
import coldfusion.tagext.lang.SpreadSheetTag.ExcelInvalidVariableException;
import coldfusion.tagext.lang.SpreadSheetTag.ExcelMissingAttributeException;
import coldfusion.tagext.lang.SpreadSheetTag.ExcelProcessException;
import coldfusion.tagext.lang.SpreadSheetTag.ExcelReadException;
import coldfusion.tagext.lang.SpreadSheetTag.FileAlreadyExistsException;
import coldfusion.tagext.lang.SpreadSheetTag.InvalidColumnSpecifiedException;
import coldfusion.tagext.lang.SpreadSheetTag.InvalidRangeException;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import com.cydarex.cfx.Query;

import jakarta.servlet.jsp.PageContext;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The spreadsheet service behind cfspreadsheet, over Apache POI (xls and xlsx): reads a sheet into a query or as
 * csv or html text, and writes a query to a new file or adds it to an existing one as a sheet.
 */
public class ExcelService {
	/**
	 * Ends each csv row and each html line, so the text uses the platform's line breaks.
	 */
	private static final String linesep = System.lineSeparator();

	/**
	 * Reads the sheet chosen by name, else by 0-based number when one was given, else the workbook's active sheet.
	 * Rows and columns count from 1; headerrow -1 means none. The header row names the columns and stays a data
	 * row unless excludeHeaderRow; columnnames name them before it.
	 */
	public void read(PageContext pc, String query, String format, String name, String src, int headerrow,
			String columnnames, String columns, int sheetIndex0, int maxcolcount, boolean excludeHeaderRow, String rows,
			String sheetname, boolean sheetNoProvided, String password) {
		// At least one destination is needed: query receives the table and name receives the text.
		if (query == null && name == null)
			throw new ExcelMissingAttributeException("read", "query");
		if (name != null && format == null)
			throw new ExcelMissingAttributeException("read", "format");
		// Reached only with a format set, since a null format with a name has already thrown.
		if (name != null && !format.equalsIgnoreCase("csv") && !format.equalsIgnoreCase("html"))
			throw new ExcelIllegalValueException(format, "format");
		QueryTable table;
		// The stream and the workbook both close when the block ends; by then the table holds only
		// strings.
		try (InputStream in = open(src); Workbook wb = WorkbookFactory.create(in, password)) {
			Sheet sheet;
			if (sheetname != null) {
				sheet = wb.getSheet(sheetname);
				if (sheet == null)
					throw new ExcelInvalidSheetNameException(sheetname);
			} else {
				int index = sheetNoProvided ? sheetIndex0 : wb.getActiveSheetIndex();
				if (index < 0 || index >= wb.getNumberOfSheets())
					throw new ExcelInvalidSheetNumberException(index + 1);
				sheet = wb.getSheetAt(index);
			}
			table = toQuery(sheet, headerrow, columnnames, columns, maxcolcount, excludeHeaderRow, rows);
		} catch (IOException e) {
			throw new ExcelReadException(e);
		}
		if (query != null)
			pc.setAttribute(query, table);
		if (name != null)
			pc.setAttribute(name, format.equalsIgnoreCase("csv") ? csv(table) : html(table));
	}

	private static QueryTable toQuery(Sheet sheet, int headerrow, String columnnames, String columns, int maxcolcount,
			boolean excludeHeaderRow, String rows) {
		// getLastRowNum is 0-based, so last is the 1-based number of the last row: a last row at
		// index 9 gives 10.
		int last = sheet.getLastRowNum() + 1;
		if (headerrow != -1 && (headerrow < 1 || headerrow > last))
			throw new ExcelInvalidHeaderRowException(headerrow);
		// Without a rows list, reading starts at the header row, else at the first row present:
		// headerrow 2 with last 10 gives rows 2 to 10.
		List<Integer> rowNums = rows != null ? range(rows) : range((headerrow > 0 ? headerrow : Math.max(1, sheet.getFirstRowNum() + 1)) + "-" + last);
		if (excludeHeaderRow)
			rowNums.remove((Integer) headerrow);
		List<Integer> colNums = columns != null ? range(columns) : null;
		// getLastCellNum is one past the last cell index, so it is already a 1-based count; absent
		// rows and rows without cells count as 0. A width of 0 gives range("1-0"), an empty list,
		// so the table has no columns.
		if (columns == null) {
			int width = 0;
			for (int r : rowNums)
				width = Math.max(width, sheet.getRow(r - 1) == null ? 0 : sheet.getRow(r - 1).getLastCellNum());
			colNums = range(1 + "-" + (maxcolcount > 0 ? Math.min(width, maxcolcount) : width));
		}
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
		String[] given = columnnames == null ? new String[0] : columnnames.split(",");
		String[] names = new String[colNums.size()];
		for (int c = 0; c < names.length; c++) {
			String header = headerrow > 0 ? text(sheet, headerrow, colNums.get(c), formatter, evaluator) : "";
			// A name from columnnames wins by position, then the header cell's text, then col_ and
			// the column number, such as col_3.
			names[c] = c < given.length ? given[c].trim() : header.isEmpty() ? "col_" + colNums.get(c) : header;
		}
		QueryTable table = new QueryTable(names, null);
		for (int r : rowNums) {
			// A rows list may reach past the sheet; those rows are dropped, while missing rows
			// inside the sheet give empty strings.
			if (r > last)
				continue;
			Object[] values = new Object[names.length];
			for (int c = 0; c < names.length; c++)
				values[c] = text(sheet, r, colNums.get(c), formatter, evaluator);
			table.addRow(values);
		}
		return table;
	}

	/** The cell's value as the sheet shows it, formulas evaluated; "" for a cell that is not there. */
	private static String text(Sheet sheet, int row, int col, DataFormatter formatter, FormulaEvaluator evaluator) {
		Row r = sheet.getRow(row - 1);
		return r == null ? "" : formatter.formatCellValue(r.getCell(col - 1), evaluator);
	}

	/** The numbers of a list of numbers and ranges counting from 1, such as "1-3,5". */
	private static List<Integer> range(String spec) {
		List<Integer> list = new ArrayList<>();
		for (String part : spec.split(",")) {
			// The -1 limit keeps empty pieces, so "3-" or "-3" fail to parse and are refused.
			String[] ends = part.trim().split("-", -1);
			try {
				int from = Integer.parseInt(ends[0].trim()), to = Integer.parseInt(ends[ends.length - 1].trim());
				// A single number is both ends. More than one dash, a start below 1, or an end two
				// or more below the start is refused; an end one below the start adds nothing.
				// Repeats such as "1,1" are kept.
				if (ends.length > 2 || from < 1 || to < from - 1)
					throw new InvalidRangeException(spec);
				for (int i = from; i <= to; i++)
					list.add(i);
			} catch (NumberFormatException e) {
				throw new InvalidRangeException(spec);
			}
		}
		return list;
	}

	private static String csv(QueryTable table) {
		StringBuilder sb = new StringBuilder();
		for (int r = 1; r <= table.getRowCount(); r++) {
			for (int c = 1; c <= table.getColumns().length; c++) {
				String v = Cast._String(table.getField(r, c));
				// A value holding a comma, quote or line break is quoted with inner quotes
				// doubled: a"b becomes "a""b". Only data rows are written, not the column names.
				boolean quote = v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r");
				sb.append(c > 1 ? "," : "").append(quote ? '"' + v.replace("\"", "\"\"") + '"' : v);
			}
			sb.append(linesep);
		}
		return sb.toString();
	}

	private static String html(QueryTable table) {
		StringBuilder sb = new StringBuilder("<table>").append(linesep);
		for (int r = 1; r <= table.getRowCount(); r++) {
			sb.append("<tr>");
			for (int c = 1; c <= table.getColumns().length; c++)
				sb.append("<td>").append(CFPage.EncodeForHTML(Cast._String(table.getField(r, c)))).append("</td>");
			sb.append("</tr>").append(linesep);
		}
		return sb.append("</table>").toString();
	}

	/**
	 * Writes the query named by query as a sheet: a header row of its column names, then its rows. An existing file
	 * is replaced only with overwrite; update adds the sheet to it (and so implies overwrite). A new file is xls
	 * when its name ends in .xls, else xlsx. The password protects the sheet; autosize is true, false or an array
	 * of column numbers.
	 */
	public void write(PageContext pc, String filename, String sheetname, String name, String format, String query,
			boolean update, String password, Object autosize, boolean overwrite, int sheetIndex0) {
		String action = update ? "update" : "write";
		if (filename == null)
			throw new ExcelMissingAttributeException(action, "filename");
		if (query == null)
			throw new ExcelMissingAttributeException(action, "query");
		// The variable is looked up through the page's scopes and must be a query.
		if (!(pc.findAttribute(query) instanceof Query))
			throw new ExcelInvalidVariableException(query);
		Query q = (Query) pc.findAttribute(query);
		File file = VFSFileFactory.getFileObject(filename);
		boolean exists = file.exists();
		// With neither flag set, an existing file is refused before anything is opened.
		if (exists && !(overwrite || update))
			throw new FileAlreadyExistsException(filename);
		try {
			Workbook wb;
			if (update && exists) {
				// The input stream closes before the workbook is written back through create,
				// because the same file is read and then written.
				try (InputStream in = open(filename)) {
					wb = WorkbookFactory.create(in, password);
				}
			} else {
				// With overwrite, or update on a missing file, a fresh workbook is made, so an
				// overwritten file keeps none of its old sheets.
				wb = filename.toLowerCase().endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
			}
			try (wb) {
				// The default name follows the sheet count: a workbook with two sheets gets
				// Sheet3. POI rejects a name already in use with IllegalArgumentException, which
				// the catch reports as a process error.
				Sheet sheet = wb.createSheet(sheetname != null ? sheetname : "Sheet" + (wb.getNumberOfSheets() + 1));
				String[] names = q.getColumns();
				Row header = sheet.createRow(0);
				for (int c = 0; c < names.length; c++)
					header.createCell(c).setCellValue(names[c]);
				// Query row r goes to sheet row r, just below the header at sheet row 0.
				for (int r = 1; r <= q.getRowCount(); r++) {
					Row row = sheet.createRow(r);
					for (int c = 1; c <= names.length; c++)
						setValue(row.createCell(c - 1), q instanceof QueryTable ? ((QueryTable) q).getField(r, c) : q.getData(r, c));
				}
				if (autosize instanceof List) {
					for (Object o : (List<?>) autosize) {
						int c = Cast._int(o);
						// The listed column numbers are 1-based and must lie within the query's
						// columns.
						if (c < 1 || c > names.length)
							throw new InvalidColumnSpecifiedException(c);
						sheet.autoSizeColumn(c - 1);
					}
				} else if (autosize != null && Cast._boolean(autosize)) {
					for (int c = 0; c < names.length; c++)
						sheet.autoSizeColumn(c);
				}
				if (password != null)
					sheet.protectSheet(password);
				try (OutputStream out = create(filename)) {
					wb.write(out);
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new ExcelProcessException(action, e);
		}
	}

	private static void setValue(Cell cell, Object value) {
		// Numbers are stored as doubles; null leaves the created cell blank, and any value that is
		// not a number or boolean is stored as its string.
		if (value instanceof Number)
			cell.setCellValue(((Number) value).doubleValue());
		else if (value instanceof Boolean)
			cell.setCellValue((Boolean) value);
		else if (value != null)
			cell.setCellValue(Cast._String(value));
	}

	private static InputStream open(String path) throws IOException {
		File f = VFSFileFactory.getFileObject(path);
		// A virtual file is read through its commons-vfs content, any other file through a plain
		// stream; create does the same for writing.
		return f instanceof VFile ? ((VFile) f).getFileObject().getContent().getInputStream() : new FileInputStream(f);
	}

	private static OutputStream create(String path) throws IOException {
		File f = VFSFileFactory.getFileObject(path);
		return f instanceof VFile ? ((VFile) f).getFileObject().getContent().getOutputStream() : new FileOutputStream(f);
	}
}
