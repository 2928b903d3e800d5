package welroren.secsignerext;

/**
 * Unchecked failure while changing a seal configuration or its group mappings; thrown from the
 * callbacks run by OrgConfigService.
 */
public class SealConfigException extends ArchiveStateException {

    private static final long serialVersionUID = 1L;

    public SealConfigException(String message) {
        super(message);
    }

    public SealConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
