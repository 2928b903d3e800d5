package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailEncrConHist;

/**
 * This class provides methods for interacting with the user encryption
 * condition history
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class EmailEncrConHistService {

    @Injected
    private EmailEncrConHistDao historyDao;

    /**
     * Copy the most important values from the given EmailEncrCon provided by
     * the user
     * <p>
     * The following values are copied:
     * <ul>
     * <li>emailEncrConId</li>
     * <li>orgId</li>
     * <li>pattern</li>
     * <li>conditionIndex</li>
     * <li>action</li>
     * </ul>
     *
     * @param condition The given condition
     * @return New history instance with the necessary values copied
     */
    @NotNull
    public EmailEncrConHist copyFromCondition(@NotNull EmailEncrCon condition) {
        Objects.requireNonNull(condition, "EmailEncrConHistService.copyFromCondition: condition must not be null");
        EmailEncrConHist history = new EmailEncrConHist();
        history.setEmailEncrConId(condition.getId());
        history.setOrgId(condition.getOrgId());
        history.setPattern(condition.getPattern());
        history.setConditionIndex(condition.getConditionIndex());
        history.setAction(condition.getAction());
        return history;
    }

    /**
     * Save the given condition into the history
     *
     * @param emailEncrCon The given condition
     * @throws SecSignException Necessary to handle error which occured while
     *                          saving into history
     */
    public void saveInHistory(@NotNull EmailEncrCon emailEncrCon) throws SecSignException {
        Objects.requireNonNull(emailEncrCon, "saveInHistory: emailEncrCon must not be null");
        // A fresh history object is stored, linked back through emailEncrConId, rather than the
        // condition itself.
        historyDao.save(copyFromCondition(emailEncrCon));
    }

    /**
     * Save the given conditions into the history
     *
     * @param emailEncrCons The given conditions
     * @throws SecSignException Necessary to handle error which occured while
     *                          saving into history
     */
    public void saveAllInHistory(@Nullable List<EmailEncrCon> emailEncrCons) throws SecSignException {
        // Null is a no-op, while an empty list still reaches saveAll. Every element goes through
        // copyFromCondition, so a null element throws NullPointerException.
        if (emailEncrCons == null) {
            return;
        }
        List<EmailEncrConHist> history = emailEncrCons.stream()
            .map(this::copyFromCondition)
            .collect(Collectors.toList());
        historyDao.saveAll(history);
    }

    /**
     * Delete all history objects for the organization with the given id
     *
     * @param orgId Given the institute
     * @return The number of deleted objects
     * @throws ServiceException if the delete operation fails
     */
    public long deleteHistoryByOrgId(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "Cannot delete all EmailEncrConHist objects for null orgId");

        // Only orgId is set on this example object, so it serves as the sole match criterion. DAO
        // failures are rethrown with the org id in the message.
        EmailEncrConHist emailEncrConHist = new EmailEncrConHist();
        emailEncrConHist.setOrgId(orgId);
        try {
            return historyDao.delete(emailEncrConHist);
        } catch (SecSignException e) {
            throw new ServiceException("Could not delete EmailEncrConHist objects for orgId " + orgId, e);
        }
    }
}
