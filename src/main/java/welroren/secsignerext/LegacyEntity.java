package welroren.secsignerext;

import java.io.Serial;

/**
 * Deprecated base class
 */
@Deprecated
public abstract class LegacyEntity extends ValidationException {

    @Serial
    private static final long serialVersionUID = 20201116001L;

    /**
     * Constructor
     *
     * @param entity  Entity to which the error occurred.
     * @param message Message.
     * @param field   Field.
     */
    public LegacyEntity(final Entity entity, final String message, final Long field) {
        // Passes all arguments unchanged to ValidationException; field is a Long id, not a field
        // name.
        super(entity, message, field);
    }

}
