/*
 * Makes the sign-up configuration a tenant configuration type backed by SignUpConfigRepository. A
 * tenant's default is one entity from SignUpConfigRepository.createDefault, and
 * getDefaultConfigList wraps that single value. It reports itself as special and as having an
 * alternative repository. getRepository loads all stored sign-up entries for the tenant over the
 * given connection into a fresh SignUpConfDao. configure deletes those stored entries when the
 * inherited config is level one.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SignUpConf;

@ConfigMarkerD
public class SignUpConfigSettings extends AbstractConfigType<SignUpConf, SignUpConfigDto> {

    @NotNull private static Set<String> readOperations = Collections.singleton(
            "welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration");

    @NotNull private static Set<String> writeOperations = Collections.singleton(
            "welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration");

    @Override
    @NotNull public ConfigType getConfigType() { return ConfigType.SIGNUP_CONFIG; }

    @Override
    @NotNull public Set<String> getReadOperations() {
        return readOperations;
    }

    @Override
    @NotNull public Set<String> getWriteOperations() {
        return writeOperations;
    }

    @Override
    @NotNull
    public SignUpConf getDefaultConfig(@NotNull final Long tenantId) {
        // A null tenantId throws NullPointerException before the repository is asked for a
        // default.
        Objects.requireNonNull(tenantId, () -> "Cannot get default config for " + getConfigType() + ". TenantId is null.");
        return  SignUpConfigRepository.createDefault(tenantId);
    }

    /**
     * The list always holds exactly one element; the connection argument is not used.
     */
    @Override
    @NotNull public List<SignUpConf> getDefaultConfigList(@NotNull final Long tenantId, final Connection connection) {
        Objects.requireNonNull(tenantId, () -> "Cannot get default config list for " + getConfigType() + ". TenantId is null.");
        return Collections.singletonList(getDefaultConfig(tenantId));
    }

    @Override
    @NotNull public SignUpConf newEntity() { return new SignUpConf(); }

    @Override
    @NotNull public Class<SignUpConf> getEntityClass() { return SignUpConf.class; }

    @Override
    @NotNull public Class<SignUpConfigDto> getRepositoryClass() { return SignUpConfigDto.class; }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public boolean hasAlternativeRepository() {
        return true;
    }

    /**
     * Each call builds and fills a new DAO from the database. An SQLException becomes a
     * SecSignException with the same message and the original exception as cause.
     */
    public EntityRepository<SignUpConf> getRepository(@NotNull final Long tenantId, final Connection conn) throws SecSignException {
        List<SignUpConf> signUpConfs = null;
        try {
            signUpConfs = SignUpConfigRepository.loadAll(tenantId, conn);
        } catch (SQLException e) {
            throw new SecSignException(e.getMessage(), e);
        }

        SignUpConfDao repository = new SignUpConfDao();
        repository.insertAll(signUpConfs);
        return repository;
    }

    /**
     * Does nothing unless config is level one; config must not be null because isLevelOne is
     * called on it.
     */
    public void configure(@NotNull final Long tenantId, final TenantInheritedConfigTO config, final Connection conn) {
        if (!config.isLevelOne())
            return;
        SignUpConfigRepository.deleteAll(tenantId, conn);
    }
}
