/*
 * Mutable holder for a name, a description and a value of any type, with public getter and setter
 * pairs through which TransferObject's map conversion reads and fills them.
 */
package welroren.secsignerext;

public class KeyValueTO extends TransferObject
{
	private static final long serialVersionUID = 20260324001L;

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
