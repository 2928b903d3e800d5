/*
 * Data access object for ReceiverType; newEntity hands the AbstractDao base a new, empty
 * ReceiverType.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.ReceiverType;

public class ReceiverTypeDao extends AbstractDao<ReceiverType> {

	public ReceiverTypeDao(RequestContext context, DbSessionConfig config) {
		super(context, config);
	}

	@Override
	protected ReceiverType newEntity() {
		return(new ReceiverType());
	}

}
