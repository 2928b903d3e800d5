package welroren.secsignerext;

import welroren.secpki.bo.ArchMailTopic;

/**
 * Data access for ArchMailTopic rows; all behaviour comes from AbstractDao.
 */
public class ArchMailTopicDao extends AbstractDao<ArchMailTopic> {

	public ArchMailTopicDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ArchMailTopic newEntity() {
		return new ArchMailTopic();
	}
}
