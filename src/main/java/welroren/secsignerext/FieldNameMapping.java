package welroren.secsignerext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FieldNameMapping
{
	private Map<String, String> mapping;

	/** @param mapping the transfer object's lower-case setter name per lower-case entity getter name */
	public FieldNameMapping(@NotNull Map<String, String> mapping)
	{
		this.mapping = mapping;
	}
	
	public @NotNull String resolve(@NotNull String key)
	{
		// Keys without an entry resolve to themselves; TransferObject passes lower-case names.
		return BooleanUtil.valueOrDefault(mapping.get(key), key);
	}
}
