/*
 * Converts the nested translation maps of a web form template into DTOs and back. Translations are
 * keyed by language, their items by item external id, and item options by option external id. Each
 * level reads the key into the DTO and then descends to the next level. Entries whose key is not a
 * String or whose value is not a Map are dropped, and a missing or non-map value yields an empty
 * map, never null.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

class WebformTranslationMapper {
    /**
     * Receives the raw "translations" value from buildTemplate; for {"de": {...}, 7: {...}} only
     * the "de" entry survives, with language "de".
     */
    static Map<String, WebformTranslationDto> toTranslations(Object value) {
        return Optional.ofNullable(value)
                .filter(Map.class::isInstance)
                .map(map -> (Map<?, ?>) map)
                .map(map -> map.entrySet().stream()
                        .filter(entry -> entry.getKey() instanceof String && entry.getValue() instanceof Map<?, ?>)
                        .collect(Collectors.toMap(entry -> (String) entry.getKey(), entry -> {
                            Map<String, Object> translationDto = asMap(entry.getValue());
                            WebformTranslationDto translation = TransferObject.fillFromMap(translationDto, new WebformTranslationDto(), FieldAliases.aliases);
                            // The map key wins over any language field copied by fillFromMap.
                            translation.setLanguage((String) entry.getKey());
                            // Nested items are rebuilt from the raw "items" value, replacing
                            // whatever fillFromMap put in that field.
                            translation.setItems(toItems(translationDto.get("items")));
                            return translation;
                        })))
                .orElse(new HashMap<>());
    }

    /**
     * Same filtering as toTranslations one level down; the key becomes the item's itemExternalId.
     */
    private static Map<String, WebformTranslationItemDto> toItems(Object value) {
        return Optional.ofNullable(value)
                .filter(Map.class::isInstance)
                .map(map -> (Map<?, ?>) map)
                .map(map -> map.entrySet().stream()
                        .filter(entry -> entry.getKey() instanceof String && entry.getValue() instanceof Map<?, ?>)
                        .collect(Collectors.toMap(entry -> (String) entry.getKey(), entry -> {
                            Map<String, Object> dto = asMap(entry.getValue());
                            WebformTranslationItemDto item = TransferObject.fillFromMap(dto, new WebformTranslationItemDto(), FieldAliases.aliases);
                            item.setItemExternalId((String) entry.getKey());
                            item.setOptions(toOptions(dto.get("options")));
                            return item;
                        })))
                .orElseGet(HashMap::new);
    }

    /**
     * Deepest level: the key becomes the option's external id, and no further nesting is read.
     */
    private static Map<String, WebformTranslationOptionDto> toOptions(Object value) {
        return Optional.ofNullable(value)
                .filter(Map.class::isInstance)
                .map(map -> (Map<?, ?>) map)
                .map(map -> map.entrySet().stream()
                        .filter(entry -> entry.getKey() instanceof String && entry.getValue() instanceof Map<?, ?>)
                        .collect(Collectors.toMap(entry -> (String) entry.getKey(), entry -> {
                            WebformTranslationOptionDto option = TransferObject.fillFromMap(asMap(entry.getValue()), new WebformTranslationOptionDto(), FieldAliases.aliases);
                            option.setOptionExternalId((String) entry.getKey());
                            return option;
                        })))
                .orElseGet(HashMap::new);
    }

    /**
     * Reverse of toTranslations. Outer keys are kept as they are, and each translation's item maps
     * are written under "items", replacing what TransferObject.toMap produced for that key; null
     * in gives an empty map out.
     */
    static Map<String, Object> toTranslationMaps(Map<String, WebformTranslationDto> translations) {
        return (Map) Optional.ofNullable(translations)
                .map(map -> map.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry<String, WebformTranslationDto>::getKey, entry -> {
                            WebformTranslationDto translation = entry.getValue();
                            Map<String, Object> dto = TransferObject.toMap(translation);
                            dto.put("items", itemsToMaps(translation.getItems()));
                            return dto;
                        })))
                .orElseGet(HashMap::new);
    }

    /**
     * Same pattern for items, writing their option maps under "options".
     */
    private static Map<String, Object> itemsToMaps(Map<String, WebformTranslationItemDto> items) {
        return (Map) Optional.ofNullable(items)
                .map(map -> map.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry<String, WebformTranslationItemDto>::getKey, entry -> {
                            WebformTranslationItemDto item = entry.getValue();
                            Map<String, Object> dto = TransferObject.toMap(item);
                            dto.put("options", optionsToMaps(item.getOptions()));
                            return dto;
                        })))
                .orElseGet(HashMap::new);
    }

    private static Map<String, Object> optionsToMaps(Map<String, WebformTranslationOptionDto> options) {
        return (Map) Optional.ofNullable(options)
                .map(map -> map.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry<String, WebformTranslationOptionDto>::getKey, entry -> TransferObject.toMap(entry.getValue()))))
                .orElseGet(HashMap::new);
    }

    /**
     * Unchecked cast; every caller has already checked that the value is a Map, and its keys are
     * taken to be Strings.
     */
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }
}
