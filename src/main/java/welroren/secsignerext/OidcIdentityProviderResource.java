/*
 * Serves REST requests that list, inspect, test, create, update and delete the OIDC identity
 * providers of the caller's organization, and renders an HTML details page. doGet, doPost and
 * doDelete dispatch on the number of path segments and on request parameters to private handlers,
 * and each of those handlers checks a named permission first, throwing a 403 WorkflowException if
 * it is missing. Create and update build an OidcIdentityProv from request parameters and store it
 * through the provider service. They then save the external group or user type mappings, the
 * automatic groups or user types, and the attribute sources. Tenants take the user type paths and
 * other organizations the group paths. doGet and doPost load foundDefaultGroups before
 * dispatching, because the group mapping step iterates over it.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.ExtUserTGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcAttrSource;
import welroren.mobile.bo.OidcAutoGroup;
import welroren.mobile.bo.OidcAutoType;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.TenantUserRestri;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.mobile.bo.UsrTyGrpExtGrpMap;
import welroren.user.bo.UserGroup;

/**
 * REST resource for the OIDC identity providers of the current organization. Every request writes
 * its answer into responseData. buildHtmlPage later reads that field together with the three map fields,
 * which getProviderDetails fills.
 */
public class OidcIdentityProviderResource extends AbstractRestResource2
{
   // auto group id to integration group name, shown on the details page
   private Map<String, Object> autoGroupMap;
   /**
    * Maps each automatic user type name to itself. getProviderDetails sets it only when the
    * organization is a tenant.
    */
   private Map<String, Object> autoTypeGroupMap;
   /**
    * Maps each attribute-source LDAP directory id, as a string, to its label "displayName ( host
    * )". getProviderDetails fills it for every organization.
    */
   private Map<String, Object> attrSourceMap;

   /**
    * Requests from any session type outside the dashboard set are not accepted by this resource.
    */
   @Override
   protected Set<Integer> getAllowedSessionTypes()
   {
      return DASHBOARD_SESSION_TYPES;
   }

   /**
    * Routing: "/TestPermissions" tests the settings sent by the dialog, "/{id}" returns details,
    * and "/{id}/TestPermissions" tests a stored provider. Without path segments, the presence of
    * "names" selects the id-to-name map, and otherwise the full list is returned. Three or more
    * segments give a 400.
    */
   @Override
   protected void doGet(RequestContext ctx, Connection con) throws SQLException, ServiceException, WorkflowException
   {
      // get the default groups
      this.foundDefaultGroups = ApiBindingBase.getDefaultGroups(getOrgId(), con);

      if (hasPathSegments() == true)
      {
         if (this.getPathSegmentCount() == 1)
         {
            // The literal segment is compared before any numeric parsing, so "TestPermissions" is
            // never rejected as a non-numeric id.
            if (this.getPathSegment(0).equals("TestPermissions"))
            {
               // With a null id, testProvider can only use the dialog parameters, and the id
               // appears as null in its log and permission messages.
               responseData = testProvider(null, ctx, con);
            }
            else
            {
               Long idtpId;
               try
               {
                  // A non-numeric segment such as "abc" raises NumberFormatException, which is
                  // logged and turned into a 400 ServiceException.
                  idtpId = this.getPathSegmentAsLong(0);
               }
               catch (NumberFormatException e)
               {
                  Logger.error("The value for '" + getPathSegment(0) + "' is not numeric (" + getPathSegment(0) + ")");
                  throw new ServiceException(400,"Could not convert parameter to numeric during an identity provider get request.", e);
               }
               // The details map becomes responseData, and render later reads it together with the
               // map fields that getProviderDetails filled.
               responseData = getProviderDetails(idtpId, ctx, con);
            }
         }
         else if (this.getPathSegmentCount() == 2)
         {
            // The first segment is parsed as the id only after the second segment matched, so
            // "/5/other" is rejected without parsing.
            if (this.getPathSegment(1).equals("TestPermissions"))
            {
               Long idtpId;
               try
               {
                  idtpId = this.getPathSegmentAsLong(0);
               }
               catch (NumberFormatException e)
               {
                  Logger.error("The value for '" + getPathSegment(0) + "' is not numeric (" + getPathSegment(0) + ")");
                  throw new ServiceException(400,"Could not convert parameter to numeric during an identity provider get request.", e);
               }
               responseData = testProvider(idtpId, ctx, con);
            }
            else
            {
               // Any second segment other than "TestPermissions" is a bad request.
               throw badRequest();
            }
         }
         else
         {
            throw badRequest();
         }
      }
      else if (this.hasParameter("names") == true)
      {
         // Only the presence of the "names" parameter matters here; its value is never read.
         responseData = getProviderNames(ctx, con);
      }
      else
      {
         responseData = getProviderList(ctx, con);
      }
   }

   /**
    * Get a list of all identity providers for the current organization.
    */
   private final Map<String, Object> getProviderList(RequestContext ctx, Connection con) throws WorkflowException, SQLException, ServiceException
   {
      // The same permission name guards getProviderNames, so listing full records and listing
      // names require the same right.
      final String methodName = "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList";
      if (this.hasPermission(methodName) == false)
      {
         throw new WorkflowException("User '" + session.getLoginName() + "' is not allowed to get the list of OAuth identity providers.", 403);
      }

      // parseBoolean yields true only for "true" in any letter case; a missing or different value
      // falls through to the unfiltered list.
      if (Boolean.parseBoolean(this.getParameter("onlyGraph")) == true) {
         List<OidcIdentityProv> all_hooks2 = ServiceLocator.getInstance().getOidcIdentityProvService().listOidcIdentityProviders(this.getOrgId());
         final Map<String, Object> all_result2 = new HashMap<>();

         // only providers using the Graph API
         for (OidcIdentityProv idp : all_hooks2) {
            if(idp.isGraphApi()) {
               // Entries are keyed by the provider id as a string and hold the full property map
               // from AbstractDao.toMap, for example "7" mapped to the map of provider 7.
               all_result2.put(String.valueOf(idp.getId()), AbstractDao.toMap(idp));
            }
         }
         return all_result2;
      }

      // The provider list is fetched again for this path instead of sharing the filtered fetch
      // above.
      List<OidcIdentityProv> all_hooks = ServiceLocator.getInstance().getOidcIdentityProvService().listOidcIdentityProviders(this.getOrgId());
      final Map<String, Object> all_result = new HashMap<>();
      for (OidcIdentityProv idp : all_hooks)
      {
         all_result.put(String.valueOf(idp.getId()), AbstractDao.toMap(idp));
      }
      return all_result;
   }

   /**
    * Get a list of all identity providers names for the current organization.
    */
   private final Map<String, Object> getProviderNames(RequestContext ctx, Connection con) throws WorkflowException, SQLException, ServiceException
   {
      final String methodName = "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList";
      if (this.hasPermission(methodName) == false)
      {
         throw new WorkflowException("User '" + session.getLoginName() + "' is not allowed to get the identity provider names", 403);
      }

      List<OidcIdentityProv> all_hooks = ServiceLocator.getInstance().getOidcIdentityProvService().listOidcIdentityProviders(this.getOrgId());
      final Map<String, Object> all_result = new HashMap<>();
      for (OidcIdentityProv idp : all_hooks)
      {
         // Unlike getProviderList, the values here are plain provider names, for example "7"
         // mapped to the name of provider 7.
         all_result.put(String.valueOf(idp.getId()), idp.getName());
      }
      return all_result;
   }

