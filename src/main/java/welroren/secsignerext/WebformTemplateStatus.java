/*
 * Lists the three template states, each with a numeric id and an upper-case text value, and looks
 * them up by either one.
 */
package welroren.secsignerext;

import java.util.Arrays;

public enum WebformTemplateStatus {
    DRAFT(1L,"DRAFT"),                // Form is in draft state
    PUBLISHED(2L, "PUBLISHED"),          // Form is published and active
    ARCHIVED(3L, "ARCHIVED");           // Form is no longer active

    private final Long id;
    private final String value;

    WebformTemplateStatus(Long id, String value) {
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
     * An id other than 1, 2 or 3, including null, throws IllegalArgumentException. Long.equals
     * compares values, so any Long holding 2 finds PUBLISHED.
     */
    public static WebformTemplateStatus fromId(Long id) {
        return Arrays.stream(WebformTemplateStatus.values())
                .filter(status -> status.id.equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No WebformTemplateStatus found for ID: " + id));
    }

    /**
     * Text matches case-insensitively, so "published" gives PUBLISHED. Unknown or null text gives
     * DRAFT instead of an error.
     */
    public static WebformTemplateStatus fromValue(String value) {
        return Arrays.stream(WebformTemplateStatus.values())
                .filter(status -> status.value.equalsIgnoreCase(value))
                .findFirst()
                .orElse(DRAFT);// Default to DRAFT
    }
}
