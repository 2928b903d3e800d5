package welroren.secsignerext;

/**
 * Transfer object without fields.
 */
public class NoFieldsTO extends TransferObject
{
}
