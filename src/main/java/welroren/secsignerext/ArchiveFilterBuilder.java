/*
 * Builds plain maps for an archive UI: lists of filter options from recent archived portfolios and
 * stored filters, the history steps and documents of one archived portfolio, and the archived
 * workflows that match query values. Each filter entry is a QueryOption turned into a map. User
 * ids of starters and revokers become SignerInfo objects through DAO lookups. A lookup that fails
 * is logged and the entry is dropped, so it does not fail the request. The public methods that
 * take a connection parameter use it for signer lookups, while document details use the injected
 * connection field.
 */
package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchFilter;
import welroren.archive.bo.ArchMetadata;
import welroren.archive.bo.ArchPortfolio;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;

/**
 * Provides archive filter options, archived portfolio details and archived workflow lists.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class ArchiveFilterBuilder
{
	/**
	 * Supplies the recent portfolios of an org, a single portfolio by id and the portfolios that
	 * match a parsed query.
	 */
	@Injected
	PortfolioArchiver archPortfolioService;
	
	/**
	 * Returns the stored filter values of an org for one filter type. These are read for both the
	 * participant and the file-name options.
	 */
	@Injected
	ArchFilterRepository archFilterService;
	
	/**
	 * Returns archive metadata grouped by portfolio id, fetched for many portfolios in one call.
	 */
	@Injected
	ArchMetadataRepository workflowQueryService;
	
	@Injected
	ArchDocumentRevoker archDocumentService;
	
	/**
	 * Supplies the grouped history steps of a workflow portfolio for the details view.
	 */
	@Injected
	PortfolioDataLoader portfolioStepService;
	
	/**
	 * Used by buildDocumentDetails to resolve revokers. getPortfolioFilters and
	 * getArchivedWorkflows take their own connection parameter, which shadows this field.
	 */
	@Injected
	Connection connection;
	
	/**
	 * The only states offered in the "Status" filter, listed in this order. Each is rendered with
	 * its state id as value and its translated title as label.
	 */
	private static final List<PortfolioState> filterStatuses = Arrays.asList(
			PortfolioState.PORTFOLIO_FINISHED,
			PortfolioState.TEMPORARILY_INVALIDATED,
			PortfolioState.PERMANENTLY_INVALIDATED);
	
	/**
	 * Returns option lists under "WorkflowStarter", "Participant", "Status", "Template" and
	 * "Filename". Status always has three entries and each other list has at most 10. Only failed
	 * filter lookups throw ServiceException; a signer that can't be resolved is skipped.
	 */
	public Map<String, Object> getPortfolioFilters(@NotNull final Long orgId, @NotNull final Locale locale, @NotNull final RequestContext requestContext, Connection connection) throws ServiceException
	{
		Objects.requireNonNull(orgId, "orgId must not be null");
		Objects.requireNonNull(locale, "locale must not be null");
		Objects.requireNonNull(requestContext, "secService must not be null");
		
		// A single fetch feeds both the template list and the starter list, so the order of this
		// list decides which names and starters are kept when there are more than 10.
		List<ArchPortfolio> recentPortfolios = archPortfolioService.listRecentPortfolios(orgId);
		
		OrgTheme orgTheme = new OrgTheme(orgId);
		
		// Names are trimmed before distinct, so " Invoice" and "Invoice" give one option. Blank
		// names are dropped before the limit, so up to 10 usable names survive. The template name
		// serves as both value and label.
		List<Map<String, String>> recentTemplates = recentPortfolios.stream()
			.map(ArchPortfolio::getTemplateName)
			.filter(Objects::nonNull)
			.map(String::trim)
			.filter(name -> !name.isEmpty())
			.distinct()
			.limit(10)
			.map(template -> new QueryOption(template, template))
			.map(QueryOption::toMap)
			.collect(Collectors.toList());
		
		// The stream is lazy, so signer lookups stop once 10 entries are collected. Unresolvable
		// starters are skipped without counting. Starters are deduplicated by user id, so one user
		// appears at most once.
		List<Map<String, String>> recentSigners = recentPortfolios.stream()
			.map(ArchPortfolio::getStarterUserId)
			.filter(Objects::nonNull)
			.distinct()
			.map(id -> resolveSigner(orgId, id, requestContext, connection))
			.filter(Optional::isPresent)
			.map(Optional::get)
			.filter(signer -> signer.getUserId() != null)
			.map(SignerInfo::toListItem)
			.map(QueryOption::toMap)
			.limit(10)
			.collect(Collectors.toList());
		
		List<ArchFilter> recentParticipantFilters;
		
		try
		{
			// The value of each participant filter is a JSON signer string, which is parsed below.
			recentParticipantFilters = archFilterService.findRecentByFilterType(orgId, ArchFilterType.SIGNER);
		}
		catch (SecSignException e)
		{
			// Wraps the checked SecSignException so callers only handle ServiceException.
			throw new ServiceException("Retrieving participants filter failed.", e);
		}
		
		// Entries whose JSON does not parse, or that have no user id, are dropped before the limit
		// of 10. No deduplication is done here, unlike for starters.
		List<Map<String, String>> recentParticipants = recentParticipantFilters.stream()
			.map(ArchFilter::getValue)
			.map(SignerDto::fromJson)
			.filter(Optional::isPresent)
			.map(Optional::get)
			.filter(signer -> signer.getUserId() != null)
			.map(SignerDto::toDisplayRecipient)
			.map(QueryOption::toMap)
			.limit(10L)
			.collect(Collectors.toList());
		
		List<ArchFilter> recentFileNameFilters;
		
		try
		{
			recentFileNameFilters = archFilterService.findRecentByFilterType(orgId, ArchFilterType.DOCUMENT_NAME);
		}
		catch (SecSignException e)
		{
			throw new ServiceException("Retrieving document name filters failed. ", e);
		}
		
		// Deduplicated by exact string, without trimming, then capped at 10. The value and label
		// are the stored text.
		List<Map<String, String>> recentFileNames = recentFileNameFilters.stream()
			.map(ArchFilter::getValue)
			.distinct()
			.limit(10)
			.map(file -> new QueryOption(file, file))
			.map(QueryOption::toMap).collect(Collectors.toList());
		
		List<? extends Map<String, String>> states = filterStatuses.stream()
			.map(state -> new QueryOption(state.getStateId() + "", orgTheme.translate(state.getTitleCode(), locale)))
			.map(QueryOption::toMap).collect(Collectors.toList());
		
		// A HashMap, so the order of keys in the result is not fixed.
		Map<String, Object> filters = new HashMap<>();
		
		filters.put("WorkflowStarter", recentSigners);
		filters.put("Participant", recentParticipants);
		filters.put("Status", states);
		filters.put("Template", recentTemplates);
		filters.put("Filename", recentFileNames);
		
		return filters;
	}
	
	/**
	 * Loads the archived portfolio and returns "steps", the rendered history groups, and
	 * "documents", one detail map per archived document.
	 */
	public Map<String, Object> getPortfolioDetails(@NotNull final Long archivePortfolioId, @NotNull final Long orgId, @NotNull final Locale locale, @NotNull final RequestContext requestContext) throws SQLException, ServiceException
	{
		Objects.requireNonNull(archivePortfolioId, "archPortfolioId must not be null");
		Objects.requireNonNull(orgId, "orgId must not be null");
		Objects.requireNonNull(locale, "locale must not be null");
		Objects.requireNonNull(requestContext, "secService must not be null");
		
		ArchPortfolio portfolio = archPortfolioService.getPortfolio(archivePortfolioId);
		
		// The stored state number is unboxed here, so a portfolio with a null state fails with an
		// exception.
		PortfolioState state = PortfolioState.fromStateId(portfolio.getState().intValue());
		
		// History is keyed by the workflow portfolio id that the archive entry references, not by
		// the archive id. Each group is rendered with a new OrgTheme.
		List<Map<String, Object>> history = portfolioStepService
				.getHistoryGroups(portfolio.getWorkflPortfolioId(), state)
				.stream()
				.map(group -> group.render(locale, new OrgTheme(orgId)))
				.collect(Collectors.toList());
		
		// Documents are found by the archive id, but the id passed to buildDocumentDetails is the
		// workflow portfolio id. That is the id placed in the revoke and undo-revoke URLs.
		List<Map<String, Object>> documents = archDocumentService.getDocumentsByPortfolio(archivePortfolioId)
			.stream()
			.map(doc -> buildDocumentDetails(doc, portfolio.getWorkflPortfolioId(), orgId, requestContext))
			.collect(Collectors.toList());
		
		Map<String, Object> details = new HashMap<>();
		
		details.put("steps", history);
		details.put("documents", documents);
		
		return details;
	}
	
	/**
	 * Reads the user record and the username, then picks a builder by user id type: the
	 * SecSignIdLookup type reads an IdProfile, and type 1 reads a Person. Any other type, a
	 * missing record or a SQL or service error gives an empty result.
	 */
	private Optional<SignerInfo> resolveSigner(@NotNull Long orgId, @NotNull Long userId, @NotNull RequestContext requestContext, Connection connection) {
		Objects.requireNonNull(orgId, "orgId must not be null");
		Objects.requireNonNull(userId, "userId must not be null");
		Objects.requireNonNull(requestContext, "secService must not be null");
		
		final UserId user;
		final String username;
		
		try
		{
			user = DaoFactory.getDao(UserIdDao.class).findById(userId, connection);
			username = DaoFactory.getDao(UserIdDao.class).getUserName(userId, connection);
		}
		catch (SQLException | ServiceException e)
		{
			// Lookup errors are logged and turned into an empty result, so one bad user does not
			// abort the whole list.
			Logger.error(e);
			return Optional.empty();
		}
		
		// A user with no type can't be mapped to either builder.
		if (user == null || user.getUserIdTypeId() == null)
			return Optional.empty();
		
		try
		{
			if (user.getUserIdTypeId() == SecSignIdLookup.USER_ID_TYPE)
				return buildSignerFromUser(userId, username, connection);
			else if (user.getUserIdTypeId() == 1L)
				return buildSignerFromPerson(user, username, connection);
		}
		catch (SQLException | ServiceException e)
		{
			Logger.error(e);
		}
		
		return Optional.empty();
	}
	
	/**
	 * The email and full name come from the profile stored for this user id.
	 */
	private Optional<SignerInfo> buildSignerFromUser(@NotNull final Long userId, @NotNull final String username, Connection connection) throws ServiceException, SQLException
	{
		Objects.requireNonNull(userId, "userId is null.");
		Objects.requireNonNull(username, "username is null.");
		
		IdProfile idProfile = DaoFactory.getDao(IdProfileUpdater.class).getProfile(userId, connection);
		
		return Optional.of(new SignerInfo(userId, username, idProfile.getEmailAddress(), idProfile.getFullName()));
	}
	
	/**
	 * Uses the id of the user record and its person id. The result is empty when no person row
	 * exists.
	 */
	private Optional<SignerInfo> buildSignerFromPerson(@NotNull final UserId user, @NotNull final String username, Connection connection) throws SQLException, ServiceException
	{
		Objects.requireNonNull(user, "user is null.");
		Objects.requireNonNull(username, "username is null.");
		
		Person person = DaoFactory.getDao(PersonDao.class).findById(user.getPersonId(), connection);
		
		if (person == null)
			return Optional.empty();
		
		return Optional.of(new SignerInfo(user.getId(), username, person.getEmail(), person.getFullName()));
	}
	
	
	/**
	 * Builds the map for one document. The revocation fields pass through as null for documents
	 * that are not revoked, and "revokedBy" holds only the revoker's email.
	 */
	private Map<String, Object> buildDocumentDetails(@NotNull ArchDocument doc, @NotNull Long archivePortfolioId, @NotNull Long orgId, @NotNull RequestContext requestContext)
	{
		Map<String, Object> detail = new HashMap<>();
		
		detail.put("workflowDocumentId", doc.getWorkflowDocumentId());
		
		detail.put("name", doc.getFileName());
		detail.put("revokedAt", doc.getRevokedAt());
		
		// With no revoker id, the lookup is never made. A revoker that can't be resolved also
		// yields a null email.
		Optional<SignerInfo> revokedBy =  Optional.ofNullable(doc.getRevokedBy())
				.flatMap(id -> resolveSigner(orgId, id, requestContext, connection));
				
		// The database id is mapped to a RevocationType and then rendered as its slug.
		Optional<RevocationType> revocationType = Optional.ofNullable(doc.getRevocationType()).map(RevocationType::fromDbId);
		
		detail.put("revokedBy", revokedBy.map(SignerInfo::getEmail).orElse(null));
		detail.put("revocationType", revocationType.map(RevocationType::getSlug).orElse(null));
		detail.put("revocationReason", doc.getRevocationReason());
		
		// The revoke and undo-revoke URLs depend only on the portfolio id, so every document of
		// one portfolio shares them. The download URL uses the document's own id.
		String revokeURL = String.format("/rest/signatureportal/v1/SPPortfolio/%s/Revoke", archivePortfolioId);
		detail.put("revokeUrl", revokeURL);
		
		// The download link uses doc.getId(), while "workflowDocumentId" holds
		// doc.getWorkflowDocumentId().
		String downloadURL = String.format("/rest/signatureportal/v1/SPArchiveDocument/Download/Document/%s?updateFetchCount=false&alwaysAllowDownload=true", doc.getId());
		detail.put("downloadUrl", downloadURL);
		
		String undoRevokeURL = String.format("/rest/signatureportal/v1/SPPortfolio/%s/UndoRevoke", archivePortfolioId);
		detail.put("undoRevokeUrl", undoRevokeURL);
		
		return detail;
	}
	
	/**
	 * Parses the query values, loads the matching portfolios, fetches their metadata in one batch,
	 * then renders each portfolio in list order under "workflows". Parse, validation, encoding and
	 * lookup failures are wrapped in ServiceException.
	 */
	public Map<String, Object> getArchivedWorkflows(@NotNull Map<String, Object> queryValues, @NotNull Long orgId, @NotNull Locale locale, @NotNull RequestContext requestContext, Connection connection) throws ServiceException
	{
		Objects.requireNonNull(queryValues, "queryParams must not be null");
		Objects.requireNonNull(orgId, "orgId must not be null");
		Objects.requireNonNull(locale, "locale must not be null");
		Objects.requireNonNull(requestContext, "secService must not be null");
		
		try
		{
			PortfolioQuery searchPredicates = SearchCriteriaParser.parse(queryValues);
			List<ArchPortfolio> portfolios = archPortfolioService.findPortfoliosByQuery(orgId, searchPredicates);
			// A set, so duplicate portfolio ids collapse before the batch lookup.
			Set<Long> portfolioIds = portfolios.stream().map(Entity::getId).collect(Collectors.toSet());
			
			Map<Long, List<ArchMetadata>> metaData = workflowQueryService.findGroupedByPortfolioIds(orgId, portfolioIds);
			
			List<Map<String, Object>> renderedWorkflows = portfolios.stream()
				.map(portfolio -> ArchivePortfolioDownloadInfoFactory.buildDownloadInfo(portfolio, Optional.ofNullable(metaData.get(portfolio.getId()))
					.orElse(Collections.emptyList()), new OrgTheme(orgId), locale))
				.map(TransferObject::toMap)
				.collect(Collectors.toList());
			
			Map<String, Object> workflowResponse = new HashMap<>();
			workflowResponse.put("workflows", renderedWorkflows);
			
			return workflowResponse;
		}
		catch (ValidationException | UnsupportedEncodingException | ParseException | SecSignException e)
		{
			throw new ServiceException("Archived workflows could not be retrieved.", e);
		}
	}
}
