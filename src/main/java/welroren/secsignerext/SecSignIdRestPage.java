package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import welroren.bo.SigImg;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

public class SecSignIdRestPage extends BasePatternPage
{
   /** Entries of a list page when the request names no "maxlen". */
   private static final long defaultPageSize = 50L;

   /** 
    * Get list of SecSignIDs that match optional search filter parameters. 
    * 
    * @param doFiltering If true, present only SecSign IDs whose users are members of a user group which the session user's registration authority admin group can access.
    * @param requestContext The request's environmental information.
    * @param connection Database connection.
    * @return a {@link Map} with the matching SecSign IDs by their lower case names and, for extended responses, information about pagination and user rights.
    * @throws {@link SQLException}, {@link WorkflowException} or {@link ServiceException} on error. 
    */
   final Map<String, Object> listUsers(final boolean doFiltering, final RequestContext requestContext, final Connection connection) 
   throws SQLException, WorkflowException, ServiceException
   {
      final long startInMillisec = System.currentTimeMillis();
      logger.info("Get list of all SecSign ID users.");
      final Map<String, Object> result = new LinkedHashMap<>();  // to preserve the list order!
      Long resultListStartIndex = getStartIndex();
      final Long resultListMaxLen = getMaxResultCount();
      final String sortColName = getSortColumnName("DateCreated");
      final boolean sortOrderAscending = isSortOrderAscending(false);
      final StringBuilder filter = new StringBuilder();  // filter pattern conditions which were used
      Long status = null;
      String statusValue = getParameter(new String[]{"status"});
      statusValue = StringUtils.emptyToNull(statusValue);
      if ( null != statusValue ) {
         status = Long.decode(statusValue);
         filter.append("'").append("status").append("=").append(status).append("'");
      }
      String name = null;
      String nameValue = getParameter(new String[]{"name"});
      nameValue = StringUtils.emptyToNull(nameValue);
      if ( null != nameValue ) {
         name = nameValue;
         name = StringUtils.normalize(name).toLowerCase();
         filter.append("'").append("name").append("=").append(name).append("'");
      }
      Boolean mobilePhoneNrSet = null;
      String mobilePhoneNrSetValue = getParameter(new String[]{"mobilephonenrset"});
      mobilePhoneNrSetValue = StringUtils.emptyToNull(mobilePhoneNrSetValue);
      if ( null != mobilePhoneNrSetValue ) {
         mobilePhoneNrSet = Boolean.valueOf(mobilePhoneNrSetValue);
         filter.append("'").append("mobilephonenrset").append("=").append(mobilePhoneNrSet).append("'");
      }
      Long sigImagesSet = null;
      String sigImagesSetValue = getParameter(new String[]{"sigimagesset"});
      sigImagesSetValue = StringUtils.emptyToNull(sigImagesSetValue);
      if ( null != sigImagesSetValue ) {
         sigImagesSet = Long.decode(sigImagesSetValue);
         filter.append("'").append("sigimagesset").append("=").append(sigImagesSet).append("'");
      }
      final Long orgId = getOrgId();
      final SecSignIdLookup dao = new SecSignIdLookup(requestContext, getDatabase());
      final AllSecSignIDUse secSignIDFilter = new AllSecSignIDUse();
      secSignIDFilter.setOrgId(orgId);
      List<GenericUserGroup> ldapUserGroups = null;
      final Map<Long, ExternalGroup> externalGroups;
      if ( doFiltering ) {
		 // Unless the session user administers a registration authority which is not restricted to specific LDAP directories,
		 // restrict the search to users from the LDAP directories of the registration authorities he administers.
		 if ( !hasUnrestrictedRegAuthorities(connection) ) {
			 restrictToRaLdapDirectories(secSignIDFilter, connection);
		 }
         final RegistAuthDao regAuthDao = new RegistAuthDao(requestContext, null);
         try {
            ldapUserGroups = regAuthDao.getAllowedUserGroups(session, connection);
         } catch ( Exception e ) {
            throw new WorkflowException("Could not look up the usergroups for whose members the session user is allowed to issue certificates: " + e.getMessage(), 500, e);
         }
         logger.debug("The session user is allowed to find members of the usergroups: " + ldapUserGroups);
         // Get all external LDAP directory services usergroups.
         Set<ExternalGroup> externalDirectoryGroups;
		try {
			externalDirectoryGroups = ExternalDirectory.forUser(session).getAllGroups(connection, true);
		} catch (ServiceException e) {
            throw new WorkflowException("Could not instantiate the directory services to check if found SecSign IDs are members of a user group to which the registration authority has access to whose admin group the current user belongs: " + e.getMessage(), 500, e);
		}
         externalGroups = new HashMap<>();
         for ( final ExternalGroup eg: externalDirectoryGroups ) {
            eg.getGenericUserGroupId().ifPresent(gid -> externalGroups.put(gid, eg));
         }
      } else {
         externalGroups = null;
      }
      if ( null != status ) {
         secSignIDFilter.setUserStatusTypeId(status);
      }
      try {
         if ( null != name ) {
            SecSignIdDao.addSearchCondition(name, UserSearchService.USER_SEARCH_FIELDS, secSignIDFilter);
         }
         if ( null != mobilePhoneNrSet ) {
            secSignIDFilter.addCondition("mobilPhoneNr", mobilePhoneNrSet ? 2 : 1, null);
         }
         if ( null != sigImagesSet ) {
            final SigImg sigImgFilter = new SigImg();
            sigImgFilter.setUserIdId(1L);
            final SigImg sigImgTableFilter = new SigImg();
            sigImgTableFilter.setSelectListPattern(sigImgFilter);
            sigImgTableFilter.setTableName("SigImg");
            // pattern condition 12 is IN, 13 is NOT IN
            switch ( sigImagesSet.intValue() ) {
            case 1:
               secSignIDFilter.addCondition("userIdId", Entity.NOT_IN, sigImgTableFilter);
            	break;
            case 2:
               sigImgTableFilter.setTableName("SigImg");
               sigImgTableFilter.setActive(Boolean.TRUE);
               secSignIDFilter.addCondition("userIdId", Entity.NOT_IN, sigImgTableFilter);
               break;
            case 3:
               secSignIDFilter.addCondition("userIdId", Entity.IN, sigImgTableFilter);
            	break;
            case 4:
               sigImgTableFilter.setTableName("SigImg");
               sigImgTableFilter.setActive(Boolean.TRUE);
               secSignIDFilter.addCondition("userIdId", Entity.IN, sigImgTableFilter);
            	break;
            }
         }
      } catch ( Exception e ) {
         throw new WorkflowException("Could not create filter pattern for secsign id list: " + e.getMessage(), 500, e);
      }
      // database query
      secSignIDFilter.setOrderBy(sortColName.trim() + " " + (sortOrderAscending ? "ASC":"DESC"));
      if ( null != resultListMaxLen ) {
         long maxnumber = resultListMaxLen;
         if ( null != resultListStartIndex ) {
            maxnumber += resultListStartIndex;
         }
         secSignIDFilter.setLimit(maxnumber);
         totalCount = maxnumber;
      }else {
         totalCount = 100L;
      }
      processedCount = 0L;
      progressMessage = "Query database for matching SecSign IDs";
      final long getObjsStart = System.currentTimeMillis();
      final List<AllSecSignIDUse> objs = dao.findByExample(secSignIDFilter, connection);
      logger.trace("Found " + objs.size() + " SecSignIDs in database with filter " + filter + " in " + (System.currentTimeMillis() - getObjsStart) + "ms.");
      if ( objs.isEmpty() ) {
         return result;
      }
      totalCount = objs.size();
      long totalNumberOfMatchingObjects = 0;  // total number of SecSign IDs in the database that match query
      progressMessage = "Query database for number of matching SecSign IDs";
      if ( null != resultListMaxLen && resultListMaxLen <= objs.size() ) {
         secSignIDFilter.setLimit(0);  // to find the number of all matches, use max number of object 0 which means all records (not all should be presented though)
         secSignIDFilter.setOrderBy(null);
         try {
            totalNumberOfMatchingObjects = dao.findByExample(secSignIDFilter, connection).size();
         } catch ( Exception e ) {
            logger.error(e);
            totalNumberOfMatchingObjects = objs.size();
         }
         logger.trace("The query for SecSignIDs has " + totalNumberOfMatchingObjects + " results but only the first " + resultListMaxLen + " will be returned.");
      } else {
         totalNumberOfMatchingObjects = objs.size();
      }
      long startIndex = 0;  // index of first item in result object to include
      if ( null != resultListStartIndex ) {
         if ( resultListStartIndex > totalNumberOfMatchingObjects ) {
            // get last page
            long perpage = null == resultListMaxLen ? defaultPageSize : resultListMaxLen;
            long lastpageindex = totalNumberOfMatchingObjects/perpage;
            startIndex = lastpageindex * perpage;
         } else if ( resultListStartIndex < 0 ) {
            startIndex = 0;
         } else {
            startIndex = resultListStartIndex;
         }
         resultListStartIndex = startIndex;
      }
      long listIndex = 0;  // index in result object
      long numberOfMatchingObjects = 0;  // number of SecSign IDs added to the result
      for ( final AllSecSignIDUse ssid: objs ) {
         if ( listIndex >= startIndex ) {
            final String secsignid = ssid.getUserName();
            processedCount++;
            boolean belongsToLdapUser = false;
            // Select only SecSign IDs whose users are members of at least one group that an RA admin group of the session user can access.
            if ( doFiltering ) {
				for (GenericUserGroup ldapUserGroup : ldapUserGroups) {
					// First, get the external LDAP directory's group.
					final ExternalGroup grp = externalGroups.get(ldapUserGroup.getGroupId());
					if (null == grp) {
						throw new WorkflowException("Could not check if the matching local user '" + secsignid + "', '" + ssid.getEmailAddress() + " is member of the generic user group " + ldapUserGroup.getGroupId() + " since there is no directory service group for it.", 
								500);
					}
					if (grp.isMember(secsignid, null, connection)) {
						belongsToLdapUser = true;
						break;
					}
				}
            }
            if ( belongsToLdapUser || !doFiltering ) {
					progressMessage = "Create response for " + secsignid;
					final Map<String, Object> secsignidparam = new HashMap<>();
					secsignidparam.put("name", secsignid);
					final UserStatus nsc = new UserStatus();
					nsc.setUserStatusTypeId(ssid.getUserStatusTypeId());
					final Map<String, Object> nscparam = createStatusResponse(nsc, requestContext, connection, false);
					secsignidparam.put("status", nscparam);
					final Map<String, Object> lastnameparam = new HashMap<>();
					lastnameparam.put("firstname", ssid.getFirstName());
					lastnameparam.put("lastname", ssid.getLastName());
					lastnameparam.put("emailaddress", ssid.getEmailAddress());
					lastnameparam.put("mobilphonenr", ssid.getMobilPhoneNr());
					lastnameparam.put("datecreated", ssid.getDateCreated());
					lastnameparam.put("lastlogindate", ssid.getLastLoginDate());
					lastnameparam.put("useridid", ssid.getUserIdId());
					if (ssid.getLastLoginDate() != null)
						lastnameparam.put("lastlogindatetime", ssid.getLastLoginDate().getTime());
					else
						lastnameparam.put("lastlogindatetime", 0);
					secsignidparam.put("idprofile", lastnameparam);
					result.put(secsignid.toLowerCase(), secsignidparam);
					numberOfMatchingObjects++;
            } else {
					logger.trace("The matching local user '" + secsignid + "', '" + ssid.getEmailAddress() + "' is not member of any user group which the session user's registration authority admin group can access and will not be presented to him.");
            }
         } // within target list bounds
         listIndex++;
         if ( listIndex % 200 == 0 ) {
            logger.trace("So far " + numberOfMatchingObjects + " SecSignIDs search results match the query.");
         }
      } // for each result of DB query
      
      // add the status shadows and SecSign ID shadows
      if ( hasAnyPermission(SecSignIdMethodCatalog.secSignIdStatusOperations) ) {
         // get all status shadows
         final UserStatusShadowDao statusShadowDao = new UserStatusShadowDao(requestContext, getDatabase());
         final List<UserStatusShadow> statusShadowList = statusShadowDao.getStatusShadows(orgId, connection);
         for (UserStatusShadow ustatusShadow : statusShadowList) {
            final SecSignID ssid = null == ustatusShadow.getAffectedSecSignId() ? null : new SecSignIdLookup(requestContext, getDatabase()).findById(ustatusShadow.getAffectedSecSignId(), connection);
            if ( null != ssid ) {
               @SuppressWarnings("unchecked")
               final Map<String, Object> secsignidparam = (Map<String, Object>) result.get(ssid.getName().toLowerCase());
               if ( null != secsignidparam ) {
                  @SuppressWarnings("unchecked")
                  final Map<String, Object> dataparam = (Map<String, Object>) secsignidparam.get("status");
                  final Map<String, Object> shadowparam = createStatusShadowResponse(ustatusShadow, requestContext, connection, false);
                  dataparam.put("shadow", shadowparam);
               }
            }
         }
         
         final SecSignIdShadowService shadowSecSignIdService = new SecSignIdShadowService(requestContext, getDatabase());
         final List<SecSignIDShadow> shadowSecSignIdList = shadowSecSignIdService.getSecSignIdShadows(orgId, connection);
         for (SecSignIDShadow secSignIdShadow: shadowSecSignIdList) {
            final String secsignid = secSignIdShadow.getName();
            if ( BooleanUtil.isTrue(secSignIdShadow.getActive()) ) {
               @SuppressWarnings("unchecked")
               final Map<String, Object> secsignidparam = (Map<String, Object>) result.get(secsignid.toLowerCase());
               if ( null != secsignidparam ) {
                  secsignidparam.put("shadow", JsonUtil.toJson(AbstractDao.toMap(secSignIdShadow)));
               }
            }
         }
      }
      logger.trace("Overall " + numberOfMatchingObjects + " SecSign IDs search results match the query.");
      //add user rights for search result:
      if(isExtendedResponse()) {
    	  result.put("overallResultCount", Long.valueOf(totalNumberOfMatchingObjects));
    	  result.put("resultListMaxLen", resultListMaxLen);
    	  result.put("resultListStartIndex", resultListStartIndex);
          final boolean canUpdateStatus = hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatus");
          boolean canBlock    = canUpdateStatus || hasPermission("welroren.secsignid.rest.v1.SecSignId.blockSecSignID");
          boolean canActivate = canUpdateStatus || hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID");
          result.put("blockSecSignID", canBlock);
          result.put("unblockSecSignID", canActivate);
      }
      
      final long workflowtime = System.currentTimeMillis()-startInMillisec;
      logger.info("REST '" + getPath() + "/getUserList' (" + totalNumberOfMatchingObjects + " secsignids) in " + workflowtime + " milliseconds processed.");
      return result;
   }

