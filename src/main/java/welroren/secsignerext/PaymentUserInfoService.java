package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.PaymentUserInfo;

/** Service for the payment information of users: their Stripe customer and bought user type per org. */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class PaymentUserInfoService {

	@Injected
	private Connection connection;

	/** @return the payment information of the user in the org, null if there is none */
	@Nullable
	public PaymentUserInfo findByUserIdAndOrg(@NotNull Long userIdId, @NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(userIdId, "Can't get payment user info because userIdId is null");
		Objects.requireNonNull(orgId, "Can't get payment user info because orgId is null");
		PaymentUserInfo filter = new PaymentUserInfo();
		filter.setUserIdId(userIdId);
		filter.setOrgId(orgId);
		List<PaymentUserInfo> found = find(filter);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the id of the user type the user has in the org, null if none is set */
	@Nullable
	public Long getUserTypeId(@NotNull Long userIdId, @NotNull Long orgId) throws SecSignException {
		PaymentUserInfo info = findByUserIdAndOrg(userIdId, orgId);
		return info == null ? null : info.getCntngntUserTypeId();
	}

	/** Sets the user type of the user in the org. */
	public void setUserType(@NotNull Long userTypeId, @NotNull Long userIdId, @NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(userTypeId, "Can't set user type because userTypeId is null");
		PaymentUserInfo values = new PaymentUserInfo();
		values.setCntngntUserTypeId(userTypeId);
		save(values, userIdId, orgId);
	}

	/** Removes the user type of the user in the org. */
	public void removeUserType(@NotNull Long userIdId, @NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(userIdId, "Can't remove user type because userIdId is null");
		Objects.requireNonNull(orgId, "Can't remove user type because orgId is null");
		PaymentUserInfo values = new PaymentUserInfo();
		values.setNullColumns("cntngntUserTypeId");
		PaymentUserInfo filter = new PaymentUserInfo();
		filter.setUserIdId(userIdId);
		filter.setOrgId(orgId);
		try {
			dao().update(values, filter, connection);
		} catch (SQLException | ServiceException | ValidationException e) {
			throw new SecSignException("Can't remove the user type of user " + userIdId, e);
		}
	}

	/** @return the number of users in the org that have the user type */
	public int countUsers(@NotNull Long orgId, @NotNull Long userTypeId) throws SecSignException {
		Objects.requireNonNull(orgId, "Can't count users because orgId is null");
		Objects.requireNonNull(userTypeId, "Can't count users because userTypeId is null");
		PaymentUserInfo filter = new PaymentUserInfo();
		filter.setOrgId(orgId);
		filter.setCntngntUserTypeId(userTypeId);
		try {
			return (int) dao().count(filter, connection);
		} catch (SQLException e) {
			throw new SecSignException("Can't count the users of user type " + userTypeId, e);
		}
	}

	/** @return the Stripe customer ID of the user in the org, null if there is none */
	@Nullable
	public String getStripeCustomerId(@NotNull Long userIdId, @NotNull Long orgId) throws SecSignException {
		PaymentUserInfo info = findByUserIdAndOrg(userIdId, orgId);
		return info == null ? null : info.getCustomerId();
	}

	/** Sets the Stripe customer ID of the user in the org. */
	public void setStripeCustomerId(@NotNull String customerId, @NotNull Long userIdId, @NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(customerId, "Can't set Stripe customer because customerId is null");
		PaymentUserInfo values = new PaymentUserInfo();
		values.setCustomerId(customerId);
		save(values, userIdId, orgId);
	}

	/** Deletes the payment information of the user. */
	public void deletePaymentUserInfo(@NotNull Long userIdId) throws SecSignException {
		Objects.requireNonNull(userIdId, "Can't delete payment user info because userIdId is null");
		PaymentUserInfo filter = new PaymentUserInfo();
		filter.setUserIdId(userIdId);
		delete(filter);
	}

	/** @return the number of deleted entries of the org */
	public long deleteByOrgId(@NotNull Long orgId) throws ServiceException {
		Objects.requireNonNull(orgId, "Can't delete payment user info because orgId is null");
		PaymentUserInfo filter = new PaymentUserInfo();
		filter.setOrgId(orgId);
		try {
			return delete(filter);
		} catch (SecSignException e) {
			throw new ServiceException("Can't delete the payment user info of org " + orgId, e);
		}
	}

	/** Updates the entry of the user in the org with the values, or inserts one. */
	private void save(@NotNull PaymentUserInfo values, @NotNull Long userIdId, @NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(userIdId, "Can't save payment user info because userIdId is null");
		Objects.requireNonNull(orgId, "Can't save payment user info because orgId is null");
		PaymentUserInfo filter = new PaymentUserInfo();
		filter.setUserIdId(userIdId);
		filter.setOrgId(orgId);
		try {
			if (dao().update(values, filter, connection) == 0) {
				values.setUserIdId(userIdId);
				values.setOrgId(orgId);
				dao().insert(values, connection);
			}
		} catch (SQLException | ServiceException | ValidationException e) {
			throw new SecSignException("Can't save the payment user info of user " + userIdId, e);
		}
	}

	@NotNull
	private List<PaymentUserInfo> find(@NotNull PaymentUserInfo filter) throws SecSignException {
		try {
			return dao().findByExample(filter, connection);
		} catch (SQLException e) {
			throw new SecSignException("Can't read payment user info", e);
		}
	}

	private long delete(@NotNull PaymentUserInfo filter) throws SecSignException {
		try {
			return dao().delete(filter, connection);
		} catch (SQLException | ServiceException e) {
			throw new SecSignException("Can't delete payment user info", e);
		}
	}

	@NotNull
	private static AbstractDao<PaymentUserInfo> dao() {
		return new EntityTypeDao<>(PaymentUserInfo::new);
	}
}
