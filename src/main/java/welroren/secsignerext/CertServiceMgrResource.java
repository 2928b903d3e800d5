package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.CertServiceMgr;
import welroren.secpki.bo.SoftSignUnit;

/**
 * REST resource for the certificate service managers of the active organization. GET returns one
 * manager or the list, POST creates a manager, updates it or switches its active state, and DELETE
 * removes one. Every service call is scoped by getActiveOrgId().
 */
public class CertServiceMgrResource extends LoginStepBase {
    private final CertServiceMgrFacade getCertServiceMgrService() throws WorkflowException {
        return ServiceLocator.getInstance().getCertServiceMgrFacade();
    }

    /**
     * Processes the HTTP GET request.
     * <p>
     * Note: If the HTTP request has a numeric URL parameter, the method assumes, that this is the database ID of a
     * particular certificate service manager and it returns the details of this object. Otherwise, it returns all
     * certificate service managers of the current organization.
     *
     * @param ac
     *            the application context
     * @param connection
     *            the open connection to the database
     * @throws SQLException
     *             if unexpected data for processing exists
     * @throws ServiceException
     *             if the CertificateServiceManager service has thrown an error
     * @throws WorkflowException
     *             if anything went wrong during processing
     */
    @Override
    protected void doGet(final RequestContext ac, final Connection connection)
            throws SQLException, ServiceException, WorkflowException {
        // A URL parameter selects the detail view, otherwise the list. render() makes the same
        // check, so the shape of responseData has to match the template it picks.
        if (hasPathSegments()) {
            requirePermission("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerDetails");
            final Long certServiceMgrId = getPathSegmentAsLong(0);

            final CertServiceMgr certServiceMgr = getCertServiceMgrService().getCertServiceMgrById(
                    certServiceMgrId, getOrgId());

            // Even after the org-scoped lookup, a record whose org ID differs from the active org
            // is rejected with 403 and is not returned.
            if (!certServiceMgr.getOrgId().equals(getOrgId())) {
                throw new WorkflowException(
                        "User '" + session.getUserName() + "' is not allowed to get details of a certificate service manager of another org.",
                        403);
            }

            responseData = toMap(certServiceMgr);

            // The "signunit" entry is added only when a sign unit is referenced. A manager without
            // one yields details without that key.
            if (certServiceMgr.getSignUnitId() != null) {
                final SoftSignUnit csmAuthSignUnit = ServiceLocator.getInstance().getSoftSignUnitService2().getSoftSignUnitById(certServiceMgr.getSignUnitId(),
                        getOrgId());
                responseData.put("signunit", SoftSignUnitDao.signUnitToMap(csmAuthSignUnit, false));
            }

        } else {
            requirePermission("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList");

            // Boolean.valueOf gives true only for "true" in any case, so a missing or other value
            // passes false.
            final Boolean activeOnly = Boolean.valueOf(getParameter(new String[]{ "activeonly" }));

            for (final CertServiceMgr certServiceMgr : getCertServiceMgrService().listCertServiceMgrs(getOrgId(),
                    activeOnly)) {
                // Entries are keyed by the database ID as a string. render() sorts these keys to
                // order the tiles.
                responseData.put(certServiceMgr.getId().toString(), toMap(certServiceMgr));
            }
        }
    }

    /**
     * Processes the HTTP POST request.
     * <p>
     * Note: If the HTTP request has a numeric URL parameter, the method assumes, that this is the database ID of a
     * particular certificate service manager and it performs an action on this object. Otherwise, it creates a new
     * certificate service manager.
     *
     * @param ac
     *            the application context
     * @param connection
     *            the open connection to the database
     * @throws SQLException
     *             if unexpected data for processing exists
     * @throws WorkflowException
     *             if anything went wrong during processing
     * @throws ServiceException
     *             if the CertificateServiceManager service has thrown an error
     */
    @Override
    protected void doPost(final RequestContext ac, final Connection connection) throws SQLException, ServiceException, WorkflowException {
        // With an ID, "update=status" switches the active state and any other value updates the
        // fields. An "active" value other than "true" (any case) deactivates. Without an ID a new
        // manager is created.
        if (hasPathSegments()) {
            final Long certServiceMgrId = getPathSegmentAsLong(0);

            if ("status".equalsIgnoreCase(getParameter(new String[] { "update" }))) {
                setCertServiceMgrActive(certServiceMgrId, Boolean.parseBoolean(getParameter(new String[] { "active" })));
            } else {
                updateCertServiceMgr(certServiceMgrId);
            }
        } else {
            createCertServiceMgr(connection);
        }
    }

