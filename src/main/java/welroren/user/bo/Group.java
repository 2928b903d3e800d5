package welroren.user.bo;

/**
 * A user group of an organisation, local (UserGroup) or from an external directory
 * (ExtUserGroup).
 */
public interface Group {

	Long getOrgId();

	String getName();
}
