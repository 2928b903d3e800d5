/*
 * Resolves, reads and writes per-org configuration entities, where a tenant org can take its
 * configuration from its parent org under an inheritance policy. initConfigs builds static
 * registries of config type definitions, indexed by ConfigType and by attribute name, and
 * getConfig cannot find any definition until it has run. Every instance read or write first asks
 * whether the id is a tenant: plain orgs go straight to the caller's supplier or repository. For a
 * tenant, resolveInheritance picks a policy row: the tenant's own row, else the parent's row, else
 * the type default. Its level and editable flag then decide whether the tenant id or the parent id
 * is used, and whether a write is allowed at all. Values read for a tenant pass through
 * postProcessList, which rewrites org key fields, maps user group ids by name from parent to
 * tenant, and filters by visibility; orgs, policy rows, tenant settings, admin group ids and
 * attribute availability are cached through CacheManager.
 */
package welroren.secsignerext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.bo.OrgInheritConfig;
import welroren.bo.TenantConfig;
import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.GenericUserGroupMapping;
import welroren.user.bo.GroupTemplate;
import welroren.user.bo.UserGroup;

/**
 * The service declares only static fields, so every instance shares the same static registries and
 * caches.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.STATELESS)
public class OrgConfigService {
	/**
	 * Maps a read or write operation name to every config definition that declares it.
	 * indexAttributes fills it during initConfigs, and computeSettingAvailability reads it.
	 */
	private static final Map<String, Set<AbstractConfigType>> attributeConfigs = new HashMap<>();
	/**
	 * Holds one definition per ConfigType, filled by initConfigs. If two definitions report the
	 * same type, the later put replaces the earlier one.
	 */
	private static final EnumMap<ConfigType, AbstractConfigType> configsByType = new EnumMap<>(
			ConfigType.class);
	/**
	 * The implemented definitions as a HashSet, so the constructed entries collapse according to
	 * the definitions' own equals and hashCode. initConfigs requires the resulting size to equal
	 * the number of ConfigType constants.
	 */
	private static Set<AbstractConfigType> allConfigs = Collections
			.unmodifiableSet(new HashSet<>(Arrays.asList(new AbstractConfigType[] {
					new CustomThemeLogoConfig(), new IdProfileConfig(),
					new CustomThemeStyleConfig(), new CustomThemeTextConfig(), new CustomThemeFontConfig(),
					new CustomThemeStyleConfig(), new CustomThemeTextConfig(), new CustomThemeLogoConfig(),
					new CustomThemeLogoConfig(), new CustomThemeLogoConfig(),
					new CustomThemeMailConfig(), new CustomThemeLogoConfig(),
					new CustomThemeMailConfig(), new CustomThemeMailConfig(),
					new CustomThemeLogoConfig(), new CustomThemeLogoConfig(),
					new DigitalSealConfig(), new DigitalSignConfig(),
					new CertServiceMgrRestService(), new CertProfileRestService(),
					new SoftSignUnitConfig(), new TrustCenterConfigService(),
					new RemoteSigProviderConfig(), new RemoteSigConfigHandler(),
					new SigAnnotationConfig(),
					new StripeConfigSettings(),
					new SmsProviderConfigSettings(),
					new SignUpConfigSettings(),
					new WorkflowMetaDataTypeConfig(),
					new SamlServiceProviderConfig(),
					new OidcClientConfig(),
					new OidcSpConfigHandler()
			})));

	/**
	 * Registers the definition under every name from its read set and its write set. A name in
	 * both sets adds the same definition twice, which the HashSet absorbs: read {"a"} and write
	 * {"a","b"} give "a" -> {def} and "b" -> {def}.
	 */
	private static <T extends Entity, U extends AbstractDao<T>>
	void indexAttributes(AbstractConfigType<T, U> configDef) {
		for (Set<String> allAttributes : Arrays.asList(configDef.getReadOperations(), configDef.getWriteOperations())) {
			for (String attribute : allAttributes) {
				attributeConfigs.computeIfAbsent(attribute, (k) -> new HashSet<>()).add(configDef);
			}
		}
	}

	/**
	 * Instance check registered with DaoFactory. It throws when the requested class is exactly the
	 * guarded class; the identity comparison lets subclasses through. The message names the
	 * DefaultClassHolder value when present, otherwise "?". In every other case it returns false.
	 */
	private static boolean rejectDirectInstance(Class<?> configClass, Class<?> instanceClass) {
		if (configClass == instanceClass) {
			String m = "?";
			if (configClass.isAnnotationPresent(DefaultClassHolder.class)) {
				Class<?> defaultClass = configClass.getAnnotation(DefaultClassHolder.class).value();
				m = String.valueOf(defaultClass);
			}
			throw new ConfigLoadException("Cannot create instance of " + instanceClass + " directly. Use a config " +
					"service from service layer to access the data layer: " + m);
		}
		return false;
	}

	/**
	 * Returns null when no definition declared the attribute; computeSettingAvailability treats
	 * null and an empty set alike.
	 */
	@Nullable
	private static Set<AbstractConfigType> getConfigsForAttribute(@NotNull String attribute) {
		return attributeConfigs.get(attribute);
	}

	/**
	 * Fails with a NullPointerException carrying the message when the type has no registered
	 * definition, for example before initConfigs has run.
	 */
	@NotNull
	static <T extends Entity, U extends AbstractDao<T>>
	AbstractConfigType<T, U> getConfig(ConfigType configType) {
		return Objects.requireNonNull(configsByType.get(configType), () -> "No inheritable config found for " + configType);
	}

	/**
	 * Does nothing for non-tenants. For a tenant, every definition receives the tenant's resolved
	 * policy through configure. The tenant is reloaded on each iteration, but after the first load
	 * it comes from the org cache.
	 */
	static void applyDefaults(@NotNull Long orgId, Connection session) {
		if (!OrgManager.isTenant(orgId, session)) {
			return;
		}
		for (AbstractConfigType configDef : allConfigs) {
			// loadTenant throws ConfigLoadException for a non-tenant id, so the isTenant guard
			// above must stay ahead of this loop.
			Org org = loadTenant(orgId, session);
			TenantInheritedConfigTO inheritancePolicy = resolveInheritance(org, configDef.getConfigType(), session);
			configDef.configure(orgId, inheritancePolicy, session);
		}
	}

	/**
	 * The attribute is applicable only when the definition allows it under the tenant settings and
	 * the policy row permits both inherited reading and inherited writing. The first failing check
	 * returns false.
	 */
	private static <T extends Entity, U extends AbstractDao<T>>
	boolean isConfigApplicable(@NotNull OrgInheritConfig config, @NotNull Long orgId, @NotNull String attribute, ConfigResolver settings) {
		// The definition is located through the row's stored config name, so ConfigType.fromName
		// must recognise every name persisted in OrgInheritConfig rows.
		AbstractConfigType configDef = getConfig(ConfigType.fromName(config.getConfigName()));
		if (!configDef.isAllowedBy(attribute, settings)) {
			return false;
		}
		if (!configDef.canReadInherited(config, attribute)) {
			return false;
		}
		if (!configDef.canWriteInherited(config, attribute)) {
			return false;
		}
		return true;
	}

	/**
	 * Creates a repository through RepositoryRegistry for the type's repository class. The cast to
	 * U is unchecked, so a caller that picks the wrong U only fails where the value is used.
	 */
	@NotNull
	public static <T extends Entity, U extends AbstractDao<T>>
	U repositoryFor(@NotNull ConfigType configName) {
		return (U) RepositoryRegistry.create(getConfig(configName).getRepositoryClass());
	}

	/**
	 * Looks the repository up by entity class rather than config type; loadTenantSettings uses
	 * this route for TenantConfig.
	 */
	@NotNull
	public static <T extends Entity> AbstractDao<T>
	repositoryOf(@NotNull Class<T> entityClass) {
		return (AbstractDao<T>) RepositoryRegistry.getRepository(entityClass);
	}

	/**
	 * Empties the five caches declared below. The per-config entity cache that loadConfigFromDb
	 * obtains through getEntityCache is not among them. None of the write methods in this class
	 * call it.
	 */
	static void clearCaches() {
		orgCache().clear();
		applicableCache().clear();
		inheritConfigCache().clear();
		tenantAdminCache().clear();
		tenantSettingsCache().clear();
	}

	/**
	 * Keyed by (org, attribute); the value is what computeSettingAvailability returned for that
	 * pair.
	 */
	@NotNull
	private static Cache<SettingCacheKey, Boolean> applicableCache() {
		return CacheManager.getInstance().getCache(OrgConfigService.class, SettingCacheKey.class, Boolean.class);
	}

	/**
	 * Loaded orgs and tenants by id, shared by getOrg, loadTenant and loadParentOrg.
	 */
	@NotNull
	private static Cache<Long, Org> orgCache() {
		return CacheManager.getInstance().getCache(OrgConfigService.class, Long.class, Org.class);
	}

	/**
	 * Inheritance policy rows keyed by (org id, config display name).
	 */
	@NotNull
	private static Cache<InheritCacheKey, OrgInheritConfig> inheritConfigCache() {
		return CacheManager.getInstance().getCache(OrgConfigService.class, InheritCacheKey.class, OrgInheritConfig.class);
	}

	/**
	 * Tenant id mapped to the id of that tenant's admin user group.
	 */
	@NotNull
	private static Cache<Long, Long> tenantAdminCache() {
		return CacheManager.getInstance().getCache(OrgConfigService.class, Long.class, Long.class);
	}

	/**
	 * Tenant id mapped to a ConfigResolver built from all TenantConfig rows of the tenant.
	 */
	@NotNull
	private static Cache<Long, ConfigResolver> tenantSettingsCache() {
		return CacheManager.getInstance().getCache(OrgConfigService.class, Long.class, ConfigResolver.class);
	}

	/**
	 * Loads the org through getOrCompute, so each id hits OrgManager at most once until the cache
	 * is cleared. Checked service and SQL failures become the unchecked ConfigReadException,
	 * because the supplier lambda cannot throw them.
	 */
	@NotNull
	private static Org loadOrg(@NotNull Long orgId, Connection session) {
		return orgCache().getOrCompute(orgId, () -> {
			try {
				return DaoFactory.getDao(OrgManager.class).getOrg(orgId, session);
			}
			catch (ServiceException | SQLException e) {
				throw new ConfigReadException("Cannot load org with ID '" + orgId + " from database.", e);
			}
		});
	}

	/**
	 * Rejects non-tenants with ArchiveStateException before asking OrgManager for the parent id.
	 * The parent is then loaded through the shared org cache.
	 */
	@NotNull
	private static Org loadParentOrg(@NotNull Long tenantId, Connection session) throws ServiceException {
		if (!OrgManager.isTenant(tenantId, session)) {
			throw new ArchiveStateException("Cannot get the parent org for tenant with ID '" + tenantId + "'. The parent org id is null.");
		}
		Long parentId = OrgManager.getParentOrgId(tenantId, session);
		return loadOrg(parentId, session);
	}

	@NotNull
	static Org getOrg(@NotNull Long orgId, Connection session) {
		return loadOrg(orgId, session);
	}

	/**
	 * Guards against plain org ids so callers that expect a tenant fail early with
	 * ConfigLoadException instead of working on the wrong org.
	 */
	@NotNull
	static Org loadTenant(@NotNull Long tenantId, Connection session) {
		if (!OrgManager.isTenant(tenantId, session)) {
			throw new ConfigLoadException("Cannot load the tenant because the id '" + tenantId + "' does not belong to a tenant!");
		}
		return loadOrg(tenantId, session);
	}

	/**
	 * Uses find followed by an explicit put rather than getOrCompute, and returns whatever put
	 * hands back. The result may be null when the DAO finds no admin group.
	 */
	@Nullable
	private static Long loadTenantAdminId(@NotNull Long tenantId, Connection session) {
		return tenantAdminCache().find(tenantId).orElseGet(() -> {
			try {
				UserGroupDao dao = DaoFactory.getDao(UserGroupDao.class);
				Long id = dao.getTenantAdminGroupId(tenantId, session);
				return tenantAdminCache().put(tenantId, id);
			}
			catch (ServiceException | SQLException e) {
				throw new ConfigReadException("Cannot load tenant admin for tenant with ID '" + tenantId + "'", e);
			}
		});
	}

	/**
	 * A config type without service endpoints returns its own cached policy row, or null. A
	 * composite type never returns null: it starts from the row or a synthesized default, then
	 * folds in every tenant subtype.
	 */
	@Nullable
	private static OrgInheritConfig findInheritedConfig(@NotNull Long orgId, @NotNull ConfigType configName, Connection session) {
		AbstractConfigType configDef = getConfig(configName);
		boolean simpleConfig = !configDef.hasServiceEndpoints();
		if (simpleConfig) {
			return loadInheritConfig(orgId, configName, session);
		}

		// combine the inheritance settings of all linked configs
		OrgInheritConfig repApplicable = getOrCreateInheritConfig(orgId, configName, session);
		ConfigType[] subtypes = configDef.getTenantTypes();
		for (ConfigType subCfgName : subtypes) {
			OrgInheritConfig otherRepApp = getOrCreateInheritConfig(orgId, subCfgName, session);
			// Applicable and modifiable are merged pairwise through BooleanUtil.combine, so the
			// result after the loop reflects the main type and all subtypes together.
			Boolean canModifyApplicablity = BooleanUtil.combine(repApplicable.getApplicable(), otherRepApp.getApplicable());
			repApplicable.setApplicable(canModifyApplicablity);
			Boolean canModifyValue = BooleanUtil.combine(repApplicable.getModifiable(), otherRepApp.getModifiable());
			repApplicable.setModifiable(canModifyValue);
			// The highest inheritance level wins. A main row at level 1 and a subtype at level 3
			// give 3, which later counts as level three.
			Long maxLevel = Long.valueOf(Math.max(repApplicable.getInheritanceLevel().intValue(),
					otherRepApp.getInheritanceLevel().intValue()));
			repApplicable.setInheritanceLevel(maxLevel);
		}
		return repApplicable;
	}

	/**
	 * Supplies a default policy when no row is stored: level 1, not applicable, not modifiable,
	 * named by the type's display name. The default is built in memory only and is not persisted
	 * or cached.
	 */
	@NotNull
	private static OrgInheritConfig getOrCreateInheritConfig(@NotNull Long orgId, @NotNull ConfigType configName, Connection session) {
		return BooleanUtil.orElseGet(loadInheritConfig(orgId, configName, session),
				() -> {
					Long level = 1L;
					OrgInheritConfig defRepApp = new OrgInheritConfig();
					defRepApp.setConfigName(configName.getDisplayName());
					defRepApp.setOrgId(orgId);
					defRepApp.setInheritanceLevel(level);
					defRepApp.setApplicable(Boolean.FALSE);
					defRepApp.setModifiable(Boolean.FALSE);
					return defRepApp;
				});
	}

	/**
	 * Cache lookup by (org id, display name). On a miss, the repository row is read and stored,
	 * and the value returned by put is what callers receive.
	 */
	@Nullable
	private static OrgInheritConfig loadInheritConfig(@NotNull Long orgId, @NotNull ConfigType configName, Connection session) {
		return inheritConfigCache()
				.find(InheritCacheKey.forOrgAndConfigName(orgId, configName))
				.orElseGet(() -> {
					OrgInheritConfig entity;
					try {
						entity = DaoFactory.getDao(OrgInheritConfigRepository.class).find(orgId, configName,
							session);
					}
					catch (ServiceException | SQLException e) {
						throw new ConfigReadException("Cannot load org inherited config for org or tenant with ID '" + orgId + " from database.", e);
					}
					entity = inheritConfigCache().put(InheritCacheKey.forOrgAndConfigName(orgId, configName), entity);
					return entity;
				});
	}

	/**
	 * Computes the tenant's settings once per tenant. A query-by-example entity with only tenantId
	 * set selects every TenantConfig row of that tenant, and ConfigResolver.create wraps the list.
	 */
	@NotNull
	private static ConfigResolver loadTenantSettings(@NotNull Long tenantId, Connection session) {
		return tenantSettingsCache().getOrCompute(tenantId, () -> {
			List<TenantConfig> tenantConfigs;
			TenantConfig entity = new TenantConfig();
			entity.setTenantId(tenantId);
			try {
				tenantConfigs = repositoryOf(TenantConfig.class)
						.findByExample(entity, session);
			}
			catch (SQLException e) {
				throw new ConfigReadException("Could not load tenant config settings for tenant with ID '" + tenantId + ": " + e.getMessage(), e);
			}
			return ConfigResolver.create(tenantId, tenantConfigs);
		});
	}

	/**
	 * Reads all inheritance rows for the org and type with no caching, unlike loadInheritConfig.
	 */
	@NotNull
	private static List<OrgInheritConfig> loadInheritConfigs(@NotNull Long orgId,
			@NotNull ConfigType configName, Connection session) throws SQLException, ServiceException {
			 return DaoFactory.getDao(OrgInheritConfigRepository.class).findAll(orgId, configName,
					 session);
	}

	/**
	 * Converts the policy row found by findConfigForOrg into the transfer object whose level and
	 * editable flags drive the get, list and write methods.
	 */
	@NotNull
	private static <T extends Entity, U extends AbstractDao<T>>
	TenantInheritedConfigTO resolveInheritance(@NotNull Org org, @NotNull ConfigType configType, Connection session) {
		OrgInheritConfig tenantRepInheritance = findConfigForOrg(org, configType, session);
		return TenantInheritedConfigTO.fromConfig(tenantRepInheritance);
	}

	/**
	 * Must run before any getConfig call. The steps are: the count check, filling configsByType,
	 * then for each definition indexing its attributes, validating composite links and registering
	 * DaoFactory instance checks.
	 */
	public static <T extends Entity, U extends AbstractDao<T>>
	void initConfigs() {
		// If, for example, there are 30 ConfigType constants but the set holds 29 distinct
		// definitions, the first exception fires; 31 definitions trigger the second.
		if (ConfigType.values().length > allConfigs.size()) {
			throw new ConfigLoadException("More names for inheritable configs are defined as inheritable configs are implemented.");
		}
		if (ConfigType.values().length < allConfigs.size()) {
			throw new ConfigLoadException("More inheritable configs are implemented as inheritable config names are defined.");
		}

		// The map is filled completely before the loop below, so subtype lookups find every
		// definition regardless of the HashSet's iteration order.
		allConfigs.forEach((c) -> {
			configsByType.put(c.getConfigType(), c);
		});
		for (AbstractConfigType configDef : configsByType.values()) {
			indexAttributes(configDef);

			// Every tenant type listed by a composite definition must be registered and must carry
			// ExtensionMarker; otherwise startup fails with ConfigLoadException.
			if (AbstractConfigType.hasAnnotation(configDef, ServiceEndpoints.class)) {
				for (ConfigType subCfg : configDef.getTenantTypes()) {
					AbstractConfigType subCfgDef = configsByType.get(subCfg);
					if (subCfgDef == null) {
						throw new ConfigLoadException(configDef.getConfigType() + " is marked as part of a composite config '"
								+ configDef.getTenantTypes() + "'. The parent could not be found.");
					}
					if (!AbstractConfigType.hasAnnotation(subCfgDef, ExtensionMarker.class)) {
						throw new ConfigLoadException(configDef.getConfigType() + " is marked as part of a composite config '"
								+ configDef.getTenantTypes() + "' but the parent does not have the annotation @CompositeConfig.");
					}
				}
			}

			// Unless the definition is annotated DirectDataAccess, DaoFactory is told to reject
			// direct creation of the repository class, which forces data access through this
			// service.
			if (!AbstractConfigType.hasAnnotation(configDef, DirectDataAccess.class)) {
				// reject direct instances of the config class
				Class configClass = configDef.getRepositoryClass();
				DaoFactory.registerInstanceCheck(configClass, (x) -> rejectDirectInstance(configClass, x));
			}

			// Linked classes are always guarded, whether or not DirectDataAccess is present.
			for (Class type : (List<Class>) configDef.getLinkedClasses()) {
				DaoFactory.registerInstanceCheck(type, (x) -> rejectDirectInstance(type, x));
			}
		}
	}

	/**
	 * Applies the same direct-instance guard to any DAO class passed in from outside the registry.
	 */
	static <U extends AbstractDao> void validateConfigClass(@NotNull Class<U> aClass) {
		DaoFactory.registerInstanceCheck(aClass, (x) -> rejectDirectInstance(aClass, x));
	}

	/**
	 * Builds the rows from each definition's own getInheritConfig rather than from the database.
	 * Equal rows collapse in the resulting Set.
	 */
	@NotNull
	static Set<OrgInheritConfig> getAllInheritConfigs(@NotNull Long orgId) {
		return allConfigs.stream()
				.map((def) -> def.getInheritConfig(orgId))
				.collect(Collectors.toSet());
	}

	/**
	 * Lookup order is the org's own row, then the parent's row, then the type's built-in default.
	 * Tenant 7 with parent 3, with no row for 7 but one for 3, gets 3's row. For composite types,
	 * findInheritedConfig never returns null, so the first branch always returns.
	 */
	@NotNull
	private static OrgInheritConfig findConfigForOrg(@NotNull Org org,
			@NotNull ConfigType configName, Connection session) {
		OrgInheritConfig tenantRepInheritance = findInheritedConfig(org.getId(), configName, session);
		if (tenantRepInheritance != null) {
			return tenantRepInheritance;
		}
		if (org.getParentId() != null) {
			tenantRepInheritance = findInheritedConfig(org.getParentId(), configName, session);
		}
		if (tenantRepInheritance != null) {
			return tenantRepInheritance;
		}
		return getConfig(configName).getInheritConfig(org.getId());
	}

	/**
	 * Same fallback as findConfigForOrg but for lists: the org's rows, then the parent's rows,
	 * then an empty list when neither exists.
	 */
	@NotNull
	private static List<OrgInheritConfig> loadInheritConfigsForOrg(Org org, ConfigType configName, Connection session) throws ServiceException, SQLException {
		List<OrgInheritConfig> configs = loadInheritConfigs(org.getId(), configName, session);
		if (!configs.isEmpty()) {
			return configs;
		}
		if (org.getParentId() != null) {
			configs = loadInheritConfigs(org.getParentId(), configName, session);
		}
		if (!configs.isEmpty()) {
			return configs;
		}
		return Collections.emptyList();
	}

	/**
	 * Tenant answers are cached per (tenant, attribute), so changes to policy rows or tenant
	 * settings only show up after clearCaches.
	 */
	static <T extends Entity, U extends AbstractDao<T>>
	boolean hasAttributeSetting(@NotNull String attribute, @NotNull Long orgId, Connection session) {
		if (!OrgManager.isTenant(orgId, session)) {
			// settings are always available outside of tenants
			return true;
		}
		return applicableCache().getOrCompute(SettingCacheKey.forOrgAndSetting(orgId, attribute), () ->
				computeSettingAvailability(orgId, attribute, session) );
	}

	/**
	 * An attribute no definition declares is always available. Otherwise the definitions are tried
	 * in set order: the first one with no policy row ends the search with FALSE, and the first
	 * applicable one ends it with TRUE. If none is applicable, the result is FALSE.
	 */
	private static Boolean computeSettingAvailability(@NotNull Long orgId,
			@NotNull String attribute, Connection session) {
		Set<AbstractConfigType> configs = getConfigsForAttribute(attribute);
		if (configs == null || configs.isEmpty()) {
			return Boolean.TRUE;
		}
		ConfigResolver settings = loadTenantSettings(orgId, session);
		for (AbstractConfigType def : configs) {
			OrgInheritConfig tenantRepInheritance = null;
			try {
				tenantRepInheritance = findInheritedConfig(orgId, def.getConfigType(), session);
			}
			catch (ConfigCloneException cloneException) {
				Logger.error( cloneException);
			}
			if (tenantRepInheritance == null) {
				return Boolean.FALSE;
			}
			if (isConfigApplicable(tenantRepInheritance, orgId, attribute, settings)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Level-two resolution. An editable policy with a tenant value returns that value unchanged.
	 * Otherwise the type default is taken and overlaid with the value of every inheritance row
	 * whose name contains a dot; the overlaid default then goes through inheritIfEmpty.
	 */
	@Nullable
	private final <T extends Entity, U extends AbstractDao<T>> T resolveInheritedValue(@Nullable T config,
			AbstractConfigType<T, U> configDef, TenantInheritedConfigTO rep,
			@NotNull Long tenantId, Connection session)
			throws ServiceException, SQLException {
		if (rep.getEditable() && config != null) {
			return config;
		}

		T result = configDef.getDefaultConfig(tenantId);
		for (OrgInheritConfig c : loadInheritConfigsForOrg(loadTenant(tenantId, session),
				configDef.getConfigType(), session)) {
			String qualifiedProperty = c.getConfigName();
			// A row named without a dot describes the whole config and is skipped. "theme.color"
			// with value "blue" becomes setAttributeValue(result, "blue", "color"), cutting at the
			// first dot.
			int index = qualifiedProperty.indexOf('.');
			if (index < 0) {
				// not an attribute
				continue;
			}
			qualifiedProperty = qualifiedProperty.substring(index + 1);
			setAttributeValue(result, c.getValue(), qualifiedProperty);
		}

		return inheritIfEmpty(configDef, result, tenantId, session);
	}

	// ------------------------------
	// Get config
	// ------------------------------

	public <E> E getEntity(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull Function<OrgIdWrapper, E> entitySupplier, @NotNull Class<E> entityType, Connection session)
			throws SQLException, ServiceException {
		// Picks the org id for an entity and applies the supplier once, with no default fallback
		// and no post-processing. Non-tenants use their own id. A tenant uses the parent id only
		// when the policy is level three and not editable; otherwise it uses its own id.
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot get entity for config '" + configType + "'. " +
				"OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot get entity for config '" + configType + "'. " +
				"ConfigName is null.");
		Objects.requireNonNull(entitySupplier, () -> "Cannot get entity for config '" + configType + "'. " +
				"EntitySupplier is null.");
		Objects.requireNonNull(entityType, () -> "Cannot get entity for config '" + configType + "'. " +
				"Entity clas is null.");

		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			return entitySupplier.apply(OrgIdWrapper.of(orgOrTenantId));
		}

		Long tenantId = orgOrTenantId;
		Org tenant = loadTenant(tenantId, session);
		// The parent is loaded before the policy is resolved, so a tenant whose parent cannot be
		// loaded fails even when its own id would be used.
		Org parentOrg = loadParentOrg(tenantId, session);

		TenantInheritedConfigTO rep = resolveInheritance(tenant, configType, session);

		if (!rep.isLevelThree() || rep.getEditable()) {
			return entitySupplier.apply(OrgIdWrapper.of(tenantId));
		}

		return entitySupplier.apply(OrgIdWrapper.of(parentOrg.getId()));
	}

	/**
	 * Resolves one config value for an org or tenant. Non-tenants get the supplier's raw value.
	 * Tenants branch on the policy: level three, level two, editable, else the type default. Every
	 * value taken from the parent or from a default is post-processed for the tenant.
	 */
	@Nullable
	public <T extends Entity, U extends AbstractDao<T>> T getConfigValue(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull Function<OrgIdWrapper, T> configSupplier, Connection session)
			throws SQLException, ServiceException {
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot get config '" + configType + "'. OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot get config '" + configType + "'. ConfigName is null.");
		Objects.requireNonNull(configSupplier, () -> "Cannot get config '" + configType + "'. ConfigSupplier is null.");

		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			return configSupplier.apply(OrgIdWrapper.of(orgOrTenantId));
		}

		Long tenantId = orgOrTenantId;
		Org tenant = loadTenant(tenantId, session);
		Org parentOrg = loadParentOrg(tenantId, session);

		TenantInheritedConfigTO rep = resolveInheritance(tenant, configType, session);
		T result;
		AbstractConfigType<T, U> configDef = getConfig(configType);

		// Level three means the parent's data is visible to the tenant; the editable flag decides
		// whether the tenant may override it with its own row.
		if (rep.isLevelThree()) {
			if (!rep.getEditable()) {
				// always inherit from the parent
				result = configSupplier.apply(OrgIdWrapper.of(parentOrg.getId()));
				result = inheritIfEmpty(configDef, result, tenantId, session);
				return result;
			}

			// Use the tenant config if available, or the
			// parent in case no tenant entry exists.
			result = configSupplier.apply(OrgIdWrapper.of(tenantId));
			// With an editable level-three policy and no tenant row, the parent's value is
			// returned after inheritIfEmpty rewrites its org key fields to the tenant id and marks
			// it inherited.
			if (result == null) {
				// there is no tenant entry
				T parentConfig = configSupplier.apply(OrgIdWrapper.of(parentOrg.getId()));
				result = inheritIfEmpty(configDef, parentConfig, tenantId, session);
				return result;
			}
			// A tenant's own value is returned without post-processing.
			return result;
		}

		// At level two, the tenant value, which may be null, goes to resolveInheritedValue. That
		// method keeps it only when editable and otherwise builds the value from the default plus
		// attribute rows.
		if (rep.isLevelTwo()) {
			result = configSupplier.apply(OrgIdWrapper.of(tenantId));
			result = resolveInheritedValue(result, configDef, rep, tenantId, session);
			return result;
		}

		// At level one or below, an editable tenant's own stored value wins; a missing value falls
		// through to the default.
		if (rep.getEditable()) {
			result = configSupplier.apply(OrgIdWrapper.of(tenantId));
			if (result != null) {
				return result;
			}
		}

		// fall back to the default config
		result = configDef.getDefaultConfig(tenantId);
		if (result == null) {
			return null;
		}
		result = inheritIfEmpty(configDef, result, tenantId, session);
		return result;
	}

	/**
	 * Builds a supplier that queries the type's repository by org key fields, then delegates to
	 * getConfigValue. Checked exceptions inside the lambda are wrapped in ArchiveStateException
	 * because Function cannot throw them.
	 */
	public <T extends Entity, U extends AbstractDao<T>>
	T getConfigByOrg(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, Connection session)
			throws SQLException, ServiceException {
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot get config '" + configType + "' by orgid. OrgOrTenantId is null.");
		Objects.requireNonNull(configType, () -> "Cannot get config '" + configType + "' by orgid. ConfigName is null.");

		// get config value
		AbstractConfigType<T, U> configDef = getConfig(configType);
		U dao = repositoryFor(configType);
		Function<OrgIdWrapper, T> configSupplier = (oid) -> {
			try {
				return loadConfigFromSupplier(configDef, oid, dao, session);
			}
			catch (SQLException | ServiceException e) {
				throw new ArchiveStateException(e.getMessage(), e);
			}
		};
		return getConfigValue(orgOrTenantId, configType, configSupplier, session);
	}

	/**
	 * Sets every org key field of a blank entity to the wrapper's org id and queries by example.
	 * AbstractDao.singleOrDefault receives the matches, and the type's default for that org is
	 * passed as the fallback supplier.
	 */
	private final <T extends Entity, U extends AbstractDao<T>>
	T loadConfigFromSupplier(AbstractConfigType<T, U> configDef,
			OrgIdWrapper oid, AbstractDao<T> dao, Connection session)
			throws SQLException, ServiceException {
		T pattern = configDef.newEntity();
		setAttributeList(pattern, oid.getOrgId(), configDef.getOrgKeyFields());
		List<T> configs = dao.findByExample(pattern, session);
		return AbstractDao.singleOrDefault(configs,
						configDef.getConfigType().getDisplayName(), oid.getOrgId(), () -> configDef.getDefaultConfig(oid.getOrgId()));
	}

	/**
	 * For a cached tenant whose policy is level one and not editable, the id is looked up in an
	 * alternative repository when the type has one. Otherwise the type default is returned and the
	 * id is ignored. All other cases load the row by id through the entity cache.
	 */
	private final <T extends Entity, U extends AbstractDao<T>>
	T loadConfigById(@NotNull Long id, @NotNull Long orgOrTenantId,
			@NotNull ConfigType configType, Connection session) {
		if (OrgManager.isTenantCached(orgOrTenantId)) {
			AbstractConfigType<T, U> configDef = getConfig(configType);

			Org tenant = loadTenant(orgOrTenantId, session);
			TenantInheritedConfigTO rep = resolveInheritance(tenant, configType, session);

			// check whether the config should be loaded from the db or
			// taken from the parent org (i.e. pseudo defaults)
			if (rep.isLevelOne() && !rep.getEditable()) {
				if (configDef.hasAlternativeRepository()) {
					// use an alternative repo
					try {
						return configDef.getRepository(orgOrTenantId, session).getById(id);
					}
					catch (SecSignException sec) {
						throw new ArchiveStateException("Cannot initialize alternative object repository.", sec);
					}
				}
				return configDef.getDefaultConfig(orgOrTenantId);
			}
		}

		return loadConfigFromDb(id, configType, session);
	}

	/**
	 * Reads through an entity cache keyed by (config id, type). On a miss the row is loaded with
	 * findById, and service or SQL failures become ConfigReadException.
	 */
	private final <T extends Entity, U extends AbstractDao<T>>
	T loadConfigFromDb(@NotNull Long id, @NotNull ConfigType configType, Connection session) {
		AbstractConfigType<T, U> configDef = getConfig(configType);
		return CacheManager.getInstance()
				.getEntityCache(OrgConfigService.class, ConfigCacheKey.class, configDef.getEntityClass())
				.getOrCompute(ConfigCacheKey.forConfig(id, configType), () ->
		{
			U repo = repositoryFor(configType);

			try {
				return repo.findById(id, session);
			}
			catch (ServiceException | SQLException e) {
				throw new ConfigReadException("Could not load config '" + configType + "' with IOD '" + id + "': " + e.getMessage(), e);
			}
		});
	}

	/**
	 * Loads by id, then enforces ownership. A null result is passed through. A plain org accepts
	 * its own configs and configs without any org key value. A tenant accepts its own configs
	 * after post-processing; its parent's configs are accepted only at level three.
	 * belongsToOrgCheck throws for any other org.
	 */
	@Nullable
	public <T extends Entity, U extends AbstractDao<T>> T getConfigById(@NotNull Long configId,
			@NotNull Long orgOrTenantId, @NotNull ConfigType configType, Connection session)
			throws SQLException, ServiceException {
		Objects.requireNonNull(configId, () -> "Cannot get config '" + configType + "' by config id. " +
				"ConfigId is null.");
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot get config '" + configType + "' by config id. " +
				"OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot get config '" + configType + "' by config id. " +
				"ConfigName is null.");

		AbstractConfigType<T, U> configDef = getConfig(configType);

		T local = loadConfigById(configId, orgOrTenantId, configType, session);
		if (local == null) {
			return local;
		}

		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			if (!matchesOrgId(local, orgOrTenantId, configDef, true)) {
				throw new ConfigLoadException("The loaded config '" + configDef.getConfigType()
					+ "' belongs to a different org and cannot be accessed.");
			}
			return local;
		}

		// belongsToOrgCheck returns false only for a config owned by the tenant's parent, which
		// leads to the level-three check below.
		if (belongsToOrgCheck(local, orgOrTenantId, configDef, session)) {
			return inheritIfEmpty(configDef, local, orgOrTenantId, session);
		}

		Org tenant = loadTenant(orgOrTenantId, session);
		TenantInheritedConfigTO rep = resolveInheritance(tenant, configType, session);
		if (rep.isLevelThree()) {
			return this.inheritIfEmpty(configDef, local, orgOrTenantId, session);
		}

		throw new ConfigLoadException("The loaded config '" + configDef.getConfigType()
				+ "' belongs to a different org and shall not be inherited from the parent.");
	}

	/**
	 * Same as getConfigById, but turns a null result into ConfigReadException, so callers can rely
	 * on a non-null value.
	 */
	@NotNull
	public <T extends Entity, U extends AbstractDao<T>> T requireConfigById(@NotNull Long configId,
			@NotNull Long orgOrTenantId, @NotNull ConfigType configType, Connection session)
			throws SQLException, ServiceException {
		T config = getConfigById(configId, orgOrTenantId, configType, session);
		if (config == null) {
			throw new ConfigReadException("Config " + configType + " not found for config ID '" + configId + "' in org '" + orgOrTenantId + "'.");
		}
		return config;
	}

	/**
	 * Returns the first element of the inheritance-aware list for the pattern, so with several
	 * matches the list's order decides which one.
	 */
	@Nullable
	public <T extends Entity, U extends AbstractDao<T>> T findConfigByPattern(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull T pattern, Connection session) throws SQLException, ServiceException, WorkflowException {
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot get config list '" + configType + "' by pattern. " +
				"OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot get config list '" + configType + "' by pattern. " +
				"ConfigName is null.");
		Objects.requireNonNull(pattern, () -> "Cannot get config list '" + configType + "' by pattern. " +
				"Pattern is null.");

		List<T> configs = listConfigsByPattern(orgOrTenantId, configType, pattern, session);
		return CollectionUtil.getFirst(configs);
	}

	// ------------------------------
	// Get config list
	// ------------------------------

	@NotNull
	public <T extends Entity, U extends AbstractDao<T>>
	List<T> listConfigs(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull Function<OrgIdWrapper<T>, List<T>> configSupplier, Connection session)
			throws SQLException, ServiceException, WorkflowException {
		// Resolves a list for an org or tenant. A level-three policy that is not editable returns
		// the parent list post-processed for the tenant. A level-three editable policy merges
		// tenant and parent lists. Otherwise an editable tenant gets its own list, then an
		// alternative repository is tried, and finally the default list.
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot get config list '" + configType + "'. " +
				"OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot get config list '" + configType + "'. " +
				"ConfigName is null.");
		Objects.requireNonNull(configSupplier, () -> "Cannot get config list '" + configType + "'. " +
				"ConfigSupplier is null.");

		List<T> results;

		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			return configSupplier.apply(OrgIdWrapper.of(orgOrTenantId));
		}

		Long tenantId = orgOrTenantId;
		Org tenant = loadTenant(tenantId, session);
		Org parentOrg = loadParentOrg(tenantId, session);

		TenantInheritedConfigTO rep = resolveInheritance(tenant, configType, session);
		AbstractConfigType<T, U> configDef = getConfig(configType);

		if (rep.isLevelThree()) {
			if (!rep.getEditable()) {
				// always inherit from the parent
				results = configSupplier.apply(OrgIdWrapper.of(parentOrg.getId()));
				results = postProcessList(configDef, results, tenantId, session);
				return results;
			}

			// use the tenant configs and merge the parent configs depending on the inheritance annotation
			boolean hasIdInheritance = AbstractConfigType.hasAnnotation(configDef, IdInheritance.class);
			boolean hasQbeInheritance = AbstractConfigType.hasAnnotation(configDef, QbeInheritance.class);
			boolean allQbeInherit = (!hasIdInheritance && !hasQbeInheritance);

			List<T> parentConfigs = null;
			if (allQbeInherit || hasIdInheritance) {
				parentConfigs = configSupplier.apply(OrgIdWrapper.of(parentOrg.getId()));
				parentConfigs = postProcessList(configDef, parentConfigs, tenantId, session);
			}

			// Tenant rows are returned unprocessed, while parent rows were post-processed above
			// before the merge.
			results = configSupplier.apply(OrgIdWrapper.of(tenantId));
			if (allQbeInherit) {
				results = CollectionUtil.merge(results,
						parentConfigs, configDef.getComparator());
			}
			else if (hasIdInheritance) {
				results = CollectionUtil.merge(results,
						parentConfigs, configDef.getKeyMapper(), configDef.getComparator());
			}
			return results;
		}

		if (rep.isLevelTwo()) {
			// no special handling for lists
		}

		if (rep.isLevelOne()) {
			// no special handling for lists
		}

		if (rep.getEditable()) {
			results = configSupplier.apply(OrgIdWrapper.of(tenantId));
			return results;
		}

		// For a non-editable tenant, an alternative repository is passed to the supplier inside
		// the wrapper, and the supplier queries it instead of the DAO.
		if (configDef.hasAlternativeRepository()) {
			// use an alternative repo
			EntityRepository<T> repo;
			try {
				repo = configDef.getRepository(tenantId, session);
			}
			catch (SecSignException sec) {
				throw new ArchiveStateException("Cannot initialize alternative object repository.", sec);
			}

			results = configSupplier.apply(OrgIdWrapper.of(tenantId, repo));
			return results;
		}

		// The default list is post-processed, so its records also get tenant org ids, mapped group
		// ids and visibility filtering.
		results = postProcessList(configDef, configDef.getDefaultConfigList(tenantId, session), tenantId, session);
		return results;
	}

	/**
	 * The supplier reuses and mutates the caller's pattern. On each call it writes the wrapper's
	 * org id into the org key fields, unless the type has generated ids and the pattern already
	 * has an id. It then queries the wrapper's alternative repository or the type's DAO.
	 */
	@NotNull
	public <T extends Entity, U extends AbstractDao<T>> List<T> listConfigsByPattern(@NotNull Long
			orgOrTenantId, @NotNull ConfigType configType, @NotNull T pattern, Connection session)
			throws SQLException, ServiceException, WorkflowException {
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot get config list '" + configType + "' by pattern. " +
				"OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot get config list '" + configType + "' by pattern. " +
				"ConfigName is null.");
		Objects.requireNonNull(pattern, () -> "Cannot get config list '" + configType + "' by pattern. " +
				"Pattern is null.");

		Function<OrgIdWrapper<T>, List<T>>
				configSupplier = (oid) -> {
			try {
				setOrgIdOnInsert(pattern, oid.getOrgId(), getConfig(configType));
				return oid.getRepository() != null ?
						oid.getRepository().findMatching(pattern) :
						OrgConfigService.<T, AbstractDao<T>>repositoryFor(configType).findByExample(pattern, session);
			}
			catch (SQLException | SecSignException e) {
				throw new ArchiveStateException(e.getMessage(), e);
			}
		};
		return listConfigs(orgOrTenantId, configType, configSupplier, session);
	}

	/**
	 * Builds a blank entity with all org key fields set to the given id and lists through
	 * listConfigsByPattern. The supplier then rewrites those fields for parent or tenant as
	 * needed.
	 */
	@NotNull
	public <T extends Entity, U extends AbstractDao<T>>
	List<T> listConfigsByOrg(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			Connection session) throws SQLException, ServiceException, WorkflowException {
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot get config list '" + configType + "' by orgId. " +
				"OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot get config list '" + configType + "' by orgId. " +
				"ConfigName is null.");

		AbstractConfigType<T, U> configDef = getConfig(configType);
		T config = configDef.newEntity();
		setAttributeList(config, orgOrTenantId, configDef.getOrgKeyFields());
		return listConfigsByPattern(orgOrTenantId, configType, config, session);
	}

	/**
	 * Unboxes the supplier's result, so a null value from the supplier ends in a
	 * NullPointerException.
	 */
	public <T extends Entity, U extends AbstractDao<T>>
	long getLongValue(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull Function<OrgIdWrapper, Long> configSupplier, Connection session)
			throws ServiceException {
		Long value = getValue(orgOrTenantId, configType, configSupplier, session);
		return value.longValue();
	}

	/**
	 * Returns the supplier's string for the org chosen by getValue, which may be null.
	 */
	public <T extends Entity, U extends AbstractDao<T>>
	String getStringValue(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull Function<OrgIdWrapper, String> configSupplier, Connection session)
			throws ServiceException {
		return getValue(orgOrTenantId, configType, configSupplier, session);
	}

	/**
	 * Applies the supplier to the parent only when the tenant's policy is level three and not
	 * editable; in all other cases it uses the tenant or org itself. Values are returned as the
	 * supplier produced them.
	 */
	private final <T extends Entity, U extends AbstractDao<T>, V>
	V getValue(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull Function<OrgIdWrapper, V> configSupplier, Connection session)
			throws ServiceException {
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot get value from config '" + configType + "'. " +
				"OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot get value from config '" + configType + "'. " +
				"ConfigName is null.");
		Objects.requireNonNull(configSupplier, () -> "Cannot get value from config '" + configType + "'. " +
				"ConfigSupplier is null.");

		V value;

		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			value = configSupplier.apply(OrgIdWrapper.of(orgOrTenantId));
			return value;
		}

		Long tenantId = orgOrTenantId;
		Org tenant = loadTenant(tenantId, session);
		Org parentOrg = loadParentOrg(tenantId, session);

		TenantInheritedConfigTO rep = resolveInheritance(tenant, configType, session);

		// not editable on level three: use the value of the parent org
		if (rep.isLevelThree() && !rep.getEditable()) {
			value = configSupplier.apply(OrgIdWrapper.of(parentOrg.getId()));
			return value;
		}

		value = configSupplier.apply(OrgIdWrapper.of(tenantId));
		return value;
	}

	/**
	 * Plain orgs get the raw type default. A tenant's default goes through resolveInheritedValue
	 * at level two, where an editable policy returns a non-null default unchanged; otherwise it
	 * goes through inheritIfEmpty. Checked failures become ArchiveStateException.
	 */
	@Nullable
	public <T extends Entity, U extends AbstractDao<T>>
	T getDefaultConfig(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, Connection session) {
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot get default onfig '" + configType + "'. " +
				"OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot get default config '" + configType + "'. " +
				"ConfigName is null.");

		AbstractConfigType<T, U> configDef = getConfig(configType);
		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			return configDef.getDefaultConfig(orgOrTenantId);
		}

		try {
			Long tenantId = orgOrTenantId;
			Org tenant = loadTenant(tenantId, session);
			T defValue = configDef.getDefaultConfig(tenantId);

			TenantInheritedConfigTO rep = resolveInheritance(tenant, configType, session);
			if (rep.isLevelTwo()) {
				defValue = resolveInheritedValue(defValue, configDef, rep, tenantId, session);
				return defValue;
			}

			defValue = inheritIfEmpty(configDef, defValue, tenantId, session);
			return defValue;
		}
		catch (SQLException | ServiceException e) {
			throw new ArchiveStateException("Cannot get default config '" + configType + "'.", e);
		}
	}

	// ------------------------------
	// Insert config
	// ------------------------------

	public <T extends Entity>
	void insertConfig(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, @NotNull T pattern,
			Connection targetSession) {
		// The inserter ignores the wrapper's org id: doInsertConfig has already written the org
		// key fields into the cloned entity.
		ContextAction<OrgIdWrapper, T> inserter = (oid, entity) -> {
			try {
				repositoryFor(configType).insert(entity, targetSession);
			}
			catch (ValidationException | ServiceException | SQLException e) {
				throw new ArchiveStateException("Cannot insert a new instance of config " + configType + ": " + e.getMessage(), e);
			}
		};
		doInsertConfig(orgOrTenantId, configType, pattern, inserter, targetSession);
	}

	@NotNull
	public <T extends Entity>
	Long insertConfigAndGetId(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull T pattern, Connection targetSession)
			throws ServiceException, SQLException, WorkflowException {
		// Same inserter as insertConfig, but routed through insertConfigWithInserter, which
		// requires generated ids and returns the new id.
		ContextAction<OrgIdWrapper, T> inserter = (oid, entity) -> {
			try {
				repositoryFor(configType).insert(entity, targetSession);
			}
			catch (ValidationException | ServiceException | SQLException e) {
				throw new ArchiveStateException("Cannot insert a new instance of config " + configType + ": " + e.getMessage(), e);
			}
		};
		return insertConfigWithInserter(orgOrTenantId, configType, pattern, inserter,
				targetSession);
	}

	/**
	 * Only types whose entities use generated ids are accepted. After the insert, the id assigned
	 * to the internal copy is written back onto the caller's pattern, and a missing id raises
	 * ConfigInsertException.
	 */
	@NotNull
	public <T extends Entity, U extends AbstractDao<T>>
	Long insertConfigWithInserter(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull T pattern, ContextAction<OrgIdWrapper, T> inserter, Connection session)
			throws SQLException, ServiceException, WorkflowException {
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot insert config '" + configType + "'. OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot insert config '" + configType + "'. ConfigName is null.");
		Objects.requireNonNull(pattern, () -> "Cannot insert config '" + configType + "'. Pattern is null.");
		Objects.requireNonNull(inserter, () -> "Cannot insert config '" + configType + "'. Inserter is null.");

		AbstractConfigType<T, U> configDef = getConfig(configType);
		if (!configDef.newEntity().isIdGenerated()) {
			throw new ConfigLoadException("Cannot insert new config " + configType + " because it does not use auto id generation.");
		}

		Long id = doInsertConfig(orgOrTenantId, configType, pattern, inserter, session);
		if (id == null) {
			throw new ConfigInsertException("Could not insert a new instance of '" + configType
					+ "'. The new configuration instance did not get an ID assigned.");
		}
		else {
			pattern.setId(id);
		}
		return id;
	}

	/**
	 * Validates the pattern's org fields and config references first. It then inserts a clone with
	 * the org key fields set to the target id, so the caller's pattern is not the inserted object.
	 * The returned id is read from that clone, so the inserter must store the id on the entity it
	 * receives.
	 */
	@Nullable
	private final <T extends Entity, U extends AbstractDao<T>>
	Long doInsertConfig(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull T pattern, ContextAction<OrgIdWrapper, T> inserter, Connection session) {
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot insert config '" + configType + "'. OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot insert config '" + configType + "'. ConfigName is null.");
		Objects.requireNonNull(pattern, () -> "Cannot insert config '" + configType + "'. Pattern is null.");
		Objects.requireNonNull(inserter, () -> "Cannot insert config '" + configType + "'. Inserter is null.");

		AbstractConfigType<T, U> configDef = getConfig(configType);
		checkOrgIdMatches(pattern, orgOrTenantId, configDef, session);

		T newEntity = copyConfigForOrg(pattern, orgOrTenantId, configDef);

		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			inserter.perform(OrgIdWrapper.of(orgOrTenantId), newEntity);
			return newEntity.getId();
		}

		// For tenants this only checks editability: the same tenant id comes back and is passed to
		// the inserter.
		Long submittingTenant = resolveEditableOrgId(orgOrTenantId, configType, session);
		inserter.perform(OrgIdWrapper.of(submittingTenant), newEntity);
		return newEntity.getId();
	}

	// ------------------------------
	// Update config
	// ------------------------------

	public <T extends Entity, U extends AbstractDao<T>>
	void updateConfigForOrg(@NotNull Long configId, @NotNull Long orgOrTenantId,
			@NotNull ConfigType configType, @NotNull Handler<OrgIdWrapper> configSupplier, Connection session)
			throws WorkflowException, SQLException, ServiceException {
		// Checks that the config id belongs to the org, or to a tenant's parent, before handing
		// over to updateConfig. That helper only throws for configs of unrelated orgs.
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot update config '" + configType + "' for config. " +
				"Config id is null.");
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot update config '" + configType + "' for config. " +
				"OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot update config '" + configType + "' for config. " +
				"ConfigName is null.");
		Objects.requireNonNull(configSupplier, () -> "Cannot update config '" + configType + "' for config. " +
				"ConfigSupplier is null.");

		AbstractConfigType<T, U> configDef = getConfig(configType);
		checkConfigBelongsToOrg(configId, orgOrTenantId, configDef, session);
		updateConfig(orgOrTenantId, configType, configSupplier, session);
	}

	/**
	 * The handler receives the org id directly for plain orgs, and the tenant id for tenants only
	 * after resolveEditableOrgId confirms the tenant may write.
	 */
	public <T extends Entity, U extends AbstractDao<T>>
	void updateConfig(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull Handler<OrgIdWrapper> configSupplier, Connection session)
			throws WorkflowException, SQLException, ServiceException {
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot update config '" + configType + "'. OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot update config '" + configType + "'. ConfigName is null.");
		Objects.requireNonNull(configSupplier, () -> "Cannot update config '" + configType + "'. ConfigSupplier is null.");

		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			configSupplier.handle(OrgIdWrapper.of(orgOrTenantId));
			return;
		}

		Long submittingTenant = resolveEditableOrgId(orgOrTenantId, configType, session);
		configSupplier.handle(OrgIdWrapper.of(submittingTenant));
	}

	/**
	 * Replaces one named setting for the org, or for the tenant after the editability check.
	 * Case-insensitive names come from the type definition.
	 */
	public <T extends Entity & SettingEntry, U extends AbstractDao<T>>
	T updateConfigSetting(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull String setting, @Nullable Object value, @NotNull U settingRepository,
			@NotNull Supplier<T> settingSupplier, Connection session)
			throws ServiceException, WorkflowException, SQLException {
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot update config setting '" + configType + "' by " +
				"config id. OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot update config setting '" + configType + "' by " +
				"config id. ConfigName is null.");
		Objects.requireNonNull(setting, () -> "Cannot update config setting '" + configType + "' by " +
				"config id. Setting name is null.");

		AbstractConfigType<T, U> configDef = getConfig(configType);
		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			return replaceSetting(setting, value, orgOrTenantId, settingRepository, settingSupplier,
					configDef.hasCaseInsensitiveNames(), session);
		}

		Long submittingTenant = resolveEditableOrgId(orgOrTenantId, configType, session);
		return replaceSetting(setting, value, submittingTenant, settingRepository, settingSupplier,
				configDef.hasCaseInsensitiveNames(), session);
	}

	/**
	 * Replaces a setting by deleting first and inserting second, using two fresh entities from the
	 * supplier. With case-insensitive names, "Timeout" deletes every row whose lowercased name
	 * equals "timeout". The new row stores "Timeout" in its original case, with the converted
	 * value and the current date.
	 */
	final
	<T extends Entity & SettingEntry, U extends AbstractDao<T>>
	T replaceSetting(@NotNull String settingName, @Nullable Object value, @NotNull Long orgOrTenantId,
			@NotNull U settingRepository, @NotNull Supplier<T> settingSupplier,
			boolean caseInsensitiveName, Connection session) throws ServiceException {
		Objects.requireNonNull(settingName, "Cannot update setting for an org settings list. The setting name is null.");
		Objects.requireNonNull(orgOrTenantId, "Cannot update setting for an org settings list. OrgId is null.");
		Objects.requireNonNull(settingRepository, "Cannot update setting for an org settings list. BL is null.");
		Objects.requireNonNull(settingSupplier, "Cannot update setting for an org settings list. The " +
				"settings supplier is null.");

		T setting = settingSupplier.get();
		setting.setOrgId(orgOrTenantId);
		if (caseInsensitiveName) {
			setting.setName(settingName.toLowerCase());
			// The LOWER operator makes the delete match on the lowercased column, so differently
			// cased earlier entries are removed too.
			setting.setOperator("name", Entity.LOWER);
		}
		else {
			setting.setName(settingName);
		}
		long deleted;
		try {
			deleted = settingRepository.delete(setting, session);
		}
		catch (ServiceException | SQLException e) {
			throw new ServiceException("Cannot delete existing entries in " + setting.getClass().getSimpleName()
					+ " for '" + settingName + "'.", e);
		}
		Logger.info("Deleted " + deleted + " entries in " + setting.getClass().getSimpleName() + " to store a new entry for '" + settingName + "'.");

		setting = settingSupplier.get();
		setting.setOrgId(orgOrTenantId);
		setting.setName(settingName);
		setting.setValue(BooleanUtil.toSettingValue(value));
		setting.setModificationDate(new Date());

		try {
			settingRepository.insert(setting, session);
			return setting;
		}
		catch (ValidationException | ServiceException | SQLException e) {
			throw new ServiceException("Cannot insert entry in " + setting.getClass().getSimpleName() + " for '"
					+ settingName + "': " + e.getMessage(), e);
		}
	}

	/**
	 * The checks run in this order: the config belongs to the org or the tenant's parent, the
	 * pattern's org fields and references match, and the type uses generated ids. Plain orgs then
	 * update by id directly. A tenant may only update configs that carry its own org id, and its
	 * org key fields are forced onto the pattern first.
	 */
	public <T extends Entity, U extends AbstractDao<T>>
	void updateConfigById(@NotNull Long orgOrTenantId, @NotNull Long configId, @NotNull T pattern,
			@NotNull ConfigType configType, Connection session) throws SQLException, ServiceException, WorkflowException {
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot update config '" + configType + "' by config id. " +
				"OrgId is null.");
		Objects.requireNonNull(configId, () -> "Cannot update config '" + configType + "' by config id. " +
				"ConfigId is null.");
		Objects.requireNonNull(configType, () -> "Cannot update config '" + configType + "' by config id. " +
				"ConfigName is null.");
		Objects.requireNonNull(pattern, () -> "Cannot update config '" + configType + "' by config id. " +
				"Pattern is null.");

		AbstractConfigType<T, U> configDef = getConfig(configType);
		checkConfigBelongsToOrg(configId, orgOrTenantId, configDef, session);
		checkOrgIdMatches(pattern, orgOrTenantId, configDef, session);

		if (!configDef.newEntity().isIdGenerated()) {
			throw new ConfigLoadException("Cannot insert new config " + configType
					+ " because it does not use auto id generation.");
		}

		T local = loadConfigById(configId, orgOrTenantId, configType, session);

		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			storeConfigUpdate(configId, configType, pattern, session);
			return;
		}

		// With requiresOrgId false, a config without an org key value or owned by the parent fails
		// here, so tenants cannot change parent rows.
		if (!matchesOrgId(local, orgOrTenantId, configDef, false)) {
			throw new ConfigLoadException("Cannot update config " + configType
					+ " because it belongs to a different org.");
		}

		Long submittingTenant = resolveEditableOrgId(orgOrTenantId, configType, session);
		setAllAttributes(pattern, submittingTenant, configDef.getOrgKeyFields());
		storeConfigUpdate(configId, configType, pattern, session);
	}

	/**
	 * Updates with a where-entity that holds only the id, with the new values taken from the
	 * pattern. Exactly one changed row is required: 0 means the id does not exist, and any larger
	 * count is also rejected.
	 */
	private final <T extends Entity, U extends AbstractDao<T>>
	void storeConfigUpdate(@NotNull Long configId, @NotNull ConfigType configType, @NotNull T pattern,
			Connection session) throws ServiceException, SQLException {
		AbstractConfigType<T, U> configDef = getConfig(configType);
		T localCfg = configDef.newEntity();
		localCfg.setId(configId);

		try {
			U dao = repositoryFor(configType);
			long updated = dao.update(pattern, localCfg, session);
			if (updated == 0) {
				throw new SignerConfigException("Cannot update config '" + configType
						+ "' with ID '" + configId + "'. The config does not exist.");
			}
			if (updated != 1) {
				throw new SignerConfigException("Updated " + updated + " config '" + configType
						+ "' with ID '" + configId + "'. Must be exactly 1!");
			}
		}
		catch (ValidationException e) {
			throw new SignerConfigException("Cannot update config '" + configType
					+ "' by id with ID '" + configId + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Forces the org key fields of the caller's pattern to the org, or to the checked tenant id,
	 * and returns the updater's row count.
	 */
	public <T extends Entity, U extends AbstractDao<T>>
	long updateConfigWithUpdater(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull T pattern, CountingOperation<OrgIdWrapper, T> configUpdater,
			Connection session) throws WorkflowException, SQLException, ServiceException {
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot update config '" + configType + "'. OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot update config '" + configType + "'. ConfigName is null.");
		Objects.requireNonNull(pattern, () -> "Cannot update config '" + configType + "'. Pattern is null.");
		Objects.requireNonNull(configUpdater, () -> "Cannot update config '" + configType + "'. ConfigUpdater is null.");

		AbstractConfigType<T, U> configDef = getConfig(configType);
		checkOrgIdMatches(pattern, orgOrTenantId, configDef, session);

		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			setAllAttributes(pattern, orgOrTenantId, configDef.getOrgKeyFields());
			return configUpdater.execute(OrgIdWrapper.of(orgOrTenantId), pattern);
		}

		Long submittingTenant = resolveEditableOrgId(orgOrTenantId, configType, session);
		setAllAttributes(pattern, submittingTenant, configDef.getOrgKeyFields());
		return configUpdater.execute(OrgIdWrapper.of(submittingTenant), pattern);
	}

	/**
	 * Meant for types with one row per org, since generated-id types are rejected. A tenant needs
	 * an editable policy. A missing row is created from the type default, or from a copy of the
	 * pattern when there is no default; in the pattern case the method returns right after the
	 * insert.
	 */
	public <T extends Entity, U extends AbstractDao<T>>
	void updateOrgConfig(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull T pattern, Connection session) throws WorkflowException, SQLException, ServiceException {
		Objects.requireNonNull(configType, () -> "Cannot update config '" + configType + "' by org. Config name is null.");
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot update config '" + configType + "' by org. Org or tenant id is null.");
		Objects.requireNonNull(pattern, () -> "Cannot update config '" + configType + "' by org. Pattern is null.");

		AbstractConfigType<T, U> configDef = getConfig(configType);
		if (configDef.newEntity().isIdGenerated()) {
			throw new ConfigLoadException("Cannot update a config with autoid '" + configType + "' in org config update method.");
		}

		if (OrgManager.isTenant(orgOrTenantId, session)) {
			Org tenant = loadTenant(orgOrTenantId, session);
			TenantInheritedConfigTO resolvedInheritancePolicy = resolveInheritance(tenant, configType, session);
			boolean canModify = resolvedInheritancePolicy.getEditable();
			if (!canModify) {
				throw new ArchiveStateException("Cannot update config '" + configType + "'. Changes and updates are disabled by the parent org.");
			}
		}

		U dao = repositoryFor(configType);
		boolean hasConfig = hasExistingEntry(configDef, orgOrTenantId, configType, dao, session);
		if (!hasConfig) {
			T config = configDef.getDefaultConfig(orgOrTenantId);
			if (config == null) {
				T configEntry = copyConfigForOrg(pattern, orgOrTenantId, configDef);
				saveConfigRow(configDef, orgOrTenantId, configEntry, dao, session);
				return;
			}
			// After a default row is inserted, execution falls through so the pattern's values are
			// applied on top of the default.
			saveConfigRow(configDef, orgOrTenantId, config, dao, session);
		}

		// A clone with its org key fields set to null is passed on. This keeps the caller's
		// pattern untouched, lets checkOrgIdMatches skip the org comparison, and lets
		// updateConfigWithUpdater refill the fields with the target id.
		updateConfigWithUpdater(orgOrTenantId, configType, copyConfigForOrg(pattern, null, configDef), (oid, entity) -> {
			try {
				return updateConfigRow(configDef, oid.getOrgId(), entity, dao, session);
			}
			catch (SQLException | ServiceException e) {
				throw new ArchiveStateException(e.getMessage(), e);
			}
		}, session);
	}

	/**
	 * Clones the origin and sets each org key field to the given id, which may be null. Clone
	 * failures become ArchiveStateException.
	 */
	@NotNull
	private final <T extends Entity, U extends AbstractDao<T>>
	T copyConfigForOrg(T origin, Long orgId, AbstractConfigType<T, U> configDef) {
		T newEntity;
		try {
			newEntity = (T) origin.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new ArchiveStateException("Cannot create copy of given pattern for " + configDef.getConfigType()
					+ ": " + e.getMessage(), e);
		}
		setAttributeList(newEntity, orgId, configDef.getOrgKeyFields());
		return newEntity;
	}

	/**
	 * The where-entity carries only the org key fields, so every row of that org for the type is
	 * updated. The returned count is the number of rows changed.
	 */
	private final <T extends Entity, U extends AbstractDao<T>>
	long updateConfigRow(@NotNull AbstractConfigType<T, U> configDef,
			@NotNull Long orgId, @NotNull T pattern, @NotNull AbstractDao<T> dao,
			Connection session) throws SQLException, ServiceException {
		T specific = configDef.newEntity();
		setAttributeList(specific, orgId, configDef.getOrgKeyFields());
		try {
			return dao.update(pattern, specific, session);
		}
		catch (ValidationException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Inserts the entity as given and turns ValidationException into ServiceException.
	 */
	private final <T extends Entity, U extends AbstractDao<T>>
	void saveConfigRow(@NotNull AbstractConfigType<T, U> configDef, @NotNull Long orgId,
			@NotNull T newEntity, @NotNull AbstractDao<T> dao, Connection session)
			throws SQLException, ServiceException {
		try {
			dao.insert(newEntity, session);
		}
		catch (ValidationException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Counts rows whose org key fields equal the org id. More than one row raises
	 * ConfigLoadException, exactly one returns true, and zero returns false.
	 */
	private final <T extends Entity, U extends AbstractDao<T>>
	boolean hasExistingEntry(@NotNull AbstractConfigType<T, U> configDef,
			@NotNull Long orgId, @NotNull ConfigType configType,
			@NotNull AbstractDao<T> dao, Connection session)
			throws SQLException {
		T config = configDef.newEntity();
		setAttributeList(config, orgId, configDef.getOrgKeyFields());
		long numResults = dao.count(config, session);
		if (numResults > 1) {
			throw new ConfigLoadException("Found " + numResults + " configurations of " + configType
					+ " for org with ID '" + orgId + "'. Must be exactly 1!");
		}
		return numResults > 0;
	}

	// ------------------------------
	// Delete config
	// ------------------------------

	public <T extends Entity, U extends AbstractDao<T>>
	void deleteConfigs(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			ValueConsumer<OrgIdWrapper> configDeleter, Connection session)
			throws WorkflowException, SQLException, ServiceException {
		// The deleter receives the plain org id, or for tenants the tenant id after the
		// editability check; the deleter does the actual work.
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot delete config '" + configType + "'. OrgId is null.");
		Objects.requireNonNull(configType, () -> "Cannot delete config '" + configType + "'. ConfigName is null.");
		Objects.requireNonNull(configDeleter, () -> "Cannot delete config '" + configType + "'. ConfigDeleter is null.");

		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			configDeleter.accept(OrgIdWrapper.of(orgOrTenantId));
			return;
		}

		Long submittingTenant = resolveEditableOrgId(orgOrTenantId, configType, session);
		configDeleter.accept(OrgIdWrapper.of(submittingTenant));
	}

	/**
	 * The org key fields are forced onto the pattern before deleting, so even a pattern carrying a
	 * generated id only deletes rows of the target org. The returned value is the repository's
	 * delete count.
	 */
	public <T extends Entity, U extends AbstractDao<T>>
	long deleteConfig(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, @NotNull T pattern,
			Connection session) throws WorkflowException, SQLException, ServiceException {
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot delete config '" + configType + "'. OrgId is null.");
		Objects.requireNonNull(configType,() -> "Cannot delete config '" + configType + "'. ConfigName is null.");
		Objects.requireNonNull(pattern, () -> "Cannot delete config '" + configType + "'. Pattern is null.");

		AbstractConfigType<T, U> configDef = getConfig(configType);
		checkOrgIdMatches(pattern, orgOrTenantId, configDef, session);

		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			// The org id attributes are always forced, also for a pattern with a given auto id.
			setAllAttributes(pattern, orgOrTenantId, configDef.getOrgKeyFields());
			U repo = repositoryFor(configType);
			return repo.delete(pattern, session);
		}

		Long submittingTenant = resolveEditableOrgId(orgOrTenantId, configType, session);
		setAllAttributes(pattern, submittingTenant, configDef.getOrgKeyFields());
		U repo = repositoryFor(configType);
		return repo.delete(pattern, session);
	}

	/**
	 * Deletes one config by id after the ownership checks. A config that cannot be loaded is
	 * silently ignored. For tenants, the config must carry the tenant's own org id, and both
	 * deleter paths go through deleteConfigs, which checks editability again.
	 */
	public <T extends Entity, U extends AbstractDao<T>>
	void deleteConfigById(@NotNull Long configId, @NotNull Long orgOrTenantId,
			@NotNull ConfigType configType, Connection session) throws WorkflowException, SQLException, ServiceException {
		Objects.requireNonNull(configId, () -> "Cannot delete config '" + configType + "' by config id. " +
				"ConfigId is null.");
		Objects.requireNonNull(orgOrTenantId, () -> "Cannot delete config '" + configType + "' by config id. " +
				"OrgId is null.");
		Objects.requireNonNull(configType,() -> "Cannot delete config '" + configType + "' by config id. " +
				"ConfigName is null.");

		AbstractConfigType<T, U> configDef = getConfig(configType);
		checkConfigBelongsToOrg(configId, orgOrTenantId, configDef, session);

		if (!configDef.newEntity().isIdGenerated()) {
			throw new ConfigLoadException("Cannot delete config "+ configType
					+ " because it does not use auto id generation.");
		}

		T local = loadConfigById(configId, orgOrTenantId, configType, session);
		if (local == null) {
			return;
		}

		if (OrgManager.isTenant(orgOrTenantId, session)
				&& !matchesOrgId(local, orgOrTenantId, configDef, false)) {
			throw new ConfigLoadException("Cannot delete config "+ configType
					+ " because it belongs to a different org.");
		}

		if (OrgManager.isTenant(orgOrTenantId, session)
				&& !belongsToOrgCheck(local, orgOrTenantId, configDef, session)) {
			// The deleter removes by id alone; the org restriction comes only from the checks
			// above.
			ValueConsumer<OrgIdWrapper> deleter = (oid) -> {
				T pattern = configDef.newEntity();
				pattern.setId(configId);
				try {
					U dao = repositoryFor(configType);
					dao.delete(pattern, session);
				}
				catch (ServiceException | SQLException e) {
					throw new ArchiveStateException("Cannot delete config by id: " + e.getMessage(), e);
				}
			};
			deleteConfigs(resolveEditableOrgId(orgOrTenantId, configType, session), configType, deleter, session);
			return;
		}

		ValueConsumer<OrgIdWrapper> deleter = (oid) -> {
			T pattern = configDef.newEntity();
			pattern.setId(configId);
			try {
				U dao = repositoryFor(configType);
				dao.delete(pattern, session);
			}
			catch (ServiceException | SQLException e) {
				throw new ArchiveStateException("Cannot delete config by id: " + e.getMessage(), e);
			}
		};
		deleteConfigs(orgOrTenantId, configType, deleter, session);
	}

	/**
	 * Throws for non-tenant ids through loadTenant, for types annotated ConfigNotEditable, and for
	 * policies that are not editable. On success it returns the input id unchanged, so tenant
	 * writes always target the tenant's own rows.
	 */
	@NotNull
	private final <T extends Entity, U extends AbstractDao<T>>
			Long resolveEditableOrgId(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, Connection session) {
		Org tenant = loadTenant(orgOrTenantId, session);

		AbstractConfigType<T, U> configDef = getConfig(configType);
		if (AbstractConfigType.hasAnnotation(configDef, ConfigNotEditable.class)) {
			throw new ArchiveStateException("Cannot update (or delete) config. Changes and " +
					"updates are disabled by annotation ConfigNotEditable.");
		}

		TenantInheritedConfigTO rep = resolveInheritance(tenant, configType, session);
		boolean canModify = rep.getEditable();
		if (!canModify) {
			throw new ArchiveStateException("Cannot update (or delete) config. Changes and updates are disabled by the parent org.");
		}

		return orgOrTenantId;
	}

	/**
	 * A tenant may reference a config of another type only when that type's policy is level three
	 * for the tenant. Plain orgs are not restricted.
	 */
	@NotNull
	private final <T extends Entity, U extends AbstractDao<T>>
	void checkDependentConfig(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, Connection session) {
		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			return;
		}
		Org tenant = loadTenant(orgOrTenantId, session);
		TenantInheritedConfigTO rep = resolveInheritance(tenant, configType, session);
		boolean accessible = rep.isLevelThree();
		if (!accessible) {
			throw new ArchiveStateException("Cannot update a depending config. The dependant config is not accessible by the tenant as it shall not be inherited from the org.");
		}
	}

	/**
	 * Every org key field the pattern sets must equal the target id: orgId 5 submitted for org 7
	 * is rejected. Each role-map attribute holding an id must point to a config of the mapped type
	 * owned by the org or by the tenant's parent. For tenants, that type must also be level three.
	 */
	private final
	<T extends Entity, U extends AbstractDao<T>>
	void checkOrgIdMatches(T pattern, @NotNull Long orgOrTenantId, AbstractConfigType<T, U> configDef,
			Connection session) {
		// check org id attributes if explicitly set
		for (String attribute : configDef.getOrgKeyFields()) {
			Long value = getAttribute(pattern, attribute, Long.class);
			if (value != null && !value.equals(orgOrTenantId)) {
				throw new ConfigLoadException("The config pattern contains a value for the org id"
						+ " which does not match the org/tenant id (orgIdFromConfig=" + value + ", orgOrTenantId="
						+ orgOrTenantId + ")");
			}
		}

		// check references to other configs
		for (Map.Entry<String, ConfigType> attr : configDef.getRoleMap().entrySet()) {
			Long value = getAttribute(pattern, attr.getKey(), Long.class);
			if (value == null) {
				continue;
			}
			checkConfigBelongsToOrg(value, orgOrTenantId, getConfig(attr.getValue()),
					session);
			checkDependentConfig(orgOrTenantId, attr.getValue(), session);
		}
	}

	/**
	 * Loads the referenced config through the entity cache and fails when it is missing. The
	 * boolean result is ignored, so parent-owned configs pass and only configs of unrelated orgs
	 * throw.
	 */
	private final
	<T extends Entity, U extends AbstractDao<T>>
	void checkConfigBelongsToOrg(@NotNull Long configId, @NotNull Long orgOrTenantId,
			AbstractConfigType<T, U> configDef, Connection session) {
		T local = loadConfigFromDb(configId, configDef.getConfigType(), session);
		if (local == null) {
			throw new ConfigReadException("Cannot check if config id belongs to org. Config could not be loaded.");
		}
		belongsToOrgCheck(local, orgOrTenantId, configDef, session);
	}

	/**
	 * Returns true for the org's own config, and for entities whose defined attributes include
	 * none of the type's org key fields. Returns false for a tenant's parent config and throws
	 * otherwise. With tenant 7 and parent 3, owner 7 gives true, owner 3 gives false, and owner 9
	 * throws.
	 */
	private final
	<T extends Entity, U extends AbstractDao<T>>
	boolean belongsToOrgCheck(@NotNull T pattern, @NotNull Long orgOrTenantId,
			@NotNull AbstractConfigType<T, U> configDef, Connection session) {
		Long orgIdFromConfig = getFirstAttribute(pattern, configDef.getOrgKeyFields(), Long.class);
		if (orgIdFromConfig == null) {
			// When no org key value is set, the entity is checked for whether it defines such
			// attributes at all. If it does, a warning is logged and the null owner is compared as
			// usual, which ends in an exception unless the tenant's parent id is also null.
			boolean mayHaveOrgId = !Collections.disjoint(Arrays.asList(pattern.defAttributes()),
					configDef.getOrgKeyFields());
			if (!mayHaveOrgId) {
				return true;
			}
			Logger.warn("The loaded config '"
					+ configDef.getConfigType() + "' (" + pattern + ") with ID '" + pattern.getId()
					+ "' does not have an attribute orgId to check whether it belongs to the org/tenant '"
					+ orgOrTenantId + "'.");
		}

		if (Objects.equals(orgOrTenantId, orgIdFromConfig)) {
			return true;
		}

		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			throw new ConfigLoadException("The loaded config '"
					+ configDef.getConfigType() + "' belongs to a different org.");
		}

		Org tenant = loadTenant(orgOrTenantId, session);
		if (!Objects.equals(tenant.getParentId(), orgIdFromConfig)) {
			throw new ConfigLoadException("The loaded config '"
					+ configDef.getConfigType() + "' does not belong to the parent org of the tenant with Id '"
					+ orgOrTenantId + "'.");
		}
		return false;
	}

	/**
	 * Compares the first non-null org key value with the id. requiresOrgId true lets configs
	 * without any org value pass, while false makes them fail.
	 */
	private final
	<T extends Entity, U extends AbstractDao<T>>
	boolean matchesOrgId(T pattern, @NotNull Long orgOrTenantId,
			@NotNull AbstractConfigType<T, U> configDef, boolean requiresOrgId) {
		Long orgIdFromConfig = getFirstAttribute(pattern, configDef.getOrgKeyFields(), Long.class);
		if (requiresOrgId && orgIdFromConfig == null) {
			return true;
		}
		return orgIdFromConfig != null && orgIdFromConfig.equals(orgOrTenantId);
	}

	/**
	 * Runs a single config through postProcessList. The result can be null when visibility
	 * filtering or unmappable user groups remove the record, for example a parent record hidden
	 * from tenants.
	 */
	@Nullable
	private final
	<T extends Entity, U extends AbstractDao<T>>
	T inheritIfEmpty(AbstractConfigType<T, U> configDef, @Nullable T localCfg,
			@NotNull Long configOrg, Connection session) throws ServiceException, SQLException {
		if (localCfg == null) {
			return localCfg;
		}

		// simple implementation for single configs
		List<T> results
				= postProcessList(configDef, Collections.singletonList(localCfg), configOrg, session);
		localCfg = CollectionUtil.getFirst(results);
		return localCfg;
	}

	/**
	 * Rewrites records for the target org in a fixed order. First inherited records are marked,
	 * while the attribute named "orgid" still shows the original owner, and only then are the org
	 * key fields overwritten. Next come tenant admin attributes, user group mapping, generic group
	 * mapping and attribute mappers, and for tenants the access filters. The entities are modified
	 * in place.
	 */
	@NotNull
	private final
	<T extends Entity, U extends AbstractDao<T>>
	List<T> postProcessList(AbstractConfigType<T, U> configDef,
			@NotNull List<T> results, @NotNull Long orgId, Connection session)
			throws ServiceException, SQLException {
		for (T result : results) {
			Long reportedOrgId = getAttribute(result, "orgid", Long.class);
			if (reportedOrgId != null && !reportedOrgId.equals(orgId)) {
				// mark configs that are stored on another org
				result.setInherited(true);
			}
			// Overwriting happens after the inherited check, because afterwards the record no
			// longer shows that it came from another org.
			setAllAttributes(result, orgId, configDef.getOrgKeyFields());
		}

		if (!configDef.getTenantAdminAttributes().isEmpty()) {
			Long adminGroup = loadTenantAdminId(orgId, session);
			for (String attributeToSet : configDef.getTenantAdminAttributes()) {
				results.forEach((r) -> setAttributeValue(r, adminGroup, attributeToSet));
			}
		}

		// The list is copied before filtering because the input may be immutable, such as the
		// singleton list from inheritIfEmpty, and removeIf below needs a mutable list.
		results = new ArrayList<>(results);
		filterByAccessOnList(configDef.getUserGroupAttributes(), results, orgId, session);
		// Generic group attributes are mapped but records are never removed here; values that
		// cannot be mapped keep the parent's id.
		mapParentIds(configDef.getGenericUserGroupAttributes(), results, orgId, session);

		// Each mapper receives the target org id and the current getter value, and its result
		// replaces the attribute value.
		for (Map.Entry<String, BiFunction<Long, Object, Object>> mapper : configDef.getAttributeMappers().entrySet()) {
			for (T result : results) {
				Object currentValue = invokeGetter(result, mapper.getKey());
				Object mappedValue = mapper.getValue().apply(orgId, currentValue);
				setAttributeValue(result, mappedValue, mapper.getKey());
			}
		}

		if (!OrgManager.isTenant(orgId, session)) {
			// no tenant-specific access checks
			return results;
		}

		results = filterByAccess(results, orgId, configDef, session);
		return results;
	}

	/**
	 * For types with tenant visibility attributes, inherited records survive only when marked
	 * visible on tenants. Every remaining record must then pass isVisible against the tenant
	 * settings, and the survivors are prepared by the definition.
	 */
	private final
	<T extends Entity, U extends AbstractDao<T>>
	List<T> filterByAccess(List<T> results, Long orgId, AbstractConfigType<T, U> configDef, Connection session) {
		List<T> filteredResults = results;
		if (!configDef.getTenantVisibilityAttributes().isEmpty()) {
			filteredResults = filteredResults.stream()
					.filter((e) -> !e.isInherited() || isGlobalOrgRecord(e, orgId, configDef))
					.collect(Collectors.toList());
		}

		ConfigResolver settings = loadTenantSettings(orgId, session);
		filteredResults = filteredResults.stream()
			.filter((e) -> configDef.isVisible(e, settings))
			.collect(Collectors.toList());
		filteredResults.forEach(configDef::prepare);

		return filteredResults;
	}

	/**
	 * Reads the first non-null tenant visibility value. Only the two constants that include
	 * tenants count; a record visible only on the parent does not.
	 */
	private final
	<T extends Entity, U extends AbstractDao<T>>
	boolean isGlobalOrgRecord(T config, Long orgId, AbstractConfigType<T, U> configDef) {
		Long tgVisibility = getFirstAttribute(config, configDef.getTenantVisibilityAttributes(), Long.class);
		return TenantVisibilityBL.VISIBLE_ON_PARENT_AND_TENANTS.equals(tgVisibility) ||
				TenantVisibilityBL.VISIBLE_ONLY_ON_TENANTS.equals(tgVisibility);
	}

	/**
	 * The mapping runs before the tenant check in the condition, so ids are rewritten for every
	 * record. A record is removed only when the org is a tenant and at least one of its group ids
	 * could not be mapped.
	 */
	private final
	<T extends Entity>
	void filterByAccessOnList(@NotNull List<String> attributes,
			@NotNull List<T> results, @NotNull Long orgId, Connection session) {
		results.removeIf((result) -> !mapOrgIdsOfRecord(attributes, result, orgId, session) && OrgManager.isTenant(orgId, session));
	}

	/**
	 * Keeps going after a failed mapping, so the other attributes are still rewritten. An unmapped
	 * attribute keeps its parent group id and marks the record as not visible.
	 */
	private final <T extends Entity>
	boolean mapOrgIdsOfRecord(@NotNull List<String> attributes,
			@NotNull T result, @NotNull Long orgId, Connection session) {
		boolean visible = true;

		for (String attr : attributes) {
			Long sourceGroupId = getAttribute(result, attr, Long.class);
			if (sourceGroupId == null) {
				continue;
			}
			Long mapped = mapUserGroupId(sourceGroupId, orgId, session);
			if (mapped == null) {
				visible = false;
			}
			else {
				setAttributeValue(result, mapped, attr);
			}
		}
		return visible;
	}

	/**
	 * Maps the generic user group attributes of every record and ignores the per-record visibility
	 * result.
	 */
	private final
	<T extends Entity>
	void mapParentIds(@NotNull List<String> attributes,
			@NotNull List<T> results, @NotNull Long orgId, Connection session) {
		for (T result : results) {
			mapParentIdsOfRecord(attributes, result, orgId, session);
		}
	}

	/**
	 * Same loop as mapOrgIdsOfRecord, but it resolves generic user groups through
	 * mapGenericUserGroupId.
	 */
	private final <T extends Entity>
	boolean mapParentIdsOfRecord(@NotNull List<String> attributes,
			@NotNull T result, @NotNull Long orgId, Connection session) {
		boolean visible = true;
		for (String attr : attributes) {
			Long sourceGroupId = getAttribute(result, attr, Long.class);
			if (sourceGroupId == null) {
				continue;
			}

			Long mapped = mapGenericUserGroupId(sourceGroupId, orgId, session);
			if (mapped == null) {
				visible = false;
			}
			else {
				setAttributeValue(result, mapped, attr);
			}
		}
		return visible;
	}

	/**
	 * Long arguments resolve to this overload; the cast to Object forwards to the general version
	 * instead of recursing.
	 */
	private final
	<T extends Entity>
	void setAttributeValue(@NotNull T pattern, Long attributeValue,
			@NotNull String attribute) {
		setAttributeValue(pattern, (Object)attributeValue, attribute);
	}

	/**
	 * Sets every listed attribute to the same value through setAttributeList.
	 */
	private final
	<T extends Entity>
	void setAllAttributes(@NotNull T pattern, Long attributesValue,
			@NotNull List<String> attributes) {
		setAttributeList(pattern, attributesValue, attributes);
	}

	/**
	 * Writes the org key fields unless the type uses generated ids and the pattern already has an
	 * id. A by-id lookup for such a type therefore keeps whatever org fields the caller set.
	 */
	private final
	<T extends Entity, U extends AbstractDao<T>>
	void setOrgIdOnInsert(@NotNull T pattern, @NotNull Long orgOrTenantId,
			AbstractConfigType<T, U> configDef) {
		Long id = pattern.getId();
		if (!configDef.newEntity().isIdGenerated() || id == null) {
			setAllAttributes(pattern, orgOrTenantId, configDef.getOrgKeyFields());
			return;
		}
	}

	/**
	 * Every listed attribute gets the same value. Attributes without a setter are skipped by
	 * setAttributeValue.
	 */
	private final
	<T extends Entity>
	void setAttributeList(@NotNull T pattern, Long attributesValue,
			List<String> attributes) {
		for (String attribute : attributes) {
			setAttributeValue(pattern, (Object) attributesValue, attribute);
		}
	}

	/**
	 * Finds the setter by attribute name and converts the value to its first parameter type with
	 * BooleanUtil.convert. A missing setter is silently ignored, while reflection failures become
	 * ArchiveStateException.
	 */
	private final
	<T extends Entity>
	void setAttributeValue(T pattern, Object attributeValue,
			@NotNull String attribute) {
		Method setter = AccessorUtils.findSetter(pattern, attribute);
		if (setter == null) {
			return;
		}
		Class<?> paramSetterType = setter.getParameterTypes()[0];
		try {
			setter.invoke(pattern, BooleanUtil.convert(attributeValue, paramSetterType));
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new ArchiveStateException("Cannot set attribute in field " + attribute + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns null when no getter exists, so mappers cannot tell a missing getter from a null
	 * value.
	 */
	@Nullable
	private final
	<T extends Entity>
	Object invokeGetter(T entity, String getterName) {
		Method getter = AccessorUtils.findGetter(entity, getterName);
		if (getter == null) {
			return null;
		}
		try {
			return getter.invoke(entity);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new ArchiveStateException("Cannot get attribute in field " + getterName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The list order decides priority: the first attribute with a non-null value wins.
	 */
	@Nullable
	private final <T extends Entity, R>
	R getFirstAttribute(T pattern, List<String> attributes, Class<R> attribClass) {
		for (String attribute : attributes) {
			R value = getAttribute(pattern, attribute, attribClass);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Returns values of the exact requested class as they are and converts everything else, for
	 * example an Integer 5 into a Long 5. Returns null when there is no getter or the value is
	 * null.
	 */
	@SuppressWarnings("unchecked")
	@Nullable
	private final <T extends Entity, R>
	R getAttribute(T pattern, String attribute, Class<R> attribClass) {
		Method getter = AccessorUtils.findGetter(pattern, attribute);
		if (getter == null) {
			return null;
		}
		try {
			Object result = getter.invoke(pattern);
			// quick attempt without expensive conversion call
			if (result == null || result.getClass() == attribClass) {
				return (R) result;
			}
			// any numeric values, e.g. long to int
			Object converted = BooleanUtil.convert(result, attribClass);
			return (R) converted;
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new ArchiveStateException("Cannot get attribute in field " + attribute + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Passes when both ids are equal. Otherwise tenantId must belong to a tenant whose parent is
	 * srcOrgId; a non-tenant id fails inside loadTenant.
	 */
	private final
	void checkParentOrg(@NotNull Long srcOrgId, @NotNull Long tenantId, String context, Connection session) {
		if (Objects.equals(srcOrgId, tenantId)) {
			return; // same org -> quick path
		}
		Org tenant = loadTenant(tenantId, session);
		if (tenant.getParentId() == null || !tenant.getParentId().equals(srcOrgId)) {
			throw new ArchiveStateException(context + ": the org is not the parent of the tenant (org: "
					+ srcOrgId + ", tenant: " + tenant.getId() + ", parent: " + tenant.getParentId() + ").");
		}
	}

	/**
	 * Maps a parent user group to the tenant group with the same name. Parent group 40 "Signers"
	 * in org 3 maps to tenant 7's "Signers" group, id 92. A missing parent group or a missing name
	 * match returns null with a warning, and a group from an unrelated org throws.
	 */
	@Nullable
	private final
	Long mapUserGroupId(@NotNull Long groupId, @NotNull Long orgId, Connection session) {
		Objects.requireNonNull(groupId, "Cannot map user group id from parent org to tenant. Parent org user group ID is null.");
		Objects.requireNonNull(orgId, "Cannot map user group id from parent org to tenant. Tenant ID is null.");

		UserGroup orgUsrGrp;
		try {
			orgUsrGrp = DaoFactory.getDao(UserGroupDao.class)
					.findById(groupId, session);
		} catch (SQLException | ServiceException e) {
			throw new ArchiveStateException("Could not load usergroup from org: " + e.getMessage(), e);
		}

		if (orgUsrGrp == null) {
			Logger.warn("Did not find a usergroup with id '" + groupId + "' in org.");
			return null;
		}

		checkParentOrg(orgUsrGrp.getOrgId(), orgId, "Cannot load user group", session);

		UserGroup tenantUsrGrp;
		try {
			tenantUsrGrp = DaoFactory.getDao(UserGroupDao.class)
					.getByName(orgUsrGrp.getName(), orgId, session);
		} catch (SQLException | ServiceException e) {
			throw new ArchiveStateException("Could not load usergroup from tenant: " + e.getMessage(), e);
		}

		if (tenantUsrGrp == null) {
			Logger.warn("Did not find a usergroup with name '" + orgUsrGrp.getName() + "' in tenant with ID '" + orgId + "'.");
			return null;
		}

		return tenantUsrGrp.getId();
	}

	/**
	 * Maps a parent generic user group id to the tenant's matching generic group id, with null and
	 * a warning when either lookup fails.
	 */
	@Nullable
	private final
	Long mapGenericUserGroupId(@NotNull Long groupId, @NotNull Long orgId, Connection session) {
		Objects.requireNonNull(groupId, "Cannot map generic user group id from parent org to tenant. Parent org generic user group ID is null.");
		Objects.requireNonNull(orgId, "Cannot map generic user group id from parent org to tenant. Tenant ID is null.");

		GenericUserGroup orgUsrGrp;
		try {
			orgUsrGrp = DaoFactory.getDao(GenericUserGroupDao.class)
					.findById(groupId, session);
		} catch (SQLException | ServiceException e) {
			throw new ArchiveStateException("Could not load generic usergroup from org: " + e.getMessage(), e);
		}

		if (orgUsrGrp == null) {
			Logger.warn("Did not find a generic usergroup with id '" + groupId + "' in org.");
			return null;
		}

		GenericUserGroup tenantUsrGrp = mapGenericUserGroup(orgUsrGrp, orgId, session);
		if (tenantUsrGrp == null) {
			Logger.warn("Could not map the generic usergroup with id '" + groupId + "' in org to a generic user group in tenant.");
			return null;
		}

		return tenantUsrGrp.getId();
	}

	/**
	 * A group already in the target org is returned as it is. Groups of reference type 2 return
	 * null. Otherwise the name of the parent's referenced local group is resolved, the tenant
	 * group with that name is found, and the tenant's local generic group for it is returned,
	 * which may be null.
	 */
	@Nullable
	public GenericUserGroup
	mapGenericUserGroup(@NotNull GenericUserGroup group, @NotNull Long orgId, Connection session) {
		Objects.requireNonNull(group, "Cannot map generic user group from parent org to tenant. Generic user group ID is null.");
		Objects.requireNonNull(orgId, "Cannot map generic user group from parent org to tenant. Tenant ID is null.");

		if (Objects.equals(group.getOrgId(), orgId)) {
			return group; // same org-> quick path
		}

		checkParentOrg(group.getOrgId(), orgId, "Cannot load generic user group", session);

		if (group.getReferenceType().intValue() == 2) {
			// references to external user groups cannot be mapped
			Logger.info("Cannot map a generic user group referencing an external usergroup '"
					+ group + "' from parent org '" + group.getOrgId() + "' to tenant '" + orgId + "'.");
			return null;
		}

		String orgUsrGrpName;
		try {
			orgUsrGrpName = DaoFactory.getDao(GenericUserGroupDao.class)
					.getReferencedUserGroupName(group.getId(), session);
		} catch (ServiceException | SQLException e) {
			throw new ArchiveStateException("Could not get name of referenced local usergroup from org: " + e.getMessage(), e);
		}

		UserGroup tenantUsrGrp;
		try {
			tenantUsrGrp = DaoFactory.getDao(UserGroupDao.class)
					.getByName(orgUsrGrpName, orgId, session);
		} catch (SQLException | ServiceException e) {
			throw new ArchiveStateException("Could not load usergroup from tenant: " + e.getMessage(), e);
		}

		if (tenantUsrGrp == null) {
			Logger.warn("Did not find a local usergroup with name '" + orgUsrGrpName + "' in tenant with ID '"
					+ orgId + "' to map the generic user group id.");
			return null;
		}

		GenericUserGroup tenantGenericUsrGrp;
		try {
			tenantGenericUsrGrp = DaoFactory.getDao(GenericUserGroupDao.class)
					.getByUserGroup(Long.valueOf(GenericUserGroupDao.TYPE_LOCAL), tenantUsrGrp.getId(), orgId, session);
		} catch (ServiceException e) {
			throw new ArchiveStateException("Could not load generic usergroup from tenant: " + e.getMessage(), e);
		}
		return tenantGenericUsrGrp;
	}

	/**
	 * Maps each mapping to a tenant generic group and drops those that cannot be mapped, so the
	 * result can be shorter than the input.
	 */
	@NotNull
	public List<GenericUserGroup>
	mapGenericUserGroups(@NotNull List<? extends GenericUserGroupMapping> parentOrgMappings,
			@NotNull Long orgId, Connection session) throws ServiceException, SQLException, WorkflowException {
		return parentOrgMappings.stream().map(
				(mapping) -> mapGenericMapping(mapping, orgId, session)
			)
			.filter(Objects::nonNull)
			.collect(Collectors.toList());
	}

	/**
	 * For each mapping that can be mapped, stores a clone pointing to the tenant's generic group
	 * id, leaving the input mappings' group ids unchanged. Mappings that cannot be mapped are left
	 * out.
	 */
	@NotNull
	public <G extends GenericUserGroupMapping>
	List<G> mapGenericUserGroupMappings(@NotNull List<G> parentOrgMappings,
			@NotNull Long orgId, Connection session) throws ServiceException, SQLException, WorkflowException {
		List<G> localGroupMapping = new ArrayList<G>(parentOrgMappings.size());
		for (GenericUserGroupMapping orgMapping : parentOrgMappings) {
			var orgGenericUserGroup = mapGenericMapping(orgMapping, orgId, session);
			if (orgGenericUserGroup != null) {
				@SuppressWarnings("unchecked")
				G newLocalMapping;
				try {
					newLocalMapping = (G)orgMapping.clone();
				}
				catch (CloneNotSupportedException e) {
					throw new ConfigCloneException("Could not create a generic usergroup mapping copy.", e);
				}
				newLocalMapping.setGenericUserGroupId(orgGenericUserGroup.getId());
				localGroupMapping.add(newLocalMapping);
			}
		}
		return localGroupMapping;
	}

	/**
	 * A missing group returns null. A group from an org that is neither the target nor the target
	 * tenant's parent throws. In a tenant, a mapped group whose name is reserved is treated as not
	 * mapped.
	 */
	private final GenericUserGroup mapGenericMapping(GenericUserGroupMapping orgMapping, Long orgId, Connection session) {
		GenericUserGroup rawOrgGenericUserGroup;
		try {
			rawOrgGenericUserGroup = DaoFactory.getDao(GenericUserGroupDao.class).findById(
					orgMapping.getGenericUserGroupId(), session);
		}
		catch (ServiceException | SQLException e) {
			throw new ConfigReadException("Could not load generic user group from mapping: " + e.getMessage(), e);
		}
		if (rawOrgGenericUserGroup == null) {
			Logger.warn("Did not find a generic usergroup with id '" + orgMapping.getGenericUserGroupId() + "' for mapping.");
			return null;
		}

		if (!rawOrgGenericUserGroup.getOrgId().equals(orgId) &&
				!isTenantInheriting(rawOrgGenericUserGroup.getOrgId(), orgId, session)) {
			throw new ConfigLoadException("Cannot get generic usergroup mapping details ("
				+ orgMapping.getIdName() + ") as it is linked to another group of a different org.");
		}

		GenericUserGroup orgGenericUserGroup = mapGenericUserGroup(rawOrgGenericUserGroup, orgId, session);

		if (orgGenericUserGroup == null
				|| (OrgManager.isTenant(orgId, session) && !OrgTenantHelper.isNotReservedUsername(orgGenericUserGroup.getName()))) {
			// not mapped to the tenant or a reserved name in a tenant
			return null;
		}
		return orgGenericUserGroup;
	}

	/**
	 * For a plain org, the template is looked up by id and org, and its group ids are returned as
	 * they are. For a tenant, the template is looked up by id alone and must belong to the
	 * tenant's parent or the tenant itself. Its user groups are then loaded and mapped to tenant
	 * ids. A missing template gives an empty set.
	 */
	public Set<Long> getUserGroupIdsForTemplate(@NotNull Long templateId, @NotNull Long orgId, Connection session) throws SQLException, ServiceException {
		GroupTemplateRepository templateDao = DaoFactory.getDao(GroupTemplateRepository.class);
		if (!OrgManager.isTenant(orgId, session)) {
			GroupTemplate template = templateDao.getByIdAndOrg(templateId, orgId, session);
			if (template == null) {
				return Collections.emptySet();
			}
			return template.getUserGroupIdSet();
		}

		GroupTemplate parentOrgTemplate = templateDao.getById(templateId, session);
		if (parentOrgTemplate == null) {
			return Collections.emptySet();
		}
		checkParentOrg(parentOrgTemplate.getOrgId(), orgId, "Cannot load group template", session);
		templateDao.loadUserGroups(parentOrgTemplate, session);

		Set<Long> parentUserGroupIds = parentOrgTemplate.getUserGroupIdSet();
		return mapUserGroupIds(parentUserGroupIds, orgId, session);
	}

	/**
	 * Plain orgs get the same set back. For tenants, unmappable ids are dropped, and two parent
	 * groups mapping to one tenant group collapse into a single id.
	 */
	public Set<Long> mapUserGroupIds(Set<Long> templateUserGroupIds, @NotNull Long orgId, Connection session) {
		if (!OrgManager.isTenant(orgId, session)) {
			return templateUserGroupIds;
		}

		return templateUserGroupIds.stream()
			.map((ugId) -> {
				return mapUserGroupId(ugId, orgId, session);
			})
			.filter((ugId) -> {
				return ugId != null;
			})
			.collect(Collectors.toSet());
	}

	/**
	 * The first value is treated as a generic user group id and mapped through
	 * mapGenericUserGroupId for tenants; plain orgs get it back unchanged.
	 */
	@Nullable
	public Long mapToTenantId(Long orgIdOrParentOrgId, @NotNull Long orgOrTenantId,
			Connection session) {
		// no mapping needed outside of tenants
		if (!OrgManager.isTenant(orgOrTenantId, session)) {
			return orgIdOrParentOrgId;
		}

		return mapGenericUserGroupId(orgIdOrParentOrgId, orgOrTenantId,
				session);
	}

	/**
	 * Only the first tenant visibility attribute is used, and types without one are left
	 * unchanged. Tenants get no condition. For plain orgs, keepOrgPrecedence true restricts the
	 * pattern to records visible on tenants; false restricts it to records visible on the parent,
	 * each including the shared value.
	 */
	public<T extends Entity, U extends AbstractDao<T>>
	void setTenantVisibility(@NotNull T pattern,
			@NotNull ConfigType configType, boolean keepOrgPrecedence, @NotNull Long orgOrTenantId, Connection session) {
		Objects.requireNonNull(pattern, "Cannot set tenant visibility id in pattern. Pattern is null.");
		Objects.requireNonNull(configType, "Cannot set tenant visibility id in pattern. ConfigName is null.");
		Objects.requireNonNull(orgOrTenantId, "Cannot set tenant visibility id in pattern. OrgId is null.");

		AbstractConfigType<T, U> configDef = getConfig(configType);
		String qbeAttribute = CollectionUtil.getFirst(configDef.getTenantVisibilityAttributes());
		if (qbeAttribute == null) {
			return;
		}

		boolean isTenant = OrgManager.isTenant(orgOrTenantId, session);
		try {
			if (!isTenant) {
				if (keepOrgPrecedence) {
					pattern.addCondition(qbeAttribute, Entity.IN,
							Arrays.asList(TenantVisibilityBL.VISIBLE_ONLY_ON_TENANTS, TenantVisibilityBL.VISIBLE_ON_PARENT_AND_TENANTS));
				}
				else {
					pattern.addCondition(qbeAttribute, Entity.IN,
							Arrays.asList(TenantVisibilityBL.VISIBLE_ONLY_ON_PARENT, TenantVisibilityBL.VISIBLE_ON_PARENT_AND_TENANTS));
				}
			}
		}
		catch (ValidationException e) {
			throw new ConfigReadException("Cannot set QBE pattern IN for attribute '" + qbeAttribute + "' for config pattern '" + pattern + "'.", e);
		}
	}

	/**
	 * Deletes all configuration entries of the given configuration type for the given orgOrTenantId. The filter
	 * is based on the attribute for the orgId.
	 */
	public <T extends Entity, U extends AbstractDao<T>>
	long deleteAllForOrg(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			Connection session)
			throws ServiceException, SQLException {
		// A blank entity with only the org key fields set deletes every row of the type stored for
		// that org. There is no tenant editability check and no inheritance resolution.
		AbstractConfigType<T, U> def = getConfig(configType);
		Supplier<AbstractDao<T>> supplier = () -> repositoryFor(configType);
		T config = def.newEntity();
		return deleteWithSupplier(orgOrTenantId, configType, supplier, config, session);
	}

	/**
	 * Writes the org id into the caller's entity before deleting by example, so any other fields
	 * already set narrow the delete.
	 */
	public <T extends Entity, U extends AbstractDao<T>>
	long deleteWithSupplier(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull Supplier<AbstractDao<T>> repositorySupplier, T config, Connection session)
			throws ServiceException, SQLException {
		AbstractConfigType<T, U> def = getConfig(configType);
		setAttributeList(config, orgOrTenantId, def.getOrgKeyFields());
		AbstractDao<T> repo = repositorySupplier.get();
		return repo.delete(config, session);
	}

	/**
	 * Lists the rows stored for exactly this org, with no parent data, post-processing or
	 * visibility filtering.
	 */
	public <T extends Entity, U extends AbstractDao<T>>
	List<T> listAllConfigs(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			Connection session)
			throws SQLException {
		AbstractConfigType<T, U> def = getConfig(configType);
		Supplier<AbstractDao<T>> supplier = () -> repositoryFor(configType);
		T config = def.newEntity();
		return listWithSupplier(orgOrTenantId, configType, supplier, config, session);
	}

	/**
	 * Mutates the caller's entity with the org id and queries by example; other fields already set
	 * act as extra filters.
	 */
	public <T extends Entity, U extends AbstractDao<T>>
	List<T> listWithSupplier(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
			@NotNull Supplier<AbstractDao<T>> repositorySupplier, T config, Connection session)
			throws SQLException {
		AbstractConfigType<T, U> def = getConfig(configType);
		setAttributeList(config, orgOrTenantId, def.getOrgKeyFields());
		AbstractDao<T> repo = repositorySupplier.get();
		return repo.findByExample(config, session);
	}

	// -----------
	// start org config inheritance
	// -----------

	public static boolean isTenantInheriting(@NotNull Long possibleParentOrgId,
			@NotNull Long possibleTenantId, Connection session) {
		// Requires a non-tenant as parent and a tenant as child, then compares the tenant's stored
		// parent id. (3, 7) with 7's parent 3 gives true, while the swapped order (7, 3) gives
		// false.
		Objects.requireNonNull(possibleParentOrgId, "Cannot check tenant and inheritance. OrgId is null.");
		Objects.requireNonNull(possibleTenantId, "Cannot check tenant and inheritance. TenantId is null.");
		if (OrgManager.isTenant(possibleParentOrgId, session)) {
			return false;
		}
		if (!OrgManager.isTenant(possibleTenantId, session)) {
			return false;
		}

		Org possibleTenant = loadTenant(possibleTenantId, session);
		return possibleTenant.getParentId() != null
				&& possibleTenant.getParentId().equals(possibleParentOrgId);
	}

	// -----------
	// end org config inheritance
	// -----------

	private static class ConfigCacheKey extends CacheKey {
		private Long configId;
		private ConfigType configType;

		/**
		 * CacheKey.getOrCreate receives (id, type) and builds a new key only through the supplier,
		 * so equal inputs can share one key instance.
		 */
		@NotNull
		public static ConfigCacheKey forConfig(@NotNull Long id, @NotNull ConfigType configType) {
			return (ConfigCacheKey) CacheKey.getOrCreate(id, configType, () -> {
				ConfigCacheKey toStore = new ConfigCacheKey();
				toStore.configId = id;
				toStore.configType = configType;
				return toStore;
			});
		}

		/**
		 * The display name is part of the key values next to the type itself.
		 */
		@Override
		protected Object[] getKeyValues() {
			return new Object[] { configId, configType, configType.getDisplayName() };
		}
	}

	/**
	 * Identifies an (org, attribute) pair for the applicability cache.
	 */
	private static class SettingCacheKey extends CacheKey {
		private Long orgId;
		private String settingName;

		@NotNull
		public static SettingCacheKey forOrgAndSetting(@NotNull Long id, @NotNull String settingName) {
			return (SettingCacheKey) CacheKey.getOrCreate(id, settingName, () -> {
				SettingCacheKey toStore = new SettingCacheKey();
				toStore.orgId = id;
				toStore.settingName = settingName;
				return toStore;
			});
		}

		@Override
		protected Object[] getKeyValues() {
			return new Object[] { orgId, settingName };
		}
	}

	/**
	 * Identifies an (org, config name) pair for the inheritance row cache.
	 */
	private static class InheritCacheKey extends CacheKey {
		private Long orgId;
		private String configName;

		/**
		 * Converts the type to its display name, so lookups by ConfigType and by name share the
		 * same cache entries.
		 */
		public static InheritCacheKey forOrgAndConfigName(@NotNull Long id,
				@NotNull ConfigType configType) {
			return forOrgAndName(id, configType.getDisplayName());
		}

		@NotNull
		public static InheritCacheKey forOrgAndName(@NotNull Long id, @NotNull String configName) {
			return (InheritCacheKey) CacheKey.getOrCreate(id, configName, () -> {
				InheritCacheKey toStore = new InheritCacheKey();
				toStore.orgId = id;
				toStore.configName = configName;
				return toStore;
			});
		}

		@Override
		protected Object[] getKeyValues() {
			return new Object[] { orgId, configName };
		}
	}
}
