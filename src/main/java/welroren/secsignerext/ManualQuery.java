package welroren.secsignerext;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * One call of a {@link ManualTool}: who asks, the user's question, the arguments the LLM gave
 * and the files uploaded with the question.
 */
public class ManualQuery {

	private final Long orgId;
	private final Long userId;
	private final String question;
	private final Map<String, Object> criteria;
	private final List<UploadedFile> attachments;

	public ManualQuery(@NotNull Long orgId, @NotNull Long userId, String question, @NotNull Map<String, Object> criteria,
			@NotNull List<UploadedFile> attachments) {
		this.orgId = orgId;
		this.userId = userId;
		this.question = question;
		this.criteria = criteria;
		this.attachments = attachments;
	}

	public Long getOrgId() {
		return orgId;
	}

	public Long getUserId() {
		return userId;
	}

	public String getQuestion() {
		return question;
	}

	/** @return the tool arguments by parameter name */
	@NotNull
	public Map<String, Object> getCriteria() {
		return criteria;
	}

	@NotNull
	public List<UploadedFile> getAttachments() {
		return attachments;
	}
}