    /**
     * Processes the HTTP DELETE request.
     *
     *
     * @param ac
     *            the application context
     * @param connection
     *            the open connection to the database
     * @throws SQLException
     *             if unexpected data for processing exists
     * @throws WorkflowException
     *             if anything went wrong during processing
     * @throws ServiceException
     *             if the CertificateServiceManager service has thrown an error
     */
    @Override
    protected void doDelete(final RequestContext ac, final Connection connection) throws SQLException, ServiceException, WorkflowException {
        // Exactly one URL parameter is accepted. Any other count, including zero, goes to
        // invalidRequest().
        if (getPathSegmentCount() == 1) {
            requirePermission(
                    "welroren.secsignid.rest.v1.CertificateServiceManager.deleteCertificateServiceManager");
            final Long certServiceMgrId = getPathSegmentAsLong(0);
            // The manager is looked up within the active org before the delete. Its result is not
            // used, so only an exception from the lookup affects the outcome.
            getCertServiceMgrService().getCertServiceMgrById(certServiceMgrId, getOrgId());
            getCertServiceMgrService().deleteCertServiceMgr(certServiceMgrId, getOrgId());
        } else {
            throw badRequest();
        }
    }

    /**
     * Gathers all given parameters of a certificate service manager and collects them in a <code>CertServiceMgr</code>
     * object.
     *
     * @param certServiceMgrTypeId
     *            the ID of the certificate service manager type
     * @param updatedFields
     *            a <code>List</code> of updated field names, or <code>null</code>
     * @return a <code>CertServiceMgr</code> object that contains all the collected parameter
     */
    private final CertServiceMgr buildCertServiceMgr(final int certServiceMgrTypeId, final List<String> updatedFields) throws WorkflowException {
        // Org and type come from the caller. Name, URL and certificate product name are mandatory,
        // and each is rejected with 400 when null or empty.
        final CertServiceMgr certServiceMgr = new CertServiceMgr();
        certServiceMgr.setOrgId(getOrgId());
        certServiceMgr.setTypeId(Long.valueOf(certServiceMgrTypeId));

        final String csmName = getParameter(new String[]{"name"});
        if (StringUtils.isEmpty(csmName)) {
            throw new WorkflowException("No CSM name given.", 400);
        }
        certServiceMgr.setName(csmName);

        final String apiUrl = getParameter(new String[]{"url"});
        if (StringUtils.isEmpty(apiUrl)) {
            throw new WorkflowException("No CSM API URL given.", 400);
        }
        certServiceMgr.setUrl(apiUrl);

        final String certProductName = getParameter(new String[]{"certproductname"});
        if (StringUtils.isEmpty(certProductName)) {
            throw new WorkflowException("No certificate product name given.", 400);
        }
        certServiceMgr.setCertProductName(certProductName);

        // Profile and owner get fresh random 8-byte values, each Base64 encoded to 12 characters
        // (8 bytes make three 4-character groups, the last with one '=' pad). An update builds new
        // values as well.
        final SecureRandomSource rand = RequestContext.getSecureRandom();
        byte[] certProfileBytes = new byte[8];
        rand.nextBytes(certProfileBytes);
        certServiceMgr.setCertProfile(Base64Codec.encode(certProfileBytes));

        byte[] certOwnerBytes = new byte[8];
        rand.nextBytes(certOwnerBytes);
        certServiceMgr.setCertOwner(Base64Codec.encode(certOwnerBytes));

        return certServiceMgr;
    }

