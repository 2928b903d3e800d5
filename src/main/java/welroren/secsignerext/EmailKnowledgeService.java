/*
 * Turns archived mails into thread-level knowledge with an LLM, and searches archived mails for a
 * user. analyzeStoredMails loads an org's not-yet-analyzed mails and runs up to 50 of them through
 * generateKnowledgeObject. That method gathers related mails by message id, in-reply-to and
 * references, reuses a thread one of them already has or creates one, and sends the body plus that
 * thread's earlier analysis JSON to the org's first LLM provider. It then stores the returned
 * analysis, events, topics and new keywords on the thread. queryArchivedMails returns matching
 * mails the user either sent or received.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ai.bo.LlmProvider;
import welroren.secpki.bo.ArchMailKeyword;
import welroren.secpki.bo.ArchMailRecip;
import welroren.secpki.bo.ArchMailRef;
import welroren.secpki.bo.ArchMailThread;
import welroren.secpki.bo.ArchivedMail;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class EmailKnowledgeService {

	@Injected
	private LlmProviderService			llmProviderService;
	@Injected
	private LlmService					llmClient;
	@Injected
	private MailParser					mailContentService;

	@Injected
	private ArchivedMailRepository		archivedMailService;
	@Injected
	private ArchMailThrEventRepository	threadEventService;
	@Injected
	private ArchMailRefRepository		mailRefService;
	@Injected
	private ArchMailTopicRepository		threadTopicService;
	@Injected
	private ArchMailKeywordRepository	threadKeywordService;
	@Injected
	private ArchMailThreadRepository	threadService;

	/**
	 * Passed as the first LlmRequest argument and as the second argument to generateChat; the
	 * provider actually picked comes from the org's provider list in invokeLlm.
	 */
	private static final Long			defaultProviderId	= 1L;

	/**
	 * Analyzes up to 50 stored emails without thread for the given organization.
	 *
	 * @param orgId            organization id for processing
	 * @throws ServiceException if the archived mails to analyze cannot be loaded
	 */
	public void analyzeStoredMails(@NotNull Long orgId) throws ServiceException {
		Objects.requireNonNull(orgId, "EmailKnowledgeService.analyzeStoredMails: orgId must not be null");

		Logger.info("EmailKnowledgeService: Analyzing stored emails for orgId " + orgId);

		final List<ArchivedMail> notAnalyzedMails;
		try {
			// A failure while loading the list aborts the whole run, unlike per-mail failures
			// below, which are only logged.
			notAnalyzedMails =  archivedMailService.findNotAnalyzed(orgId);
		} catch (SecSignException ssx) {
			throw new ServiceException("Error while trying to find archived mails to analyze", ssx);
		}

		Logger.info("EmailKnowledgeService: Found " + notAnalyzedMails.size()
				+ " archived mails without thread for orgId " + orgId
				+ ", processing up to " + 50L + " mails");

		// At most 50 of the loaded mails are handled per call, one after another. A
		// ServiceException from one mail is logged and the next mail still runs; unchecked
		// exceptions are not caught here and end the loop.
		notAnalyzedMails
				.stream()
				.limit(50L)
				.forEach(mail ->
				{
					try {
						Logger.info("EmailKnowledgeService: Generating knowledge object for ArchivedMail " + mail.getId());
						generateKnowledgeObject(orgId, mail);
						Logger.info("EmailKnowledgeService: Finished knowledge object generation for ArchivedMail " + mail.getId());
					} catch (ServiceException e) {
						Logger.error("EmailKnowledgeService: Error while trying to generate knowledge object for ArchivedMail " + mail.getId(), e);
					}
				});
	}

	/**
	 * Runs one mail through the whole pipeline, and the steps depend on each other. The related
	 * mail ids feed the thread search, and the thread id found selects the prior analysis sent to
	 * the LLM. The thread must be assigned before persisting, because persistKnowledgeObject
	 * writes every row under the thread id that assignThreadToArchivedMail sets on archivedMail.
	 */
	private final void generateKnowledgeObject(@NotNull Long orgId, @NotNull ArchivedMail archivedMail) throws ServiceException {
		Objects.requireNonNull(orgId, "EmailKnowledgeService.generateKnowledgeObject: orgId must not be null");
		Objects.requireNonNull(archivedMail, "EmailKnowledgeService.generateKnowledgeObject: archivedMail must not be null");
		Logger.info("EmailKnowledgeService: Starting knowledge object generation for ArchivedMail " + archivedMail.getId()
				+ " in orgId " + orgId + " with subject " + archivedMail.getSubject());

		final ParsedMail parsedMail         = mailContentService.parseMail(archivedMail.getMail());
		final byte[]           plainTextBody    = parsedMail.getBody();
		// A mail without a plain-text body cannot be analysed; the exception makes
		// analyzeStoredMails log and skip it before any LLM call or database write.
		if (plainTextBody == null) {
			throw new ServiceException("Could not generate knowledge object for ArchivedMail " + archivedMail.getId()
					+ " Subject: " + archivedMail.getSubject() + ". Plaintext body must not be null");
		}

		Logger.info("EmailKnowledgeService: Parsed plaintext body for ArchivedMail " + archivedMail.getId() + " with " + plainTextBody.length + " bytes");

		// Get existing analysis, if present
		final Set<Long>		allRelatedIds		= collectRelatedThreadMailIds(orgId, archivedMail);
		// Takes the first related mail in this org that already has a thread. allRelatedIds is a
		// HashSet, so if related mails sit in different threads, its iteration order decides which
		// thread is used.
		final Long			existingThreadId	= findExistingThreadId(orgId, allRelatedIds);
		// This is null whenever no thread was found, so a first analysis sends the plain body
		// only.
		final String		existingAnalysisJson= loadExistingAnalysisJson(orgId, existingThreadId);

		Logger.info("EmailKnowledgeService: ArchivedMail " + archivedMail.getId() + " has " + allRelatedIds.size()
				+ " related mails and existingThreadId=" + existingThreadId);
		if (!allRelatedIds.isEmpty()) {
			Logger.debug("EmailKnowledgeService: Related ArchivedMail ids for " + archivedMail.getId() + ": " + allRelatedIds);
		}
		Logger.info("EmailKnowledgeService: Existing analysis JSON for ArchivedMail " + archivedMail.getId()
				+ (existingAnalysisJson == null ? " was not found" : " has " + existingAnalysisJson.length() + " characters"));

		// Call LLM
		final LlmRequest request = new LlmRequest(
				defaultProviderId,
				new PromptBuilder().toString(),
				buildUserPrompt(new String(plainTextBody, StandardCharsets.UTF_8), existingAnalysisJson),
				0.1);
		Logger.info("EmailKnowledgeService: Built LLM prompt for ArchivedMail " + archivedMail.getId());

		// invokeLlm uses the org's first configured provider. extractJson takes the JSON object
		// from the reply, and fillFromMap copies it into an AnalysisResponse whose events,
		// keywords and topics may each be null, as the counts logged below allow.
		final LlmInvocation		response		= invokeLlm(orgId, request);
		final JsonObject		resultJson		= llmClient.extractJson(response);

		Logger.info("EmailKnowledgeService: Received and parsed LLM response for ArchivedMail " + archivedMail.getId());

		final AnalysisResponse	analysisResponse= TransferObject.fillFromMap(resultJson.toMap(), new AnalysisResponse());

		Logger.info("EmailKnowledgeService: Converted LLM response for ArchivedMail " + archivedMail.getId()
				+ " with events=" + (analysisResponse.getEvents() != null ? analysisResponse.getEvents().size() : 0)
				+ ", keywords=" + (analysisResponse.getKeywords() != null ? analysisResponse.getKeywords().size() : 0)
				+ ", topics=" + (analysisResponse.getTopics() != null && analysisResponse.getTopics().getTopicList() != null ? analysisResponse.getTopics().getTopicList().size() : 0));

		// Must run before persistKnowledgeObject, because it sets archMailThreadId on archivedMail
		// and every write there reads that value. When no existing thread was found, a new one is
		// created here.
		assignThreadToArchivedMail(archivedMail, allRelatedIds, existingThreadId);

		persistKnowledgeObject(analysisResponse, archivedMail);

		Logger.info("EmailKnowledgeService: Finished knowledge object generation for ArchivedMail " + archivedMail.getId()
				+ " in thread " + archivedMail.getArchMailThreadId());
	}

	/**
	 * Returns the thread's stored analysis as a String. It returns null in three cases: threadId
	 * is null, no thread exists for it, or the thread has no analysis JSON. A lookup error becomes
	 * a ServiceException.
	 */
	@Nullable
	private final String loadExistingAnalysisJson(@NotNull Long	orgId, @Nullable Long threadId) throws ServiceException {
		Objects.requireNonNull(orgId, "EmailKnowledgeService.findExistingThreadKnowledgeObject: orgId must not be null");
		if (threadId == null) {
			Logger.info("EmailKnowledgeService: No existing threadId available, skipping lookup of existing analysis JSON");
			return null;
		}

		try {
			final ArchMailThread existingThread = threadService.getById(threadId);
			if (existingThread == null) {
				Logger.info("EmailKnowledgeService: No ArchMailThread found for threadId " + threadId);
				return null;
			}
			if (existingThread.getAnalysisJson() == null) {
				Logger.info("EmailKnowledgeService: No analysis JSON stored for threadId " + threadId);
				return null;
			}
			final String analysisJson = new String(existingThread.getAnalysisJson());
			Logger.info("EmailKnowledgeService: Loaded existing analysis JSON for threadId " + threadId
					+ " with " + analysisJson.length() + " characters");
			return analysisJson;
		} catch (SecSignException e) {
			throw new ServiceException("Error while trying to find ArchMailThread for id " + threadId, e);
		}
	}

	/**
	 * Writes the analysis in a fixed order: fill missing event dates, store topics and the full
	 * response JSON on the thread, then insert events, topics and new keywords. Each step throws
	 * on its own failure, so later steps do not run, while earlier writes have already been
	 * issued.
	 */
	private final void persistKnowledgeObject(@NotNull AnalysisResponse analysisResponse, @NotNull ArchivedMail archivedMail) throws ServiceException {
		Objects.requireNonNull(analysisResponse,
				"EmailKnowledgeService.createKnowledgeObject: analysisResponse must not be null");
		Objects.requireNonNull(archivedMail,
				"EmailKnowledgeService.createKnowledgeObject: archivedMail must not be null");
		Objects.requireNonNull(archivedMail.getRecordId(),
				"EmailKnowledgeService.createKnowledgeObject: archivedMail.getArchivedMailId() must not be null");
		Logger.info("EmailKnowledgeService: Persisting knowledge object data for ArchivedMail " + archivedMail.getRecordId()
				+ " in thread " + archivedMail.getArchMailThreadId());

		// Only assign date from mail to event if it was not set explicitly
		if (analysisResponse.getEvents() != null) {
			// Events without a date take the mail's date. For example, with three events of which
			// one has a date, two are filled and the count logged is 2.
			int filledTimestamps = 0;
			for (AnalysisEvent event : analysisResponse.getEvents()) {
				if (event.getDate() == null) {
					event.setDate(archivedMail.getMailDate());
					filledTimestamps++;
				}
			}
			if (filledTimestamps > 0) {
				Logger.info("EmailKnowledgeService: Filled missing timestamps for " + filledTimestamps
						+ " events of ArchivedMail " + archivedMail.getRecordId());
			}
		}

		// Persist JSON analysis into thread
		final AnalysisTopics topics = analysisResponse.getTopics() == null
				? new AnalysisTopics() : analysisResponse.getTopics();

		// The JSON is serialized after the date filling above, so the filled dates are part of the
		// stored analysis. A null topics value is stored as an empty AnalysisTopics.
		try {
			threadService.setAnalysisResults(
					archivedMail.getArchMailThreadId(),
					topics,
					JsonUtil.toJson(TransferObject.toMap(analysisResponse), false));
			Logger.info("EmailKnowledgeService: Updated analysis JSON for thread " + archivedMail.getArchMailThreadId());
		} catch (SecSignException ssx) {
			throw new ServiceException("Error while trying to update thread analysis for thread " + archivedMail.getRecordId(), ssx);
		}

		// Create thread events
		try {
			// A null event list is replaced by an empty one, so insertEvents and the count in the
			// log always get a list.
			final List<AnalysisEvent> events =
					analysisResponse.getEvents() == null ? Collections.emptyList() : analysisResponse.getEvents();
			threadEventService.insertEvents(events, archivedMail.getArchMailThreadId());
			Logger.info("EmailKnowledgeService: Created " + events.size()
					+ " thread events for thread " + archivedMail.getArchMailThreadId());
		} catch (SecSignException e) {
			throw new ServiceException("Error while trying to create ArchMailThrEvent objects for thread " + archivedMail.getArchMailThreadId(), e);
		}

		// Create topics
		try {
			// Topics come from the same AnalysisTopics that was stored on the thread above, with a
			// null topic list treated as empty.
			final List newTopics =
					topics.getTopicList() == null ? Collections.emptyList() : topics.getTopicList();
			threadTopicService.createTopics(newTopics, archivedMail.getArchMailThreadId());
			Logger.info("EmailKnowledgeService: Created " + newTopics.size()
					+ " topics for thread " + archivedMail.getArchMailThreadId());
		} catch (SecSignException e) {
			throw new ServiceException("Error while trying to create ArchMailTopic objects for thread " + archivedMail.getRecordId(), e);
		}

		// Create keywords
		try {
			// Only keywords not yet stored for the thread are created. The thread's stored
			// keywords are loaded first and passed to CollectionUtil.difference together with the
			// response keywords. Those response keywords go into a HashSet first, so a reply that
			// lists payment twice yields one entry.
			final Set<String> existingKeywords = threadKeywordService
					.findByThreadId(archivedMail.getArchMailThreadId())
					.stream()
					.map(ArchMailKeyword::getKeyword)
					.collect(Collectors.toSet());

			final Set<String> newKeywords = CollectionUtil.difference(
					analysisResponse.getKeywords() == null ? Collections.emptySet() : new HashSet<>(analysisResponse.getKeywords()),
					existingKeywords
				);

			threadKeywordService.createKeywords(archivedMail.getArchMailThreadId(), newKeywords);
			Logger.info("EmailKnowledgeService: Created " + newKeywords.size()
					+ " new keywords for thread " + archivedMail.getArchMailThreadId());
		} catch (SecSignException e) {
			throw new ServiceException("Error while trying to create ArchMailKeyword objects for thread " + archivedMail.getArchMailThreadId(), e);
		}
	}

	/**
	 * Executes a multi-step search in archived mails and returns the final list.
	 *
	 * @param orgId          organization scope for all search steps
	 * @param userIdId          user filter for matching queries
	 * @param criteria search request
	 * @return completed list of the matching archived mails across the searches
	 */
	@NotNull
	public List<ArchivedMail> queryArchivedMails(@NotNull Long orgId, @NotNull Long userIdId, @NotNull SearchCriteria criteria) throws ServiceException {
		Objects.requireNonNull(orgId, "EmailKnowledgeService.query: orgId must not be null");
		Objects.requireNonNull(userIdId, "EmailKnowledgeService.query: userIdId must not be null");
		Objects.requireNonNull(criteria, "EmailKnowledgeService.query: query must not be null");
		Logger.info("EmailKnowledgeService: Querying archived mails for orgId " + orgId + " and userIdId " + userIdId);

		try {
			// Two patterns are built from the same criteria. This one requires the user as sender;
			// the next one joins recipient rows and requires the user as recipient.
			final ArchivedMail archivedMailQueryPattern = archivedMailService.createQueryPattern(orgId, criteria);
			archivedMailQueryPattern.setMailFromUserIdId(userIdId);
			archivedMailQueryPattern.setSelectListPattern(archivedMailService.createExampleMail());

			final ArchivedMail mailRecipientQueryPattern = archivedMailService.createQueryPattern(orgId, criteria);
			final ArchMailRecip mailRecipientExample = new ArchMailRecip();
			mailRecipientExample.setUserIdId(userIdId);
			mailRecipientExample.setSelectListPattern(new ArchMailRecip());
			// The join links recipient rows to the mail by archivedMailId on both sides, so a mail
			// matches when any of its recipient rows has this userIdId.
			mailRecipientQueryPattern.addJoin(mailRecipientExample, new String[] {"archivedMailId"}, new String[] {"archivedMailId"} );
			mailRecipientQueryPattern.setSelectListPattern(archivedMailService.createExampleMail());

			// An empty pattern holds both branches as OR conditions, so a mail matches if the user
			// sent it or received it.
			final ArchivedMail	matchingEx	= new ArchivedMail();
			matchingEx.setSelectListPattern(archivedMailService.createExampleMail());
			matchingEx.addOrCondition(archivedMailQueryPattern);
			matchingEx.addOrCondition(mailRecipientQueryPattern);

			final List<ArchivedMail> matches = archivedMailService.findMatching(matchingEx);
			Logger.info("EmailKnowledgeService: Archived mail query for userIdId " + userIdId
					+ " returned " + matches.size() + " results");
			return matches;
		} catch (SecSignException | ValidationException e) {
			throw new ServiceException("Error while trying to query ArchivedMails", e);
		}
	}

	/**
	 * Without prior analysis the prompt is the bare body; otherwise labelled sections come first.
	 * For example, JSON X and body Y give these lines: existingAnalysisJson:, X, an empty line,
	 * email:, Y.
	 */
	@NotNull
	private static String buildUserPrompt(@NotNull String		plainTextBody,
										  @Nullable String		existingAnalysisJson) {
		Objects.requireNonNull(plainTextBody, "EmailKnowledgeService.buildUserPrompt: plaintextBody must not be null");

		if (StringUtils.isEmpty(existingAnalysisJson)) {
			return plainTextBody;
		}

		return "existingAnalysisJson:\n" + existingAnalysisJson + "\n\nemail:\n" + plainTextBody;
	}

	/**
	 * When a thread already exists, only the current mail is updated, and the related mails keep
	 * whatever thread they have.
	 */
	private final void assignThreadToArchivedMail(@NotNull ArchivedMail 	currentMail,
												  @NotNull Set<Long>		relatedArchivedMailIds,
												  @Nullable Long			existingThreadId) throws ServiceException {
		Objects.requireNonNull(currentMail,
				"EmailKnowledgeService.assignThreadToArchivedMail: currentMail must not be null");
		Objects.requireNonNull(relatedArchivedMailIds,
				"EmailKnowledgeService.assignThreadToArchivedMail: relatedArchivedMailIds must not be null");
		Logger.info("EmailKnowledgeService: Assigning thread to ArchivedMail " + currentMail.getId()
				+ " with relatedMailCount=" + relatedArchivedMailIds.size()
				+ " and existingThreadId=" + existingThreadId);

		try {
			// No related mail had a thread, so a new thread is created in the mail's org. It is
			// given to all related mails here, and to the current mail below.
			if (existingThreadId == null) {
				// Create a new thread and assign it to the current and related archived mails.
				existingThreadId = threadService.createThreadForOrg(currentMail.getOrgId()).getId();
				Logger.info("EmailKnowledgeService: Created new thread " + existingThreadId + " for ArchivedMail " + currentMail.getId());
				archivedMailService.setThreadIds(relatedArchivedMailIds, existingThreadId);
				if (!relatedArchivedMailIds.isEmpty()) {
					Logger.info("EmailKnowledgeService: Assigned thread " + existingThreadId
							+ " to " + relatedArchivedMailIds.size() + " related archived mails");
				}
			}

			// The thread id is set on the object as well as in storage, because
			// persistKnowledgeObject reads it from this instance.
			currentMail.setArchMailThreadId(existingThreadId);

			// Set thread id to the current mail
			archivedMailService.setThreadId(currentMail.getId(), existingThreadId);
			Logger.info("EmailKnowledgeService: Assigned thread " + existingThreadId + " to ArchivedMail " + currentMail.getId());
		}
		catch (SecSignException ssx) {
			throw new ServiceException("Error while trying to assign thread " + existingThreadId, ssx);
		}
	}

	@NotNull
	private final Set<Long> collectRelatedThreadMailIds(@NotNull Long orgId, @NotNull ArchivedMail currentMail) throws ServiceException {
		Objects.requireNonNull(orgId, "EmailKnowledgeService.collectRelatedThreadMailIds: orgId must not be null");
		Objects.requireNonNull(currentMail, "EmailKnowledgeService.collectRelatedThreadMailIds: currentMail must not be null");
		Logger.info("EmailKnowledgeService: Collecting related thread mails for ArchivedMail " + currentMail.getId());

		final Set<Long> relatedIds		= new HashSet<>();

		final String	currentMessageId= currentMail.getMessageId();
		final String	inReplyToId		= currentMail.getInreplyto();

		try {
			// Thread using inreplyto
			if (StringUtils.isNotEmpty(inReplyToId)) {
				archivedMailService.findByMessageId(orgId, inReplyToId).forEach(mail ->
						relatedIds.add(mail.getId())
				);
				archivedMailService.findByReferenceMessageId(orgId, inReplyToId).forEach(mail ->
						relatedIds.add(mail.getId())
				);
			}
			// Thread using messageId to search for inreplyto
			if (StringUtils.isNotEmpty(currentMessageId)) {
				archivedMailService.findByInReplyTo(orgId, currentMessageId).forEach(mail ->
						relatedIds.add(mail.getId())
				);
				archivedMailService.findByReferenceMessageId(orgId, currentMessageId).forEach(mail ->
						relatedIds.add(mail.getId())
				);
			}
			// Thread using references table
			for (ArchMailRef mailRef : mailRefService.findByArchivedMailId(currentMail.getId())) {
				final String referencedMessageId = mailRef.getMessageId();
				if (StringUtils.isEmpty(referencedMessageId)) {
					continue;
				}
				archivedMailService.findByMessageId(orgId, referencedMessageId).forEach(mail ->
						relatedIds.add(mail.getId())
				);
				archivedMailService.findByReferenceMessageId(orgId, referencedMessageId).forEach(mail ->
						relatedIds.add(mail.getId())
				);
			}
		} catch (SecSignException se) {
			throw new ServiceException("Error while trying to collect ArchivedMails related to id " + currentMail.getId(), se);
		}

		// The result excludes currentMail's own id even if a lookup returned it. An empty set
		// makes findExistingThreadId return null, so a new thread is created with no related
		// mails.
		relatedIds.remove(currentMail.getId());
		Logger.info("EmailKnowledgeService: Collected " + relatedIds.size() + " related mails for ArchivedMail " + currentMail.getId());
		return relatedIds;
	}

	@Nullable
	private final Long findExistingThreadId(@NotNull Long orgId, @NotNull Iterable<Long> archivedMailIds) throws ServiceException {
		Objects.requireNonNull(orgId, "EmailKnowledgeService.findExistingThreadId: orgId must not be null");
		Objects.requireNonNull(archivedMailIds, "EmailKnowledgeService.findExistingThreadId: archivedMailIds must not be null");
		Logger.info("EmailKnowledgeService: Searching for existing threadId in related archived mails");

		for (final Long archivedMailId : archivedMailIds) {
			final ArchivedMail mail;
			try {
				mail = archivedMailService.getById(archivedMailId);
			} catch (SecSignException e) {
				throw new ServiceException("Error while trying to get ArchivedMail "+ archivedMailId, e);
			}
			if (mail != null
					&& mail.getOrgId().equals(orgId)
					&& mail.getArchMailThreadId() != null) {
				Logger.info("EmailKnowledgeService: Found existing threadId " + mail.getArchMailThreadId()
						+ " via ArchivedMail " + archivedMailId);
				return mail.getArchMailThreadId();
			}
		}
		Logger.info("EmailKnowledgeService: Found no existing threadId in related archived mails");
		return null;
	}

	/**
	 * Requires at least one LLM provider for the org and always uses the first in the returned
	 * order; the others appear only in the logged count. Having no provider raises a
	 * ServiceException, which skips the mail.
	 */
	private final LlmInvocation invokeLlm(Long orgId, LlmRequest request) throws ServiceException {
		final List<LlmProvider> providers = llmProviderService.findByOrgId(orgId);
		if (CollectionUtil.isEmpty(providers)) {
			throw new ServiceException("No llmProvider could be found for orgId: " + orgId);
		}

		final LlmProvider curProv = providers.get(0);
		Logger.info("EmailKnowledgeService: Invoking LLM provider " + curProv.getName() + " for orgId " + orgId
				+ " with " + providers.size() + " configured providers");

		return llmClient.generateChat(orgId, defaultProviderId, curProv.getId(), request, Collections.emptyList(), Collections.emptyList());
	}
}
