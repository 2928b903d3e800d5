package welroren.bo;

/**
 * A schedule run for one organisation (table OrgSchedule); its process works on the data of
 * {@link #getOrgId()}.
 */
public class OrgSchedule extends Schedule {

	private static final long serialVersionUID = 20260101001L;
}
