/*
 * Tests revocation on a document inserted directly through the DAO: revoking an unknown id returns
 * false, a temporary revocation sets the revoked time and can be undone once, repeating either
 * step throws, and undoing a permanent revocation is refused with an access exception.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.workflow.bo.WorkflDocument;

/** Revoking workflow documents and lifting the revocation, on the embedded database. */
class DocumentServiceTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void open() throws Exception {
		// The shared persistence setup reads this static directory, so it must be assigned before
		// open is called.
		PersistenceTest.dir = dir;
		PersistenceTest.open();
	}

	@AfterAll
	static void close() {
		PersistenceTest.close();
	}

	@Test
	void revokeAndUndo() throws Exception {
		DocumentService svc = LlmServiceTest.service(DocumentService.class);
		WorkflDocument doc = new WorkflDocument();
		doc.setWorkflPortfolioId(7L);
		DaoFactory.getDao(DocumentDao.class).insert(doc, PersistenceTest.con);
		// The id is read back through the service, and the test relies on this document being
		// first in portfolio 7's list.
		Long id = svc.getDocuments(7L).get(0).getId();
		assertNotNull(svc.load(id, false));

		assertFalse(svc.revokeDocument(1L, 999L, RevocationType.TEMPORARY, null));
		assertTrue(svc.revokeDocument(1L, id, RevocationType.TEMPORARY, "wrong file"));
		assertNotNull(svc.getDocuments(7L).get(0).getRevokedAt());
		assertThrows(ServiceException.class, () -> svc.revokeDocument(1L, id, RevocationType.TEMPORARY, null));
		assertTrue(svc.undoRevocation(1L, id));
		assertNull(svc.getDocuments(7L).get(0).getRevokedAt());
		assertThrows(ServiceException.class, () -> svc.undoRevocation(1L, id));

		// The return value is not checked here; only the refusal of the later undo is.
		svc.revokeDocument(1L, id, RevocationType.PERMANENT, null);
		assertThrows(AccessException.class, () -> svc.undoRevocation(1L, id));
	}
}
