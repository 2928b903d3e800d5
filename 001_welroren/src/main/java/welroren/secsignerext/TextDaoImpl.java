package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.Text;

/**
 * Text rows. Adds nothing to BaseDao beyond the query factory, the entity constructor and the
 * injected connection.
 */
@DaoBinding( module = ModuleType.IDSERVER, scope= ScopeType.REQUEST, eager = false)
public class TextDaoImpl extends BaseDao<Text> implements TextDao {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<Text> queryFactory() {
        return DaoFactory.create(TextBL.class);
    }

    @Override
    protected Text newEntity() {
        return new Text();
    }

    @Override
    protected Connection connection() {
        return connection;
    }

}