    /**
     * Tries to create a new certificate service manager object in the database.
     *
     * @throws WorkflowException
     *             if the user has not the rights for requesting this service or the request is incorrect
     */
    private final Map<String, Object> createCertServiceMgr(final Connection connection) throws WorkflowException {
        // A missing or non-numeric "certservicemgrtypeid" makes Integer.parseInt throw a
        // NumberFormatException, which is not converted here.
        requirePermission("welroren.secsignid.rest.v1.CertificateServiceManager.createCertificateServiceManager");

        final CertServiceMgr certServiceMgr = buildCertServiceMgr(
                Integer.parseInt(getParameter(new String[]{ "certservicemgrtypeid" })), null);
        // The manager stays inactive while the sign unit is resolved. It is set active only after
        // the type check, right before the insert.
        certServiceMgr.setActive(false);

        SoftSignUnit csmAuthUnit;

        final boolean uploadSwToken = Boolean.parseBoolean(getParameter(new String[]{ "upload-tlscert" }));
        final boolean selectSigunit = Boolean.parseBoolean(getParameter(new String[] { "select-signunit" }));

        // If neither source is chosen, the request fails with 400. If both are true,
        // "select-signunit" wins and the upload is ignored.
        if (!uploadSwToken && !selectSigunit) {
            throw new WorkflowException("No software token for CSM request authentication specified.",
                    400);
        } else if (selectSigunit) {
            final String signunitIdStr = getParameter(new String[]{"signunit"});

            if (StringUtils.isEmpty(signunitIdStr)) {
                throw new WorkflowException("No signunit specified for CSM request authentication.", 400);
            }

            // A non-numeric sign unit ID becomes a 400 that keeps the NumberFormatException as
            // cause.
            try {
                certServiceMgr.setSignUnitId(Long.valueOf(signunitIdStr));
            } catch (final NumberFormatException e) {
                throw new WorkflowException(
                        "Given signunit id specified for CSM request authentication is not a number: " + e.getMessage(),
                        400, e);
            }
        } else {
            // Upload path: the uploaded key file and its password create a new soft sign unit, and
            // its ID is stored on the manager. Any failure while creating it, for example a wrong
            // password, is reported as 400 with the file name.
            final SoftkeyService signatureService = ServiceLocator.getInstance().resolve(SoftkeyService.class);
            final HttpRequest3 request = getRequest();

            final UploadedFile uploadedFileTlsCert = request.getUploadedFile("tlscert_file");
            final String tlsCertPassword = request.getParameter("tlscert_password");

            final byte[] csmAuthSoftKey = uploadedFileTlsCert.getContent();
            final Long activePersonId = getOrgId();
            try {
                csmAuthUnit = signatureService.addSoftSignUnit(null, 1, new CertificateResult(new CertRequestData(
                        new ByteArrayInputStream(csmAuthSoftKey), tlsCertPassword), uploadedFileTlsCert.getFileName()),
                        activePersonId, null, false, null, connection);
                certServiceMgr.setSignUnitId(csmAuthUnit.getId());
            } catch (final Exception e) {
                throw new WorkflowException(
                        "A signunit for CSM request authentication could not be created using the given softkey '"
                                + uploadedFileTlsCert.getFileName() + "': " + e.getMessage(),
                        400, e);
            }
        }

        // This runs after the sign unit step. With an uploaded key, the sign unit already exists
        // when an unsupported type is rejected here.
        validateCertServiceMgrType(certServiceMgr);
        certServiceMgr.setActive(true);
        getCertServiceMgrService().insertCertServiceMgr(certServiceMgr, getOrgId());

        return AbstractDao.toMap(certServiceMgr);
    }