   /**
    * Requires the update permission rather than a separate test permission. It requests a
    * client-credentials token with the provider's scope. For Graph API providers it then runs the
    * Graph tests and writes one entry per tested URL. All results are written into responseData,
    * and that same map is returned.
    */
   private final Map<String, Object> testProvider(Long oidcIdentityProviderId, RequestContext ctx, Connection con) throws WorkflowException, SQLException, ServiceException {
      final String methodName = "welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider";
      if (this.hasPermission(methodName) == false) {
         throw new WorkflowException("User '" + session.getLoginName() + "' is not allowed to update the identity provider with id '" + oidcIdentityProviderId + "'", 403);
      }

      Logger.debug("Test OIDC Identity Provider with ID " + oidcIdentityProviderId + ".");

      // Boolean.valueOf gives false for a missing parameter, so Graph tests run for dialog
      // settings only when graphAPI is "true".
      Boolean graphApiCreate = Boolean.valueOf(this.getParameter("graphAPI"));
      // test the settings sent by the dialog if given, else the stored provider
      OidcIdentityProv idp;
      // The presence of authorizationUrl decides whether unsaved dialog settings are tested
      // instead of the stored provider. Dialog tests never touch storage.
      if(this.getParameter("authorizationUrl") != null) {
         idp = new OidcIdentityProv();
         idp.setName(this.getParameter("name"));
         idp.setAuthorizationUrl(this.getParameter("authorizationUrl"));
         idp.setTokenUrl(this.getParameter("tokenUrl"));
         idp.setClientId(this.getParameter("clientId"));
         idp.setClientSecret(this.getParameter("clientSecret"));
         idp.setRedirectUri(this.getParameter("redirectUri"));
         idp.setAuthPrompt(this.getParameter("authPrompt"));
         // Missing scope and claim fall back to ".default" and "upn", the same defaults that
         // create and update use.
         idp.setAuthScope(this.getParameter("authScope") == null ? ".default" : this.getParameter("authScope"));
         idp.setClaimIdentity(this.getParameter("claimIdentity") == null ? "upn" : this.getParameter("claimIdentity"));
         idp.setUrlAfterLogin(this.getParameter("urlafterlogin"));
         idp.setOnBoarding(Boolean.valueOf(this.getParameter("onBoarding")));
         idp.setGraphApi(graphApiCreate);
      } else {
         // A ServiceException from this lookup, for example for an unknown id, propagates out of
         // testProvider unchanged.
         idp = ServiceLocator.getInstance().getOidcIdentityProvService().getOidcIdentityProvider(this.getOrgId(), oidcIdentityProviderId);
      }

      // The server setting decides which HTTP client implementation OAuthClient uses. The Graph
      // tester below reads the same setting.
      boolean useJdkUrlConnection = ctx.getServerSettings().isUseJdkUrlConnection();


      // The constructor receives the token URL, resource server, connection settings, client id,
      // secret and scope, plus a null ClientAuthenticator and a null in the second-to-last
      // position.
      OAuthClient oauthClient = new OAuthClient(
              idp.getTokenUrl(),
              idp.getResourceServer(),
              ctx.getConnectionSettings(),
              (ClientAuthenticator) null,
              idp.getClientId(),
              idp.getClientSecret(),
              idp.getAuthScope(),
              null,
              useJdkUrlConnection
      );
      try {
       // The token itself is discarded; only whether the request throws matters for the result.
       oauthClient.requestClientCredentialsToken(idp.getAuthScope());
        responseData.put("token", "Success");
      } catch (Exception e) {
        Logger.error(e, "Failed to receive token while testing the identity provider '" + idp.getName() + "' with the id '" + idp.getId() + "'.");
        responseData.put("token", "Problem retrieving Token, Check Log for more information.");
        // Returns early, so no Graph tests run when the basic token request failed, and
        // responseData holds only the "token" entry.
        return responseData;
      }

      if(idp.isGraphApi()) {
        GraphApiTester graphApiTester = new GraphApiTester(
                idp.getTokenUrl(),
                ctx.getConnectionSettings(),
                idp.getClientId(),
                idp.getClientSecret(),
                ctx.getServerSettings().isUseJdkUrlConnection()
        );
        try {
          // The Graph tester requests its own token with the fixed ".default" scope, independent
          // of the provider's configured authScope.
          String prioToken = graphApiTester.requestClientCredentialsToken(".default");
          graphApiTester.runTests(prioToken);
        } catch (Exception e) {
          // Only the message is logged. Results recorded before the failure are still reported by
          // the loop below.
          Logger.error(e.getMessage());
        }

        // Each tested URL becomes a key in responseData. Status 200 maps to "Success", and any
        // other code, for example 403, maps to the failure text.
        graphApiTester.getResults().forEach((url, statusCode) -> {
          if (statusCode == 200) {
            responseData.put(url, "Success");
          } else {
            responseData.put(url, "Test failed. Check Log for details or deactivate GraphAPI");
          }
        });
      }

      // This is the same map that doGet assigns back to responseData.
      return responseData;
   }

