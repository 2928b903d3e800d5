package welroren.secsignerext;

/**
 * A simple {@link TransferObject} with no attributes.
 */
public abstract class AbstractTO extends TransferObject
{
}
