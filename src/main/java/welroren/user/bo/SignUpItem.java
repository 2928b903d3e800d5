/*
 * Holds one item of a sign-up form: its column index, name and alias, two flags and the id of the
 * configuration it belongs to, all six listed as attributes.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored sign up item (table SignUpItem).
 */
public class SignUpItem extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "columnIndex", "columnName", "columnAlias", "mandatoryColumn", "forUserName", "signUpConfId" };

	/**
	 * An Integer wrapper, so null when unset; code that orders items by it must handle null before
	 * unboxing.
	 */
	private Integer columnIndex;
	private String columnName;
	private String columnAlias;
	private Boolean mandatoryColumn;
	/**
	 * A Boolean wrapper with three states; Boolean.TRUE.equals(getForUserName()) treats null as
	 * false without throwing, while unboxing a null throws NullPointerException.
	 */
	private Boolean forUserName;
	private Long signUpConfId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Integer getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(Integer columnIndex) {
		this.columnIndex = columnIndex;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public Boolean getMandatoryColumn() {
		return mandatoryColumn;
	}

	public void setMandatoryColumn(Boolean mandatoryColumn) {
		this.mandatoryColumn = mandatoryColumn;
	}

	public Boolean getForUserName() {
		return forUserName;
	}

	public void setForUserName(Boolean forUserName) {
		this.forUserName = forUserName;
	}

	/** @return the sign-up configuration the item belongs to */
	public Long getSignUpConfId() {
		return signUpConfId;
	}

	public void setSignUpConfId(Long signUpConfId) {
		this.signUpConfId = signUpConfId;
	}
}
