/*
 * Reads cell values from a legacy-format Excel workbook through Apache POI's HSSF classes, loaded
 * either from a file path or from an input stream. The reader keeps a current sheet, which starts
 * at index 0, and a current row as shared state. Callers pick a sheet, select a row with setRow or
 * isValidRow, and then read cells with getCellValue, which turns each cell into a Date, Double,
 * trimmed String, Boolean or null.
 */
package com.zentalin.glue.util;

import com.zentalin.glue.PosException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class PosExcelReader{
	POIFSFileSystem fs;

	HSSFWorkbook wb;

	HSSFSheet sheet;

	HSSFRow row;

	public PosExcelReader(String file) {
		try {
			fs = new POIFSFileSystem(new FileInputStream(file));
			wb = new HSSFWorkbook(fs);
			sheet = wb.getSheetAt(0);
		} catch (IOException e) {
			throw new PosException("Cannot instantiate PosExcelReader: " + e.getMessage(), e);
		}
	}
	
	public PosExcelReader(InputStream is) {
		try {
			wb = new HSSFWorkbook(is);
			sheet = wb.getSheetAt(0);
		} catch (IOException e) {
			throw new PosException("Cannot instantiate PosExcelReader: " + e.getMessage(), e);
		}
	}

	public void setSheet(String sheetName) {
		sheet = wb.getSheet(sheetName);
	}

	public void setSheet(int sheetNum) {
		sheet = wb.getSheetAt(sheetNum);
	}

	public int getFirstRowNum() {
		return sheet.getFirstRowNum();
	}

	public int getLastRowNum() {
		return sheet.getLastRowNum();
	}

	public void setRow(int rowIndex) {
		// The row lookup needs a sheet, and setSheet by name leaves the sheet null when the
		// workbook has no sheet of that name.
		if(sheet!=null){
			row = sheet.getRow(rowIndex);
		}else{
			throw new PosException("You didn't set sheet value");
		}
	}

	public boolean isValidRow(int rowIndex) {
		// Besides testing the row, this replaces the current row, so a later getCellValue reads
		// the row just checked.
		row = sheet.getRow(rowIndex);
		if(row!=null){
			return true;
		}else{
			return false;
		}
	}
	
	public Object getCellValue(int cellIndex) {
		if(row!=null){
			// The index is cast to short, so it must lie between 0 and 32767 to address the
			// intended cell.
			HSSFCell cell = row.getCell((short) cellIndex);
			
			if (cell != null) {
				switch (cell.getCellType()) {
				case 0:
					if (isDateValue(cell)) {
						return cell.getDateCellValue();
					} else {
						return new Double(cell.getNumericCellValue());
					}
				case 1:
					return cell.getRichStringCellValue().getString().trim();
				case 2:
					return new Double(cell.getNumericCellValue());
				case 3:
					return null;
				case 4:
					return new Boolean(cell.getBooleanCellValue());
				case 5:
				default:
					throw new PosException("Can not return any values");
				}
			}else{
				return null;
			}
		}else{
			throw new PosException("You didn't set row value");
		}
	}
	
	private boolean isDateValue(HSSFCell cell) {
		boolean isDate = false;
		short df = cell.getCellStyle().getDataFormat();
		// A numeric cell counts as a date when its style's data format index is 14 to 22, or 176
		// to 197 except 177 and 179; for example, format 14 yields a Date and format 177 a Double.
		if ((df > 13 && df < 23) || (df > 175 && df != 177 && df != 179 && df < 198)) {
			isDate = true;
		}
		return isDate;
	}
}
