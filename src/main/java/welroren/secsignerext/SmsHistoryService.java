/*
 * Records SMS send events as history rows and reads them back for one SecSign ID as a map ordered
 * newest first. logSmsEvent builds a row from the event, the optional details and the
 * organization's signature history config. It inserts the row on the injected connection, or, when
 * an error is reported, on a connection it opens and commits itself. getSmsHistory queries through
 * the repository and flattens the rows with toHistoryMaps.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SmsHistoryService {

    @Injected
    private SmsHistoryRepository2 smsHistoryDao;

    @Injected
    private SignatureHistoryService remSigConfigService;

    @Injected
    private Connection connection;

    public void logSmsEvent(@NotNull SmsEvent smsEvent, @NotNull UserEventContext userEventContext, @Nullable SmsEventDetails smsEventDetails, String error) throws ServiceException, SQLException, SecSignException {
        Objects.requireNonNull(smsEvent, "Cannot log SMS history. Given smsEvent must not be null.");
        Objects.requireNonNull(userEventContext, "Cannot log SMS history. Given userEventContext must not be null.");

        // The config may be null; it decides below whether the phone number is stored and is also
        // handed to fillHistory.
        RemSigHstryConf candidateConf = this.remSigConfigService.getSignatureHistoryConfig(userEventContext.getOrgId());

        SmsHistory smsHistory = new SmsHistory();
        smsHistory.setSourceId(smsEvent.getSourceId());
        // A null error means success and stores "OK"; any error text is cut to at most 1024
        // characters.
        smsHistory.setStatus(error == null ? "OK" : StringUtils.truncate(error, 1024));

        // The number is stored unless a config exists whose storePhoneNumber is explicitly false;
        // a missing config or a null flag both store it.
        if (candidateConf == null || candidateConf.getStorePhoneNumber() == null || candidateConf.getStorePhoneNumber()) {
            smsHistory.setMobilePhoneNr(smsEvent.getMobilePhoneNr());
        }

        userEventContext.fillHistory(smsHistory, candidateConf, this.connection);

        if (smsEventDetails != null) {
            if (smsEventDetails.getSource() != null) {
                // A source in the details replaces the source id taken from the event; without a
                // source the event's id stays.
                smsHistory.setSourceId(smsEventDetails.getSource().getId());
            }
            if (smsEventDetails.getTarget() != null) {
                smsHistory.setTargetId(smsEventDetails.getTarget().getId());
            }
            smsHistory.setDetails(smsEventDetails.getDetails());
        }

        Connection conn = this.connection;
        boolean ownConnection = false;
        // With an error, the row goes through a connection opened here and committed on its own,
        // apart from the injected request connection. If opening fails, the exception is only
        // logged, ownConnection stays false and the injected connection is used instead.
        if (error != null) {
            try {
                conn = RequestContext.getCurrent().openConnection();
                ownConnection = true;
            } catch (Exception exc) {
                Logger.error(exc);
            }
        }

        try {
            try {
                DaoFactory.getDao(SmsHistoryRepository.class).insert(smsHistory, conn);
            } catch (ValidationException e) {
                throw new SecSignException("Error while inserting the SMS history: " + e.getMessage(), e);
            }

            // Only a connection opened here is committed and closed; the injected one is left to
            // its owner. Commit failures are logged, not thrown.
            if (ownConnection) {
                try {
                    RequestContext.getCurrent().commit(conn);
                } catch (Exception exc) {
                    Logger.error(exc);
                }
            }
        } finally {
            if (ownConnection) {
                RequestContext.getCurrent().closeConnection(conn);
            }
        }
    }

    public Map<String, Object> getSmsHistory(@NotNull SecSignID secSignID) throws ServiceException {
        Objects.requireNonNull(secSignID, "Cannot get SMS history for user. Given secSignID must not be null.");

        try {
            SmsHistory smsHistoryFilter = new SmsHistory();
            smsHistoryFilter.setSecSignIdKey(secSignID.getKey());
            smsHistoryFilter.setOrderBy("dateCreated DESC");

            List<SmsHistory> smsHistoryList = this.smsHistoryDao.findMatching(smsHistoryFilter);
            return toHistoryMaps(smsHistoryList);

        } catch (SecSignException e) {
            throw new ServiceException("Error while fetching SMS history for user with SecSignID " + secSignID.getName(), e);
        }
    }

    private static Map<String, Object> toHistoryMaps(@NotNull List<SmsHistory> smsHistoryList) {
        Objects.requireNonNull(smsHistoryList, "Cannot convert SmsHistory list to map. Given smsHistoryList must not be null.");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // LinkedHashMap keeps the repository's newest-first order. Each entry is keyed by the row
        // id as a string, e.g. id 42 becomes "42".
        Map<String, Object> historyMap = new LinkedHashMap<>();

        for (SmsHistory smsHistory : smsHistoryList) {
            Map<String, Object> entityMap = new HashMap<>();
            entityMap.put("mobilePhoneNr", smsHistory.getMobilePhoneNr());
            entityMap.put("dateCreated", sdf.format(smsHistory.getDateCreated()));
            // A null status becomes an empty string, while a null phone number, as when storing it
            // was disabled, is put as null.
            entityMap.put("status", smsHistory.getStatus() != null ? smsHistory.getStatus() : "");

            historyMap.put(smsHistory.getId().toString(), entityMap);
        }

        return historyMap;
    }

}