   /**
    * Determine if the session user is allowed to see the SecSign ID. The SecSign ID must be member of at least one 
    * user group which a registration authority admin group of the session user can access.
    * 
    * @param modifieduserid SecSign ID which is checked for whether the session user is allowed to see it.
    * @param connection Database connection.
    * @return True if the SecSign ID is accessible by the session user as registration authority admin.
    * @throws {@link ServiceException} if the configuration of registration authorities and their user group assignments is erroneous.
    * @throws {@link SQLException} on database problems.
    */
   final boolean isAccessibleToRaAdmin(final SecSignID modifieduserid, final Connection connection) throws ServiceException, SQLException {
	   Objects.requireNonNull(modifieduserid, "The SecSign ID to check for access by the registration authority admin is null.");
	   final Long orgId = getOrgId();
       final SecSignIdLookup dao = new SecSignIdLookup(RequestContext.getCurrent(), getDatabase());
       final AllSecSignIDUse secSignIDFilter = new AllSecSignIDUse();
       secSignIDFilter.setOrgId(orgId);
       secSignIDFilter.setUserIdId(modifieduserid.getUserIdId());
       // Unless the session user administers a registration authority which is not restricted to specific LDAP directories,
       // restrict the search to users from the LDAP directories of the registration authorities he administers.
       if ( !hasUnrestrictedRegAuthorities(connection) ) {
    	   restrictToRaLdapDirectories(secSignIDFilter, connection);
       }
       long numberOfMatchingObjects = dao.findByExample(secSignIDFilter, connection).size();
       if ( numberOfMatchingObjects > 1 ) {
    	   throw new ServiceException("Found " + numberOfMatchingObjects + " SecSign IDs for userId " + 
    			   modifieduserid.getUserIdId() + " to check for access by the registration authority admin instead of 0 or 1.");
       } else if ( numberOfMatchingObjects < 1 ) {
    	   logger.debug("The userId " + modifieduserid.getUserIdId() + " is not accessible by the registration authority admin according to the database check.");
    	   return false;  
       }
   	   // Get the groups whose members the session user is allowed to find.
   	   final RegistAuthDao regAuthDao = new RegistAuthDao(RequestContext.getCurrent(), getDatabase());
   	   List<GenericUserGroup> ldapUserGroups;
   	   try {
   		   ldapUserGroups = regAuthDao.getAllowedUserGroups(session, connection);
   	   } catch (Exception e) {
   		   throw new ServiceException("Could not look up the usergroups for whose members the session user is allowed to issue certificates: " + e.getMessage(), e);
   	   }
   	   logger.debug("The session user is allowed to access members of the usergroups: " + ldapUserGroups);
       // Get all external LDAP directory services usergroups.
       final Set<ExternalGroup> externalDirectoryGroups = ExternalDirectory.forUser(session).getAllGroups(connection, true);
       final Map<Long, ExternalGroup> externalGroups = new HashMap<>();
       for ( final ExternalGroup eg: externalDirectoryGroups ) {
           eg.getGenericUserGroupId().ifPresent(gid -> externalGroups.put(gid, eg));
       }
       // Check whether the SecSign ID is member of at least one group that an RA admin group of the session user can access.
	   boolean belongsToLdapUser = false;
	   for (GenericUserGroup ldapUserGroup : ldapUserGroups) {
		   // First, get the external LDAP directory's group.
		   final ExternalGroup grp = externalGroups.get(ldapUserGroup.getGroupId());
		   if (null == grp) {
			   throw new ServiceException("Could not check if the SecSign ID '" + modifieduserid.getName() + "', is member of the generic user group " + 
					   ldapUserGroup.getGroupId() + " since there is no directory service group for it.");
		   }
		   if (grp.isMember(modifieduserid.getName(), null, connection)) {
			   belongsToLdapUser = true;
			   break;
		   }
	   }
	   if ( !belongsToLdapUser ) {
		   logger.trace("The SecSign ID '" + modifieduserid.getName() + "', ' is not member of any user group which the session user's registration authority admin group can access.");
	   }
	   return belongsToLdapUser;
   }
   
