package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;

/**
 * Looks up organizations by id, each on a connection of its own.
 */
public class OrgDirectory {

	@NotNull
	private final RequestContext context;

	public OrgDirectory(@NotNull RequestContext context) {
		this.context = context;
	}

	/** @return the short name of the organization, or null if there is no such organization */
	@Nullable
	public String getOrg(@NotNull Long orgId) throws Exception {
		Connection con = context.openConnection();
		try {
			Org org = new OrgManager(context, null).findById(orgId, con);
			return org == null ? null : org.getShortName();
		} finally {
			context.closeConnection(con);
		}
	}
}
