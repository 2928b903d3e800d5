package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SignUpConf;

/** Repository of the sign-up configurations. */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SignUpConfigRepository {

	@Injected
	private Connection connection;

	@Injected
	private OrgConfigService orgConfigService;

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
		return DaoFactory.getDao(SignUpConfigDto.class).findByExample(createDefault(tenantId), con);
	}

	/** Deletes the stored sign-up configurations of the tenant. */
	public static void deleteAll(@NotNull Long tenantId, @NotNull Connection con) {
		try {
			DaoFactory.getDao(SignUpConfigDto.class).delete(createDefault(tenantId), con);
		} catch (SQLException | ServiceException e) {
			throw new IllegalStateException("The sign-up configurations of the org " + tenantId + " could not be deleted: " + e.getMessage(), e);
		}
	}
}
