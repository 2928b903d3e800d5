package welroren.secsignerext;

import welroren.archive.bo.ArchDocument;

/**
 * Data access for ArchDocument rows; all behaviour comes from AbstractDao.
 */
public class ArchDocumentTable extends AbstractDao<ArchDocument> {

	public ArchDocumentTable(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ArchDocument newEntity() {
		return new ArchDocument();
	}
}
