package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.Chat;
import welroren.mobile.portal.bo.ChatFlags;
import welroren.mobile.portal.bo.ChatMember;
import welroren.mobile.portal.bo.Message;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.PortalDocument;

/**
 * Dieser Service verwaltet die Kommunikation zwischen Nutzern eines Mandanten.
 * Die Kommunikation selbst erfolgt durch Nachrichten.
 */
@ScopedBinding(module = ModuleType.PORTAL, scope = ScopeType.REQUEST)
public class MessageChatService {

  @Injected
  private Connection connection;

  @Injected
  private ServerConfig session;

  @Injected
  private PortalDocumentService documentService;

  @Injected
  private DocumentPreviewer documentProcessor;

  private static MessageDao messageDao() {
    return DaoFactory.getDao(MessageDao.class);
  }

  private static ChatDao chatDao() {
    return DaoFactory.getDao(ChatDao.class);
  }

  private static ChatMemberDao chatMemberDao() {
    return DaoFactory.getDao(ChatMemberDao.class);
  }

  /**
   * Lädt den Chat über die Id.
   *
   * @param chatId Die Id des Chats.
   * @return Der Chat.
   */
  public final @NotNull Chat loadChat(@NotNull Long chatId) throws SQLException, ServiceException {
    return loadChatWithOptions(chatId, false, false, false);
  }

  /**
   * Lädt den Chat und ergänzt ihn je nach Optionen.
   */
  final @NotNull Chat loadChatWithOptions(@NotNull Long chatId, boolean withUser, boolean withMessages, boolean withPreviews)
      throws SQLException, ServiceException {
    // The DAO returns the chat without members or messages; only applyChatOptions adds them.
    var chat = chatDao().findById(chatId, connection);
    return applyChatOptions(chat, withUser, withMessages, withPreviews);
  }

  /**
   * Ergänzt den Chat nur dann um Teilnehmer und Nachrichten, wenn withUser gesetzt ist.
   */
  final @NotNull Chat applyChatOptions(@NotNull Chat chat, boolean withUser, boolean withMessages, boolean withPreviews)
          throws SQLException {
    // withMessages and withPreviews have no effect unless withUser is set; without it the chat is
    // returned exactly as loaded.
    if (!withUser) {
      return chat;
    }
    else if (withMessages) {
      return populateChat(chat, true, withPreviews);
    }
    else {
      return populateChat(chat, false, withPreviews);
    }
  }

  /**
   * Prüft ob der User Mitglied des Chats ist.
   *
   * @param chatId Die Id des Chats.
   * @param userId Die Id des Nutzers.
   */
  public final boolean isChatMember(@NotNull Long chatId, @NotNull Long userId) {
    // Answers are cached for this class and session under a MembershipKey of (chatId, userId), so
    // repeated checks skip the query. The checked SQLException cannot leave the lambda and is
    // rethrown as ChatException.
    return CacheManager.getInstance().getCache(MessageChatService.class, session, MembershipKey.class, Boolean.class).getOrCompute(
        new MembershipKey(chatId, userId), () -> {
          try {
            return chatMemberDao().isMember(chatId, userId, connection);
          } catch (SQLException e) {
            throw new ChatException("Cannot check whether user is member of chat.", e);
          }
        });
  }

  /**
   * Prüft mit Cache über die Nachrichten, ob der Nutzer Eigentümer des Chats ist.
   */
  public final boolean isChatOwner(@NotNull Long chatId, @NotNull Long userId) {
    // This check has its own key type and cache, so it never shares an entry with a membership
    // answer for the same id pair. Ownership is decided by the message DAO, not the member table.
    return CacheManager.getInstance().getCache(MessageChatService.class, session, OwnershipKey.class, Boolean.class).getOrCompute(
        new OwnershipKey(chatId, userId), () -> {
          try {
            return messageDao().isOwner(chatId, userId, connection);
          } catch (SQLException e) {
            throw new ChatException("Cannot check whether user is member of chat.", e);
          }
        });
  }

  /**
   * Lädt alle Teilnehmer des Chats.
   *
   * @param chatId Die Id des Chats.
   * @return Die Teilnehmer des Chats.
   */
  private final @NotNull List<ChatMember> loadChatMembers(@NotNull Long chatId) throws SQLException {
    return chatMemberDao().listByChatId(chatId, connection);
  }

