/*
 * Converts web form templates between loosely typed maps, WebformTemplateDto and the WFormTemplate
 * entity. buildTemplate parses a map into the DTO, builds items and options through buildItem and
 * buildOptions and translations through WebformTranslationMapper, then fills defaults. toMap and
 * itemToMap go the other way, and toFormTemplate copies the core fields onto a new entity. Values
 * of the wrong type are skipped rather than rejected, so an Integer version or a non-map item
 * simply drops out.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import welroren.webforms.bo.WFormTemplate;

public class WebformTemplateMapper {
    public static WebformTemplateDto buildTemplate(Map<String, Object> dto, Long orgId) {
        // The generic field copy runs first; the explicit steps after it override or clean up what
        // it filled.
        WebformTemplateDto templateDto = TransferObject.fillFromMap(dto, new WebformTemplateDto(), FieldAliases.aliases);
        templateDto.setOrgId(orgId);
        templateDto.setModifiedDate(new Date());
        // Runs after fillFromMap so that an "id" judged blank by StringUtils.isBlank does not
        // survive as the external id.
        clearBlankTemplateId(dto, templateDto);

        // Only a Long is accepted: a version sent as Integer 3 is ignored here, and applyDefaults
        // later sets 1.
        Optional.ofNullable(dto.get("version")).filter(Long.class::isInstance).map(Long.class::cast).ifPresent(templateDto::setVersion);
        // The key is matched ignoring case, so "wFormId" and "WFORMID" both hit; with several
        // matches, the first in the map's iteration order wins.
        Optional.ofNullable(findValueIgnoreCase(dto, "wformid")).filter(Long.class::isInstance).map(Long.class::cast).ifPresent(templateDto::setWFormId);
        Optional.ofNullable(dto.get("status"))
                .map(Object::toString)
                .ifPresent(status -> {
                    // The raw status text is looked up in WebformTemplateStatus, and both its id
                    // and its canonical value are stored, so code and text stay in step.
                    WebformTemplateStatus templateStatus = WebformTemplateStatus.fromValue(status);
                    templateDto.setStatusCode(templateStatus.getId());
                    templateDto.setStatus(templateStatus.getValue());
                });
        // Only a List is used, and only its Map elements become items; any other element is
        // dropped without error.
        Optional.ofNullable(dto.get("items"))
                .filter(List.class::isInstance)
                .map(value -> (List<?>) value)
                .ifPresent(values -> templateDto.setItems(values.stream()
                        .filter(Map.class::isInstance)
                        .map(Map.class::cast)
                        .map(WebformTemplateMapper::buildItem)
                        .collect(Collectors.toList())));

        templateDto.setTranslations(WebformTranslationMapper.toTranslations(dto.get("translations")));
        // Defaults run after version and status are read, so values from the map are kept and only
        // the gaps are filled.
        applyDefaults(templateDto);

        Optional.ofNullable(dto.get("config")).filter(Map.class::isInstance).map(Map.class::cast).ifPresent(templateDto::setConfig);

        return templateDto;
    }

    private static FormItemData buildItem(Map<String, Object> dto) {
        FormItemData item = TransferObject.fillFromMap(dto, new FormItemData(), FieldAliases.aliases);
        clearBlankItemId(dto, item);
        // The default type must be set before the multiple choice test below, which reads it.
        if (item.getType() == null)
            item.setType("short_answer");

        // only multiple choice items keep their options
        if (WebformItemType.isMultipleChoice(item.getType())) {
            item.setOptions(buildOptions(dto.get("options")));
        } else {
            // Options sent for an item that is not multiple choice are discarded and replaced by
            // an empty list.
            item.setOptions(new ArrayList<>());
        }

        Optional.ofNullable(dto.get("config")).filter(Map.class::isInstance).map(Map.class::cast).ifPresent(item::setConfig);
        return item;
    }

    /**
     * Returns an empty list when the value is missing or not a List; non-map elements are skipped.
     */
    private static List<FormItemOptionData> buildOptions(Object value) {
        return Optional.ofNullable(value)
                .filter(List.class::isInstance)
                .map(list -> (List<?>) list)
                .map(values -> values.stream()
                        .filter(Map.class::isInstance)
                        .map(Map.class::cast)
                        .map(map -> {
                            FormItemOptionData option = TransferObject.fillFromMap(map, new FormItemOptionData(), FieldAliases.aliases);
                            clearBlankOptionId(map, option);
                            return option;
                        })
                        .collect(Collectors.toList()))
                .orElse(new ArrayList<>());
    }

    /**
     * Starts from the generic map of the DTO, then overwrites or adds the keys whose names differ
     * from the field names. "id" is always written, even as null; the other keys are added only
     * when set.
     */
    public static Map<String, Object> toMap(WebformTemplateDto templateDto) {
        Map<String, Object> dto = TransferObject.toMap(templateDto);
        dto.put("id", templateDto.getExternalId());
        if (templateDto.getVersion() != null)
            dto.put("version", templateDto.getVersion());
        if (templateDto.getStatus() != null)
            dto.put("status", templateDto.getStatus());
        if (templateDto.getWFormExternalId() != null)
            dto.put("wformexternalid", templateDto.getWFormExternalId());
        if (templateDto.getWFormId() != null)
            dto.put("wformid", templateDto.getWFormId());
        if (templateDto.getDatePublished() != null)
            dto.put("datepublished", templateDto.getDatePublished().getTime());
        Optional.ofNullable(templateDto.getItems()).ifPresent(items -> dto.put("items", items.stream().map(WebformTemplateMapper::itemToMap).collect(Collectors.toList())));
        if (templateDto.getTranslations() != null)
            dto.put("translations", WebformTranslationMapper.toTranslationMaps(templateDto.getTranslations()));
        Optional.ofNullable(templateDto.getConfig()).ifPresent(config -> dto.put("config", config));
        return dto;
    }

    public static WFormTemplate toFormTemplate(WebformTemplateDto templateDto) {
        WFormTemplate template = new WFormTemplate();
        template.setExternalId(templateDto.getExternalId());
        template.setName(templateDto.getName());
        template.setTitle(templateDto.getTitle());
        template.setDescription(templateDto.getDescription());
        template.setLanguage(templateDto.getLanguage());
        // Falls back to version 1 and the DRAFT status id when the DTO has none, the same values
        // applyDefaults uses.
        template.setVersion(templateDto.getVersion() != null ? templateDto.getVersion() : 1L);
        template.setWFormTmplStatusId(templateDto.getStatusCode() != null ? templateDto.getStatusCode() : WebformTemplateStatus.DRAFT.getId());
        template.setWFormId(templateDto.getWFormId());
        template.setDateChanged(new Date());
        return template;
    }

    /**
     * Mirrors toMap for one item, exposing the item's and each option's external id under "id".
     */
    private static Map<String, Object> itemToMap(FormItemData item) {
        Map<String, Object> dto = TransferObject.toMap(item);
        dto.put("id", item.getExternalId());
        Optional.ofNullable(item.getOptions()).ifPresent(options -> dto.put("options", options.stream().map(option -> {
            Map<String, Object> optionDto = TransferObject.toMap(option);
            optionDto.put("id", option.getExternalId());
            return optionDto;
        }).collect(Collectors.toList())));
        Optional.ofNullable(item.getConfig()).ifPresent(config -> dto.put("config", config));
        return dto;
    }

    private static void clearBlankTemplateId(Map<String, Object> dto, WebformTemplateDto templateDto) {
        if (StringUtils.isBlank(Objects.toString(dto.get("id"), null))) {
            templateDto.setExternalId((String) null);
        }
    }

    private static void clearBlankItemId(Map<String, Object> dto, FormItemData item) {
        if (StringUtils.isBlank(Objects.toString(dto.get("id"), null))) {
            item.setExternalId((String) null);
        }
    }

    private static void clearBlankOptionId(Map<String, Object> dto, FormItemOptionData option) {
        if (StringUtils.isBlank(Objects.toString(dto.get("id"), null))) {
            option.setExternalId((String) null);
        }
    }

    /**
     * Returns the value of the first key equal to key ignoring case, or null when no key matches.
     */
    private static Object findValueIgnoreCase(Map<String, Object> dto, String key) {
        return dto.entrySet().stream()
                .filter(entry -> entry.getKey().equalsIgnoreCase(key))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse((Object) null);
    }

    /**
     * Fills only null fields; a template with no status code gets DRAFT's id and value together,
     * while an existing status code is left alone.
     */
    private static void applyDefaults(WebformTemplateDto template) {
        if (template.getName() == null) template.setName("unnamed");
        if (template.getTitle() == null) template.setTitle("untitled");
        if (template.getDescription() == null) template.setDescription("No description");
        if (template.getLanguage() == null) template.setLanguage("en");
        if (template.getVersion() == null) template.setVersion(1L);
        if (template.getStatusCode() == null) {
            template.setStatusCode(WebformTemplateStatus.DRAFT.getId());
            template.setStatus(WebformTemplateStatus.DRAFT.getValue());
        }
    }
}
