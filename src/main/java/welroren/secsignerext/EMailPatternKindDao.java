package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailPttrnType;

/**
 * Stores the EMailPttrnType rows that mirror the EMailPatternKind constants.
 */
public class EMailPatternKindDao extends AbstractDao<EMailPttrnType> {

    public EMailPatternKindDao(final RequestContext requestContext,
                               final DbSessionConfig sessionConfig) {
        super(requestContext, sessionConfig);
    }

    public @NotNull List<EMailPttrnType> loadAll(final Connection dbCon) throws SQLException {
        return findByExample(new EMailPttrnType(), dbCon);
    }

    /**
     * Checked in this order: an id that already has a matching row throws ServiceException, a null
     * id throws ValidationException, and only then is the row inserted. The null test in the first
     * branch keeps a null id from reaching count.
     */
    public void insert(final @NotNull EMailPttrnType type, final Connection dbCon) throws SQLException, ServiceException, ValidationException {
        Objects.requireNonNull(type, "Cannot insert EMailPttrnType. Given type must not be null.");
        // The probe carries only the id of the given type.
        final EMailPttrnType dummy = new EMailPttrnType();
        dummy.setId(type.getId());
        if (type.getId() != null && count(dummy, dbCon) > 0) {
            throw new ServiceException("Cannot insert EMailPttrnType. Given type already exists.");
        } else if (type.getId() == null) {
            throw new ValidationException(type, "Cannot insert EMailPttrnType. Given type must have an ID.");
        } else {
            this.insert(type, dbCon, false);
        }
    }
    @Override
    protected EMailPttrnType newEntity() {
        return new EMailPttrnType();
    }

    // Adds a table row for every known pattern type that is not stored yet.
    public void insertMissingTypes(final Connection dbCon) throws SQLException, ValidationException, ServiceException {
        // Rows are matched by id only. An existing row whose name or SMS flag differs from the
        // enum is left unchanged.
        final Set<Long> existingIds = new HashSet<>(AbstractDao.collectIds(loadAll(dbCon)));
        for (EMailPatternKind type : EMailPatternKind.values()) {
            // The placeholder id -1 is never written.
            if (type == EMailPatternKind.UNKNOWN_EMAIL_PATTERN_TYPE_ID || existingIds.contains(type.getId().longValue())) continue;

            Logger.info("The email pattern type " + type + " does not exists in database yet. Will insert into table EMailPttrnType.");
            final EMailPttrnType newType = new EMailPttrnType();
            newType.setId(type.getId().longValue());
            newType.setName(type.name());
            // Name and description both get the constant name, e.g. "OTP_EMAIL" for id 10.
            newType.setDescription(type.name());
            newType.setSmsEnabled(Boolean.valueOf(type.isSmsEnabled()));
            this.insert(newType, dbCon, false);
        }
    }
}