    /**
     * Updates the data of a certificate service manager.
     * <p>
     * Note: Though the database ID of the certificate service manager is a URL parameter, the certificate service
     * manager data is sent as parameters of the <code>FormData</code> object.
     *
     * @throws WorkflowException
     *             if the user has not the rights for requesting this operation or if the request is incorrect
     * @throws ServiceException
     *             if the certificate service manager service has thrown an error
     * @throws SQLException
     *             if the connection fails
     */
    private final Map<String, Object> updateCertServiceMgr(final Long certServiceMgrId)
            throws WorkflowException, ServiceException, SQLException {
        // The type always comes from the stored record, so an update cannot change it. Unlike
        // creation, a numeric "signunit" ID is mandatory and no upload is offered.
        requirePermission("welroren.secsignid.rest.v1.CertificateServiceManager.updateCertificateServiceManager");

        if (certServiceMgrId == null) {
            throw new WorkflowException(
                    "Cannot update the certificate service manager, because the csmId is null.",
                    400);
        }

        final CertServiceMgr oldCertServiceMgr = getCertServiceMgrService().getCertServiceMgrById(
                certServiceMgrId, getOrgId());

        final int certServiceMgrTypeId = oldCertServiceMgr.getTypeId().intValue();
        final List<String> updatedFields = new ArrayList<>();
        final CertServiceMgr newCertServiceMgr = buildCertServiceMgr(certServiceMgrTypeId, updatedFields);
        if (!updatedFields.isEmpty()) {
            newCertServiceMgr.setUpdatedFields(updatedFields.toArray(new String[0]));
        }

        final String signunitIdStr = getParameter(new String[]{ "signunit" });

        if (StringUtils.isEmpty(signunitIdStr)) {
            throw new WorkflowException("No signunit specified for CSM request authentication.",
                    400);
        }

        try {
            newCertServiceMgr.setSignUnitId(Long.valueOf(signunitIdStr));
        } catch (final NumberFormatException e) {
            throw new WorkflowException(
                    "Given signunit id specified for CSM request authentication is not a number: "
                            + e.getMessage(),
                    400, e);
        }

        // The check entity is filled from the old record, then from the new one, so the type check
        // sees the combined state.
        final CertServiceMgr entityForCheck = new CertServiceMgr();
        AbstractDao.copyFields(oldCertServiceMgr, entityForCheck, true);
        AbstractDao.copyFields(newCertServiceMgr, entityForCheck, true);
        validateCertServiceMgrType(entityForCheck);
        getCertServiceMgrService().updateCertServiceMgr(certServiceMgrId, getOrgId(), newCertServiceMgr);

        // Returns the map of the record as it was read before the update.
        return AbstractDao.toMap(oldCertServiceMgr);
    }

    /**
     * Activates or deactivates the given certificate service manager depending on the given status.
     * <p>
     * Note: The status is expected as a URL query parameter.
     *
     * @param certServiceMgrId
     *            the certificate service manager ID
     * @param activeStatus
     *            the status of the certificate service manager, e.g. the <code>true</code> value for activation
     * @throws WorkflowException
     *             if the service, the user, or a given parameter is unknown or incorrect
     */
    protected void setCertServiceMgrActive(final Long certServiceMgrId, final boolean activeStatus)
            throws WorkflowException {
        // Switching the active state needs the same permission as a field update.
        requirePermission("welroren.secsignid.rest.v1.CertificateServiceManager.updateCertificateServiceManager");
        changeActiveState(certServiceMgrId, activeStatus);
    }

    /**
     * Sets the active state of the given certificate service manager to the given active state (<code>true</code> or
     * <code>false</code>).
     *
     * @param certSrvMgrId
     *            the ID of the certificate service manager
     * @param newActiveState
     *            the new active state (<code>true</code> or <code>false</code>)
     * @throws WorkflowException
     *             if anything went wrong during processing
     */
    protected void changeActiveState(final Long certSrvMgrId, final boolean newActiveState)
            throws WorkflowException {
        try {
            // A new entity carrying only the active flag is passed as the update.
            final CertServiceMgr certSrvMgr = new CertServiceMgr();
            certSrvMgr.setActive(newActiveState);
            getCertServiceMgrService().updateCertServiceMgr(certSrvMgrId, getOrgId(), certSrvMgr);
        } catch (final WorkflowException ex) {
            // Only WorkflowException is wrapped. The message covers both activation and
            // deactivation.
            throw newException(
                    "Could not deactivate or activate the certificate service managers with id '"
                            + certSrvMgrId + "': " + ex.getMessage(),
                    ex);
        }
    }

