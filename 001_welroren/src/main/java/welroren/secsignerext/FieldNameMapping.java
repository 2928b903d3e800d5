package welroren.secsignerext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FieldNameMapping
{
	private Map<String, String> mapping;
	
	public @NotNull String resolve(@NotNull String key)
	{
		// Keys without an entry resolve to themselves; TransferObject passes lower-case names.
		return BooleanUtil.valueOrDefault(mapping.get(key), key);
	}
}
