package welroren.mobile.bo;

/**
 * Names of the device types a mobile app reports at registration: 1 iOS, 2 Android, 3 macOS.
 * Any other ID is shown as its number.
 */
public final class MobileDeviceType
{
	private static final String[] NAMES = { null, "iOS", "Android", "macOS" };

	private MobileDeviceType()
	{
	}

	/** The name of the device type, or the ID as text if it is not known (null stays null). */
	public static String nameOf(Integer id)
	{
		if (id == null)
			return null;
		return id > 0 && id < NAMES.length ? NAMES[id] : String.valueOf(id);
	}
}
