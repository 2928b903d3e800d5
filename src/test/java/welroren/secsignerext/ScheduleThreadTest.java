package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.bo.OrgSchedule;
import welroren.bo.ScheduleLog;

/** The start starts a schedule thread per schedule row; without a licence every task is refused. */
class ScheduleThreadTest {

	@Test
	void scheduledTaskIsRefusedWithoutLicence(@TempDir Path dir) throws Exception {
		ServerMainTest.start(dir, ServerMainTest.freePort(), ServerMainTest.freePort(), "scheduleInterval", "100");

		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			OrgSchedule due = new OrgSchedule();
			due.setName("expiry");
			due.setOrgId(1L);
			due.setProcess("welroren.workflow.bl.WorkflPortfolioBL.markExpiredPortfolios");
			new OrgScheduleDao(ctx, null).insert(due, con);
			OrgSchedule broken = new OrgSchedule();
			broken.setName("broken");
			broken.setProcess("noDot");
			new OrgScheduleDao(ctx, null).insert(broken, con);
			ctx.commit(con);

			// the start's own step: the due task is refused by the licence check, the broken one is skipped
			assertTrue(ServerMain.startSchedules(ctx).isEmpty());
			Thread.sleep(300);
			assertEquals(0, new ScheduleLogDao(ctx, null).count(new ScheduleLog(), con));
		} finally {
			ctx.closeConnection(con);
		}
	}
}