    /**
     * Checks, if the certificate service manager type is implemented and available.
     * @param certServiceMgr a certificate service manager (or an entity check object) to check the type ID of
     * @throws WorkflowException
     *             if the type is not available, e.g. not implemented
     */
    protected static void validateCertServiceMgrType(@NotNull final CertServiceMgr certServiceMgr) throws WorkflowException {
        // A null argument throws NullPointerException with this message. A null type ID fails in
        // intValue().
        Objects.requireNonNull(certServiceMgr,
                "Cannot check connection to certificate service manager. certServiceMgr is null.");

        final int typeId = certServiceMgr.getTypeId().intValue();

        // Only types 1 and 2 are accepted, the same IDs handled by getIconName and
        // CertSrvMgrTypeResource. Any other type is rejected with 501.
        if (typeId != 1 && typeId != 2) {
            throw new WorkflowException(
                    "Cannot check connection to certificate service manager because an unknown certificate service manager type is configured.",
                    501);
        }
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    /**
     * Renders either the details page of the certificate service manager, or the list of all certificate service
     * managers.
     *
     * @return a template with placeholders filled
     */
    @Override
    public StringBuilder render() {
        StringBuilder template;

        if (hasPathSegments()) {
            template = loadPattern("pattern/pattern_certificate_service_manager_details.html");
            // The detail template is filled straight from responseData as set by get().
            StringUtils.replaceTokens(template, toPlaceholderMap(responseData));
        } else {
            template = loadPattern("pattern/pattern_certificate_service_manager_list.html");

            final StringBuilder certServiceMgrTiles = new StringBuilder();

            // An empty list leaves the list placeholder empty, and the tile template is never
            // loaded.
            if (!responseData.isEmpty()) {
                final List<String> keys = sortKeys(responseData, (String) null);

                final StringBuilder certServiceMgrTemplate = loadPattern("pattern/pattern_certificate_service_manager_tile.html");

                for (final String key : keys) {
                    final Map<String, String> certServiceMgrData = toPlaceholderMap((Map<String, Object>) responseData.get(key));

                    // fillTemplate edits the StringBuilder in place, so each tile works on its own
                    // copy of the loaded template.
                    final StringBuilder renderedCertServiceMgrTile = new StringBuilder(certServiceMgrTemplate);
                    StringUtils.replaceTokens(renderedCertServiceMgrTile, certServiceMgrData);

                    certServiceMgrTiles.append(renderedCertServiceMgrTile);
                }
            }

            HashMap<String, String> replacements = new HashMap<>();
            replacements.put("%cert-service-mgr-list%", certServiceMgrTiles.toString());
            StringUtils.replaceTokens(template, replacements, false);
        }
        return template;
    }

    /**
     * Maps a type ID to its icon name. Types 1 and 2 share the same icon, and any other ID yields
     * an empty string.
     */
    public static String getIconName(final int certServiceMgrType) {
        switch (certServiceMgrType) {
        case 1:
            return "csm-dtrust";
        case 2:
            return "csm-dtrust";
        default:
            return "";
        }
    }

    /**
     * Transforms a certificate service manager object into a <code>Map</code> with human readable placeholder names as
     * keys.
     * <p>
     * Note: For every database field that has been set in the certificate service manager, represented by the
     * <code>CertServiceMgr</code> object, a key/value pair is added to the returned <code>Map</code>. The key is the
     * placeholder name. The value is the database field value.
     *
     * @param certServiceMgr
     *            a <code>CertServiceMgr</code> object
     * @return the <code>Map</code> with placeholder keys and field value values
     */
    private final Map<String, Object> toMap(final CertServiceMgr certServiceMgr) {
        final Map<String, Object> certServiceMgrMap = AbstractDao.toMap(certServiceMgr);

        final Date creationTime = certServiceMgr.getCreationTime();
        addCreationTime(creationTime, certServiceMgrMap);

        // The type ID must not be null here, because intValue() is called on it.
        Long certServiceMgrType = certServiceMgr.getTypeId();
        certServiceMgrMap.put("csm-type", CertSrvMgrTypeLoader.getTypeName(certServiceMgrType));
        certServiceMgrMap.put("csm-icon", getIconName(certServiceMgrType.intValue()));

        return certServiceMgrMap;
    }

    /**
     * Puts the creation time under "creationtime", formatted for the request's locale; "" if there
     * is none.
     */
    private final void addCreationTime(final Date creationTime, final Map<String, Object> map) {
        map.put("creationtime", creationTime == null ? "" : DateUtil.formatDateTime(creationTime, getLocale()));
    }
}
