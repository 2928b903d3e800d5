package welroren.secsignerext;

import welroren.mobile.portal.bo.ChatFlags;

/**
 * Data access for ChatFlags rows: the flags users set on chats.
 */
public class ChatFlagsDao extends AbstractDao<ChatFlags> {

	public ChatFlagsDao(RequestContext context, DbSessionConfig config) {
		super(context, config);
	}

	@Override
	protected ChatFlags newEntity() {
		return new ChatFlags();
	}
}
