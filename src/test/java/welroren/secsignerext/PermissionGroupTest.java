/*
 * Checks which REST endpoints a permission group grants, how portfolio groups are listed by kind,
 * and that licensed groups are disabled when the server runs without a licence.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Permission groups grant their listed endpoints only, and are found through UserRole2. */
class PermissionGroupTest {

	@Test
	void groupAllowsOnlyItsEndpoints() {
		// allows takes a fully qualified endpoint name and refuses names outside the group's list.
		ApiBindingBase group = UserRole2.TIMESTAMP_SIGNER.getDefinition();
		assertTrue(group.allows("welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature"));
		assertFalse(group.allows("welroren.secsignid.rest.v2.Login.login"));
		assertTrue(UserRole2.PASSWORD_AUTH.getDefinition().allows("welroren.secsignid.rest.v2.Login.login"));
	}

	@Test
	void portfolioGroupsAreFoundByKind() {
		List<ApiBindingBase> groups = GroupSearch.findGroups(GroupKind.PORTFOLIO);
		assertTrue(groups.contains(UserRole2.WORKFLOW_ADMINISTRATOR.getDefinition()));
		assertFalse(groups.contains(UserRole2.TEMPLATE_MANAGER.getDefinition()));
		assertEquals("SIGNATURE_GROUP_WORKFLOW_ADMINISTRATOR", UserRole2.WORKFLOW_ADMINISTRATOR.getDefinitionName());
	}

	@Test
	void licensedGroupsAreRefusedWithoutLicence() {
		// Empty settings give a server with no licence, so the groups that need one are disabled
		// while the tenant admin group stays enabled.
		ServerContext.create(new ServerSettings(new Properties()));
		RequestContext context = RequestContext.newContext();
		assertFalse(UserRole2.TEMPLATE_USER.getDefinition().isEnabled(context));
		assertFalse(UserRole2.AI_SERVER_USER.getDefinition().isEnabled(context));
		assertTrue(UserRole2.TENANT_ADMIN.getDefinition().isEnabled(context));
	}
}
