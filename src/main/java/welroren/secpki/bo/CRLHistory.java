/*
 * Records one imported CRL: its hash, this-update and next-update times, import date, the raw CRL
 * bytes, the trusted CA URL it is linked to as SortableBytes, entry counts, and its CRL number and
 * type. It has plain getters and setters and no validation of its own, and it returns eleven
 * attribute names through defAttributes.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;
import welroren.secsignerext.SortableBytes;

public class CRLHistory extends Entity {
	private static final long serialVersionUID = 100030L;
	private String crlHash;
	private Date thisUpdate;
	private Date nextUpdate;
	private Date importDate;
	private byte[] crl;
	/**
	 * Held as SortableBytes rather than a byte array, with both a getter and a setter.
	 */
	private SortableBytes trustedCaUrl;
	/**
	 * crlCount is a Long while crlNewCount and crlRemovedCount are Integers. All three have
	 * setters only and stay null until they are set.
	 */
	private Long crlCount;
	private Integer crlNewCount;
	private Integer crlRemovedCount;
	private Long crlNumber;
	private Long crlTypeId;


	private static String[] attributeNames = {
		"CRLHash",
		"ThisUpdate",
		"NextUpdate",
		"Import",
		"CRLCount",
		"CRLNewCount",
		"CRLRemovedCount",
		"CRLNumber",
		"TrustedCAURLId",
		"CrlTypeId",
		"CRL"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public SortableBytes getTrustedCaUrl() {
		return trustedCaUrl;
	}

	public void setTrustedCaUrl(SortableBytes trustedCaUrl) {
		this.trustedCaUrl = trustedCaUrl;
	}

	public String getCrlHash() {
		return crlHash;
	}

	public void setCrlHash(String crlHash) {
		this.crlHash = crlHash;
	}

	public Date getThisUpdate() {
		return thisUpdate;
	}

	public void setThisUpdate(Date thisUpdate) {
		this.thisUpdate = thisUpdate;
	}

	public Date getNextUpdate() {
		return nextUpdate;
	}

	public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	public Date getImportDate() {
		return importDate;
	}

	public void setImportDate(Date importDate) {
		this.importDate = importDate;
	}

	/**
	 * getCrl and setCrl share the array reference, so changes made to that array after setCrl show
	 * in the entity.
	 */
	public byte[] getCrl() {
		return crl;
	}

	public void setCrl(byte[] crl) {
		this.crl = crl;
	}

	public void setCrlCount(Long crlCount) {
		this.crlCount = crlCount;
	}

	public void setCrlNewCount(Integer crlNewCount) {
		this.crlNewCount = crlNewCount;
	}

	public void setCrlRemovedCount(Integer crlRemovedCount) {
		this.crlRemovedCount = crlRemovedCount;
	}

	public void setCrlNumber(Long crlNumber) {
		this.crlNumber = crlNumber;
	}

	public void setCrlTypeId(Long crlTypeId) {
		this.crlTypeId = crlTypeId;
	}

	public Long getCrlTypeId() {
		return crlTypeId;
	}

	public Long getCrlNumber() {
		return crlNumber;
	}
}
