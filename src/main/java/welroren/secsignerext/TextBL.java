package welroren.secsignerext;

import welroren.bo.Text;

/**
 * Data access for Text rows; all behaviour comes from AbstractDao.
 */
public class TextBL extends AbstractDao<Text> {

	public TextBL(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Text newEntity() {
		return new Text();
	}
}
