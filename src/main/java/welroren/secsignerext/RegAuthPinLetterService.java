/*
 * Serves PIN letters, which are PDF templates stored per org, each with a pattern that pairs a
 * column with a form field name of the PDF. doGet, doPost and doDelete choose a handler from the
 * number of path segments. The handlers cover list, details, document download, field-position
 * check, update, create and delete. Each handler checks its own privilege and leaves its result in
 * responseData, which render() then turns into the list view or the details view. Form field names
 * and their rectangles are read straight from the stored PDF bytes. Page images come from a
 * PdfSigPosFinder held in a per-session cache keyed by letter id, which updatePinLetter evicts
 * when a new document is uploaded.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import welroren.ca.certmanage.bo.RegAuthLttrPttrn;
import welroren.ca.certmanage.bo.RegAuthPinLetter;

public class RegAuthPinLetterService extends LoginStepBase {

    @Override
    protected void doGet(RequestContext context, Connection conn) throws SQLException, ServiceException, WorkflowException {
        // Zero segments give the list, one segment gives the letter's details, and two segments
        // whose second is "document" give the file. For example, segments [5] return the details
        // of letter 5, and [5, "Document"] return its PDF, since the match ignores case.
        if (getPathSegmentCount() == 1) {
            Long pinLetterId = getPathSegmentAsLong(0);

            // Get registrationAuthority pin letter details
            responseData = getPinLetterDetails(pinLetterId, context, conn);

        } else if (getPathSegmentCount() == 2 && "document".equalsIgnoreCase(getPathSegment(1))) {

            // the PIN letter's document as a file
            responseData = getPinLetterDocument(getPathSegmentAsLong(0), conn);

        } else if (getPathSegmentCount() == 0) {

            // Get registrationAuthority pin letter (table) list
            responseData = getPinLetterList(context, conn);

        } else {
            // Any other segment count, or a second segment other than "document", ends here as a
            // bad request.
            throw badRequest();
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection conn) throws SQLException, ServiceException, WorkflowException {
        // One segment addresses an existing letter, and no segment creates new ones.
        if (getPathSegmentCount() == 1) {

            Long pinLetterId = getPathSegmentAsLong(0);

            // Only the presence of "checkpattern" decides the branch; its list value is read later
            // in checkFormFieldPositions. Both branches go through findPinLetter, so both need the
            // update privilege and fail with 404 for an unknown id.
            if (hasParameter("checkpattern")) {

                // check the positions in the pin letter on basis of a list of input field names
                responseData = checkFormFieldPositions(pinLetterId, context, conn);

            } else {

                // edit a registrationAuthority pin letter (table)
                responseData = updatePinLetter(pinLetterId, context, conn);
            }

        } else if (getPathSegmentCount() == 0) {

            // create a registrationAuthority pin letter (table)
            responseData = createPinLetters(context, conn);

        } else {
            throw badRequest();
        }
    }

    /**
     * getIdsFromPath(0) may yield several ids, so one request can delete one or many PIN letters.
     */
    @Override
    protected void doDelete(RequestContext context, Connection conn) throws WorkflowException, ServiceException, SQLException {

        if (hasPathSegments()) {

            // Several ids in the first segment delete several letters in one request;
            // deletePinLetters checks the privilege once for all of them.
            final Long[] regAuthPinLetterIds = getIdsFromPath(0).toArray(new Long[0]);

            // delete a registrationAuthority pin letter (table) or delete multiple registrationAuthority pin letters
            deletePinLetters(regAuthPinLetterIds, context, conn);
        } else {
            throw badRequest();
        }
    }

    /**
     * Returns one entry per letter of the caller's org, keyed by the id as a string, with the
     * letter's fields from AbstractDao.toMap as the value. An org without letters yields an empty
     * map.
     */
    private final Map<String, Object> getPinLetterList(final RequestContext context, final Connection conn) throws WorkflowException, SQLException {
        final String privilege = "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterList";
        if (!hasPermission(privilege)) {
            throw new WorkflowException("User '" + session.getUsername() + "' is not allowed to get the list of registration authority pin letters.", 403);
        }

        final RegAuthPinLetterService2 readService = new RegAuthPinLetterService2(context, getDatabase());

        final List<RegAuthPinLetter> pinLetterList = readService.getPinLetters(getOrgId(), conn);

        Map<String, Object> resultMap = new HashMap<String, Object>();
        for (RegAuthPinLetter pinLetter : pinLetterList) {
            final Map<String, Object> map = AbstractDao.toMap(pinLetter);
            // Keying by id string means a second letter with the same id would replace the first
            // in the result.
            resultMap.put(pinLetter.getId().toString(), map);
        }

        return resultMap;
    }

    /**
     * Builds the details map from several sources. It holds the letter's fields, "pattern" as a
     * list of column/value maps, and "formfieldnames" with every PDF field and its rectangle.
     * "positions" keeps only the fields that the pattern names. When includedocument is true, it
     * also adds "docdetails" and the rendered "pages".
     */
    private final Map<String, Object> getPinLetterDetails(final Long pinLetterId, final RequestContext context, final Connection conn) throws WorkflowException, SQLException, ServiceException {
        final String privilege = "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterDetails";
        if (!hasPermission(privilege)) {
            throw new WorkflowException("User '" + session.getUsername() + "' is not allowed to get the details of registration authority pin letter.", 403);
        }

        final RegAuthPinLetterService2 entityService = DaoFactory.getDao(RegAuthPinLetterService2.class);

        final RegAuthPinLetter pinLetter = entityService.getPinLetter(pinLetterId, getOrgId(), conn);
        final Map<String, Object> resultMap = AbstractDao.toMap(pinLetter);

        final RegAuthPinLetterPatternService regAuthPinLetterPattern = DaoFactory.getDao(RegAuthPinLetterPatternService.class);
        final List<RegAuthLttrPttrn> lRegAuthLttrPttrn = regAuthPinLetterPattern.getPinLetterPatterns(pinLetterId, conn);
        final List<Map<String, Object>> entriesPattern = new ArrayList<Map<String, Object>>();
        final Set<String> allFieldNamesFromPattern = new HashSet<String>();
        for (RegAuthLttrPttrn pattern : lRegAuthLttrPttrn) {
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("column", pattern.getColumn());
            map.put("value", pattern.getValue());

            // Pattern values are form field names; this set is used below to filter the positions.
            allFieldNamesFromPattern.add(pattern.getValue());

            entriesPattern.add(map);
        }

        resultMap.put("pattern", entriesPattern);

        final byte[] pdf = pinLetter.getDocument();

        try {
            Map<String, Object> mapFieldNames = readFormFieldNames(pdf);

            // A copy is stored so that "formfieldnames" keeps every field, while the iterator
            // below removes entries only from the original map that becomes "positions".
            resultMap.put("formfieldnames", new HashMap<>(mapFieldNames));

            // Remove from form field names map
            Iterator<String> iter = mapFieldNames.keySet().iterator();
            // Example: PDF fields {name, pin, date} and pattern values {pin, street} leave only
            // pin in positions; street is not a field of the PDF, so it appears in neither map.
            while (iter.hasNext()) {
                String nextKey = iter.next();
                if (!allFieldNamesFromPattern.contains(nextKey)) {
                    iter.remove();
                }
            }

            resultMap.put("positions", mapFieldNames);

        } catch (ParseException | SignerException ex) {

            throw new ServiceException("Could not read the list of form field names from the PIN letter.", ex);
        }

        // Boolean.parseBoolean gives true only for "true" in any case; a missing parameter gives
        // false, and then no pages are rendered.
        Boolean bIncludeDocument = Boolean.parseBoolean(getParameter("includedocument"));
        if (bIncludeDocument) {

            Map<String, Object> pdfMap = new HashMap<String, Object>();

            pdfMap.put("id", pinLetter.getId());
            pdfMap.put("name", pinLetter.getPinLetterName());
            pdfMap.put("documentname", pinLetter.getDocumentName());

            // The document's size is reported in bytes.
            pdfMap.put("documentsize", pdf.length);

            pdfMap.put("mimetype", "application/pdf");
            pdfMap.put("fileending", "PDF");

            pdfMap.put("type", "pdf");

            PdfSigPosFinder finder = null;

            try {
                // Loading through the session cache means repeated detail requests for the same
                // letter reuse the parsed document instead of parsing the bytes again.
                finder = loadDocument(pinLetter);
            } catch (ParseException | SignerException ex) {
                throw new ServiceException(ex.getMessage(), ex);
            }
            final int numberOfPages = finder.getPageCount();
            pdfMap.put("numberofpages", numberOfPages);

            final PdfPageRenderer renderer = finder.getRenderer();
            final float scale = 3.0F;
            // Pages are rendered concurrently, but IntStream.range is ordered, so the collected
            // list keeps page order: index 0 is the first page. Each page is rendered at three
            // times its size.
            List<Map<String, Object>> pages = IntStream.range(0, numberOfPages).parallel().mapToObj(page -> renderPage(renderer, page, scale)).collect(Collectors.toList());

            resultMap.put("pages", pages);

            final List<String> entries = entriesPattern.stream().map(entry -> MapUtil.getString(entry, "value")).collect(Collectors.toList());

            resultMap.put("docdetails", pdfMap);
        }

        return resultMap;
    }

    /**
     * The PIN letter's document as the file under "download", a PDF named after the document; needs
     * the permission of the details.
     */
    private final Map<String, Object> getPinLetterDocument(final Long pinLetterId, final Connection conn) throws WorkflowException, SQLException, ServiceException {
        // Downloading the document requires the same privilege as reading the details.
        if (!hasPermission("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterDetails")) {
            throw new WorkflowException("User '" + session.getUsername() + "' is not allowed to get the details of registration authority pin letter.", 403);
        }

        final RegAuthPinLetter pinLetter = DaoFactory.getDao(RegAuthPinLetterService2.class).getPinLetter(pinLetterId, getOrgId(), conn);

        final Map<String, Object> resultMap = new HashMap<String, Object>();
        // The stored document name has its extension stripped at upload, so ".pdf" is appended
        // here; an upload named "letter.pdf" is stored as "letter" and downloads as "letter.pdf".
        resultMap.put("download", new UploadedFile(pinLetter.getDocument(), "application/pdf", pinLetter.getDocumentName() + ".pdf"));
        return resultMap;
    }

    // Read the list of form field names from the PIN letter
    // including the position of the field fields
    // <key> - field names
    // <value> - position
    private final static Map<String, Object> readFormFieldNames(final byte[] pdf) throws ParseException, SignerException {

        // Keys are the fields' full names, so two fields with the same full name leave only the
        // one read last.
        final Map<String, Object> fieldNames = new HashMap<>();

        final PdfDocument doc = new PdfDocument(pdf);
        final List<FormField> detected = doc.getFormFields();

        for (FormField formField : detected) {
            final String fieldName = formField.getFullName();

            // The field's page number selects the page and is also passed into the rectangle map,
            // together with that page's crop height.
            final int pageIndex = formField.getPageNumber();
            final PdfPage page = doc.getPage(pageIndex);

            // Position as return value
            final FloatRectangle rectOrig = formField.getRect();

            final Map<String, Object> rect = rectOrig.toMap(pageIndex, page.getCropHeight());

            fieldNames.put(fieldName, rect);
        }

        return fieldNames;
    }

    /**
     * Returns the page as a Base64 JPEG under "page", plus its original size, its size after
     * scaling and the scale. If rendering or encoding fails, the error is only logged and "page"
     * is absent, while the size keys are still filled.
     */
    private final Map<String, Object> renderPage(final PdfPageRenderer renderer, final int pageIndex, final float scale) {

        final Map<String, Object> map = new HashMap<String, Object>();

        String pageAsBase64 = null;
        try {

            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            // The rendered image is encoded as JPEG into memory, and the bytes are then
            // Base64-encoded so that they fit into the response map.
            ImageIO.write(renderer.renderPageWithFlag(pageIndex, scale, true), "jpg", page);
            pageAsBase64 = Base64Codec.encode(page.toByteArray());

            map.put("page", pageAsBase64);

        } catch (IOException | ParseException ex) {

            Logger.error(ex);
        }

        map.put("mimetypepage", "image/jpeg");

        final PdfPage page = renderer.getPage(pageIndex);

        // page sizes (will be rendered based on scaling factor)
        map.put("width", page.getWidth());
        map.put("height", page.getHeight());

        // The rendered size is the page size times the scale; for example, a page 595 wide at
        // scale 3 gives 1785.
        final float wRendered = page.getWidth() * scale;
        map.put("renderedwidth", wRendered);

        final float hRendered = page.getHeight() * scale;
        map.put("renderedheight", hRendered);

        // Scaling factor for the page
        map.put("scalingfactor", scale);

        return map;
    }

    /**
     * Applies a partial update after findPinLetter has checked the privilege and that the letter
     * exists. A non-blank name and the first uploaded file are written only if present, and the
     * pattern is replaced only if sent. The returned map is the letter as read before the update,
     * so it does not show the new values.
     */
    private final Map<String, Object> updatePinLetter(final Long pinLetterId, final RequestContext context, final Connection conn) throws WorkflowException, ServiceException, SQLException {

        final RegAuthPinLetter pinLetterFromDb = findPinLetter(pinLetterId, context, conn);

        boolean needsUpdate = false;

        // The new entity carries only the fields to change; the filter below selects which row
        // they are written to.
        final RegAuthPinLetter pinLetterToSave = new RegAuthPinLetter();

        String newPinLetterName = getParameter("pinlettername");
        if (StringUtils.isNotBlank(newPinLetterName)) {

            pinLetterToSave.setPinLetterName(newPinLetterName);

            needsUpdate = true;
        }

        final List<UploadedFile> files = getRequest().getUploadedFiles();

        if (CollectionUtil.isNotEmpty(files)) {

            // Only the first uploaded file is used; any further files in the request are ignored.
            final UploadedFile file = files.get(0);

            // Delete the file extension from file name, if there is one
            final String fileName = FileUtils.getBaseName(file.getFileName());
            pinLetterToSave.setDocumentName(fileName);

            pinLetterToSave.setDocument(file.getContent());

            needsUpdate = true;

            // Remove the cached document if necessary
            final Cache cache = CacheManager.getInstance().getCache(session, Long.class, PdfSigPosFinder.class);
            // Eviction from this session's cache makes the next details request parse the new
            // document instead of rendering the old cached one.
            cache.remove(pinLetterId);
        }

        if (needsUpdate) {

            pinLetterToSave.setModifiedBy(getUserId().getId());
            pinLetterToSave.setModifiedDate(new Date());

            // The filter limits the update to this id within the caller's org.
            final RegAuthPinLetter filter = new RegAuthPinLetter();
            filter.setOrgId(getOrgId());
            filter.setId(pinLetterId);

            final RegAuthPinLetterService2 updateService = new RegAuthPinLetterService2(context, null);
            try {
                updateService.update(pinLetterToSave, filter, conn);
            } catch (ValidationException ex) {
                throw new ServiceException(ex.getMessage(), ex);
            }
        }

        // Each entry is expected to be a map with "value" (the field name) and "column".
        final List<Map<String, Object>> entries = MapUtil.getList(getParameters(), "pattern");

        // Only delete if there is a parameter in the request
        if (hasParameter("pattern") && entries != null) {

            // Delete
            final RegAuthPinLetterPatternService createService = new RegAuthPinLetterPatternService(context, null);
            // The pattern is replaced as a whole: all existing rows are deleted, then each entry
            // is added, so an empty list clears the pattern and duplicate entries are stored as
            // given.
            createService.deletePinLetterPattern(pinLetterId, conn);

            // Update
            for (Map<String, Object> entry : entries) {
                final String value = MapUtil.getString(entry, "value");
                final String column = MapUtil.getString(entry, "column");
                createService.addPinLetterPattern(pinLetterId, value, column, conn);
            }
        }

        return AbstractDao.toMap(pinLetterFromDb);
    }

    /**
     * Creates one letter per uploaded file. All of them share the given name, the creator and a
     * single timestamp. A blank name fails with 400 before any file is looked at, and a null file
     * list returns an empty map.
     */
    private final Map<String, Object> createPinLetters(final RequestContext context, final Connection conn) throws WorkflowException, ServiceException, SQLException {
        final String privilege = "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.createRegistrationAuthorityPinLetter";
        if (!hasPermission(privilege)) {
            throw new WorkflowException("User '" + session.getUsername() + "' is not allowed to create registration authority pin letter.", 403);
        }

        final List<UploadedFile> files = getRequest().getUploadedFiles();

        final String pinLetterName = getParameter("pinlettername");
        if (StringUtils.isBlank(pinLetterName)) {
            throw new WorkflowException("Cannot create PIN letter. PIN letter name is null.", 400);
        }

        final Long orgId = getOrgId();
        final Long userId = getUserId().getId();
        final Date now = new Date();

        final Map<String, Object> resultMap = new HashMap<String, Object>();

        if (files != null) {

            final RegAuthPinLetterService2 creationService = new RegAuthPinLetterService2(context, null);

            // Files are checked one by one inside the loop, so a rejected file stops the loop
            // after the earlier files have already been inserted.
            for (UploadedFile file : files) {

                // Content must be present and recognised as PDF; either failure throws a
                // WorkflowException naming the file.
                if (file.getContent() == null) {
                    throw new WorkflowException("Cannot create registration authority pin letter. File content of '" + file + "' is null.");
                }
                if (!StringUtils.isPdf(file.getContent())) {
                    throw new WorkflowException("Cannot create registration authority pin letter. File type of '" + file + "' is not PDF.");
                }

                final RegAuthPinLetter pinLetter = new RegAuthPinLetter();

                pinLetter.setPinLetterName(pinLetterName);

                // Delete the file extension from file name, if there is one
                final String fileName = FileUtils.getBaseName(file.getFileName());
                pinLetter.setDocumentName(fileName);

                pinLetter.setDocument(file.getContent());

                pinLetter.setOrgId(orgId);
                pinLetter.setCreatedBy(userId);
                pinLetter.setModifiedBy(userId);
                // The same "now" is used for the created and modified dates, so a new letter
                // starts unmodified.
                pinLetter.setCreatedDate(now);
                pinLetter.setModifiedDate(now);

                try {
                    creationService.insert(pinLetter, conn);
                } catch (ValidationException ex) {
                    throw new ServiceException(ex.getMessage(), ex);
                }

                final Map<String, Object> map = AbstractDao.toMap(pinLetter);
                // The ID is read after the insert and used as the result key.
                resultMap.put(pinLetter.getId().toString(), map);
            }
        }

        return resultMap;
    }

    /**
     * Checks the delete privilege once, then deletes each id within the caller's org, one call per
     * id; a null array deletes nothing.
     */
    private final void deletePinLetters(final Long[] regAuthPinLetterIds, final RequestContext context, final Connection conn) throws WorkflowException, ServiceException, SQLException {
        final String privilege = "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.deleteRegistrationAuthorityPinLetter";
        if (!hasPermission(privilege)) {
            throw new WorkflowException("User '" + session.getUsername() + "' is not allowed to delete registration authority pin letter.", 403);
        }

        // delete multiple pin letters
        if (regAuthPinLetterIds != null) {

            final Long orgId = getOrgId();

            final RegAuthPinLetterService2 deletionService = new RegAuthPinLetterService2(context, null);

            for (Long pinLetterId : regAuthPinLetterIds) {

                deletionService.deletePinLetter(pinLetterId, orgId, conn);
            }

        }
    }

    /**
     * Returns the PIN letter's fields with their rectangles, limited to the names listed in
     * "checkpattern". For example, checkpattern [pin, zip] on a PDF with fields {name, pin}
     * returns only pin. A missing list fails with 400 before the PDF is parsed.
     */
    private final Map<String, Object> checkFormFieldPositions(final Long pinLetterId, final RequestContext context, final Connection conn) throws WorkflowException, SQLException, ServiceException {
        final RegAuthPinLetter pinLetter = findPinLetter(pinLetterId, context, conn);

        final List<String> inputFieldNames = MapUtil.getList(getParameters(), "checkpattern", String.class);
        if (inputFieldNames == null) {
            throw new WorkflowException("Parameter 'checkpattern' is null in request '" + getPath() + "'.", 400);
        }

        try {
            final Map<String, Object> fieldNamesFromPinLetter = readFormFieldNames(pinLetter.getDocument());

            // Remove all form fields names from map which are not part of the parameter "checkpattern"
            Iterator<String> iter = fieldNamesFromPinLetter.keySet().iterator();
            while (iter.hasNext()) {
                String nextKey = iter.next();
                if (!inputFieldNames.contains(nextKey)) {
                    iter.remove();
                }
            }

            // Return the field names with positions from the pin letter
            return fieldNamesFromPinLetter;

        } catch (ParseException | SignerException ex) {

            throw new ServiceException("Could not read the list of form field names from the PIN letter to check their positions.", ex);
        }
    }

    /**
     * Returns the cached finder for this letter id if there is one, without comparing its content
     * to the stored document. Otherwise it parses the bytes, caches the new finder and returns it,
     * so a fresh document depends on updatePinLetter evicting the entry.
     */
    private final PdfSigPosFinder loadDocument(final RegAuthPinLetter pinLetterFromDb) throws ParseException, SignerException {
        final Cache cache = CacheManager.getInstance().getCache(session, Long.class, PdfSigPosFinder.class);

        if (cache.containsKey(pinLetterFromDb.getId())) {

            return (PdfSigPosFinder) cache.get(pinLetterFromDb.getId());
        }

        final PdfDocument doc = new PdfDocument(pinLetterFromDb.getDocument());

        // The document name is set as the parsed document's URI.
        doc.setUri(pinLetterFromDb.getDocumentName());

        final PdfSigPosFinder finder = new PdfSigPosFinder(doc);
        finder.setCached(true);

        cache.put(pinLetterFromDb.getId(), finder);

        return finder;
    }

    /**
     * Shared by update and field check: enforces the update privilege first (403), then loads the
     * letter within the caller's org and raises not found (404) if it is absent.
     */
    private final RegAuthPinLetter findPinLetter(final Long pinLetterId, final RequestContext context, final Connection conn) throws WorkflowException, SQLException, ServiceException {

        final String privilege = "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.updateRegistrationAuthorityPinLetter";
        if (!hasPermission(privilege)) {
            throw new WorkflowException("User '" + session.getUsername() + "' is not allowed to update a registration authority pin letter.", 403);
        }

        final RegAuthPinLetterService2 readService = new RegAuthPinLetterService2(context, null);

        final RegAuthPinLetter pinLetterFromDb = readService.getPinLetter(pinLetterId, getOrgId(), conn);

        if (pinLetterFromDb == null) {

            throw notFound("RegAuthPinLetter", pinLetterId);
        }

        return pinLetterFromDb;
    }

    @Override
    public StringBuilder render() {

        // Any path segment selects the details view; only the bare path gives the list view.
        if (hasPathSegments()) {
            return renderDetailsView();
        }

        return renderListView();
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    private final StringBuilder renderListView() {
        // The list view is built from responseData, which getPinLetterList keyed by id.
        return PatternRenderer.buildDetailsList(this, responseData, "registauth_pinletter", true);
    }

    /**
     * The details page is the template with the form fields of the document, each with the column
     * that the letter's pattern fills into it.
     */
    private final StringBuilder renderDetailsView() {

        final StringBuilder sb = new StringBuilder();
        sb.append(loadPattern("pattern/pattern_registauth_pinletter_details.html"));

        final Map<String, String> columns = new HashMap<String, String>();
        final List<Map<String, Object>> entries = MapUtil.getList(responseData, "pattern");
        // A missing pattern is treated as empty. The map goes from field name to column, so if two
        // entries name the same field, the column read last wins.
        for (Map<String, Object> entry : entries == null ? List.<Map<String, Object>>of() : entries) {
            columns.put(MapUtil.getString(entry, "value"), MapUtil.getString(entry, "column"));
        }

        final StringBuilder rows = new StringBuilder();
        final Map<String, Object> fieldNames = MapUtil.getMap(responseData, "formfieldnames");
        // The TreeSet sorts the field names alphabetically. A field that no pattern entry names
        // gets a null column for its token.
        for (String fieldName : new TreeSet<String>(fieldNames == null ? Set.of() : fieldNames.keySet())) {
            final Map<String, Object> row = new HashMap<String, Object>();
            row.put("%formfieldname%", fieldName);
            row.put("%column%", columns.get(fieldName));
            rows.append(StringUtils.replaceTokens(loadPattern("pattern/pattern_registauth_pinletter_formfield_listitem.html"), row, true));
        }

        // The rows built above replace the %formfields% token of the details template.
        return StringUtils.replaceTokens(sb, Map.of("%formfields%", rows.toString()));
    }
}
