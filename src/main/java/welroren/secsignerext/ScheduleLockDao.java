package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import welroren.bo.ScheduleLock;

/**
 * Data access for schedule locks (table ScheduleLock); the key on the schedule lets only one
 * server hold the lock.
 */
public class ScheduleLockDao extends AbstractDao<ScheduleLock> {

	public ScheduleLockDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ScheduleLock newEntity() {
		return new ScheduleLock();
	}

	/** Inserts the lock, stamped now. */
	@Override
	public void insert(@NotNull ScheduleLock lock, @NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		lock.setCreated(new Date());
		super.insert(lock, con);
	}
}
