/*
 * Answers chat-membership questions. Each method fills a new ChatMember with only the wanted
 * values and hands it as the filter to the inherited findByExample or delete.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.ChatMember;

/**
 * Data access for the members of chats: users and chatbots.
 */
public class ChatMemberDao extends AbstractDao<ChatMember> {

	public ChatMemberDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ChatMember newEntity() {
		return new ChatMember();
	}

	/**
	 * True when at least one row matches the chat and user pair, so duplicate rows still give
	 * true.
	 */
	public boolean isMember(@NotNull Long chatId, @NotNull Long userId, @NotNull Connection con) throws SQLException {
		ChatMember filter = new ChatMember();
		filter.setChatId(chatId);
		filter.setUserId(userId);
		return !findByExample(filter, con).isEmpty();
	}

	@NotNull
	public List<ChatMember> listByChatId(@NotNull Long chatId, @NotNull Connection con) throws SQLException {
		ChatMember filter = new ChatMember();
		filter.setChatId(chatId);
		return findByExample(filter, con);
	}

	/** Removes the chatbots from all chats. @return how many memberships were deleted */
	public long deleteChatbotMembers(@NotNull Collection<Long> chatbotIds, @NotNull Connection con) throws SQLException, ServiceException, ValidationException {
		ChatMember filter = new ChatMember();
		// One IN condition on chatbotId covers every given chatbot in a single delete; no chatId
		// is set, so rows in every chat match.
		filter.addCondition("chatbotId", Entity.IN, chatbotIds);
		return delete(filter, con);
	}
}
