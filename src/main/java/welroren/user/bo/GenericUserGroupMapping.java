package welroren.user.bo;

/**
 * An entity that maps something to a generic user group. Mappings are copied to a tenant with
 * the tenant's own group.
 */
public interface GenericUserGroupMapping extends Cloneable {

	Long getGenericUserGroupId();

	void setGenericUserGroupId(Long genericUserGroupId);

	/** @return the key column names of the mapping */
	String getIdName();

	Object clone() throws CloneNotSupportedException;
}
