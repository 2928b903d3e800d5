package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;

/** Repository of the sign-up configurations. */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SignUpConfigRepository {

	@Injected
	private Connection connection;

	@Injected
	private OrgConfigService orgConfigService;

	/** The sign-up use cases by number: 0 sign-up by invitation, 1 self-registration. */
	private static final String[] USECASES = { "standard", "registration" };

	/** @return how many sign-up configurations of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId) throws SQLException, ServiceException {
		return orgConfigService.deleteAllForOrg(orgId, ConfigType.SIGNUP_CONFIG, connection);
	}

	/** The sign-up configuration a tenant has before one is stored: empty but for its org. */
	@NotNull
	public static SignUpConf createDefault(@NotNull Long tenantId) {
		SignUpConf conf = new SignUpConf();
		conf.setOrgId(tenantId);
		return conf;
	}

	/** @return the stored sign-up configurations of the tenant */
	@NotNull
	public static List<SignUpConf> loadAll(@NotNull Long tenantId, @NotNull Connection con) throws SQLException {
		return OrgConfigService.<SignUpConf, SignUpConfigDto>repositoryFor(ConfigType.SIGNUP_CONFIG).findByExample(createDefault(tenantId), con);
	}

	/** Deletes the stored sign-up configurations of the tenant. */
	public static void deleteAll(@NotNull Long tenantId, @NotNull Connection con) {
		try {
			OrgConfigService.<SignUpConf, SignUpConfigDto>repositoryFor(ConfigType.SIGNUP_CONFIG).delete(createDefault(tenantId), con);
		} catch (SQLException | ServiceException e) {
			throw new IllegalStateException("The sign-up configurations of the org " + tenantId + " could not be deleted: " + e.getMessage(), e);
		}
	}

	/** @return the name of the use case number (0 "standard", 1 "registration") */
	@NotNull
	public static String getTypeName(int usecase) {
		return USECASES[usecase];
	}

	/** @return the number of the named use case */
	public static int getUsecaseId(@Nullable String name) throws ServiceException {
		for (int i = 0; i < USECASES.length; i++) {
			if (USECASES[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		throw new ServiceException(400, "Unknown sign-up use case '" + name + "'.");
	}

	/** @return the configurations of the use case of the org, oldest first */
	@NotNull
	public List<SignUpConf> findByType(int usecase, @NotNull Long orgId) throws SQLException {
		SignUpConf filter = createDefault(orgId);
		filter.setUsecase((long) usecase);
		return OrgConfigService.<SignUpConf, SignUpConfigDto>repositoryFor(ConfigType.SIGNUP_CONFIG).findByExample(filter, connection).stream()
				.sorted(Comparator.comparing(SignUpConf::getId)).collect(Collectors.toList());
	}

	/** @return the self-registration configuration of the org, or a new one if it has none */
	@NotNull
	public SignUpConf findByOrg(@NotNull Long orgId) throws SQLException {
		List<SignUpConf> confs = findByType(1, orgId);
		if (!confs.isEmpty()) {
			return confs.get(0);
		}
		SignUpConf conf = createDefault(orgId);
		conf.setUsecase(1L);
		return conf;
	}

	/** @return the first invitation configuration of the org, or null if it has none */
	@Nullable
	public SignUpConf findDefaultByOrg(@NotNull Long orgId) throws SQLException {
		List<SignUpConf> confs = findByType(0, orgId);
		return confs.isEmpty() ? null : confs.get(0);
	}

	/** @return the configuration with the ID in the org; 404 if there is none */
	@NotNull
	public SignUpConf findByIdAndOrg(@NotNull Long id, @NotNull Long orgId) throws SQLException, ServiceException {
		SignUpConf filter = createDefault(orgId);
		filter.setId(id);
		List<SignUpConf> confs = OrgConfigService.<SignUpConf, SignUpConfigDto>repositoryFor(ConfigType.SIGNUP_CONFIG).findByExample(filter, connection);
		if (confs.isEmpty()) {
			throw new ServiceException(404, "There is no sign-up configuration " + id + " in the org " + orgId + ".");
		}
		return confs.get(0);
	}

	/** @return the configuration with its form items, in column order */
	@NotNull
	public SignUpConf loadComplete(@NotNull SignUpConf conf) throws SQLException {
		if (conf.getId() != null) {
			SignUpItem filter = new SignUpItem();
			filter.setSignUpConfId(conf.getId());
			conf.setSignUpItems(DaoFactory.getDao(SignUpItemDao.class).findByExample(filter, connection).stream()
					.sorted(Comparator.comparing(SignUpItem::getColumnIndex, Comparator.nullsLast(Comparator.naturalOrder())))
					.collect(Collectors.toList()));
		}
		return conf;
	}

	/**
	 * Stores the configuration of the org with its form items: a new one without ID, else the one
	 * with the ID, whose items are replaced.
	 */
	public void save(@Nullable Long configId, @NotNull SignUpConf conf, @NotNull List<SignUpItem> items, @NotNull Long orgId)
			throws SQLException, ServiceException {
		conf.setOrgId(orgId);
		conf.setValueNamesOfSignUpItemsForUsername(items.stream().filter(i -> Boolean.TRUE.equals(i.getForUserName()))
				.map(SignUpItem::getColumnName).collect(Collectors.joining(",")));
		SignUpConfigDto dao = OrgConfigService.<SignUpConf, SignUpConfigDto>repositoryFor(ConfigType.SIGNUP_CONFIG);
		SignUpItemDao itemDao = DaoFactory.getDao(SignUpItemDao.class);
		try {
			if (configId == null) {
				dao.insert(conf, connection, true);
				configId = conf.getId();
			} else {
				findByIdAndOrg(configId, orgId);
				SignUpConf filter = createDefault(orgId);
				filter.setId(configId);
				dao.update(conf, filter, connection);
				SignUpItem itemFilter = new SignUpItem();
				itemFilter.setSignUpConfId(configId);
				itemDao.delete(itemFilter, connection);
			}
			for (SignUpItem item : items) {
				item.setSignUpConfId(configId);
				itemDao.insert(item, connection);
			}
		} catch (ValidationException e) {
			throw new ServiceException(400, "The sign-up configuration is invalid: " + e.getMessage(), e);
		}
	}

	/** Deletes the configuration with the ID in the org, with its items and invites; 404 if there is none. */
	public void deleteById(@NotNull Long id, @NotNull Long orgId) throws SQLException, ServiceException {
		findByIdAndOrg(id, orgId);
		SignUpItem itemFilter = new SignUpItem();
		itemFilter.setSignUpConfId(id);
		DaoFactory.getDao(SignUpItemDao.class).delete(itemFilter, connection);
		DaoFactory.getDao(SignUpInviteBL.class).deleteInvitesForConfig(id, connection);
		SignUpConf filter = createDefault(orgId);
		filter.setId(id);
		OrgConfigService.<SignUpConf, SignUpConfigDto>repositoryFor(ConfigType.SIGNUP_CONFIG).delete(filter, connection);
	}
}
