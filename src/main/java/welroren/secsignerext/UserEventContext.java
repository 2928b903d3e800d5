package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;
import welroren.user.bo.IdProfile;

/**
 * The user an event happened to: organization, user id and SecSign ID.
 */
public class UserEventContext {

    @NotNull
    private final Long orgId;
    @Nullable
    private final Long userIdId;
    @Nullable
    private final Long secSignIdKey;

    public UserEventContext(@NotNull Long orgId, @Nullable Long userIdId, @Nullable Long secSignIdKey) {
        this.orgId = orgId;
        this.userIdId = userIdId;
        this.secSignIdKey = secSignIdKey;
    }

    @NotNull
    public Long getOrgId() {
        return orgId;
    }

    /**
     * Puts the user into the history entry: organization, user id and SecSign ID, and from the
     * user's profile the names and mail address, each unless the history configuration turns it off.
     */
    public void fillHistory(@NotNull SmsHistory history, @Nullable RemSigHstryConf conf, @NotNull Connection con) throws SQLException {
        history.setOrgId(orgId);
        history.setUserIdId(userIdId);
        history.setSecSignIdKey(secSignIdKey);
        IdProfile profile = userIdId == null ? null : DaoFactory.getDao(IdProfileUpdater.class).getProfile(userIdId, con);
        if (profile == null) {
            return;
        }
        if (conf == null || !Boolean.FALSE.equals(conf.getLogUserFirstName())) {
            history.setFirstName(profile.getFirstName());
        }
        if (conf == null || !Boolean.FALSE.equals(conf.getLogUserLastName())) {
            history.setLastName(profile.getLastName());
        }
        if (conf == null || !Boolean.FALSE.equals(conf.getLogUserEmailAddr())) {
            history.setEmailAddress(profile.getEmailAddress());
        }
    }
}
