package welroren.bo;

import java.util.HashMap;
import java.util.Map;

import welroren.secsignerext.Entity;

/**
 * A named text (name, link, meta text) of an organisation's theme; its translations are stored under textId (table OrgThemeText).
 */
public class OrgThemeText extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "name", "category", "textId", "mailId", "positionId", "linkId" };

	private Long orgId;
	private String category;
	private Long textId;
	private Long mailId;
	private Integer positionId;
	private Long linkId;
	private transient Map<String, String> translations = new HashMap<>();

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Long getTextId() {
		return textId;
	}

	public void setTextId(Long textId) {
		this.textId = textId;
	}

	public Long getMailId() {
		return mailId;
	}

	public void setMailId(Long mailId) {
		this.mailId = mailId;
	}

	public Integer getPositionId() {
		return positionId;
	}

	public void setPositionId(Integer positionId) {
		this.positionId = positionId;
	}

	/** The ID under which the link URLs by language are stored, for texts that are links. */
	public Long getLinkId() {
		return linkId;
	}

	public void setLinkId(Long linkId) {
		this.linkId = linkId;
	}

	/** The translations of the text by language, loaded with the text. */
	public Map<String, String> getTranslations() {
		return translations;
	}

	public void setTranslations(Map<String, String> translations) {
		this.translations = translations;
	}
}
