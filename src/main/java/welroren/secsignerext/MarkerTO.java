package welroren.secsignerext;

/**
 * A marker transfer object without fields.
 */
public class MarkerTO extends TransferObject
{
}
