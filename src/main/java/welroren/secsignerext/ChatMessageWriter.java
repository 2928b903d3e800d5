package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.portal.bo.Message;

/**
 * Writes the messages chatbots send into chats.
 */
public final class ChatMessageWriter {

	private ChatMessageWriter() {
	}

	/**
	 * @param replyToId the message the chatbot answers to, or null
	 * @return the id of the new message
	 */
	@NotNull
	public static Long writeChatMessage(@NotNull Long chatId, @NotNull String text, @NotNull Long chatbotId, @Nullable Long replyToId,
			@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		Message message = new Message();
		message.setChatId(chatId);
		message.setContent(text);
		message.setSenderChatbotId(chatbotId);
		message.setReplyToId(replyToId);
		message.setOrgId(orgId);
		message.setCreatedAt(new Date());
		try {
			DaoFactory.getDao(MessageDao.class).insert(message, con);
		} catch (ValidationException e) {
			throw new ServiceException("Cannot write the message of chatbot " + chatbotId + " into chat " + chatId, e);
		}
		return message.getId();
	}
}
