package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Stand-in for the HSM signing-unit API. No HSM can be reached here: units kept in the database
 * are opened by the SignUnitLoader, units whose key lies in an HSM are refused.
 */
public class SecSignApi {

	/**
	 * @return the opened signing unit; close it after use
	 * @throws ServiceException if the unit's key lies in an HSM or cannot be opened
	 */
	@NotNull
	public SigningUnit openSignUnit(@NotNull SoftSignUnit unit, @NotNull Connection con) throws ServiceException {
		if (unit.getHsmKeyAlias() != null) {
			throw new ServiceException("The sign unit " + unit.getId() + " keeps its key in an HSM, which this server cannot reach.");
		}
		return RequestContext.getCurrent().getSignUnitLoader().openSigningUnit(unit, con);
	}
}
