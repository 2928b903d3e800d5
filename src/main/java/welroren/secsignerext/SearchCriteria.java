/*
 * Holds the criteria of a search as an Entity whose fields are plain values with getters and
 * setters, none of them checked or linked to another. defAttributes tells the Entity base class
 * the attribute names in a fixed order, and those names match the fields one for one. A criterion
 * left null is simply unset.
 */
package welroren.secsignerext;

import java.util.Date;

/**
 * Criteria of a search in the archived mails; used as a filter, not stored.
 */
public class SearchCriteria extends Entity {

	/**
	 * Fixed serialization version; Java serialization rejects stored instances whose number
	 * differs from the class's.
	 */
	private static final long serialVersionUID = 20260101001L;

	/**
	 * Each name equals a field below and its getter, letter for letter. A field added below but
	 * not listed here is not among the names defAttributes reports.
	 */
	private static final String[] attributeNames = { "mailDateFrom", "mailDateTo", "mailFrom", "mailFromDomain", "subject", "primaryType", "priority", "sentiment", "recipient", "recipientDomain", "eventType", "eventStatus", "eventTitle", "eventSeverity", "timestampFrom", "timestampTo", "topic", "topicCategory", "keywords" };

	/**
	 * Date fields keep whatever Date object the setter received. Text fields keep the string
	 * exactly as given, with no trimming or case change.
	 */
	private Date mailDateFrom;
	private Date mailDateTo;
	private String mailFrom;
	private String mailFromDomain;
	private String subject;
	private String primaryType;
	private String priority;
	private String sentiment;
	private String recipient;
	private String recipientDomain;
	private String eventType;
	private String eventStatus;
	private String eventTitle;
	private String eventSeverity;
	private Date timestampFrom;
	private Date timestampTo;
	private String topic;
	private String topicCategory;
	private String keywords;

	@Override
	public String[] defAttributes() {
		// Returns the shared static array itself, not a copy. A caller that writes into it changes
		// the names reported by every SearchCriteria instance.
		return attributeNames;
	}

	public Date getMailDateFrom() {
		return mailDateFrom;
	}

	/**
	 * Stores the caller's Date object itself, so later changes to that Date also change this
	 * criterion; the same holds for the other Date setters.
	 */
	public void setMailDateFrom(Date mailDateFrom) {
		this.mailDateFrom = mailDateFrom;
	}

	public Date getMailDateTo() {
		return mailDateTo;
	}

	public void setMailDateTo(Date mailDateTo) {
		this.mailDateTo = mailDateTo;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public String getMailFromDomain() {
		return mailFromDomain;
	}

	public void setMailFromDomain(String mailFromDomain) {
		this.mailFromDomain = mailFromDomain;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getPrimaryType() {
		return primaryType;
	}

	public void setPrimaryType(String primaryType) {
		this.primaryType = primaryType;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getSentiment() {
		return sentiment;
	}

	public void setSentiment(String sentiment) {
		this.sentiment = sentiment;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getRecipientDomain() {
		return recipientDomain;
	}

	public void setRecipientDomain(String recipientDomain) {
		this.recipientDomain = recipientDomain;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getEventStatus() {
		return eventStatus;
	}

	public void setEventStatus(String eventStatus) {
		this.eventStatus = eventStatus;
	}

	public String getEventTitle() {
		return eventTitle;
	}

	public void setEventTitle(String eventTitle) {
		this.eventTitle = eventTitle;
	}

	public String getEventSeverity() {
		return eventSeverity;
	}

	public void setEventSeverity(String eventSeverity) {
		this.eventSeverity = eventSeverity;
	}

	public Date getTimestampFrom() {
		return timestampFrom;
	}

	public void setTimestampFrom(Date timestampFrom) {
		this.timestampFrom = timestampFrom;
	}

	public Date getTimestampTo() {
		return timestampTo;
	}

	public void setTimestampTo(Date timestampTo) {
		this.timestampTo = timestampTo;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getTopicCategory() {
		return topicCategory;
	}

	public void setTopicCategory(String topicCategory) {
		this.topicCategory = topicCategory;
	}

	public String getKeywords() {
		return keywords;
	}

	/**
	 * Keeps the keywords as one string; nothing here splits it into separate words.
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
}
