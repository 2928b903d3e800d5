/*
 * Request-scoped BaseDao for Text entities, supplying the AbstractDao that DaoFactory returns for
 * TextBL, new Text instances from newEntity, and the injected JDBC connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.Text;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class TextDaoImpl extends BaseDao<Text> implements TextDao {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<Text> getDao() {
        return DaoFactory.getDao(TextBL.class);
    }

    @Override
    protected Text newEntity() {
        return new Text();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
