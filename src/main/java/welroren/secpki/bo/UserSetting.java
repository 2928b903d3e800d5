/*
 * Holds one row of table UserSetting as an Entity: an operand, a mode flag, a setting reference, a
 * string value, a date value and a user reference. These are stored in plain fields, and
 * defAttributes lists the column names that AbstractDao maps onto them by reflection.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored user setting (table UserSetting).
 */
public class UserSetting extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "operand", "name", "orMode", "settingId", "value", "dateValue", "userIdId" };

	private String operand;
	/**
	 * If the database returns a Boolean for this column, AbstractDao.convert stores it as 1 or 0.
	 * A numeric value is narrowed with intValue.
	 */
	private Integer orMode;
	private Long settingId;
	private String value;
	/**
	 * Bound as a timestamp on insert or update. A value read back is copied into a new Date.
	 */
	private Date dateValue;
	private Long userIdId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getOperand() {
		return operand;
	}

	public void setOperand(String operand) {
		this.operand = operand;
	}

	public Integer getOrMode() {
		return orMode;
	}

	public void setOrMode(Integer orMode) {
		this.orMode = orMode;
	}

	public Long getSettingId() {
		return settingId;
	}

	public void setSettingId(Long settingId) {
		this.settingId = settingId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Date getDateValue() {
		return dateValue;
	}

	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
}
