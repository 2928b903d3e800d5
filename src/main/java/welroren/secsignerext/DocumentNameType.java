/*
 * Lists three modes for a document name, each carrying a lowercase text value. fromValue maps text
 * back to a constant and falls back to STANDARD.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public enum DocumentNameType
{
	STANDARD("standard"),
	MASKED("masked"),
	ANONYMIZED("anonymized");
	
	@NotNull
	private final String value;
	
	DocumentNameType(@NotNull final String name)
	{
		this.value = Objects.requireNonNull(name, "Name is null for SignMeDocumentName");
	}
	
	@NotNull
	public String getValue()
	{
		return this.value;
	}
	
	/**
	 * Blank input returns STANDARD without a warning. Matching ignores case, so "MASKED" yields
	 * MASKED. Unknown text logs a warning and also returns STANDARD, so the result is never null.
	 */
	@NotNull
	public static DocumentNameType fromValue(final String value)
	{
		if (StringUtils.isBlank(value))
		{
			return DocumentNameType.STANDARD;
		}
		
		for (final DocumentNameType type : DocumentNameType.values())
		{
			if (type.getValue().equalsIgnoreCase(value))
			{
				return type;
			}
		}
		
		Logger.warn("Could not find an enum instance of SignMeDocumentName for name '" + value + "'.");
		return DocumentNameType.STANDARD;
	}	
}
