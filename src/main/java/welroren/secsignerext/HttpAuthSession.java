/*
 * A session created straight from a UserId and org id rather than from a user name. It cannot be
 * renewed, has a lifetime value of 60, and counts as authenticated whenever a user id is set.
 */
package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserId;

public class HttpAuthSession extends BaseSession {

    protected HttpAuthSession(@NotNull final UserId userId, @NotNull final Long orgId) {
        super(userId, orgId);
        this.renewable = false;
        this.lifetime = 60L;
    }

    @Override
    public boolean hasUserId() {
        return this.getUserId() != null;
    }

    @Override
    public boolean hasSpecialUserIdType() {
        return this.getUserId() != null && BooleanUtil.isEqual(this.getUserId().getUserIdTypeId(), 1L);
    }

    @Override
    public boolean isAuthenticated() {
        // hasSpecialUserIdType also requires a non-null user id, so this result is the same as
        // hasUserId alone.
        return this.hasUserId() || this.hasSpecialUserIdType();
    }

    @Override
    public int getSessionType() {
        return 19;
    }

    @Override
    protected String getSessionIdName() {
        return "secsign-server-session-id";
    }

    /**
     * No login-time work is done for this session type.
     */
    @Override
    protected void onLogin(final Connection connection) {
    }
}
