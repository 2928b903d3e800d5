/*
 * Reads and saves one signature history configuration per organisation for dashboard sessions;
 * DELETE is always refused. GET loads the organisation's configuration through the signature
 * history service. It overwrites the included fields with the service's field list for that
 * configuration and returns the configuration's attributes as the response map. POST looks up the
 * stored rows for the caller's organisation: with none it inserts a configuration built from the
 * request, with exactly one it updates that row, and with more than one it fails. After a
 * successful write it reads the configuration back and hands it to the scheduler's schedule check.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.secpki.bo.RemSigHstryConf;

public class SignatureHistoryConfigHandler extends LoginStepBase {

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet(final RequestContext requestContext,
            final Connection sqlConnection)
            throws SQLException, ServiceException, WorkflowException {
        // Only the bare endpoint exists, so any extra path segment fails as unknown before the
        // permission check runs.
        if(this.hasPathSegments())
            throw this.unknownEndpoint();

        if(!this.hasPermission("welroren.secsignid.rest.v1.SignatureHistoryConfiguration.getSignatureHistoryConfiguration"))
            throw new WorkflowException("User '" + session.getUserName()
                    + "' is not allowed to get signature history configuration.",
                    HttpURLConnection.HTTP_FORBIDDEN);

        try {
            final RemSigHstryConf conf = ServiceLocator.getInstance().getSignatureHistoryService().getSignatureHistoryConfig(getOrgId());
            // The stored included fields are replaced by the service's field list joined with
            // commas; for example, two fields A and B become "A,B".
            conf.setIncludedFields(StringUtils.join(ServiceLocator.getInstance().getSignatureHistoryService().getSignatureHistoryFields(conf), ","));
            // responseData is replaced as a whole by the attribute map of the configuration.
            this.responseData = AbstractDao.toMap(conf);
            return;
        } catch (SecSignException | ServiceException exception) {
            // Both service failures are rewrapped with the organisation id so the caller can see
            // which organisation failed.
            throw new ServiceException("Cannot return SignatureHistory configuration for orgID " + getOrgId()
                    , exception);
        }
    }

    @Override
    protected void doPost(final RequestContext requestContext,
                          final Connection sqlConnection)
        throws SQLException, ServiceException, WorkflowException{

        if (this.hasPathSegments())
            throw this.unknownEndpoint();

        if (!this.hasPermission("welroren.secsignid.rest.v1.SignatureHistoryConfiguration.updateSignatureHistoryConfiguration")) {
            throw new WorkflowException("User '" + session.getUserName()
                    + "' is not allowed to update signature history configuration.",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }


        final Long orgId = this.getOrgId();

        // The selector carries only the org id, so findByExample matches on the organisation
        // alone; the same object later serves as the update key.
        final RemSigHstryConf selector = new RemSigHstryConf();
        selector.setOrgId(orgId);
        final RemSigHstryConfDao historyDao = DaoFactory.getDao(RemSigHstryConfDao.class);
        final List<RemSigHstryConf> matches = historyDao.findByExample(selector, sqlConnection);

        if (matches.isEmpty()) {
            // On the first save no row exists, so the insert is built without null columns.
            final RemSigHstryConf insertedHistory = this.buildConfigFromRequest(false);
            try {
                historyDao.insert(insertedHistory, sqlConnection);
            } catch (ValidationException e) {
                throw newException("Cannot insert signature history config for org id " + orgId, e);
            }
        } else if (matches.size() > 1) {
            // Several rows for one organisation make the update ambiguous, so the request fails
            // instead of writing to all of them.
            throw newException(
                    "Cannot update signature history configuration. " +
                            "Found " + matches.size() + " entries for org id " + orgId +
                            " in database. Must be exactly 1.");
        } else {
            // With isUpdate true, request values that are missing become explicit null columns, so
            // the update clears them instead of keeping the stored ones.
            final RemSigHstryConf updatedHistory = this.buildConfigFromRequest(true);
            try {
                historyDao.update(updatedHistory, selector, sqlConnection);
            } catch (ValidationException e) {
                throw newException("Cannot update signature history config for org id " + orgId, e);
            }
        }

        try {
            // The configuration is read back through the service, not taken from the object just
            // built, so the scheduler checks what the service returns after the write.
            final RemSigHstryConf cfg = ServiceLocator.getInstance().getSignatureHistoryService().getSignatureHistoryConfig(orgId);
            ServiceLocator.getInstance().resolve(SignatureHistoryScheduler.class).checkSchedules(cfg, sqlConnection);
            return;
        } catch (WorkflowException | SecSignException | ServiceException e) {
            throw new ServiceException("Cannot check schedules after updating SignatureHistory configuration for orgID " + orgId, e);
        }
    }

    @Override
    protected void doDelete(final RequestContext requestContext,
            final Connection sqlConnection)
            throws WorkflowException {
        throw this.methodNotAllowed();
    }

    /**
     * Builds a {@link RemSigHstryConf remote signature process history configuration} from
     * a {@linkplain RequestContext http request}.
     *
     * @param isUpdate
     *      Determines whether the names of the attributes missing in the
     *      request are set as null attributes on the configuration.
     *
     * @return {@linkplain RemSigHstryConf remote signature process history
     * configuration} fulfilled with parameters from given
     * {@linkplain RequestContext request context}.
     */
    private RemSigHstryConf buildConfigFromRequest(final boolean isUpdate)
            throws ServiceException {
        // Organisation, modifying user and modification time always come from the session and the
        // clock, never from the request.
        final RemSigHstryConf config = new RemSigHstryConf();
        config.setOrgId(getOrgId());
        config.setModifiedByUserId(getUserId().getId());
        config.setModificationDate(new Date());
        final List<String> nullAttribs = new ArrayList<>();

        // Boolean.valueOf gives true only for "true" in any letter case. A missing or different
        // value gives false, so a flag absent from the request is switched off and is never
        // recorded as a null column.
        config.setEnabled(Boolean.valueOf(getParameter(new String[]{"enableremsighstry"})));

        // int if available
        final String deleteAfter = getParameter(new String[]{"deleteafterdays"});
        // An empty or missing value becomes a null column. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        if (StringUtils.isEmpty(deleteAfter)) {
            nullAttribs.add("deleteAfterDays");
        } else {
            config.setDeleteAfterDays(Integer.valueOf(deleteAfter));
        }

        config.setLogUserName(Boolean.valueOf(getParameter(new String[]{"logusername"})));
        config.setLogUserFirstName(Boolean.valueOf(getParameter(new String[]{"loguserfirstname"})));
        config.setLogUserLastName(Boolean.valueOf(getParameter(new String[]{"loguserlastname"})));
        config.setLogUserEmailAddr(Boolean.valueOf(getParameter(new String[]{"loguseremailaddr"})));
        config.setLogMobilePhoneNr(Boolean.valueOf(getParameter(new String[]{"logmobilephonenr"})));
        config.setLogUserDepartment(Boolean.valueOf(getParameter(new String[]{"loguserdepartment"})));
        config.setLogBrowserIpAddr(Boolean.valueOf(getParameter(new String[]{"logbrowseripaddr"})));
        config.setLogBrowserUserAgent(Boolean.valueOf(getParameter(new String[]{"logbrwsruseragent"})));
        config.setLogDocumentName(Boolean.valueOf(getParameter(new String[]{"logdocumentname"})));
        config.setLogSignatureType(Boolean.valueOf(getParameter(new String[]{"logsignaturetype"})));

        final String uiDateFormat = getParameter(new String[]{"uidateformat"});
        // Here only null counts as missing, so an empty string still goes through validatePattern.
        if (null != uiDateFormat) {
            try {
                // An invalid pattern stops the whole build, and the error names the field through
                // its localized label.
                DateUtils.validatePattern(uiDateFormat);
            } catch (final IllegalArgumentException exception) {
                throw new ServiceException("Error while setting the value for '"
                        + this.localize("70000721") + "' Reason: "
                        + exception.getLocalizedMessage(), exception);
            }
            config.setUiDateFormat(uiDateFormat);
        } else {
            nullAttribs.add("uiDateFormat");
        }

        final String exportDateFormat = getParameter(new String[]{"exportdateformat"});
        if (null != exportDateFormat) {
            try {
                DateUtils.validatePattern(exportDateFormat);
            } catch (final IllegalArgumentException exception) {
                throw new ServiceException("Error while setting the value for '"
                        + this.localize("70000722") + "' Reason: "
                        + exception.getLocalizedMessage(), exception);
            }
            config.setExportDateFormat(exportDateFormat);
        } else {
            nullAttribs.add("exportDateFormat");
        }

        // The exportorder list is stored comma-joined as the included fields; when it is absent,
        // "exportOrder" is recorded as a null column.
        if (this.hasParameter("exportorder"))
            config.setIncludedFields(String.join(",", this.getListParameter("exportorder")));
        else
            nullAttribs.add("exportOrder");

        // default export language is English
        final String lang = getParameter(new String[]{"exportlanguageid"});
        // Without a language parameter the id for "en" is used. A non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        if (null != lang) {
            config.setExportLanguageId(Long.valueOf(lang));
        } else {
            config.setExportLanguageId(Long.valueOf(EmailAddressUtil.getLanguageId("en")));
        }

        // The filter ids are set only when present, and they are never added to the null-column
        // list.
        if (this.hasParameter("fltremsigacttypeid"))
            config.setFilterRemSigActTypeIds(String.join(",", this.getListParameter("fltremsigacttypeid")));

        // Null columns are attached only for an update; on insert the collected names are dropped.
        if (isUpdate && !nullAttribs.isEmpty())
            config.setNullColumns(nullAttribs.toArray(new String[nullAttribs.size()]));

        return config;
    }

    @Override
    public StringBuilder render() {
        return null;
    }
}
