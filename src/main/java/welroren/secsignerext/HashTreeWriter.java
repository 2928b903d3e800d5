package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.IncrHashTree;
import welroren.secpki.bo.IncrHashTreeMsg;

/**
 * Adds hashes to the incremental hash tree of an organisation: each hash is one IncrHashTreeMsg
 * row of the tree.
 */
public class HashTreeWriter extends AbstractDao<IncrHashTreeMsg> {

	public HashTreeWriter(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected IncrHashTreeMsg newEntity() {
		return new IncrHashTreeMsg();
	}

	/**
	 * Adds the hash to the given tree, or with null to the organisation's tree in its default state,
	 * which is created if there is none.
	 */
	public void addHash(@NotNull byte[] hash, @Nullable Long treeId, @NotNull Long orgId, @NotNull Long hashType,
			@NotNull Connection con) throws ServiceException, SQLException {
		IncrHashTreeMsg msg = new IncrHashTreeMsg();
		msg.setIncrHashTreeId(treeId != null ? treeId : findOrCreateTree(orgId, con));
		msg.setHashValue(HexUtil.toHex(hash));
		msg.setHashType(hashType);
		try {
			insert(msg, con);
		} catch (ValidationException e) {
			throw new ServiceException("Cannot add a hash to the hash tree of org " + orgId, e);
		}
	}

	private Long findOrCreateTree(@NotNull Long orgId, @NotNull Connection con) throws ServiceException, SQLException {
		IncrHashTree filter = new IncrHashTree();
		filter.setOrgId(orgId);
		filter.setState(IncrHashTree.DEFAULT_STATE);
		List<IncrHashTree> trees = DaoFactory.getDao(IncrHashTreeDao.class).findByExample(filter, con);
		if (!trees.isEmpty()) {
			return trees.get(0).getId();
		}
		try {
			DaoFactory.getDao(IncrHashTreeDao.class).insert(filter, con);
		} catch (ValidationException e) {
			throw new ServiceException("Cannot create the hash tree of org " + orgId, e);
		}
		return filter.getId();
	}
}
