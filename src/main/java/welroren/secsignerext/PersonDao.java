package welroren.secsignerext;

import welroren.user.bo.Person;

/**
 * Data access for Person rows; all behaviour comes from AbstractDao.
 */
public class PersonDao extends AbstractDao<Person> {

	public PersonDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Person newEntity() {
		return new Person();
	}
}
