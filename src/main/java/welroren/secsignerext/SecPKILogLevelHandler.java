/*
 * Binds the AbstractDao base to SecPKILogLevel and runs a type check before each save through this
 * handler.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.log.bo.SecPKILogLevel;

/**
 * The DAO class for SecPKILogLevel.
 */
public class SecPKILogLevelHandler extends AbstractDao<SecPKILogLevel> {
	public SecPKILogLevelHandler(RequestContext rc, DbSessionConfig sessionConfig) {
		super(rc, sessionConfig);
	}

	@Override protected SecPKILogLevel newEntity() {
		return new SecPKILogLevel();
	}

	/**
	 * validate either returns true or throws, so the save proceeds for a SecPKILogLevel and a
	 * ServiceException stops it otherwise.
	 */
	@Override public void save(@NotNull SecPKILogLevel entity, Connection connection) throws ValidationException, ServiceException, SQLException {
		if (validate(entity, connection)) {
			super.save(entity, connection);
		}
	}

	/**
	 * Static, so it can be called without a handler instance. The connection is not used, and a
	 * null entity fails the instanceof check and throws.
	 */
	public static boolean validate(Entity entity, Connection connection) throws ServiceException {
		if (!(entity instanceof SecPKILogLevel)) {
			throw new ServiceException("Object provided is not an instance of SecPKILogLevel.");
		}
		return true;
	}
}
