/*
 * Reads and changes an organization's Stripe configuration through OrgConfigService under the
 * STRIPE_CONFIG type, using the injected connection. The flag checks treat a missing config or a
 * null flag as false. The webhook secret follows liveEnv to pick the live or the test key. Key
 * removal writes a sparse update that nulls one key pair, and nulls liveEnv too when it points at
 * that pair's environment.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeConfig;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class StripeConfigService {
    @Injected
    private Connection connection;
    @Injected
    private OrgConfigService dataService;

    /**
     * Static lookup of the StripeConfig repository, cast to StripeConfigBL.
     */
    public static StripeConfigBL createBo() {
        return (StripeConfigBL) OrgConfigService.repositoryOf(StripeConfig.class);
    }

    /**
     * Returns the org's single config as stored, or null when the org has none.
     */
    @Nullable
    public StripeConfig getStripeConfig(@NotNull Long orgId) throws ServiceException, SQLException {

        return (StripeConfig) dataService.getConfigByOrg(orgId, ConfigType.STRIPE_CONFIG, this.connection);
    }

    /**
     * True only for an existing config whose active flag is Boolean.TRUE; a null flag counts as
     * inactive.
     */
    public boolean isStripeActive(@NotNull Long orgId) throws ServiceException, SQLException {
        final StripeConfig stripeConfig = getStripeConfig(orgId);

        return ((stripeConfig != null) && Boolean.TRUE.equals(stripeConfig.getActive())) ? true : false;
    }

    /**
     * A missing config or an unset user contingents flag counts as disabled.
     */
    public boolean isUserContingentsEnabled(@NotNull Long orgId) throws ServiceException, SQLException {
        final StripeConfig stripeConfig = getStripeConfig(orgId);

        return stripeConfig != null && Boolean.TRUE.equals(stripeConfig.getUserContEnabled());
    }

    /**
     * The org comes from the BO itself, so a BO without orgId is rejected before anything is
     * written.
     */
    public void updateStripeConfig(@NotNull StripeConfig stripeConfig) throws ServiceException, SQLException, WorkflowException {

        Objects.requireNonNull(stripeConfig, "Can't set Stripe Config because the BO is null");
        if (stripeConfig.getOrgId() == null) {
            throw new ServiceException("Cannot update Stripe config for an orgid because orgid is null!");
        }

        dataService.updateOrgConfig(stripeConfig.getOrgId(), ConfigType.STRIPE_CONFIG, stripeConfig, this.connection);
    }

    /**
     * liveKeys picks the live or the test key pair. liveEnv is also nulled when it currently
     * selects that pair's environment, so it never points at removed keys. With liveEnv TRUE and
     * liveKeys true, liveEnv and both live keys are nulled. With liveEnv null and liveKeys false,
     * only the test keys are nulled. No config means nothing is written.
     */
    public void deleteStripeKeys(@NotNull Long orgId, boolean liveKeys) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(orgId, "Cannot delete Stripe service config for an orgid because orgid is null!");

        final StripeConfig oldStripeConfig = getStripeConfig(orgId);

        if (oldStripeConfig == null) {
            Logger.debug("No need to delete the stripe config as there is none");
            return;
        }

        final Boolean liveEnv = oldStripeConfig.getLiveEnv();

        // Left otherwise empty, so the update touches only the columns named as null.
        final StripeConfig newStripeConfig = new StripeConfig();

        if (liveKeys) {
            if (Boolean.TRUE.equals(liveEnv)) {
                newStripeConfig.setNullColumns("liveEnv",
                        "stripeApiKeyLive", "webHookKeyLive");
            } else {
                newStripeConfig.setNullColumns("stripeApiKeyLive",
                        "webHookKeyLive");
            }
        } else {
            if (Boolean.FALSE.equals(liveEnv)) {
                newStripeConfig.setNullColumns("liveEnv",
                        "stripeApiKeyTest", "webHookKeyTest");
            } else {
                newStripeConfig.setNullColumns("stripeApiKeyTest",
                        "webHookKeyTest");
            }
        }
        this.dataService.updateOrgConfig(orgId, ConfigType.STRIPE_CONFIG, newStripeConfig, this.connection);
    }

    @Nullable
    public String getWebhookSecret(@NotNull Long orgId) {
        try {
            final StripeConfig config = getStripeConfig(orgId);
            if ((config == null) || (config.getLiveEnv() == null)) {
                return null;
            }
            if (config.getLiveEnv().booleanValue()) {
                return config.getWebHookKeyLive();
            } else {
                return config.getWebHookKeyTest();
            }
        } catch (ServiceException | SQLException e) {
            Logger.error(e, "Can't get Webhook Secret");
            return null;
        }
    }

    /**
     * Returns how many Stripe config rows were deleted for the org.
     */
    public long deleteStripeConfig(@NotNull Long orgId) throws ServiceException, SQLException {
        return dataService.deleteAllForOrg(orgId, ConfigType.STRIPE_CONFIG, connection);
    }
}
