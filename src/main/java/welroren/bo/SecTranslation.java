package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * Stored sec translation (table SecTranslation).
 */
public class SecTranslation extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "textId", "lang", "translation" };

	/** The text the translation belongs to: several rows, one a language, share it. */
	private Long textId;
	private String lang;
	private String translation;


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getTextId() {
		return textId;
	}

	public void setTextId(Long textId) {
		this.textId = textId;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}
}
