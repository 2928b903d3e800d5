package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.workflow.bo.SealConfig;

/**
 * REST resource for managing seal configurations of an organization, including their linked generic user groups.
 * The resource provides three public operations which are selected by the HTTP method:  <br>
 * <br>
 *   <div style="display: table-row"><div style="display: table-cell; vertical-align: top; max-width: 170px;"> <b>GET:</b> &nbsp;&nbsp;</div>
    <div style="display: table-cell; vertical-align: top;"> Retrieves a single configuration or a
     list of all configurations within the organization, or downloads a seal.</div></div>
 *   <div style="display: table-row"><div style="display: table-cell; vertical-align: top; max-width: 170px;"> <b>POST:</b> &nbsp;&nbsp;</div>
                                        <div style="display: table-cell; vertical-align: top;"> Creates a
                                        new seal configuration or updates an existing one with all attributes and
                                        references to generic user groups that have been sent in the request.
                                        Also requests or uploads the seal of the tenant and saves seal-me
                                        credentials. </div></div>
 *   <div style="display: table-row"><div style="display: table-cell; vertical-align: top; max-width: 170px;"> <b>DELETE:</b> &nbsp;&nbsp;</div>
                                        <div style="display: table-cell; vertical-align: top;"> Removes
                                        seal configurations or the seal of the tenant. </div></div>
 * <br>
 * The Patterns for the GET method <b>without parameters</b> are:
 * <ul>
 * <li>{@link #buildCreateDialog()} for the default or empty page when loaded without parameters. </li>
 * </ul>
 * The Pattern for the GET method <b>with parameters</b> are:
 * <ul>
 * <li>{@link #buildDetailsDialog()} for a page with detailed view of one selected seal configuration,
 * including settings, users in the generic user group and all available generic user groups. </li>
 * </ul>
 */
public class SealConfigResource extends LoginStepBase {

    /**
     * Gets the service for handling seal configurations.
     *
     * @return  A SealSignConfigService.
     * @throws WorkflowException  An error occurred while getting the service.
     */
    private SealSignConfigService getSealConfigService() throws WorkflowException {
        // The service is fetched from the registry on every call rather than held in a field.
        return ServiceLocator.getInstance().getSealSignConfigService();
    }