   /**
    * Also called by updateProvider after saving, so a successful update both returns fresh details
    * and refills the three map fields that buildDetailsPage reads.
    */
   protected Map<String, Object> getProviderDetails(Long oidcIdentityProviderId, RequestContext ctx, Connection con) throws WorkflowException, SQLException {
      final String methodName = "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails";
      if (this.hasPermission(methodName) == false) {
         throw new WorkflowException("User '" + session.getLoginName() + "' is not allowed to get the identity provider with id '" + oidcIdentityProviderId + "'", 403);
      }

      try {
         // Both the service lookup and the conversion sit inside the try, so a ServiceException
         // from them becomes a 404 at the catch below.
         OidcIdentityProv oidcIdentityProvider = ServiceLocator.getInstance().getOidcIdentityProvService().getOidcIdentityProvider(this.getOrgId(), oidcIdentityProviderId);
         final Map<String, Object> result = AbstractDao.toMap(oidcIdentityProvider);

        // isTenant is stored in the result because buildDetailsPage casts responseData's
        // "isTenant" entry to Boolean.
        boolean isTenant = OrgManager.isTenant(getOrgId(), con);
        result.put("isTenant", isTenant);

        if(isTenant) {
          // Tenants show automatic user types; the automatic group branch below is used for every
          // other organization.
          AutoUserTypeMapper autoUserTypeMapper = DaoFactory.getDao(AutoUserTypeMapper.class);
          try {
            // The map is created anew on each call, so values from an earlier call on the same
            // instance do not leak into the page.
            autoTypeGroupMap = new HashMap<>();
            StringBuilder autoTypeGroupString = new StringBuilder();

            List<OidcAutoType> types = autoUserTypeMapper.getAutoTypes(oidcIdentityProviderId, getOrgId(), con);

            if(!types.isEmpty()) {
              for(OidcAutoType type : types) {
                Long typeid = type.getUserTypeId();
                // Each stored type id is resolved to its user type name with one service call per
                // type.
                String name = ServiceLocator.getInstance().getUserTypeService().getUserType(typeid).getName();
                // The name serves as both key and value, so duplicate names collapse in the map.
                // The comma string below keeps both copies; types "A" and "B" give "A,B".
                autoTypeGroupMap.put(name, name);
                if(autoTypeGroupString.length() == 0) {
                  autoTypeGroupString.append(name);
                } else {
                  autoTypeGroupString.append("," + name);
                }
              }
            }
            //add the map with user type name - user type name
            result.put("autotypegroup", autoTypeGroupMap);
            // The StringBuilder itself is stored, not a String.
            result.put("autotypegroupString", autoTypeGroupString);
          } catch (Exception e) {
            // Failures are only logged, and the two autotype keys are then missing from the
            // result. buildDetailsPage supplies an empty string for the missing string entry.
            Logger.error(e, "Error getting auto types for OIDC IdP " + oidcIdentityProviderId);
          }
        } else {

          // Non-tenant organizations show automatic groups, keyed by the reference id of each
          // generic group.
          AutoGroupMapper autoGroupMapper = DaoFactory.getDao(AutoGroupMapper.class);
          try {
            autoGroupMap = new HashMap<>();
            StringBuilder autoGroupString = new StringBuilder();

            List<OidcAutoGroup> autoGroups = autoGroupMapper.getAutoGroups(oidcIdentityProviderId, getOrgId(), con);
            if(!autoGroups.isEmpty()) {
              // The generic group DAO is created only when at least one automatic group exists.
              GenericUserGroupDao genericUserGroupDao = new GenericUserGroupDao(ctx, getDatabase());
              for (OidcAutoGroup group : autoGroups) {
                Long groupId = group.getGenericUserGroupId();
                //1. get from dao. build map
                String integrationName = genericUserGroupDao.getGroupName(groupId, con);
                GenericUserGroup genericUserGroup = genericUserGroupDao.findById(groupId, con);
                //2. get info for display
                autoGroupMap.put(String.valueOf(genericUserGroup.getReferenceId()), integrationName);
                //3. build array
                if (autoGroupString.length() == 0) {
                  autoGroupString.append(integrationName);
                } else {
                  autoGroupString.append("," + integrationName);
                }
              }
            }
            //add the map with group/profile id - integration group name
            result.put("autogroup", autoGroupMap);
            // Like the autotype string, this is stored as a StringBuilder.
            result.put("autogroupString", autoGroupString);
          } catch (Exception e) {
            // Errors here are logged and leave the autogroup keys absent; the rest of the details
            // are still returned.
            Logger.error(e, "Error updating auto groups for OIDC IdP " + oidcIdentityProviderId);
          }
        }

        // Attribute sources are loaded for tenants and non-tenants alike.
        AttrSourceMapper attrSourceMapper = new AttrSourceMapper(ctx, getDatabase());
        ExtLdapDirSqlDao extLdapDirSqlDao = new ExtLdapDirSqlDao(ctx, getDatabase());
        try
        {
          attrSourceMap = new HashMap<>();
          StringBuilder attrSourceString = new StringBuilder();

          // Each attribute source points to an LDAP directory by id; the directory is loaded to
          // build its label.
          List<OidcAttrSource> attrSources = attrSourceMapper.getAttrSources(oidcIdentityProviderId, getOrgId(), con);
          for (OidcAttrSource attrSource : attrSources)
          {
            Long attrSourceId = attrSource.getLdapDirId();
            //1. get from dao. build map
            ExtLdapDir ldapDir = extLdapDirSqlDao.findById(attrSourceId, con);
            String name = ldapDir.getDisplayName();
            // A directory named "Corp" on host "ldap1" gives the label "Corp ( ldap1 )". The same
            // label is added to the comma string below.
            attrSourceMap.put(String.valueOf(ldapDir.getId()), name + " ( " + ldapDir.getHost() + " )");

            //2. build array
            if (attrSourceString.length() == 0)
            {
              // The first label is appended without a separator and later ones with a leading
              // comma, so two sources give "A ( h1 ),B ( h2 )".
              attrSourceString.append(name + " ( " + ldapDir.getHost() + " )");
            }
            else
            {
              attrSourceString.append("," + name + " ( " + ldapDir.getHost() + " )");
            }
          }
          result.put("attrsource", attrSourceMap);
          result.put("attrsourcestring", attrSourceString);
        }
        catch (Exception e)
        {
          // Like the group and type steps, a failure only drops the attrsource keys from the
          // result.
          Logger.error(e, "Error updating attr source for SAML IdP " + oidcIdentityProviderId);
        }

        return result;
      } catch (ServiceException sException) {
         // Only ServiceException maps to 404; other failures, such as a SQLException from the
         // tenant check, propagate unchanged.
         throw notFound("OidcIdentityProv", oidcIdentityProviderId);
      }
   }


   // rest action methods
   @Override
   protected void doPost(RequestContext ctx, Connection con) throws SQLException, ServiceException, WorkflowException {
      // get the default groups
      this.foundDefaultGroups = ApiBindingBase.getDefaultGroups(getOrgId(), con);

      // POST with one numeric segment updates that provider, POST without segments creates one,
      // and any other segment count is a 400.
      if (hasPathSegments() == true)
      {
         if (this.getPathSegmentCount() == 1)
         {
            Long oidcIdentityProviderId;
            try
            {
               oidcIdentityProviderId = this.getPathSegmentAsLong(0);
            }
            catch (NumberFormatException e)
            {
               Logger.error("The value for '" + getPathSegment(0) + "' is not numeric (" + getPathSegment(0) + ")");
               throw new ServiceException(400,"Could not convert parameter to numeric during an identity provider post request.", e);
            }
            // The updated details become responseData, just as a details GET would set it.
            responseData = updateProvider(oidcIdentityProviderId, ctx, con);

         }
         else
         {
            throw badRequest();
         }
      }
      else
      {
         // The map of the newly created provider becomes responseData.
         responseData = createProvider(ctx, con);
      }
   }

