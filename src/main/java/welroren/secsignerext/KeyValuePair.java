package welroren.secsignerext;

import java.io.Serializable;

/**
 * Mutable holder without equals or hashCode overrides, so pairs compare by identity.
 */
public class KeyValuePair implements Serializable {
	private static final long serialVersionUID = 100002L;

	private String key;
	private String value;
	
	public KeyValuePair() {
	}

	/**
	 * Either argument may be null; nothing is checked.
	 */
	public KeyValuePair(String key, String value) {
		super();
		this.key = key;
		this.value = value;
	}

	
	/**
	 * @return Returns the key.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key The key to set.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return Returns the value.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value The value to set.
	 */
	public void setValue(String value) {
		this.value = value;
	}

}
