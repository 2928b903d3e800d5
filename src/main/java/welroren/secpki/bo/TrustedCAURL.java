/*
 * Holds one row of table TrustedCAURL as an Entity: a URL string and two Long references, kept in
 * plain fields with getters and setters, while defAttributes tells the base class which columns to
 * read and write.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored trusted caurl (table TrustedCAURL).
 */
public class TrustedCAURL extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * AbstractDao looks up each name as the field of that name, ignoring case.
	 */
	private static final String[] attributeNames = { "url", "trustedCaId", "urlTypeId" };

	private String url;
	private Long trustedCaId;
	private Long urlTypeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Long getTrustedCaId() {
		return trustedCaId;
	}

	public void setTrustedCaId(Long trustedCaId) {
		this.trustedCaId = trustedCaId;
	}

	public Long getUrlTypeId() {
		return urlTypeId;
	}

	public void setUrlTypeId(Long urlTypeId) {
		this.urlTypeId = urlTypeId;
	}
}
