package welroren.secsignerext;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;

/**
 * Business logic for user contingents: a contingent is managed either by a user (its admin) or
 * by a tenant, and others join it with its invite code.
 */
public class UserContingentBl extends AbstractDao<UserContingent> {

    private static final String INVITE_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final int INVITE_CODE_LENGTH = 10;

    private static final SecureRandom RANDOM = new SecureRandom();

    public UserContingentBl(RequestContext rcontext, DbSessionConfig dbSessionConfig) {
        super(rcontext, dbSessionConfig);
    }

    @NotNull
    @Override
    protected UserContingent newEntity() {
        return new UserContingent();
    }

    /** @return the contingent the user (UserId id) manages, or null */
    @Nullable
    public UserContingent findByAdmin(@Nullable Long adminUserIdId, @NotNull Connection con) throws SQLException {
        if (adminUserIdId == null) {
            return null;
        }
        UserContingent filter = new UserContingent();
        filter.setAdmin(adminUserIdId);
        return first(filter, con);
    }

    /** @return the contingent the SecSign ID's user manages, or null */
    @Nullable
    public UserContingent getManagedContingent(@Nullable SecSignID secSignId, @NotNull Connection con) throws SQLException {
        return secSignId == null ? null : findByAdmin(secSignId.getUserIdId(), con);
    }

    /** @return true if the user (UserId id) manages a contingent */
    public boolean isAssigned(@Nullable Long userIdId, @NotNull Connection con) throws SQLException {
        return findByAdmin(userIdId, con) != null;
    }

    /** @return the contingent of the tenant (org id), or null */
    @Nullable
    public UserContingent findByTenantId(@NotNull Long tenantId, @NotNull Connection con) throws SQLException {
        UserContingent filter = new UserContingent();
        filter.setTenantId(tenantId);
        return first(filter, con);
    }

    /** Flips whether joining the contingent the user manages needs the manager's confirmation. */
    public void switchConfirmRequired(@NotNull SecSignID manager, @NotNull Connection con)
            throws SQLException, ServiceException, ValidationException {
        UserContingent contingent = getManagedContingent(manager, con);
        if (contingent == null) {
            return;
        }
        UserContingent values = new UserContingent();
        values.setConfirmRequired(!BooleanUtil.isTrue(contingent.getConfirmRequired()));
        UserContingent filter = new UserContingent();
        filter.setId(contingent.getId());
        update(values, filter, con);
    }

    /** @return a random invite code that no contingent has yet */
    @NotNull
    public String generateInviteCode(@NotNull Connection con) throws SQLException {
        while (true) {
            StringBuilder code = new StringBuilder(INVITE_CODE_LENGTH);
            for (int i = 0; i < INVITE_CODE_LENGTH; i++) {
                code.append(INVITE_CODE_CHARS.charAt(RANDOM.nextInt(INVITE_CODE_CHARS.length())));
            }
            UserContingent filter = new UserContingent();
            filter.setInvitecode(code.toString());
            if (count(filter, con) == 0) {
                return code.toString();
            }
        }
    }

    /** Gives the contingent a new invite code, so the old one no longer works; a refused update is a ServiceException. */
    public void regenerateInviteCode(@NotNull Long contingentId, @NotNull Connection con)
            throws SQLException, ServiceException {
        UserContingent values = new UserContingent();
        values.setInvitecode(generateInviteCode(con));
        UserContingent filter = new UserContingent();
        filter.setId(contingentId);
        try {
            update(values, filter, con);
        } catch (ValidationException e) {
            throw new ServiceException(e.getValidationMessage(), e);
        }
    }

    /** Deletes the contingent the user (UserId id) manages. @return the number of deleted rows */
    public long deleteUserContingent(@NotNull Long adminUserIdId, @NotNull Connection con) throws SQLException, ServiceException {
        UserContingent filter = new UserContingent();
        filter.setAdmin(adminUserIdId);
        return delete(filter, con);
    }

    /** Deletes all contingents of the org. @return the number of deleted rows */
    public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
        UserContingent filter = new UserContingent();
        filter.setOrgId(orgId);
        return delete(filter, con);
    }

    @Nullable
    private UserContingent first(UserContingent filter, Connection con) throws SQLException {
        List<UserContingent> found = findByExample(filter, con);
        return found.isEmpty() ? null : found.get(0);
    }
}
