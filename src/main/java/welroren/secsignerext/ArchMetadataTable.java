package welroren.secsignerext;

import welroren.archive.bo.ArchMetadata;

/**
 * Data access for ArchMetadata rows; all behaviour comes from AbstractDao.
 */
public class ArchMetadataTable extends AbstractDao<ArchMetadata> {

	public ArchMetadataTable(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ArchMetadata newEntity() {
		return new ArchMetadata();
	}
}
