package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgConfig;

/**
 * The URLs and URL keys of organisations, and the data access for their OrgConfig rows (base URL
 * and user name uniqueness across tenants). Base URLs are cached by organisation.
 */
public final class UrlUtils extends AbstractDao<OrgConfig> {

	private static final Map<Long, String> baseUrls = new ConcurrentHashMap<>();

	public UrlUtils(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OrgConfig newEntity() {
		return new OrgConfig();
	}

	/** @return the key that names the organisation in URLs and caches: "org" and its ID */
	@NotNull
	public static String orgKey(@NotNull Long orgId) {
		return "org" + orgId;
	}

	@Override
	public long delete(@NotNull OrgConfig filter, @NotNull Connection con) throws SQLException, ServiceException {
		baseUrls.clear();
		return super.delete(filter, con);
	}

	/** @return the config of the organisation, null if it has none */
	@Nullable
	public OrgConfig loadByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		OrgConfig filter = new OrgConfig();
		filter.setOrgId(orgId);
		List<OrgConfig> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Sets the organisation's base URL: updates its OrgConfig row, or inserts one, and caches the URL. */
	public void saveBaseUrl(@NotNull Long orgId, @Nullable String baseUrl, @NotNull Connection con) throws SQLException, ValidationException, ServiceException {
		OrgConfig config = loadByOrgId(orgId, con);
		if (config == null) {
			config = new OrgConfig();
			config.setOrgId(orgId);
			config.setBaseUrl(baseUrl);
			insert(config, con);
		} else {
			OrgConfig values = new OrgConfig();
			values.setBaseUrl(baseUrl);
			if (baseUrl == null) {
				values.setNullColumns(new String[] { "baseUrl" });
			}
			update(values, config, con);
		}
		if (baseUrl == null) {
			baseUrls.remove(orgId);
		} else {
			baseUrls.put(orgId, baseUrl.replaceAll("/+$", ""));
		}
	}

	/** Drops the cached base URLs and loads those of all organisations again. */
	public static void clearBaseUrls(@NotNull RequestContext context, @NotNull Connection con) throws SQLException {
		baseUrls.clear();
		for (OrgConfig config : new UrlUtils(context, null).findByExample(new OrgConfig(), con)) {
			if (config.getOrgId() != null && config.getBaseUrl() != null) {
				baseUrls.put(config.getOrgId(), config.getBaseUrl().replaceAll("/+$", ""));
			}
		}
	}

	/** @return the URL of the organisation's service: its base URL, else (also without an organisation) the URL of this server */
	@NotNull
	public static String getServiceUrl(@Nullable Long orgId) {
		String url = orgId == null ? null : getBaseUrl(orgId);
		return url != null ? url : RequestContext.getCurrent().getServerSettings().getServerUrl();
	}

	/**
	 * @return where the browser of an account (an organisation) returns when its caller names no
	 *         address: the page a login ends on, under the account's service URL
	 */
	@NotNull
	public static String getDefaultRedirectUrl(@Nullable Long accountId) {
		return getServiceUrl(accountId) + DefaultRedirect.getUrl();
	}

	/** @return the base URL of the organisation without a trailing slash, null if it has none */
	@Nullable
	public static String getBaseUrl(@NotNull Long orgId) {
		String url = baseUrls.get(orgId);
		if (url != null) {
			return url;
		}
		RequestContext context = RequestContext.getCurrent();
		Connection con = null;
		try {
			con = context.openConnection();
			OrgConfig config = DaoFactory.getDao(UrlUtils.class).loadByOrgId(orgId, con);
			if (config == null || config.getBaseUrl() == null) {
				return null;
			}
			url = config.getBaseUrl().replaceAll("/+$", "");
			baseUrls.put(orgId, url);
			return url;
		} catch (SQLException e) {
			Logger.error(e);
			return null;
		} finally {
			context.closeConnection(con);
		}
	}
}
