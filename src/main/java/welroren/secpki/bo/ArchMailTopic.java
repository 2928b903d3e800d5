/*
 * Topic tagged on an archived mail thread, with a category and an integer weight. Validation runs
 * the base checks and caps topic and category at 255 characters. weight and the thread id have
 * setters only and are not checked.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class ArchMailTopic extends Entity {
	private static final long serialVersionUID = 20260211001L;

	private static final String[] attributeNames = { "archMailThreadId", "topic", "category", "weight" };

	private Long archMailThreadId;
	private String topic;
	private String category;
	/**
	 * An Integer wrapper, so an unset weight is null rather than zero.
	 */
	private Integer weight;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException {
		super.validate();

		checkMaxLength("topic", getTopic(), 255);
		checkMaxLength("category", getCategory(), 255);
	}

	public void setArchMailThreadId(final Long archMailThreadId) {
		this.archMailThreadId = archMailThreadId;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(final String topic) {
		this.topic = topic;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(final String category) {
		this.category = category;
	}

	public void setWeight(final Integer weight) {
		this.weight = weight;
	}
}
