package welroren.secsignerext;

/**
 * Kinds of data an ArchFilter can hold, each with its stored value.
 */
public enum ArchFilterType {
    /**
     * findRecentByFilterType matches on these numbers, so changing one stops stored rows from
     * matching.
     */
    SIGNER(1L),
    SIGNER_ID(2L),
    QUERY_TERMS(3L),
    DOCUMENT_NAME(4L);

    private final Long value;

    ArchFilterType(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return this.value;
    }
}
