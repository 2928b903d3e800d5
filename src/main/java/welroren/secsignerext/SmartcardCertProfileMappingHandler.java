package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.ca.certmanage.bo.SmartCrdCertProf;

/** REST server implementation for the mappings of certificate profiles to smartcard profiles. */
public class SmartcardCertProfileMappingHandler extends LoginStepBase {

    @Override
    protected void doGet(final RequestContext requestContext,
            final Connection sqlConnection)
            throws WorkflowException {
        if(this.hasPathSegments() == false) {
            throw this.unknownEndpoint();
        }

        // A mapping is addressed by exactly two path elements: smartcard profile id, then
        // certificate profile id.
        if(this.getPathSegmentCount() != 2) {
            throw this.unknownEndpoint();
        }

        this.responseData = this.getMappingDetails(this.getPathSegmentAsLong(0),
                this.getPathSegmentAsLong(1),
                requestContext,
                sqlConnection);

    }

    @Override
    protected void doPost(final RequestContext requestContext,
            final Connection sqlConnection)
            throws SQLException, ServiceException, WorkflowException {

        // With a path the POST updates an existing mapping. Without one it creates a new mapping
        // from the request parameters.
        if(this.hasPathSegments() == true) {
            if(this.getPathSegmentCount() != 2) {
                throw this.unknownEndpoint();
            }
            this.responseData = this.updateMapping(this.getPathSegmentAsLong(0),
                    this.getPathSegmentAsLong(1),
                    requestContext,
                    sqlConnection);
        } else {
            this.responseData = this.createMapping(requestContext,
                    sqlConnection);
        }
    }

    @Override
    protected void doDelete(final RequestContext requestContext,
            final Connection sqlConnection)
            throws WorkflowException {

        if(this.hasPathSegments() == false) {
            throw this.unknownEndpoint();
        }

        // The first path element may carry several ids, each in the form "<smartcard
        // id>-<certificate id>".
        this.deleteMappings(this.getPathSegment(0).split(","),
                requestContext,
                sqlConnection);
    }

