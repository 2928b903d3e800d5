package welroren.secsignerext;

import java.lang.annotation.Annotation;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgInheritConfig;

/**
 *
 * <p> This class enables basic functionality for a configuration type. It is strongly
 * recommended to extend this class for a configuration type.
 *
 * @param <T> The connected BO and TO type.
 * @param <U> The connected DB repository.
 *
 */
public abstract class AbstractConfigType<T extends Entity, U extends AbstractDao<T>>
    implements
        ScopedFactory<T>,
        ScopedTask<T>
{

    /**
     * <p> A cache key that combines a {@link ConfigType} and an annotation type.
     */
    private static class AnnotationCacheKey
        extends CacheKey
    {
        private ConfigType configType;

        private Class<? extends Annotation> annotationType;

        /**
         * Returns the same key instance for an equal pair of config type and annotation, and
         * creates it only on first use.
         */
        public static AnnotationCacheKey of (@NotNull final ConfigType cbcType, @NotNull final Class<? extends Annotation> annotationType)
        {
            return (AnnotationCacheKey) CacheKey.getOrCreate(cbcType, annotationType, () -> {
                final AnnotationCacheKey cacheKey = new AnnotationCacheKey();
                cacheKey.configType = cbcType;
                cacheKey.annotationType = annotationType;
                return cacheKey;
            });
        }


        /**
         * These two values identify the key.
         */
        @Override
        protected Object[] getKeyValues()
        {
            return new Object[]
            {
                configType, annotationType
            };
        }
    }

    /**
     * Keyed by config type, not by class. Two classes returning the same ConfigType would share
     * cached answers, so each config type must belong to exactly one class.
     */
    private static final Map<AnnotationCacheKey, Boolean> annotationCache = new ConcurrentHashMap<>();

    /**
     * The fields which are used to aggregate the data.
     */
    @NotNull
    protected static final List<String> orgKeyFields = Arrays.asList("orgid");

    /**
     * The fields which are used for audit logging.
     */
    @NotNull
    protected static final List<String> auditUserFields = Arrays.asList("modifiedby", "createdby");


    /**
     * The fields which are used to aggregate the data.
     */
    @NotNull
    protected static final List<String> tenantFields = Collections.singletonList("tenantVisibilityId");


    /**
     * Cached result of {@link #isDefaultConfig()}.
     */
    private Boolean defaultFlag;

    /**
     * Checks whether the given config type is annotated with the given annotation. The result is cached.
     */
    public static <T extends Entity, U extends AbstractDao<T>, A extends Annotation> boolean hasAnnotation(
            @NotNull final AbstractConfigType<T, U> cb,
            @NotNull final Class<A> annotationType)
    {
        // Computed at most once per key. The first instance asked decides the cached result for
        // all instances of that config type.
        return annotationCache.computeIfAbsent(AnnotationCacheKey.of(cb.getConfigType(), annotationType), key -> AnnotationUtil.isAnnotated(cb, annotationType));
    }

    /**
     * Returns a {@link ConfigType} identifying the corresponding bo and to class.
     *
     * @return The config type.
     */
    @NotNull
    public abstract ConfigType getConfigType();


    /**
     * Gets a class reference to the BO entity.
     *
     * @return The entity class.
     */
    @NotNull
    public abstract Class<T> getEntityClass();


    /**
     * Gets a class reference to the repository type.
     *
     * @return The repository class.
     */
    @NotNull
    public abstract Class<U> getRepositoryClass();


    /**
     * If an entity has database links to other entities, this function returns a {@link List} of those entity types.
     *
     * @return A list of linked entities.
     */
    @NotNull
    public List<Class<? extends AbstractDao>> getLinkedClasses()
    {
        return Collections.emptyList();
    }


    /**
     * Get the default {@link OrgInheritConfig} for this CBC Type with the following values:
     *
     * <ul>
     * <li><b>id</b>: {@code null}</li>
     * <li><b>orgid</b>: The given orgId</li>
     * <li><b>orgLevel</b>: 1</li>
     * <li><b>configName</b>: The name of {@link #getConfigType()}</li>
     * <li><b>editable</b>: {@code false}</li>
     * <li><b>overwrite</b>: {@code false}</li>
     * <li><b>override</b>: {@code false}</li>
     * </ul>
     *
     * @param orgId The id that the organization of which the config should be inherited has.
     * @return The {@link OrgInheritConfig configuration} that contains general inheritance settings for this type.
     */
    @NotNull
    public OrgInheritConfig getInheritConfig (@NotNull final Long orgId)
    {
        // A fresh object is built on each call, so subclasses may change it, as IdProfileConfig
        // does with orgLevel.
        final OrgInheritConfig inheritConfig = new OrgInheritConfig();

        inheritConfig.setOrgId(orgId);
        // configName is the display name, the same key that equals and hashCode use.
        inheritConfig.setConfigName(getConfigKey());
        inheritConfig.setInheritanceLevel(Long.valueOf(1));
        inheritConfig.setEditable(Boolean.FALSE);
        inheritConfig.setOverwrite(Boolean.FALSE);
        inheritConfig.setOverride(Boolean.FALSE);

        return inheritConfig;
    }


    /**
     * Final, so equals and hashCode cannot drift apart in subclasses.
     */
    private final String getConfigKey()
    {
        return getConfigType().getDisplayName();
    }


    @Override
    public boolean equals (final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Objects of different classes are unequal even when their display names match.
        if (getClass() != obj.getClass())
        {
            return false;
        }

        // use the display name as the key for equality
        return getConfigKey().equals(((AbstractConfigType<?, ?>) obj).getConfigKey());
    }


    /**
     * Consistent with equals: equal objects share a display name and therefore a hash code.
     */
    @Override
    public int hashCode()
    {
        // use the display name as the key for the hashcode
        return getConfigKey().hashCode();
    }


    private final boolean isListed (@NotNull final String operationName, @NotNull final Set<String> operations)
    {
        return operations.contains(operationName);
    }

    /**
     * Checks whether an operation is allowed to be used according to the provided {@link ConfigResolver}.
     *
     * {@link TenantSettingsRestriction}s can only be defined in derived classes of {@link AbstractConfigType}.
     *
     * @param operationName - The name of the REST or SOAP operation that should be checked
     * @param configResolver - The resolver used to check the restriction
     * @return true if the operation is allowed to be used or if there is no {@link TenantSettingsRestriction} defined for this operation.
     *
     * @see DigitalSealConfig#restrictionFor(String)
     */
    public boolean isAllowedBy(@NotNull final String operationName, ConfigResolver configResolver) {
        // The restriction is looked up per operation; null means the operation is unrestricted.
        final TenantSettingsRestriction restriction = restrictionFor(operationName);

        if (restriction == null) {
            return true;
        } else {
            return restriction.isAllowed(configResolver);
        }
    }

    /**
     * This method is used to restrict/disable endpoints based on tenant settings.
     * Basic implementation always returns null, so that every endpoint is allowed.
     * To restrict an endpoint with {@link TenantSettingsRestriction} override this method.
     */
    @Nullable
    protected TenantSettingsRestriction restrictionFor (@NotNull final String operationName)
    {
        return null;
    }

    /**
     * Checks if the operations of a config type can be read from an inherited context.
     *
     * @param inheritConfig - The {@link OrgInheritConfig} of the current config type
     * @param operationName - The operation to check
     * @return {@code true} if the operation is not a read operation of this config type, {@code false} if the type is marked
     *          with {@link InheritedReadDenied}, otherwise the setting of the given {@link OrgInheritConfig}
     */
    public boolean canReadInherited (@NotNull final OrgInheritConfig inheritConfig, @NotNull final String operationName)
    {
        // Unlisted operations are allowed even for types marked InheritedReadDenied. The
        // annotation only affects listed reads.
        if (!isListed(operationName, getReadOperations()))
        {
            return true;
        }

        // The annotation overrides whatever the inherit config allows.
        if (hasAnnotation(this, InheritedReadDenied.class))
        {
            return false;
        }

        return inheritConfig.isInheritReadAllowed();
    }


    /**
     * Checks that this config type is not marked with {@link InheritedReadDenied}.
     */
    public boolean supportsInheritedRead()
    {
        return !hasAnnotation(this, InheritedReadDenied.class);
    }


    /**
     * Gets all read operations of a config type. Operations whose result can be read as inherited result should be listed in this
     * {@link Set}.
     *
     * @return A {@link Set} of operations names.
     */
    @NotNull
    public abstract Set<String> getReadOperations();


    /**
     * Checks if the operations of a config type can be used from an inherited context.
     *
     * @param inheritConfig - The {@link OrgInheritConfig} of the current config type
     * @param operationName - The operation to check
     * @return {@code true} if the operation is not a write operation of this config type, {@code false} if the type is marked
     *          with {@link InheritedWriteDenied}, otherwise the setting of the given {@link OrgInheritConfig}
     */
    public boolean canWriteInherited (@NotNull final OrgInheritConfig inheritConfig, @NotNull final String operationName)
    {
        // Follows the same order as reads: an unlisted operation passes before any marker or
        // setting is consulted.
        if (!isListed(operationName, getWriteOperations()))
        {
            return true;
        }

        return isDefaultAllowed(inheritConfig);
    }


    /**
     * Decision for listed writes: the marker is checked first, then the per-organization setting.
     */
    private final boolean isDefaultAllowed (@NotNull final OrgInheritConfig inheritConfig)
    {
        // marked types are always denied
        if (hasAnnotation(this, InheritedWriteDenied.class))
        {
            return false;
        }

        return inheritConfig.isInheritWriteAllowed();
    }

    /**
     * Checks that this config type is not marked with {@link OidcConfigMarker}.
     */
    public boolean isNotOidcConfigMarked()
    {
        return !hasAnnotation(this, OidcConfigMarker.class);
    }


    /**
     * Checks whether this config type is marked with {@link AdvancedConfigMarker}.
     */
    public boolean isAdvancedConfig()
    {
        return hasAnnotation(this, AdvancedConfigMarker.class);
    }


    /**
     * Checks whether this config type is marked with {@link ExtensionMarker}.
     */
    public boolean hasExtensionMarker()
    {
        return hasAnnotation(this, ExtensionMarker.class);
    }


    /**
     * Checks whether this config type is annotated with {@link ServiceEndpoints}.
     */
    public boolean hasServiceEndpoints()
    {
        return hasAnnotation(this, ServiceEndpoints.class);
    }


    /**
     * Returns the config types listed in {@link ServiceEndpoints}, or only this type's own config type if that annotation is absent.
     *
     * @return An array of {@link ConfigType CBC Types}.
     */
    @NotNull
    public ConfigType[] getTenantTypes()
    {
        // Checked through the annotation cache. The annotation itself is read only when it is
        // present.
        if (!hasServiceEndpoints())
        {
            return new ConfigType[] { getConfigType() };
        }
        // Entries are returned as declared, and this type's own config type is not added. Example:
        // CustomThemeFontConfig yields only CUSTOM_THEME_CONFIG and CUSTOM_EMAIL_THEME_CONFIG.
        return getClass().getAnnotation(ServiceEndpoints.class).entries();
    }


    /**
     * Checks that this config type is not marked with {@link InheritedWriteDenied}.
     */
    public boolean supportsInheritedWrite()
    {
        return !hasAnnotation(this, InheritedWriteDenied.class);
    }


    /**
     * Gets all write operations of a config type. Operations whose result can be written as inherited result should be listed in this
     * {@link Set}.
     *
     * @return A {@link Set} of operations names.
     */
    @NotNull
    public abstract Set<String> getWriteOperations();


    /**
     * Retrieves the default value for an entity.
     *
     * @param tenantId    The provided tenant id.
     * @return The default entity value.
     */
    @Nullable
    public abstract T getDefaultConfig(@NotNull Long tenantId);


    /**
     * Construct a new empty entity of the BO class.
     *
     * @return A new BO object.
     */
    @NotNull
    public abstract T newEntity();


    /**
     * This function retrieves the default value for a list-wise entity.
     *
     * @param tenantId    The provided org id.
     * @param connection	  The database connection.
     * @return The default entity value.
     */
    @NotNull
    public List<T> getDefaultConfigList (@NotNull final Long tenantId,
                                         final Connection connection)
    {
        // By default there are no list defaults. List-wise types override this.
        return Collections.emptyList();
    }


    /**
     * Returns a list of names of the fields that are used to aggregate the data.
     *
     * @return The list of field names.
     */
    @NotNull
    public List<String> getOrgKeyFields()
    {
        return orgKeyFields;
    }


    /**
     * Returns a list of names of the fields that are used for audit logging.
     *
     * @return The list of field names.
     */
    @NotNull
    public List<String> getAuditUserFields()
    {
        return auditUserFields;
    }


    /**
     * Retrieve the primary key fields (if necessary) to uniquely identify an entry.
     *
     * @return Primary key fields.
     */
    @NotNull
    public List<String> getKeyFields ()
    {
        return Collections.emptyList();
    }


    /**
     * Retrieve the fields holding a tenant visibility; inherited entries are kept only when visible to tenants.
     *
     * @return The list of field names.
     */
    @NotNull
    public List<String> getTenantVisibilityAttributes ()
    {
        return Collections.emptyList();
    }


    /**
     * Retrieve the fields that are set to the tenant admin group of the org the entries are read for.
     *
     * @return The list of field names.
     */
    @NotNull
    public List<String> getTenantAdminAttributes ()
    {
        return Collections.emptyList();
    }


    /**
     * Retrieve the fields holding user group ids; entries are filtered by the reader's access to those groups.
     *
     * @return The list of field names.
     */
    @NotNull
    public List<String> getUserGroupAttributes ()
    {
        return Collections.emptyList();
    }


    /**
     * Retrieve the fields holding generic user group ids of the parent org, mapped to the tenant's groups.
     *
     * @return The list of field names.
     */
    @NotNull
    public List<String> getGenericUserGroupAttributes ()
    {
        return Collections.emptyList();
    }


    /**
     * Gets functions that map a field's value to the org the entries are read for, keyed by field name.
     *
     * @return A {@link Map} of field names as keys, and {@link BiFunction} objects of org id and value as values.
     */
    @NotNull
    public Map<String, BiFunction<Long, Object, Object>> getAttributeMappers ()
    {
        return Collections.emptyMap();
    }


    /**
     * Checks whether the names of this setting type's entries are compared ignoring case.
     *
     * @return {@code true} if names are case insensitive.
     */
    public boolean hasCaseInsensitiveNames ()
    {
        return false;
    }


    /**
     * Retrieve fields that are ignored when the data type is de-/serialized to/from JSON.
     *
     * @return A list of fields that are not serialized to JSON.
     */
    @NotNull
    public List<String> getIgnoredFields ()
    {
        return Collections.emptyList();
    }


    /**
     * Retrieve fields that cannot be edited.
     *
     * @return A {@link List} of not editable field names.
     */
    @NotNull
    public List<String> getReadOnlyFields ()
    {
        return Collections.emptyList();
    }


    /**
     * Get a map of fields that relates the field to a role ID.
     *
     * @return A map of the field name to the ConfigType it references.
     */
    @NotNull
    public Map<String, ConfigType> getRoleMap ()
    {
        return Collections.emptyMap();
    }


    /**
     * Gets defined functions used for collapsing org levels. The keys of the returned {@link Map} are equivalent to the field names
     * that the function works on. Entries which are not contained are based on the standard inheritance behaviour defined in
     * {@link OrgInheritConfig}.
     *
     * @param <V> The type of the value that will be analyzed.
     * @return A {@link Map} of field names as keys, and {@link BiFunction} objects as values.
     */
    @NotNull
    public <V> Map<String, BiFunction<Long, V, V>> getMergeFunctions ()
    {
        return Collections.emptyMap();
    }


    /**
     * If necessary, return a TO or modify it in a way so that some additional checks can be inserted.
     * The default returns the entity unchanged.
     *
     * @param entity    Can be the BO or TO to be prepared.
     * @return The prepared entity.
     */
    public T prepare (T entity)
    {
        return entity;
    }


    /**
     * Checks whether a field is visible to the user with the current role.
     *
     * @param jsonObject    The raw field configuration.
     * @param configResolver Context object containing the context.
     *
     * @return Whether the given field is visible to the user.
     */
    public boolean isVisible (final T jsonObject, @NotNull final ConfigResolver configResolver)
    {
        return true;
    }


    /**
     * If necessary, return a {@link Function} that maps an object to a key in order to categorize those objects.
     *
     * @param <R> The key type.
     *
     * @return The map function
     */
    public <R> Function<T, R> getKeyMapper ()
    {
        // Null means objects are not grouped by key.
        return null;
    }


    /**
     * Returns a {@link Comparator} solely if a list-type should be sorted.
     *
     * @return The comparator or {@code null}.
     */
    public Comparator<T> getComparator ()
    {
        // Null means list-wise data stays unsorted.
        return null;
    }


    /**
     * Checks whether a newly created entity of this type is a default config. The result is cached.
     *
     * @return {@code true} if the entity is a default config.
     */
    public boolean isDefaultConfig () {
        // Computed once per instance from a fresh entity. Subclasses that override this method may
        // skip creating the entity entirely.
        if(defaultFlag == null)
            defaultFlag = newEntity().isDefault();

        return defaultFlag;
    }

    /**
     * Checks whether this config type is marked with {@link AdditionalConfigMarker}.
     */
    public boolean hasAdditionalConfigMarker() {
        return hasAnnotation(this, AdditionalConfigMarker.class);
    }

    /**
     * Checks for additional restrictions of this {@link AbstractConfigType}.
     * A special config type is only available for the tenant and can no longer configured because of some restrictions defined in the
     * {@link AbstractConfigType}.
     *
     * @return true if this config type is special
     *
     */
    public boolean isSpecial ()
    {
        // Base types are never special.
        return false;
    }

    /**
     * Checks whether the configs of a tenant that cannot edit them are read from {@link #getRepository} instead of the database.
     * Types that override {@link #getRepository} override this too.
     */
    public boolean hasAlternativeRepository ()
    {
        return false;
    }

    public EntityRepository<T> getRepository (@NotNull final Long tenantId, final Connection connection) throws SecSignException
    {
        // The base class has no repository and returns null for every tenant.
        return null;
    }


    /**
     * Makes sure that this type has all sub configurations for its tenant
     *
     */
    public void configure (@NotNull final Long tenantId,
                           final TenantInheritedConfigTO inheritedConfig,
                           final Connection connection)
    {
        // Do nothing, just for inheritance
    }
}
