package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * WebAuthn authenticator data: RP ID hash, flags, sign count and, when the AT flag is set, the
 * attested credential data (AAGUID, credential id, COSE public key).
 */
public class AuthenticatorData {

	private static final int FLAG_UP = 0x01, FLAG_UV = 0x04, FLAG_BE = 0x08, FLAG_BS = 0x10, FLAG_AT = 0x40;

	private final byte[] rawData;
	private final int flags;
	private final long signCount;
	private byte[] aaguid;
	private byte[] credentialId;
	private byte[] credentialPublicKey;
	private Map<Long, Object> publicKeyParameters;

	public AuthenticatorData(@NotNull byte[] rawData) throws IOException {
		if (rawData.length < 37) {
			throw new IOException("Authenticator data too short: " + rawData.length + " bytes");
		}
		this.rawData = rawData.clone();
		ByteBuffer buf = ByteBuffer.wrap(rawData);
		buf.position(32);
		flags = buf.get() & 0xff;
		signCount = buf.getInt() & 0xffffffffL;
		if ((flags & FLAG_AT) != 0) {
			aaguid = new byte[16];
			buf.get(aaguid);
			int idLength = buf.getShort() & 0xffff;
			credentialId = new byte[idLength];
			buf.get(credentialId);
			int keyStart = buf.position();
			ByteArrayInputStream in = new ByteArrayInputStream(rawData, keyStart, rawData.length - keyStart);
			publicKeyParameters = CoseKeys.parseMap(new CborReader(in));
			credentialPublicKey = Arrays.copyOfRange(rawData, keyStart, rawData.length - in.available());
		}
	}

	public SortableBytes getRawData() {
		return new SortableBytes(rawData);
	}

	public SortableBytes getRpIdHash() {
		return new SortableBytes(Arrays.copyOf(rawData, 32));
	}

	public boolean isUserPresent() {
		return (flags & FLAG_UP) != 0;
	}

	public boolean isUserVerified() {
		return (flags & FLAG_UV) != 0;
	}

	public boolean isBackupEligible() {
		return (flags & FLAG_BE) != 0;
	}

	public boolean isBackupState() {
		return (flags & FLAG_BS) != 0;
	}

	public long getSignCount() {
		return signCount;
	}

	/** @return the AAGUID, or null without attested credential data */
	@Nullable
	public SortableBytes getAaguid() {
		return aaguid == null ? null : new SortableBytes(aaguid);
	}

	@Nullable
	public SortableBytes getCredentialId() {
		return credentialId == null ? null : new SortableBytes(credentialId);
	}

	/** @return the COSE-encoded credential public key as it stands in the data */
	@Nullable
	public SortableBytes getCredentialPublicKey() {
		return credentialPublicKey == null ? null : new SortableBytes(credentialPublicKey);
	}

	/** @return the credential public key parsed by {@link CoseKeys#parse(byte[])} */
	@Nullable
	public Map<Long, Object> getPublicKeyParameters() {
		return publicKeyParameters;
	}

	@Override
	public String toString() {
		return "AuthenticatorData [flags=" + Integer.toHexString(flags) + ", signCount=" + signCount
				+ (aaguid != null ? ", aaguid=" + HexUtil.toHex(aaguid) : "") + "]";
	}
}
