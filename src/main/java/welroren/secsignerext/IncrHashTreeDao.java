/*
 * Data access for IncrHashTree rows. Its save resets the tree's state before handing the tree to
 * the inherited save.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.IncrHashTree;

public class IncrHashTreeDao extends AbstractDao<IncrHashTree> {

	public IncrHashTreeDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}
	
	
	@Override
	protected IncrHashTree newEntity() {
		return new IncrHashTree();
	}

	@Override
	public void save(@NotNull IncrHashTree tree, Connection con) throws SQLException, ServiceException, ValidationException {
		
		// Whatever state the caller set is overwritten with DEFAULT_STATE, so every tree saved
		// through this class is stored in that state.
		tree.setState(IncrHashTree.DEFAULT_STATE);
		super.save(tree, con);	
	}

}
