package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.portal.bo.Message;

/**
 * Data access for Message rows: the messages of portal chats, in the order they were written.
 */
public class MessageDao extends AbstractDao<Message> {

	public MessageDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Message newEntity() {
		return new Message();
	}

	/** @return the messages of the chat, oldest first */
	@NotNull
	public List<Message> listByChatId(@NotNull Long chatId, @NotNull Connection con) throws SQLException {
		return findByExample(byChat(chatId, "ASC"), con);
	}

	/** @return the newest message of the chat, or null if it has none */
	@Nullable
	public Message findLastMessage(@NotNull Long chatId, @NotNull Connection con) throws SQLException {
		Message filter = byChat(chatId, "DESC");
		filter.setLimit(1);
		List<Message> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return whether the user sent the first message of the chat, which makes the user its owner */
	public boolean isOwner(@NotNull Long chatId, @NotNull Long userId, @NotNull Connection con) throws SQLException {
		Message filter = byChat(chatId, "ASC");
		filter.setLimit(1);
		List<Message> found = findByExample(filter, con);
		return !found.isEmpty() && userId.equals(found.get(0).getSenderId());
	}

	/** @return the messages the user sent in the org, oldest first */
	@NotNull
	public List<Message> listByUserAndOrg(@NotNull Long userId, @NotNull Long orgId, @NotNull Connection con) throws SQLException {
		Message filter = new Message();
		filter.setSenderId(userId);
		filter.setOrgId(orgId);
		filter.setOrderBy("createdAt ASC, " + filter.getIdName() + " ASC");
		return findByExample(filter, con);
	}

	/** Deletes the messages the chatbots sent. @return how many were deleted */
	public long deleteByChatbotIds(@NotNull Collection<Long> chatbotIds, @NotNull Connection con) throws SQLException, ServiceException, ValidationException {
		Message filter = new Message();
		filter.addCondition("senderChatbotId", Entity.IN, chatbotIds);
		return delete(filter, con);
	}

	private static Message byChat(Long chatId, String direction) {
		Message filter = new Message();
		filter.setChatId(chatId);
		filter.setOrderBy("createdAt " + direction + ", " + filter.getIdName() + " " + direction);
		return filter;
	}
}
