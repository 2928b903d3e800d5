/*
 * Inserts three options for workflow action 5 through ActionTypeDao and checks what the dao
 * resolves from them, and that an action without options gives null. It also checks fixed names
 * and flags of action codes. Then it stores an eID config type and checks that an EidConfig prints
 * that type's description, while the next id is unknown.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.mobile.bo.EidConfig;
import welroren.mobile.bo.EidConfigType;
import welroren.workflow.bo.WflActionOption;

/** A workflow action's options resolve to their types from the database. */
class ActionTypeDaoTest {

	/**
	 * The field is static, so the tests of this class share one database directory.
	 */
	@TempDir
	static Path dir;

	static WflActionOption option(long type, long approval, long access, boolean dflt) {
		WflActionOption o = new WflActionOption();
		o.setWorkflowActionId(5L);
		o.setWflActionTypeId(type);
		o.setSigApprovalId(approval);
		o.setAccessTypeId(access);
		o.setDfltAlternative(dflt);
		return o;
	}

	@Test
	void actionResolvesToItsTypesWithTheDefaultFirst() throws Exception {
		Connection con = PersistenceTest.database(dir).openConnection();
		ActionTypeDao dao = new ActionTypeDao(RequestContext.getCurrent(), null);
		dao.insert(option(2, 1, 3, false), con);
		dao.insert(option(4, 3, 2, true), con);
		dao.insert(option(4, 3, 3, true), con);

		// Type 4 belongs to the two default options. The lists expect the default options' values
		// first and without repeats: approvals 3 then 1, access 2 then 3.
		assertEquals(4L, dao.getActionTypeId(5L, con));
		assertEquals(List.of(2L, 3L), dao.getAccessTypeIds(5L, con));
		assertEquals(List.of(3L, 1L), dao.getSigApprovalTypeIds(5L, con));
		assertEquals(2, ActionTypeDao.distinctActions(dao.getActionOptions(5L, con)).size());
		assertNull(dao.getActionTypeId(6L, con));
		assertEquals("Qualified signature", ActionCodeUtil.getActionTypeName(4));
		assertEquals("SMS OTP", ActionTypeNames.getName(3));
		assertTrue(ActionCodeUtil.isRemoteAction(17) && ActionCodeUtil.isSealAction(17));
		assertFalse(ActionCodeUtil.isRemoteAction(4) || ActionCodeUtil.isSealAction(4));

		EidConfigTypes types = new EidConfigTypes(RequestContext.getCurrent(), null);
		EidConfigType type = new EidConfigType();
		type.setDescription("SAML");
		types.insert(type, con);
		con.commit();
		EidConfig config = new EidConfig();
		config.setOrgId(1L);
		config.setConfigTypeSelect(type.getId());
		assertEquals("eID Config [orgId=1 configTypeSelect=SAML]", config.toString());
		// The id after the freshly inserted type is expected to have no type, so its name falls
		// back to unknown.
		assertEquals("unknown", EidConfigTypes.getName(type.getId().intValue() + 1));
		RequestContext.getCurrent().closeConnection(con);
	}
}
