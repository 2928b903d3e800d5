/*
 * Carries one RegAuthLttrPttrn record: four strings (column, value, patternName, columnName) and
 * pinLetterId, stored and returned unchanged by plain getters and setters. defAttributes returns
 * the five names in declaration order from one static array.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored reg auth lttr pttrn (table RegAuthLttrPttrn).
 */
public class RegAuthLttrPttrn extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "column", "value", "pinLetterId", "patternName", "columnName" };

	/**
	 * column and columnName are separate fields with separate setters, so setting one leaves the
	 * other as it was.
	 */
	private String column;
	private String value;
	private Long pinLetterId;
	private String patternName;
	private String columnName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getPinLetterId() {
		return pinLetterId;
	}

	public void setPinLetterId(Long pinLetterId) {
		this.pinLetterId = pinLetterId;
	}

	public String getPatternName() {
		return patternName;
	}

	public void setPatternName(String patternName) {
		this.patternName = patternName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
}
