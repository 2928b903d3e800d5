/*
 * Binds the AbstractDao base to PrmptMsgToolCall, supplying blank instances through newEntity and
 * passing both constructor arguments straight to the base.
 */
package welroren.secsignerext;

import welroren.ai.bo.PrmptMsgToolCall;

/**
 * The DAO class for PrmptMsgToolCall.
 */
public class PrmptMsgToolCallHandler extends AbstractDao<PrmptMsgToolCall> {
	public PrmptMsgToolCallHandler(RequestContext rc, DbSessionConfig sessionConfig) {
		super(rc, sessionConfig);
	}

	@Override protected PrmptMsgToolCall newEntity() {
		return new PrmptMsgToolCall();
	}
}