  /**
   * Lädt die Teilnehmer sowie alle Nachrichten oder nur die letzte Nachricht des Chats.
   */
  final @NotNull Chat populateChat(@NotNull Chat chat, boolean withMessages, boolean withPreviews) throws SQLException {
    Objects.requireNonNull(chat, "Cannot load chat members and messages. Chat is null.");
    // Members are set on every call, whatever the flags.
    var members = loadChatMembers(chat.getId());
    chat.setMembers(members);
    Message lastMessage = null;
    if (withMessages) {
      // All messages are loaded and each gets its documents; the last list element then supplies
      // the summary fields below.
      var messages = messageDao().listByChatId(chat.getId(), connection);
      for (Message message : messages) {
        populateMessage(message, withPreviews);
      }
      chat.setMessages(messages);
      lastMessage = CollectionUtil.last(messages);
    }
    else {
      // Only the newest message is loaded. It is null for a chat without messages, and
      // populateMessage passes null through.
      lastMessage = messageDao().findLastMessage(chat.getId(), connection);
      populateMessage(lastMessage, withPreviews);
    }
    // For a chat without messages, the last-message date, sender and text keep their previous
    // values.
    if (lastMessage != null) {
      chat.setLastMessageDate(lastMessage.getCreatedAt());
      chat.setLastSender(lastMessage.getSenderName());
      chat.setLastMessageText(lastMessage.getContent());
    }
    return chat;
  }

  /**
   * Lädt alle mit der Nachricht verknüpften Dokumente.
   *
   * @param message Die Nachricht für die die Dokumente geladen werden.
   */
  final Message populateMessage(Message message, boolean withPreviews) throws SQLException {
    // Null passes through, so a missing last message can be handed in.
    if (message == null) {
      return message;
    }
    var documents = documentService.listMessageDocuments(message.getId());
    // Previews are created only on request and only when there are documents; the list is attached
    // in either case.
    if (withPreviews && CollectionUtil.isNotEmpty(documents)) {
      documents.forEach(documentProcessor::createPreview);
    }
    message.setDocuments(documents);
    return message;
  }

  public final Message loadMessage(@NotNull Long messageId, boolean withPreview) throws SQLException, ServiceException {
    Objects.requireNonNull(messageId, "Cannot get message. MessageId is null.");
    Message message = messageDao().findById(messageId, connection);
    // Documents are attached only when withPreview is set, and no previews are created even then.
    if (!withPreview) {
      return message;
    }
    return populateMessage(message, false);
  }

  /**
   * Löscht alle Nachrichten und Chats für den Nutzer aus Sicht des MessageServices.
   *
   * @param userId Die Id des Nutzers.
   * @param orgId Die Id seiner Organisation.
   */
  public void removeUserFromChats(@NotNull Long userId, @NotNull Long orgId) throws ServiceException, SQLException {
    // Flags and receiver rows go first, then the user is cleared as sender, then memberships and
    // chat flags. If the sender update fails, DeleteUserException stops the run after the first
    // step has already run.
    deleteUserMessageData(userId, orgId);
    Message criteria = new Message();
    criteria.setSenderId(userId);
    Message group = new Message();
    group.setNullColumns("sender");
    try {
      long updated = messageDao().update(group, criteria, connection);
      Logger.info("Remnove user '" + userId + "' as sender from " + updated + " messages.");
    } catch (ServiceException | SQLException | ValidationException e) {
      throw new DeleteUserException("Could not delete user as sender of messages: " + e.getMessage(), e);
    }
    deleteUserChatData(userId, orgId);
  }

  private final void deleteUserMessageData(@NotNull Long userId, @NotNull Long orgId) throws ServiceException, SQLException {
    MessageFlags messageFlags = new MessageFlags();
    messageFlags.setUserId(userId);
    long deleted = DaoFactory.getDao(MessageFlagsDao.class).delete(messageFlags, connection);
    Logger.info("Deleted " + deleted + " entries from MessageFlags table for UserIdId '" + userId + "'");
    MessageReceiver messageReceiver = new MessageReceiver();
    messageReceiver.setUserId(userId);
    long deleted1 = DaoFactory.getDao(MessageReceiverDao.class).delete(messageReceiver, connection);
    Logger.info("Deleted " + deleted1 + " entries from MessageReceiver table for UserIdId '" + userId + "'");
  }

