package welroren.secsignerext;

/**
 * Transfer object without attributes.
 */
public class EmptyTO extends TransferObject
{
	/**
	 * Keep this value fixed so that serialized instances stay readable.
	 */
	private static final long serialVersionUID = 202402132001L;
}
