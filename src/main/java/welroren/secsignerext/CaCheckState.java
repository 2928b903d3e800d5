package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.TrustedCAAccess;

/**
 * The trusted CAs ticked for an organization: those its TrustedCAAccess rows let it use.
 */
public class CaCheckState {

	private final Set<Long> checkedCaIds = new HashSet<>();

	/** A state with no CA ticked. */
	public CaCheckState() {
	}

	/** Reads the TrustedCAAccess rows of the organization; none are ticked without one. */
	public CaCheckState(@NotNull RequestContext ctx, @Nullable Long orgId, @NotNull Connection con) throws SQLException {
		if (orgId == null) {
			return;
		}
		TrustedCAAccess filter = new TrustedCAAccess();
		filter.setOrgId(orgId);
		for (TrustedCAAccess access : new TrustedCAAccessDao(ctx, null).findByExample(filter, con)) {
			checkedCaIds.add(access.getTrustedCaId());
		}
	}

	/** @return whether the organization may use the trusted CA */
	public boolean isChecked(long caId) {
		return checkedCaIds.contains(caId);
	}
}
