package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Enum representing configuration types.
 * Each config specifies:
 * - An ID (unique key)
 * - A configKey (lookup key)
 * - A valueType (STRING, INTEGER, BOOLEAN, DECIMAL)
 * - A set of allowed item types
 */
public enum WebformConfigType {

    // Address and Phone Configurations (Applicable to 'address' and 'phone' item types)
    DEFAULT_COUNTRY(1L, "defaultCountry", ValueType.STRING, WebformItemType.ADDRESS, WebformItemType.PHONE),          // String (e.g., country)
    RESTRICTION(2L, "restriction", ValueType.STRING, WebformItemType.ADDRESS, WebformItemType.PHONE),                 // String (e.g., restriction type)
    ALLOWED_COUNTRIES(3L, "allowedCountries", ValueType.STRING, WebformItemType.ADDRESS, WebformItemType.PHONE),      // String (e.g., countries)

    // Full Name Configuration (Applicable to 'fullname' item type)
    SHOW_SALUTATION(4L, "showSalutation", ValueType.BOOLEAN, WebformItemType.FULL_NAME),                              // Boolean

    // Number Configurations (Applicable to 'number' item type)
    MIN_VALUE(5L, "minValue", ValueType.DECIMAL, WebformItemType.NUMBER),                                             // Decimal (e.g., minimum number)
    MAX_VALUE(6L, "maxValue", ValueType.DECIMAL, WebformItemType.NUMBER),                                             // Decimal (e.g., maximum number)

    // Paragraph and Short Answer Configuration (Applicable to 'paragraph' and 'short_answer')
    MAX_CHARACTERS(7L, "maxCharacters", ValueType.INTEGER, WebformItemType.SHORT_ANSWER, WebformItemType.PARAGRAPH), // Integer (e.g., 500)

    // File Upload Configurations (Applicable to 'file_upload' item type)
    ALLOW_SPECIFIC_TYPES(8L, "allowSpecificTypes", ValueType.BOOLEAN, WebformItemType.FILE_UPLOAD),                    // Boolean
    ALLOWED_FILE_TYPES(9L, "allowedFileTypes", ValueType.STRING, WebformItemType.FILE_UPLOAD),                        // String (e.g., file types)
    MAX_FILES(10L, "maxFiles", ValueType.INTEGER, WebformItemType.FILE_UPLOAD),                                       // Integer (e.g., max files allowed)
    MAX_FILE_SIZE(11L, "maxFileSize", ValueType.INTEGER, WebformItemType.FILE_UPLOAD),                                // Integer (e.g., max file size)
    CUSTOM_TYPES(12L, "customTypes", ValueType.STRING, WebformItemType.FILE_UPLOAD),

    // Salutation (Applicable to 'fullname' item type)
    SALUTATION(13L, "salutation", ValueType.STRING, WebformItemType.FULL_NAME);

    /**
     * Must stay unique: fromId returns the first constant whose ID matches.
     */
    private final Long id;                     // Unique ID for the config
    private final String configKey;            // Lookup key of the config
    private final ValueType valueType;         // Type of value expected
    private final Set<WebformItemType> allowedItemTypes; // Allowed item types for this config

    /**
     * Constructor for each config enum value.
     */
    WebformConfigType(Long id, String configKey, ValueType valueType, WebformItemType... itemTypes) {
        this.id = id;
        this.configKey = configKey;
        this.valueType = valueType;
        // EnumSet.copyOf throws IllegalArgumentException on an empty list, so every constant must
        // name at least one item type or enum initialisation fails. The wrapper keeps callers from
        // changing the shared set.
        this.allowedItemTypes = Collections.unmodifiableSet(EnumSet.copyOf(Arrays.asList(itemTypes)));
    }

    /**
     * Get the unique ID of the config.
     */
    public Long getId() {
        return id;
    }

    /**
     * Get the expected value type.
     */
    public ValueType getValueType() {
        return valueType;
    }

    /**
     * Get the lookup key of this config.
     */
    public String getKey() {
        return configKey;
    }

    /**
     * Get the allowed item types for this config.
     */
    public Set<WebformItemType> getAllowedItemTypes() {
        return allowedItemTypes;
    }

    /**
     * Check if this config is allowed for a specific item type.
     */
    public boolean allowsItemType(WebformItemType itemType) {
        return this.allowedItemTypes.contains(itemType);
    }

    /**
     * Validate if the provided value is compatible with the config's expected type.
     */
    public boolean isValidValue(String value) {
        return valueType.isValid(value);
    }

    /**
     * Fetch WebformConfigType by its key.
     */
    public static WebformConfigType fromKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("Config key must not be null.");
        }

        // Keys match case-sensitively. If two constants shared a key, the later one could never be
        // found.
        return Arrays.stream(values())
                .filter(type -> type.configKey.equals(key))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown config key: '" + key + "'."));
    }

    /**
     * Fetch WebformConfigType by its unique ID.
     */
    public static WebformConfigType fromId(Long id) {
        // A null ID matches nothing and ends in the exception, with "null" in its message.
        return Arrays.stream(values())
                .filter(type -> type.id.equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No WebformConfigType found for ID: " + id));
    }

    /**
     * Validate a list of configurations against an item type.
     *
     * @param itemType The item type being validated.
     * @param configs  Map of config key-value pairs.
     */
    public static void validateConfig(WebformItemType itemType, Map<String, Object> configs) {
        // A null map or a null item type skips validation without any error.
        if (configs == null || itemType == null) {
            return; // Nothing to validate
        }

        // Iterate through each config
        for (Map.Entry<String, Object> entry : configs.entrySet()) {
            // Fetch the matching config type
            WebformConfigType configType = WebformConfigType.fromKey(entry.getKey());

            // Check if the config type is allowed for the given item type
            if (!configType.allowsItemType(itemType)) {
                // The allowed set prints in enum declaration order, e.g. "[ADDRESS, PHONE]".
                throw new IllegalArgumentException("Config '" + entry.getKey() + "' is not allowed for item type '" + itemType.getValue() + "'. Allowed for: " + configType.getAllowedItemTypes());
            }

            // Validate the value type
            String value = entry.getValue() != null ? entry.getValue().toString() : null;

            // Validation stops at the first bad entry. With an unordered map, which entry gets
            // reported is not fixed.
            if (!configType.isValidValue(value)) {
                throw new IllegalArgumentException(
                        "Config '" + entry.getKey() + "' expects a " +
                                configType.getValueType().getTypeName() + " value, got: '" + value + "'.");
            }
        }
    }

    /** The kind of value a config holds, with the check of its text form. */
    public enum ValueType {
        STRING("string"),
        INTEGER("integer"),
        BOOLEAN("boolean"),
        DECIMAL("decimal");

        private final String typeName;

        ValueType(String typeName) {
            this.typeName = typeName;
        }

        /** The name of the type as shown in messages. */
        public String getTypeName() {
            return typeName;
        }

        /** Whether the text is a value of this type; null never is. */
        public boolean isValid(String value) {
            if (value == null) {
                return false;
            }
            try {
                switch (this) {
                    case INTEGER:
                        Integer.parseInt(value.trim());
                        return true;
                    case DECIMAL:
                        new java.math.BigDecimal(value.trim());
                        return true;
                    case BOOLEAN:
                        return "true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim());
                    default:
                        return true;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }
}
