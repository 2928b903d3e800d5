package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.CertProfDomain;
import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CrtProfExpiryWrn;
import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;
import welroren.ca.certmanage.bo.RegAuthPinLetter;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.CertServiceMgr;

/**
 * REST resource that handles certificate profiles and their related data.
 */
public class CertProfileRestResource extends SmartcardRequestHandler {

	/**
	 * Gets the service that creates an {@link CertProfile}.
	 * 
	 * @see ServiceLocator#getCertProfileService()
	 * 
	 * @return Gets the service that creates an {@link CertProfile}.
	 * @throws WorkflowException
	 */
	private final CertProfileService getCertProfileService() throws WorkflowException {
		return ServiceLocator.getInstance().getCertProfileService();
	}

	/**
	 * Gets the complete list of certificate profiles.
	 * <p>
	 * To get the list of authorized certificate profiles as required by the smart
	 * card interface with optional deactivated certificate profiles, invoke
	 * <p>
	 * ActiveAssignedToUserOnly?MustBeAllowedForSoftkey=true&amp;MustBeAllowedForSmartcard=false
	 * <p>
	 * To get only the active (not deactivated) certificate profiles, invoke
	 * <p>
	 * ActiveOnly
	 * <p>
	 * Required permissions:
	 * <ul>
	 * <li>If "/ActiveAssignedToUserOnly" is requested:
	 * <ul>
	 * <li>"welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser"</li>
	 * </ul>
	 * </li>
	 * <li>Otherwise:
	 * <ul>
	 * <li>"welroren.secsignid.rest.v1.CertProfile.getCertProfileList"</li>
	 * </ul>
	 * </li>
	 * </ul>
	 * @param request The request with the URL suffix "/ActiveAssignedToUserOnly" or "/ActiveOnly"
	 * @throws SQLException 
	 * @throws ServiceException 
	 */
	@Override
	protected void doGet(RequestContext request, Connection connection) throws SQLException, ServiceException, WorkflowException {

		if (hasPathSegments()) {
			// For what users are the certificate profiles required?
			final boolean mustBeAllowedForSoftkey = Boolean.TRUE.equals(getBooleanParameter("MustBeAllowedForSoftkey"));
			final boolean mustBeAllowedForSmartcard = Boolean.TRUE.equals(getBooleanParameter("MustBeAllowedForSmartcard"));

			// Path keywords are matched ignoring case; any other first segment is parsed as a
			// profile ID by getPathLong. The soft key and smart card flags apply only to the two
			// keyword paths; the bare list passes false for both.
			if (getPathSegment(0).equalsIgnoreCase("ActiveAssignedToUserOnly")) {
				// Get the list of all authorized certificate profiles that can be assigned to him.
				responseData = getCertProfileList(false, true, mustBeAllowedForSoftkey, mustBeAllowedForSmartcard, request, connection);
			} else if (getPathSegment(0).equalsIgnoreCase("ActiveOnly")) {
				// Get the list of all active certificate profiles.
				responseData = getCertProfileList(true, false, mustBeAllowedForSoftkey, mustBeAllowedForSmartcard, request, connection);
			} else {
				// Get the complete details of the certificate profile with the given ID.
				responseData = getCertProfileDetails(getPathSegmentAsLong(0), false, request, connection);
			}
		} else {
			// Get the complete list of all certificate profiles.
			responseData = getCertProfileList(false, false, false, false, request, connection);
		}
	}

	/**
	 * Updates the certificate profile with the given ID and returns its data.
	 * <p>
	 * Required permissions:
	 * <ul>
	 * <li>To update the certificate profile:
	 * <ul>
	 * <li>"welroren.secsignid.rest.v1.CertProfile.updateCertProfile"</li>
	 * </ul>
	 * </li>
	 * <li>To create a certificate profile:
	 * <ul>
	 * <li>"welroren.secsignid.rest.v1.CertProfile.createCertProfile"</li>
	 * </ul>
	 * </li>
	 * </ul>
	 * @param request The request with the URL suffix "/CertProfile/{certProfileId}"
	 * @throws SQLException 
	 * @throws ServiceException 
	 */
	@Override
	protected void doPut(RequestContext request, Connection db) throws SQLException, ServiceException, WorkflowException {

		if (hasPathSegments()) {
			final String update = getParameter("update");
			Long certProfileId = getPathSegmentAsLong(0);

			// The update values are matched case-sensitively here, and these two branches do not
			// assign result. "status" and copying are handled inside updateCertProfile.
			if ("expiryWarn".equals(update)) {
				updateExpiryWarnTimes(certProfileId, request, db);

			} else if ("allowedDnsDomains".equals(update)) {
				updateAllowedDnsDomains(certProfileId, request, db);

			} else {
				responseData = updateCertProfile(certProfileId, request, db);
			}
		} else {
			// Create a new certificate profile and get its details.
			responseData = createCertProfile(request, db);
		}
	}

	/**
	 * Deletes the certificate profiles with the given IDs.
	 * <p>
	 * Required permission: "welroren.secsignid.rest.v1.CertProfile.deleteCertProfile"
	 * @param request The request with the URL suffix "/CertProfile/{certProfileId}"
	 */
	@Override
	protected void doDelete(RequestContext request, Connection db) throws WorkflowException {
		if (hasPathSegments()) {
			// getIdsFromPath(0) supplies the IDs as an array, so one request can delete
			// several profiles.
			deleteCertProfiles(getIdsFromPath(0).toArray(new Long[0]), request, db);

		} else {
			// DELETE is not allowed for the complete list.
			throw methodNotAllowed();
		}
	}

