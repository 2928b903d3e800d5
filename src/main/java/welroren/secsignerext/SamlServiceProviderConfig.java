/*
 * Registers SAML service provider entities as a tenant configuration type under
 * ConfigType.SAML_IDP_CONFIG, with SamlServiceProviderConfigDto given as the repository class. Its
 * read and write operation sets also cover SAML response attribute endpoints and the IdP-initiated
 * provider list, so those endpoints are grouped with this type. No default entity exists for a
 * tenant, and newEntity supplies a blank one.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SamlServiceProv;

@OidcConfigMarker
public class SamlServiceProviderConfig extends AbstractConfigType<SamlServiceProv, SamlServiceProviderConfigDto> {

    /**
     * Five read-only operation names, three of them outside the SAMLServiceProvider endpoint.
     */
    @NotNull private static Set<String> readOperations = CollectionUtil.asSet(
            "welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList",
            "welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderDetails",
            "welroren.secsignid.rest.v1.IdPInitiatedSAML.getSAMLServiceProviderList",
            "welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeDetails",
            "welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList"
    );
    
    /**
     * Create, update and delete operations for both service providers and their response
     * attributes.
     */
    @NotNull private static Set<String> writeOperations = CollectionUtil.asSet(
            "welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider",
            "welroren.secsignid.rest.v1.SAMLResponseAttribute.updateSamlResponseAttribute",
            "welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider",
            "welroren.secsignid.rest.v1.SAMLResponseAttribute.createSAMLResponseAttribute",
            "welroren.secsignid.rest.v1.SAMLServiceProvider.deleteSAMLServiceProvider",
            "welroren.secsignid.rest.v1.SAMLResponseAttribute.deleteSamlResponseAttribute"
            
    );
    
    @Override
    @NotNull public ConfigType getConfigType() {
        return ConfigType.SAML_IDP_CONFIG;
    }

    @NotNull
    @Override
    public Class<SamlServiceProv> getEntityClass() {
        return SamlServiceProv.class;
    }

    @NotNull
    @Override
    public Class<SamlServiceProviderConfigDto> getRepositoryClass() {
        return SamlServiceProviderConfigDto.class;
    }

    @Override
    @NotNull public Set<String> getReadOperations() { return readOperations; }

    @Override
    @NotNull public Set<String> getWriteOperations() { return writeOperations; }

    /**
     * Null: a tenant is given no default SAML service provider.
     */
    @Override
    public SamlServiceProv getDefaultConfig(@NotNull final Long tenantId) {
        return null;
    }

    @Override
    @NotNull
    public SamlServiceProv newEntity() {
        return new SamlServiceProv();
    }

}
