/*
 * Exercises three pieces of persistence and archive code on the embedded database that
 * PersistenceTest opens in this class's temporary directory: portfolio state transitions, approval
 * entries, and the naming of zip entries. The class-level setup hands the JUnit temp directory to
 * PersistenceTest before opening it. Every test then works over the shared static connection
 * PersistenceTest.con, which is closed once after all tests. The tests use distinct portfolio ids,
 * 41 and 9, so their rows on the shared database do not collide.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.workflow.bo.WPfApprEntries;
import welroren.workflow.bo.WorkflPortfolio;

/** The status history of portfolios on the embedded database, and the entries of download archives. */
class PortfolioHistoryTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void open() throws Exception {
		// PersistenceTest keeps its directory and connection in static fields, so the directory is
		// assigned first and open() is called after it.
		PersistenceTest.dir = dir;
		PersistenceTest.open();
	}

	@AfterAll
	static void close() {
		PersistenceTest.close();
	}

	@Test
	void transitionsAreRecordedInOrder() throws Exception {
		PortfolioStateTransitioner dao = DaoFactory.getDao(PortfolioStateTransitioner.class);
		WorkflPortfolio pf = new WorkflPortfolio();
		pf.setId(41L);
		pf.setOrgId(1L);
		pf.setTransactionId("tx-41");
		// Before the first transition there is no status row, so findStatus yields null rather
		// than a default state.
		assertNull(dao.findStatus(41L, PersistenceTest.con));
		dao.transition(pf, PortfolioState.PORTFOLIO_CREATED.getStateId(), PersistenceTest.con);
		dao.transition(pf, 54, PersistenceTest.con);
		// findStatus reports the latest transition's state id, here the 54 passed second, as a
		// Long.
		assertEquals(54L, dao.findStatus(41L, PersistenceTest.con));
		assertEquals(2, dao.loadByPortfolio(41L, PersistenceTest.con).size());
		// Entries come back oldest first: index 0 holds the PORTFOLIO_CREATED transition, whose
		// state id is expected to be 1.
		assertEquals(1L, dao.loadByPortfolio(41L, PersistenceTest.con).get(0).getStatusId());
	}

	@Test
	void approvalEntriesRoundTrip() throws Exception {
		ApprovalEntryDao dao = DaoFactory.getDao(ApprovalEntryDao.class);
		WPfApprEntries msg = new WPfApprEntries();
		msg.setName("message");
		// The value starts with a bracket but is not valid JSON, and it must come back as the
		// plain string.
		msg.setValue("[sic");
		WPfApprEntries docs = new WPfApprEntries();
		docs.setName("docs");
		docs.setValue(JsonUtil.toJson(List.of(3L, 4L)));
		dao.insertAll(List.of(msg, docs), 9L, PersistenceTest.con);
		Map<String, Object> loaded = dao.loadAll(9L, PersistenceTest.con);
		// The docs value was stored as JSON text and is read back as a list of Longs through
		// MapUtil.
		assertEquals(List.of(3L, 4L), MapUtil.getList(loaded, "docs", Long.class));
		assertEquals("[sic", loaded.get("message"));
		// The count returned is the number of rows removed, one per inserted entry.
		assertEquals(2, dao.deleteAll(9L, PersistenceTest.con));
		assertEquals(Map.of(), dao.loadAll(9L, PersistenceTest.con));
	}

	@Test
	void archiveEntriesGetUniqueNumberedNames() throws Exception {
		// The set of names already used in the archive; each addEntry call consults it and adds
		// the name it writes.
		Set<String> names = new HashSet<>();
		try (ZipOutputStream zip = new ZipOutputStream(new ByteArrayOutputStream())) {
			assertEquals(1, ArchiveDownloader.addEntry(zip, "a.pdf", new byte[1], null, names, true));
			assertEquals(1, ArchiveDownloader.addEntry(zip, "a.pdf", new byte[1], 1, names, true));
			assertEquals(3, ArchiveDownloader.addEntry(zip, "a.pdf", new byte[1], null, names, false));
		}
		// The second call with the same name and number gets " (2)" before the extension, and the
		// call with the last flag false gets no "1_" prefix.
		assertEquals(Set.of("1_a.pdf", "1_a (2).pdf", "a.pdf"), names);
	}
}
