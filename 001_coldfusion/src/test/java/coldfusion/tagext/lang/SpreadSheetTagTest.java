/*
 * Tests cfspreadsheet read, write and update on xlsx and xls files under the server's web root.
 * book() writes fixture workbooks with Apache POI into the sheet folder. Pages in that folder read
 * them into queries, CSV or HTML, write them back, and the tests reopen the written files with POI
 * to check sheet names, file format and protection. Error cases expect status 500 with the
 * exception name in the body.
 */
package coldfusion.tagext.lang;

import coldfusion.test.TestServer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpreadSheetTagTest {
	private static final TestServer server = TestServer.shared();
	/**
	 * CSV output ends each row with the platform line separator, so expected strings are built
	 * with NL.
	 */
	private static final String NL = System.lineSeparator();

	private static TestServer.Response run(String name, String page) throws Exception {
		// Pages live in sheet/, the same folder book() writes to, so the tags' relative src and
		// filename resolve to the fixtures.
		return server.page("sheet/" + name, page).get("/sheet/" + name);
	}

	private static String body(String name, String page) throws Exception {
		TestServer.Response r = run(name, page);
		assertEquals(200, r.status, r.body);
		return r.body;
	}

	/** A workbook under the web root's sheet folder, each sheet given as its name then rows of cells. */
	private static Path book(String file, Object[][]... sheets) throws Exception {
		// Row r of the sheet array becomes sheet row r - 1, so the first array after the name is
		// sheet row 0.
		Path p = server.root.resolve("sheet/" + file);
		Files.createDirectories(p.getParent());
		try (Workbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(p)) {
			for (Object[][] s : sheets) {
				Sheet sheet = wb.createSheet((String) s[0][0]);
				for (int r = 1; r < s.length; r++) {
					Row row = sheet.createRow(r - 1);
					for (int c = 0; c < s[r].length; c++) {
						// Numbers are stored as numeric cells. Anything else is cast to String, so
						// a value of another type would throw ClassCastException.
						if (s[r][c] instanceof Number)
							row.createCell(c).setCellValue(((Number) s[r][c]).doubleValue());
						else
							row.createCell(c).setCellValue((String) s[r][c]);
					}
				}
			}
			wb.write(out);
		}
		return p;
	}

	/**
	 * "Bob, Jr" holds a comma to test CSV quoting. The zip codes are strings so that their leading
	 * zeros survive.
	 */
	private static final Object[][] PEOPLE = { { "people" }, { "name", "age" }, { "Ann", 31 }, { "Bob, Jr", 4 } };
	private static final Object[][] CITIES = { { "cities" }, { "city", "zip" }, { "Oslo", "0150" }, { "Rome", "00100" } };

	@Test
	void writeXlsxAndXlsThenReadBack() throws Exception {
		book("src1.xlsx", PEOPLE);
		// headerrow 1 takes the column names from the first row, and excludeHeaderRow keeps that
		// row out of the data.
		String read = "<cfspreadsheet action='read' src='F' headerrow='1' excludeHeaderRow='true' ";
		String page = read.replace("F", "src1.xlsx") + "query='q'>";
		// For each target, q is written, then read back both as a query and as CSV. The .xls name
		// makes the writer use the older binary format, which is checked at the end of the test.
		for (String f : new String[] { "out1.xlsx", "out1.xls" })
			page += "<cfspreadsheet action='write' filename='" + f + "' query='q' overwrite='true'>"
					+ read.replace("F", f) + "query='r'>" + read.replace("F", f) + "format='csv' name='t'>"
					+ "<cfoutput>#r.columnList# #r.recordCount#:#t#</cfoutput>";
		// Each format gives the column list, 2 rows, and CSV with a header line, the integer age
		// shown without decimals, and "Bob, Jr" quoted.
		String rows = "name,age 2:Ann,31" + NL + "\"Bob, Jr\",4" + NL;
		assertEquals(rows + rows, body("write.cfm", page));
		// autosize is given as an array of column numbers built from the list 1,2.
		assertEquals("2", body("autosize.cfm", read.replace("F", "src1.xlsx") + "query='q'><cfspreadsheet action='write' filename='out2.xlsx' "
				+ "query='q' overwrite='true' autosize='#ListToArray(\"1,2\")#'>" + read.replace("F", "out2.xlsx") + "query='r'><cfoutput>#r.recordCount#</cfoutput>"));
		try (Workbook wb = WorkbookFactory.create(server.root.resolve("sheet/out1.xls").toFile())) {
			assertEquals("org.apache.poi.hssf.usermodel.HSSFWorkbook", wb.getClass().getName());
		}
	}

	@Test
	void readSheetByNumberAndByNameWithHeaderRow() throws Exception {
		book("two.xlsx", PEOPLE, CITIES);
		// sheet 2 counts from 1 and selects cities. Without excludeHeaderRow the header stays as a
		// data row: a has 3 rows, and its first zip value is the text zip. CSV read with no
		// headerrow prints all three rows.
		assertEquals("city,zip 3 zip|city,zip 3 city|city,zip" + NL + "Oslo,0150" + NL + "Rome,00100" + NL,
				body("sheets.cfm", "<cfspreadsheet action='read' src='two.xlsx' sheet='2' headerrow='1' query='a'>"
						+ "<cfspreadsheet action='read' src='two.xlsx' sheetname='cities' headerrow='1' query='b'>"
						+ "<cfspreadsheet action='read' src='two.xlsx' sheet='2' format='csv' name='c'>"
						+ "<cfoutput>#a.columnList# #a.recordCount# #a.zip#|#b.columnList# #b.recordCount# #b.city#|#c#</cfoutput>"));
	}

	@Test
	void updateAddsASecondSheet() throws Exception {
		book("upd.xlsx", PEOPLE);
		book("two.xlsx", PEOPLE, CITIES);
		// update adds a towns sheet to an existing file. Its password protects only that sheet, as
		// the POI check shows, and reading it back passes the same password.
		assertEquals("Oslo 2", body("update.cfm", "<cfspreadsheet action='read' src='upd.xlsx' headerrow='1' query='q'>"
				+ "<cfspreadsheet action='read' src='two.xlsx' sheet='2' headerrow='1' excludeHeaderRow='true' query='c'>"
				+ "<cfspreadsheet action='update' filename='upd.xlsx' sheetname='towns' query='c' password='pw'>"
				+ "<cfspreadsheet action='read' src='upd.xlsx' sheetname='towns' headerrow='1' excludeHeaderRow='true' query='r' password='pw'>"
				+ "<cfoutput>#r.city# #r.recordCount#</cfoutput>"));
		try (Workbook wb = WorkbookFactory.create(server.root.resolve("sheet/upd.xlsx").toFile())) {
			assertEquals("people towns", wb.getSheetName(0) + " " + wb.getSheetName(1));
			assertTrue(wb.getSheet("towns").getProtect() && !wb.getSheet("people").getProtect());
		}
	}

	@Test
	void writeOverExistingFileOnlyWithOverwrite() throws Exception {
		book("old.xlsx", PEOPLE);
		book("cities.xlsx", CITIES);
		String write = "<cfspreadsheet action='read' src='cities.xlsx' query='c'>"
				+ "<cfspreadsheet action='write' filename='old.xlsx' sheetname='new' query='c'";
		// Writing to an existing file without overwrite fails and names the file.
		TestServer.Response r = run("over.cfm", write + ">");
		assertEquals(500, r.status);
		assertTrue(r.body.contains("FileAlreadyExistsException: file=") && r.body.contains("old.xlsx"), r.body);
		body("over.cfm", write + " overwrite='yes'>");
		try (Workbook wb = WorkbookFactory.create(server.root.resolve("sheet/old.xlsx").toFile())) {
			assertEquals(1, wb.getNumberOfSheets());
			// With overwrite, the file holds only the new sheet. c was read without headerrow, so
			// city is a data row, and Rome appears at sheet row 3.
			assertEquals("Rome", wb.getSheet("new").getRow(3).getCell(0).getStringCellValue());
		}
	}

	@Test
	void rowsColumnsAndColumnNames() throws Exception {
		book("range.xlsx", CITIES);
		// rows 3 and columns 2 select a single cell of CITIES, 00100. columnnames renames that
		// single column to Z.
		assertEquals("<table>" + NL + "<tr><td>00100</td></tr>" + NL + "</table> Z 1",
				body("range.cfm", "<cfspreadsheet action='read' src='range.xlsx' rows='3' columns='2' columnnames='Z' query='q'>"
						+ "<cfspreadsheet action='read' src='range.xlsx' rows='3' columns='2' format='html' name='h'>"
						+ "<cfoutput>#h# #q.columnList# #q.recordCount#</cfoutput>"));
	}

	@Test
	void tagAndServiceErrors() throws Exception {
		book("err.xlsx", CITIES);
		// Setting x to 1 first lets query='x' name a variable that is not a query.
		String[][] cases = { { "action='read' src='nothere.xlsx' query='q'", "ExcelTagException", },
				{ "action='write' filename='a.xlsx' query='x' autosize='maybe'", "ExcelInvalidAutosizeException" },
				{ "action='read' src='err.xlsx' sheet='3' query='q'", "ExcelInvalidSheetNumberException: sheetnum=3" },
				{ "action='read' src='err.xlsx' sheetname='none' query='q'", "ExcelInvalidSheetNameException: sheetname=none" },
				{ "action='read' src='err.xlsx' headerrow='9' query='q'", "ExcelInvalidHeaderRowException: rownum=9" },
				{ "action='read' src='err.xlsx' rows='2-x' query='q'", "InvalidRangeException: range=2-x" },
				{ "action='read' src='err.xlsx' name='n' format='pdf'", "ExcelIllegalValueException: value=pdf" },
				{ "action='write' filename='a.xlsx' query='x'", "ExcelInvalidVariableException: name=x" } };
		for (String[] c : cases) {
			TestServer.Response r = run("err.cfm", "<cfset x = 1><cfspreadsheet " + c[0] + ">");
			assertEquals(500, r.status, c[0]);
			assertTrue(r.body.contains(c[1]), r.body);
		}
	}
}
