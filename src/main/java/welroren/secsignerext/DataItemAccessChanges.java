package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.DataItemAccess;

/**
 * The changes of the data item accesses of user groups to store in one go: the accesses added and
 * the accesses removed (either list may be null for none).
 */
public class DataItemAccessChanges {

	@Nullable
	private final List<DataItemAccess> added;
	@Nullable
	private final List<DataItemAccess> removed;

	public DataItemAccessChanges(@Nullable List<DataItemAccess> added, @Nullable List<DataItemAccess> removed) {
		this.added = added;
		this.removed = removed;
	}

	@Nullable
	public List<DataItemAccess> getAdded() {
		return added;
	}

	@Nullable
	public List<DataItemAccess> getRemoved() {
		return removed;
	}
}
