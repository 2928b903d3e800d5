package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * Converts loosely typed request values (JSON numbers arrive as Long) to the String values that
 * the ID profile config stores for index maps and default visibilities.
 */
public final class ValueConverter
{
	private ValueConverter()
	{
	}

	@Nullable
	public static String convertIndexValue(@Nullable Object value)
	{
		return value == null ? null : String.valueOf(value);
	}

	@Nullable
	public static String convertDefaultValue(@Nullable Object value)
	{
		return value == null ? null : String.valueOf(value);
	}
}
