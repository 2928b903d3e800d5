package welroren.secsignerext;

import java.io.Serializable;

/**
 * An item of an authentication session that the SecSign ID app confirms, e.g. a hash to sign.
 */
public abstract class SessionEntry implements Serializable {

	private static final long serialVersionUID = 1L;
}
