package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * What a user has set up to log in with: a password (local or in a directory), mobile devices
 * for the app login, FIDO credentials.
 */
public class DeviceService {

	@NotNull
	private final RequestContext context;

	public DeviceService(@NotNull RequestContext context) {
		this.context = context;
	}

	private <T extends Entity> long count(Supplier<T> type, T filter, Connection con) throws SQLException {
		return new EntityTypeDao<>(type).count(filter, con);
	}

	/** Whether the SecSign ID has a mobile device. */
	public boolean hasDevice(@NotNull SecSignID secSignId, @NotNull Connection con) throws SQLException {
		MobileDevice filter = new MobileDevice();
		filter.setSecSignIdId(secSignId.getId());
		return count(MobileDevice::new, filter, con) > 0;
	}

	/**
	 * The codes of the login methods ({@link LoginMethod}) the SecSign ID has set up: password
	 * (and mail OTP with it, given an e-mail address, and TOTP with it, given a TOTP secret) with a
	 * local password or as a directory user, app logins with a mobile device, FIDO with a FIDO
	 * credential.
	 */
	@NotNull
	public Set<Integer> getSetupLoginTypeCodes(@NotNull SecSignID secSignId, boolean ldapUser, @NotNull Connection con) throws SQLException {
		Set<Integer> codes = new HashSet<>();
		boolean password = ldapUser || !StringUtils.isEmpty(secSignId.getPasswordHash());
		if (password) {
			codes.add(LoginMethod.PASSWORD.getCode());
			IdProfile profile = new IdProfileUpdater(context, null).loadProfile(secSignId, con);
			if (!StringUtils.isEmpty(secSignId.getEmailAddress()) || profile != null && !StringUtils.isEmpty(profile.getEmailAddress())) {
				codes.add(LoginMethod.MAIL_OTP_WITH_PW.getCode());
			}
			if (!StringUtils.isEmpty(secSignId.getTotpSecret())) {
				codes.add(LoginMethod.TOTP_WITH_PW.getCode());
			}
		}
		if (hasDevice(secSignId, con)) {
			codes.add(LoginMethod.TWO_FACTOR.getCode());
			if (password) {
				codes.add(LoginMethod.TWO_STEP.getCode());
			}
		}
		FidoCredential fido = new FidoCredential();
		fido.setSecSignIdId(secSignId.getId());
		if (count(FidoCredential::new, fido, con) > 0) {
			codes.add(LoginMethod.FIDO.getCode());
			if (password) {
				codes.add(LoginMethod.FIDO_WITH_PW.getCode());
			}
		}
		return codes;
	}

	/**
	 * Refuses (403) a request that neither comes from a session of the SecSign ID itself nor
	 * carries an access token naming one of its mobile devices (the device's id).
	 */
	public void checkDevice(@NotNull SecSignID secSignId, @Nullable String accessToken, @Nullable BaseSession session, @NotNull Connection con)
			throws SQLException, WorkflowException {
		if (session != null && secSignId.getSecSignId() != null && secSignId.getSecSignId().equalsIgnoreCase(session.getLoggedInSecSignId())) {
			return;
		}
		if (findDevice(secSignId, accessToken, con) == null) {
			throw new WorkflowException("The request does not come from a device of the SecSign ID '" + secSignId.getSecSignId() + "'.", 403);
		}
	}

	/** Records now as the time the mobile device named by the access token (its id) last accessed the SecSign ID; without such a device nothing changes. */
	public void updateAccess(@NotNull SecSignID secSignId, @Nullable String accessToken, @NotNull Connection con) throws SQLException, ServiceException {
		MobileDevice device = findDevice(secSignId, accessToken, con);
		if (device != null) {
			MobileDevice values = new MobileDevice();
			values.setAuthTokenUpdateDate(new Date());
			MobileDevice filter = new MobileDevice();
			filter.setId(device.getId());
			try {
				new MobileDeviceDao(context, null).update(values, filter, con);
			} catch (ValidationException e) {
				throw new ServiceException(e.getMessage(), e);
			}
		}
	}

	@Nullable
	private MobileDevice findDevice(SecSignID secSignId, @Nullable String accessToken, Connection con) throws SQLException {
		if (accessToken == null || !StringUtils.isNumeric(accessToken)) {
			return null;
		}
		MobileDevice filter = new MobileDevice();
		filter.setSecSignIdId(secSignId.getId());
		filter.setId(Long.valueOf(accessToken));
		return CollectionUtil.getFirst(new MobileDeviceDao(context, null).findByExample(filter, con));
	}
}
