/*
 * Links the OpenID Connect identity provider config type to its entity class, OidcIdentityProv,
 * and its repository, OidcIdentityProvDao, by overriding the getters of AbstractConfigType. The
 * two static sets give the names of the REST operations that count as reads and as writes of this
 * type. Each call to newEntity returns a fresh, empty provider. getDefaultConfig returns null
 * whatever the tenant.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcIdentityProv;

/**
 * Config type of the OpenID Connect identity providers an org logs in with. It has no per-org
 * default.
 */
@OidcConfigMarker
public class OidcSpConfigHandler
    extends AbstractConfigType<OidcIdentityProv, OidcIdentityProvDao>
{

    /**
     * Fully qualified names of the REST methods that only list or show providers;
     * getReadOperations returns this same set object.
     */
    @NotNull
    private static Set<String> readOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList",
            "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails"
            });

    /**
     * Names of the REST methods that create, update or delete a provider; getWriteOperations
     * returns this same set object.
     */
    @NotNull
    private static Set<String> writeOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider",
            "welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider",
            "welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider"
            });

    @Override
    @NotNull
    public ConfigType getConfigType()
    {
        return ConfigType.OIDC_SP_CONFIG;
    }


    @Override
    @NotNull
    public Class<OidcIdentityProv> getEntityClass()
    {
        return OidcIdentityProv.class;
    }


    @Override
    @NotNull
    public Class<OidcIdentityProvDao> getRepositoryClass()
    {
        return OidcIdentityProvDao.class;
    }


    @Override
    @NotNull
    public Set<String> getReadOperations()
    {
        return readOperations;
    }


    @Override
    @NotNull
    public Set<String> getWriteOperations()
    {
        return writeOperations;
    }


    @Override
    public OidcIdentityProv getDefaultConfig (@NotNull Long tenantId)
    {
        // The tenant id is not used, so every tenant gets null.
        return null;
    }


    @Override
    @NotNull
    public OidcIdentityProv newEntity()
    {
        return new OidcIdentityProv();
    }
}
