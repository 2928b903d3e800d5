package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.RemSigHstryConf;

/**
 * Keeps the organisation's schedule that deletes expired signature history entries (the licensed
 * process whose task body is {@link SignatureHistoryService2#deleteExpiredEntries}) in line with its signature history
 * configuration: the schedule runs daily while the history is enabled with a retention in days,
 * and is removed otherwise.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SignatureHistoryScheduler {

	private static final String PROCESS = "welroren.secpki.bl.RemoteSigHstryBL.deleteRemoteSignatureHistory";

	/** Creates or removes the deletion schedule of the configuration's organisation. */
	public void checkSchedules(@NotNull RemSigHstryConf config, @NotNull Connection con) throws WorkflowException {
		OrgScheduleDao dao = DaoFactory.getDao(OrgScheduleDao.class);
		OrgSchedule filter = new OrgSchedule();
		filter.setOrgId(config.getOrgId());
		filter.setProcess(PROCESS);
		boolean wanted = Boolean.TRUE.equals(config.isEnabled()) && config.getDeleteAfterDays() != null && config.getDeleteAfterDays() > 0;
		try {
			List<OrgSchedule> found = dao.findByExample(filter, con);
			if (wanted && found.isEmpty()) {
				filter.setName("Delete expired signature history");
				filter.setRunsPerWeek(7);
				dao.insert(filter, con);
			} else if (!wanted && !found.isEmpty()) {
				dao.delete(filter, con);
			}
		} catch (SQLException | ServiceException | ValidationException e) {
			throw new WorkflowException("Cannot update the signature history schedule of org " + config.getOrgId() + ": " + e.getMessage(), e);
		}
	}
}
