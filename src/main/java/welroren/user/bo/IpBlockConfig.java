package welroren.user.bo;

import java.io.Serializable;

/**
 * The IP block configuration that an {@code IpBlockConfigStore} keeps.
 */
public class IpBlockConfig implements Serializable {

	private static final long serialVersionUID = 1L;
}
