package welroren.user.bo;

import java.io.Serializable;

/**
 * One choice of person data values, as returned by the SecPKI person data choice requests.
 */
public class PersonDataChoice implements Serializable {

	private static final long serialVersionUID = 1L;
}
