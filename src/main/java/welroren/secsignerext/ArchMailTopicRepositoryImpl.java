/*
 * Supplies the topic repository: BaseDao gets the ArchMailTopicDao from DaoFactory, new
 * ArchMailTopic instances and the injected connection, while createTopics comes from the
 * interface.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ArchMailTopic;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class ArchMailTopicRepositoryImpl extends BaseDao<ArchMailTopic> implements ArchMailTopicRepository {
    /**
     * Set by injection and returned as is by getConnection.
     */
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ArchMailTopic> getDao() {
        return DaoFactory.getDao(ArchMailTopicDao.class);
    }

    @Override
    protected ArchMailTopic newEntity() {
        return new ArchMailTopic();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
