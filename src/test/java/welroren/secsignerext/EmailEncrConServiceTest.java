/*
 * Stores an org's e-mail encryption rules through the service that LlmServiceTest.service
 * supplies, on a shared test database, then reads them back sorted. One test saves, replaces and
 * counts the history of org 5's rules. The other expects a ServiceException for a rule ID that org
 * 6 does not have.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailEncrConHist;

/** The e-mail encryption rules of an org, as the injected service stores them, with history. */
class EmailEncrConServiceTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void open() throws Exception {
		// The temp directory is handed to PersistenceTest before open is called, and its
		// connection later serves the history count.
		PersistenceTest.dir = dir;
		PersistenceTest.open();
	}

	@AfterAll
	static void close() {
		PersistenceTest.close();
	}

	static ConditionDto rule(Long id, String pattern, String value) {
		ConditionDto dto = new ConditionDto();
		dto.setId(id);
		dto.setPattern(pattern);
		dto.setAction("encrypt");
		dto.setValue(value);
		return dto;
	}

	@Test
	void rulesAreStoredChangedAndDeletedWithHistory() throws Exception {
		EmailEncrConService svc = LlmServiceTest.service(EmailEncrConService.class);
		// Three rules go in, but the third's value is a single blank, so only two are expected
		// back, indexed 0 and 1 in list order.
		svc.updateConditions(List.of(rule(null, "*@a.example", "a"), rule(null, "*@b.example", "b"), rule(null, "*@c.example", " ")), 5L, 9L);
		List<EmailEncrCon> rules = svc.getSortedConditions(5L);
		assertEquals(2, rules.size());
		assertEquals("*@a.example", rules.get(0).getPattern());
		assertEquals(1, rules.get(1).getConditionIndex());

		// Only the second rule is listed, under its ID with a new pattern, so the first is
		// expected gone and the kept one renumbered to 0.
		svc.updateConditions(List.of(rule(rules.get(1).getId(), "*@d.example", "b")), 5L, 9L);
		rules = svc.getSortedConditions(5L);
		assertEquals(1, rules.size());
		assertEquals("*@d.example", rules.get(0).getPattern());
		assertEquals(0, rules.get(0).getConditionIndex());

		EmailEncrConHist hist = new EmailEncrConHist();
		hist.setOrgId(5L);
		assertEquals(2, new EmailEncrConHistDao(RequestContext.getCurrent(), null).count(hist, PersistenceTest.con));
	}

	@Test
	void unknownRuleIdIsRefused() throws Exception {
		EmailEncrConService svc = LlmServiceTest.service(EmailEncrConService.class);
		assertThrows(ServiceException.class, () -> svc.updateConditions(List.of(rule(999L, "*@x.example", "x")), 6L, 9L));
	}
}
