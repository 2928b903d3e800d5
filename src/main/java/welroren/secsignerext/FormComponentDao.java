/*
 * Request-scoped FormComponent repository built on BaseDao. Besides the usual hooks for the DAO,
 * entities and connection, it adds a bulk update of the required flag. That update matches one
 * component id and a set of sequence values, and it maps DAO failures to SecSignException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import welroren.forms.bo.FormComponent;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class FormComponentDao extends BaseDao<FormComponent> implements FormComponentRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<FormComponent> getDao() {
        return DaoFactory.getDao(FormComponentSqlDao.class);
    }

    @Override
    protected FormComponent newEntity() {
        return new FormComponent();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    public void updateRequiredState(boolean required, Long componentId, List<Integer> sequences)
            throws SecSignException {
        try {
            // newValue holds only the value to write, required; the filter lives in a separate
            // template, so the two roles never mix.
            final FormComponent newValue = new FormComponent();
            newValue.setRequired(required);

            // rows are matched by id and by the "sequence" column being one of the given values
            final FormComponent matchTemplate = new FormComponent();
            matchTemplate.setComponentId(componentId);
            // The sequence list becomes a single condition, so one update statement covers every
            // listed sequence of the component at once.
            matchTemplate.addCondition("sequence", Types.VARCHAR, sequences);

            // The DAO's update takes the new values first and the filter second, and it uses the
            // injected connection directly.
            getDao().update(newValue, matchTemplate, connection);
        } catch (ValidationException | SQLException e) {
            // Validation and SQL failures carry no code, so the resulting SecSignException keeps
            // errorCode 0.
            throw new SecSignException("Error while updating form component required state", e);
        } catch (ServiceException e) {
            // ServiceException's error code is copied into the SecSignException so callers can
            // still read it.
            throw new SecSignException("Error while updating form component required state", e.getErrorCode(), e);
        }
    }
}
