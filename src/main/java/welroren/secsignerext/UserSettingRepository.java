/*
 * Finds the user settings of one org's users who are absent now and have a delegate configured,
 * using one query built from joined patterns. Four condition patterns are each joined on userIdId
 * to a distinct main pattern: absence start on or before now, absence end on or after now, the
 * delegate_secsignid setting, and the UserId's org. Rows without a value are then dropped in
 * memory.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.UserSetting;
import welroren.user.bo.UserId;

public interface UserSettingRepository extends EntityRepository<UserSetting>
{
    /**
     * Join columns shared by all four joins; an interface field is implicitly public, static and
     * final.
     */
    String[] userIdFields = new String[] {"userIdId"};

    /**
     * Settings of users of the given org whose absence period covers the current date
     * and who have a delegate setting; entries without a value are left out.
     */
    @NotNull
    default List<UserSetting> findAbsentUsersWithDelegates(@NotNull final Long orgId) throws SecSignException {
        // Taken once, so both absence bounds compare against the same instant.
        final Date now = new Date();
        final UserSetting pattern;
        try {
            // @formatter:off
            final UserSetting fromCondition = new UserSetting();
            fromCondition.setSelectListPattern(new UserSetting());
            fromCondition.setName("absence_from_date");
            fromCondition.addCondition("dateValue", Entity.LESS_EQUAL, now);

            final UserSetting toCondition= new UserSetting();
            toCondition.setSelectListPattern(new UserSetting());
            toCondition.setName("absence_to_date");
            toCondition.addCondition("dateValue", Entity.GREATER_EQUAL, now);

            final UserSetting names= new UserSetting();
            names.setValue( " " );

            final UserSetting keyNameCondition= new UserSetting();
            keyNameCondition.setSelectListPattern(names);
            keyNameCondition.setName( SettingKeys.StringKey.delegate_secsignid.name() );

            final UserSetting delegateSubquery = new UserSetting();
            delegateSubquery.setSettingId( 1L );

            final UserId orgIdCondition = new UserId();
            orgIdCondition.setOrgId( orgId );
            orgIdCondition.setSelectListPattern( new UserId() );

            pattern = new UserSetting();
            pattern.setSelectListPattern(delegateSubquery);
            // Each setting is returned once.
            pattern.setDistinct();
            // Every join uses userIdId on both sides, so all four conditions are tied to the same
            // user.
            pattern.addJoin( fromCondition, userIdFields, userIdFields );
            pattern.addJoin( toCondition, userIdFields, userIdFields );
            pattern.addJoin( keyNameCondition, userIdFields, userIdFields );
            pattern.addJoin( orgIdCondition, userIdFields, userIdFields );
            // @formatter:on
        } catch (ValidationException e) {
            throw new SecSignException("Error while building pattern for getting all absent users with delegates", e);
        }

        // A row whose value is null is removed here after the query, not by the query itself.
        return findMatching(pattern).stream()
                .filter(u -> u.getValue() != null)
                .collect(Collectors.toList());
    }
}
