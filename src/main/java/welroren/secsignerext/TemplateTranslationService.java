package welroren.secsignerext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Stores per-language translations of a template, keyed by the template's internal id rather than
 * its external ID. On update, callers delete all translations before saving them again.
 */
public interface TemplateTranslationService {

    /**
     * Save multi-language translations for a template.
     *
     * @param templateId The internal template ID
     * @param translations Map of language codes to translation data
     */
    void saveTranslations(@NotNull Long templateId, @NotNull Map<String, WebformTranslationDto> translations,
                          Long userId, Long orgId) throws SecSignException;

    /**
     * Get all translations for a template.
     *
     * @param templateId The internal template ID
     * @return Map of language codes to translation data
     */
    Map<String, WebformTranslationDto> getTranslations(@NotNull Long templateId,
                                                       @NotNull Long orgId) throws SecSignException;

    /**
     * Delete all translations for a template.
     *
     * @param templateId The internal template ID
     */
    void deleteTranslations(@NotNull Long templateId, @NotNull Long orgId) throws SecSignException;

}
