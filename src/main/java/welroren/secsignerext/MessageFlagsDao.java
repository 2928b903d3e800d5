/*
 * Data access object for MessageFlags; newEntity gives the AbstractDao base a new, empty
 * MessageFlags whenever it asks.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.MessageFlags;

/**
 * Data Access Object class for MessageFlags.
 */
public class MessageFlagsDao extends AbstractDao<MessageFlags> {

	public MessageFlagsDao(RequestContext context, DbSessionConfig config){
		super(context, config);
	}

	@Override
	protected MessageFlags newEntity() {
		return(new MessageFlags());
	}
}