	/**
	 * Update the certificate profile with the given ID.
	 * @param certProfileId Is the certificate profile ID.
	 * @param request
	 * @return The complete details of the updated certificate profile.
	 * @throws WorkflowException 
	 * @throws ServiceException 
	 * @throws SQLException 
	 */
	private final Map<String, Object> updateCertProfile(Long certProfileId, RequestContext request, Connection db)
			throws WorkflowException, ServiceException, SQLException {

		requirePermission("welroren.secsignid.rest.v1.CertProfile.updateCertProfile");

		// Every branch except the copy falls through to getCertProfileDetails at the end, so the
		// response reflects the stored state.
		try {
			// What action shall be performed on the certificate profile?
			final String update = getParameter("update");
			final String copyToCertProfileName = getParameter("copytoprofilename");
			// A copytoprofilename parameter takes precedence over the update parameter: the
			// profile is copied instead of updated, and this branch returns directly without
			// re-reading the profile at the end.
			if (null != copyToCertProfileName) {
				logger.info("Copying certificate profile " + certProfileId + " to '" + copyToCertProfileName + "'.");

				// Get the organization ID that is required for all services.
				final Long orgId = getOrgId();

				// Get the old certificate profile with the given ID.
				final CertProfileService certProfService = this.getCertProfileService();
				final CertProfile certProfile = certProfService.getCertProfile(certProfileId, orgId);
				// Only a profile of the caller's organization can be copied; a missing one gives
				// 404. The loaded object is then reused as the insert template: its ID is cleared
				// so a new row is created, and the copy is always active and editable, whatever
				// the source was.
				if (null == certProfile)
					throw new WorkflowException("Certificate profile " + certProfileId
							+ " not found in organization with ID '" + copyToCertProfileName
							+ "'. Hence, cannot copy it.", HttpServletResponse.SC_NOT_FOUND);

				// Now copy the certificate profile.
				// Remove the old ID.
				certProfile.setId(null);
				// Enter the organization ID.
				certProfile.setOrgId(orgId);
				// Make the certificate profile active immediately.
				certProfile.setActive(Boolean.TRUE);
				// Make the certificate profile editable.
				certProfile.setReadOnly(Boolean.FALSE);
				// The new certificate profile has the given name.
				certProfile.setName(copyToCertProfileName);

				// In addition, copy also the extended key usage OIDs.
				final CrtProfExtKeyUsgDao crtProfExtKeyUsgDao = new CrtProfExtKeyUsgDao(request, this.getDatabase());
				final List<CrtProfExtKeyUsg> crtProfExtKeyUsgListCopied;
				try {
					// Create a copy of the certificate profile and get its new ID.
					final Long newCertProfileId = certProfService.createCertProfile(certProfile, getOrgId());
					
					// Prepare to get all extended key usage OIDs of the old certificate profile.
					final CrtProfExtKeyUsg crtProfExtKeyUsgTemplate = new CrtProfExtKeyUsg();
					// Extended key usages are found under the source profile's ID and reinserted
					// under the ID returned by createCertProfile; a source without any gets none.
					crtProfExtKeyUsgTemplate.setCertProfileId(certProfileId);
					crtProfExtKeyUsgListCopied = crtProfExtKeyUsgDao.findByExample(crtProfExtKeyUsgTemplate, db);
					if (!crtProfExtKeyUsgListCopied.isEmpty()) {
						// Prepare to update the certificate profile ID to that of the new one.
						for (CrtProfExtKeyUsg crtProfExtKeyUsg : crtProfExtKeyUsgListCopied) {
							crtProfExtKeyUsg.setCertProfileId(newCertProfileId);
						}

						// Enter the copied list to the database.
						crtProfExtKeyUsgDao.insertAll(crtProfExtKeyUsgListCopied, db);
					}
				} catch (Exception exception) {
					// Any failure while creating the copy or its key usages, database errors
					// included, is reported as 400.
					throw new WorkflowException("Certificate profile " + certProfileId
							+ " could not be copied to '" + copyToCertProfileName + "': "
							+ exception.getMessage(), HttpServletResponse.SC_BAD_REQUEST, exception);
				}

				// The response is built from the in-memory copy and the copied key usages, not
				// read back from the database.
				return certProfileToMap(certProfile, crtProfExtKeyUsgListCopied);

				// Only updating the status of certificate profile with the given ID?
			} else if ("status".equalsIgnoreCase(update)) {
				// Get the new status of the certificate profile.
				logger.info("Updating the status of certificate profile with ID " + certProfileId + ".");
				// Only the exact value "1" activates; any other value, or a missing status
				// parameter, deactivates.
				final boolean active = "1".equals(getParameter("status"));

				// Get the current status of the certificate profile from database.
				CertProfileService certProfileService = this.getCertProfileService();
				final CertProfile certProf = certProfileService.getCertProfile(certProfileId, getOrgId());
				if (null == certProf)
					throw new WorkflowException("Certificate profile " + certProfileId
							+ " not found in the organization. Hence, cannot update its status.",
							HttpServletResponse.SC_NOT_FOUND);

				long nRecords;
				// The service is called only when the requested status differs from the stored
				// one, so resending the current status changes nothing and skips the row count
				// check. A null stored flag counts as inactive. The update object carries only the
				// active flag.
				if (active != Boolean.TRUE.equals(certProf.isActive())) {
					// There has been requested a new status of the certificate profile.
					final CertProfile certProfUpd = new CertProfile();
					certProfUpd.setActive(active);
					nRecords = certProfileService.updateCertProfile(certProfileId, certProfUpd, getOrgId());

					// Exactly one row must change, otherwise 500. The message names read-only
					// profiles as a cause of a zero count.
					if (1 != nRecords)
						throw new WorkflowException("The database update of the status of certificate profile " + certProfileId
								+ " has changed " + nRecords + " database rows instead of 1. "
								+ "Please note: Read-only certificate profiles (blue background) "
								+ "can neither be edited nor removed.",
								HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}

				// Only updating the remaining certificate profile fields?
			} else {
				logger.info("Updating the certificate profile with ID " + certProfileId + ".");

				// Create a certificate profile from the request data.
				final List<String> nullAttributesList = new LinkedList<String>();
				final List<CrtProfExtKeyUsg> crtProfExtKeyUsgList = new ArrayList<>(5);
				// Built in update mode, so fields missing from the request are listed in
				// nullAttributes instead of being defaulted; the list is attached only when not
				// empty.
				final CertProfile crtProf = createCertProfileFromRequestData2(true, nullAttributesList, crtProfExtKeyUsgList);
				if (!nullAttributesList.isEmpty())
					crtProf.setNullColumns(nullAttributesList.toArray(new String[0]));

				// Update the certificate profile that is read from database.
				final CertProfileService certProfileService = this.getCertProfileService();
				long nRecords = certProfileService.updateCertProfile(certProfileId, crtProf, getOrgId());
				if (1 != nRecords)
					throw new WorkflowException("The database update of certificate profile " + certProfileId
							+ " has changed " + nRecords + " database rows instead of 1. "
							+ "Please note: Read-only certificate profiles (blue background) "
							+ "can neither be edited nor removed.",
							HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

				// Now update the certificate profile with all the selected OIDs for extended key usage.
				final CrtProfExtKeyUsgDao crtProfExtKeyUsgDao = new CrtProfExtKeyUsgDao(request, this.getDatabase());
				// First delete all old OIDs.
				final CrtProfExtKeyUsg templateOld = new CrtProfExtKeyUsg();
				templateOld.setCertProfileId(certProfileId);
				// Extended key usages are replaced wholesale: all rows of the profile are deleted,
				// then the request's list is inserted. So a request without any eku_ flag removes
				// them all. This runs only after the profile update changed exactly one row.
				crtProfExtKeyUsgDao.delete(templateOld, db);

				if (!crtProfExtKeyUsgList.isEmpty()) {
					// Prepare to update the certificate profile ID.
					for (CrtProfExtKeyUsg crtProfExtKeyUsg : crtProfExtKeyUsgList) {
						crtProfExtKeyUsg.setCertProfileId(certProfileId);
					}

					// Enter the complete list to the database.
					crtProfExtKeyUsgDao.insertAll(crtProfExtKeyUsgList, db);
				}
			}
		} catch (ValidationException dbException) {
			// Only ValidationException is translated here; other exceptions leave this method
			// unchanged.
			throw new WorkflowException(
					"A certificate profile shall be updated but a database error occured: " + dbException.getMessage(),
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR, dbException);
		}

		// Finally return the updated certificate profile.
		return getCertProfileDetails(certProfileId, false, request, db);
	}

	/**
	 * Updates the different days before and type of warnings of the given certificate profile.
	 * @param certProfileId Represents the certificate profile ID.
	 * @param request
	 */
	private final void updateExpiryWarnTimes(Long certProfileId, RequestContext request, Connection db)
			throws WorkflowException, SQLException {

		// Same update permission as updateCertProfile, checked with isPermitted and answered with
		// an explicit 403.
		if (!hasPermission("welroren.secsignid.rest.v1.CertProfile.updateCertProfile"))
			throw new WorkflowException("User '" + session.getUserName()
					+ "' is not allowed to update the expiration warning times of a certificate profile.",
					HttpServletResponse.SC_FORBIDDEN);

		// Check that the given certificate profile ID is valid.
		checkCertProfileExists(certProfileId, request, db);

		// Get all the expiry warning times.
		final Set<CrtProfExpiryWrn> crtProfExpiryWrnInputSet = new HashSet<>();
		// Entries are read as daysBeforeExpiry0, daysBeforeExpiry1 and so on, up to the first
		// missing index; anything after a gap is ignored. No entries at all means every stored
		// warning of the profile is removed.
		for (int i = 0;; ++i) {
			final String strParam = getParameter("daysBeforeExpiry" + i);
			if (null == strParam) {
				// There is no more crtProfExpiryWrn input.
				break;
			}

			// Days are stored as minutes: 30 days becomes 30 * 1440 = 43200. A non-numeric value
			// throws NumberFormatException from Long.parseLong. A missing warnRegistAuthN or
			// warnCertHolderN counts as false, as does any text other than "true" in any case.
			final CrtProfExpiryWrn crtProfExpiryWrnInput = new CrtProfExpiryWrn();
			// The warning time is stored in minutes.
			crtProfExpiryWrnInput.setWarnTime(Long.parseLong(strParam) * 1440L);
			crtProfExpiryWrnInput
					.setWarnRegistAuth(Boolean.valueOf(getParameter("warnRegistAuth" + i)));
			crtProfExpiryWrnInput
					.setWarnCertHolder(Boolean.valueOf(getParameter("warnCertHolder" + i)));
			crtProfExpiryWrnInput.setCertProfileId(certProfileId);

			// Inputs that are equal under CrtProfExpiryWrn equality collapse into one entry. The
			// diff below relies on that same equality to match input against stored rows.
			crtProfExpiryWrnInputSet.add(crtProfExpiryWrnInput);
		}

		// Get the old warning time entries.
		final CrtProfExpiryWrnDao crtProfExpiryWrnDao = new CrtProfExpiryWrnDao(request, this.getDatabase());
		final CrtProfExpiryWrn crtProfExpiryWrnTemplate = new CrtProfExpiryWrn();
		crtProfExpiryWrnTemplate.setCertProfileId(certProfileId);
		final List<CrtProfExpiryWrn> crtProfExpiryWrnFoundList = crtProfExpiryWrnDao.findByExample(crtProfExpiryWrnTemplate, db);
		// The stored rows become a set, so the two loops below touch only the differences. Rows
		// absent from the input are deleted, inputs absent from the stored rows are inserted, and
		// equal ones are left alone. Deletes run before inserts.
		final Set<CrtProfExpiryWrn> crtProfExpiryWrnOldSet = new HashSet<>(crtProfExpiryWrnFoundList);

		/* Delete all old warning time entries that shall be removed due to their absence in the input.
		 */
		for (final CrtProfExpiryWrn crtProfExpiryWrn : crtProfExpiryWrnOldSet) {
			if (!crtProfExpiryWrnInputSet.contains(crtProfExpiryWrn)) {
				// This expiry warning entry is no longer requested.
				long nRecords;
				try {
					nRecords = crtProfExpiryWrnDao.delete(crtProfExpiryWrn, db);
				} catch (Exception exception) {
					throw new WorkflowException(
							"Could not delete the CrtProfExpiryWrn with user certificate profile ID " + certProfileId
									+ " and warn time '" + crtProfExpiryWrn.getWarnTime() + " before certificate expiration: "
									+ exception.getMessage(),
							HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception);
				}
				// Each delete must remove exactly one row, otherwise 500.
				if (1 != nRecords)
					throw new WorkflowException("The deletion of the CrtProfExpiryWrn with certificate profile ID " + certProfileId
							+ " and warn time '" + crtProfExpiryWrn.getWarnTime() + " before certificate expiration"
							+ " has removed " + nRecords + " database rows instead of 1.",
							HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}

		/* Insert all new warning time entries which are not available in the old collection.
		 */
		for (final CrtProfExpiryWrn crtProfExpiryWrn : crtProfExpiryWrnInputSet) {
			if (!crtProfExpiryWrnOldSet.contains(crtProfExpiryWrn)) {
				// This expiry warning entry is new.
				try {
					crtProfExpiryWrnDao.insert(crtProfExpiryWrn, db);
				} catch (Exception exception) {
					throw new WorkflowException("Could not insert the CrtProfExpiryWrn with certificate profile ID " + certProfileId
							+ " and warn time '" + crtProfExpiryWrn.getWarnTime() + " before certificate expiration: "
							+ exception.getMessage(),
							HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception);
				}
			}
		}
	}

	/**
	 * Updates the allowed DNS domains of the given certificate profile.
	 * @param certProfileId Represents the certificate profile ID.
	 * @param request
	 */
	private final void updateAllowedDnsDomains(Long certProfileId, RequestContext request, Connection db)
			throws WorkflowException, SQLException {

		if (!hasPermission("welroren.secsignid.rest.v1.CertProfile.updateCertProfile"))
			throw new WorkflowException("User '" + session.getUserName()
					+ "' is not allowed to update the allowed DNS domain names of a certificate profile.",
					HttpServletResponse.SC_FORBIDDEN);

		// Check that the given certificate profile ID is valid.
		checkCertProfileExists(certProfileId, request, db);

		// Get all the allowed DNS domains.
		final Set<CertProfDomain> certProfDomainInputSet = new HashSet<>();
		// Same scheme as the expiry warnings: allowedDnsDomain0, allowedDnsDomain1 and so on, up
		// to the first missing index. Values are stored as given, with duplicates collapsed by
		// CertProfDomain equality.
		for (int i = 0;; ++i) {
			final String strParam = getParameter("allowedDnsDomain" + i);
			if (null == strParam) {
				// There is no more allowed DNS domain entry.
				break;
			}

			final CertProfDomain certProfDomainInput = new CertProfDomain();
			certProfDomainInput.setDnsDomain(strParam);
			certProfDomainInput.setCertProfileId(certProfileId);
			certProfDomainInputSet.add(certProfDomainInput);
		}

		// Get the old allowed DNS domains.
		final CertProfDomainFactory certProfDomainDao = new CertProfDomainFactory(request, this.getDatabase());
		final CertProfDomain certProfDomainTemplate = new CertProfDomain();
		certProfDomainTemplate.setCertProfileId(certProfileId);
		final List<CertProfDomain> certProfDomainFoundList = certProfDomainDao.findByExample(certProfDomainTemplate, db);
		// Diff by set membership: absent domains are deleted, each of which must remove exactly
		// one row; new ones are inserted and unchanged ones kept.
		final Set<CertProfDomain> certProfDomainOldSet = new HashSet<>(certProfDomainFoundList);

		/* Delete all old allowed DNS domains that shall be removed due to their absence in the input.
		 */
		for (final CertProfDomain certProfDomain : certProfDomainOldSet) {
			if (!certProfDomainInputSet.contains(certProfDomain)) {
				// This allowed DNS domain is no longer requested.
				long nRecords;
				try {
					nRecords = certProfDomainDao.delete(certProfDomain, db);
				} catch (Exception exception) {
					throw new WorkflowException("Could not delete the CertProfDomain with "
							+ "certificate profile ID " + certProfileId + " and DNS domain '"
							+ certProfDomain.getDnsDomain() + ": " + exception.getMessage(),
							HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception);
				}
				if (1 != nRecords)
					throw new WorkflowException("The deletion of the CertProfDomain with certificate profile ID " + certProfileId
							+ " and DNS domain '" + certProfDomain.getDnsDomain()
							+ " has removed " + nRecords + " database rows instead of 1.",
							HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}

		/* Insert all new allowed DNS domains which are not available in the old collection.
		 */
		for (final CertProfDomain certProfDomain : certProfDomainInputSet) {
			if (!certProfDomainOldSet.contains(certProfDomain)) {
				// This allowed DNS domain is new.
				try {
					certProfDomainDao.insert(certProfDomain, db);
				} catch (Exception exception) {
					throw new WorkflowException("Could not insert the CertProfDomain with "
							+ "user certificate profile ID " + certProfileId + " and DNS domain '"
							+ certProfDomain.getDnsDomain() + ": " + exception.getMessage(),
							HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception);
				}
			}
		}
	}

	/**
	 * Create a new certificate profile from the request data.
	 * @param request
	 * @return The complete details of the new certificate profile.
	 * @throws WorkflowException 
	 */
	private final Map<String, Object> createCertProfile(RequestContext request, Connection db)
			throws WorkflowException {

		requirePermission("welroren.secsignid.rest.v1.CertProfile.createCertProfile");

		// Create a certificate profile from the request data.
		final List<String> nullAttributesList = new LinkedList<String>();
		final List<CrtProfExtKeyUsg> crtProfExtKeyUsgList = new ArrayList<>(5);
		// Built in create mode: organization, active and read-only flags are set, and
		// nullAttributes stays unused.
		final CertProfile crtProf = createCertProfileFromRequestData2(false, nullAttributesList, crtProfExtKeyUsgList);
		logger.info("Creating the certificate profile '" + crtProf.getName() + "'.");

		// Access to the selected OIDs for extended key usage.
		final CrtProfExtKeyUsgDao crtProfExtKeyUsgDao = new CrtProfExtKeyUsgDao(request, this.getDatabase());
		try {
			// Create the certificate profile.
			getCertProfileService().createCertProfile(crtProf, getOrgId());

			// Now update the certificate profile with all the selected OIDs for extended key usage.
			final Long certProfileId = crtProf.getId();
			if (!crtProfExtKeyUsgList.isEmpty()) {
				// Prepare to update the certificate profile ID.
				for (CrtProfExtKeyUsg crtProfExtKeyUsg : crtProfExtKeyUsgList) {
					crtProfExtKeyUsg.setCertProfileId(certProfileId);
				}

				// Enter the complete list to the database.
				crtProfExtKeyUsgDao.insertAll(crtProfExtKeyUsgList, db);
			}
		} catch (Exception exception) {
			// Service and key usage insert failures all map to 400.
			throw new WorkflowException("Certificate profile could not be created: " + exception.getMessage(),
					HttpServletResponse.SC_BAD_REQUEST, exception);
		}

		// The response comes from the request-built object, not from the database.
		return certProfileToMap(crtProf, crtProfExtKeyUsgList);
	}

	/**
	 * Deletes the certificate profiles with the given IDs.
	 * @param certProfileIds The IDs of the certificate profiles to delete.
	 * @param request
	 */
	private final void deleteCertProfiles(final Long[] certProfileIds, RequestContext request, Connection db)
			throws WorkflowException {

		if (!hasPermission("welroren.secsignid.rest.v1.CertProfile.deleteCertProfile"))
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to delete a certificate profile.",
					HttpServletResponse.SC_FORBIDDEN);

		// A null ID array is a no-op, but only after the permission check.
		if (certProfileIds == null) {
			// Nothing to delete.
			return;
		}

		final CrtProfExtKeyUsgDao crtProfExtKeyUsgDao = new CrtProfExtKeyUsgDao(request, this.getDatabase());
		final Long orgId = getOrgId();
		// IDs are handled in array order. The first failure ends the loop with an exception, after
		// the earlier IDs have already been processed.
		for (Long certProfileId : certProfileIds) {
			logger.info("Deleting certificate profile " + certProfileId + ".");
			long nRecords;
			try {
				// First delete all selected OIDs for extended key usage.
				final CrtProfExtKeyUsg templateOld = new CrtProfExtKeyUsg();
				templateOld.setCertProfileId(certProfileId);
				// The profile's key usage rows are deleted before the profile row itself.
				crtProfExtKeyUsgDao.delete(templateOld, db);

				// Delete the certificate profile.
				nRecords = getCertProfileService().deleteCertProfile(certProfileId, orgId);

			} catch (Exception exception) {
				throw new WorkflowException("Certificate profile " + certProfileId + " cannot be deleted: "
						+ exception.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception);
			}

			// Exactly one profile row must be removed per ID; per the message, read-only profiles
			// give zero.
			if (1 != nRecords)
				throw new WorkflowException("The deletion of certificate profile " + certProfileId + " has removed " + nRecords
						+ " database rows instead of 1. " + "Please note: Read-only certificate profiles (blue background) "
						+ "can neither be edited nor removed.",
						HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Gets the details of the certificate profile with the given ID.
	 * <p>
	 * <b>Required permissions</b>
	 * <p>
	 * <ul>
	 * <li>If the smart card renewal URL is requested:
	 * <ul>
	 * <li>none -- a valid smart card renewal ticket belonging to the certificate profile ID has
	 * been presented</li>
	 * </ul>
	 * </li>
	 * <li>If all certificate profiles of the user's organization are allowed:
	 * <ul>
	 * <li>"welroren.secsignid.rest.v1.CertProfile.getCertProfileDetails"</li>
	 * </ul>
	 * </li>
	 * <li>If only the certificate profiles assigned to the user are allowed:
	 * <ul>
	 * <li>"welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser"</li>
	 * </ul>
	 * </li>
	 * </ul>
	 *
	 * @param certProfileId The ID of the certificate profile.
	 * @param smartcardRenewal True if the current session user has presented a valid smart card
	 *        renewal ticket. If so, the user is authorized to get the details of his own smart
	 *        card's certificate profile.
	 * @throws WorkflowException Service invocation is not permitted because of either missing
	 *         access rights or because the requested certificate profile is not assigned to the
	 *         user.
	 * @throws SQLException 
	 * @throws ServiceException 
	 */
	protected Map<String, Object> getCertProfileDetails(final Long certProfileId, boolean smartcardRenewal, RequestContext request, Connection db)
			throws WorkflowException, SQLException, ServiceException {

		// If all certificate profiles of the current user's organization are allowed:
		boolean mustBeAssignedToUser;
		// Permission ladder, first match wins. A renewal ticket or the getCertProfileDetails
		// permission allows any profile of the organization. getCertProfileListForUser allows only
		// profiles assigned to the user. Anything else gets 403.
		if (smartcardRenewal) {
			logger.debug("The current session user has presented a valid smartcard renewal ticket and "
					+ "is therefore allowed to request details about the certificate profile with " + "ID "
					+ certProfileId + " belonging to his own smartcard.");
			mustBeAssignedToUser = false;

		} else if (hasPermission("welroren.secsignid.rest.v1.CertProfile.getCertProfileDetails")) {
			// The user is allowed to get the details of any certificate profile.
			mustBeAssignedToUser = false;

		} else if (hasPermission("welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser")) {
			// If only the certificate profiles assigned to the user are allowed:
			logger.debug("User '" + session.getUserName()
					+ "' is only allowed to get the details of certificate profiles assigned to him.");
			mustBeAssignedToUser = true;

		} else {
			throw new WorkflowException("User '" + session.getUserName()
					+ "' is not allowed to get the details of a certificate profile.",
					HttpServletResponse.SC_FORBIDDEN);
		}

		// Is there more than one URL path segment?
		if (getPathSegmentCount() > 1) {
			// Only a single ID segment is accepted; longer paths are refused, but only after the
			// permission ladder.
			throw methodNotAllowed();
		}

		// Get the certificate profile with its ID and the organization ID of the user.
		final List<CertProfile> certProfList;
		try {
			CertProfileService certProfileService = this.getCertProfileService();
			// The lookup filters by ID, user and organization. With mustBeAssignedToUser, an
			// existing profile that is not assigned to the user yields an empty list, which below
			// becomes the same 404 as an unknown ID. Lookup exceptions also map to 404.
			certProfList = certProfileService.listFilteredCertProfiles(certProfileId, session.getUserId().getId(),
					getOrgId(), false, mustBeAssignedToUser, false, false);
		} catch (Exception exception) {
			throw new WorkflowException("CertProfile with ID " + certProfileId
					+ " could not be retrieved from the database: " + exception.getMessage(),
					HttpServletResponse.SC_NOT_FOUND, exception);
		}

		final int nProfDatasets = certProfList.size();
		// Exactly one row is expected; both none and duplicates are reported as 404.
		if (nProfDatasets < 1)
			throw new WorkflowException("CertProfile with ID " + certProfileId + " could not be found.",
					HttpServletResponse.SC_NOT_FOUND);
		if (nProfDatasets > 1)
			throw new WorkflowException("CertProfile with ID " + certProfileId + " found " + nProfDatasets
					+ " times in the database.", HttpServletResponse.SC_NOT_FOUND);
		final CertProfile certProfile = certProfList.get(0);

		// Get the related extended key usage OIDs.
		final CrtProfExtKeyUsgDao crtProfExtKeyUsgDao = new CrtProfExtKeyUsgDao(request, this.getDatabase());
		final CrtProfExtKeyUsg template = new CrtProfExtKeyUsg();
		template.setCertProfileId(certProfileId);
		final List<CrtProfExtKeyUsg> crtProfExtKeyUsgList;
		try {
			crtProfExtKeyUsgList = crtProfExtKeyUsgDao.findByExample(template, db);
		} catch (Exception exception) {
			throw new WorkflowException("Extended key usage OIDs for the CertProfile with ID "
					+ certProfileId + " could not be found", HttpServletResponse.SC_NOT_FOUND, exception);
		}

		// Get a map from the certificate profile.
		Map<String, Object> resultMap = certProfileToMap(certProfile, crtProfExtKeyUsgList);

		// Get additional data from other tables.
		RegAuthPinLetter regAuthPinLetter = null;
		// The PIN letter is looked up in the profile's PIN letter organization, not the caller's.
		// Without an ID, pinLetterToMap receives null.
		if (certProfile.getRegAuthPinLetterId() != null) {
			regAuthPinLetter = new RegAuthPinLetterService2(request, this.getDatabase()).getPinLetter(
					certProfile.getRegAuthPinLetterId(), certProfile.getPinLetterOrgId(), db);
		}
		// Add data to result map
		resultMap.putAll(pinLetterToMap(regAuthPinLetter));

		// Get additional data from other tables.
		CertServiceMgr certServiceMgr = null;
		// The service manager is looked up in the caller's organization. Its name is "" when none
		// is found, never null.
		if (certProfile.getCertServiceMgrId() != null) {
			certServiceMgr = ServiceLocator.getInstance().getCertServiceMgrFacade()
					.getCertServiceMgrById(certProfile.getCertServiceMgrId(), getOrgId());
		}
		// Add data to result map
		resultMap.put("certservicemgrname", null == certServiceMgr ? "" : certServiceMgr.getName());

		// Get all expiry reminder warning times of the certificate profile from the database and
		// list them.
		final CrtProfExpiryWrnDao crtProfExpiryWrnDao = new CrtProfExpiryWrnDao(request, this.getDatabase());
		final CrtProfExpiryWrn crtProfExpiryWrnTemplate = new CrtProfExpiryWrn();
		crtProfExpiryWrnTemplate.setCertProfileId(certProfileId);
		final List<CrtProfExpiryWrn> crtProfExpiryWrnList;
		try {
			crtProfExpiryWrnList = crtProfExpiryWrnDao.findByExample(crtProfExpiryWrnTemplate, db);
		} catch (Exception exception) {
			throw new WorkflowException("Expiration warning times for the CertProfile with ID "
					+ certProfileId + " could not be found", HttpServletResponse.SC_NOT_FOUND, exception);
		}

		// Expiry warnings are keyed "0", "1" and so on, in the order the DAO returns them. With
		// none, the key is still present with a null value.
		if (!crtProfExpiryWrnList.isEmpty()) {

			// Prepare all expiry entries for the client user.
			final Map<String, Map<String, Object>> dataMap = new HashMap<>();
			int index = 0;
			for (final CrtProfExpiryWrn expiryWarn : crtProfExpiryWrnList) {
				// Get a map from each expiry warning entry.
				final Map<String, Object> map = expiryWarnToMap(expiryWarn);
				dataMap.put(Integer.toString(index), map);
				++index;
			}

			resultMap.put("expirywarntimes", dataMap);
		} else {
			// There is no expiry warning data.
			resultMap.put("expirywarntimes", null);
		}

		// Get all allowed DNS domains of the certificate profile from the database and list them.
		final CertProfDomainFactory certProfDomainDao = new CertProfDomainFactory(request, this.getDatabase());
		final CertProfDomain certProfDomainTemplate = new CertProfDomain();
		certProfDomainTemplate.setCertProfileId(certProfileId);
		final List<CertProfDomain> certProfDomainList;
		try {
			certProfDomainList = certProfDomainDao.findByExample(certProfDomainTemplate, db);
		} catch (Exception exception) {
			throw new WorkflowException("Allowed DNS domains for the CertProfile with ID " + certProfileId
					+ " could not be found", HttpServletResponse.SC_NOT_FOUND, exception);
		}

		// Same format as the expiry warnings, under "alloweddnsdomains".
		if (!certProfDomainList.isEmpty()) {

			// Prepare all allowed DNS domain entries for the client user.
			final Map<String, Map<String, Object>> dataMap = new HashMap<>();
			int index = 0;
			for (final CertProfDomain certProfDomain : certProfDomainList) {
				// Get a map from each allowed DNS domain entry.
				final Map<String, Object> map = AbstractDao.toMap(certProfDomain);
				dataMap.put(Integer.toString(index), map);
				++index;
			}

			resultMap.put("alloweddnsdomains", dataMap);
		} else {
			// There is no allowed DNS domain data.
			resultMap.put("alloweddnsdomains", null);
		}

		return resultMap;
	}

	/**
	 * Gets all authorized certificate profiles that can be assigned to the current user.
	 * 
	 * @param activeOnly If true, only the activated certificate profiles are regarded.
	 * @param assignedToUserOnly If true, only the certificate profiles assigned to the session user
	 *        are listed.
	 * @param mustBeAllowedForSoftkey If true, only certificate profiles that are allowed to be
	 *        stored on a software token keystore are listed.
	 * @param mustBeAllowedForSmartcard If true, only certificate profiles that are allowed to be
	 *        stored on a smart card are listed.
	 * @param request
	 * @throws SQLException 
	 * @throws ServiceException 
	 * @return The map containing the available certificate profile IDs as keys.
	 */
	private final Map<String, Object> getCertProfileList(boolean activeOnly,
			boolean assignedToUserOnly, boolean mustBeAllowedForSoftkey, boolean mustBeAllowedForSmartcard, RequestContext request, Connection db)
			throws SQLException, ServiceException, WorkflowException {

		// Check if the current session user has the appropriate permissions.
		if (assignedToUserOnly) {
			// The user-only list and the full list need different permissions; the soft key and
			// smart card filters need none of their own.
			if (!hasPermission("welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser"))
				throw new WorkflowException("User '" + session.getUserName()
						+ "' is not allowed to get his list of certificate profiles.",
						HttpServletResponse.SC_FORBIDDEN);
		} else {
			if (!hasPermission("welroren.secsignid.rest.v1.CertProfile.getCertProfileList"))
				throw new WorkflowException("User '" + session.getUserName()
						+ "' is not allowed to get the complete list of certificate profiles.",
						HttpServletResponse.SC_FORBIDDEN);
		}

		long startTime = System.currentTimeMillis();

		// The resulting certificate profiles by their IDs.
		final Map<String, Object> allowedCertProfMap = new HashMap<>();

		// Get the SecSign ID of the current session user.
		SecSignID secSignID = this.findSecSignId(session.getUserName(), true, request, db);
		final CertProfileService certProfileService = this.getCertProfileService();
		// The user ID comes from the caller's SecSign ID, looked up by user key, not from
		// session.getUserId() as in getCertProfileDetails.
		final List<CertProfile> profileList = certProfileService.listFilteredCertProfiles(null, secSignID.getUserId(),
				getOrgId(), activeOnly, assignedToUserOnly, mustBeAllowedForSoftkey, mustBeAllowedForSmartcard);

		// Add all listed certificate profiles to the result.
		for (final CertProfile userSecSignIDs : profileList) {

			// Get a map from each part of the profile list result.
			Map<String, Object> tempProfileMap = certProfileToMap(userSecSignIDs, null);
			// Keys are the profile IDs as text, for example "42". Key usages are not included
			// (null list). Two profiles with the same ID keep only the last one.
			allowedCertProfMap.put(String.valueOf(userSecSignIDs.getId()), tempProfileMap);
		}

		// Last time after generating the complete certificate profile list.
		long endTime = System.currentTimeMillis();
		logger.info("Certificate profile list (REST '" + getClassName() + "') in " + (endTime - startTime)
				+ " milliseconds generated.");

		return allowedCertProfMap;
	}

	/**
	 * Checks if there exists a certificate profile with the given ID within the current user's organization.
	 * @param certProfileId
	 * @param request
	 * @throws WorkflowException If a database error occurred or if there is no certificate profile with the given ID.
	 */
	private final void checkCertProfileExists(Long certProfileId, RequestContext request, Connection db)
			throws WorkflowException {

		// Get the organization ID that is required for all services.
		final Long orgId = getOrgId();

		// Try to get the old certificate profile with the given ID.
		final CertProfile certProfile;
		try {
			final CertProfileService certProfService = this.getCertProfileService();
			certProfile = certProfService.getCertProfile(certProfileId, orgId);
		} catch (Exception exception) {
			throw new WorkflowException(
					"Could not look for a certificate profile with ID " + certProfileId
							+ " in the organization with ID " + orgId,
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception);
		}
		// A missing profile gives 400 here, unlike the 404 in getCertProfileDetails; lookup
		// failures give 500.
		if (null == certProfile)
			throw new WorkflowException("There is no certificate profile with ID " + certProfileId
					+ " in the organization with ID " + orgId, HttpServletResponse.SC_BAD_REQUEST);
	}

	/**
	 * A CertProfile-Object is created with the values set in the html-dialog.
	 * 
	 * @param update Unlike creating objects, updating objects does not initialize a new object. Therefore, some fields
	 *        like "active" and "readOnly" must not be set with default values.
	 * @param nullAttributes This list receives the field names of all those certificate profile
	 *        attributes that have a null value after this method has initialized the certificate profile.
	 * @param crtProfExtKeyUsgList This list receives the selected extended key usages.
	 * @return CertProfile-Object that contains the values set in the update-dialog.
	 * @throws WorkflowException If any of the mandatory values in the input is not set or if there are inconsistent or
	 *         conflicting field values.
	 */
	@NotNull
	private final CertProfile createCertProfileFromRequestData2(boolean update, List<String> nullAttributes, List<CrtProfExtKeyUsg> crtProfExtKeyUsgList)
			throws WorkflowException {

		// Both lists are appended to, not replaced, so callers pass in empty ones. nullAttributes
		// receives entries only when update is true.
		Objects.requireNonNull(nullAttributes, "createCertProfileFromRequestData() nullAttributes is null.");
		Objects.requireNonNull(crtProfExtKeyUsgList, "createCertProfileFromRequestData() crtProfExtKeyUsgList is null.");

		// The ID is left empty.
		CertProfile certProf = new CertProfile();

		// On create, the profile gets the caller's organization and is active and editable. On
		// update these setters are not called, so the object built here does not set them.
		if (!update) {
			// Auto-set organization ID of certificate profile.
			certProf.setOrgId(getOrgId());

			certProf.setActive(true);
			certProf.setReadOnly(false);
		}

		// Tenant visibility flags for this certificate profile.
		certProf.setTenantVisibility(BooleanUtil.valueOrDefault(getLongParameter("tenantvisibilityid"), TenantVisibilityBL.VISIBLE_ONLY_ON_PARENT));

		// The request must carry either an RSA key size or an ECC curve OID. A curve OID together
		// with rsakeybits or rsakeybitsa is rejected with 400. Also, rsakeybitsa alone does not
		// pass the first check, so rsakeybitsa without rsakeybits and without a curve also gives
		// 400. Example: rsakeybits=2048 with rsakeybitsa=2048 passes; ecccurveoid with rsakeybitsa
		// fails.
		Long rsaKeyBits = getLongParameter("rsakeybits");
		Long rsaKeyBitsA = getLongParameter("rsakeybitsa");
		String curveOid = getParameter("ecccurveoid");

		// A certificate profile must contain either an RSA key length or an ECC curve OID. Never
		// both of them and not none of them.
		if (null == rsaKeyBits && null == curveOid)
			throw new WorkflowException("A certificate profile must contain either the number of RSA key bits "
					+ "or the ECC curve OID.", HttpServletResponse.SC_BAD_REQUEST);
		else if (!((null == rsaKeyBits && null == rsaKeyBitsA) || null == curveOid))
			throw new WorkflowException("A certificate profile must contain either the number of RSA key bits "
					+ "or the ECC curve OID, not both of them.", HttpServletResponse.SC_BAD_REQUEST);

		/// A certificate profile must contain either an RSA key length or an ECC curve OID. The other field must be null.
		if (update && null == rsaKeyBits)
			nullAttributes.add("rsaKeyBits");
		certProf.setRsaKeyBits(rsaKeyBits);

		// The names added to nullAttributes are kept exactly as spelled, with mixed casing such as
		// "rsaKeyBitsa", "wincaconfigname" and "RegAuthPinLetterId".
		if (update && null == rsaKeyBitsA)
			nullAttributes.add("rsaKeyBitsa");
		certProf.setRsaKeyBitsA(rsaKeyBitsA);

		if (update && null == curveOid)
			nullAttributes.add("eccCurveOid");
		certProf.setEccCurveOid(curveOid);

		// Get CSR upload selection mode
		certProf.setCsrUploadSel(getLongParameter("csruploadsel"));

		certProf.setName(getParameter("profilename"));

		String customer = getParameter("customer");
		if (update && null == customer)
			nullAttributes.add("customer");
		certProf.setCustomer(customer);

		// The numeric and flag fields set directly from parameters are never reported in
		// nullAttributes. On update, a missing parameter among them is passed on as read, not
		// listed for clearing.
		certProf.setValidDays(getLongParameter("validdays"));
		certProf.setHashAlgId(getLongParameter("hashalgid"));
		certProf.setGenRandomPwd(getBooleanParameter("genrandompwd"));
		certProf.setPasswordSendModeId(getLongParameter("passwordsendmodeid"));
		certProf.setAllowPrivKeyDownld(getBooleanParameter("allowprivkeydownld"));
		certProf.setDelPrivKeyOnDownld(getBooleanParameter("delprivkeyondownld"));
		certProf.setSendPrKeyDwnldLink(getBooleanParameter("sendprkeydwnldlink"));
		certProf.setSubjFromUsername(getBooleanParameter("subjfromusername"));
		certProf.setAllowForSoftkeys(getBooleanParameter("allowforsoftkeys"));
		certProf.setAllowForSmartcards(getBooleanParameter("allowforsmartcards"));
		certProf.setAutoRenew(getBooleanParameter("autorenew"));
		certProf.setRevokeAtRenewal(getBooleanParameter("revokeatrenewal"));
		certProf.setLockUserIfCrtInval(getBooleanParameter("lockuserifcrtinval"));
		certProf.setValidNotBeforeEdit(getBooleanParameter("validnotbeforeedit"));
		certProf.setSubmitterEmailMand(getBooleanParameter("submitteremailmand"));
		certProf.setProcedureNameMand(getBooleanParameter("procedurenamemand"));
		certProf.setConfirmIdentified(getBooleanParameter("confirmidentified"));

		// subjectDn attributes.

		final String commonNameVal = getParameter("commonnameval");
		if (update && null == commonNameVal)
			nullAttributes.add("commonNameVal");
		certProf.setCommonNameVal(commonNameVal);

		certProf.setCommonNameSel(getLongParameter("commonnamesel"));

		final String givenNameVal = getParameter("givennameval");
		if (update && null == givenNameVal)
			nullAttributes.add("givenNameVal");
		certProf.setGivenNameVal(givenNameVal);
		certProf.setGivenNameSel(getLongParameter("givennamesel"));

		final String surNameVal = getParameter("surnameval");
		if (update && null == surNameVal)
			nullAttributes.add("surNameVal");
		certProf.setSurNameVal(surNameVal);
		certProf.setSurNameSel(getLongParameter("surnamesel"));

		certProf.setSerialNumberSel(getLongParameter("serialnumbersel"));

		final String titleVal = getParameter("titleval");
		if (update && null == titleVal)
			nullAttributes.add("titleVal");
		certProf.setTitleVal(titleVal);
		certProf.setTitleSel(getLongParameter("titlesel"));

		final String countryNameVal = getParameter("countrynameval");
		if (update && null == countryNameVal)
			nullAttributes.add("countryNameVal");
		certProf.setCountryNameVal(countryNameVal);
		certProf.setCountryNameSel(getLongParameter("countrynamesel"));

		final String stateOrProvinceVal = getParameter("stateorprovinceval");
		if (update && null == stateOrProvinceVal)
			nullAttributes.add("stateOrProvinceVal");
		certProf.setStateOrProvinceVal(stateOrProvinceVal);
		certProf.setStateOrProvinceSel(getLongParameter("stateorprovincesel"));

		final String localityNameVal = getParameter("localitynameval");
		if (update && null == localityNameVal)
			nullAttributes.add("localityNameVal");
		certProf.setLocalityNameVal(localityNameVal);
		certProf.setLocalitySel(getLongParameter("localitynamesel"));

		final String streetAddressVal = getParameter("streetaddressval");
		if (update && null == streetAddressVal)
			nullAttributes.add("streetAddressVal");
		certProf.setStreetAddress(streetAddressVal);
		certProf.setStreetAddressSel(getLongParameter("streetaddresssel"));

		final String postalCodeVal = getParameter("postalcodeval");
		if (update && null == postalCodeVal)
			nullAttributes.add("postalCodeVal");
		certProf.setPostalCodeVal(postalCodeVal);
		certProf.setPostalCodeSel(getLongParameter("postalcodesel"));

		final String orgNameVal = getParameter("orgnameval");
		if (update && null == orgNameVal)
			nullAttributes.add("orgNameVal");
		certProf.setOrgNameVal(orgNameVal);
		certProf.setOrgNameSel(getLongParameter("orgnamesel"));

		final String orgUnitNameVal = getParameter("orgunitnameval");
		if (update && null == orgUnitNameVal)
			nullAttributes.add("orgUnitNameVal");
		certProf.setOrgUnitNameVal(orgUnitNameVal);
		certProf.setOrgUnitNameSel(getLongParameter("orgunitnamesel"));

		// Subject Alternative Name fields

		final String sanRfc822NameVal = getParameter("sanrfc822nameval");
		if (update && null == sanRfc822NameVal)
			nullAttributes.add("sanRfc822NameVal");
		certProf.setSanRfc822NameVal(sanRfc822NameVal);
		certProf.setSanRfc822NameSel(getLongParameter("sanrfc822namesel"));

		certProf.setSanDnsNamesMax(getLongParameter("sandnsnamesmax"));

		certProf.setWildcardDnsDomOk(getBooleanParameter("wildcarddnsdomok"));
		certProf.setWildcardDnsDomOkA(getBooleanParameter("wildcarddnsdomoka"));
		certProf.setIpAddrOk(getBooleanParameter("ipaddrok"));
		certProf.setIpAddrOkA(getBooleanParameter("ipaddroka"));
		certProf.setSubjCnMustBeSanToo(getBooleanParameter("subjcnmustbesantoo"));

		final String usrPrincipleNameVal = getParameter("usrprinciplnameval");
		if (update && null == usrPrincipleNameVal)
			nullAttributes.add("usrPrinciplNameVal");
		certProf.setUsrPrincipleNameVal(usrPrincipleNameVal);
		certProf.setUsrPrincipleNameSel(getLongParameter("usrprinciplnamesel"));

		final String restrictionVal = getParameter("restrictionval");
		if (update && null == restrictionVal)
			nullAttributes.add("restrictionVal");
		certProf.setRestrictionVal(restrictionVal);
		certProf.setRestrictionSel(getLongParameter("restrictionsel"));

		// Authority Information Access fields

		final String ocspUrlVal = getParameter("ocspurlval");
		if (update && null == ocspUrlVal)
			nullAttributes.add("ocspUrlVal");
		certProf.setOcspUrlVal(ocspUrlVal);
		certProf.setOcspUrlSel(getLongParameter("ocspurlsel"));

		certProf.setOcspNoCheck(getBooleanParameter("ocspnocheck"));

		// CRL Distribution Points field

		final String crlDistPointVal = getParameter("crldistpointval");
		if (update && null == crlDistPointVal)
			nullAttributes.add("crlDistPointVal");
		certProf.setCrlDistPointVal(crlDistPointVal);
		certProf.setCrlDistPointSel(getLongParameter("crldistpointsel"));

		// Basic constraints field

		certProf.setBasicConstraintsCa(getBooleanParameter("basicconstraintsca"));

		// qualCertTypeId field

		Long qualCertTypeId = getLongParameter("qualcerttypeid");
		if (update && null == qualCertTypeId)
			nullAttributes.add("qualCertTypeId");
		certProf.setQualCertTypeId(qualCertTypeId);

		// crtPrfCrtUsrTypeId field

		Long crtPrfCrtUsrTypeId = getLongParameter("crtprfcrtusrtypeid");
		if (update && null == crtPrfCrtUsrTypeId)
			nullAttributes.add("crtPrfCrtUsrTypeId");
		certProf.setCrtPrfCrtUsrTypeId(crtPrfCrtUsrTypeId);

		// signMode field

		certProf.setSignModeId(getLongParameter("signmodeid"));

		// Microsoft CA fields

		final String winCaConfigName = getParameter("wincaconfigname");
		if (update && null == winCaConfigName)
			nullAttributes.add("wincaconfigname");
		certProf.setWinCaConfigName(winCaConfigName);

		final String winCaCertTemplate = getParameter("wincacerttemplate");
		if (update && null == winCaCertTemplate)
			nullAttributes.add("wincacerttemplate");
		certProf.setWinCaCertTemplate(winCaCertTemplate);

		// Key usage fields

		int keyUsageBits = 0;
		// Each flag sets one bit of the first X.509 KeyUsage byte, most significant bit first,
		// from digitalSignature 0x80 down to cRLSign 0x02. encipherOnly (0x01) and decipherOnly
		// cannot be set from this form. Only the text "true", in any case, sets a flag; a missing
		// parameter counts as false. Example: ku_digsig and ku_nonrep give 0x80 | 0x40 = 0xC0 =
		// 192.
		if (Boolean.parseBoolean(getParameter("ku_digsig")))
			keyUsageBits |= 0x80;
		if (Boolean.parseBoolean(getParameter("ku_nonrep")))
			keyUsageBits |= 0x40;
		if (Boolean.parseBoolean(getParameter("ku_keyenc")))
			keyUsageBits |= 0x20;
		if (Boolean.parseBoolean(getParameter("ku_dataenc")))
			keyUsageBits |= 0x10;
		if (Boolean.parseBoolean(getParameter("ku_keyagree")))
			keyUsageBits |= 0x08;
		if (Boolean.parseBoolean(getParameter("ku_certsign")))
			keyUsageBits |= 0x04;
		if (Boolean.parseBoolean(getParameter("ku_crlsign")))
			keyUsageBits |= 0x02;
		certProf.setKeyUsage(Long.valueOf(keyUsageBits));

		// Extended Key usage fields

		if (Boolean.parseBoolean(getParameter("eku_ocspsign"))) {
			final CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
			crtProfExtKeyUsage.setOid(ObjectIdentifier.of(ObjectIdentifier.OCSP_SIGNING).getOidString());
			crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
		}
		if (Boolean.parseBoolean(getParameter("eku_timestampsign"))) {
			final CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
			crtProfExtKeyUsage.setOid(ObjectIdentifier.of(ObjectIdentifier.TIME_STAMPING).getOidString());
			crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
		}
		if (Boolean.parseBoolean(getParameter("eku_ike"))) {
			final CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
			crtProfExtKeyUsage.setOid(ObjectIdentifier.of(ObjectIdentifier.IKE).getOidString());
			crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
		}
		if (Boolean.parseBoolean(getParameter("eku_trustedlistsign"))) {
			final CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
			crtProfExtKeyUsage.setOid(ObjectIdentifier.of(ObjectIdentifier.TRUSTED_LIST_SIGNING).getOidString());
			crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
		}
		if (Boolean.parseBoolean(getParameter("eku_tlsclientauth"))) {
			final CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
			crtProfExtKeyUsage.setOid(ObjectIdentifier.of(ObjectIdentifier.CLIENT_AUTH).getOidString());
			crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
		}
		if (Boolean.parseBoolean(getParameter("eku_tlsserverauth"))) {
			final CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
			crtProfExtKeyUsage.setOid(ObjectIdentifier.of(ObjectIdentifier.SERVER_AUTH).getOidString());
			crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
		}
		if (Boolean.parseBoolean(getParameter("eku_emailprot"))) {
			final CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
			crtProfExtKeyUsage.setOid(ObjectIdentifier.of(ObjectIdentifier.EMAIL_PROTECTION).getOidString());
			crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
		}
		if (Boolean.parseBoolean(getParameter("eku_ms_smartcard_logon"))) {
			final CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
			crtProfExtKeyUsage.setOid(ObjectIdentifier.of(ObjectIdentifier.MS_SMARTCARD_LOGON).getOidString());
			crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
		}
		if (Boolean.parseBoolean(getParameter("eku_code_signing"))) {
			final CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
			crtProfExtKeyUsage.setOid(ObjectIdentifier.of(ObjectIdentifier.CODE_SIGNING).getOidString());
			crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
		}
		if (Boolean.parseBoolean(getParameter("eku_sign_kdc_resp"))) {
			final CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
			crtProfExtKeyUsage.setOid(ObjectIdentifier.of(ObjectIdentifier.SIGN_KDC_RESP).getOidString());
			crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
		}

		// On update, a missing regauthpinletter or certservicemgr is listed in nullAttributes and
		// its setter is skipped. On create, the value is set even when null.
		Long regAuthPinLetterId = getLongParameter("regauthpinletter");
		if (update && regAuthPinLetterId == null) {
			nullAttributes.add("RegAuthPinLetterId");
		} else {
			certProf.setRegAuthPinLetterId(regAuthPinLetterId);
		}
		Long certServiceMgrId = getLongParameter("certservicemgr");
		if (update && certServiceMgrId == null) {
			nullAttributes.add("certServiceMgrId");
		} else {
			certProf.setCertServiceMgrId(certServiceMgrId);
		}

		return certProf;
	}

	/**
	 * Translates the given certificate profile expiry reminder warning entry to a map.
	 * @param crtProfExpiryWrn Represents an expiry warning entry of a certificate profile.
	 * @return The map representing the expiry warning entry.
	 */
	private static Map<String, Object> expiryWarnToMap(CrtProfExpiryWrn crtProfExpiryWrn) {

		// Minutes are converted back to days by integer division, which truncates: 43200 gives
		// "30" and 2000 gives "1".
		final Map<String, Object> map = AbstractDao.toMap(crtProfExpiryWrn);

		// Add the warning time converted from minutes to days before expiry.
		map.put("daysbeforeexpiry", Long.toString(crtProfExpiryWrn.getWarnTime() / 1440L));

		return map;
	}

	@Override
	public StringBuilder render() {

		// With a path ID the details dialog is rendered, otherwise the create/update dialog; both
		// read result as set by the request handler.
		if (hasPathSegments()) {
			return renderDetailsDialog();
		} else {
			return renderCreateUpdateDialog();
		}
	}

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES;
	}

	/**
	 * Method for processing the create/update-dialog.
	 */
	private final StringBuilder renderCreateUpdateDialog() {

		final StringBuilder modalPattern = loadPattern("pattern/pattern_certprofile_dialog_create_update.html");
		// The dialog makes a new profile here: its fields are empty and its boxes unchecked.
		StringUtils.replaceTokens(modalPattern, toFormPlaceholders(AbstractDao.toMap(new CertProfile())));

		modalPattern.append(PatternRenderer.buildDetailsList(this, responseData, "certprofile", true));

		return modalPattern;
	}

	/**
	 * The placeholders of the profile's page and dialog: its values, HTML-escaped, and "checked" or ""
	 * under {@code %key-checked%} for each flag and each key usage and extended key usage of the dialog
	 * ({@code %ku_name-checked%}, {@code %eku_name-checked%}), so the dialog sends back what is stored.
	 */
	private static Map<String, String> toFormPlaceholders(Map<String, Object> profile) {
		final Map<String, String> map = toPlaceholderMap(profile);
		map.replaceAll((key, value) -> StringUtils.escapeHtml(value));
		profile.forEach((key, value) -> map.put("%" + key + "-checked%", Boolean.TRUE.equals(value) ? "checked" : ""));
		final long keyUsage = profile.get("keyusage") instanceof Long bits ? bits : 0L;
		final String[] keyUsages = {"digsig", "nonrep", "keyenc", "dataenc", "keyagree", "certsign", "crlsign"};
		for (int i = 0; i < keyUsages.length; i++)
			map.put("%ku_" + keyUsages[i] + "-checked%", (keyUsage & (0x80 >> i)) != 0 ? "checked" : "");
		final List<?> extKeyUsages = (List<?>) profile.getOrDefault("extkeyusages", List.of());
		final String[] extKeyUsageNames = {"ocspsign", "timestampsign", "ike", "trustedlistsign", "tlsclientauth", "tlsserverauth", "emailprot",
				"ms_smartcard_logon", "code_signing", "sign_kdc_resp"};
		final byte[][] extKeyUsageOids = {ObjectIdentifier.OCSP_SIGNING, ObjectIdentifier.TIME_STAMPING, ObjectIdentifier.IKE,
				ObjectIdentifier.TRUSTED_LIST_SIGNING, ObjectIdentifier.CLIENT_AUTH, ObjectIdentifier.SERVER_AUTH, ObjectIdentifier.EMAIL_PROTECTION,
				ObjectIdentifier.MS_SMARTCARD_LOGON, ObjectIdentifier.CODE_SIGNING, ObjectIdentifier.SIGN_KDC_RESP};
		for (int i = 0; i < extKeyUsageNames.length; i++)
			map.put("%eku_" + extKeyUsageNames[i] + "-checked%", extKeyUsages.contains(ObjectIdentifier.of(extKeyUsageOids[i]).getOidString()) ? "checked" : "");
		return map;
	}

	/**
	 * Method for processing the details-dialog.
	 */
	private final StringBuilder renderDetailsDialog() {

		final StringBuilder modalPattern = loadPattern("pattern/pattern_certprofile_dialog_create_update.html");
		// The details template is appended to the create/update template, so one replacement pass
		// fills the placeholders of both.
		modalPattern.append(loadPattern("pattern/pattern_certprofile_details.html"));

		final Map<String, String> map = toFormPlaceholders(responseData);

		// These casts expect result as produced by getCertProfileDetails, where each of these
		// entries is either an index-keyed map or null.
		final StringBuilder certExpiryWarnList = PatternRenderer.buildCertExpiryWarnList(this,
				(Map<String, Object>) responseData.get("expirywarntimes"));
		map.put("%certexpirywarnitem%", certExpiryWarnList.toString());

		final StringBuilder certDnsDomainList = PatternRenderer.buildCertDnsDomainsList(this,
				(Map<String, Object>) responseData.get("alloweddnsdomains"));
		map.put("%certdnsdomains%", certDnsDomainList.toString());

		// Fill in the certificate profile data.
		StringUtils.replaceTokens(modalPattern, map, false);

		return modalPattern;
	}
}