   /**
    * Create an identity provider
    */
   private final Map<String, Object> createProvider(RequestContext ctx, Connection con) throws WorkflowException {
      final String methodName = "welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider";
      if (this.hasPermission(methodName) == false)
      {
         throw new WorkflowException("User '" + session.getLoginName() + "' is not allowed to create a identity provider.", 403);

      }

      // urlafterlogin is passed through checkUrl only when it is non-empty, so null or "" is
      // stored as given.
      String urlAfterLogin = this.getParameter("urlafterlogin");

      if(!StringUtils.isEmpty(urlAfterLogin)){
          urlAfterLogin = this.checkUrl(urlAfterLogin);
      }

     // A missing graphAPI parameter gives false.
     Boolean graphApiCreate = Boolean.valueOf(this.getParameter("graphAPI"));

      OidcIdentityProv idp;
      try {
        // Parameters that are not sent stay null on the bean, except authScope and claimIdentity,
        // which get defaults, and onBoarding, active and graphApi, which become false.
        idp = new OidcIdentityProv();
        idp.setName(this.getParameter("name"));
        idp.setAuthorizationUrl(this.getParameter("authorizationUrl"));
        idp.setTokenUrl(this.getParameter("tokenUrl"));
        idp.setUserInfoUrl(this.getParameter("userinfourl"));
        idp.setClientId(this.getParameter("clientId"));
        idp.setClientSecret(this.getParameter("clientSecret"));
        idp.setRedirectUri(this.getParameter("redirectUri"));
        idp.setAuthPrompt(this.getParameter("authPrompt"));
        idp.setAuthScope(this.getParameter("authScope") == null ? ".default" : this.getParameter("authScope"));
        idp.setClaimIdentity(this.getParameter("claimIdentity") == null ? "upn" : this.getParameter("claimIdentity"));
        idp.setExtUserGroup(this.getParameter("extUserGroup"));
        idp.setUrlAfterLogin(urlAfterLogin);
        idp.setOnBoarding(Boolean.valueOf(this.getParameter("onBoarding")));
        idp.setActive(Boolean.valueOf(this.getParameter("active")));
        idp.setGraphApi(graphApiCreate);
        idp.setOrgId(getOrgId());
        idp.setResourceServer(this.getParameter("resourceServer"));
        idp.setAttrForGroups(this.getParameter("attrForGroups"));
        idp.setAttrForLastName(this.getParameter("attrForLastName"));
        idp.setAttrForFirstName(this.getParameter("attrForFirstName"));
        idp.setAttrForEmail(this.getParameter("attrForEmail"));
        idp.setAttrForCountry(this.getParameter("attrForCountry"));
        idp.setAttrForState(this.getParameter("attrForState"));
        idp.setAttrForLocation(this.getParameter("attrForLocation"));
        idp.setAttrForDepartmnt(this.getParameter("attrForDepartmnt"));
        idp.setAttrForCompany(this.getParameter("attrForCompany"));
        idp.setAttrForPosition(this.getParameter("attrForPosition"));
        idp.setAttrForUserPrincipalName(this.getParameter("attrForUserPrincipalName"));
        idp.setAttrForAdGuid(this.getParameter("attrForAdGuid"));
        idp.setAttrForAdSid(this.getParameter("attrForAdSid"));
        // The mapping and auto-assignment steps below pass idp.getId(), so they run only after the
        // provider has been stored.
        ServiceLocator.getInstance().getOidcIdentityProvService().createOidcIdentityProvider(idp, this.getOrgId());

        // tenants map external user types, other organizations external groups
        boolean isTenant = OrgManager.isTenant(getOrgId(), con);
        if(isTenant){
          // Tenants map external user types and other organizations map external groups. The group
          // path iterates over foundDefaultGroups, which doPost loaded.
          updateExternalUserTypeMappings(ctx, con, idp);
        } else {
          updateExternalGroupMappings(ctx, con, idp);
        }

        // In the tenant path, automatic user types are saved only when autoUserTypeBox parses as
        // true.
        if (isTenant) {
          if (Boolean.parseBoolean(this.getParameter("autoUserTypeBox")) == true)
          {
            if (Boolean.parseBoolean(this.getParameter("autoUserTypeBox")))
            {
              // directusertypeOIDC carries user type names, and each name is resolved to its id
              // within this organization. A missing parameter becomes an empty array.
              String[] groups = this.getParameterValues("directusertypeOIDC");
              if (groups == null) groups = new String[0];
              Long[] contingentIds = new Long[groups.length];
              for (int i = 0; i < groups.length; i++)
              {
                String name = groups[i];

                ContingentUserType type = ServiceLocator.getInstance().getUserTypeService().findByName(name, getOrgId());
                Long id = type.getId();
                contingentIds[i] = id;
              }

              AutoUserTypeMapper autoUserTypeMapper = new AutoUserTypeMapper(ctx, getDatabase());
              // The ids keep the order of the submitted names, for example names "A","B" give the
              // ids of A and B in that order.
              autoUserTypeMapper.saveAutoTypes(contingentIds, idp.getId(), getOrgId(), con);
            }
            else
            {
              Long[] contingentIds = new Long[0];
              AutoUserTypeMapper autoUserTypeMapper = new AutoUserTypeMapper(ctx, getDatabase());
              autoUserTypeMapper.saveAutoTypes(contingentIds, idp.getId(), getOrgId(), con);
            }
          }
        } else {
          //set the groups and profiles to autocreate
          if (Boolean.parseBoolean(this.getParameter("autoGroupBox")) == true)
          {
            GenericUserGroupDao genericUserGroupDao = new GenericUserGroupDao(ctx, getDatabase());
            // autoGroupOIDC values are parsed as numbers, so a non-numeric value throws
            // NumberFormatException. The outer catch turns that into a 500.
            String[] idParts = this.getParameterValues("autoGroupOIDC");
            if (idParts == null) idParts = new String[0];
            Long[] groupIds = new Long[idParts.length];
            for (int i = 0; i < idParts.length; i++)
            {
              String idPart = idParts[i];
              Long id = Long.valueOf(idPart);
              // Each submitted id is passed to findOrCreate together with the constant 1, and the
              // id of the resulting generic group is what gets saved.
              groupIds[i] = genericUserGroupDao.findOrCreate(Long.valueOf(1), id, null, null, con).getId();
            }
            AutoGroupMapper autoGroupMapper = new AutoGroupMapper(ctx, getDatabase());
            autoGroupMapper.saveAutoGroups(groupIds, idp.getId(), getOrgId(), con);
          }
          else
          {
            // Without the automatic group box, saveAutoGroups still runs, with an empty id array.
            Long[] groupIds = new Long[0];
            AutoGroupMapper autoGroupMapper = new AutoGroupMapper(ctx, getDatabase());
            autoGroupMapper.saveAutoGroups(groupIds, idp.getId(), getOrgId(), con);
          }
        }
        // A null value array means attrsourceOIDC was not sent at all, and then attribute sources
        // are not saved. An empty array is saved as empty.
        String[] ids = this.getParameterValues("attrsourceOIDC");
        if (ids != null)
        {
          List<Long> attrSources = new ArrayList<>();
          AttrSourceMapper attrSourceMapper = new AttrSourceMapper(RequestContext.getCurrent(), getDatabase());

          if (ids.length != 0)
          {
            for (String id : ids)
            {
              attrSources.add(Long.valueOf(id));
            }

            // toArray(new Long[1]) reuses the given array when there is exactly one id and returns
            // a new array of the list's size when there are more, so no trailing null appears.
            attrSourceMapper.saveAttrSources(attrSources.toArray(new Long[1]), idp.getId(), getOrgId(), con);
          }
          else
          {
            attrSourceMapper.saveAttrSources(new Long[0], idp.getId(), getOrgId(), con);
          }
        }

      } catch (Exception e) {
         // Any failure in this block, including a 403 WorkflowException from the mapping steps or
         // a NumberFormatException, surfaces as a 500 WorkflowException with the original message
         // appended.
         throw new WorkflowException(
                 "OIDC identity provider could not be created by user '" + session.getLoginName() + "' " + e.getMessage(),
                 500, e);
      }

      // Returns the map of the bean built in this request, with the parameter values and defaults
      // applied above.
      return AbstractDao.toMap(idp);
   }

