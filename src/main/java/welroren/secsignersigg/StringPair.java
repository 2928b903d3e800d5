/*
 * Mutable serializable holder for two strings. The no-argument constructor leaves both null, and
 * each setter replaces one value independently of the other.
 */
package welroren.secsignersigg;

import java.io.Serializable;

public class StringPair implements Serializable {

	private static final long serialVersionUID = 100002L;

	private String first;

	private String second;

	public StringPair() {
		
	}

	public StringPair(String s, String t) {
		first = s;
		second = t;
	}

	public String getFirst() {
		return first;
	}

	public void setFirst(String f) {
		first = f;
	}

	public String getSecond() {
		return second;
	}

	public void setSecond(String s) {
		second = s;
	}

}
