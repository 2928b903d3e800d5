package welroren.secsignerext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The component is disabled, but populateBean is static and needs no instance.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class CsvImportMapper {

    /**
     * This populates a bean using a mapping of bean property keys to CSV field names.
     * Blank CSV field names are skipped. A CSV field is looked up by its name and, if not
     * found, by its lowercase name.
     *
     * @param csvValues One CSV line mapped headers to possibly multiple values
     * @param mappings  A map from DB field name to the corresponding CSV field. The values of the map
     *                  must match the names of the CSV fields defined in {@code csvValues.keys()}
     */
    public static @Nullable <T> T populateBean(Map<String, String[]> csvValues, Map<String, Object> mappings, Class<T> clazz) throws ServiceException {
        // Keys are bean property keys, values the matching CSV values. Only mappings whose CSV
        // field was found end up here.
        final Map<String, String[]> specializedCsvValues = new HashMap<>(csvValues.size());
        mappings.forEach((bean, csv) -> {
            // Mapping values must be Strings; any other type fails the cast. Blank names are
            // skipped.
            String csvString = (String) csv;
            if (StringUtils.isBlank(csvString)) {
                return;
            }

            // The exact header name is tried first, then its lowercase form. A mapping "Email"
            // matches header "Email" or "email", but not "EMAIL".
            String[] csvValue = csvValues.get(csvString);
            if (csvValue == null) {
                csvValue = csvValues.get(csvString.toLowerCase());
            }

            if (csvValue != null) {
                specializedCsvValues.put(bean, csvValue);
            }
        });
        // When no mapping matched any CSV field, the map is empty and null is returned.
        return fillObject(specializedCsvValues, clazz);
    }

    /**
     * Sets the properties for a new instance of the given class with the specified CSV values. The part of
     * each key after the first '.' names a property on the class (for example emailAddress) and the String[]
     * represents the values for that field. A CSV entry can only contain a single value for one field.
     *
     * @param values The DB field names and their values
     */
    private static @Nullable <T> T fillObject(Map<String, String[]> values, Class<T> clazz) throws ServiceException {
        if (MapUtil.isEmpty(values)) {
            return null;
        }

        try {
            final T obj = clazz.getDeclaredConstructor().newInstance();
            values.forEach((key, value) -> {
                // Each key must contain a '.' with a property name after it. For example,
                // "contact.emailAddress" calls setEmailAddress(String).
                String[] property = key.split("\\.", 2);
                final String propertyValue;
                if (value == null) {
                    propertyValue = null;
                } else if (value.length != 1) {
                    Logger.error("Could not set value for " + key + " on ContactDirEntry because there are " + value.length + " values.");
                    propertyValue = null;
                } else {
                    propertyValue = value[0];
                }

                final String method = property[1].substring(0, 1).toUpperCase() + property[1].substring(1);
                try {
                    // Only setters taking one String are used. A missing or failing setter is
                    // logged and skipped, and the remaining properties are still set.
                    final Method setter = clazz.getMethod("set" + method, String.class);
                    setter.invoke(obj, propertyValue);
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
                    Logger.error(ex, "Could not set value for " + method + " on ContactDirEntry");
                }
            });
            return obj;
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new ServiceException("Could not fillObject with CSV values due to a reflection exception.", e);
        }
    }

    /**
     * Returns the DB field names mapped to their description (translations) and the
     * field names from the header of the CSV file together with the DB field names to
     * which they were mapped.
     *
     * @param orgId organization id
     * @param localeName locale name for the translation
     * @param csvFile CSV file
     * @return A map containing the mappings and "fieldnames" key for the headers from the CSV file.
     * The value for the "fieldnames" key is a {@link List} with the headers in the same order
     * as they appear in the CSV file. The value for the "mappings" key is a {@link List} of
     * DB field names in the same order as the headers from the CSV file. The key "dbFields" stores
     * the DB field names and the key "descriptions" stores a map from DB field names to user
     * readable descriptions.
     */
    public @NotNull Map<String, Object> getMappingForCsvFile(final @NotNull Long orgId, final @NotNull CsvFile csvFile, final @NotNull CsvMapping importFieldSpec, final @Nullable String localeName) {
        Objects.requireNonNull(csvFile, "CSVImportService: Cannot getMappingForCSVFile: csv file is null");
        Objects.requireNonNull(orgId, "CSVImportService: Cannot getMappingForCSVFile: orgId is null");

        Map<String, Object> result = new HashMap<>();

        List<String> csvFieldNames = Arrays.asList(csvFile.getHeaders());
        // "mappings" has one entry per header, in the same order, so the two lists line up by
        // index.
        List<String> dbFieldNames = getDatabaseMappings(csvFieldNames, importFieldSpec.getFieldMappings());

        result.put("fieldnames", csvFieldNames);
        result.put("mappings", dbFieldNames);
        result.put("dbFields", importFieldSpec.getDbFields());
        result.put("descriptions", getTranslations(orgId, importFieldSpec, localeName));

        return result;
    }

    private final @NotNull Map<String, String> getTranslations(final @NotNull Long orgId, CsvMapping importFieldSpec, final @Nullable String localeName) {
        Objects.requireNonNull(orgId, "CSVImportService: Cannot getTranslationsForFieldNames: orgId is null");

        if (CollectionUtil.isEmpty(importFieldSpec.getDbFields())) {
            return Collections.emptyMap();
        }

        final OrgTheme theme = new OrgTheme(orgId);
        final Map<String, String> result = new HashMap<>();
        for (String field : importFieldSpec.getDbFields()) {
            final String key = importFieldSpec.getDescriptionKeys().get(field);
            // Fields without a description key map to null, not to a missing entry.
            result.put(field, key != null ? theme.translate(key, localeName) : null);
        }
        return result;
    }

    private static @NotNull List<String> getDatabaseMappings(final @Nullable List<String> fieldNames, final @NotNull Map<String, String> fieldNameMappings) {
        Objects.requireNonNull(fieldNameMappings, "CSVImportService: Cannot getDataBaseMappingFromFieldNames: fieldNameMappings is null");
        // A null header list yields an empty mapping list.
        if (fieldNames == null) {
            return Collections.emptyList();
        }
        // Headers are lowercased before lookup, so mapping keys must be lowercase. Unmapped
        // headers become "" to keep positions aligned. For example, ["Name","Foo"] with
        // {"name":"c.name"} gives ["c.name",""].
        return fieldNames.stream()
                .map(f -> fieldNameMappings.getOrDefault(f.toLowerCase(), ""))
                .collect(Collectors.toList());
    }
}
