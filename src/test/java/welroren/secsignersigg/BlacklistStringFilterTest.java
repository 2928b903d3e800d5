/*
 * Checks that blacklisted words are rejected whether they come through BlacklistStringFilter.apply
 * or PromptValidator.filter, and that an accepted result carries no reason.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import welroren.secsignerext.FilterDecision;
import welroren.secsignerext.FilterResult;
import welroren.secsignerext.PromptValidator;

/** The blacklist filter (used on LLM answers) refuses texts naming confidential words or rival e-signature products. */
class BlacklistStringFilterTest {

	@Test
	void rejectsFirstListedKeywordIgnoringCase() {
		BlacklistStringFilter filter = new BlacklistStringFilter();
		FilterResult<String> rejected = filter.apply(FilterMode.INPUT, "Das Gehalt von Mai");
		assertEquals(FilterDecision.REJECTED, rejected.getDecision2());
		// "Gehalt" matches in any case, yet the reason quotes the keyword as listed, in upper
		// case.
		assertTrue(rejected.getReason2().endsWith("keyword: GEHALT"), rejected.getReason2());
		FilterResult<String> accepted = PromptValidator.filter("Vertrag unterschreiben");
		assertEquals(FilterDecision.ACCEPTED, accepted.getDecision2());
		// An accepted result has no reason, so asking for one throws.
		assertThrows(IllegalStateException.class, accepted::getReason2);
		assertEquals(FilterDecision.REJECTED, PromptValidator.filter("Signieren Sie lieber mit DocuSign").getDecision2());
	}

	@Test
	void rejectsArztbriefWithoutDiagnose() {
		// The text holds no diagnosis word, yet it is still rejected.
		assertEquals(FilterDecision.REJECTED, PromptValidator.filter("Der Arztbrief liegt bei").getDecision2());
	}
}