    /** Updates the mapping of a smart card profile to a certificate profile in database.
     *
     * @param smartcardProfileID
     *            Smart card profile id as {@link java.lang.Long Long} object
     * @param certificateProfileID
     *            Certificate profile id as {@link java.lang.Long Long} object
     * @param requestContext
     *            Current request context. [Needed for authentication.] [May not
     *            be null.]
     * @param sqlConnection
     *            Database connection object.
     * @return Details of the updated mapping.
     * @throws WorkflowException
     *             If parsing request fails, authentication fails or the update fails.
     * @throws ServiceException
     *             On service error.
     * @throws SQLException
     *             On database error.
     */
    private Map<String, Object> updateMapping(final Long smartcardProfileID,
            final Long certificateProfileID,
            final RequestContext requestContext,
            final Connection sqlConnection)
            throws WorkflowException, ServiceException, SQLException {

        if(this.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.updateSmartcardProfile") == false) {
            throw new WorkflowException("User '"
                    + session.getUserName() + "' is not allowed to update the mapping of smartcard profiles "
                    + "to certificate profiles.", HttpURLConnection.HTTP_FORBIDDEN);
        }

        if(null == smartcardProfileID) {
            throw new WorkflowException("Cannot update a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }

        if(null == certificateProfileID) {
            throw new WorkflowException("Cannot update a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }

        final Long mappedCertProfID;
        try {
            final SmartCrdCertProfManager mappingManager = new SmartCrdCertProfManager(requestContext, this.getDatabase());

            // Filter for the mapped profile (CBO)
            final SmartCrdCertProf keyBO = new SmartCrdCertProf();
            // keyBO selects the existing row by the old id pair from the path. bo carries the new
            // values from the request, which may include a different certificate profile.
            keyBO.setSmartcardProfileId(smartcardProfileID);
            keyBO.setCertProfileId(certificateProfileID);

            Logger.info("Updating the mapping of smartcard profile with ID " + smartcardProfileID
                            + " to certificate profile with ID " + certificateProfileID + ".");
            final List<String> nullAttribs = new LinkedList<>();
            final SmartCrdCertProf bo = this.buildMappingFromRequest(nullAttribs);
            if(false == nullAttribs.isEmpty()) {
                bo.setNullColumns(nullAttribs.toArray(new String[0]));
            }
            final long rowsChanged = mappingManager.update(bo, keyBO, sqlConnection);
            // Exactly one row must change. Zero means the pair does not exist, more than one means
            // duplicate rows; both answer with 500.
            if(1 != rowsChanged) {
                throw new WorkflowException("The database update of the mapping of smartcard profile with ID " + smartcardProfileID
                        + " to certificate profile with ID " + certificateProfileID + " has changed " + rowsChanged
                        + " database rows instead of 1.", HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
            // The details are reloaded under the certificate profile id from the request, because
            // the update may have moved the mapping to another certificate profile.
            mappedCertProfID = bo.getCertProfileId();
        } catch (ValidationException cp1) {
            throw new WorkflowException("A mapping of smartcard profiles to certificate profiles shall be updated but a database error occured: "
                    + cp1.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, cp1);
        }

        // Serve same content as for doGet()
        return this.getMappingDetails(smartcardProfileID,
                mappedCertProfID,
                requestContext,
                sqlConnection);
    }

    /** Inserts a mapping of a certificate profile to a smart card profile into database.
     *
     * @param requestContext
     *            Current request context. [Needed for authentication.] [May not
     *            be null.]
     * @param sqlConnection
     *            Database connection object.
     * @return Map containing the created mapping.
     * @throws WorkflowException
     *             If parsing request fails, authentication fails or the insert fails.
     */
    private Map<String, Object> createMapping(final RequestContext requestContext,
            final Connection sqlConnection)
            throws WorkflowException {

        if(this.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.createSmartcardProfile") == false) {
            throw new WorkflowException("User '"
                    + session.getUserName() + "' is not allowed to assign a certificate profile "
                    + "to a smartcard profile.", HttpURLConnection.HTTP_FORBIDDEN);
        }

        final List<String> nullAttributes = new LinkedList<>();
        final SmartCrdCertProf smartCrdCertProf = this.buildMappingFromRequest(nullAttributes);

        Logger.info("Assigning the certificate profile " + smartCrdCertProf.getCertProfileId()
                        + " to the smartcard profile " + smartCrdCertProf.getSmartcardProfileId() + ".");

        if(null == smartCrdCertProf.getSmartcardProfileId()) {
            throw new WorkflowException("Cannot update a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }

        if(null == smartCrdCertProf.getCertProfileId()) {
            throw new WorkflowException("Cannot update a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }

        final SmartCrdCertProfManager mappingManager = new SmartCrdCertProfManager(requestContext, this.getDatabase());

        // try to persist BOs
        try {
            // Any insert failure, including validation, is answered with 400.
            mappingManager.insert(smartCrdCertProf, sqlConnection);
        } catch (final Exception exception){
            throw new WorkflowException("SmartCrdCertProf could not be created: "
                    + exception.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, exception);
        }

        return AbstractDao.toMap(smartCrdCertProf);
    }

    /** Deletes mappings of certificate profiles to smart card profiles in database.
     *
     * @param mappingIDs
     *            Array of String ids of to delete smartcard-certificate
     *            profiles in the format {@code smartcard id}-{@code certificate id}.
     * @param requestContext
     *            Current request context. [Needed for authentication.] [May not
     *            be null.]
     * @param sqlConnection
     *            Database connection object.
     * @throws WorkflowException
     *             If parsing request fails, authentication fails or the deletion fails.
     */
    private void deleteMappings(final String[] mappingIDs,
                                final RequestContext requestContext,
                                final Connection sqlConnection)
            throws WorkflowException {

        if(this.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.deleteSmartcardProfile") == false) {
            throw new WorkflowException("User '"
                    + session.getUserName() + "' is not allowed to delete the mapping of a certificate profile "
                    + "to a smartcard profile.", HttpURLConnection.HTTP_FORBIDDEN);
        }

        // Items are processed in order and the first failure stops the loop. The rights check
        // above runs once for the whole batch.
        for(final String currentID : mappingIDs) {
            // Each item must have the format <smartcard ID>-<certificate ID>
            final int separatorIndex = currentID.indexOf('-');
            if(0 > separatorIndex) {
                throw new WorkflowException("Cannot delete a mapping of smartcard profiles to certificate profiles since the ID has an invalid format.",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }
            // Long.decode also accepts hex ("0x1F", "#1F") and leading-zero octal forms. A
            // non-numeric part throws NumberFormatException.
            final Long smartcardID;
            final Long certificateID;
            try {
                smartcardID = Long.decode(currentID.substring(0, separatorIndex));
                certificateID = Long.decode(currentID.substring(separatorIndex + 1));
            } catch (final NumberFormatException exception) {
                throw new WorkflowException("Cannot delete a mapping of smartcard profiles to certificate profiles since the ID has an invalid format.",
                        HttpURLConnection.HTTP_BAD_REQUEST, exception);
            }

            if(null == smartcardID) {
                throw new WorkflowException("Cannot delete a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }

            if(null == certificateID) {
                throw new WorkflowException("Cannot delete a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }

            final SmartCrdCertProfManager uldmm = new SmartCrdCertProfManager(requestContext, this.getDatabase());
            Logger.info("Deleting the mapping from smartcard profile " + smartcardID
                            + " to certificate profile " + certificateID);

            // Filter for the mapped profile (CBO)
            final SmartCrdCertProf keyBO = new SmartCrdCertProf();
            keyBO.setSmartcardProfileId(smartcardID);
            keyBO.setCertProfileId(certificateID);

            final long rowsChanged;
            try {
                rowsChanged = uldmm.delete(keyBO, sqlConnection);
            } catch (final Exception exception){
                throw new WorkflowException("The mapping from smartcard profile " + smartcardID + " to certificate profile " + certificateID
                        + " cannot be deleted: " + exception.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, exception);
            }
            // Each delete must remove exactly one row. Anything else is answered with 500.
            if(1 != rowsChanged) {
                throw new WorkflowException("The deletion of the mapping from smartcard profile " + smartcardID
                        + " to certificate profile " + certificateID + " has removed " + rowsChanged
                        + " database rows instead of 1.", HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
        }
    }

    /** Gets details of a mapping of a certificate profile to a smartcard profile.
     *
     * @param smartcardProfileID
     *            Id of the smartcard profile as {@link java.lang.Long Long} object. [May not be null.]
     * @param certificateProfileID
     *            Id of the certificate profile as {@link java.lang.Long Long} object. [May not be null.]
     * @param requestContext
     *            Current request context. [Needed for authentication.] [May not be null.]
     * @param sqlConnection
     *            Database connection object.
     * @return Details of the mapping.
     * @throws WorkflowException
     *             On error.
     */
    private Map<String, Object> getMappingDetails(final Long smartcardProfileID,
            final Long certificateProfileID,
            final RequestContext requestContext,
            final Connection sqlConnection)
            throws WorkflowException {

        if(this.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails") == false) {
            throw new WorkflowException("User '"
                                                + session.getUserName()
                                                + "' is not allowed to get the details of a mapping "
                                                + "of certificate profiles to a smartcard profile.",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }

        if(null == smartcardProfileID) {
            throw new WorkflowException("Cannot get details of a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }

        if(null == certificateProfileID) {
            throw new WorkflowException("Cannot get details of a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }

        // Check if the smart card profile exists.
        final SmartcardProfileDao spdddm = new SmartcardProfileDao(requestContext, this.getDatabase());
        // The smartcard profile is loaded first, so a missing profile gets its own 404 message
        // before the mapping lookup.
        try {
            spdddm.findById(smartcardProfileID, sqlConnection);
        } catch (final Exception exception){
            throw new WorkflowException("SmartcardProfile with ID " + smartcardProfileID + " could not be found",
                    HttpURLConnection.HTTP_NOT_FOUND, exception);
        }

        // Get the mapped certificate profiles.
        final SmartCrdCertProfManager uldmm = new SmartCrdCertProfManager(requestContext, this.getDatabase());
        // Filter for the mapped profile (CBO)
        final SmartCrdCertProf lookupBO = new SmartCrdCertProf();
        lookupBO.setSmartcardProfileId(smartcardProfileID);
        lookupBO.setCertProfileId(certificateProfileID);

        final List<SmartCrdCertProf> mappingList;
        try {
            mappingList = uldmm.findByExample(lookupBO, sqlConnection);
        } catch (final Exception exception){
            throw new WorkflowException("Mapping of certificate profile " + certificateProfileID + " to the smartcard profile with ID " + smartcardProfileID
                    + " could not be found", HttpURLConnection.HTTP_NOT_FOUND, exception);
        }
        final int mappingsCount = mappingList.size();
        // Both no match and duplicate matches are reported as 404.
        if (1 != mappingsCount) {
            throw new WorkflowException("Found " + mappingsCount + " mappings of certificate profile " + certificateProfileID
                    + " to the smartcard profile with ID " + smartcardProfileID + " instead of 1.",
                    HttpURLConnection.HTTP_NOT_FOUND);
        }

        return AbstractDao.toMap(mappingList.get(0));
    }

    /** Creates a smart card profile with certificate profile assignments from a request object.
     *
     * @param outNullAttributes
     *            List for the names of attributes that were uninitialized in request. May not be null.
     * @return Created smartCrdCertProf object.
     */
    private SmartCrdCertProf buildMappingFromRequest(final List<String> outNullAttributes) throws WorkflowException {
        Objects.requireNonNull(outNullAttributes, "createSmartcardProfileCertProfileFromRequestData() "
                + "nullAttributes is null.");

        final SmartCrdCertProf mappingBO = new SmartCrdCertProf();

        // smartcard profile ID - mandatory
        mappingBO.setSmartcardProfileId(this.getLongParameter("smartcardprofileid"));

        // certificate profile ID - mandatory
        mappingBO.setCertProfileId(this.getLongParameter("certprofileid"));

        // Key label - optional
        final String keyLabel = this.getParameter("keylabel");
        if(null == keyLabel) {
            outNullAttributes.add("keyLabel");
        }
        mappingBO.setKeyLabel(keyLabel);

        // Certificate label - optional
        final String certLabel = this.getParameter("certlabel");
        if(null == certLabel) {
            outNullAttributes.add("certLabel");
        }
        mappingBO.setCertLabel(certLabel);

        return mappingBO;
    }

    /** {@inheritDoc} */
    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        // Unlike the signature history handlers, this handler accepts the extended status code
        // set.
        return LoginStepBase.DASHBOARD_SESSION_TYPES;
    }
}
