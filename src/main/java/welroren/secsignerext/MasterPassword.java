package welroren.secsignerext;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

/**
 * The server's master password, which encrypts the key passwords of soft sign units stored in the
 * database: AES-256-GCM under a PBKDF2 key (HMAC-SHA256, 100000 rounds, random salt), Base64 of
 * salt, IV and cipher text. It is taken from the server settings ({@code masterPassword}).
 */
public final class MasterPassword {

	private static final int SALT_LENGTH = 16, IV_LENGTH = 12, ROUNDS = 100000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private MasterPassword() {
	}

	/** @return whether a master password is configured */
	public static boolean isEntered() {
		String password = password();
		return password != null && !password.isEmpty();
	}

	/** @throws GeneralSecurityException if no master password is configured */
	@NotNull
	public static String encrypt(@NotNull String plainText) throws GeneralSecurityException {
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(salt);
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(salt), new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return Base64Codec.encode(ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + encrypted.length).put(salt).put(iv).put(encrypted).array());
	}

	/** @throws GeneralSecurityException if no master password is configured or the text was not encrypted under it */
	@NotNull
	public static String decrypt(@NotNull String encryptedText) throws GeneralSecurityException {
		byte[] data = Base64Codec.decode(encryptedText);
		if (data.length <= SALT_LENGTH + IV_LENGTH) {
			throw new GeneralSecurityException("The encrypted password is too short.");
		}
		ByteBuffer buf = ByteBuffer.wrap(data);
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		buf.get(salt).get(iv);
		byte[] encrypted = new byte[buf.remaining()];
		buf.get(encrypted);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(salt), new GCMParameterSpec(128, iv));
		return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec key(byte[] salt) throws GeneralSecurityException {
		if (!isEntered()) {
			throw new GeneralSecurityException("No master password has been entered.");
		}
		PBEKeySpec spec = new PBEKeySpec(password().toCharArray(), salt, ROUNDS, 256);
		try {
			return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
		} finally {
			spec.clearPassword();
		}
	}

	private static String password() {
		RequestContext context = RequestContext.getCurrent();
		return context == null || context.getServerSettings() == null ? null : context.getServerSettings().getMasterPassword();
	}
}
