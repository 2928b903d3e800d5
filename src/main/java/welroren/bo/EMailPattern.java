/*
 * Holds one stored e mail pattern as a plain data object. defAttributes reports its attribute list
 * to the Entity base, and every accessor passes its value through unchanged except isDefault,
 * which turns an unset default flag into false. All other flags, including the is-getters, return
 * null while unset.
 */
package welroren.bo;

import java.util.Date;

import welroren.secsignerext.EMailPatternKind;
import welroren.secsignerext.Entity;

/**
 * Stored e mail pattern (table EMailPattern).
 */
public class EMailPattern extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The defaultValue attribute is reached through isDefault and setDefault, not a
	 * getDefaultValue pair. The list also names description and name, for which this class
	 * declares no field.
	 */
	private static final String[] attributeNames = { "description", "defaultValue", "languageId", "orgId", "active", "subject", "message", "empty", "lastModified", "lastModifiedBy", "available", "pushEnabled", "group", "patternKind", "emailGroupId", "modified", "html", "name" };

	private Boolean defaultValue;
	private Integer languageId;
	private Long orgId;
	private Boolean active;
	private String subject;
	/**
	 * The body is kept as raw bytes. getMessage and setMessage pass the array itself rather than a
	 * copy, so a change made through either side shows in the pattern.
	 */
	private byte[] message;
	private Boolean empty;
	/**
	 * lastModified is a mutable Date that the getter returns itself, so changing the returned
	 * object changes the pattern.
	 */
	private Date lastModified;
	private Long lastModifiedBy;
	private Boolean available;
	private Boolean pushEnabled;
	private String group;
	private EMailPatternKind patternKind;
	private Long emailGroupId;
	private Boolean modified;
	private Boolean html;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** @return whether the pattern is a default pattern; false while its flag is unset */
	public Boolean isDefault() {
		// A stored false and an unset flag both come out as false here, so a caller cannot tell
		// the two apart through this getter.
		return Boolean.TRUE.equals(defaultValue);
	}

	public void setDefault(Boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Integer getLanguageId() {
		return languageId;
	}

	public void setLanguageId(Integer languageId) {
		this.languageId = languageId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public byte[] getMessage() {
		return message;
	}

	public void setMessage(byte[] message) {
		this.message = message;
	}

	/**
	 * Unlike isDefault, this getter and the other is-getters return the stored Boolean, which is
	 * null while unset; using it directly in an if or unboxing it throws NullPointerException.
	 */
	public Boolean isEmpty() {
		return empty;
	}

	public void setEmpty(Boolean empty) {
		this.empty = empty;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public Long getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(Long lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public Boolean isAvailable() {
		return available;
	}

	public void setAvailable(Boolean available) {
		this.available = available;
	}

	public Boolean isPushEnabled() {
		return pushEnabled;
	}

	public void setPushEnabled(Boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public EMailPatternKind getPatternKind() {
		return patternKind;
	}

	public void setPatternKind(EMailPatternKind patternKind) {
		this.patternKind = patternKind;
	}

	public Long getEmailGroupId() {
		return emailGroupId;
	}

	public void setEmailGroupId(Long emailGroupId) {
		this.emailGroupId = emailGroupId;
	}

	public Boolean getModified() {
		return modified;
	}

	public void setModified(Boolean modified) {
		this.modified = modified;
	}

	public Boolean getHtml() {
		return html;
	}

	public void setHtml(Boolean html) {
		this.html = html;
	}

}
