/*
 * Data access for IdentVerifyHstry rows. clearUserFields detaches every history row from a user ID
 * by nulling that ID and the personal columns stored with it.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.IdentVerifyHstry;

public class IdentVerifyHstryDao extends AbstractDao<IdentVerifyHstry> {

	public IdentVerifyHstryDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected IdentVerifyHstry newEntity() {
		return new IdentVerifyHstry();
	}
	
	
	public void clearUserFields(@NotNull final Long userIdId, Connection con) throws ValidationException, ServiceException, SQLException {

		Objects.requireNonNull(userIdId, "Cannot set UserID-related fields to null. Given userIDID must not be null.");

		IdentVerifyHstry searchName = new IdentVerifyHstry();
		searchName.setUserIdId(userIdId);

		IdentVerifyHstry updateValues= new IdentVerifyHstry();
		// The listed columns are written as null: the user ID link itself, then first name, last
		// name and email address.
		updateValues.setNullColumns("userIdId", "firstName", "lastName", "emailAddress");

		// The filter matches every row with the given userIdId, and all of them change in this
		// single update call.
		update(updateValues, searchName, con);
	}

}
