package welroren.secsignerext;

/**
 * Context used when converting {@link TransferObject}s into maps.
 */
public class ConversionContext extends ClassHolder<TransferObject>
{
	/**
	 * Holds TransferObject.class as its held class.
	 */
	public ConversionContext()
	{
		super(TransferObject.class);
	}
}
