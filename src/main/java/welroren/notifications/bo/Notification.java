/*
 * Holds one notification record as an Entity: whom it targets (user, organisation, generic user
 * group), what it refers to, its type and details, and a set of Boolean and Date status fields for
 * reading, archiving, resolving and reminder e-mails. Values are written and read only through the
 * getters and setters. The record identifier is not a field here: it lives in the inherited id and
 * is reached through setRecordId and getRecordId. defAttributes returns the fixed attribute name
 * list to the Entity base class.
 */
package welroren.notifications.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

public class Notification extends Entity {
	private static final long serialVersionUID = 20241010001L;

	/**
	 * Seventeen names, one for each of the seventeen fields below, but listed in a different order
	 * from the declarations.
	 */
	private static final String[] attributeNames = { "dateCreated", "refId", "orgId", "genericUserGroupId", "tag", "userId", "notificationType", "details", "requiredAction", "periodicCheck", "isRead", "isArchived", "archivedAt", "reminderEmails", "lastEmailSent", "isResolved", "reminderCount"};

	private Date dateCreated;
	private Long userId;
	private String refId;
	private Long orgId;
	private Long genericUserGroupId;
	private String tag;
	private String notificationType;
	private String details;
	/**
	 * The Boolean flags are wrappers, so each can be null as well as true or false. Getters such
	 * as getRead return that null unchanged, and unboxing it into a boolean throws
	 * NullPointerException.
	 */
	private Boolean requiredAction;
	private Boolean periodicCheck;
	private Boolean isRead;
	private Boolean isArchived;
	private Date archivedAt;
	private Boolean reminderEmails;
	private Date lastEmailSent;
	private Boolean isResolved;
	private Long reminderCount;

	/**
	 * Stores the value through the inherited setId. getRecordId reads the inherited id field, so
	 * it returns the same value.
	 */
	public void setRecordId(final Long recordId){
		super.setId(recordId);
	}

	public void setRequiredAction(final Boolean requiredAction){
		this.requiredAction = requiredAction;
	}

	public void setDetails(final String details){
		this.details = details;
	}

	public void setUserId(final Long id){
		userId = id;
	}

	public void setOrgId(final Long id){
		orgId = id;
	}

	public void setRefId(final String id){
		refId = id;
	}

	public void setNotificationType(final String nType){
		notificationType = nType;
	}

	/**
	 * Setter and getter names drop the is prefix of the field: setRead and getRead work on isRead,
	 * and the same holds for Archived and Resolved.
	 */
	public void setRead(final Boolean read) {
		isRead = read;
	}

	public void setArchived(final Boolean archived){
		isArchived = archived;
	}

	public void setArchivedAt(final Date date) {
		archivedAt = date;
	}

	public void setReminderEmails(final Boolean emails) {
		reminderEmails = emails;
	}

	public void setLastEmailSent(final Date date){
		lastEmailSent = date;
	}

	/**
	 * Overrides the base setter and keeps the date in this class's own dateCreated field, which is
	 * the field getDateCreated reads.
	 */
	@Override
	public void setDateCreated(final Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public void setResolved(Boolean resolved) {
		isResolved = resolved;
	}

	public void setPeriodicCheck(Boolean periodicCheck) {
		this.periodicCheck = periodicCheck;
	}

	public Long getRecordId(){
		return id;
	}

	public String getDetails(){
		return details;
	}

	public Long getUserId() {
		return userId;
	}

	public Long getOrgId(){
		return orgId;
	}

	public String getRefId(){
		return refId;
	}

	public Boolean getRead() {
		return isRead;
	}

	public Boolean getArchived(){
		return isArchived;
	}

	@Override
	public Date getDateCreated() {
		return dateCreated;
	}

	public Boolean getReminderEmails() {
		return reminderEmails;
	}

	public Date getLastEmailSent() {
		return lastEmailSent;
	}

	public String getNotificationType(){
		return notificationType;
	}

	public Boolean getResolved() {
		return isResolved;
	}

	public Date getArchivedAt() {
		return this.archivedAt;
	}

	public void setReminderCount(Long reminderCount) {
		this.reminderCount = reminderCount;
	}

	public Long getReminderCount() {
		return this.reminderCount;
	}

	public Long getGenericUserGroupId() {
		return this.genericUserGroupId;
	}

	public void setGenericUserGroupId(Long userGroupId) {
		this.genericUserGroupId = userGroupId;
	}

	public String getTag() {
		return this.tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	};

	/**
	 * Prints most fields in a fixed order, with the text fields wrapped in single quotes; a null
	 * field prints as null.
	 */
	@Override
	public String toString() {
		return "Notification{" +
				"dateCreated=" + dateCreated +
				", userId=" + userId +
				", refId='" + refId + '\'' +
				", orgId=" + orgId +
				", notificationType='" + notificationType + '\'' +
				", details='" + details + '\'' +
				", requiredAction=" + requiredAction +
				", periodicCheck=" + periodicCheck +
				", isRead=" + isRead +
				", isArchived=" + isArchived +
				", archivedAt=" + archivedAt +
				", reminderEmails=" + reminderEmails +
				", lastEmailSent=" + lastEmailSent +
				", isResolved=" + isResolved +
				", reminderCount=" + reminderCount +
				'}';
	}

	@Override
	public String[] defAttributes(){
		return attributeNames;
	}
}
