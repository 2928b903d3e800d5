/*
 * Config type for OIDC clients, stored as OidcClient through OidcClientDao. Its read and write
 * sets cover both client and ID token claim operations, so the claim endpoints are gated by this
 * same type's inheritance checks. OidcConfigMarker makes the base isNotOidcConfigMarked return
 * false for it. It has no default entity and keeps the base defaults for key fields, role map and
 * linked classes.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcClient;

@OidcConfigMarker
public class OidcClientConfig
    extends AbstractConfigType<OidcClient, OidcClientDao>
{

    /**
     * Four reads: list and details for clients and for ID token claims.
     */
    @NotNull
    private static Set<String> readOperations =
            CollectionUtil.toSet(new String[] {
                    "welroren.secsignid.rest.v1.OidcClient.getOidcClientList",
                    "welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails",
                    "welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList",
                    "welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails"});


    /**
     * Six writes: create, update and delete for clients and for claims; only membership matters to
     * the checks, not the order in the array.
     */
    @NotNull
    private static Set<String> writeOperations =
            CollectionUtil.toSet(new String[] {
                    "welroren.secsignid.rest.v1.OidcClient.updateOidcClient",
                    "welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim",
                    "welroren.secsignid.rest.v1.OidcClient.createOidcClient",
                    "welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim",
                    "welroren.secsignid.rest.v1.OidcClient.deleteOidcClient",
                    "welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim"});

    @Override
    @NotNull
    public ConfigType getConfigType()
    {
        return ConfigType.OIDC_IDP_CONFIG;
    }


    @Override
    @NotNull
    public Class<OidcClient> getEntityClass()
    {
        return OidcClient.class;
    }


    @Override
    @NotNull
    public Class<OidcClientDao> getRepositoryClass()
    {
        return OidcClientDao.class;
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
    public OidcClient getDefaultConfig (@NotNull Long tenantId)
    {
        // Returns null, so there is no single default entity, and the base default list stays
        // empty.
        return null;
    }


    @Override
    @NotNull
    public OidcClient newEntity()
    {
        // Returns a new empty OidcClient, which the base isDefaultConfig also calls once to cache
        // its default flag.
        return new OidcClient();
    }
}
