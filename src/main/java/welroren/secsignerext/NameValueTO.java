/*
 * Mutable holder for a name, a description and an untyped value, shaped like KeyValueTO, with
 * getter and setter pairs that TransferObject's map conversion works through.
 */
package welroren.secsignerext;

public class NameValueTO extends TransferObject
{
	private static final long serialVersionUID = 2025_05_06_001L;
	
	private String name;
	
	private String description;

	private Object value;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}
}
