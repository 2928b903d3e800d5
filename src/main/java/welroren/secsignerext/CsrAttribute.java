package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * An attribute of a PKCS#10 certification request other than the extension request: its type and
 * DER-encoded values.
 */
public class CsrAttribute {

	private final ObjectIdentifier oid;
	private final byte[] values;

	public CsrAttribute(@NotNull ObjectIdentifier oid, @NotNull byte[] values) {
		this.oid = oid;
		this.values = values;
	}

	public ObjectIdentifier getOid() {
		return oid;
	}

	/** @return the DER encoding of the attribute's SET of values */
	public byte[] getValues() {
		return values.clone();
	}
}
