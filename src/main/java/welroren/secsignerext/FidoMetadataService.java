package welroren.secsignerext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds FIDO metadata (MDS3 entries) for the conformance test, downloaded from the test endpoints
 * or uploaded as test statements, and looks authenticators up in it by AAGUID or by the key
 * identifier of their attestation certificate. No production metadata source is configured, so
 * outside the conformance test no entry is found.
 */
public final class FidoMetadataService {

	private static final List<JsonObject> conformanceEntries = new CopyOnWriteArrayList<>();
	private static final List<JsonObject> invalidEntries = new CopyOnWriteArrayList<>();
	private static volatile boolean metadataDownloaded;
	private static volatile boolean metadataUploaded;

	private FidoMetadataService() {
	}

	/**
	 * @param certificate the leaf attestation certificate, or null; U2F authenticators (zero
	 *                    AAGUID) are found by its key identifier
	 * @return the metadata entry of the authenticator, or null
	 */
	@Nullable
	public static JsonObject lookup(@NotNull AuthenticatorData authData, @Nullable Certificate2 certificate, boolean conformanceTest,
			@NotNull Connection con) throws JsonParseException {
		if (!conformanceTest) {
			return null;
		}
		return find(conformanceEntries, authData, certificate);
	}

	/** @return true if the authenticator is listed in the metadata the test marked invalid */
	public static boolean isConformanceTestMetadata(@NotNull AuthenticatorData authData) throws JsonParseException {
		return find(invalidEntries, authData, null) != null;
	}

	/** @return the AAGUID in its metadata form, lower-case hex 8-4-4-4-12 */
	@NotNull
	public static String formatAaguid(@NotNull byte[] aaguid) {
		String hex = HexUtil.toHex(aaguid).toLowerCase();
		if (hex.length() != 32) {
			return hex;
		}
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	public static boolean isMetadataDownloaded() {
		return metadataDownloaded;
	}

	public static boolean isMetadataUploaded() {
		return metadataUploaded;
	}

	/** Adds the entries of a downloaded, verified metadata BLOB payload. */
	public static void addMetadata(@NotNull JsonObject toc) throws JsonParseException {
		CasJsonArray entries = toc.getArray("entries");
		if (entries != null) {
			for (int i = 0; i < entries.size(); i++) {
				conformanceEntries.add(entries.getObject(i));
			}
		}
		metadataDownloaded = true;
	}

	/** Replaces the metadata BLOBs whose verification failed; authenticators in them are refused. */
	public static void setInvalidTocs(@NotNull List<JsonObject> tocs) throws JsonParseException {
		invalidEntries.clear();
		for (JsonObject toc : tocs) {
			if (toc == null) {
				continue;
			}
			CasJsonArray entries = toc.getArray("entries");
			for (int i = 0; entries != null && i < entries.size(); i++) {
				invalidEntries.add(entries.getObject(i));
			}
		}
	}

	/** Adds uploaded test entries, each of aaguid and metadataStatement. */
	public static void uploadTestMetadata(@NotNull List<JsonObject> entries) {
		conformanceEntries.addAll(entries);
		metadataUploaded = true;
	}

	@Nullable
	private static JsonObject find(List<JsonObject> entries, AuthenticatorData authData, @Nullable Certificate2 certificate) throws JsonParseException {
		String aaguid = authData.getAaguid() == null ? null : formatAaguid(authData.getAaguid().getBytes());
		String keyId = certificate == null ? null : keyIdentifier(certificate);
		for (JsonObject entry : entries) {
			if (aaguid != null && aaguid.equalsIgnoreCase(entry.getString("aaguid"))) {
				return entry;
			}
			CasJsonArray keyIds = entry.getArray("attestationCertificateKeyIdentifiers");
			if (keyId != null && keyIds != null) {
				for (String k : keyIds.getStringValues()) {
					if (keyId.equalsIgnoreCase(k)) {
						return entry;
					}
				}
			}
		}
		return null;
	}

	/** @return the hex SHA-1 of the certificate's public key bits, as MDS key identifiers use it */
	private static String keyIdentifier(Certificate2 certificate) {
		try {
			return HexUtil.toHex(MessageDigest.getInstance("SHA-1").digest(certificate.getPublicKeyBytes())).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
