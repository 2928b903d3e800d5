package welroren.secsignerext;

import welroren.bo.SigAnnotation;

/**
 * Data access for SigAnnotation rows: the signature annotations of an organisation.
 */
public class SigAnnotationConfigDto extends AbstractDao<SigAnnotation> {

	public SigAnnotationConfigDto(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SigAnnotation newEntity() {
		return new SigAnnotation();
	}
}
