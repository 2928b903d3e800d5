package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * How a user ID came to be created, recorded with it: the origin type id (table UserOriginType)
 * and a note naming the source, for example the LDAP server or the action.
 */
public final class AuditEntry {

	private final int originTypeId;
	private final String note;

	public AuditEntry(int originTypeId, @NotNull String note) {
		this.originTypeId = originTypeId;
		this.note = note;
	}

	public int getOriginTypeId() {
		return originTypeId;
	}

	@NotNull
	public String getNote() {
		return note;
	}
}
