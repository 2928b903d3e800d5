package welroren.secsignerext;

/**
 * What an archive search filter compares, by the label the request names it with: a column of the
 * archived portfolio, or the values of one kind of its archive filters. Texts are compared for
 * (in)equality only, numbers with any {@link Operator}.
 */
public enum FilterType {

    WORKFLOW_NAME("workflow name", "name", null, false),
    TEMPLATE_NAME("template name", "templateName", null, false),
    STATUS("status", "workflPfStatusId", null, true),
    SIGNER("signer", null, ArchFilterType.SIGNER, false),
    SIGNER_ID("signer id", null, ArchFilterType.SIGNER_ID, false),
    DOCUMENT_NAME("document name", null, ArchFilterType.DOCUMENT_NAME, false);

    private final String label;
    private final String columnName;
    private final ArchFilterType filterType;
    private final boolean numeric;

    FilterType(String label, String columnName, ArchFilterType filterType, boolean numeric) {
        this.label = label;
        this.columnName = columnName;
        this.filterType = filterType;
        this.numeric = numeric;
    }

    /** @return the type of the label, ignoring case; an unknown one throws IllegalArgumentException */
    public static FilterType fromLabel(String label) {
        for (FilterType type : values()) {
            if (type.label.equalsIgnoreCase(label)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown filter type: " + label);
    }

    public boolean isPortfolioColumn() {
        return columnName != null;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isFilterColumn() {
        return filterType != null;
    }

    public ArchFilterType getFilterType() {
        return filterType;
    }

    /** @return the value as the column holds it: a number for numeric types, else the text */
    public Object parseValue(String value) {
        return numeric && value != null ? Long.valueOf(value.trim()) : value;
    }

    /** @return whether the operator can't compare values of this type */
    public boolean isInvalidOperator(Operator operator) {
        return !numeric && operator != Operator.EQUAL && operator != Operator.NOT_EQUAL;
    }
}