   /**
    * Update an identity provider.
    */
   private final Map<String, Object> updateProvider(Long oidcIdentityProviderId, RequestContext ctx, Connection con) throws WorkflowException, SQLException, ServiceException {
      // Update requires its own permission, the same one that testProvider checks.
      final String methodName = "welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider";
      if (this.hasPermission(methodName) == false)
      {
         throw new WorkflowException("User '" + session.getLoginName() + "' is not allowed to update the identity provider with id '" + oidcIdentityProviderId + "'", 403);
      }

      // A request that carries "active", or update=status, changes only the active state and
      // leaves every other field and mapping untouched.
      if((this.getParameter("active") != null || "status".equals(this.getParameter("update")))) {
        //update only for state
        Boolean active;
        if(this.getParameter("active") != null) {
          // "active" takes precedence. Otherwise status "1" means active and any other status
          // value means inactive; for example, update=status&status=0 gives false.
          active = Boolean.valueOf(this.getParameter("active"));
        } else {
          active = this.getParameter("status").equals("1");
        }

        OidcIdentityProv idp;
        try {
          // The bean has only active set and is applied to the provider by id. The returned map
          // therefore reflects this sparse bean, not the full stored provider.
          idp = new OidcIdentityProv();
          idp.setActive(active);
          ServiceLocator.getInstance().getOidcIdentityProvService().updateOidcIdentityProvider(idp, oidcIdentityProviderId, this.getOrgId());
        } catch (Exception e) {
          throw new WorkflowException(
                  "State of OIDC Identity provider could not be updated by user '" + session.getLoginName() + "' " + e.getMessage(),
                  500, e);
        }
        return AbstractDao.toMap(idp);

      } else {
        //update more than state
        String urlAfterLogin = this.getParameter("urlafterlogin");

        if(!StringUtils.isEmpty(urlAfterLogin)){
          urlAfterLogin = this.checkUrl(urlAfterLogin);
        }

        // The stored provider is loaded only to pass it to the mapping methods, which use its id.
        OidcIdentityProv oidcIdentityProvider = ServiceLocator.getInstance().getOidcIdentityProvService().getOidcIdentityProvider(getOrgId(), oidcIdentityProviderId);

        // tenants map external user types, other organizations external groups
        boolean isTenant = OrgManager.isTenant(orgId, con);
        // The mappings are written before the provider fields. A mapping failure escapes as its
        // own 400 WorkflowException, because this call sits outside the try below, and the
        // provider fields are then never written.
        if(isTenant){
          updateExternalUserTypeMappings(ctx, con, oidcIdentityProvider);
        } else {
          updateExternalGroupMappings(ctx, con, oidcIdentityProvider);
        }

        // Collects the bean property names of optional fields whose parameter is missing; they are
        // handed to setNullColumns at the end. A missing name, authorizationUrl, tokenUrl,
        // clientId, clientSecret or redirectUri is never listed.
        ArrayList<String> allowedNullFields = new ArrayList<>();
        Boolean graphApiUpdate = Boolean.valueOf(this.getParameter("graphAPI"));
        try {
          OidcIdentityProv idp = new OidcIdentityProv();
          idp.setName(this.getParameter("name"));
          idp.setAuthorizationUrl(this.getParameter("authorizationUrl"));
          idp.setTokenUrl(this.getParameter("tokenUrl"));
          // For example, a request without userinfourl adds "userInfoUrl" here and sets the bean
          // value to null.
          if(this.getParameter("userinfourl") == null){
            allowedNullFields.add("userInfoUrl");
          }
          idp.setUserInfoUrl(this.getParameter("userinfourl"));
          idp.setClientId(this.getParameter("clientId"));
          idp.setClientSecret(this.getParameter("clientSecret"));
          idp.setRedirectUri(this.getParameter("redirectUri"));
          if(this.getParameter("authPrompt") == null){
            allowedNullFields.add("authPrompt");
          }
          idp.setAuthPrompt(this.getParameter("authPrompt"));
          if(this.getParameter("extUserGroup") == null){
            allowedNullFields.add("extUserGroup");
          }
          idp.setExtUserGroup(this.getParameter("extUserGroup"));
          // The check uses the value after checkUrl. An empty string is not null, so it is not
          // listed.
          if(urlAfterLogin == null){
            allowedNullFields.add("urlAfterLogin");
          }
          idp.setUrlAfterLogin(urlAfterLogin);
          if(this.getParameter("resourceServer") == null){
            allowedNullFields.add("resourceServer");
          }
          idp.setResourceServer(this.getParameter("resourceServer"));

          if(this.getParameter("attrForGroups") == null){
            allowedNullFields.add("attrForGroups");
          }
          idp.setAttrForGroups(this.getParameter("attrForGroups"));

          if(this.getParameter("attrForLastName") == null){
            allowedNullFields.add("attrForLastName");
          }
          idp.setAttrForLastName(this.getParameter("attrForLastName"));
          if(this.getParameter("attrForFirstName") == null){
            allowedNullFields.add("attrForFirstName");
          }
          idp.setAttrForFirstName(this.getParameter("attrForFirstName"));
          if(this.getParameter("attrForEmail") == null){
            allowedNullFields.add("attrForEmail");
          }
          idp.setAttrForEmail(this.getParameter("attrForEmail"));
          if(this.getParameter("attrForCountry") == null){
            allowedNullFields.add("attrForCountry");
          }
          idp.setAttrForCountry(this.getParameter("attrForCountry"));
          if(this.getParameter("attrForState") == null){
            allowedNullFields.add("attrForState");
          }
          idp.setAttrForState(this.getParameter("attrForState"));
          if(this.getParameter("attrForLocation") == null){
            allowedNullFields.add("attrForLocation");
          }
          idp.setAttrForLocation(this.getParameter("attrForLocation"));
          if(this.getParameter("attrForDepartmnt") == null){
            allowedNullFields.add("attrForDepartmnt");
          }
          idp.setAttrForDepartmnt(this.getParameter("attrForDepartmnt"));
          if(this.getParameter("attrForCompany") == null){
            allowedNullFields.add("attrForCompany");
          }
          idp.setAttrForCompany(this.getParameter("attrForCompany"));
          if(this.getParameter("attrForPosition") == null){
            allowedNullFields.add("attrForPosition");
          }
          idp.setAttrForPosition(this.getParameter("attrForPosition"));

          if(this.getParameter("attrForUserPrincipalName") == null){
            allowedNullFields.add("attrForUserPrincipalName");
          }
          idp.setAttrForUserPrincipalName(this.getParameter("attrForUserPrincipalName"));
          if(this.getParameter("attrForAdGuid") == null){
            allowedNullFields.add("attrForAdGuid");
          }
          idp.setAttrForAdGuid(this.getParameter("attrForAdGuid"));
          if(this.getParameter("attrForAdSid") == null){
            allowedNullFields.add("attrForAdSid");
          }
          idp.setAttrForAdSid(this.getParameter("attrForAdSid"));

          // Absent scope and claim are replaced by their defaults rather than listed as null
          // columns.
          idp.setAuthScope(this.getParameter("authScope") == null ? ".default" : this.getParameter("authScope"));
          idp.setClaimIdentity(this.getParameter("claimIdentity") == null ? "upn" : this.getParameter("claimIdentity"));
          // onBoarding and graphApi become false whenever their parameters are absent, so the form
          // must always send them to keep them true.
          idp.setOnBoarding(Boolean.valueOf(this.getParameter("onBoarding")));
          idp.setGraphApi(graphApiUpdate);

          //if tenant or normal user
          if (OrgManager.isTenant(getOrgId(), con)) {
            // Auto user types are saved on every full update. Without the box, an empty id array
            // is saved.
            if (Boolean.parseBoolean(this.getParameter("autoUserTypeBox")))
            {
              // User type names are resolved to ids within this organization, in the order in
              // which they were submitted.
              String[] groups = this.getParameterValues("directusertypeOIDC");
              if (groups == null) groups = new String[0];
              Long[] contingentIds = new Long[groups.length];
              for (int i = 0; i < groups.length; i++)
              {
                String name = groups[i];

                ContingentUserType type = ServiceLocator.getInstance().getUserTypeService().findByName(name, getOrgId());
                Long id = type.getId();
                contingentIds[i] = id;
              }

              AutoUserTypeMapper autoUserTypeMapper = new AutoUserTypeMapper(ctx, getDatabase());
              // The path id is used directly, not the id of the provider loaded above.
              autoUserTypeMapper.saveAutoTypes(contingentIds, oidcIdentityProviderId, getOrgId(), con);
            }
            else
            {
              Long[] contingentIds = new Long[0];
              AutoUserTypeMapper autoUserTypeMapper = new AutoUserTypeMapper(ctx, getDatabase());
              autoUserTypeMapper.saveAutoTypes(contingentIds, oidcIdentityProviderId, getOrgId(), con);
            }
          } else {
            //set the groups and profiles to autocreate
            if (Boolean.parseBoolean(this.getParameter("autoGroupBox")) == true)
            {
              // Each submitted reference id goes through findOrCreate with the constant 1, as in
              // createProvider, and the resulting generic group ids are saved.
              GenericUserGroupDao genericUserGroupDao = new GenericUserGroupDao(ctx, getDatabase());
              String[] idParts = this.getParameterValues("autoGroupOIDC");
              if (idParts == null) idParts = new String[0];
              Long[] groupIds = new Long[idParts.length];
              for (int i = 0; i < idParts.length; i++)
              {
                String idPart = idParts[i];
                Long id = Long.valueOf(idPart);
                groupIds[i] = genericUserGroupDao.findOrCreate(Long.valueOf(1), id, null, null, con).getId();
              }
              AutoGroupMapper autoGroupMapper = new AutoGroupMapper(ctx, getDatabase());
              autoGroupMapper.saveAutoGroups(groupIds, oidcIdentityProviderId, getOrgId(), con);
            }
            else
            {
              // An unchecked automatic group box still saves, with an empty array.
              Long[] groupIds = new Long[0];
              AutoGroupMapper autoGroupMapper = new AutoGroupMapper(ctx, getDatabase());
              autoGroupMapper.saveAutoGroups(groupIds, oidcIdentityProviderId, getOrgId(), con);
            }
          }

          // If attrsourceOIDC is absent, the attribute sources are left alone. If it is present
          // but empty, an empty array is saved.
          String[] ids = this.getParameterValues("attrsourceOIDC");
          if (ids != null)
          {
            List<Long> attrSources = new ArrayList<>();
            AttrSourceMapper attrSourceMapper = new AttrSourceMapper(RequestContext.getCurrent(), getDatabase());

            if (ids.length != 0)
            {
              for (String id : ids)
              {
                attrSources.add(Long.valueOf(id));
              }

              // As in create, the toArray call yields an array sized exactly to the list.
              attrSourceMapper.saveAttrSources(attrSources.toArray(new Long[1]), oidcIdentityProviderId, getOrgId(), con);
            }
            else
            {
              attrSourceMapper.saveAttrSources(new Long[0], oidcIdentityProviderId, getOrgId(), con);
            }
          }

          // setNullColumns is called only when at least one optional field was missing.
          if(!allowedNullFields.isEmpty()){
            idp.setNullColumns(allowedNullFields.toArray(new String[0]));
          }

          // The provider fields are written last, after the user type or group mappings, auto
          // assignments and attribute sources.
          ServiceLocator.getInstance().getOidcIdentityProvService().updateOidcIdentityProvider(idp, oidcIdentityProviderId, this.getOrgId());
          // Reloading through getProviderDetails returns the saved state and refreshes the map
          // fields used by render.
          return getProviderDetails(oidcIdentityProviderId, ctx, con);

        } catch (Exception e) {
          // Failures inside this block surface as a 500 that carries the original message.
          throw new WorkflowException(
                  "OIDC Identity provider could not be updated by user '" + session.getLoginName() + "' " + e.getMessage(),
                  500, e);
        }
      }
   }

