package welroren.secsignerext;

import java.io.Serializable;

/**
 * One entry of the list an {@link ItemListResponse} carries back from the SecPKI server.
 */
public class ResponseItem implements Serializable {
	private static final long serialVersionUID = 100001L;
}
