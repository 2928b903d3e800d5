/*
 * Holds one cached entry as a single byte array, data, with no other attributes.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored evid rec cache (table EvidRecCache).
 */
public class EvidRecCache extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "data" };

	/**
	 * Returned and stored without copying.
	 */
	private byte[] data;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