   /**
    * For each default group name, the mappings of provider type 2 are reconciled with the external
    * group names posted under a parameter named after that group. Stale mappings are removed
    * first; then each listed external group is fetched or created, linked and mapped if it is not
    * mapped yet.
    */
   private final void updateExternalGroupMappings(RequestContext ctx, Connection con, OidcIdentityProv identidyProv) throws WorkflowException {
      ExtUserGroupProviderDao extUserGroupProviderDao = new ExtUserGroupProviderDao(ctx, getDatabase());
      UserGroupDao userGroupDao = new UserGroupDao(ctx, getDatabase());
      GroupMemberService groupMemberService = new GroupMemberService(ctx, this.getDatabase());
      GenericUserGroupDao genericUserGroupDao = new GenericUserGroupDao(ctx, getDatabase());

      // When externalGroupBox is not "true", every list stays empty, so every provider-type-2
      // mapping of the default groups is removed and none is added.
      Boolean autoExternalGroupBox = Boolean.valueOf(this.getParameter("externalGroupBox"));

      Logger.debug("External groups activated is '" + autoExternalGroupBox + "'");
      try {
        for (String groupName : foundDefaultGroups) {
          Logger.debug("Get external groups for '" + groupName + "'");
          // The empty default makes both loops below safe when the box is off or the parameter is
          // missing.
          String[] externalGroups = StringUtils.EMPTY_ARRAY;
          if (autoExternalGroupBox) {
            // The parameter name is the group name itself; for group "Signers", the values of
            // parameter "Signers" are read.
            externalGroups = this.getParameterValues(groupName);
            if (externalGroups != null) {
              Logger.debug("External groups for '" + groupName + "' is " + Arrays.toString(externalGroups));
              // A single blank value, as sent by an empty form field, counts as no external
              // groups.
              if (externalGroups.length == 1 && externalGroups[0].isEmpty()) {
                externalGroups = StringUtils.EMPTY_ARRAY;
              }
            } else {
              externalGroups = StringUtils.EMPTY_ARRAY;
            }
          }

          // Default group names with no matching user group in this organization are skipped.
          UserGroup internalUG = userGroupDao.getByName(groupName, getOrgId(), con);
          if (internalUG != null) {
            Long groupId = internalUG.getId();
            Logger.debug("ID for group '" + groupName + "' is " + groupId);
            List<UsrGrpExtGrpMap> list = groupMemberService.getMappingsByUserGroup(groupId, con);

            if (!list.isEmpty()) {
              for (UsrGrpExtGrpMap usrGrpExtGrpMap : list) {
                Long exUGId = usrGrpExtGrpMap.getExtUserGroupId();
                ExtUserGroup extUserGroup = extUserGroupProviderDao.findById(exUGId, con);

                // Only external groups with provider type 2 are compared and possibly removed;
                // mappings of other provider types stay as they are.
                if (extUserGroup.getProviderType().equals(Integer.valueOf(2))) {
                  String extugName = extUserGroup.getName();
                  boolean found = false;
                  // Matching is exact and case-sensitive, so "Sales" does not keep a mapping to
                  // "sales".
                  for (String extgName : externalGroups) {
                    if (extgName.equals(extugName)) {
                      found = true;
                      break;
                    }
                  }

                  if (!found) {
                    // Removal is gated by the create-external-group permission. The
                    // WorkflowException thrown here is caught at the end of the method and
                    // resurfaces as a 400.
                    if (hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup") == false) {
                      throw new WorkflowException("User '" + session.getLoginName() + "' is not allowed to create an external user group.", 403);
                    }
                    // Both the mapping and the generic group's link to the external group are
                    // removed for the pair.
                    groupMemberService.removeMapping(exUGId, groupId, con);
                    genericUserGroupDao.removeExternalGroup(exUGId, groupId, con);
                  }
                }
              }
            }

            // The permission is checked once per listed external group; with an empty list, no
            // check happens at all.
            for (String externalGroup : externalGroups) {
              if (this.hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup") == false) {
                throw new WorkflowException("User '" + session.getLoginName() + "' is not allowed to create an external user group.", 403);
              }
              Logger.debug("Get or create external group '" + externalGroup + "'");

              // The external group is looked up, or created, by provider type 2, this provider's
              // id, its name and the organization, so posting an existing name reuses that group.
              ExtUserGroup extUserGroup = extUserGroupProviderDao.getOrCreateExtUserGroup(Integer.valueOf(2), identidyProv.getId(), externalGroup, this.getOrgId(), con);
              genericUserGroupDao.linkGenericUserGroup(Long.valueOf(GenericUserGroupDao.TYPE_EXTERNAL), extUserGroup.getId(), extUserGroup.getName(), getOrgId(), con);
              // groupId is read again by name and refers to the same named user group as the
              // internalUG lookup above.
              groupId = userGroupDao.getByName(groupName, this.getOrgId(), con).getId();
              Logger.debug("GroupID to save is '" + groupId + "'");
              // The mappings of the external group are scanned so that an existing link to this
              // user group is not added twice.
              List<UsrGrpExtGrpMap> list2 = groupMemberService.findByGroupId(extUserGroup.getId(), con);
              boolean found = false;
              for (UsrGrpExtGrpMap map : list2) {
                if (map.getUserGroupId().equals(groupId)) {
                  found = true;
                  break;
                }
              }

              if (!found) {
                // Each added mapping triggers its own hierarchy rebuild, so adding three external
                // groups rebuilds three times; nothing is rebuilt when every mapping already
                // exists.
                groupMemberService.addMapping(groupId, extUserGroup.getId(), con);
                //rebuild group to be synced with changes
                Logger.debug("Rebuild group hierarchy after adding '" + extUserGroup.getId() + "' -> '" + groupId + "'");

                UserGroupLoginManager loginManager = ctx.getUserGroupLoginManager(getOrgId());
                loginManager.rebuildGroupHierarchy(con, true);
              }
            }
          }
        }
      } catch (Exception e) {
        // Every failure, permission errors included, is rethrown as a 400 with the cause's
        // message.
        throw new WorkflowException("Error creating external user group mappings: " + e.getMessage(), 400, e);
      }
   }

