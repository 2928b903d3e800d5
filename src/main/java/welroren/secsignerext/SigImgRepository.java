package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SigImg;

/**
 * Data access for SigImg rows: the signature images of users.
 */
public class SigImgRepository extends AbstractDao<SigImg> {

	public SigImgRepository(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SigImg newEntity() {
		return new SigImg();
	}

	/** @return the signature image of the user, or null if the user has none */
	@Nullable
	public SigImg findByUserId(@NotNull Long userIdId, @NotNull Connection con) throws SQLException, ServiceException {
		SigImg filter = new SigImg();
		filter.setUserIdId(userIdId);
		List<SigImg> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return all signature images of the user */
	@NotNull
	public List<SigImg> findSigImages(@NotNull Long userIdId, @NotNull Connection con) throws SQLException, ServiceException {
		SigImg filter = new SigImg();
		filter.setUserIdId(userIdId);
		return findByExample(filter, con);
	}
}