    @Override
    protected void doGet(RequestContext context, Connection connection)
                                                throws SQLException, ServiceException, WorkflowException {
        // parameters are:
        // * empty       -> create seal config view
        // * 'DownloadSeal' -> download the seal
        // * sealconfigid  -> the sealconfig with pkiSealConfigId
        if (getPathSegmentCount() > 1) {
            // Only zero or one path parameter is accepted for GET.
            throw badRequest();
        } else if(hasPathSegments()){
            // The keyword is tested first. Any other single parameter is taken as a seal config
            // ID.
            if("DownloadSeal".equals(getPathSegment(0))){
                this.responseData = this.downloadSeal(ServiceLocator.getInstance().getTenantConfigService()
                                                      .getQSealIdSignUnitId(getOrgId()), connection);
            } else {
                this.responseData = this.getSealConfigDetails(getPathSegmentAsLong(0));
            }
        } else {
            this.responseData = this.getSealConfigList();
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection connection)
                                                throws SQLException, ServiceException, WorkflowException {
        // parameters are:
        // * empty       -> create sealconfig
        // * sealconfigid  -> the sealconfig with pkiSealConfigId
        // * 'RequestSeal' | 'UploadSeal' | 'SealMe' -> create a softsignunit and/or seal-me provider and a seal config
        if (getPathSegmentCount() > 1) {
            // Only zero or one path parameter is accepted for POST.
            throw badRequest();
        } else if(hasPathSegments()){
            // This branch sets no result, unlike the other POST branches. Keywords are checked
            // before the fallback, so they are never parsed as a seal config ID.
            String action = getPathSegment(0);
            if ("RequestSeal".equals(action)) {
                this.responseData = this.requestSeal(connection);
            } else if ("UploadSeal".equals(action)) {
                this.responseData = this.uploadSeal(connection);
            } else if ("SealMe".equals(action)) {
                // This returns silently when no non-default provider is found. The tenant settings
                // below are still saved in that case.
                this.saveSealMeCredentials(getParameters());
                ServiceLocator.getInstance().getTenantConfigService()
                               .updateTenantAdminAttributes(getParameters(), getOrgId(), getOrgId());
            } else {
                // Any single parameter that is not one of the three keywords is treated as a seal
                // config ID.
                this.responseData = this.updateSealConfig(getPathSegmentAsLong(0));
            }
        } else {
            this.responseData = this.createSealConfig();
        }
    }

    @Override
    protected void doDelete(RequestContext context, Connection connection)
                                                throws WorkflowException, ServiceException, SQLException {
        // parameters are:
        // 'DeleteSeal'  -> delete the tenant seal configuration
        // sealconfigids    -> the sealconfigs with pkiSealConfigId
        if(hasPathSegments()) {
            // Only the first parameter is checked for the keyword. Otherwise all parameters are
            // read as a list of seal config IDs, with no upper count.
            if ("DeleteSeal".equals(getPathSegment(0))) {
                this.deleteSeal();
            } else {
                this.deleteSealConfigs(getIdsFromPath(0).toArray(new Long[0]));
            }
        } else {
            // DELETE without parameters is rejected, so an empty request never reaches
            // deleteSealConfigs.
            throw badRequest();
        }
    }

    /**
     * Updates an existing seal config with all values and optional value descriptions that are sent in the request.
     *
     * @param pkiSealConfigId The identifier of the seal config that shall be updated.
     *
     * @return  A Map with the updated seal config.
     *
     * @throws WorkflowException  Seal config could not be updated.
     * @throws ServiceException A service cannot be accessed.
     * @throws SQLException A database error occurred.
     */
    @SuppressWarnings("JavaDoc")
    private Map<String,Object> updateSealConfig(@NotNull final Long pkiSealConfigId)
                                                throws WorkflowException, ServiceException, SQLException {
        requirePermission("welroren.secsignid.rest.v1.SealConfig.updateSealConfig");

        // check whether generic groups should be updated too
        final String update = getParameter("update");
        // A request carrying genericgroupids, or update=genericgroups, only relinks the groups and
        // returns early. Other attributes sent in the same request are not applied, the cache is
        // not invalidated, and the returned map has no isqsealid, iseditable or
        // visibleintenantname keys, because saveGenericGroups does not call enrichSealConfigMap.
        if(hasParameter("genericgroupids") || "genericgroups".equals(update)){
            return this.saveGenericGroups(pkiSealConfigId);
        }

        // update from parameters
        SealConfig sealConfig = this.buildSealConfig(true);
        Logger.info("Updating the seal configuration with ID " + pkiSealConfigId + ".");
        getSealConfigService().updateSealConfig(pkiSealConfigId, getOrgId(), sealConfig);

        // The cache is invalidated only after a successful update, so a failed update leaves it
        // untouched.
        CacheManager.getInstance().invalidate(getOrgId());
        // The config is reread from the service and enriched, so the response shows the stored
        // state.
        return getSealConfigDetails(pkiSealConfigId);
    }

    /**
     * Updates the generic groups linked to an existing seal configuration.
     *
     * @param pkiSealConfigId     ID of the current seal configuration during GUI is loaded.
     * @return  A Map containing the seal configuration.
     * @throws WorkflowException  Parameter is missing or the generic groups could not be updated.
     * @throws SQLException  Changes to the database could not be applied.
     * @throws ServiceException  Connection cannot be established.
     */
    private Map<String,Object> saveGenericGroups(@NotNull final Long pkiSealConfigId)
                                        throws WorkflowException, SQLException, ServiceException {
        // get parameters
        List<Long> genericGroupList = getLongListParam("genericgroupids");

        // link the generic groups to the seal config
        getSealConfigService().updateSealConfigMapping(pkiSealConfigId, getOrgId(), genericGroupList);

        // prepare output map
        return getSealConfigService().getSealConfigMap(pkiSealConfigId, getOrgId());
    }

    /**
     * Creates a new seal config with all values and optional value descriptions that are sent in the request.
     *
     * @return  A Map with the created seal config.
     *
     * @throws WorkflowException Seal config could not be created.
     * @throws SQLException A database error occurred.
     * @throws ServiceException An connection error occurred.
     */
    private Map<String,Object> createSealConfig() throws WorkflowException, SQLException, ServiceException {
        requirePermission("welroren.secsignid.rest.v1.SealConfig.createSealConfig");

        // build seal config from parameters
        SealConfig sealConfig = this.buildSealConfig(false);
        Logger.info("Creating the seal config '" + sealConfig.getName() + "'.");
        getSealConfigService().createSealConfig(sealConfig, getOrgId());

        CacheManager.getInstance().invalidate(getOrgId());
        // The response is built from the in-memory object passed to createSealConfig, not reread
        // from the database.
        return getSealConfigMap(sealConfig);
    }

    /**
     * Deletes all seal configs and its items that are identified by seal IDs.
     *
     * @param pkiSealConfigs The IDs of the seal configs that shall be deleted.
     *
     * @throws WorkflowException Seal cannot be deleted.
     */
    private void deleteSealConfigs(final Long[] pkiSealConfigs) throws WorkflowException {
        requirePermission("welroren.secsignid.rest.v1.SealConfig.deleteSealConfig");

        // check parameters
        if(pkiSealConfigs == null){
            return;
        }

        for(Long sealConfigId : pkiSealConfigs){
            Logger.info("Deleting seal configuration " + sealConfigId + ".");
            // The first failing ID aborts the loop with status 500. Configs deleted before it stay
            // deleted, and the cache invalidation below is skipped.
            try {
                getSealConfigService().deleteSealConfig(sealConfigId, getOrgId());
            } catch (ServiceException | WorkflowException | SQLException e){
                throw new WorkflowException("Seal config " + sealConfigId + " cannot be deleted: " +
                                                                                        e.getMessage(), 500, e);
            }
        }
        CacheManager.getInstance().invalidate(getOrgId());
    }

    /**
     * Gets the seal config specified by the parameter with its settings, its linked user groups and the list of all
     * available generic user groups.
     * @param pkiSealConfigId     ID of the current seal configuration during GUI is loaded.
     * @return  A Map with the seal config and list of generic groups of this seal config.
     * @throws WorkflowException  Seal cannot be selected.
     * @throws SQLException A database error occurred.
     * @throws ServiceException An connection error occurred.
     */
    private Map<String,Object> getSealConfigDetails(@NotNull final Long pkiSealConfigId)
                                                    throws WorkflowException, SQLException, ServiceException {
        requirePermission("welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails");

        // get the sealConfig
        Map<String,Object> sealConfig = getSealConfigService().getSealConfigMap(pkiSealConfigId, getOrgId());
        // Adds isqsealid, iseditable and visibleintenantname, which the service map does not
        // contain.
        enrichSealConfigMap(sealConfig);
        return sealConfig;
    }

    /**
     * Returns all seal configs of the organization as a map by their IDs.
     * @return  A Map of all seal configs.
     * @throws SQLException A database error occurred.
     * @throws ServiceException An connection error occurred.
     * @throws WorkflowException The usetype parameter could not be parsed.
     */
    private Map<String,Object> getSealConfigList() throws SQLException, ServiceException, WorkflowException {
        requirePermission("welroren.secsignid.rest.v1.SealConfig.getSealConfigList");

        // get the seal config list, optionally filtered by the use type
        SealConfigUserType useType = null;
        // An absent or empty usetype passes a null use type to the service.
        if(hasParameter("usetype")) {
            Integer useTypeCode = getIntParameter("usetype");
            if(useTypeCode != null) {
                useType = SealConfigUserType.fromCode(useTypeCode);
            }
        }
        List<SealConfig> sealConfigs = getSealConfigService().getSealConfigsByUseType(useType, getOrgId());

        Map<String,Object> map = new HashMap<>();
        for(SealConfig sealConfig: sealConfigs){
            // Keys are config IDs as strings. A HashMap keeps no order, so clients must not rely
            // on list order.
            map.put(String.valueOf(sealConfig.getId()), getSealConfigMap(sealConfig));
        }
        return map;
    }

// *********************************************
// ****           extended methods          ****
// *********************************************

    /**
     * Gets the specified seal configuration and converts it to a map.
     *
     * @param sealConfig  The seal configuration to convert.
     * @return A map with the configuration with all necessary data.
     * @throws ServiceException  A service cannot be accessed.
     * @throws SQLException  A database error occurred.
     * @throws WorkflowException  A workflow error occurred.
     */
    private Map<String,Object> getSealConfigMap(SealConfig sealConfig)
                                                throws ServiceException, SQLException, WorkflowException {
        Map<String,Object> map = getSealConfigService().configToMap(sealConfig);
        enrichSealConfigMap(map);
        return map;
    }

    /**
     * Enriches a map about the configuration of a seal with information from other sources than the database.
     *
     * @param sealConfig  The configuration to enrich.
     * @throws WorkflowException  A workflow error occurred.
     */
    private void enrichSealConfigMap(Map<String,Object> sealConfig) throws WorkflowException {
        // check whether this seal config was created by the tenant seal creation process
        boolean isQSealId = ServiceLocator.getInstance().getTenantConfigService()
                .isQSealIdSignUnitIdMatch(MapUtil.getLong(sealConfig, "signunitid"),
                                          getOrgId());
        sealConfig.put("isqsealid", isQSealId);
        // Editing is blocked only when both hold: the organization is tenant-cached and this
        // config belongs to the tenant seal. A cached tenant's seal config gives false, while an
        // uncached organization's seal config or any other config gives true.
        sealConfig.put("iseditable", OrgManager.isTenantCached(getOrgId())==false
                                      || ! isQSealId);


        // add localized name of organization the seal signature is visible in
        final Long visibleInTenant = MapUtil.getLong(sealConfig, "visibleintenant");
        // The name is localized for the request locale.
        final String visibleInTenantName = TenantVisibilityBL.describeLocalized(visibleInTenant, getLocale().getLanguage(), getOrgId());
        sealConfig.put("visibleintenantname", visibleInTenantName);
    }

    /**
     * Creates a {@link SealConfig} instance from the parameters of this request.
     * @param update Whether the seal config is built for an update (not evaluated).
     * @return The config object with the parameters of this request.
     * @throws WorkflowException A workflow error occurred.
     */
    private SealConfig buildSealConfig(boolean update) throws WorkflowException {
        Map<String,Object> params = getParameters();
        SealConfig sealConfig;
        try {
            // Parse and number errors in the request data are reported as 400, with the cause
            // message appended.
            sealConfig = getSealConfigService().toSealConfig(params, getOrgId());
        } catch (WorkflowException | ValidationException | NumberFormatException e) {
            throw new WorkflowException("Could not create seal configuration from request data: " + e.getMessage(),
                                        400, e);
        }

        // set the tenant id from the request
        sealConfig.setOrgId(getOrgId());

        // test whether the config is valid
        if(! sealConfig.isValid() ){
            throw new WorkflowException("The set values of the seal configuration are not plausible.",
                                        400);
        }
        return sealConfig;
    }

    /**
     * Generates the download of the seal as pkcs12-file.
     * @param signUnitId     ID of the soft sign unit of the seal.
     * @return  A map with the pkcs12-file
     * @throws WorkflowException  Service cannot be accessed
     * @throws ServiceException Service cannot be accessed
     * @throws SQLException An error occurred.
     */
    private Map<String,Object> downloadSeal(Long signUnitId, Connection connection)
                                                        throws WorkflowException, ServiceException, SQLException {
        requirePermission("welroren.secsignid.rest.v1.SealConfig.downloadSeal");
        ServiceLocator registry = ServiceLocator.getInstance();
        SoftSignUnitService2 service = registry.getSoftSignUnitService2();
        // The lookup is scoped to the current organization.
        SoftSignUnit unit = service.getSoftSignUnitById(signUnitId, getOrgId());

        byte[] pkcs12 = unit.getPkcs12();
        // A single-entry map under "sealcert" whose file name is the unit name plus ".cert".
        return Collections.singletonMap("sealcert", new UploadedFile(pkcs12, unit.getName() + ".cert"));
    }

    /**
     * Deletes a seal-me, softsignunit and seal config.
     *
     * @throws WorkflowException  A workflow error or service exception occurred.
     * @throws SQLException  A database error occurred.
     * @throws ServiceException An connection error occurred.
     */
    private void deleteSeal() throws WorkflowException, ServiceException, SQLException {
        requirePermission("welroren.secsignid.rest.v1.SealConfig.deleteSeal");
        ServiceLocator registry = ServiceLocator.getInstance();
        TenantConfigService tenantService = registry.getTenantConfigService();
        SealSignConfigService sealConfigService = registry.getSealSignConfigService();

        Long orgId = getOrgId();
        // With no tenant seal recorded, nothing is deleted and the cache is left alone.
        Long signUnitId = tenantService.getQSealIdSignUnitId(orgId);
        if(signUnitId == null){
            return;
        }
        // delete seal config
        List<SealConfig> sealConfigs = sealConfigService.getSealConfigsBySignUnit(signUnitId, getOrgId());
        for(SealConfig sealConfig : sealConfigs) {
            sealConfigService.deleteSealConfig(sealConfig.getId(), getOrgId());
        }
        // delete sign unit
        sealConfigService.deleteSoftSignUnitOfSealConfig(signUnitId, getOrgId());

        // unmark as tenant seal
        tenantService.deleteQSealIdSignUnitId(orgId);
        // mark attributes as editable
        tenantService.markOrgAttributesEditable(orgId);
        // clear cache
        CacheManager.getInstance().invalidate(orgId);
    }

    /**
     * Gets and saves to the database the request parameters for seal-me.
     *
     * @param params  The parameters to get.
     * @throws ServiceException  A service cannot be accessed.
     * @throws SQLException  A database error occurred.
     * @throws WorkflowException  A workflow error occurred.
     */
    private void saveSealMeCredentials(@NotNull Map<String,Object> params)
                                    throws ServiceException, SQLException, WorkflowException {

        RemoteSigProvService2 service = ServiceLocator.getInstance().getRemoteSigProvService2();
        List<RemoteSigProv> providers = service.listProvidersByTypes(new int[]{17},
                                                            true, getOrgId());
        if(providers.isEmpty()){
            return;
        }
        // Only the first non-default provider of the looked-up type gets the credentials. When
        // every match is a default provider, nothing is saved.
        RemoteSigProv provider = providers.stream().filter(p -> !p.isDefault()).findFirst().orElse(null);
        if(provider == null){
            return;
        }

        // build the provider from the parameters
        RemoteSigProv providerUpdate = new RemoteSigProv();
        providerUpdate.setAccountName(MapUtil.getString(params, TenantAdminAttribute.SEAL_ME_HTTP_BASIC_ACCOUNT_NAME.getName()));
        providerUpdate.setAccountPassword(MapUtil.getString(params, TenantAdminAttribute.SEAL_ME_HTTP_BASIC_ACCOUNT_PWD.getName()));
        providerUpdate.setPartnerRole(MapUtil.getString(params, TenantAdminAttribute.SEAL_ME_PARTNER_ROLE.getName()));
        providerUpdate.setPartnerAccountName(MapUtil.getString(params, TenantAdminAttribute.SEAL_ME_PARTNER_ACCOUNT_NAME.getName()));
        providerUpdate.setPartnerAccountPassword(MapUtil.getString(params, TenantAdminAttribute.SEAL_ME_PARTNER_ACCOUNT_PWD.getName()));
        // save to database
        service.update(getOrgId(), provider.getId(), providerUpdate);
    }

    /**
     * Uploads the qSealId of the tenant and creates in the server installation a key,
     * a seal configuration for the tenant and a seal-me provider if the upload was
     * intended for this.
     *
     * @param connection  A database connection.
     * @throws WorkflowException  The file could not be got or another workflow error occurred.
     * @throws ServiceException  An service cannot be accessed.
     * @throws SQLException  A database error occurred.
     */
    private Map<String,Object> uploadSeal(Connection connection)
                                                throws WorkflowException, ServiceException, SQLException {
        requirePermission("welroren.secsignid.rest.v1.SealConfig.uploadSeal");

        // get the uploaded files, needs to be the qSealId in a pkcs#12
        List<UploadedFile> uploadedFiles = getRequest().getUploadedFiles();
        // Only the first uploaded file is used below; any further files are ignored.
        if(CollectionUtil.isEmpty(uploadedFiles)) {
            throw new WorkflowException("Cannot parse the uploaded qSealId. No qSealId was uploaded.",
                                        400);
        }
        // get the password for the qSealId
        String passwd = this.getParameter("qsealidpasswd");
        // The password is required before parsing, so an empty password gives 400 without touching
        // the upload.
        if(StringUtils.isEmpty(passwd)) {
            throw new WorkflowException("Cannot parse the uploaded qSealId. The password ist empty.",
                                        400);
        }

        // create softsignunit with key material from qSealId
        SoftSignUnit signUnit;
        Long orgId = getOrgId();
        try{
            signUnit = createSoftSignUnitFromPkcs12(uploadedFiles.get(0).getContent(),
                                                    passwd, connection);
        } catch (ServiceException | XmlCryptoException | IOException | ParseException
                                                        | SQLException | WorkflowException e){
            // Failures while creating the unit are wrapped without an explicit status code, unlike
            // the 400 validation errors above.
            throw new WorkflowException("Cannot save uploaded key and create softsignunit: " +
                                                                                e.getMessage(), e);
        }

        // create seal config and link to key
        // get seal me usage
        boolean isSealMe = Boolean.parseBoolean(this.getParameter("usesealme"));
        SealConfig sealConfig = createSealConfigFromUnit(signUnit, orgId, isSealMe);

        // get whether the seal-me test environment is used
        boolean isTest = Boolean.parseBoolean(this.getParameter("issealmetest"));
        // attach seal me provider
        if(isSealMe) {
            attachRemoteProvider(sealConfig, isTest);
        }

        // This returns this.result unchanged, because no step in this method assigns it.
        return this.responseData;
    }

    /**
     * Creates a new key for the tenant and a seal configuration in the server installation
     * and takes a seal-me provider if this was in the request.
     *
     * @param connection  A database connection.
     * @throws WorkflowException  A workflow error or service exception occurred.
     * @throws SQLException  A database error occurred.
     * @throws ServiceException An connection error occurred.
     */
    private Map<String,Object> requestSeal(Connection connection)
                                                    throws WorkflowException, ServiceException, SQLException {
        requirePermission("welroren.secsignid.rest.v1.SealConfig.requestSeal");

        // create a key for the tenant
        Long orgId = getOrgId();
        GeneratedSealWithProfile sealWithProfile = getSealConfigService().requestTenantSeal(orgId);

        SoftSignUnit signUnit;
        try{
            signUnit = createSoftSignUnitFromKey(sealWithProfile, connection);
        }catch (ServiceException | XmlCryptoException | IOException | ParseException
                                                        | SQLException | WorkflowException e) {
            throw new WorkflowException("Cannot save generated key and create softsignunit: " +
                                                                                e.getMessage(), e);
        }

        // create seal config and link to key
        // get seal-me usage
        boolean isSealMe = Boolean.parseBoolean(this.getParameter("qualified"));
        SealConfig sealConfig = createSealConfigFromUnit(signUnit, orgId, isSealMe);
        // The test environment comes from the certificate service manager's tags, matched exactly
        // and case-sensitively on "TEST", not from a request parameter as in uploadSeal.
        boolean isTest = sealWithProfile.getCertServiceMgr().getTags().contains("TEST");
        if(isSealMe) {
            // attach seal me provider
            attachRemoteProvider(sealConfig, isTest);
        }

        // This returns this.result unchanged, because no step in this method assigns it.
        return this.responseData;
    }

    /**
     * Links a seal-me provider to a seal configuration, creates the provider if there is none,
     * and creates the seal configuration of the provider if it does not exist yet.
     *
     * @param sealConfig The seal configuration for which a provider shall be created.
     * @param isTest Whether the provider shall use seal-me test or not.
     * @throws WorkflowException A workflow error occurred.
     */
    private void attachRemoteProvider(SealConfig sealConfig, boolean isTest)
                                                        throws ServiceException, SQLException, WorkflowException {

        RemoteSigProvService2 service = ServiceLocator.getInstance().getRemoteSigProvService2();
        // check if there is already a seal-me provider
        List<RemoteSigProv> providers = service.listProvidersByTypes(new int[]{17},
                true, getOrgId());

        // if a provider is there, link it to the seal configuration
        if(!providers.isEmpty()){
            // The first non-default provider found is relinked to the new seal config and keeps
            // its other settings. If only default providers exist, control falls through and a new
            // provider is created.
            RemoteSigProv existingProvider = providers.stream().filter(p -> !p.isDefault())
                                            .findFirst().orElse(null);
            if(existingProvider != null){
                RemoteSigProv providerUpdate = new RemoteSigProv();
                providerUpdate.setSealConfigId(sealConfig.getId());
                // update provider in database
                service.update(getOrgId(), existingProvider.getId(), providerUpdate);

                // add seal configuration of the provider
                createProviderSealConfig(existingProvider, sealConfig.getOrgId());
                // The early return keeps an existing provider from being duplicated by the
                // creation code below.
                return;
            }
        }

        // otherwise create new seal-me provider
        RemoteSigProv provider = new RemoteSigProv();
        provider.setOrgId(getOrgId());
        // Type ID, label and both URLs are all chosen by isTest, so a test provider never points
        // at the production endpoints.
        provider.setTypeId(Long.valueOf(isTest ? 2L : 1L));
        provider.setActive(Boolean.TRUE);
        provider.setLabel(isTest ? "seal-me Ref" : "seal-me");
        provider.setVisibility(TenantVisibilityBL.VISIBLE_ON_PARENT_AND_TENANTS);
        provider.setUrl(isTest ? "https://cloud-ref.sign-me.de/signature/start" :
                                    "https://cloud.sign-me.de/signature/start");
        provider.setServiceUrl(isTest ? "https://cloud-ref-sp.sign-me.de:443/api/v2" :
                                        "https://cloud-sp.sign-me.de:443/api/v2");
        provider.setSignable(Boolean.FALSE);
        provider.setTestMode(Boolean.FALSE);
        provider.setRequiresAuth(Boolean.FALSE);
        provider.setVerified(Boolean.TRUE);
        // The new provider is linked to the seal config before it is saved, so it is stored with
        // the link in place.
        provider.setSealConfigId(sealConfig.getId());

        // add provider to database
        service.save(provider, getOrgId());
        // add seal configuration of the provider
        createProviderSealConfig(provider, sealConfig.getOrgId());
    }

    /**
     * Creates the seal config of a seal-me provider if this config doesn't exist yet.
     *
     * @param provider The current seal-me provider.
     * @param tenantId The id of the organization or tenant that is to be assigned to a seal config.
     * @throws WorkflowException A workflow error occurred.
     */
    private void createProviderSealConfig(RemoteSigProv provider, Long tenantId) throws WorkflowException {
        List<SealConfig> sealConfigProviders =
                getSealConfigService().getSealConfigsByRemoteSigProv(provider.getId(), tenantId);
        // An existing config for this provider and tenant makes the call a no-op, so attaching a
        // provider twice creates no second config.
        if(!sealConfigProviders.isEmpty()){
            return;
        }

        // get tenant attribute set
        ConfigResolver resolver = ServiceLocator.getInstance().getTenantConfigService().getTenantAttributeSet(tenantId);

        SealConfig sealConfig = new SealConfig();
        sealConfig.setOrgId(tenantId);
        // The provider ID is stored as this config's SigCertUserIdId.
        sealConfig.setSigCertUserIdId(provider.getId());
        sealConfig.setName(provider.getName());
        // The short name is the provider name, a spaced hyphen, then the organization name. For
        // example, "Prov" and "Org A" give "Prov - Org A".
        String shortName = provider.getName() + " - " + resolver.get(TenantOrganisationAttribute.ORGANIZATION_NAME);
        sealConfig.setShortName(shortName);
        // Authentication and audit log use are always off for provider configs. The remaining uses
        // follow the tenant features.
        sealConfig.setAuthUse(Boolean.FALSE);
        sealConfig.setWorkflowUse(Boolean.valueOf(resolver.isFeatureEnabled(TenantSettingsName.SEAL_USABLE_IN_WORKFLOWS)));
        sealConfig.setApiUse(Boolean.valueOf(resolver.isFeatureEnabled(TenantSettingsName.SEAL_USABLE_IN_API)));
        sealConfig.setAutomaticSealUse(Boolean.valueOf(resolver.isFeatureEnabled(TenantSettingsName.SEAL_USABLE_FOR_AUTOMATICALLY_SEALING)));
        sealConfig.setAuditLogUse(Boolean.FALSE);

        getSealConfigService().createTenantSealConfig(sealConfig, tenantId);
    }

    /**
     * Creates a seal config from a softsignunit and marks the softsignunit as the qSealId of the tenant.
     *
     * @param softSignUnit The softsignunit that is to be used for the seal config.
     * @param tenantId The id of the organization or tenant that is to be assigned to a seal config.
     * @param isSealMe true if the created seal config is for a seal-me provider.
     * @return The created seal configuration.
     * @throws WorkflowException A workflow error occurred.
     */
    private SealConfig createSealConfigFromUnit(SoftSignUnit softSignUnit, Long tenantId,
                                                boolean isSealMe)
                                                            throws WorkflowException {
        // save the softsignunit as qSealId of the tenant
        TenantConfigService tenantConfigService = ServiceLocator.getInstance().getTenantConfigService();
        // The tenant is marked and its attributes are locked before the config is stored. If
        // createTenantSealConfig throws, the tenant stays marked and not editable with no seal
        // config behind it.
        tenantConfigService.saveQSealIdSignUnitId(softSignUnit.getId(), tenantId);
        // mark attributes as not editable
        tenantConfigService.markOrgAttributesNotEditable(tenantId);
        // get tenant attribute set
        ConfigResolver resolver = tenantConfigService.getTenantAttributeSet(tenantId);

        SealConfig sealConfig = new SealConfig();
        sealConfig.setOrgId(tenantId);
        sealConfig.setSignunitid(softSignUnit.getId());
        sealConfig.setName(resolver.get(TenantOrganisationAttribute.ORGANIZATION_NAME));
        sealConfig.setShortName(resolver.get(TenantOrganisationAttribute.ORGANIZATION_NAME));

        // a seal-me seal is only used for authentication
        if(isSealMe ==  true){
            sealConfig.setAuthUse(Boolean.TRUE);
            sealConfig.setWorkflowUse(Boolean.FALSE);
            sealConfig.setApiUse(Boolean.FALSE);
            sealConfig.setAutomaticSealUse(Boolean.FALSE);
        } else {
            sealConfig.setAuthUse(Boolean.FALSE);
            sealConfig.setWorkflowUse(Boolean.valueOf(resolver.isFeatureEnabled(TenantSettingsName.SEAL_USABLE_IN_WORKFLOWS)));
            sealConfig.setApiUse(Boolean.valueOf(resolver.isFeatureEnabled(TenantSettingsName.SEAL_USABLE_IN_API)));
            sealConfig.setAutomaticSealUse(Boolean.valueOf(resolver.isFeatureEnabled(TenantSettingsName.SEAL_USABLE_FOR_AUTOMATICALLY_SEALING)));
        }
        // Audit log use is always off for configs created from a sign unit.
        sealConfig.setAuditLogUse(Boolean.FALSE);

        // add to database
        getSealConfigService().createTenantSealConfig(sealConfig, tenantId);

        // clear cache
        CacheManager.getInstance().invalidate(tenantId);
        return sealConfig;
    }

    /**
     * Creates a soft sign unit from a key for the current organization.
     *
     * @param sealWithProfile  The key and certificate profile for the softsignunit.
     * @param connection  A database connection.
     * @return The created soft sign unit.
     * @throws ServiceException  The key profile could not be got.
     * @throws XmlCryptoException  A cryptographic error occurred.
     * @throws IOException  A file cannot be read or written.
     * @throws ParseException  The certificate cannot be parsed.
     * @throws SQLException  A database error occurred.
     * @throws WorkflowException  A workflow error occurred.
     */
    private SoftSignUnit createSoftSignUnitFromKey(GeneratedSealWithProfile sealWithProfile, Connection connection)
                                                            throws ServiceException, XmlCryptoException, IOException,
                                                                   ParseException, SQLException, WorkflowException{
        CertificateService certService = ServiceLocator.getInstance().getCertificateService();
        boolean[] certFlags = certService.check(sealWithProfile.getCertProfile(), null,
                                            sealWithProfile.getGeneratedKey());
        // certFlags[0] decides whether a new certificate is created.
        boolean createNewCert = certFlags[0];
        boolean isCaCert = certFlags[1];
        final Long orgId = getOrgId();

        // if the certificate is generated new, a certificate does not yet exist
        final Long certIdToUpdate = createNewCert ? null : getOrgId();

        Boolean validateCert = null;
        // if a self-signed or built-in CA certificate were generated new
        switch (sealWithProfile.getCertProfile().getSignMode()) {
            case 2:
            case 3:
                // do not perform validation, because SecPKI cannot trust already a self-signed certificate
                // that was just generated. The same applies to certificates of the built-in CA
                validateCert = Boolean.FALSE;
                Logger.info("Validation of new certificate switched off since SecPKI cannot trust already a self-signed certificate that was just generated. The same applies to certificates of the built-in CA.");
                break;
            default:
                // validateCert remains null
                break;
        }

        // The long positional argument list must keep its order. The result is cast to
        // SoftSignUnit, so execute() has to return that type.
        return getTaskRunnerFactory().createSoftSignUnit(sealWithProfile.getCertProfile().getId(),
                                                    sealWithProfile.getCertServiceMgr().getId(),
                                                    sealWithProfile.getGeneratedKey().getPkcs12(), null,
                                                    sealWithProfile.getGeneratedKey().getPassword(),
                                                    null, null, orgId, certIdToUpdate, createNewCert,
                                                    validateCert, 1, null, null, null, null,
                                                    null, null, null, null, null, null, connection)
                                                    .execute();
    }

    /**
     * Creates a soft sign unit from a pkcs#12 for the current organization. The signature certificate
     * must be a valid seal certificate issued by D-Trust.
     *
     * @param pkcs12  The qSealId as bytes.
     * @param pkcs12Passwd  The password for the qSealId.
     * @param connection A database connection.
     * @return The created soft sign unit.
     * @throws ServiceException  A service cannot be accessed.
     * @throws XmlCryptoException  A cryptographic error occurred.
     * @throws IOException  A file cannot be read or written.
     * @throws ParseException  The certificate cannot be parsed.
     * @throws SQLException  A database error occurred.
     * @throws WorkflowException  The certificate is not accepted or another workflow error occurred.
     */
    private SoftSignUnit createSoftSignUnitFromPkcs12(byte[] pkcs12, String pkcs12Passwd,
                                                      Connection connection)
                                    throws ServiceException, XmlCryptoException, IOException,
                                                                   ParseException, SQLException, WorkflowException{
        // parse uploaded certificate
        CertRequestData certRequestData = new CertRequestData(new ByteArrayInputStream(pkcs12), pkcs12Passwd);
        Certificate2[] certificate2s = certRequestData.getCertificates();
        // should be 1
        if((certificate2s == null) || certificate2s.length < 1){
            throw new WorkflowException("Could not find any x509 certificate in qSealId pkcs12 file.",
                                        400);
        }
        Certificate2 certificate2 = certificate2s[0];

        // The checks run in order: seal type, then issuer, then validity period. Each failure
        // gives 400 before any unit is created.
        if(! certificate2.isSeal()){
            throw new WorkflowException("The signature certificate of the qSealId is not a seal certificate.",
                                        400);
        }
        if(! SignerCertificateChecks.isIssuedByDTrust(certificate2)){
            throw new WorkflowException("The issuer of the signature certificate of the qSealId is not D-Trust.",
                                        400);
        }
        if(! SignerCertificateChecks.isSignerCertificateValid(certificate2)){
            throw new WorkflowException("The signature certificate of the qSealId is not valid " +
                                            "(not before: " + certificate2.getNotBefore() +
                                            ", not after: " + certificate2.getNotAfter() + ").",
                                        400);
        }
        final Long orgId = getOrgId();

        // the certificate is new, so no certificate has to be updated
        final Long certIdToUpdate = null;

        // A new certificate is always created from an upload (createNewCert=true), so no existing
        // certificate ID is passed.
        return getTaskRunnerFactory().createSoftSignUnit(null, null, pkcs12, null,
                                                                        pkcs12Passwd, null, null, orgId,
                                                                        certIdToUpdate, true, null,
                                                                        1, null, null, null,
                                                                        null, null, null, null, null, null,
                                                                        null, connection).execute();
    }

    /**
     * The task that stores a new soft sign unit.
     *
     * @return A new, not yet set up task.
     */
    private SoftSignUnitTask getTaskRunnerFactory() {
        return new SoftSignUnitTask();
    }

// *********************************************
// ****        implementing methods         ****
// *********************************************

    @Override
    public StringBuilder render() {
        // if there are parameters, show details of list
        if(hasPathSegments()){
            // Any parameter selects the details page; no parameters select the create page with
            // the list.
            return buildDetailsDialog();
        }

        // otherwise show list of seal configs
        return buildCreateDialog();
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        // Status codes are taken from the inherited allowedStatusCodes field.
        return DASHBOARD_SESSION_TYPES;
    }

// *********************************************
// ****             building page           ****
// *********************************************

    /**
     * @return String representation of the page with the list of seal configs
     */
    private StringBuilder buildCreateDialog(){
        StringBuilder strBuilder = loadPattern("pattern/pattern_sealconfig_dialog_create_update.html");
        // The list view reads this.result, which a GET without parameters fills with the config
        // map keyed by ID.
        strBuilder.append(renderList(this.responseData, "sealconfig",true));
        return strBuilder;
    }

    /**
     * @return String representation of the page with the details of the seal config and its generic groups
     */
    private StringBuilder buildDetailsDialog() {
        StringBuilder strBuilder = loadPattern("pattern/pattern_sealconfig_dialog_create_update.html");
        StringBuilder contentBuilder = loadPattern("pattern/pattern_sealconfig_details.html");
        strBuilder.append(contentBuilder);

        // fill in the seal data into gui
        StringUtils.replaceTokens(strBuilder, toPlaceholderMap(this.responseData));
        // fill in the generic groups list into gui
        StringBuilder genGroups = PatternRenderer.buildGenericGroupsList(this, (Map<String,Object>) this.responseData.get("genericgroups"));
        final Map<String, String> names = new HashMap<>();
        // Headers are translated before the group list is merged into the page.
        names.put("%genUserGroupListHeader%", localize("50011875"));
        names.put("%assignGenUserGroupHeader%", localize("50010799"));
        StringUtils.replaceTokens(genGroups, names, false);
        return StringUtils.replaceTokens(strBuilder, Collections.singletonMap("%genericgroupsitem%", genGroups.toString()), false);
    }
}
