/*
 * Holds group assignment data for an organisation; convertValue coerces the groupIds and add keys
 * itself during map filling and passes every other key to the default conversion.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

public class GroupAssignmentTO extends TransferObject
{
	private static final long serialVersionUID = 20250910001L;
	
	private Boolean addFlag;
	
	private List<String> groupNames;
	
	private List<Long> groupIds;
	
	private Long orgId;

	public Boolean getAddFlag()
	{
		return addFlag;
	}

	public List<String> getGroupNames()
	{
		return groupNames;
	}

	public List<Long> getGroupIds()
	{
		return groupIds;
	}
	
	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Object convertValue(String key, Object value, Class<?> ttype)
	{
		if (key.equalsIgnoreCase("groupIds"))
		{
			// Entries are parsed through their text form, so 7 and "7" both give 7L; a non-list or
			// empty value yields an empty list, never null.
			List<Long> ids = new ArrayList<>();
			if (value instanceof List && !((List<Object>) value).isEmpty())
			{
				for (Object entry : (List<Object>) value)
				{
					ids.add(Long.valueOf(String.valueOf(entry)));
				}
			}
			return ids;
		}
		else if (key.equalsIgnoreCase("add"))
		{
			// Only the text true, in any case, gives true; null and every other value give false.
			return Boolean.valueOf(String.valueOf(value));
		}
		return super.convertValue(key, value, ttype);
	}
}
