/*
 * Builds, once per class, a two-sheet .xls file in a temporary location. The cover sheet has one
 * string cell. In the plan sheet, row 1 holds a cell of each type and row 3 holds a lone string,
 * while rows 0 and 2 are left absent. The workbook is then read both by path and by stream,
 * checking the value type PosExcelReader returns for each cell. It also checks the PosException
 * raised when no row or sheet is current or when a cell holds an error.
 */
package com.zentalin.glue.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentalin.glue.PosException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FormulaError;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reading an .xls workbook, written here with POI, through PosExcelReader. */
public class PosExcelReaderTest {

    private static File xls;
    private static Date day;

    @BeforeClass
    public static void writeWorkbook() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        wb.createSheet("cover").createRow(0).createCell(0).setCellValue("cover page");
        HSSFSheet plan = wb.createSheet("plan");
        HSSFRow head = plan.createRow(1);
        head.createCell(0).setCellValue("  coil  ");
        head.createCell(1).setCellValue(12.5);
        HSSFCellStyle dateStyle = wb.createCellStyle();
        // With a built-in date format, the cell holds a number that is shown as a date, so the
        // reader must recognise the style to return a Date.
        dateStyle.setDataFormat((short) HSSFDataFormat.getBuiltinFormat("m/d/yy"));
        Calendar cal = Calendar.getInstance();
        // clear() zeroes every field, including the time of day, so day is exactly midnight and
        // can be compared with equals.
        cal.clear();
        cal.set(2026, Calendar.MARCH, 1);
        day = cal.getTime();
        head.createCell(2).setCellValue(day);
        head.getCell(2).setCellStyle(dateStyle);
        head.createCell(3).setCellValue(true);
        head.createCell(4).setCellFormula("B2*2");
        // A blank cell with no value, read back as null.
        head.createCell(5);
        head.createCell(6).setCellErrorValue(FormulaError.DIV0.getCode());
        plan.createRow(3).createCell(0).setCellValue("last");
        // Evaluating stores a cached result in the formula cell, so the reader sees 25.0 for B2*2,
        // where 12.5 * 2 = 25.
        HSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
        xls = File.createTempFile("glue-excel", ".xls");
        xls.deleteOnExit();
        FileOutputStream out = new FileOutputStream(xls);
        wb.write(out);
        out.close();
    }

    @Test
    public void readsSheetsRowsAndTypedCells() throws Exception {
        PosExcelReader reader = new PosExcelReader(xls.getPath());
        // No sheet has been chosen yet, so row 0 here is the cover sheet's row.
        reader.setRow(0);
        assertEquals("cover page", reader.getCellValue(0));

        reader.setSheet("plan");
        assertEquals(1, reader.getFirstRowNum());
        assertEquals(3, reader.getLastRowNum());
        assertTrue(reader.isValidRow(1));
        // The cell holds "  coil  ", so the reader trims surrounding spaces from strings.
        assertEquals("coil", reader.getCellValue(0));
        assertEquals(new Double(12.5), reader.getCellValue(1));
        assertEquals(day, reader.getCellValue(2));
        assertEquals(Boolean.TRUE, reader.getCellValue(3));
        assertEquals(new Double(25), reader.getCellValue(4));
        assertNull(reader.getCellValue(5));
        // Column 9 lies past the row's last cell and reads as null, the same as the blank column
        // 5.
        assertNull(reader.getCellValue(9));
        try {
            reader.getCellValue(6);
            fail("an error cell has no value");
        } catch (PosException expected) {
        }
        // isValidRow both checks and selects a row: after isValidRow(1), the cells of row 1 were
        // read. After it returns false for the absent row 2, no row is current.
        assertFalse(reader.isValidRow(2));
        try {
            reader.getCellValue(0);
            fail("no row is set");
        } catch (PosException expected) {
        }

        FileInputStream in = new FileInputStream(xls);
        PosExcelReader byStream = new PosExcelReader(in);
        // Closing the stream right after construction works because the reader has already taken
        // the whole workbook.
        in.close();
        // Sheet indexes start at 0, so index 1 is "plan".
        byStream.setSheet(1);
        byStream.setRow(3);
        assertEquals("last", byStream.getCellValue(0));
        // An unknown sheet name throws nothing by itself; it leaves no sheet set, which the
        // following setRow reports.
        byStream.setSheet("no such sheet");
        try {
            byStream.setRow(0);
            fail("no sheet is set");
        } catch (PosException expected) {
        }
    }

    @Test(expected = PosException.class)
    public void aMissingFileIsAPosException() {
        new PosExcelReader(new File(xls.getParentFile(), "no-such-book.xls").getPath());
    }
}
