/*
 * An archive configuration error carrying only a message, passed up to ConfigCloneException.
 */
package welroren.secsignerext;

public class ArchiveConfigException extends ConfigCloneException {

    private static final long serialVersionUID = -995080828827878612L;

    public ArchiveConfigException(String message) {
        super(message);
    }
}
