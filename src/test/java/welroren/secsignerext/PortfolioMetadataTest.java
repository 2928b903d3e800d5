/*
 * Checks three things: portfolio metadata is kept per key, with a later value replacing an earlier
 * one; closures linked to a portfolio can be filtered by whether they send on error; and attribute
 * values are validated against their datatype. The first test opens its own connection on a
 * database in a temporary directory and passes it to every DAO call. The second test takes its
 * validator from DaoFactory.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflPfClosure;

/** Portfolio metadata values and closures are stored and read back through their DAOs. */
class PortfolioMetadataTest {

	@TempDir
	static Path dir;

	@Test
	void metadataIsReplacedByKeyAndClosuresFilteredByOutcome() throws Exception {
		// The connection is opened on a database under this class's own temp directory, not on
		// PersistenceTest's shared one.
		Connection con = PersistenceTest.database(dir).openConnection();

		MetaDataDeleter meta = new MetaDataDeleter(RequestContext.getCurrent(), null);
		meta.saveValue(7L, "contract", "A-1", null, null, null, null, 1L, con);
		// The second save of key contract for portfolio 7 replaces A-1 with A-2 and records
		// metadata type 3, as the next two assertions check.
		meta.saveValue(7L, "contract", "A-2", 3L, null, null, null, 1L, con);
		meta.saveValue(7L, "dept", "HR", null, null, null, null, 1L, con);
		assertEquals(Map.of("contract", "A-2", "dept", "HR"), meta.loadMetaData(7L, 1L, con));
		assertEquals(3L, meta.findByName(7L, "contract", 1L, con).getMetaDataTypeId());
		assertNull(meta.findByName(8L, "contract", 1L, con));
		// After the replacement there are two rows, one per key, so the delete count is 2.
		assertEquals(2L, meta.deleteByPortfolioId(7L, 1L, con));

		AbstractDao<WorkflClosure> closures = new EntityTypeDao<>(WorkflClosure::new);
		ClosureDeleter pfClosures = new ClosureDeleter(RequestContext.getCurrent(), null);
		// One closure is made per flag value: TRUE gets the errors address, FALSE the all address.
		for (Boolean onError : new Boolean[] { Boolean.TRUE, Boolean.FALSE }) {
			WorkflClosure closure = new WorkflClosure();
			closure.setEmailAddress(onError ? "errors@example.org" : "all@example.org");
			closure.setSendWhenError(onError);
			closures.insert(closure, con);
			// Links the closure to portfolio 7 through a join row filled from a property map by
			// AbstractDao.populate. The closure's id exists only after its insert above.
			pfClosures.insert(AbstractDao.populate(Map.of("workflPortfolioId", 7L, "workflClosureId", closure.getId()), new WorkflPfClosure()), con);
		}
		// With the error filter off, both linked closures are returned.
		assertEquals(2, pfClosures.loadClosures(7L, false, false, con).size());
		// With the first flag true, only the closure whose sendWhenError is set comes back.
		List<WorkflClosure> onError = pfClosures.loadClosures(7L, true, false, con);
		assertEquals("errors@example.org", onError.get(0).getEmailAddress());
		assertEquals(1, onError.size());
	}

	@Test
	void valuesMustFitTheirAttributeType() throws Exception {
		AttributeDatatype types = DaoFactory.getDao(AttributeDatatype.class);
		types.validateValue("true", AttributeDatatype.CHECKBOX, 1L, null, null);
		types.validateValue("two\nlines", AttributeDatatype.MULTILINE, 1L, null, null);
		// A checkbox value other than true is refused with HTTP status 400.
		assertEquals(400, assertThrows(WorkflowException.class,
				() -> types.validateValue("yes", AttributeDatatype.CHECKBOX, 1L, null, null)).getHttpStatus());
		// A line break is accepted for MULTILINE but refused for STRING.
		assertThrows(WorkflowException.class, () -> types.validateValue("two\nlines", AttributeDatatype.STRING, 1L, null, null));
		// An unknown datatype id, 99, is refused as well.
		assertThrows(WorkflowException.class, () -> types.validateValue("x", 99, 1L, null, null));
	}
}
