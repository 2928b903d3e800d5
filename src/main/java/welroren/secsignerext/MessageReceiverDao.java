/*
 * Data access for MessageReceiver rows, adding a bulk delete of every receiver tied to a set of
 * chatbot ids.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.MessageReceiver;

public class MessageReceiverDao extends AbstractDao<MessageReceiver> {

	public MessageReceiverDao(RequestContext context, DbSessionConfig config) {
		super(context, config);
	}

	@Override
	protected MessageReceiver newEntity() {
		return (new MessageReceiver());
	}

	public long deleteChatbotReceivers(@NotNull Collection<Long> chatbotIds, Connection connection) throws SQLException, ServiceException, ValidationException {
		
		Objects.requireNonNull(chatbotIds, "MessageReceiverBL.deleteChatbotReceiver: chatbotIds must not be null");
		
		// An empty collection returns 0 without touching the database, while a null one has
		// already failed with a NullPointerException.
		if (chatbotIds.isEmpty()) {
			return 0; // Nothing to do
		}
		
		// Caps the size of the IN list: 1000 ids pass, but 1001 throw before any query runs.
		if (chatbotIds.size() > 1000) {
			throw new IllegalArgumentException("Cannot delete message receiver for more than 1000 chatbotIds at the same time");
		}
		
		// Matches all receivers whose chatbotId is one of the given ids
		MessageReceiver receiverPattern = new MessageReceiver();
		receiverPattern.addCondition("chatbotId", Entity.IN, chatbotIds);
		
		// Returns the count that the inherited delete reports for this pattern on the caller's
		// connection.
		return delete(receiverPattern, connection);
	}
}