  private final void deleteUserChatData(@NotNull Long userId, @NotNull Long orgId) throws ServiceException, SQLException {
    ChatMember chatMember = new ChatMember();
    chatMember.setUserId(userId);
    long deleted = chatMemberDao().delete(chatMember, connection);
    Logger.info("Deleted " + deleted + " entries from ChatMember table for UserIdId '" + userId + "'");
    ChatFlags chatFlags = new ChatFlags();
    chatFlags.setUserId(userId);
    long deleted1 = DaoFactory.getDao(ChatFlagsDao.class).delete(chatFlags, connection);
    Logger.info("Deleted " + deleted1 + " entries from ChatFlags table for UserIdId '" + userId + "'");
  }

  /**
   * Lädt alle Nachrichten des aktuell eingeloggten Nutzers.
   *
   * @return Die Nachrichten des Nutzers.
   */
  public @NotNull List<Message> loadUserMessages(boolean withDocuments) throws SQLException, ServiceException {
    var messages = loadMessagesOfUser(session.getLifetime(), session.getPort());
    // withDocuments only decides whether previews are created; every message gets its documents
    // attached.
    for (Message message : messages) {
      populateMessage(message, withDocuments);
    }
    return messages;
  }

  /**
   * Lädt alle Nachrichten des Nutzers.
   *
   * @param userId Die Id des Nutzers, für den die Nachrichten geladen werden sollen.
   * @param orgId Die Id der Organisation, für den die Nachrichten geladen werden sollen.
   * @return Die Nachrichten des Nutzers.
   */
  private final @NotNull List<Message> loadMessagesOfUser(@NotNull Long userId, @NotNull Long orgId)
          throws ServiceException, SQLException {
    // Both ids are checked here, so a null fails with a named message instead of inside the DAO.
    Objects.requireNonNull(userId, "Cannot load messages of user. UserIdId is null.");
    Objects.requireNonNull(orgId, "Cannot load messages of user. OrgId is null.");
    return messageDao().listByUserAndOrg(userId, orgId, connection);
  }

  /**
   * Löscht alle Chats und Nachrichten einer Organisation.
   *
   * @param orgId Die Id der Organisation.
   */
  public void deleteOrgMessagesAndChats(@NotNull Long orgId) throws ServiceException, SQLException, ValidationException {
    Objects.requireNonNull(orgId, "Cannot delete portal message and chat data for org.");
    //All MessageFlags
    Message messageDummy = new Message();
    messageDummy.setId(1L);
    Message message = new Message();
    message.setOrgId(orgId);
    message.setSelectListPattern(messageDummy);
    message.setTableName("Message");

    // Message flags and receivers are deleted before the messages they belong to.
    MessageFlags messageFlags = new MessageFlags();
    messageFlags.addCondition("messageId", Types.VARCHAR , message);
    DaoFactory.getDao(MessageFlagsDao.class).delete(messageFlags, connection);
    //All MessageReceivers
    MessageReceiver messageReceiver = new MessageReceiver();
    messageReceiver.addCondition("messageId", Types.VARCHAR , message);
    DaoFactory.getDao(MessageReceiverDao.class).delete(messageReceiver, connection);
    //Message
    Message orgMessage = new Message();
    orgMessage.setOrgId(orgId);
    long deleted = messageDao().delete(orgMessage, connection);
    Logger.debug("Deleted " + deleted + " entries in Message for org '" + orgId + ".");

    //All ChatFlags
    Chat chatDummy = new Chat();
    chatDummy.setId(1L);
    Chat chat = new Chat();
    chat.setOrgId(orgId);
    chat.setSelectListPattern(chatDummy);
    chat.setTableName("Chat");

    // Chats follow the same order: flags and members first, then the Chat rows of the org.
    ChatFlags chatFlags = new ChatFlags();
    chatFlags.addCondition("chatId", Types.VARCHAR , chat);
    DaoFactory.getDao(ChatFlagsDao.class).delete(chatFlags, connection);
    //All ChatMember
    ChatMember chatMember = new ChatMember();
    chatMember.addCondition("chatId", Types.VARCHAR , chat);
    chatMemberDao().delete(chatMember, connection);
    Chat orgChat = new Chat();
    orgChat.setOrgId(orgId);
    long deleted1 = chatDao().delete(orgChat, connection);
    Logger.debug("Deleted " + deleted1 + " entries in Chat for org '" + orgId + ".");
  }

  /**
   * Separate key classes keep ownership and membership entries apart for equal id pairs.
   */
  private static class OwnershipKey extends CacheKey<Long, Long> {
    public OwnershipKey(Long chatId, Long userId) {
      super(chatId, userId);
    }
  }

  private static class MembershipKey extends CacheKey<Long, Long> {
    public MembershipKey(Long chatId, Long userId) {
      super(chatId, userId);
    }
  }
}
