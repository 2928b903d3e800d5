package welroren.secsignerext;

/**
 * Kinds of data an ArchMetadata entry holds, each with its stored value.
 */
public enum MetadataType {
    DOCUMENT_NAME(1),
    WORKFLOW_STEP_COUNT(2);

    private final Integer value;

    MetadataType(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return this.value;
    }
}
