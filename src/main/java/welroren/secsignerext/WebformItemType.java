package welroren.secsignerext;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Each ID is what WebformItemConverter stores as the item type ID. fromId relies on IDs being
 * unique.
 */
public enum WebformItemType {
    SHORT_ANSWER (1L,"short_answer"),
    PARAGRAPH (2L,"paragraph"),
    MULTIPLE_CHOICE (3L,"multiple_choice"),
    CHECKBOXES (4L,"checkboxes"),
    DROPDOWN (5L,"dropdown"),
    DATE (6L,"date"),
    TIME (7L,"time"),
    RATING(8L,"rating"),
    FILE_UPLOAD(9L,"file_upload"),
    FULL_NAME(10L,"fullname"),
    ADDRESS(11L,"address"),
    EMAIL(12L,"email"),
    PHONE(13L,"phone"),
    NUMBER(14L, "number");

    private final Long id;
    private final String value;

    WebformItemType(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    public Long getId() {
        return id;
    }
    public String getValue() {
        return value;
    }

    /**
     * Find the enum value by ID.
     *
     * @param id The ID to search for.
     * @return The corresponding enum value.
     * @throws IllegalArgumentException if no value is found.
     */
    public static WebformItemType fromId(Long id) {
        // A null or unknown ID throws rather than falling back to a default.
        return Arrays.stream(WebformItemType.values())
                .filter(type -> type.id.equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No WebformItemType found for ID: ="
                        + id));
    }

    /**
     * Find the enum value by value string.
     *
     * @param value The value string to search for.
     * @return The corresponding enum value.
     */
    public static WebformItemType fromValue(String value) {
        // Matching ignores case, e.g. "FULLNAME" finds FULL_NAME. A null or unknown value quietly
        // becomes SHORT_ANSWER instead of failing.
        return Arrays.stream(WebformItemType.values())
                .filter(type -> type.value.equalsIgnoreCase(value)) // Case-insensitive match
                .findFirst()
                .orElse(SHORT_ANSWER); // Default to SHORT_ANSWER if no match is found
    }

    /**
     * Checks if the given value corresponds to a multiple-choice question type.
     *
     * @param value The item type value (as a string) to check.
     * @return true if the item is a multiple-choice type (MULTIPLE_CHOICE, CHECKBOXES, DROPDOWN), false otherwise.
     */
    public static boolean isMultipleChoice(String value) {
        if (value == null) {
            return false;
        }

        // Only these three types count. Matching ignores case.
        return Stream.of(MULTIPLE_CHOICE, CHECKBOXES, DROPDOWN)
                .anyMatch(type -> type.value.equalsIgnoreCase(value));
    }



}
