package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;

/**
 * Data access for the data items of the orgs: named entries of a tree that user groups are
 * granted access to.
 */
public class DataItemDao extends AbstractDao<DataItem> {

	public DataItemDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected DataItem newEntity() {
		return new DataItem();
	}

	@NotNull
	public List<DataItem> findMatching(@NotNull DataItem filter, @NotNull Connection con) throws SQLException {
		return findByExample(filter, con);
	}

	/** @return the item with the id, or null if there is none */
	@Nullable
	public DataItem findDataItem(@NotNull Long dataItemId, @NotNull Connection con) throws SQLException, ServiceException {
		return findById(dataItemId, con);
	}

	/** @return the org's item with the id, or null if the org has none such */
	@Nullable
	public DataItem getByIdAndOrg(@NotNull Long dataItemId, @NotNull Long orgId, @NotNull Connection con) throws SQLException {
		DataItem filter = new DataItem();
		filter.setId(dataItemId);
		filter.setOrgId(orgId);
		return CollectionUtil.getFirst(findByExample(filter, con));
	}

	/** @return how many items match the filter, which names the parent */
	public long countChildren(@NotNull DataItem filter, @NotNull Connection con) throws SQLException {
		return count(filter, con);
	}

	/** @return how many items matching the filter were deleted */
	public long deleteByItem(@NotNull DataItem filter, @NotNull Connection con) throws SQLException, ServiceException {
		return delete(filter, con);
	}

	/** Stores a new item of the org under the parent (none for a top-level item). @return its id */
	@NotNull
	public Long createItem(@NotNull String title, String description, @Nullable Long parentId, @NotNull Long orgId, @NotNull Connection con)
			throws ValidationException, SQLException, ServiceException {
		DataItem item = new DataItem();
		item.setTitle(title);
		item.setDescription(description);
		item.setParentId(parentId);
		item.setOrgId(orgId);
		insert(item, con);
		return item.getId();
	}

	/** @return the items the user group has access to (DataItemAccess); none for a null group */
	@NotNull
	public List<DataItem> findByUserGroup(@Nullable Long userGroupId, @NotNull Connection con) throws SQLException, ServiceException {
		List<DataItem> items = new ArrayList<>();
		if (userGroupId == null) {
			return items;
		}
		DataItemAccess filter = new DataItemAccess();
		filter.setUserGroupId(userGroupId);
		for (DataItemAccess access : new DataItemAccessHandler(requestContext, dbSessionConfig).findByExample(filter, con)) {
			DataItem item = access.getDataItemId() == null ? null : findById(access.getDataItemId(), con);
			if (item != null) {
				items.add(item);
			}
		}
		return items;
	}
}
