/*
 * Data access for EMailGroupType records: lists them by example and inserts new ones, refusing an
 * ID that is already taken. It also defines the kinds of mail group type with fixed numeric codes.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroupType;

public class EMailGroupTypeDao extends AbstractDao<EMailGroupType> {
    public EMailGroupTypeDao(RequestContext requestContext, DbSessionConfig dbConf) {
        super(requestContext, dbConf);
    }

    @Override
    protected EMailGroupType newEntity() {
        return new EMailGroupType();
    }

    public @NotNull List<EMailGroupType> findAll(Connection connection) throws SQLException {
        return findByExample(newEntity(), connection);
    }

    public void save(@NotNull EMailGroupType mailGroupType, Connection connection) throws SQLException, ValidationException, ServiceException {
        Objects.requireNonNull(mailGroupType, "Given mailGroupType must not be null.");
        // Both branches insert: without an ID the insert goes ahead directly, while a given ID is
        // counted first, and an existing row with that ID raises ServiceException instead of
        // leading to an update.
        if (mailGroupType.getId() == null) {
            insert(mailGroupType, connection);
        } else {
            EMailGroupType similarEntity = new EMailGroupType();
            similarEntity.setId(mailGroupType.getId());
            if (count(similarEntity, connection) > 0L) {
                throw new ServiceException("EMailGroupType with ID " + mailGroupType.getId() + " already exists.");
            }
            insert(mailGroupType, connection);
        }
    }

    public enum MailGroupTypeKind {
        /**
         * SecSignID has code 2 and SignaturePortal has code 3; each code is fixed per constant,
         * not taken from the ordinal.
         */
        SecSignID(2), SignaturePortal(3);
        public final int code;

        MailGroupTypeKind(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
