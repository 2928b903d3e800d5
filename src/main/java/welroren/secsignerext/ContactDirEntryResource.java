/*
 * Serves the REST resource for the entries of a contact directory: listing a directory's entries,
 * showing, creating, updating, copying and deleting single entries, and importing entries from an
 * uploaded CSV file. Each handler matches the request path against the regular expressions at the
 * top, calls services obtained from ServiceLocator, and leaves its result in responseData. render
 * reads that same responseData and turns it into HTML. For the list view, doGet stores flag keys
 * next to the per-contact maps, and these keys are removed before the entries are looped over. The
 * CSV import takes two calls: a first upload without a mapping parameter returns a proposed column
 * mapping, and a second upload with the mapping imports the rows while updating processedCount,
 * totalCount and progressMessage, and stops when canceled is set.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntReqStatusType;

public class ContactDirEntryResource extends LoginStepBase {

	/**
	 * $1 contactDirectoryId
	 */
	private final static Pattern contactDirectoryPattern = Pattern.compile("/rest/v1/ContactDirEntry/ContactDirectory/(\\d+)");

	/**
	 * $1 contactDirEntryId
	 */
	private final static Pattern contactDirEntryPattern = Pattern.compile("/rest/v1/ContactDirEntry/(\\d+)");

	/**
	 * matches() needs the whole string to fit, so only this exact path is accepted; a POST to it
	 * copies entries into another directory.
	 */
	private final static Pattern copyPattern = Pattern.compile("/rest/v1/ContactDirEntry/copy");

	/**
	 * Pattern.toString() gives the source regex, so this matches a path such as
	 * /rest/v1/ContactDirEntry/ContactDirectory/42/CSVImport. Because matching is on the whole
	 * path, such a path never also matches contactDirectoryPattern, which must end right after the
	 * digits.
	 */
	private final static Pattern csvImportPattern = Pattern.compile(contactDirectoryPattern + "/CSVImport");

	/**
	 * Section and token names used in the HTML patterns. The percent-wrapped strings are markers
	 * passed to StringUtils.removeSection and replaceTokens, and several of them also serve as
	 * keys in responseData.
	 */
	private static final String ISEXTERN = "isextern";
	private static final String MAIL_IS_SECSIGN_ID = "%mailissecsignid%";
	private static final String CREATEALLOWED = "%createallowed%";
	private static final String EDITALLOWED = "%editallowed%";
	private static final String ISUPDATE = "%isUpdate%";
	private static final String UPDATE_GROUP_CONTACTDIRENTRY = "%update-group-contactdirentry%";
	private static final String UPDATE_CONTACTDIRENTRY = "%update-contactdirentry%";
	private static final String ORGID = "%orgid%";
	private static final String CONTACTDIRECTORYID = "%contactdirectoryid%";
	private static final String CREATE_GROUP_CONTACTDIRENTRY = "%create-group-contactdirentry%";
	/**
	 * Bare key under which a data map carries the flag. VALID_IDENT is the template section that
	 * is removed when the flag is not set. ALLOWORGSHARE and ALLOW_ORG_SHARE pair up the same way.
	 */
	private static final String VALIDIDENT = "validident";
	private static final String VALID_IDENT = "%validident%";
	private static final String TYPE = "%type%";
	private static final String UPDATE_CONTACTDIRECTORY = "%update-contactdirectory%";
	private static final String ALLOWORGSHARE = "alloworgshare";
	private static final String ALLOW_ORG_SHARE = "%alloworgshare%";
	private static final String CONTACTREQUESTPLACEHOLDER = "%contactrequest-placeholder%";
	private static final String CONTACTREQUESTSEND = "%contactrequest-send%";
	private static final String ARIALABEL = "%aria-label%";

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES;
	}

	/**
	 * Fills responseData for one of two paths. For a directory path, the map holds one sub-map per
	 * contact, keyed by the contact's user id as text, plus the keys contactdirectory,
	 * ALLOWORGSHARE, CREATEALLOWED, EDITALLOWED and MAIL_IS_SECSIGN_ID. For an entry path, it is
	 * the entry's own map plus the MAIL_IS_SECSIGN_ID flag. Any other path leaves responseData as
	 * it was.
	 */
	@Override
	protected void doGet(RequestContext ctx, Connection connection) throws WorkflowException, SQLException, ServiceException {
		String path = getPath();
		if (contactDirectoryPattern.matcher(path).matches()) {
			Long contactDirectoryId = getLongParameter("ContactDirectory");
			if (contactDirectoryId == null) {
				throw new WorkflowException("Error while fetching contact directory entries, contact directory id was null");
			}
			// The directory is looked up for this org and user. A null result stops the request
			// before any entry is read.
			StateInfo contactDirectoryInfo = ServiceLocator.getInstance()
				.getContactDirectoryService()
				.getContactDirectoryForUser(contactDirectoryId, getOrgId(), getUserId().getId());
			if (contactDirectoryInfo == null) {
				throw new WorkflowException("Error while fetching contact directory entries, contact directory could not be found");
			}
			List<ContactResult> contacts = ServiceLocator.getInstance()
				.resolve(ContactDirectoryEntryService.class)
				.getEntriesOfDirectory(getOrgId(), getUserId().getId(), contactDirectoryId);
			Map<String, Object> responseMap = new HashMap<>();
			// Keys are user ids as strings, so when two contacts share a user id, the later one
			// replaces the earlier.
			for (ContactResult contact : contacts) {
				Map<String, Object> contactMap = TransferObject.toMap(contact);
				responseMap.put(String.valueOf(contact.getUserId()), contactMap);

			}
			// After this assignment the flags below sit in the same map as the contact entries,
			// which is why the render code strips them before it iterates.
			responseData = responseMap;
			responseData.put("contactdirectory", TransferObject.toMap(contactDirectoryInfo));
			// The org setting value is stored as returned; appendContactDirectoryDetails tests it
			// later with MapUtil.hasFlag.
			responseData.put(ALLOWORGSHARE,
				ServiceLocator.getInstance().getOrgSettingService().getSetting(getOrgId(), OrgSettingService.SettingKey.ALLOW_ORG_SHARE).getValue()
			);
			responseData.put(CREATEALLOWED, ServiceLocator.getInstance().getContactDirectoryShareService().isCreateAllowed(getOrgId(), getUserId().getId(), contactDirectoryId));
			responseData.put(EDITALLOWED, ServiceLocator.getInstance().getContactDirectoryShareService().isEditAllowed(getOrgId(), getUserId().getId(), contactDirectoryId));
			responseData.put(MAIL_IS_SECSIGN_ID, hasSingleEmailSignUpItem());
		}
		if (contactDirEntryPattern.matcher(path).matches()) {
			Long contactDirEntryId = getLongParameter("ContactDirEntry");
			if (contactDirEntryId == null) {
				throw new WorkflowException("Error while fetching contact directory entry details, contact directory entry id was null");
			}
			ContactResult contact = ServiceLocator.getInstance()
				.resolve(ContactDirectoryEntryService.class)
				.getContactDirEntry(getOrgId(), getUserId().getId(), contactDirEntryId);
			responseData = TransferObject.toMap(contact);
			responseData.put(MAIL_IS_SECSIGN_ID, hasSingleEmailSignUpItem());
		}
	}

	/**
	 * Takes the org's sign-up items whose getForUserName is TRUE and maps each one to whether its
	 * column is email. The result is true only when exactly one such item exists and it is the
	 * email column: [email] gives true, while [email, phone] or no item at all gives false.
	 */
	private boolean hasSingleEmailSignUpItem() throws WorkflowException, SQLException, ServiceException {
		List<Boolean> collect = ServiceLocator.getInstance()
			.getOrgService()
			.getOrg(getOrgId())
			.getSignUpItems()
			.stream()
			.filter(x -> x.getForUserName().equals(Boolean.TRUE))
			.map(x -> "email".equals((x.getColumnName())))
			.collect(Collectors.toList());
		return collect.size() == 1 && collect.get(0);
	}

	/**
	 * Without the mapping parameter, parses csv_file and returns the mapper's proposed header
	 * mapping, built from the field names, text keys and header aliases defined below. With the
	 * mapping parameter, imports every parsed row. Parse, I/O and SQL errors, and any
	 * WorkflowException from importEntries, are rethrown as a WorkflowException with status 400
	 * and a prefixed message, which replaces that exception's own status.
	 */
	@SuppressWarnings("unchecked")
	private void importUserFromCsvFile(@NotNull Long contactDirectoryId, String timestamp, RequestContext ctx, Connection connection) throws WorkflowException {
		Objects.requireNonNull(contactDirectoryId, "ContactDirEntry: Cannot importUserFromCSVFile: contactDirectoryId is null");
		HttpRequest3 request = getRequest();
		try {
			UploadedFile file = request.getUploadedFile("csv_file");
			CsvFile csvFile = CsvParser.parse(file.getContent());
			if (hasParameter("mapping")) {
				List<Map<String, String[]>> entriesToBeImported = csvFile.getRows();
				importEntries(contactDirectoryId, entriesToBeImported, ctx, connection);
			} else {
				CsvMapping csvMapping =
					new CsvMapping(getContactFieldNames(), getContactFieldTextKeys(), getImportHeaderMapping());
				responseData =
					ServiceLocator.getInstance().getCsvImportMapper().getMappingForCsvFile(getOrgId(), csvFile, csvMapping, timestamp);
			}
		} catch (WorkflowException | SQLException | ParseException | IOException ex) {
			String errorString = "Cannot parse posted CSV formatted data : " + ex.getMessage();
			throw new WorkflowException(errorString, 400, ex);
		}
	}

	/**
	 * Imports parsed rows in one of two modes chosen by skip-dataset. When it is false, every row
	 * is checked up front for valid email addresses (406) and for values of at most 255 characters
	 * (400), and any later failing row aborts the whole import with 400 on the caller's
	 * connection. When it is true, each row is committed on its own connection, and failures are
	 * rolled back, logged and reported instead.
	 */
	private void importEntries(@NotNull Long contactDirectoryId, @NotNull List<Map<String, String[]>> entriesToBeImported, RequestContext ctx,
							   Connection connection) throws WorkflowException, SQLException {
		Objects.requireNonNull(contactDirectoryId, "ContactDirEntry: Cannot importEntries: contactDirectoryId is null");
		Objects.requireNonNull(entriesToBeImported, "ContactDirEntry: Cannot importEntries: entriesToBeImported is null");
		// The column mapping chosen by the client arrives nested under the mapping parameter and
		// is applied to every row by populateBean.
		Map<String, Object> headerMapping =
			MapUtil.unwrap(getParameters(), new String[]{ "mapping" });

		boolean skipped = Boolean.parseBoolean(getParameter(new String[]{ "skip-dataset" }));
		// overwrite-dataset selects createAddressbookEntry for each row instead of
		// addEntryToAddressbook.
		boolean override = Boolean.parseBoolean(getParameter(new String[]{ "overwrite-dataset" }));
		Map<String, Map<String, String[]>> skippedRows = new HashMap<>();
		// The pre-check runs only in strict mode, so nothing is written if any row fails it; in
		// skip mode the email check runs per row inside the loop's try.
		for (Map<String, String[]> entryToBeImported : entriesToBeImported) {
			if (!skipped) {
				List<String> valuesAsList =
					entryToBeImported.values().stream().flatMap(Arrays::stream).collect(Collectors.toList());
				try {
					EmailAddressValidator.validate(valuesAsList);
				} catch (ValidationException e) {
					throw new WorkflowException(e.getMessage(), 406, e);
				}
				for (String[] values : entryToBeImported.values()) {
					for (String value : values) {
						// A value of 256 characters fails here, while one of exactly 255 passes;
						// null values are ignored.
						if (value != null && value.length() > 255) {
							skippedRows.put(value, entryToBeImported);
							throw new WorkflowException(
								"Cannot import because at least one value is longer than 255 characters for data: " + entryToBeImported,
								400);
						}
					}
				}
			}
		}

		// The progress fields are reset before the loop, so processedCount counts from 1 up to
		// totalCount as the rows are handled.
		processedCount = 0L;
		totalCount = entriesToBeImported.size();
		// In skip mode, rows are committed one by one on a freshly opened connection. Otherwise
		// every write uses the caller's connection and nothing is committed here.
		Connection copiedConnection = skipped ? ctx.openConnection() : connection;

		DependencyRegistry dependencyRegistry = null;
		// The new connection is registered as the request-scoped Connection dependency; the
		// finally block unregisters it and closes the connection.
		if (skipped) {
			dependencyRegistry = ServiceLocator.getInstance()
				.registerRequestScopedAll(DependencyRegistration.create(Connection.class, copiedConnection));
		}
		long importedEntries = 0;
		long skippedEntries = 0;
		try {
			for (Map<String, String[]> entryToBeImported : entriesToBeImported) {
				processedCount += 1L;
				progressMessage = "Importing entry " + describeEntry(entryToBeImported);

				// Cancellation is checked before each row, so rows already committed in skip mode
				// stay written, and the import ends with status 422.
				if (canceled) {
					if (skipped) {
						ctx.closeConnection(copiedConnection);
					}
					throw new WorkflowException("The import was canceled.",
						422);
				}

				try {
					List<String> valuesAsList =
						entryToBeImported.values().stream().flatMap(Arrays::stream).collect(Collectors.toList());
					EmailAddressValidator.validate(valuesAsList);
					ExternalSignerData currentSigner =
						ServiceLocator.getInstance().getCsvImportMapper()
							.populateBean(entryToBeImported, headerMapping, ExternalSignerData.class);
					// populateBean may return null; such a row writes nothing but is still counted
					// in importedEntries.
					if (currentSigner != null) {
						// A row that sets a userIdId is refused; in skip mode the catch below
						// counts it as a skipped row.
						if (currentSigner.getUserIdId() != null) {
							throw new WorkflowException("Passing a userIdId is not allowed", 400);
						}
						if (override) {
							ServiceLocator.getInstance().getContactDirectoryService()
								.createAddressbookEntry(getOrgId(), getUserId().getId(), contactDirectoryId, currentSigner);
						} else {
							ServiceLocator.getInstance().getContactDirectoryService()
								.addEntryToAddressbook(getOrgId(), getUserId().getId(), contactDirectoryId, currentSigner);
						}
					}
					importedEntries++;
					if (skipped) {
						ctx.commit(copiedConnection);
					}
				} catch (Exception ex) {
					// Failed rows are keyed by their describeEntry text, so two identical failing
					// rows share one key while skippedEntries counts both.
					skippedRows.put(describeEntry(entryToBeImported), entryToBeImported);
					skippedEntries++;
					if (skipped) {
						ctx.rollback(copiedConnection, ex);
						Logger.error(ex);
					} else {
						throw new WorkflowException("Cannot import: " + ex.getMessage(),
							400, ex);
					}
				}
			}
		} finally {
			if (skipped) {
				ctx.closeConnection(copiedConnection);
				if (dependencyRegistry != null) {
					ServiceLocator.getInstance().unregisterNested(dependencyRegistry);
				}
			}
		}
		// In strict mode this point is reached only when every row succeeded, so
		// numOfSkippedEntries is 0 and skippedEntries is empty.
		responseData.put("numOfImportedEntries", importedEntries);
		responseData.put("numOfSkippedEntries", skippedEntries);
		responseData.put("skippedEntries", skippedRows);
	}

	private static String describeEntry(Map<String, String[]> entryToBeImported) {
		return entryToBeImported.values().stream().map(Arrays::toString)
			.collect(Collectors.joining(", ", "[", "]"));
	}

	/**
	 * Dispatches on the path. An entry path updates that entry, the copy path copies entries into
	 * another directory, and the CSVImport path runs the import. Any other path creates a new
	 * entry in the directory given by the ContactDirectory parameter. Every branch except the CSV
	 * import first validates the email addresses in the parameters and answers 406 on failure.
	 */
	@Override
	protected void doPost(RequestContext ctx, Connection connection) throws
		SQLException, ServiceException, WorkflowException, AccessDeniedException {
		String path = getPath();
		Map<String, Object> params = getParameters();
		if (contactDirEntryPattern.matcher(path).matches()) {
			Long id = getLongParameter("ContactDirEntry");
			try {
				EmailAddressValidator.validate(params);
			} catch (ValidationException e) {
				throw new WorkflowException(e.getMessage(), 406, e);
			}
			ContactLink contactLink = TransferObject.fillFromMap(params, new ContactLink());
			contactLink.setMessage(getPhoneNumberFromMap(params));
			// Set after fillFromMap, so the id taken from the path replaces any contact id filled
			// in from the parameters.
			contactLink.setContactId(id);
			ServiceLocator.getInstance()
				.getContactDirectoryService()
				.updateContactDirEntry(contactLink, getOrgId(), getUserId().getId());
		} else if (copyPattern.matcher(path).matches()) {
			try {
				EmailAddressValidator.validate(params);
			} catch (ValidationException e) {
				throw new WorkflowException(e.getMessage(), 406, e);
			}
			Long desinationDirectoryId = MapUtil.getLong(params, "targetContactDirectoryId");
			// Each id is parsed with Long.valueOf, so a non-numeric id raises
			// NumberFormatException, not a WorkflowException.
			List<Long> ids = getListParameter("contactDirEntryIds").stream().map(Long::valueOf).collect(Collectors.toList());
			ServiceLocator.getInstance()
				.getContactDirectoryService()
				.copyEntries(getOrgId(), getUserId().getId(), ids, desinationDirectoryId);
		} else if (csvImportPattern.matcher(path).matches()) {
			importUserFromCsvFile(getLongParameter("ContactDirectory"), getLanguage(), ctx, connection);
		} else {
			Long contactDirectoryId = getLongParameter("ContactDirectory");
			try {
				EmailAddressValidator.validate(params);
			} catch (ValidationException e) {
				throw new WorkflowException(e.getMessage(), 406, e);
			}
			ExternalSignerData contactDirEntry = TransferObject.fillFromMap(params, new ExternalSignerData());
			// The mobile number stored is the one PhoneNumberParser returns for mobilephonenr, or
			// null when it returns none.
			contactDirEntry.setMobilePhoneNr(getPhoneNumberFromMap(params));
			// Creating an entry that names a userIdId is refused with 400, just as in the CSV
			// import.
			if (contactDirEntry.getUserIdId() != null) {
				throw new WorkflowException("Passing a userIdId is not allowed", 400);
			}
			ServiceLocator.getInstance().getContactDirectoryService().createAddressbookEntry(getOrgId(), getUserId().getId(), contactDirectoryId,
				contactDirEntry);
		}
	}

	/**
	 * Reads the mobilephonenr key through PhoneNumberParser. A NumberFormatException becomes a
	 * WorkflowException with status 400, and a null parse result yields null, which callers store
	 * as it is.
	 */
	@Nullable
	private String getPhoneNumberFromMap(@NotNull Map<String, Object> contactDirEntryMap) throws WorkflowException {
		Objects.requireNonNull(contactDirEntryMap, "ContactDirEntry.getPhoneNumberFromMap: contactDirEntryMap must not be null");
		PhoneNumber phoneNumber;
		try {
			phoneNumber = PhoneNumberParser.parse(contactDirEntryMap, Collections.singletonList("mobilephonenr"));
		} catch (NumberFormatException ex) {
			throw new WorkflowException("Invalid phone number given", 400, ex);
		}
		return phoneNumber == null ? null : phoneNumber.getNumber();
	}

	@Override
	protected void doDelete(RequestContext ctx, Connection connection) throws
		WorkflowException {
		// Only request type 3 is handled: the directory comes from the ContactDirectory parameter
		// and the entry ids from getIdsFromPath(2). Every other delete gets methodNotAllowed.
		if (getRequestType() == 3) {
			Long contactDirectoryId = getLongParameter("ContactDirectory");
			List<Long> contactDirEntryIds = getIdsFromPath(2);
			ServiceLocator.getInstance()
				.getContactDirectoryService()
				.deleteContactDirEntries(getOrgId(), getUserId().getId(), contactDirectoryId, contactDirEntryIds);
			return;
		}
		throw methodNotAllowed();
	}

	/**
	 * Uses the same path patterns as doGet to pick the view, and returns null for every other
	 * path, including the copy and CSV import paths.
	 */
	@Override
	public StringBuilder render() {
		String path = getPath();
		if (contactDirectoryPattern.matcher(path).matches()) {
			return buildEntryListHtml();
		}
		if (contactDirEntryPattern.matcher(path).matches()) {
			return buildDetailsHtml();
		}
		return null;
	}

	/**
	 * The share dialog is appended only when the current user's id equals the directory's parent
	 * state id; for anyone else, the update and share sections are removed. In both cases
	 * contactdirectory and ALLOWORGSHARE are then dropped from responseData, because
	 * buildEntryListHtml later renders the remaining keys as contacts and renderEntry casts each
	 * value to a map.
	 */
	@SuppressWarnings("unchecked")
	private void appendContactDirectoryDetails(StringBuilder html) {
		StateInfo contactDirectoryInfo = TransferObject.fillFromMap(
			(Map<String, Object>)responseData.get("contactdirectory"), new StateInfo());
		if (getUserId().getId().equals(contactDirectoryInfo.getParentStateId())) {
			html.append(loadPattern("pattern/pattern_contactdirectory_details_dialog_share.html"));
			Map<String, String> contactDirectoryParams = new HashMap<>();
			contactDirectoryParams.put("%contactdirectoryname%", contactDirectoryInfo.getStateName());
			// Token replacement works on the whole accumulated html, not only on the appended
			// dialog.
			StringUtils.replaceTokens(html, contactDirectoryParams);
			if (!MapUtil.hasFlag(responseData, ALLOWORGSHARE)) {
				StringUtils.removeSection(html, ALLOW_ORG_SHARE);
			}
		} else {
			StringUtils.removeSection(html, UPDATE_CONTACTDIRECTORY);
			StringUtils.removeSection(html, "%share-contactdirectory%");
		}

		responseData.remove(ALLOWORGSHARE);
		responseData.remove("contactdirectory");
	}

	/**
	 * Builds the list page in a fixed order: open the list view, append the dialogs and directory
	 * details, strip sections by flag, remove the flag keys, replace tokens, render one item per
	 * remaining key, then close the list. The sections must be stripped before the keys are
	 * removed, because the flags are read from responseData.
	 */
	@SuppressWarnings("unchecked")
	private StringBuilder buildEntryListHtml() {
		StringBuilder html = openListView("contactdirentry");
		StringBuilder itemTemplate = loadPattern("pattern/pattern_contactdirentry_listitem.html");

		html.append(loadPattern("pattern/pattern_contactdirentry_dialog_create_update.html"));
		html.append(loadPattern("pattern/pattern_contactdirectory_details_userimport.html"));
		html.append(loadPattern("pattern/pattern_contactdirentry_dialog_create_update_group.html"));

		appendContactDirectoryDetails(html);

		// Removing the group-update, update and group-create sections leaves the dialog in
		// single-entry create mode, which matches ISUPDATE false.
		StringUtils.removeSection(html, UPDATE_GROUP_CONTACTDIRENTRY);

		Map<String, String> createContactDirEntryParams = new HashMap<>();
		createContactDirEntryParams.put(ISUPDATE, String.valueOf(false));
		createContactDirEntryParams.put(ORGID, getOrgId().toString());
		// ContactDirectory is read back from the request parameters to fill the create dialog's
		// directory token.
		createContactDirEntryParams.put(CONTACTDIRECTORYID, getParameter("ContactDirectory"));
		StringUtils.removeSection(html, UPDATE_CONTACTDIRENTRY);
		StringUtils.removeSection(html, CREATE_GROUP_CONTACTDIRENTRY);

		if (!MapUtil.hasFlag(responseData, MAIL_IS_SECSIGN_ID)) {
			StringUtils.removeSection(html, MAIL_IS_SECSIGN_ID);
		}

		if (!MapUtil.hasFlag(responseData, CREATEALLOWED)) {
			StringUtils.removeSection(html, CREATEALLOWED);
		}

		if (!MapUtil.hasFlag(responseData, EDITALLOWED)) {
			StringUtils.removeSection(html, EDITALLOWED);
		}

		// These flags must be gone before the loop below, because renderEntry casts each remaining
		// value to a map and a flag value would fail that cast.
		responseData.remove(CREATEALLOWED);
		responseData.remove(EDITALLOWED);
		responseData.remove(MAIL_IS_SECSIGN_ID);
		buildTranslationMap(createContactDirEntryParams, responseData);
		StringUtils.replaceTokens(html, createContactDirEntryParams);

		// After the removals above, each remaining key is a contact's user id as text.
		for (String id : sortKeys(responseData, "id")) {
			html.append(renderEntry(id, itemTemplate));
		}

		StringUtils.removeSection(html, "%group-view%");
		html.append(loadPattern("pattern/pattern_listview_end.html"));

		return html;
	}

	/**
	 * Renders one contact from a fresh copy of itemTemplate, since removeSection and replaceTokens
	 * change the builder they are given. The entry map inside responseData gains an id key equal
	 * to its map key before the tokens are built from it.
	 */
	@SuppressWarnings("unchecked")
	private StringBuilder renderEntry(String id, StringBuilder itemTemplate) {
		Map<String, Object> entry = (Map<String, Object>)responseData.get(id);
		entry.put("id", id);
		Map<String, String> params = mergeInto(new HashMap<>(), entry, getTextGroup("50012260"));
		StringBuilder html = new StringBuilder(itemTemplate);
		putTypeLabels(getOrgId(), entry, params, getLocale());
		applyContactRequestButtons(getOrgId(), getUserId().getId(), getLocale(), entry, html, params);
		if (!MapUtil.hasFlag(entry, VALIDIDENT)) {
			StringUtils.removeSection(html, VALID_IDENT);
		}
		return StringUtils.replaceTokens(html, params);
	}

	/** The text of the message number in the request's language, under the placeholder "%<number>%". */
	private Map<String, String> getTextGroup(String messageId) {
		// For example, messageId 50012260 gives a single entry with key %50012260%. The map is
		// immutable, so callers copy it into their own map through mergeInto.
		return Collections.singletonMap("%" + messageId + "%", localize(messageId));
	}

	/** Puts the placeholders of the data (see {@link #buildTranslationMap}) and the texts into the target. */
	private Map<String, String> mergeInto(Map<String, String> target, Map<String, Object> data, Map<String, String> texts) {
		buildTranslationMap(target, data);
		// The texts are put last, so a text placeholder overrides a data token with the same key.
		target.putAll(texts);
		return target;
	}

	/**
	 * An entry counts as internal when its useridid value is non-null. That single test picks both
	 * the translated type label and the icon class, icon-user-internal or icon-user-external.
	 */
	static void putTypeLabels(Long orgId, Map<String, Object> entry, Map<String, String> params, Locale locale) {
		Object useridid = entry.getOrDefault("useridid", null);
		boolean internalUser = useridid != null;
		params.put(TYPE, LocalizerFactory.getTheme(orgId).translate(internalUser ? "96001017" : "96001018", locale));
		params.put("%type-icon%", internalUser ? "icon-user-internal" : "icon-user-external");
	}

	/**
	 * Chooses which contact-request section stays visible. External entries (no useridid) and the
	 * current user's own entry lose the send, accepted and pending sections and keep only the
	 * placeholder. Otherwise the status decides: no status keeps send, REQUESTED or RECEIVED keeps
	 * pending, and ACCEPTED keeps accepted, each with its own aria label. Any other status removes
	 * nothing and sets no label.
	 */
	static void applyContactRequestButtons(Long orgId, Long user, Locale locale, Map<String, Object> entry,
										   StringBuilder html, Map<String, String> params) {
		Object useridid = entry.getOrDefault("useridid", null);
		if (useridid == null) {
			StringUtils.removeSection(html, CONTACTREQUESTSEND);
			StringUtils.removeSection(html, "%contactrequest-accepted%");
			StringUtils.removeSection(html, "%contactrequest-pending%");
			return;
		}

		if (user.equals((Long)useridid)) {
			StringUtils.removeSection(html, CONTACTREQUESTSEND);
			StringUtils.removeSection(html, "%contactrequest-accepted%");
			StringUtils.removeSection(html, "%contactrequest-pending%");
			return;
		}

		Long contactrequeststatus = (Long)entry.getOrDefault("contactrequeststatus", null);
		OrgTheme orgTheme = LocalizerFactory.getTheme(orgId);
		if (contactrequeststatus == null) {
			StringUtils.removeSection(html, "%contactrequest-accepted%");
			StringUtils.removeSection(html, CONTACTREQUESTPLACEHOLDER);
			StringUtils.removeSection(html, "%contactrequest-pending%");
			params.put(ARIALABEL, orgTheme.translate("96001064", locale));
		} else if (CntReqStatusType.REQUESTED.equals(contactrequeststatus) || CntReqStatusType.RECEIVED.equals(contactrequeststatus)) {
			StringUtils.removeSection(html, "%contactrequest-accepted%");
			StringUtils.removeSection(html, CONTACTREQUESTPLACEHOLDER);
			StringUtils.removeSection(html, CONTACTREQUESTSEND);
			params.put(ARIALABEL, orgTheme.translate("96001065", locale));
		} else if (CntReqStatusType.ACCEPTED.equals(contactrequeststatus)) {
			StringUtils.removeSection(html, CONTACTREQUESTSEND);
			StringUtils.removeSection(html, CONTACTREQUESTPLACEHOLDER);
			StringUtils.removeSection(html, "%contactrequest-pending%");
			params.put(ARIALABEL, orgTheme.translate("96001063", locale));
		}

	}

	/**
	 * Renders one entry in update mode: the details pattern plus the create/update dialog, with
	 * tokens from responseData and the text group, and ISUPDATE set to true. When the checked key
	 * is missing or blank, the isextern section is removed and the first type label is used;
	 * otherwise isintern is removed and the other label is used.
	 */
	@SuppressWarnings("unchecked")
	final StringBuilder buildDetailsHtml() {
		StringBuilder html = loadPattern("pattern/pattern_contactdirentry_details.html");
		html.append(loadPattern("pattern/pattern_contactdirentry_dialog_create_update.html"));
		Map<String, String> createContactDirEntryParams = mergeInto(new HashMap<>(), responseData, getTextGroup("50012260"));

		// getOrDefault makes a missing key count the same as a blank value, so the cast never sees
		// null.
		if (StringUtils.isBlank((String)responseData.getOrDefault("secsignid", ""))) {
			StringUtils.removeSection(html, ISEXTERN);
			createContactDirEntryParams.put(TYPE, LocalizerFactory.getTheme(getOrgId()).translate("96001014", getLocale()));
		} else {
			StringUtils.removeSection(html, "isintern");
			createContactDirEntryParams.put(TYPE, LocalizerFactory.getTheme(getOrgId()).translate("96001015", getLocale()));
		}

		if (!MapUtil.hasFlag(responseData, MAIL_IS_SECSIGN_ID)) {
			StringUtils.removeSection(html, MAIL_IS_SECSIGN_ID);
		}

		if (!MapUtil.hasFlag(responseData, VALIDIDENT)) {
			StringUtils.removeSection(html, VALID_IDENT);
		}
		createContactDirEntryParams.put(ISUPDATE, String.valueOf(true));
		StringUtils.replaceTokens(html, createContactDirEntryParams);

		// Removed after token replacement, which leaves only the update parts of the dialog.
		StringUtils.removeSection(html, "%create-contactdirentry%");
		return html;
	}

	/**
	 * For a directory path, returns the directory list URL. For an entry path, returns the group's
	 * entry list when contactDirGroupId is given, otherwise the entry list of the directory named
	 * by contactdirectoryid in responseData. In every other case, returns the base class's URL.
	 */
	@Override
	public String getResourceUrl(RequestContext ctx, Connection connection) {
		String path = getPath();
		if (contactDirectoryPattern.matcher(path).matches()) {
			return "/rest/v1/ContactDirectory";
		}
		if (contactDirEntryPattern.matcher(path).matches()) {
			Optional<String> contactDirGroupId = Optional.ofNullable(getParameter("contactDirGroupId"));
			if (contactDirGroupId.isPresent()) {
				return "/rest/v1/ContactDirGrpEnt/ContactDirGroup/" + contactDirGroupId.get();
			}
			Object contactDirId = responseData.getOrDefault("contactdirectoryid", null);
			if (contactDirId != null) {
				return "/rest/v1/ContactDirEntry/ContactDirectory/" + contactDirId;
			}
		}
		return super.getResourceUrl(ctx, connection);
	}

	/**
	 * The twelve target fields of the CSV import, in the order listed here; CsvMapping receives
	 * them together with the text keys and header aliases below.
	 */
	private static List<String> getContactFieldNames() {
		List<String> contactFieldNames = new ArrayList<>();
		Collections.addAll(contactFieldNames, "ContactTO.emailAddress", "ContactTO.firstName", "ContactTO.lastName",
			"ContactTO.title", "ContactTO.department", "ContactTO.companyName", "ContactTO.position",
			"ContactTO.mobilePhoneNr", "ContactTO.birthdate", "ContactTO.city", "ContactTO.extMerchant",
			"ContactTO.extContact");
		return contactFieldNames;
	}

	/**
	 * Pairs each of the twelve target fields with a text key; the map is passed to CsvMapping
	 * alongside the field names.
	 */
	private static Map<String, String> getContactFieldTextKeys() {
		Map<String, String> contactFieldTextKeys = new HashMap<>();
		contactFieldTextKeys.put("ContactTO.emailAddress", "69001324");
		contactFieldTextKeys.put("ContactTO.firstName", "69001327");
		contactFieldTextKeys.put("ContactTO.lastName", "69001328");
		contactFieldTextKeys.put("ContactTO.title", "69001326");
		contactFieldTextKeys.put("ContactTO.department", "69001329");
		contactFieldTextKeys.put("ContactTO.mobilePhoneNr", "96001000");
		contactFieldTextKeys.put("ContactTO.companyName", "69001330");
		contactFieldTextKeys.put("ContactTO.position", "69001341");
		contactFieldTextKeys.put("ContactTO.birthdate", "69001342");
		contactFieldTextKeys.put("ContactTO.city", "96000999");
		contactFieldTextKeys.put("ContactTO.extMerchant", "96000217");
		contactFieldTextKeys.put("ContactTO.extContact", "96000216");
		return contactFieldTextKeys;
	}

	/**
	 * Maps lower-case CSV header spellings, English and German, to a target field. For example,
	 * e-mail and mail both go to ContactTO.emailAddress, and name goes to ContactTO.lastName.
	 * Several aliases can point to one field, but each alias names exactly one.
	 */
	private static Map<String, String> getImportHeaderMapping() {
		Map<String, String> importHeaderMapping = new HashMap<>();
		importHeaderMapping.put("userprincipalname", "ContactTO.emailAddress");
		importHeaderMapping.put("email", "ContactTO.emailAddress");
		importHeaderMapping.put("mail", "ContactTO.emailAddress");
		importHeaderMapping.put("email address", "ContactTO.emailAddress");
		importHeaderMapping.put("mail address", "ContactTO.emailAddress");
		importHeaderMapping.put("e-mail", "ContactTO.emailAddress");
		importHeaderMapping.put("e-mail-adresse", "ContactTO.emailAddress");
		importHeaderMapping.put("e-mail adresse", "ContactTO.emailAddress");
		importHeaderMapping.put("firstname", "ContactTO.firstName");
		importHeaderMapping.put("first name", "ContactTO.firstName");
		importHeaderMapping.put("givenname", "ContactTO.firstName");
		importHeaderMapping.put("given name", "ContactTO.firstName");
		importHeaderMapping.put("vorname", "ContactTO.firstName");
		importHeaderMapping.put("lastname", "ContactTO.lastName");
		importHeaderMapping.put("last name", "ContactTO.lastName");
		importHeaderMapping.put("surname", "ContactTO.lastName");
		importHeaderMapping.put("sn", "ContactTO.lastName");
		importHeaderMapping.put("nachname", "ContactTO.lastName");
		importHeaderMapping.put("name", "ContactTO.lastName");
		importHeaderMapping.put("title", "ContactTO.title");
		importHeaderMapping.put("titel", "ContactTO.title");
		importHeaderMapping.put("abteilung", "ContactTO.department");
		importHeaderMapping.put("department", "ContactTO.department");
		importHeaderMapping.put("company", "ContactTO.companyName");
		importHeaderMapping.put("companyname", "ContactTO.companyName");
		importHeaderMapping.put("unternehmen", "ContactTO.companyName");
		importHeaderMapping.put("mobilephonenr", "ContactTO.mobilePhoneNr");
		importHeaderMapping.put("mobilephonenumber", "ContactTO.mobilePhoneNr");
		importHeaderMapping.put("mobile phone nr", "ContactTO.mobilePhoneNr");
		importHeaderMapping.put("mobile phone number", "ContactTO.mobilePhoneNr");
		importHeaderMapping.put("mobil", "ContactTO.mobilePhoneNr");
		importHeaderMapping.put("mobiltelefonnr", "ContactTO.mobilePhoneNr");
		importHeaderMapping.put("mobiltelefonnummer", "ContactTO.mobilePhoneNr");
		importHeaderMapping.put("telefonnummer", "ContactTO.mobilePhoneNr");
		importHeaderMapping.put("position", "ContactTO.position");
		importHeaderMapping.put("funktion", "ContactTO.position");
		importHeaderMapping.put("function", "ContactTO.position");
		importHeaderMapping.put("rolle", "ContactTO.position");
		importHeaderMapping.put("geburtsdatum", "ContactTO.birthdate");
		importHeaderMapping.put("geburts datum", "ContactTO.birthdate");
		importHeaderMapping.put("dob", "ContactTO.birthdate");
		importHeaderMapping.put("date of birth", "ContactTO.birthdate");
		importHeaderMapping.put("stadt", "ContactTO.city");
		importHeaderMapping.put("city", "ContactTO.city");
		importHeaderMapping.put("gp-ansprechpartner", "ContactTO.extContact");
		importHeaderMapping.put("gp ansprechpartner", "ContactTO.extContact");
		importHeaderMapping.put("ansprechpartner", "ContactTO.extContact");
		importHeaderMapping.put("gp-händler", "ContactTO.extMerchant");
		importHeaderMapping.put("gp händler", "ContactTO.extMerchant");
		importHeaderMapping.put("händler", "ContactTO.extMerchant");
		return importHeaderMapping;
	}

}
