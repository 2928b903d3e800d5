/*
 * Serves an organization's data items over REST. GET without a path segment returns the item map
 * from getDataItemMap, and GET with an id returns one item's attributes. POST creates an item from
 * request parameters, and DELETE removes one or more items by id. Each operation first checks its
 * own permission name and throws a 403 WorkflowException when that permission is missing; the
 * handlers store their result in responseData, which render turns into a details page or a tree
 * list.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;

public class DataItemResource extends AbstractDataResource {

	/**
	 * A first path segment means a single item, read as a Long id; without one the whole item map
	 * is returned.
	 */
	@Override
	protected void doGet(final RequestContext reqCtx, final Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		if (this.hasPathSegments()) {
			this.responseData = this.getDataItemDetails(this.getPathSegmentAsLong(0), reqCtx,
					conn);
		} else {
			this.responseData = this.getDataItemList(reqCtx, conn);
		}
	}

	@Override
	protected void doPost(final RequestContext reqCtx, final Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		// POST takes no id in the path; the new item's id comes from createItem.
		if (this.hasPathSegments()) {
			throw badRequest();
		}
		final Map<String, Object> map;
		map = entityFields(this.createDataItem(reqCtx, conn));
		this.responseData = map;
	}

	@Override
	protected void doDelete(final RequestContext reqCtx, final Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		if (this.hasPathSegments()) {
			// All ids parsed from the first segment are deleted one by one, each with its own
			// permission and child check; a failure stops the loop after the earlier deletes have
			// run.
			final Long[] dataItemIds = this.getIdsFromPath(0).toArray(new Long[0]);
			if (dataItemIds != null) {
				for (final Long dataItemId : dataItemIds) {
					deleteDataItem(dataItemId, reqCtx, conn);
				}
			}
		} else {
			throw badRequest();
		}
	}

	/**
	 * Protected, unlike the other handlers, and returns the map built by getDataItemMap, so the
	 * "usergroup" parameter narrows the list.
	 */
	protected Map<String, Object> getDataItemList(final RequestContext reqCtx,
			final Connection conn) throws SQLException, ServiceException, WorkflowException {
		if (!this.hasPermission(
				"welroren.secsignid.rest.v1.DataItem.getDataItemList")) {
			throw new WorkflowException("User '"
					+ session.getUserName()
					+ "' is not allowed to get list of data items.", 403);
		}
		return getDataItemMap(reqCtx, conn);
	}

	private final Map<String, Object> getDataItemDetails(
			final Long dataItemId, final RequestContext reqCtx,
			final Connection conn) throws SQLException, ServiceException, WorkflowException {
		if (!this.hasPermission(
				"welroren.secsignid.rest.v1.DataItem.getDataItemDetails")) {
			throw new WorkflowException("User '"
					+ session.getUserName()
					+ "' is not allowed to get details of a data item.", 403);
		}
		final Map<String, Object> map;
		// The lookup is scoped to the caller's organization id, and its result goes straight into
		// entityFields.
		final DataItem dataItem = DaoFactory.getDao(DataItemDao.class)
				.getByIdAndOrg(dataItemId, this.getOrgId(), conn);
		map = entityFields(dataItem);
		return map;
	}

	private final void deleteDataItem(final Long dataItemId, final RequestContext reqCtx, final Connection conn)
			throws WorkflowException, ServiceException, SQLException {
		if (!this.hasPermission(
				"welroren.secsignid.rest.v1.DataItem.deleteDataItem")) {
			throw new WorkflowException("User '"
					+ session.getUserName()
					+ "' is not allowed to delete data item.", 403);
		}
		final DataItemAccessHandler dataItemAccessHandler = new DataItemAccessHandler(reqCtx, this.getDatabase());
		final DataItemDao dataItemDao = new DataItemDao(reqCtx, this.getDatabase());

		// Check that data item to delete has no children
		final DataItem filter = new DataItem();
		filter.setParentId(dataItemId);
		filter.setOrgId(this.getOrgId());

		final long children = dataItemDao.countChildren(filter, conn);
		if (children > 0) {
			// For example, an item with 3 child items is refused with "...has 3 children data
			// items." before anything is deleted.
			throw new WorkflowException("Cannot delete data item because it has "
				+ children + " children data items.");
		}

		// Delete data item accesses to given data item id
		final DataItemAccess dataItemAccessFilter = new DataItemAccess();
		// Accesses are deleted by data item id alone and before the item, so they are already gone
		// if the item delete below fails.
		dataItemAccessFilter.setDataItemId(dataItemId);
		dataItemAccessHandler.delete(dataItemAccessFilter, conn);

		// Delete data item
		final DataItem dataItemFilter = new DataItem();
		dataItemFilter.setId(dataItemId);
		dataItemFilter.setOrgId(this.getOrgId());

		final long deleted = dataItemDao.deleteByItem(dataItemFilter, conn);
		// Any count other than one, including 0 for an id not found in this organization, raises a
		// ServiceException.
		if (deleted != 1) {
			throw new ServiceException("Deleted "
					+ deleted + " dataitems with ID " + dataItemId
					+ ". Must be exactly 1!");
		}
	}

	private final DataItem createDataItem(final RequestContext reqCtx, final Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		if (!this.hasPermission(
				"welroren.secsignid.rest.v1.DataItem.createDataItem")) {
			throw new WorkflowException("User '"
					+ session.getUserName()
					+ "' is not allowed to create data item.", 403);
		}
		final String newDataItemName = getParameter("dataitem");
		if (newDataItemName == null) {
			throw badRequest();
		}
		// Only "dataitem" is required. The description defaults to that name untrimmed, while the
		// stored name is trimmed. A non-numeric "parentid" makes Long.valueOf throw
		// NumberFormatException.
		String newDataItemDes = getParameter("description");
		if (newDataItemDes == null) {
			newDataItemDes = newDataItemName;
		}
		final String parentIdStr = getParameter("parentid");
		Long parentId = null;
		if (parentIdStr != null) {
			parentId = Long.valueOf(parentIdStr);
		}

		final DataItemDao dataItemDao = new DataItemDao(reqCtx,
				this.getDatabase());
		final Long dataItemId;
		try {
			dataItemId = dataItemDao.createItem(newDataItemName.trim(),
					newDataItemDes, parentId, this.getOrgId(),
					conn);
		} catch (final ValidationException e) {
			throw newException("Cannot create dataitem '"
					+ newDataItemName + "'", e);
		}

		// Re-read after creation so the response carries the stored item with its generated id.
		return dataItemDao.findDataItem(dataItemId, conn);
	}

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		// The same dashboard sessions as the read-only data process resource.
		return DASHBOARD_SESSION_TYPES;
	}

	@Override
	public StringBuilder render() {
		StringBuilder builder;
		// With a path segment, the details page gets responseData appended as JSON; otherwise the
		// id-to-item map is rendered as a "dataitem" tree.
		if (this.hasPathSegments()) {
			builder = loadPattern("pattern/pattern_dataitem_details.html");
			StringUtils.appendBlock(builder, JsonUtil.toJson(this.responseData));
		} else {
			// Tree view of the data items
			builder = PatternRenderer.buildTreeList(this,
					this.responseData, null, "dataitem", true, false);
		}
		return builder;
	}

}
