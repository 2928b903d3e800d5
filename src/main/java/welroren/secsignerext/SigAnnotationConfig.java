/*
 * Treats signature annotation entities as a tenant configuration type. Other types here supply a
 * single default. This one builds a tenant's defaults in getDefaultConfigList, creating one
 * annotation per default annotation type through SigAnnotationFactory with the current request
 * context and the caller's connection. Before storage, prepare clears the entity's org id.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotType;
import welroren.bo.SigAnnotation;

@ConfigMarkerD
public class SigAnnotationConfig extends AbstractConfigType<SigAnnotation, SigAnnotationConfigDto> {

    @NotNull
    private static Set<String> readOperations = CollectionUtil.asSet(
            "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
            "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails");

    /**
     * Only update and delete are listed; no create operation is registered for annotations.
     */
    @NotNull
    private static Set<String> writeOperations = CollectionUtil.asSet(
            "welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation",
            "welroren.secsignid.rest.v1.SignatureAnnotation.deleteSignatureAnnotation");

    @NotNull
    @Override
    public ConfigType getConfigType() {
        return ConfigType.SIGNATURE_ANNOTATION_CONFIG;
    }

    @Override
    @NotNull
    public Set<String> getReadOperations() {
        return readOperations;
    }

    @Override
    @NotNull
    public Set<String> getWriteOperations() {
        return writeOperations;
    }

    /**
     * No single default; defaults are supplied as a list by getDefaultConfigList instead.
     */
    @Override
    public SigAnnotation getDefaultConfig(@NotNull final Long tenantId) {
        return null;
    }

    /**
     * Produces one entity per entry of SigAnnotType.DEFAULT_TYPES, in that order, so three default
     * types give a list of three. A null tenantId throws NullPointerException with the message
     * built by the supplier.
     */
    @Override
    @NotNull
    public List<SigAnnotation> getDefaultConfigList(@NotNull final Long tenantId, final Connection conn) {
        Objects.requireNonNull(tenantId, () -> "Cannot get default config list for " + getConfigType() + ". TenantId is null.");
        // Read once before streaming so every factory call receives the same context.
        final RequestContext context = RequestContext.getCurrent();
        return IntStream.of(SigAnnotType.DEFAULT_TYPES).boxed().map(type -> SigAnnotationFactory.createDefault(tenantId, type, context, conn)).collect(Collectors.toList());
    }

    @NotNull
    @Override
    public SigAnnotation newEntity() {
        return new SigAnnotation();
    }

    @NotNull
    @Override
    public List<String> getAuditUserFields() {
        return Collections.emptyList();
    }

    /**
     * Null is returned as is; otherwise the org id is set to null on the given instance, which is
     * changed in place and returned.
     */
    @Override
    public SigAnnotation prepare(final SigAnnotation src) {
        if (src == null) return src;

        src.setOrgId((Long) null);
        return src;
    }

    @NotNull
    @Override
    public Class<SigAnnotation> getEntityClass() {
        return SigAnnotation.class;
    }

    @NotNull
    @Override
    public Class<SigAnnotationConfigDto> getRepositoryClass() {
        return SigAnnotationConfigDto.class;
    }
}
