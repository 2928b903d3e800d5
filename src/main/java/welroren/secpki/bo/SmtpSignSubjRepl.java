/*
 * Holds one stored subject-rewriting row tied to a sign configuration id. Its text values are kept
 * exactly as set, and how search, replacement, prefix and suffix combine is not decided here.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored smtp sign subj repl (table SmtpSignSubjRepl).
 */
public class SmtpSignSubjRepl extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "search", "replacement", "smtpSignConfigId", "prefix", "suffix" };

	/**
	 * Any of the four text values may be null or empty, and no check here ties replacement to
	 * search or requires a prefix or suffix.
	 */
	private String search;
	private String replacement;
	private Long smtpSignConfigId;
	private String prefix;
	private String suffix;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public String getReplacement() {
		return replacement;
	}

	public void setReplacement(String replacement) {
		this.replacement = replacement;
	}

	public Long getSmtpSignConfigId() {
		return smtpSignConfigId;
	}

	public void setSmtpSignConfigId(Long smtpSignConfigId) {
		this.smtpSignConfigId = smtpSignConfigId;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
