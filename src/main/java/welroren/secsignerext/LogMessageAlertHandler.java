/*
 * Binds the AbstractDao base to LogMessageAlert, supplying blank instances through newEntity and
 * passing both constructor arguments straight to the base.
 */
package welroren.secsignerext;

import welroren.log.bo.LogMessageAlert;

/**
 * The DAO class for LogMessageAlert.
 */
public class LogMessageAlertHandler extends AbstractDao<LogMessageAlert> {
	public LogMessageAlertHandler(RequestContext rc, DbSessionConfig sessionConfig) {
		super(rc, sessionConfig);
	}

	@Override protected LogMessageAlert newEntity() {
		return new LogMessageAlert();
	}

}