   /**
    * Private method used for Tenants
    */
   private final void updateExternalUserTypeMappings(RequestContext ctx, Connection con, OidcIdentityProv identidyProv)throws WorkflowException {

     // Tenant counterpart of updateExternalGroupMappings. It iterates the organization's tenant
     // user restrictions and reads the posted external names from a parameter named after each
     // user type. When the box is off, every list is empty.
     Boolean autoExternalUserTypeBox = Boolean.valueOf(this.getParameter("externalUserTypeBox"));
     Logger.debug("External user types activated is '" + autoExternalUserTypeBox + "'");
     try
     {
       // The restrictions are found through the orgId field; each one contributes the user type
       // whose mappings are reconciled.
       List<TenantUserRestri> tenantuserRestris = ServiceLocator.getInstance().getTenantUserRestrictionDao().findByOrg(orgId);
       for (TenantUserRestri tenantUserRestri : tenantuserRestris)
       {
         Logger.debug("Get external groups for '" + tenantUserRestri +"'");
         String[] externalGroups = StringUtils.EMPTY_ARRAY;
         if (autoExternalUserTypeBox)
         {
           // The user type is resolved only to get its name, which is also the parameter name; for
           // type "Guest", parameter "Guest" is read.
           ContingentUserType type = ServiceLocator.getInstance().getUserTypeService().getUserType(tenantUserRestri.getUserTypeId());
           externalGroups = this.getParameterValues(type.getName());
           if (externalGroups != null)
           {
             Logger.debug("External groups for '" + type + "' is " + Arrays.toString(externalGroups));
             // As with groups, a single blank value counts as an empty list.
             if ((externalGroups.length == 1) && (externalGroups[0].isEmpty()))
             {
               externalGroups = StringUtils.EMPTY_ARRAY;
             }
           }
           else
           {
             externalGroups = StringUtils.EMPTY_ARRAY;
           }
         }

         // Both services are obtained anew on every iteration of the restriction loop.
         ExternalUserTypeService extUserTypeService =  DaoFactory.getDao(ExternalUserTypeService.class);

         UserTypeMappingDao mappingDao = DaoFactory.getDao(UserTypeMappingDao.class);

         // Existing mappings are read by user type id, and each mapped external group is loaded to
         // compare its name.
         List<UsrTyGrpExtGrpMap> list = mappingDao.getMappingsByUserType(tenantUserRestri.getUserTypeId(), con);

         if (!list.isEmpty())
         {
           for (UsrTyGrpExtGrpMap usrTyGrpExtGrpMap : list)
           {
             Long exUGId = usrTyGrpExtGrpMap.getExtUserTypeGroupId();
             ExtUserTGroup extUserGroup = extUserTypeService.findById(exUGId, con);

             // Only provider type 2 entries take part in the comparison.
             if (extUserGroup.getProviderType().equals(Integer.valueOf(2)))
             {
               String extugName = extUserGroup.getName();
               boolean found = false;
               for (String extgName : externalGroups)
               {
                 if (extgName.equals(extugName))
                 {
                   found = true;
                   break;
                 }
               }

               if (!found)
               {
                 // Removal again requires the create permission. A refusal is caught below and
                 // resurfaces as a 400.
                 if (this.hasPermission("welroren.secsignid.rest.v1.ExtUserTypeGroup.createExtUserTypeGroup") == false)
                 {
                   throw new WorkflowException("User '" + session.getLoginName() + "' is not allowed to create an external user group.", 403);
                 }

                 // Mapping removal is keyed by the external group's user type id and its provider
                 // type.
                 mappingDao.removeMapping(extUserGroup.getUserTypeId(), extUserGroup.getProviderType(), con);

               }
             }
           }
         }

         for (String externalGroup : externalGroups)
         {
           if (this.hasPermission("welroren.secsignid.rest.v1.ExtUserTypeGroup.createExtUserTypeGroup") == false)
           {
             throw new WorkflowException("User '" + session.getLoginName() + "' is not allowed to create an external user group.", 403);
           }
           Logger.debug("Get or create external usertype group '" + externalGroup + "'");

           // The external user type group is found, or created, by provider type 2, this
           // provider's id, the name and the organization.
           ExtUserTGroup externalUserGroup = extUserTypeService.getOrCreateExtUserTypeGroup(Integer.valueOf(2), identidyProv.getId(), externalGroup, this.getOrgId(), con);
           // The mapping target is the id of the restriction's user type, fetched through the user
           // type service.
           Long groupId = ServiceLocator.getInstance().getUserTypeService().getUserType(tenantUserRestri.getUserTypeId()).getId();
           Logger.debug("GroupID to save is '" + groupId + "'");
           // Existing mappings of the external group are checked so that the same user type is not
           // mapped twice.
           List<UsrTyGrpExtGrpMap> list2 = mappingDao.getMappingsByExtGroup(externalUserGroup.getId(), con);
           boolean found = false;

           for (UsrTyGrpExtGrpMap map : list2)
           {
             if (map.getUserTypeId().equals(groupId))
             {
               found = true;
               break;
             }
           }

           if (!found)
           {
             // Unlike the group path, adding a mapping here triggers no hierarchy rebuild.
             mappingDao.addMapping(groupId, externalUserGroup.getId(), con);
           }
         }
       }
     }
     catch (Exception e)
     {
       // All errors, including permission refusals, become a 400 with the cause's message.
       throw new WorkflowException("Error creating external user group mappings: " + e.getMessage(), 400, e);
     }
   }

