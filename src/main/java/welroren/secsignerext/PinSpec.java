package welroren.secsignerext;

/**
 * A card that tells its PIN type, maximal PIN length and whether its transport PIN is still set.
 */
public interface PinSpec {

	boolean hasTransportPin();

	String getPinType();

	int getMaxPinLength();
}
