/*
 * Declares lookup and deletion of webform template configuration entries, all scoped to an
 * organization: by template alone, or, for deletion, also narrowed to one template item.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WFormTmplConfig;

public interface WFormTmplConfigRepository extends EntityRepository<WFormTmplConfig> {

    List<WFormTmplConfig> findByTemplateIdAndOrgId(@NotNull Long internalTemplateId, @NotNull Long orgId) throws SecSignException;

    void deleteByTemplateIdAndOrgId(@NotNull Long internalTemplateId, @NotNull Long orgId) throws SecSignException;

    void deleteByTemplateIdAndItemIdAndOrgId(@NotNull Long internalTemplateId, @NotNull Long internalTemplateItemId, @NotNull Long orgId) throws SecSignException;
}