   /**
    * DELETE needs exactly one path segment, which getIdsFromPath may expand into several ids. Ids
    * that are not found for this organization are skipped. Each delete checks the permission on
    * its own, so a refusal stops the loop after the earlier ids have already been deleted.
    */
   @Override
   protected void doDelete(RequestContext ctx, Connection con) throws SQLException, ServiceException, WorkflowException {
      if (this.hasPathSegments() == true)
      {
         if (this.getPathSegmentCount() == 1)
         {
            Long[] oauthProviderIds;
            try
            {
               // A non-numeric part turns into a 400 ServiceException before anything is deleted.
               oauthProviderIds = this.getIdsFromPath(0).toArray(new Long[0]);
            }
            catch (NumberFormatException e)
            {
               Logger.error("The value for '" + getPathSegment(0) + "' is not numeric (" + getPathSegment(0) + ")");
               throw new ServiceException(400,"Could not convert parameter to numeric during an identity provider delete request.", e);
            }

            // A null id list ends the request without any deletion or response change.
            if (oauthProviderIds == null)
            {
               return;
            }

            for (Long idPart : oauthProviderIds)
            {
               OidcIdentityProv oauthIdp = ServiceLocator.getInstance().getOidcIdentityProvService().getById(idPart, this.getOrgId());

               // An id that is unknown in this organization is skipped silently instead of giving
               // a 404.
               if (oauthIdp == null)
               {
                  continue;
               }

               // Deletion goes through deleteEntity, which checks the delete permission for this
               // id.
               deleteEntity(idPart, ctx, con);
            }
         }
         else
         {
            throw badRequest();
         }
      }
      else
      {
         throw badRequest();
      }
   }


   /**
    * Delete an identity provider
    */
   private final void deleteEntity(Long oidcIdentityProviderId, RequestContext ctx, Connection con) throws WorkflowException, SQLException, ServiceException {
      // The delete permission is checked for every id, so a user without it gets a 403 on the
      // first existing id.
      final String methodName = "welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider";
      if (this.hasPermission(methodName) == false) {
         throw new WorkflowException("User '" + session.getLoginName() + "' is not allowed to delete the identity provider with id '" + oidcIdentityProviderId + "'", 403);
      }
      // Deletion is scoped by organization id as well as provider id.
      ServiceLocator.getInstance().getOidcIdentityProvService().deleteOidcIdentityProvider(getOrgId(), oidcIdentityProviderId);
   }

   /**
    * Build a html page for GUI
    */
   @Override
   public StringBuilder render() {
      // Only a single-segment path renders a page, and buildDetailsPage expects the details data
      // that doGet stored for that path.
      if (this.getPathSegmentCount() == 1) {
            return buildDetailsPage();
      }
      // Lists, name maps and two-segment test paths produce no HTML.
      return null;
   }

  /**
   * Relies on responseData and the map fields having been set by the details branch of doGet. The three
   * templates are joined first so that one placeholder pass covers all of them.
   */
  private final StringBuilder buildDetailsPage() {
    // The details, create/update dialog and test templates are concatenated in that order.
    StringBuilder builder = loadPattern("pattern/pattern_oidc_identityprov_details.html");
    builder.append(loadPattern("pattern/pattern_oidc_identityprov_dialog_create_update.html"));
    builder.append(loadPattern("pattern/pattern_oidc_identityprov_test.html"));

    // Placeholders start from the entries of responseData; every put below overrides an entry with
    // the same key.
    Map<String, String> builderMap = toPlaceholderMap(responseData);
    // The dialog is always in update mode here, because the page shows an existing provider.
    builderMap.put("%isUpdate%", String.valueOf(true));
    // The trailing slash is removed first, so a base URL ending in "/app/" gives
    // ".../app/OpenIDIdentityBrokerLogin/" with no double slash.
    String baseUrlMetadata = StringUtils.removeTrailing(getBaseUrl(), "/");
    builderMap.put("%oidcBaseURL%", baseUrlMetadata + "/OpenIDIdentityBrokerLogin/");

    //autogroup map
    builderMap.put("%autogroup%",  JsonUtil.toJson(autoGroupMap, false));
    // The three map fields are serialized as JSON without pretty printing, for the page script to
    // read.
    builderMap.put("%autotypegroup%",  JsonUtil.toJson(autoTypeGroupMap, false));
    builderMap.put("%attrsource%",  JsonUtil.toJson(attrSourceMap, false));
    // Tenants have no automatic groups and other organizations no automatic user types: that row stays empty.
    builderMap.putIfAbsent("%autogroupString%", "");
    // putIfAbsent keeps a string that getProviderDetails supplied and fills "" only when the key
    // is missing.
    builderMap.putIfAbsent("%autotypegroupString%", "");

    // substring drops the first and last characters of the list's toString, which are its
    // brackets, so [A, B] becomes "A, B" and an empty list [] becomes "".
    builderMap.put("%signatureDefaultGroups%", signatureDefaultGroups.toString().substring(1, signatureDefaultGroups.toString().length()-1));
   builderMap.put("%localSignatureDefaultGroups%", localSignatureDefaultGroups.toString().substring(1, localSignatureDefaultGroups.toString().length()-1));
    builderMap.put("%remoteSignatureDefaultGroups%", remoteSignatureDefaultGroups.toString().substring(1, remoteSignatureDefaultGroups.toString().length()-1));
    builderMap.put("%foundDefaultGroups%", foundDefaultGroups.toString().substring(1, foundDefaultGroups.toString().length()-1));
    // Requires getProviderDetails to have put isTenant into responseData.
    builderMap.put("%isTenant%", ((Boolean)responseData.get("isTenant")).toString());

    // replaceTokens rewrites the builder in place, and that same builder is returned.
    StringUtils.replaceTokens(builder, builderMap);

    return builder;
  }
}