   /**
    * Add a condition to the SecSign ID filter pattern that restricts the session user to the SecSign IDs from the LDAP directories 
    * of those registration authorities whose admin group the session user is member of.
    * 
    * @param patternFilter Pattern filter containing the pattern conditions for the SecSign ID search.
    * @param connection Database connection.  
    * @throws ServiceException if a pattern condition cannot be set.
    */
   private final void restrictToRaLdapDirectories(final AllSecSignIDUse patternFilter, final Connection connection) 
		   throws ServiceException {
       final Long userIdId = session.getUserId().getId();
       logger.debug("Get only user's who came from the LDAP directories assigned to a registration authority of whose administrator's usergroup the userId " 
    		   + userIdId + " is member.");
       final Long orgId = getOrgId();
		   final Set<Long> adminUserGroupIds = getRaAdminGroupIds(orgId, connection); 
       // Registration authorities whose admin user group is one of the found groups.
       final RegistAuth registAuth = new RegistAuth();
       try {
           registAuth.addCondition("adminUserGroupID", Entity.IN, adminUserGroupIds);
       } catch ( Exception e ) {
           throw new ServiceException("Cannot set pattern IN condition for adminUserGroupID to find smartcard profiles for userIdId '" + 
           		userIdId + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
       }
       final RegistAuth registAuthObjFilter = new RegistAuth();
       registAuthObjFilter.setId(1L);
       registAuth.setTableName("RegistAuth");
       registAuth.setSelectListPattern(registAuthObjFilter);
       // The LDAP directories which belong to one of these registration authorities.
       final RegAuthExtLdapDr regAuthObj = new RegAuthExtLdapDr();
       try {
    	   regAuthObj.addCondition("REGISTAUTHID", Entity.IN, registAuth);
       } catch ( ValidationException e ) {
           throw new ServiceException("Cannot set pattern IN condition for registAuthId to find SecSign IDs in the LDAP directories of the registration authorities in whose admin user groups the userIdId '" + 
           			userIdId + "' in org with ID '" + orgId + " is member'.", e);
       }
       final RegAuthExtLdapDr regAuthObjFilter = new RegAuthExtLdapDr();
       regAuthObjFilter.setExtLdapDirId(1L);
       regAuthObj.setTableName("RegAuthExtLdapDr");
       regAuthObj.setSelectListPattern(regAuthObjFilter);
       try {
    	   patternFilter.addCondition("extldapdirid", Entity.IN, regAuthObj);
       } catch ( Exception e ) {
           throw new ServiceException("Cannot set pattern IN condition for extldapdirid to find SecSign IDs in the LDAP directories of the registration authorities in whose admin user groups the userIdId '" + 
           			userIdId + "' in org with ID '" + orgId + " is member'.", e);
       }
   }

   /**
    * Determine if there are any registration authorities which are not restricted to search persons from an assigned external LDAP directory
    * and whose admin user groups the current session user belongs to.
    * 
    * @param connection Database connection.  
    * @return true if there are some, false otherwise.
    * @throws ServiceException if a pattern condition cannot be set or on database query failure.
    */
	private final boolean hasUnrestrictedRegAuthorities(final Connection connection) throws ServiceException {
		final Long userIdId = session.getUserId().getId();
		final Long orgId = getOrgId();
		// Registration authorities which have external LDAP directories assigned.
		final RegAuthExtLdapDr regAuthObj = new RegAuthExtLdapDr();
		final RegAuthExtLdapDr regAuthObjFilter = new RegAuthExtLdapDr();
		regAuthObjFilter.setRegistAuthId(1L);
		regAuthObj.setTableName("RegAuthExtLdapDr");
		regAuthObj.setSelectListPattern(regAuthObjFilter);
		final RegistAuthDao registAuthDao = new RegistAuthDao(RequestContext.getCurrent(), getDatabase());
		final RegistAuth unrestrictedRegAuth = new RegistAuth();
	   	try {
	    	 unrestrictedRegAuth.addCondition("REGISTAUTHID", Entity.NOT_IN, regAuthObj);
	   	} catch ( Exception e ) {
	        throw new ServiceException("Cannot set pattern NOT IN condition for registAuthId to find registration authorities not restricted to search at specific LDAP directories", e);
	   	}
	   	
	   	final Set<Long> adminUserGroupIds = getRaAdminGroupIds(orgId, connection);
		try {
			unrestrictedRegAuth.addCondition("adminUserGroupID", Entity.IN, adminUserGroupIds);
		} catch (Exception e) {
			throw new ServiceException("Cannot set pattern IN condition for adminUserGroupID to registration authorities in whose admin user groups the userIdId '" + 
	   			userIdId + "' in org with ID '" + orgId + " is member'.", e);
		}
	   	
	   	List<RegistAuth> unrestrictedRegAuthList;
	    try {
	    	unrestrictedRegAuthList = registAuthDao.findByExample(unrestrictedRegAuth, connection);
	    } catch ( Exception e ) {
	        throw new ServiceException("Cannot query registration authorities not restricted to search users at specific LDAP directories, where the session userIdId '" + 
	      			userIdId + "' in org with ID '" + orgId + "' is member.", e);
	    }
	    boolean found = false;
		for (RegistAuth authority: unrestrictedRegAuthList) {
			logger.trace("The userIdId '" + userIdId + "' in org with ID '" + orgId + " is member of the admin user group of the registration authority '" + 
					authority.getName() + "' which is not restricted to search users at specific LDAP directories. Hence, local users can be found too.");
			found = true;
		}
		return found;
	}

	/**
	 * The generic user group IDs of the external directory groups of which the session user is member.
	 * 
	 * @param orgId The ID of the organization in which the admin can search users.
	 * @param connection The database connection.
	 * @return IDs of the generic user groups of which the session user is member, or only -1 if there are none.
	 * @throws ServiceException on error.
	 */
	private final Set<Long> getRaAdminGroupIds(final Long orgId, final Connection connection) throws ServiceException {
		final Long userIdId = session.getUserId().getId();
	    logger.debug("Get only user's who came from the LDAP directories assigned to a registration authority of whose administrator's usergroup the userId " 
	    		+ userIdId + " is member.");
		final ExternalDirectory ed = ExternalDirectory.forOrg(orgId);
        boolean includeGroupsArray = false;
        final List<ExternalGroup> foundExternalGroups = ed.getUserGroupsByUserId(userIdId, connection, includeGroupsArray);
        final Set<Long> adminUserGroupIds = new HashSet<>();
        for (final ExternalGroup foundExternalGroup: foundExternalGroups) {
        	logger.trace("RA LDAP search limit: The userId " + userIdId + " is member of the group " + foundExternalGroup + ".");
            Optional<Long> genericUserGroupId = foundExternalGroup.getGenericUserGroupId();
			if (genericUserGroupId.isPresent()) {
				adminUserGroupIds.add(genericUserGroupId.get());
			} else {
				logger.warn("RA LDAP search limit: The userId " + userIdId + " is member of the group " + foundExternalGroup + " which lacks a generic user group ID.");
			}
        }
	    if ( adminUserGroupIds.isEmpty() ) {
	    	// An impossible ID, so that an IN condition on these IDs matches nothing.
	    	adminUserGroupIds.add(Long.valueOf(-1L));
	    }
		return adminUserGroupIds;
	}

   /** 
    * Get details of one SecSign ID user, if exists, to which the administrator has access. 
    * 
    * @param secsignid SecSign ID whose details are retrieved.
    * @param requestContext The request's environmental information.
    * @param connection Database connection.
    * @return {@link Map} with JSON response.
    * @throws {@link SQLException}, {@link WorkflowException} or {@link ServiceException} on error, a {@link WorkflowException} with 404 if the SecSign ID does not exist in the organization. 
    */
   final Map<String,Object> getSecSignIdDetails(final String secsignid, final RequestContext requestContext, final Connection connection) 
		   throws SQLException, WorkflowException, ServiceException
   {
      Map<String,Object> result = null;
      boolean canGetSecSignIdDetails = false;
      if (session !=null) {
    	   canGetSecSignIdDetails = secsignid.equalsIgnoreCase(session.getUserName()) || hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails");
      }
      boolean checkIfSecSignIdExists = hasParameter("exist");
      if(checkIfSecSignIdExists) {
    	  boolean secsignIdexists = true;
    	  if (session==null) {
    		  if(countSecSignIds(connection) < 1 && countUsers(connection) < 1) {
    			  secsignIdexists = false; // no secsignId defined - let the response be that it does NOT exists
    		  }
    	  }
    	  if(!secsignIdexists) {
    		  result = new HashMap<>();
    		  result.put("secsignid", secsignid);
    		  result.put("exist", Boolean.FALSE); 
    		  return result;
    	  }
    	  if (!canGetSecSignIdDetails && !hasPermission("welroren.secsignid.rest.v1.SecSignId.checkSecSignExists")) {
    		  throw new WorkflowException("User is not allowed to check whether SecSign ID '" + secsignid + "' exists.", 403);
    	  }
    	  return checkSecSignIdExists(secsignid, requestContext, connection);
       } else if (hasParameter("createqrcode")) {
    	   return resolve(SecSignIdUserService.class, this).createAppCreationQrCode(secsignid, getOrgId(), requestContext, connection);
       } else if (hasParameter("totpallowed")) {
    	   return getTotpAllowed(secsignid, requestContext, connection);
       } else {
    	   final SecSignID secsignIDObj = findSecSignId(secsignid, true, requestContext, connection);
           final UserId userObj = new UserIdDao(requestContext, getDatabase()).findById(secsignIDObj.getUserIdId(), connection);
           if (userObj != null && userObj.getOrgId().equals(getOrgId()))
    		   return resolve(SecSignIdUserService.class, this).buildUserDetails(secsignIDObj, requestContext, connection);
           else 
        	   throw new WorkflowException("No SecSign ID '" + secsignid + "'", 404);
    			   
       }
   }

   /** The column the user list is sorted by: the "sort" parameter, else the default. */
   private final String getSortColumnName(final String defaultColumn) {
      final String column = StringUtils.emptyToNull(getParameter("sort"));
      return null == column ? defaultColumn : column;
   }

   /** Whether the user list is sorted ascending: the "asc" parameter, else the default. */
   private final boolean isSortOrderAscending(final boolean ascendingByDefault) {
      final Boolean asc = getBooleanParameter("asc");
      return null == asc ? ascendingByDefault : asc;
   }

   /** Whether the response carries the paging information and the user rights: the "extended" parameter. */
   private final boolean isExtendedResponse() {
      return BooleanUtil.isTrue(getBooleanParameter("extended"));
   }

   /** The status type of a user and its name. */
   private final Map<String, Object> createStatusResponse(final UserStatus status, final RequestContext requestContext, final Connection connection, final boolean withDetails) {
      final Map<String, Object> map = new HashMap<>();
      map.put("userstatustypeid", status.getUserStatusTypeId());
      map.put("userstatus", UserStatus.getUserStatusAsString(status));
      return map;
   }

   /** The pending status change of a user, with all its attributes. */
   private final Map<String, Object> createStatusShadowResponse(final UserStatusShadow shadow, final RequestContext requestContext, final Connection connection, final boolean withDetails) {
      return AbstractDao.toMap(shadow);
   }

   /** The number of SecSign IDs of the org. */
   private final long countSecSignIds(final Connection connection) throws SQLException {
      final SecSignID filter = new SecSignID();
      filter.setOrgId(getOrgId());
      return new SecSignIdLookup(RequestContext.getCurrent(), getDatabase()).count(filter, connection);
   }

   /** The number of users of the org. */
   private final long countUsers(final Connection connection) throws SQLException {
      return new UserIdDao(RequestContext.getCurrent(), getDatabase()).countByOrg(getOrgId(), connection);
   }

   /** Whether the SecSign ID exists in the org: "secsignid" and "exist". */
   private final Map<String, Object> checkSecSignIdExists(final String secsignid, final RequestContext requestContext, final Connection connection) throws SQLException, WorkflowException {
      final Map<String, Object> result = new HashMap<>();
      result.put("secsignid", secsignid);
      result.put("exist", Boolean.valueOf(null != findSecSignId(secsignid, false, requestContext, connection)));
      return result;
   }

   /** Whether the SecSign ID may log in with TOTP, i.e. has a TOTP secret: "secsignid" and "totpallowed". */
   private final Map<String, Object> getTotpAllowed(final String secsignid, final RequestContext requestContext, final Connection connection) throws SQLException, WorkflowException {
      final SecSignID secSignId = findSecSignId(secsignid, true, requestContext, connection);
      final Map<String, Object> result = new HashMap<>();
      result.put("secsignid", secsignid);
      result.put("totpallowed", Boolean.valueOf(null != StringUtils.emptyToNull(secSignId.getTotpSecret())));
      return result;
   }
}
