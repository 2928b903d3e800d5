package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

/**
 * Business logic for the assignments of users to user contingents. An assignment stays
 * unconfirmed until the contingent's manager confirms it.
 */
public class UsrCntngntAssignBl extends AbstractDao<UsrCntngntAssign> {

    public UsrCntngntAssignBl(RequestContext rcontext, DbSessionConfig dbSessionConfig) {
        super(rcontext, dbSessionConfig);
    }

    @NotNull
    @Override
    protected UsrCntngntAssign newEntity() {
        return new UsrCntngntAssign();
    }

    /** @return the user's (UserId id) assignment, confirmed or not, or null */
    @Nullable
    public UsrCntngntAssign findByUserIdId(@Nullable Long userIdId, @NotNull Connection con) throws SQLException {
        return userIdId == null ? null : first(userIdId, null, con);
    }

    /** @return the user's (UserId id) confirmed assignment, or null */
    @Nullable
    public UsrCntngntAssign findActiveAssignment(@Nullable Long userIdId, @NotNull Connection con) throws SQLException {
        return userIdId == null ? null : first(userIdId, Boolean.TRUE, con);
    }

    /** @return the number of users assigned to the contingent with that confirmation state */
    public long countByContingent(@NotNull Long contingentId, @Nullable Boolean confirmed, @NotNull Connection con) throws SQLException {
        UsrCntngntAssign filter = new UsrCntngntAssign();
        filter.setUserContingentId(contingentId);
        filter.setConfirmed(confirmed);
        return count(filter, con);
    }

    /**
     * @return one row per assigned user, keyed by its UserId id, with "useridid", its SecSign ID
     *         name under "secsignid" and "confirmed"
     */
    @NotNull
    public Map<String, Object> getUsersOfContingent(@NotNull Long contingentId, @NotNull Connection con) throws SQLException {
        UsrCntngntAssign filter = new UsrCntngntAssign();
        filter.setUserContingentId(contingentId);
        Map<String, Object> users = new LinkedHashMap<>();
        for (UsrCntngntAssign a : findByExample(filter, con)) {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("useridid", a.getUserIdID());
            SecSignID secSignId = DaoFactory.getDao(SecSignIdLookup.class).findByUserIdId(a.getUserIdID(), con);
            user.put("secsignid", secSignId == null ? null : secSignId.getName());
            user.put("confirmed", BooleanUtil.isTrue(a.getConfirmed()));
            users.put(String.valueOf(a.getUserIdID()), user);
        }
        return users;
    }

    /**
     * @return the UserId ids of the contingent the user manages, or else of the one the user is
     *         confirmed in: its manager and its confirmed members; empty if there is none
     */
    @NotNull
    public List<Long> getContingentUserIds(@NotNull Long userIdId, @NotNull Connection con) throws SQLException {
        List<Long> ids = new ArrayList<>();
        UserContingentBl contingents = DaoFactory.getDao(UserContingentBl.class);
        UserContingent contingent = contingents.findByAdmin(userIdId, con);
        if (contingent == null) {
            UsrCntngntAssign own = findActiveAssignment(userIdId, con);
            if (own == null) {
                return ids;
            }
            UserContingent filter = new UserContingent();
            filter.setId(own.getUserContingentId());
            List<UserContingent> found = contingents.findByExample(filter, con);
            if (found.isEmpty()) {
                return ids;
            }
            contingent = found.get(0);
        }
        if (contingent.getAdmin() != null) {
            ids.add(contingent.getAdmin());
        }
        UsrCntngntAssign filter = new UsrCntngntAssign();
        filter.setUserContingentId(contingent.getId());
        filter.setConfirmed(Boolean.TRUE);
        for (UsrCntngntAssign a : findByExample(filter, con)) {
            ids.add(a.getUserIdID());
        }
        return ids;
    }

    @Nullable
    private UsrCntngntAssign first(Long userIdId, Boolean confirmed, Connection con) throws SQLException {
        UsrCntngntAssign filter = new UsrCntngntAssign();
        filter.setUserIdID(userIdId);
        filter.setConfirmed(confirmed);
        List<UsrCntngntAssign> found = findByExample(filter, con);
        return found.isEmpty() ? null : found.get(0);
    }
}
