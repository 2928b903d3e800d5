package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegASmartCrdProf;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegAuthForUsrGrp;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GenericUserGroup;

/**
 *  Registration authority administration endpoint.
 *  Enables an administrator to create, read, update and delete registration authorities.
 */
public class RegistAuthRestHandler extends LoginStepBase {
	
	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
		if (hasPathSegments()) {
			// "ActiveOnly", in any case, is taken as a keyword for the active-only list. Any other
			// first parameter is read as a numeric authority ID.
			if (getPathSegment(0).equalsIgnoreCase("ActiveOnly")) {
				responseData = getRegistAuthList(true, requestContext, connection);
			}
			else {
				responseData = getRegistAuthDetails(getPathSegmentAsLong(0), requestContext, connection);
			}
		}
		else {
			responseData = getRegistAuthList(false, requestContext, connection);
		}
	}
	
	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
		// An ID in the path means update, and no ID means create.
		if(hasPathSegments()) {
			responseData = updateRegistAuth(getPathSegmentAsLong(0), requestContext, connection);
		}
		else {
			responseData = createRegistAuth(requestContext, connection);
		}
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws WorkflowException {
		if (hasPathSegments()) {
			deleteRegistAuths(getIdsFromPath(0).toArray(new Long[0]), requestContext, connection);
		}
		else {
			// Deletion needs at least one ID. A request without one is rejected as invalid.
			throw badRequest();
		}
	}
	
	private final Map<String, Object> updateRegistAuth(Long id, RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException, SQLException {
		if (false == hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthority")) {
			throw new WorkflowException("User '" + session.getUserName() +
					"' is not allowed to update a registration authority.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		try {
			RegistAuthDao dao = new RegistAuthDao(requestContext, getDatabase());
			// Check whether the registration authority belongs to the organization of the user.
			RegistAuth p = new RegistAuth();
			Long orgId = getOrgId();
			p.setId(id);
			p.setOrgId(orgId);
			
			// The organization check runs before any branch, so every kind of update, including
			// the list replacements that never filter by organization, is refused with 400 when
			// the ID is not in the caller's organization.
			if (1L > dao.count(p, connection)) {
				throw new WorkflowException("There is no registration authority with ID " + id + " in the organization with ID " + orgId, HttpURLConnection.HTTP_BAD_REQUEST);
			}

			String updateType = getParameter(new String[]{"update"});
			if ("status".equalsIgnoreCase(updateType)) {
				logger.info("Updating the status of registration authority with ID " + id + ".");
				// Update the status of the registration authority only.
				String statusParam = getParameter(new String[]{"status"});
				if (null == statusParam) {
					throw new WorkflowException("Missing status parameter in registration authority update.", HttpURLConnection.HTTP_BAD_REQUEST);
				}
				// Only the exact string "1" activates. Any other value, such as "0", "true" or
				// "yes", deactivates the authority.
				boolean active = "1".equals(statusParam);
				RegistAuth p2 = new RegistAuth();
				p2.setActive(active);
				
				// The first argument carries only the new values and the second is the filter on
				// ID and organization. Exactly one row must change, otherwise the request fails
				// with 500.
				long ret = dao.update(p2, p, connection);
				if (1L != ret) {
					throw new WorkflowException("The database update of the status of registration authority " + id + 
							" has changed " + ret + " database rows instead of 1.", HttpURLConnection.HTTP_INTERNAL_ERROR);
				}
			}
			else if ("certprofiles".equalsIgnoreCase(updateType)) {
				logger.info("Updating the list of certificate profiles assigned to the registration authority with ID " + id + ".");
				// Update the certificate profiles of the registration authority only.
				Collection<String> nullAttributes = new LinkedList<String>();
				
				List<RegAuthExtLdapDr> linkedEldap = null;
				List<RegAuthCrtProf> linkedCertProf = new ArrayList<RegAuthCrtProf>();
				List<RegASmartCrdProf> linkedSmartcardProf = null;
				
				buildRegistAuthFromRequest(true, nullAttributes, linkedEldap, linkedCertProf, linkedSmartcardProf, null);
				RegAuthCertProfileService certProfileService = new RegAuthCertProfileService(requestContext, getDatabase());
				RegAuthCrtProf p3 = new RegAuthCrtProf();
				p3.setRegistAuthId(id);
				// The assignments are replaced, not merged: all existing rows for this authority
				// are deleted first. A request with no certprofileids therefore leaves the
				// authority with no certificate profiles.
				certProfileService.delete(p3, connection);
				if (false == linkedCertProf.isEmpty()) {
					for(RegAuthCrtProf rap : linkedCertProf) {
						// The builder sets only the profile ID. For example, certprofileids [5, 7]
						// give two rows (id, 5) and (id, 7) once the authority ID is filled in
						// here.
						rap.setRegistAuthId(id);
					}
					certProfileService.insertAll(linkedCertProf, connection);
				}
			}
			else if ("smartcardprofiles".equalsIgnoreCase(updateType)) {
				logger.info("Updating the list of smartcard profiles assigned to the registration authority with ID " + id + ".");
				// Update the smartcard profiles of the registration authority only.
				Collection<String> nullAttributes = new LinkedList<String>();
				
				List<RegAuthExtLdapDr> linkedEldap = null;
				List<RegAuthCrtProf> linkedCertProf = null;
				ArrayList<RegASmartCrdProf> linkedSmartcardProf = new ArrayList<RegASmartCrdProf>();
				
				buildRegistAuthFromRequest(true, nullAttributes, linkedEldap, linkedCertProf, linkedSmartcardProf, null);
				RegAuthSmartcardProfileService smartcardProfileService = new RegAuthSmartcardProfileService(requestContext,
						getDatabase());
				RegASmartCrdProf p3 = new RegASmartCrdProf();
				p3.setRegistAuthId(id);
				// Same delete-then-insert replacement as for certificate profiles. An empty
				// smartcardprofileids list clears every smartcard profile assignment.
				smartcardProfileService.delete(p3, connection);
				if (false == linkedSmartcardProf.isEmpty()) {
					for(RegASmartCrdProf rap : linkedSmartcardProf) {
						rap.setRegistAuthId(id);
					}
					smartcardProfileService.insertAll(linkedSmartcardProf, connection);
				}
			}
			else if ("extldapdirs".equalsIgnoreCase(updateType)) {
				logger.info("Updating the list of external LDAP directories assigned to the registration authority with ID " + id + ".");
				// Update the external LDAP directories of the registration authority only.
				Collection<String> nullAttributes = new LinkedList<String>();
				
				List<RegAuthExtLdapDr> linkedEldap = new ArrayList<RegAuthExtLdapDr>();
				List<RegAuthCrtProf> linkedCertProf = null;
				List<RegASmartCrdProf> linkedSmartcardProf = null;
				
				buildRegistAuthFromRequest(true, nullAttributes, linkedEldap, linkedCertProf, linkedSmartcardProf, null);
				RegAuthExtLdapDirService regAuthExtLdapDirService = new RegAuthExtLdapDirService(requestContext, getDatabase());
				RegAuthExtLdapDr p3 = new RegAuthExtLdapDr();
				p3.setRegistAuthId(id);
				
				// Same delete-then-insert replacement. An empty extldapdirids list removes every
				// external LDAP directory from the authority.
				regAuthExtLdapDirService.delete(p3, connection);
				if (false == linkedEldap.isEmpty()) {
					for(RegAuthExtLdapDr rauld : linkedEldap) {
						rauld.setRegistAuthId(id);
					}
					regAuthExtLdapDirService.insertAll(linkedEldap, connection);
				}
			}
			else if ("genericgroups".equalsIgnoreCase(updateType)) {
				logger.info("Updating the list of usergroups for whose members the registration authority with ID " + id + " may issue certificates.");
				// Update the user groups for whose members the registration authority may issue certificates.
				Collection<String> nullAttributes = new LinkedList<String>();
				
				List<RegAuthExtLdapDr> linkedEldap = null;
				List<RegAuthCrtProf> linkedCertProf = null;
				List<RegASmartCrdProf> linkedSmartcardProf = null;
				List<RegAuthForUsrGrp> linkedUserGroups = new ArrayList<RegAuthForUsrGrp>();
				
				buildRegistAuthFromRequest(true, nullAttributes, linkedEldap, linkedCertProf, linkedSmartcardProf, linkedUserGroups);
				RegAuthUserGroupService regAuthUserGroupService = new RegAuthUserGroupService(requestContext, getDatabase());
				RegAuthForUsrGrp p3 = new RegAuthForUsrGrp();
				p3.setRegistAuthId(id);
				
				// Same delete-then-insert replacement. An empty genericgroupids list removes every
				// user group assignment.
				regAuthUserGroupService.delete(p3, connection);
				if (false == linkedUserGroups.isEmpty()) {
					for(RegAuthForUsrGrp rfug : linkedUserGroups) {
						rfug.setRegistAuthId(id);
					}
					regAuthUserGroupService.insertAll(linkedUserGroups, connection);
				}
			}
			else {
				logger.info("Updating the main attributes of the registration authority with ID " + id + ".");
				// Update the common data of a registration authority.
				Collection<String> nullAttributes = new LinkedList<String>();
				RegistAuth p2 = buildRegistAuthFromRequest(true, nullAttributes,
						new ArrayList<RegAuthExtLdapDr>(),
						new ArrayList<RegAuthCrtProf>(),
						null, null);
				// Debtor number, admin e-mail address and e-mail group missing from the request
				// are named here, so the update sets them to null instead of leaving them
				// unchanged. Name and admin user group are never named, so when missing they keep
				// their old values.
				if (false == nullAttributes.isEmpty()) {
					p2.setNullColumns(nullAttributes.toArray(new String[0]));
				}
				long ret = dao.update(p2, p, connection);
				if (1L != ret) {
					throw new WorkflowException("The database update of registration authority " + id + " has changed " + ret + " database rows instead of 1.", HttpURLConnection.HTTP_INTERNAL_ERROR);
				}
			}
		} catch (ValidationException e) {
			throw new WorkflowException("A certificate profiles shall be updated but a database error occurred.", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
		// The response is re-read from the database, so it also needs the details permission.
		// Without that permission the caller gets 403 even though the update has already happened.
		return getRegistAuthDetails(id, requestContext, connection);
	}

	private final Map<String, Object> createRegistAuth(RequestContext requestContext, Connection connection) throws WorkflowException {
		if (false == hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.createRegistrationAuthority")) {
			throw new WorkflowException("User '" + session.getUserName() +
					"' is not allowed to create a registration authority.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		Collection<String> nullAttributes = new LinkedList<String>();
		List<RegAuthExtLdapDr> linkedEldap = new ArrayList<RegAuthExtLdapDr>();
		List<RegAuthCrtProf> linkedCertProf = new ArrayList<RegAuthCrtProf>();
		// On create only external LDAP directories and certificate profiles are read from the
		// request. Smartcard profiles and user groups are assigned later through the matching
		// update types.
		RegistAuth p = buildRegistAuthFromRequest(false, nullAttributes, linkedEldap, linkedCertProf, null, null);
		logger.info("Creating the registration authority '" + p.getName() + "'.");
		RegistAuthDao dao = new RegistAuthDao(requestContext, getDatabase());
		RegAuthExtLdapDirService regAuthExtLdapDirService = new RegAuthExtLdapDirService(requestContext, getDatabase());
		RegAuthCertProfileService regAuthCertProfileService = new RegAuthCertProfileService(requestContext, getDatabase());
		try {
			dao.insert(p, connection);
			// This relies on insert having filled the generated ID into p. The link rows below are
			// keyed by it.
			Long regAuthId = p.getId();
			if (false == linkedCertProf.isEmpty()) {
				for(RegAuthCrtProf rac : linkedCertProf) {
					rac.setRegistAuthId(regAuthId);
				}
				regAuthCertProfileService.insertAll(linkedCertProf, connection);
			}
			if (false == linkedEldap.isEmpty()) {
				for(RegAuthExtLdapDr rad : linkedEldap) {
					rad.setRegistAuthId(regAuthId);
				}
				regAuthExtLdapDirService.insertAll(linkedEldap, connection);
			}
		} catch (Exception e) {
			// Every failure during creation, database errors included, is reported as 400 with the
			// cause's message.
			throw new WorkflowException("Registration authority could not be created: " + e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, e);
		}
		return toRegistAuthMap(p, linkedEldap, linkedCertProf);
	}

	private final void deleteRegistAuths(final Long[] ids, RequestContext requestContext, Connection connection) throws WorkflowException {
		if (false == hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.deleteRegistrationAuthority")) {
			throw new WorkflowException("User '" + session.getUserName() +
					"' is not allowed to delete a registration authority.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		// A missing ID array is accepted as a no-op. An empty array likewise deletes nothing.
		if (null == ids) {
			return;
		}
		RegistAuthDao dao = new RegistAuthDao(requestContext, getDatabase());
		RegAuthExtLdapDirService regAuthExtLdapDirService = new RegAuthExtLdapDirService(requestContext, getDatabase());
		RegAuthCertProfileService regAuthCertProfileService = new RegAuthCertProfileService(requestContext, getDatabase());
		RegAuthSmartcardProfileService regAuthSmartcardProfileService = new RegAuthSmartcardProfileService(requestContext, getDatabase());
		RegAuthUserGroupService regAuthUserGroupService = new RegAuthUserGroupService(requestContext, getDatabase());
		// IDs are handled in order. The first failure throws and stops the loop, so IDs before it
		// have already been processed on this connection.
		for (Long id : ids) {
			logger.info("Deleting registration authority " + id + ".");
			
			long ret;
			try {
				// Check whether the registration authority belongs to the organization of the user
				// before any link rows are touched.
				RegistAuth owner = new RegistAuth();
				owner.setId(id);
				owner.setOrgId(getOrgId());
				if (1L > dao.count(owner, connection)) {
					throw new WorkflowException("There is no registration authority with ID " + id + " in the organization with ID " + owner.getOrgId(), HttpURLConnection.HTTP_BAD_REQUEST);
				}
				// Link rows are deleted before the authority row, so no assignment is left
				// pointing at a removed authority.
				RegAuthCrtProf rac = new RegAuthCrtProf();
				rac.setRegistAuthId(id);
				regAuthCertProfileService.delete(rac, connection);
				
				RegAuthExtLdapDr rad = new RegAuthExtLdapDr();
				rad.setRegistAuthId(id);
				regAuthExtLdapDirService.delete(rad, connection);
				
				RegASmartCrdProf rasc = new RegASmartCrdProf();
				rasc.setRegistAuthId(id);
				regAuthSmartcardProfileService.delete(rasc, connection);
				
				RegAuthForUsrGrp rug = new RegAuthForUsrGrp();
				rug.setRegistAuthId(id);
				regAuthUserGroupService.delete(rug, connection);
				
				RegistAuth p = new RegistAuth();
				p.setId(id);
				// The final delete is also restricted to the caller's organization, so an ID from
				// another organization deletes 0 rows.
				p.setOrgId(getOrgId());
				
				ret = dao.delete(p, connection);
			}
			catch (Exception e) {
				throw new WorkflowException("registration authority " + id + " cannot be deleted: " + e.getMessage(),
						HttpURLConnection.HTTP_INTERNAL_ERROR, e);
			}
			if (1L != ret) {
				throw new WorkflowException("The deletion of registration authority " + id + " has removed " + ret + " database rows instead of 1.", HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		}
	}

	/**
	 * Retrieves the details of a registration authority together with its assigned
	 * certificate profiles, smartcard profiles, external LDAP directories and user groups.
	 * 
	 * @param id	The registration authority ID.
	 * @param requestContext	The request context.
	 * @param connection	Database connection.
	 * @return	Registration authority details as a map.
	 * 
	 * @throws WorkflowException
	 * @throws SQLException 
	 * @throws ServiceException 
	 */
	private final Map<String, Object> getRegistAuthDetails(Long id,
			RequestContext requestContext, Connection connection) throws WorkflowException, SQLException, ServiceException {
		if (false == hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityDetails")) {
			throw new WorkflowException("User '" + session.getUserName() +
					"' is not allowed to get the details of a registration authority.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		// Only a single path parameter, the ID, is allowed for a details request.
		if (this.getPathSegmentCount() > 1) {
			throw badRequest();
		}
		RegistAuthDao dao = new RegistAuthDao(requestContext, getDatabase());
		// Check whether the registration authority belongs to the organization of the user.
		RegistAuth p = new RegistAuth();
		Long orgId = getOrgId();
		p.setId(id);
		p.setOrgId(orgId);
		List<RegistAuth> authList;
		try {
			authList = dao.findByExample(p, connection);
		}
		catch (Exception e) {
			throw new WorkflowException("RegistAuth with ID " + id + " could not be found within the organization with ID " + orgId, HttpURLConnection.HTTP_NOT_FOUND, e);
		}
		int count = authList.size();
		// Zero matches, meaning the authority is unknown or belongs to another organization, are
		// reported as 404.
		if (1 != count) {
			throw new WorkflowException("Found " + count + " registration authorities with ID " + id + " instead of 1 within the organization with ID " + orgId, HttpURLConnection.HTTP_NOT_FOUND);
		}
		RegistAuth ra = authList.get(0);
		
		RegAuthCertProfileService certProfileService = new RegAuthCertProfileService(requestContext, getDatabase());
		RegAuthCrtProf p2 = new RegAuthCrtProf();
		p2.setRegistAuthId(id);
		List<RegAuthCrtProf> linkedCertProf;
		try {
			linkedCertProf = certProfileService.findByExample(p2, connection);
		} catch (Exception e) {
			throw new WorkflowException("Assigned certificate profiles of the registration authority with ID " + id + " could not be found", HttpURLConnection.HTTP_NOT_FOUND, e);
		}

		RegAuthExtLdapDirService extLdapDirService = new RegAuthExtLdapDirService(requestContext, getDatabase());
		RegAuthExtLdapDr p3 = new RegAuthExtLdapDr();
		p3.setRegistAuthId(id);
		List<RegAuthExtLdapDr> linkedExtLdapDirs; 
		try {
			linkedExtLdapDirs = extLdapDirService.findByExample(p3, connection);
		} catch (Exception e) {
			throw new WorkflowException("Assigned LDAP directories of the registration authority with ID " + id + " could not be found", HttpURLConnection.HTTP_NOT_FOUND, e);
		}
		
		Map<String, Object> result = toRegistAuthMap(ra, linkedExtLdapDirs, linkedCertProf);
		
		GenericUserGroup uGrp = new GenericUserGroup();
		uGrp.setId(ra.getAdminUserGroupId());
		uGrp.setOrgId(getOrgId());
		try {
			GenericUserGroupDao uGrpDao = DaoFactory.getDao(GenericUserGroupDao.class);
			List<GenericUserGroup> list = uGrpDao.findByExample(uGrp, connection);
			int size = list.size();
			// The admin user group must exist exactly once in the caller's organization, otherwise
			// the details request fails with 500. Only SQL errors are mapped to 404 here.
			if (1 != size) {
				throw new WorkflowException("Found " + size + " generic administration user groups of the registration authority with ID " + id + " instead of 1.", HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
			uGrp = list.get(0);
		} catch (SQLException e) {
			throw new WorkflowException("Could not read the generic administration user group of the registration authority with ID " + id + " from the database: " + e.getMessage(), HttpURLConnection.HTTP_NOT_FOUND, e);
		}
		result.put("adminusergroupname", uGrp.getName());
		
		// Check for user groups for which accounts the registration authority may create certificates.
		RegAuthUserGroupService regAuthUserGroupService = new RegAuthUserGroupService(requestContext, getDatabase());
		List<GenericUserGroup> ugList;
		try {
			ugList = regAuthUserGroupService.findGenericUserGroups(id, getOrgId(), connection);
		} catch (Exception e) {
			throw new WorkflowException("Assigned generic user groups of the registration authority with ID " + id + " could not be found", HttpURLConnection.HTTP_NOT_FOUND, e);
		}
		if (false == ugList.isEmpty()) {
			// Reject user groups belonging to a different organization.
			for (GenericUserGroup ugGrp : ugList) {
				// A single linked group from another organization makes the whole details request
				// fail rather than hiding that group.
				if (false == ugGrp.getOrgId().equals(getOrgId())) {
					throw newException("Cannot get the details of the registration authority " + id + " as it is linked to the generic group " + ugGrp.getId() + " of a different org.");
				}
			}
			// Convert the list of assigned user groups into a map.
			ServiceLocator registry = ServiceLocator.getInstance();
			Object resultList = registry.getGenericUserGroupDetails().getGroupDetails(ugList);
			result.put("mappedforusergroups", resultList);
		}
		else {
			// The key is always present. When nothing is assigned it is null rather than an empty
			// map, and the other mapped* keys below follow the same rule.
			result.put("mappedforusergroups", null);
		}
		
		List<ExtLdapDir> linkedLdapDirs;
		
		try {
			linkedLdapDirs = extLdapDirService.findExtLdapDirs(id, getOrgId(), connection);
		} catch (Exception e) {
			throw new WorkflowException("Assigned external LDAP directories of the registration authority with ID " + id + " could not be found", HttpURLConnection.HTTP_NOT_FOUND, e);
		}
		if (CollectionUtil.isNotEmpty(linkedLdapDirs)) {
			Map<String, Map<String, Object>> resultList = new HashMap<String, Map<String, Object>>();
			for(ExtLdapDir eLDir : linkedLdapDirs) {
				Map<String, Object> linkedExtLdapDirMap = AbstractDao.toMap(eLDir);
				// The entries are keyed by identifier, so two directories with the same identifier
				// collapse into one, and the one read last wins.
				resultList.put(eLDir.getIdentifier(), linkedExtLdapDirMap);
			}
			result.put("mappedextldapdirs", resultList);
		}
		else {
			result.put("mappedextldapdirs", null);
		}
		// Convert the list of assigned certificate profiles into a map.
		List<CertProfile> mappedCertProfiles;
		try {
			mappedCertProfiles = certProfileService.findCertProfiles(id, getOrgId(), connection);
		} catch (Exception e) {
			throw new WorkflowException("Assigned certificate profiles of the registration authority with ID " + id + " could not be found", HttpURLConnection.HTTP_NOT_FOUND, e);
		}
		if (CollectionUtil.isNotEmpty(mappedCertProfiles)) {
			Map<String, Map<String, Object>> resultList = new HashMap<String, Map<String, Object>>();
			for(CertProfile cp : mappedCertProfiles) {
				Map<String, Object> cProfileMap = SmartcardRequestHandler.certProfileToMap(cp, null);
				resultList.put(cp.getIdentifier(), cProfileMap);
			}
			result.put("mappedcertprofiles", resultList);
		}
		else {
			result.put("mappedcertprofiles", null);
		}
		// Convert the list of assigned smartcard profiles into a map.
		List<SmartcardProfile> mappedSmartcardProfiles;
		try {
			mappedSmartcardProfiles = certProfileService.findSmartcardProfiles(id, getOrgId(), connection);
		} catch (Exception e) {
			throw new WorkflowException("Assigned smartcard profiles of the registration authority with ID " + id + " could not be found", HttpURLConnection.HTTP_NOT_FOUND, e);
		}
		if (CollectionUtil.isNotEmpty(mappedSmartcardProfiles)) {
			Map<String, Map<String, Object>> resultList = new HashMap<String, Map<String, Object>>();
			for(SmartcardProfile cp : mappedSmartcardProfiles) {
				Map<String, Object> cProfileMap = AbstractDao.toMap(cp);
				resultList.put(cp.getIdentifier(), cProfileMap);
			}
			result.put("mappedsmartcardprofiles", resultList);
		}
		else {
			result.put("mappedsmartcardprofiles", null);
		}
		Long mailGrpId = ra.getEmailGroupId();
		String mailGrpName = null;
		// The e-mail group is optional. Without one, "emailgroupname" is stored as null.
		if (null != mailGrpId) {
			ServiceLocator registry = ServiceLocator.getInstance();
			mailGrpName = registry.getEMailGroupService().getEmailGroup(mailGrpId, getOrgId()).getName();
		}
		result.put("emailgroupname", mailGrpName);
		return result;
	}
	
	/**
	 * Retrieves a list of registration authorities of an organization.
	 * The list can be restricted to active authorities only.
	 * 
	 * @param activeOnly	If true, only active registration authorities are returned.
	 * @param requestContext	The request context.
	 * @param connection	Database connection.
	 * @return	Map of registration authority IDs to the attribute maps of the registration authorities.
	 * 
	 * @throws SQLException 
	 * @throws WorkflowException
	 */
	private final Map<String, Object> getRegistAuthList(boolean activeOnly, RequestContext requestContext, Connection connection) throws SQLException, WorkflowException {
		if (false == hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityList")) {
			throw new WorkflowException("User '" + session.getUserName() +
					"' is not allowed to get the list of registration authorities.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		long ms = System.currentTimeMillis();
		logger.info("Get all registration authorities.");
		Map<String, Object> result = new HashMap<String, Object>();
		RegistAuthDao dao = new RegistAuthDao(requestContext, getDatabase());
		RegistAuth p = new RegistAuth();
		p.setOrgId(getOrgId());
		if (activeOnly) {
			// When activeOnly is false the active attribute stays unset, and the search returns
			// both active and inactive authorities.
			p.setActive(true);
		}
		List<RegistAuth> registAuthList = dao.findByExample(p, connection);
		for(RegistAuth ra : registAuthList) {
			Map<String, Object> registAuthMap = toRegistAuthMap(ra, null, null);
			// The keys are the authority IDs as strings. The link lists are not loaded for list
			// entries, so their extldapdirid and certprofid are empty.
			result.put(String.valueOf(ra.getId()), registAuthMap);
		}
		ms = System.currentTimeMillis() - ms;
		logger.info("Registration authority list (REST '" + getClassName() + "') in " + ms + " milliseconds generated.");
		return result;
	}
	
	/**
	 * Gets the registration authority attributes from the request data.
	 * The request data of a registration authority contains the following parameters:
	 * <ul>
	 * <li> name: The registration authority name.
	 * <li> debtornumber: The debtor number of the authority.
	 * <li> adminemailaddr: The email address of the administrator of the registration authority.
	 * <li> adminusergroupid: The ID of the usergroup for the administrator of the registration authority.
	 * <li> emailgroupid: The ID of the email group used by the registration authority.
	 * <li> extldapdirids, certprofileids, smartcardprofileids: IDs of the assigned external LDAP directories,
	 * certificate profiles and smartcard profiles.
	 * <li> genericgroupids: A list of generic user groups whose members may get certificates
	 * through the registration authority.
	 * </ul>
	 * 
	 * @param forUpdate	If true, missing attributes will be copied into the nullAttributes collection.
	 * @param nullAttributes	Names of attributes that were missing in the request data.
	 * @param linkedEldap	Receives the assigned external LDAP directories, if not null.
	 * @param linkedCertProf	Receives the assigned certificate profiles, if not null.
	 * @param linkedSmartcardProf	Receives the assigned smartcard profiles, if not null.
	 * @param linkedUserGroups	Receives the generic user groups whose members are authorized to get certificates
	 * from the registration authority, if not null.
	 * @return	RegistAuth object filled with the data of the request.
	 */
	private final RegistAuth buildRegistAuthFromRequest(boolean forUpdate,
			final Collection<String> nullAttributes,
			List<RegAuthExtLdapDr> linkedEldap,
			List<RegAuthCrtProf> linkedCertProf,
			List<RegASmartCrdProf> linkedSmartcardProf, List<RegAuthForUsrGrp> linkedUserGroups) throws WorkflowException {
		// Attribute names missing from an update are added to nullAttributes, so it must be
		// provided even when creating.
		Objects.requireNonNull(nullAttributes, "createRegistAuthFromRequestData() nullAttributes is null.");
		RegistAuth p = new RegistAuth();
		// Organization and initial status are only set when creating.
		if (false == forUpdate) {
			p.setOrgId(getOrgId());
			// Initially the status is active.
			p.setActive(true);
		}
		p.setName(getParameter(new String[]{"name"}));
		p.setAdminUserGroupId(getLongParameter(new String[]{"adminusergroupid"}));
		String debtrNumber = getParameter(new String[]{"debtornumber"});
		if (forUpdate && null == debtrNumber) {
			nullAttributes.add("debtorNumber");
		}
		p.setDebtorNumber(debtrNumber);
		String emailAddr = getParameter(new String[]{"adminemailaddr"});
		if (forUpdate && null == emailAddr) {
			nullAttributes.add("adminEMailAddr");
		}
		p.setAdminEMailAddr(emailAddr);
		// A null list means "don't read this parameter". A non-null list is appended to, not
		// cleared, so callers pass a new, empty list.
		if(null != linkedEldap) {
			List<Long> extLdapDirIds = MapUtil.getLongList(getParameters(), "extldapdirids");
			if (CollectionUtil.isNotEmpty(extLdapDirIds)) {
				for(Long ldapDirId : extLdapDirIds) {
					RegAuthExtLdapDr rad = new RegAuthExtLdapDr();
					rad.setExtLdapDirId(ldapDirId);
					linkedEldap.add(rad);
				}
			}
		}
		if(null != linkedCertProf) {
			List<Long> certProfileIds = MapUtil.getLongList(getParameters(), "certprofileids");
			if (CollectionUtil.isNotEmpty(certProfileIds)) {
				for(Long certPid : certProfileIds) {
					RegAuthCrtProf rad = new RegAuthCrtProf();
					rad.setCertProfileId(certPid);
					linkedCertProf.add(rad);
				}
			}
		}
		if(null != linkedSmartcardProf) {
			List<Long> smartcardProfileIds= MapUtil.getLongList(getParameters(), "smartcardprofileids");
			if (CollectionUtil.isNotEmpty(smartcardProfileIds)) {
				for(Long scardPid : smartcardProfileIds) {
					RegASmartCrdProf rad = new RegASmartCrdProf();
					rad.setSmartcardProfileId(scardPid);
					linkedSmartcardProf.add(rad);
				}
			}
		}
		if(null != linkedUserGroups) {
			List<Long> genericGroupIds = MapUtil.getLongList(getParameters(), "genericgroupids");
			if (CollectionUtil.isNotEmpty(genericGroupIds)) {
				for(Long ugId : genericGroupIds) {
					RegAuthForUsrGrp rug = new RegAuthForUsrGrp();
					rug.setGenericUserGroupId(ugId);
					linkedUserGroups.add(rug);
				}
			}
		}
		// The e-mail group is read after the link lists. On update a missing value is also marked
		// to be set to null.
		Long emailGrpId = getLongParameter(new String[]{"emailgroupid"});
		if (forUpdate && null == emailGrpId) {
			nullAttributes.add("emailgroupid");
		}
		p.setEmailGroupId(emailGrpId);
		return p;
	}
	
	/**
	 * Copies the values of the registAuth into map.
	 * 
	 * @param registAuth	The registration authority whose values should be copied.
	 * @param eLdapDir	The assigned external LDAP directories.
	 * @param linkedCertProf	The assigned certificate profiles.
	 * @return	A map with the registration authority attributes.
	 */
	private final Map<String, Object> toRegistAuthMap(RegistAuth registAuth, List<RegAuthExtLdapDr> eLdapDir, List<RegAuthCrtProf> linkedCertProf) {
		Map<String, Object> result = AbstractDao.toMap(registAuth);
		// The flags are merged into the same map as the plain attributes.
		fillFromMap(registAuth.getFlags(), result);
		// Null or empty link lists both produce the shared empty list, so the keys are always
		// present in the map.
		result.put("extldapdirid", CollectionUtil.isNotEmpty(eLdapDir) ? eLdapDir.stream().map(eL -> eL.getExtLdapDirId()).collect(Collectors.toList()) : Collections.EMPTY_LIST);
		result.put("certprofid", CollectionUtil.isNotEmpty(linkedCertProf) ? linkedCertProf.stream().map(lC -> lC.getCertProfileId()).collect(Collectors.toList()) : Collections.EMPTY_LIST);
		return result;
	}

	/**
	 * Merges the flags, stored as a JSON object, into the map; without flags nothing is added.
	 */
	private static void fillFromMap(String flags, Map<String, Object> map) {
		if (StringUtils.isNotEmpty(flags)) {
			Object parsed = JsonUtil.parse(flags);
			if (parsed instanceof Map) {
				((Map<?, ?>) parsed).forEach((k, v) -> map.put(String.valueOf(k), v));
			}
		}
	}

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES;
	}
	
	@Override
	public StringBuilder render() {
		// Requests with an ID show the details dialog, and requests without one show the create
		// dialog.
		if (hasPathSegments()) {
			return detailsDialogHtml();
		}
		else {
			return createDialogHtml();
		}
	}
	
	/**
	 * Renders the create dialog of a registration authority.
	 * 
	 * @return	The pattern for the create dialog.
	 */
	private final StringBuilder createDialogHtml() {
		
		StringBuilder b = loadPattern("pattern/pattern_registauth_dialog_create_update.html");
		b.append(PatternRenderer.buildDetailsList(this, responseData, "registauth", true));
		
		return b;
	}
	
	/**
	 * Renders the details dialog of a registration authority including the lists of
	 * assigned certificate profiles, smartcard profiles, external LDAP directories and user groups.
	 * 
	 * @return	The pattern for the details dialog.
	 */
	private final StringBuilder detailsDialogHtml() {
		StringBuilder b = loadPattern("pattern/pattern_registauth_dialog_create_update.html");
		StringBuilder c = loadPattern("pattern/pattern_registauth_details.html");
		b.append(c);
		
		// Plain fields are filled first. Each list fragment is then built and put into its own
		// placeholder.
		StringUtils.replaceTokens(b, toPlaceholderMap(responseData));
		
		// Render and insert certificate profile list
		c = PatternRenderer.buildCertProfilesList(this, (Map<String, Object>) responseData.get("mappedcertprofiles"));
		Map<String, Object> pageSubst = new HashMap<String, Object>();
		pageSubst.put("%certprofilesitem%", c.toString());
		StringUtils.replaceTokens(b, pageSubst, false);
		// Render and insert smartcard profile list
		c = buildSmartcardProfilesHtml((Map<String, Object>) responseData.get("mappedsmartcardprofiles"));
		pageSubst = new HashMap<String, Object>();
		pageSubst.put("%smartcardprofilesitem%", c.toString());
		StringUtils.replaceTokens(b, pageSubst, false);
		// Render and insert external ldap dir list
		c = PatternRenderer.buildExtLdapDirsList(this, (Map<String, Object>) responseData.get("mappedextldapdirs"));
		pageSubst = new HashMap<String, Object>();
		pageSubst.put("%extldapdirsitem%", c.toString());
		StringUtils.replaceTokens(b, pageSubst, false);
		// Render and insert generic userGroups list
		c = PatternRenderer.buildGenericGroupsList(this, (Map<String, Object>) responseData.get("mappedforusergroups"));
		pageSubst = new HashMap<String, Object>();
		pageSubst.put("%genUserGroupListHeader%", localize("10000234"));
		pageSubst.put("%assignGenUserGroupHeader%", localize("10000235"));
		// The header placeholders exist only inside the user group fragment, so they are resolved
		// there before the fragment is inserted into the page.
		StringUtils.replaceTokens(c, pageSubst, false);
		pageSubst = new HashMap<String, Object>();
		pageSubst.put("%forusergroupsitem%", c.toString());
		StringUtils.replaceTokens(b, pageSubst, false);
		
		return b;
	}
	
	/**
	 * The item list is wrapped between the start and end templates of the smartcard profile list.
	 */
	protected StringBuilder buildSmartcardProfilesHtml(Map<String, Object> mapResult) {
		StringBuilder c = loadPattern("pattern/pattern_details_regauth_smartcardprofile_list.html");
		c.append(PatternRenderer.buildDetailsList(this, mapResult, "smartcardprofile-short", false));
		c.append(loadPattern("pattern/pattern_details_regauth_smartcardprofile_list_end.html"));
		return c;
	}
	
}
