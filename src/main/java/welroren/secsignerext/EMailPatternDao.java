/*
 * Data access for EMailPattern records; both save paths mark each given entity active before
 * handing it to the base class, so entities saved through them have their active flag set.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailPattern;

@UsedBy(value = OrgThemeService.class)
public class EMailPatternDao extends AbstractDao<EMailPattern> {
    public EMailPatternDao(RequestContext requestContext, DbSessionConfig dbConf) {
        super(requestContext, dbConf);
    }

    @Override
    protected EMailPattern newEntity() {
        return new EMailPattern();
    }

    @Override
    public long saveWithActiveFlag(@NotNull EMailPattern entity, @NotNull EMailPattern refEntity, Connection connection) throws ServiceException, SQLException, ValidationException {
        // The flag is set on the caller's object, so it stays changed after the call.
        entity.setActive(true);
        return super.saveWithActiveFlag(entity, refEntity, connection);
    }

    @Override
    public void saveAllWithActiveFlag(@NotNull Iterator<EMailPattern> entities, @NotNull Iterator<EMailPattern> refEntities, Connection conn) throws ValidationException, ServiceException, SQLException {
        // The iterator is drained into a list first, so every entity is marked before the base
        // save begins; the reference iterator is passed on untouched.
        List<EMailPattern> activeEntities = new ArrayList<>();
        while (entities.hasNext()) {
            EMailPattern entity = entities.next();
            entity.setActive(true);
            activeEntities.add(entity);
        }
        super.saveAllWithActiveFlag(activeEntities.iterator(), refEntities, conn);
    }


}
