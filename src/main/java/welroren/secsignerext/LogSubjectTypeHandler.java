/*
 * Binds the AbstractDao base to LogSubjectType, supplying blank instances through newEntity and
 * passing both constructor arguments straight to the base.
 */
package welroren.secsignerext;

import welroren.log.bo.LogSubjectType;

/**
 * The DAO class for LogSubjectType.
 */
public class LogSubjectTypeHandler extends AbstractDao<LogSubjectType> {
	public LogSubjectTypeHandler(RequestContext rc, DbSessionConfig sessionConfig) {
		super(rc, sessionConfig);
	}

	@Override protected LogSubjectType newEntity() {
		return new LogSubjectType();
	}
}
