/*
 * Serializable holder of one Long count that starts at 0, with no accessors.
 */
package welroren.secsignerext;

import java.io.Serializable;

public class SignCounter implements Serializable {
	private static final long serialVersionUID = 100007L;
	private Long count = 0L;
}
