/*
 * Enumerates identity verification outcomes. Each constant carries a fixed status string that
 * getStatus returns, and the constructor rejects a null status with a NullPointerException.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public enum IdentVerificationState
{
	IDENT_INITIATED("INITIATED"),
	IDENT_SUCCESSFUL("SUCCESSFUL"),
	IDENT_EXPIRED("EXPIRED"),
	IDENT_FAILED("FAILED"),
	IDENT_CANCELED("CANCELED"),
	IDENT_CANCELED_ON_WEBPAGE_ONLY("CANCELED_WEBPAGE");

	@NotNull
	private final String status;

	IdentVerificationState(final String status)
	{
		this.status = Objects.requireNonNull(status,"Cannot create enum instance IdentityVerificationState. Status is null.");
	}

	public String getStatus()
	{
		return status;
	}
}
