package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

/**
 * Exports an org's configs of the chosen config types into a password-protected exchange file and
 * imports such a file into an org. The file is the serialized map of config name to entries, with
 * the exporting server's id under "server", encrypted with AES-GCM under a key derived from the
 * password (PBKDF2 with HMAC-SHA256); it starts with the 16-byte salt and the 12-byte IV.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ConfigExchangeFacade {

	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;

	@Injected
	private Connection connection;

	/** @return the exchange file with the org's configs of the job's config types */
	@NotNull
	public byte[] exportConfiguration(@NotNull ExchangeJob job) throws WorkflowException {
		LinkedHashMap<String, ArrayList<Entity>> configs = new LinkedHashMap<>();
		try {
			for (ConfigType type : job.getSelectedConfigTypes()) {
				List<Entity> entries = ServiceLocator.getInstance().getOrgConfigService().listConfigsByOrg(job.getOrgId(), type, connection);
				configs.put(type.getDisplayName(), new ArrayList<>(entries));
				job.log("Exported " + entries.size() + " entries of " + type.getDisplayName() + ".");
			}
			LinkedHashMap<String, Object> content = new LinkedHashMap<>();
			content.put("server", job.getServerContext().getSettings().getServerId());
			content.put("configs", configs);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(content);
			}
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			RequestContext.getSecureRandom().nextBytes(salt);
			RequestContext.getSecureRandom().nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, job.getPassword(), salt, iv).doFinal(bytes.toByteArray());
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			file.write(salt);
			file.write(iv);
			file.write(encrypted);
			return file.toByteArray();
		} catch (SQLException | ServiceException | IOException | GeneralSecurityException e) {
			job.log("The export failed: " + e.getMessage());
			throw new WorkflowException("Cannot export the configuration of org " + job.getOrgId() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Imports the configs of the job's config types that the org does not have yet; those it has
	 * are kept.
	 *
	 * @return per config name of the file: "imported", or "conflict" where the org's configs were kept
	 */
	@NotNull
	public Map<String, Object> importConfiguration(@NotNull ExchangeJob job) throws WorkflowException {
		return importEntries(job, false);
	}

	/**
	 * Imports the configs of the job's config types; with {@code overwrite} the org's configs of a
	 * type in the file are replaced, else they are kept.
	 */
	public boolean mergeConfiguration(@NotNull ExchangeJob job, boolean overwrite) throws WorkflowException {
		importEntries(job, overwrite);
		return true;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> importEntries(ExchangeJob job, boolean overwrite) throws WorkflowException {
		Map<String, Object> results = new LinkedHashMap<>();
		byte[] file = job.getFile();
		try {
			if (file.length <= SALT_LENGTH + IV_LENGTH) {
				throw new WorkflowException("The exchange file is too short.", 400);
			}
			byte[] salt = Arrays.copyOfRange(file, 0, SALT_LENGTH);
			byte[] iv = Arrays.copyOfRange(file, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
			byte[] plain = cipher(Cipher.DECRYPT_MODE, job.getPassword(), salt, iv).doFinal(file, SALT_LENGTH + IV_LENGTH, file.length - SALT_LENGTH - IV_LENGTH);
			Map<String, Object> content;
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain))) {
				in.setObjectInputFilter(ConfigExchangeFacade::filterClass);
				content = (Map<String, Object>) in.readObject();
			}
			job.log("The exchange file was exported by server " + content.get("server") + ".");
			Map<String, List<Entity>> configs = (Map<String, List<Entity>>) content.get("configs");
			OrgConfigService orgConfigService = ServiceLocator.getInstance().getOrgConfigService();
			for (ConfigType type : job.getSelectedConfigTypes()) {
				List<Entity> entries = configs.get(type.getDisplayName());
				if (entries == null) {
					continue;
				}
				List<Entity> existing = orgConfigService.listConfigsByOrg(job.getOrgId(), type, connection);
				if (!existing.isEmpty() && !overwrite) {
					results.put(type.getDisplayName(), "conflict");
					job.log("Kept the " + existing.size() + " entries of " + type.getDisplayName() + " of the org.");
					continue;
				}
				for (Entity old : existing) {
					orgConfigService.deleteConfigById(old.getId(), job.getOrgId(), type, connection);
				}
				for (Entity entry : entries) {
					entry.setId(null);
					orgConfigService.insertConfigAndGetId(job.getOrgId(), type, entry, connection);
				}
				results.put(type.getDisplayName(), "imported");
				job.log("Imported " + entries.size() + " entries of " + type.getDisplayName() + (existing.isEmpty() ? "." : ", replacing " + existing.size() + "."));
			}
			return results;
		} catch (SQLException | ServiceException | IOException | ClassNotFoundException | ClassCastException | GeneralSecurityException e) {
			job.log("The import failed: " + e.getMessage());
			throw new WorkflowException("Cannot import the exchange file into org " + job.getOrgId() + ": " + e.getMessage(), 400, e);
		}
	}

	private static ObjectInputFilter.Status filterClass(ObjectInputFilter.FilterInfo info) {
		Class<?> type = info.serialClass();
		while (type != null && type.isArray()) {
			type = type.getComponentType();
		}
		if (type == null || type.isPrimitive()) {
			return ObjectInputFilter.Status.UNDECIDED;
		}
		String name = type.getName();
		if (name.startsWith("java.lang.") || name.startsWith("java.util.") || name.startsWith("java.time.")
				|| name.startsWith("java.math.") || name.startsWith("java.sql.") || name.startsWith("welroren.")) {
			return ObjectInputFilter.Status.ALLOWED;
		}
		return ObjectInputFilter.Status.REJECTED;
	}

	private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
