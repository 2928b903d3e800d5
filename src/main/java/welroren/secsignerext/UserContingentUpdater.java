/*
 * Checks and consumes user contingents, which are sets of packages that bound how many signatures,
 * seals, identifications and SMS a user or tenant may still use. Callers describe the wanted
 * change as a ContingentUpdate of negative counters. checkContingent runs a read-only check on the
 * caller's connection. updateContingent opens its own connection, checks, subtracts the change
 * from the packages, records a history row and commits, rolling everything back on failure. Both
 * paths skip organizations whose contingents are disabled, and both go through verifyContingent,
 * which runs checkQuota for every counter before consumeQuota writes anything.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserContingent;
import welroren.user.bo.UserId;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntHistry;
import welroren.user.bo.UsrCntngntPckg;

/**
 * Updates the user contingent. Includes counting of Signatures and Seals and checking wheter there is still enough contingent left for a new signature to be created.
 */
public class UserContingentUpdater {

	/**
	 * Builds a change of -amount on the single counter chosen by operationType and passes it to
	 * checkContingent, which checks it against the packages and writes nothing. Type 5 and any
	 * unlisted type return without a check. A negative amount makes -amount positive, so the
	 * setter throws a RuntimeException before any check runs.
	 */
	public static void refundByOperation(int operationType, int amount, Long userIdId, Long orgId, Connection conn)
			throws ContingencyException {
		ContingentUpdate contingentUpdate = new ContingentUpdate();
		contingentUpdate.setUserIdId(userIdId);
		// the operation type selects the counter that is checked
		switch(operationType){
			case 2:
			case 24:
				// Types 2 and 24 share the simple signature counter. The value is negated as an
				// int first and then widened to long.
				contingentUpdate.setSimpleSig((long) -amount);
				break;
			case 3:
				contingentUpdate.setAdvancedSig((long) -amount);
				break;
			case 4:
				contingentUpdate.setQualifiedSig((long) -amount);
				break;
			case 5:
				return;
			case 8:
				contingentUpdate.setAdvancedRmtSig((long) -amount);
				break;
			case 9:
				contingentUpdate.setQualifiedRmtSig((long) -amount);
				break;
			case 17:
				contingentUpdate.setQualifiedRmtSeal((long) -amount);
				break;
			case 18:
				contingentUpdate.setSimpleRmtSig((long) -amount);
				break;
			default:
				return;
		}
		checkContingent(contingentUpdate, orgId, conn);
	}

	/**
	 * Checks whether one identification is still available. Like consumeSms, it uses the caller's
	 * connection and only checks, consuming nothing.
	 */
	public static void consumeIdentification(Long userIdId, Long orgId, Connection conn) throws ContingencyException {
		ContingentUpdate contingentUpdate = new ContingentUpdate();
		contingentUpdate.setUserIdId(userIdId);
		contingentUpdate.setIdentification(-1L);
		checkContingent(contingentUpdate, orgId, conn);
	}

	/**
	 * Checks whether the contingent allows one more SMS for the given user.
	 * @param userIdId the userid id of the user
	 * @param orgId the organization id
	 * @param conn a database connection
	 * @throws ContingencyException if contingent is exceeded or can't be checked
	 */
	public static void consumeSms(Long userIdId, Long orgId, Connection conn) throws ContingencyException {
		ContingentUpdate contingentUpdate = new ContingentUpdate();
		contingentUpdate.setUserIdId(userIdId);
		contingentUpdate.setSms(-1L);
		// The check runs with update set to false, so the packages stay unchanged. Only
		// updateContingent writes to them.
		checkContingent(contingentUpdate, orgId, conn);
	}

	/**
	 * Synchronized on the class, so within one JVM no two updates interleave their
	 * check-then-consume steps; checkContingent is not synchronized. The work runs in its own
	 * connection and transaction, independent of any connection the caller holds.
	 */
	static synchronized void updateContingent(@NotNull ContingentUpdate contingentUpdate, @NotNull Long orgId, @Nullable String extSignerEmail) throws ContingencyException {
		Objects.requireNonNull(contingentUpdate,"can't update user contingent as the update is null");
		Objects.requireNonNull(orgId,"can't update user contingent as the orgId is null");

		try {
			if (!ServiceLocator.getInstance().getContactDirectoryChecker().areContingentsEnabled(orgId)) {
				// organizations excluded by this check get no contingent update
				return;
			}
		}
		catch(ServiceException e){
			// A failure to read the setting is reported as a ContingencyException, the only
			// checked exception this method declares.
			throw new ContingencyException(e.getMessage(), e);
		}

		Connection conn = null;
		RequestContext ctx = RequestContext.getCurrent();
		DependencyRegistry di = null;
		try {
			conn = ctx.openConnection();
			// The new connection is registered with ServiceLocator for the duration of the check
			// and unregistered in finally, whatever the outcome.
			di = ServiceLocator.getInstance().registerRequestScopedAll(DependencyRegistration.create(Connection.class,conn));
			verifyContingent(contingentUpdate, orgId, true, extSignerEmail, conn);
			// The commit happens only after every counter has been checked and consumed and the
			// history row inserted. Any exception before this point rolls all package changes
			// back.
			conn.commit();
		}
		catch(ContingencyException e){
			// A quota shortfall is rethrown unchanged after the rollback, so callers still see the
			// specific reason. Lookup, SQL and workflow failures are instead wrapped into a new
			// ContingencyException.
			Logger.warn("Rollback user contingent counter update because the contingent is exhausted");
			ctx.rollback(conn, e);
			throw e;
		}
		catch(ServiceException |SQLException|WorkflowException e){
			Logger.error("Rollback user contingent counter update because the contingent can't be checked");
			ctx.rollback(conn, e);
			throw new ContingencyException(e.getMessage(), e);
		}
		finally{
			// Also reached when openConnection threw, in which case conn and di are still null
			// when handed to the cleanup calls.
			ctx.closeConnection(conn);
			ServiceLocator.getInstance().unregisterNested(di);
		}
	}

	/**
	 * Read-only counterpart of updateContingent. It uses the caller's connection, passes update
	 * false and no email, and neither commits nor rolls back. When contingents are disabled for
	 * the organization, it returns without any check.
	 */
	static void checkContingent(@NotNull ContingentUpdate contingentUpdate, @NotNull Long orgId, Connection conn) throws ContingencyException{
		Objects.requireNonNull(contingentUpdate,"can't check user contingent as the update is null");
		Objects.requireNonNull(orgId,"can't check user contingent as the orgId is null");
		try {
			if(ServiceLocator.getInstance().getContactDirectoryChecker().areContingentsEnabled(orgId)) {
				verifyContingent(contingentUpdate, orgId, false, null, conn);
			}
		}
		catch(ServiceException | WorkflowException e){
			throw new ContingencyException(e.getMessage(), e);
		}

	}

	/**
	 * Resolves the user, picks the contingent, loads its valid packages and checks each counter.
	 * When update is true, it then consumes the counters and inserts a history row, all on conn,
	 * leaving commit or rollback to the caller.
	 */
	private static void verifyContingent(@NotNull ContingentUpdate contingentUpdate, @NotNull Long orgId, boolean update, @Nullable String extSignerEmail, Connection conn) throws ServiceException, ContingencyException, WorkflowException {
		Objects.requireNonNull(contingentUpdate,"Can't check contingent because update object is null");
		Objects.requireNonNull(orgId,"Can't check contingent because orgId is null");
		Objects.requireNonNull(contingentUpdate.getUserIdId(),"Can't check contingent because update.getUserIdId() is null");

		UserIdDao userIdDao = DaoFactory.getDao(UserIdDao.class);
		UserId userId = null;
		try {
			userId = userIdDao.findById(contingentUpdate.getUserIdId(), conn);
		} catch (SQLException e) {
			Logger.error("Can't get user type of useridid "+contingentUpdate.getUserIdId());
			throw new ServiceException("Can't get user type", e);
		}
		// The type is read once and drives two things: the rejection of type 1 below, and which
		// lookup supplies the user name.
		final int userIdTypeId = userId.getUserIdTypeId().intValue();
		switch(userIdTypeId){
			case 1: // certificate user
				throw new ServiceException("UserIdId "+contingentUpdate.getUserIdId()+" wants to update "+contingentUpdate+" but is a certificate user! We only accept SecSign IDs or PIN Accounts here.");
			default:
		}

		// Fallback name for logs and the history row, used for types that have no name lookup
		// below.
		String user = "UserId "+contingentUpdate.getUserIdId();

		try {
			switch (userIdTypeId) {
				case 4: // PIN account
					user = DaoFactory.getDao(PinDao.class).findPinAccount(contingentUpdate.getUserIdId(), orgId, conn).getExtAccountName();
					Logger.info("User '"+user+"' ("+contingentUpdate.getUserIdId()+") wants to update " + contingentUpdate + " and is an PIN account. This is only allowed for seals by API on a tenant.");
					break;
				case 17:
					// For type 17 the name used in logs and history is the SecSign ID found for
					// this user id.
					user = DaoFactory.getDao(SecSignIdLookup.class).findByUserIdId(contingentUpdate.getUserIdId(), conn).getSecSignId();
					break;
				default:
			}
		} catch (SQLException e) {
			Logger.error("Can't get user name of useridid "+contingentUpdate.getUserIdId());
			throw new ServiceException("Can't get user name", e);
		}

		try {
			UserContingentBl contingentBl = DaoFactory.getDao(UserContingentBl.class);
			String contingentInfo = "Checking";
			if (update) {
				contingentInfo += " and Updating";
			}

			UserContingent userContingent;
			// A tenant uses the contingent bound to the organization itself. Any other user needs
			// an active, confirmed assignment, and each of the two failures throws its own
			// ContingencyException.
			if (OrgManager.isTenant(orgId, conn)) {
				userContingent = contingentBl.findByTenantId(orgId, conn);
				Logger.info(contingentInfo + " the Tenant Contingent for '" + OrgManager.getShortNameByOrgId(orgId, conn) + "' with OrgId " + orgId + " (user '" + user + "' with UserIdId " + contingentUpdate.getUserIdId() + ")");
			} else {
				UsrCntngntAssignBl usrCntngntAssignBl = DaoFactory.getDao(UsrCntngntAssignBl.class);
				UsrCntngntAssign activeAssignment = usrCntngntAssignBl.findActiveAssignment(contingentUpdate.getUserIdId(), conn);
				if (activeAssignment == null) {
					Logger.info("No user contingent assigned to sign or identify to userIdId " + contingentUpdate.getUserIdId() + ".");
					throw ContingencyException.noContingent();
				} else if (!activeAssignment.getConfirmed()) {
					Logger.info("The pending user contingent invitation is not confirmed yet. The user (userIdId " + contingentUpdate.getUserIdId() + ") is not allowed to sign or identify.");
					throw ContingencyException.notConfirmed();
				}
				userContingent = contingentBl.findById(activeAssignment.getUserContingentId(), conn);
				Logger.info(contingentInfo + " the User Contingent for user '" + user + "' with UserIdId " + contingentUpdate.getUserIdId());
			}

			// Reached both for a tenant without a contingent and for an assignment whose
			// contingent id finds no row.
			if (userContingent == null) {
				Logger.info("No user contingent found to sign or identify on this tenant.");
				throw ContingencyException.noContingent();
			}

			UserContingentPackageDao packageDao = DaoFactory.getDao(UserContingentPackageDao.class);

			// Only these packages count towards the quotas below, and only these are ever
			// consumed.
			List<UsrCntngntPckg> validPackages = packageDao.findValidPackages(userContingent.getId(), conn);

			Logger.info("Checking UserContingentUpdate: " + contingentUpdate);

			Logger.info("Current UserContingent: " + userContingent);
			for (UsrCntngntPckg currentPackage : validPackages) {
				Logger.info("Current Package: " + currentPackage);
			}

			// With no valid package, the request fails even when every counter in the update is
			// null or zero, because this check comes before checkQuota. The packages from
			// findPackages are only logged before the throw.
			if (validPackages.isEmpty()) {
				Logger.warn("There are no valid packages for this user contingent.");

				List<UsrCntngntPckg> invalidPackages = packageDao.findPackages(userContingent.getId(), true, conn);
				if (invalidPackages.isEmpty()) {
					Logger.info("There are also no invalid packages for this user contingent.");
				}
				for (UsrCntngntPckg currentInvalidPackage : invalidPackages) {
					Logger.info("Invalid Package: " + currentInvalidPackage);
				}

				throw ContingencyException.noValidPackages();
			}

			// Every counter is checked before any is consumed, so a shortfall in one counter stops
			// the request before a single package row is written. Each label is reused by
			// consumeQuota in its messages.
			final String simpleSignatures = "Simple Signatures";
			checkQuota(contingentUpdate.getSimpleSig(), UsrCntngntPckg::getSimpleSig, UsrCntngntPckg::getUlSimpleSig, simpleSignatures, validPackages);
			final String advancedSignatures = "Advanced Signatures";
			checkQuota(contingentUpdate.getAdvancedSig(), UsrCntngntPckg::getAdvancedSig, UsrCntngntPckg::getUlAdvancedSig, advancedSignatures, validPackages);
			final String advancedSealUi = "Advanced Seal UI";
			checkQuota(contingentUpdate.getAdvancedSealUi(), UsrCntngntPckg::getAdvancedSealUi, UsrCntngntPckg::getUlAdvancedSealUi, advancedSealUi, validPackages);
			final String advancedSealApi = "Advanced Seal API";
			checkQuota(contingentUpdate.getAdvancedSealApi(), UsrCntngntPckg::getAdvancedSealApi, UsrCntngntPckg::getUlAdvancedSealApi, advancedSealApi, validPackages);
			final String qualifiedSealIdUi = "Qualified Seal ID UI";
			checkQuota(contingentUpdate.getQualifiedSealIdUi(), UsrCntngntPckg::getQualifiedSealIdUi, UsrCntngntPckg::getUlQualSealIdUi, qualifiedSealIdUi, validPackages);
			final String qualifiedSealIdApi = "Qualified Seal ID API";
			checkQuota(contingentUpdate.getQualifiedSealIdApi(), UsrCntngntPckg::getQualifiedSealIdApi, UsrCntngntPckg::getUlQualSealIdApi, qualifiedSealIdApi, validPackages);
			final String qualifiedSignatures = "Qualified Signatures";
			checkQuota(contingentUpdate.getQualifiedSig(), UsrCntngntPckg::getQualifiedSig, UsrCntngntPckg::getUlQualifiedSig, qualifiedSignatures, validPackages);
			final String qualifiedSealUi = "Qualified Seal UI";
			checkQuota(contingentUpdate.getQualifiedSealUi(), UsrCntngntPckg::getQualifiedSealUi, UsrCntngntPckg::getUlQualifiedSealUi, qualifiedSealUi, validPackages);
			final String qualifiedSealApi = "Qualified Seal API";
			checkQuota(contingentUpdate.getQualifiedSealApi(), UsrCntngntPckg::getQualifiedSealApi, UsrCntngntPckg::getUlQualifiedSealApi, qualifiedSealApi, validPackages);
			final String simpleRemoteSignatures = "Simple Remote Signatures";
			checkQuota(contingentUpdate.getSimpleRmtSig(), UsrCntngntPckg::getSimpleRmtSig, UsrCntngntPckg::getUlSimpleRmtSig, simpleRemoteSignatures, validPackages);
			final String advancedRemoteSignatures = "Advanced Remote Signatures";
			checkQuota(contingentUpdate.getAdvancedRmtSig(), UsrCntngntPckg::getAdvancedRmtSig, UsrCntngntPckg::getUlAdvancedRmtSig, advancedRemoteSignatures, validPackages);
			final String qualifiedRemoteSignatures = "Qualified Remote Signatures";
			checkQuota(contingentUpdate.getQualifiedRmtSig(), UsrCntngntPckg::getQualifiedRmtSig, UsrCntngntPckg::getUlQualifiedRmtSig, qualifiedRemoteSignatures, validPackages);
			final String qualifiedRemoteSeals = "Qualified Remote Seals";
			checkQuota(contingentUpdate.getQualifiedRmtSeal(), UsrCntngntPckg::getQualifiedRmtSeal, UsrCntngntPckg::getUlQualifiedRmtSeal, qualifiedRemoteSeals, validPackages);
			final String identifications = "Identifications";
			checkQuota(contingentUpdate.getIdentification(), UsrCntngntPckg::getIdentification, UsrCntngntPckg::getUlIdentification, identifications, validPackages);
			final String smses = "SMS";
			checkQuota(contingentUpdate.getSms(), UsrCntngntPckg::getSms, UsrCntngntPckg::getUlSms, smses, validPackages);

			if (update) {
				// The third argument is handed unchanged to addToColumns as the column to change,
				// while the label after it is only used in log and exception text.
				consumeQuota(contingentUpdate.getSimpleSig(), UsrCntngntPckg::getSimpleSig, UsrCntngntPckg::getUlSimpleSig, "simpleSig", simpleSignatures, validPackages, conn);
				consumeQuota(contingentUpdate.getAdvancedSig(), UsrCntngntPckg::getAdvancedSig, UsrCntngntPckg::getUlAdvancedSig, "advancedSig", advancedSignatures, validPackages, conn);
				consumeQuota(contingentUpdate.getAdvancedSealUi(), UsrCntngntPckg::getAdvancedSealUi, UsrCntngntPckg::getUlAdvancedSealUi, "advancedSealUi", advancedSealUi, validPackages, conn);
				consumeQuota(contingentUpdate.getAdvancedSealApi(), UsrCntngntPckg::getAdvancedSealApi, UsrCntngntPckg::getUlAdvancedSealApi, "advancedSealApi", advancedSealApi, validPackages, conn);
				consumeQuota(contingentUpdate.getQualifiedSealIdUi(), UsrCntngntPckg::getQualifiedSealIdUi, UsrCntngntPckg::getUlQualSealIdUi, "qualifiedSealIdUi", qualifiedSealIdUi, validPackages, conn);
				consumeQuota(contingentUpdate.getQualifiedSealIdApi(), UsrCntngntPckg::getQualifiedSealIdApi, UsrCntngntPckg::getUlQualSealIdApi, "qualifiedSealIdApi", qualifiedSealIdApi, validPackages, conn);
				consumeQuota(contingentUpdate.getQualifiedSig(), UsrCntngntPckg::getQualifiedSig, UsrCntngntPckg::getUlQualifiedSig, "qualifiedSig", qualifiedSignatures, validPackages, conn);
				consumeQuota(contingentUpdate.getQualifiedSealUi(), UsrCntngntPckg::getQualifiedSealUi, UsrCntngntPckg::getUlQualifiedSealUi, "qualifiedSealUi", qualifiedSealUi, validPackages, conn);
				consumeQuota(contingentUpdate.getQualifiedSealApi(), UsrCntngntPckg::getQualifiedSealApi, UsrCntngntPckg::getUlQualifiedSealApi, "qualifiedSealApi", qualifiedSealApi, validPackages, conn);
				consumeQuota(contingentUpdate.getSimpleRmtSig(), UsrCntngntPckg::getSimpleRmtSig, UsrCntngntPckg::getUlSimpleRmtSig, "simpleRmtSig", simpleRemoteSignatures, validPackages, conn);
				consumeQuota(contingentUpdate.getAdvancedRmtSig(), UsrCntngntPckg::getAdvancedRmtSig, UsrCntngntPckg::getUlAdvancedRmtSig, "advancedRmtSig", advancedRemoteSignatures, validPackages, conn);
				consumeQuota(contingentUpdate.getQualifiedRmtSig(), UsrCntngntPckg::getQualifiedRmtSig, UsrCntngntPckg::getUlQualifiedRmtSig, "qualifiedRmtSig", qualifiedRemoteSignatures, validPackages, conn);
				consumeQuota(contingentUpdate.getQualifiedRmtSeal(), UsrCntngntPckg::getQualifiedRmtSeal, UsrCntngntPckg::getUlQualifiedRmtSeal, "qualifiedRmtSeal", qualifiedRemoteSeals, validPackages, conn);
				consumeQuota(contingentUpdate.getIdentification(), UsrCntngntPckg::getIdentification, UsrCntngntPckg::getUlIdentification, "identification", identifications, validPackages, conn);
				consumeQuota(contingentUpdate.getSms(), UsrCntngntPckg::getSms, UsrCntngntPckg::getUlSms, "sms", smses, validPackages, conn);

				// The history row records the requested change per counter, not the new package
				// balances. It is tied to the contingent and the user name resolved above.
				UserContingentHistoryBl usrCntngntHistryBl = new UserContingentHistoryBl(RequestContext.getCurrent(), null);
				UsrCntngntHistry usrCntngntHistry = new UsrCntngntHistry();
				usrCntngntHistry.setUserContingentId(userContingent.getId());
				usrCntngntHistry.setDateCreated(new Date());
				usrCntngntHistry.setUsername(user);
				usrCntngntHistry.setUserIdID(contingentUpdate.getUserIdId());
				// The external signer email is stored only when one is given, and checkContingent
				// never passes one.
				if(extSignerEmail!=null) {
					usrCntngntHistry.setExtSignerEmail(extSignerEmail);
				}
				// Counters left null are stored as 0, so the row always carries a value for every
				// counter.
				usrCntngntHistry.setSimpleSig(contingentUpdate.getSimpleSig() != null ? contingentUpdate.getSimpleSig() : 0);
				usrCntngntHistry.setAdvancedSig(contingentUpdate.getAdvancedSig() != null ? contingentUpdate.getAdvancedSig() : 0);
				usrCntngntHistry.setAdvancedSealUi(contingentUpdate.getAdvancedSealUi() != null ? contingentUpdate.getAdvancedSealUi() : 0);
				usrCntngntHistry.setAdvancedSealApi(contingentUpdate.getAdvancedSealApi() != null ? contingentUpdate.getAdvancedSealApi() : 0);
				usrCntngntHistry.setQualifiedSealIdUi(contingentUpdate.getQualifiedSealIdUi() != null ? contingentUpdate.getQualifiedSealIdUi() : 0);
				usrCntngntHistry.setQualifiedSealIdApi(contingentUpdate.getQualifiedSealIdApi() != null ? contingentUpdate.getQualifiedSealIdApi() : 0);
				usrCntngntHistry.setQualifiedSig(contingentUpdate.getQualifiedSig() != null ? contingentUpdate.getQualifiedSig() : 0);
				usrCntngntHistry.setQualifiedSealUi(contingentUpdate.getQualifiedSealUi() != null ? contingentUpdate.getQualifiedSealUi() : 0);
				usrCntngntHistry.setQualifiedSealApi(contingentUpdate.getQualifiedSealApi() != null ? contingentUpdate.getQualifiedSealApi() : 0);
				usrCntngntHistry.setSimpleRmtSig(contingentUpdate.getSimpleRmtSig() != null ? contingentUpdate.getSimpleRmtSig() : 0);
				usrCntngntHistry.setAdvancedRmtSig(contingentUpdate.getAdvancedRmtSig() != null ? contingentUpdate.getAdvancedRmtSig() : 0);
				usrCntngntHistry.setQualifiedRmtSig(contingentUpdate.getQualifiedRmtSig() != null ? contingentUpdate.getQualifiedRmtSig() : 0);
				usrCntngntHistry.setQualifiedRmtSeal(contingentUpdate.getQualifiedRmtSeal() != null ? contingentUpdate.getQualifiedRmtSeal() : 0);
				usrCntngntHistry.setIdentification(contingentUpdate.getIdentification() != null ? contingentUpdate.getIdentification() : 0);
				usrCntngntHistry.setSms(contingentUpdate.getSms() != null ? contingentUpdate.getSms() : 0);

				usrCntngntHistryBl.insert(usrCntngntHistry, conn);
			}
		} catch (SQLException | ValidationException e) {
			// SQL and validation errors surface as ServiceException, which updateContingent and
			// checkContingent both turn into ContingencyException.
			throw new ServiceException("Can't check user contingent: " + e.getMessage(), e);
		}
	}

	/**
	 * Null or zero means the counter is not requested, and the check passes. If any valid package
	 * is unlimited for this counter, it also passes. Otherwise the counter is summed over all
	 * valid packages, and the change must not drive the sum below zero. Example: packages with 3
	 * and 2 left give 5; a change of -4 leaves 1 and passes, while -6 would leave -1 and throws
	 * quotaExceeded.
	 */
	private static void checkQuota(@Nullable Long contingentUpdateValue, @NotNull Function<UsrCntngntPckg, Long> quotaGetter, @NotNull Function<UsrCntngntPckg, Boolean> unlimitedGetter, @NotNull String name, @NotNull List<UsrCntngntPckg> validPackages) throws ContingencyException {
		if(contingentUpdateValue != null && contingentUpdateValue != 0) {
			boolean unlimitedPackageFound = validPackages.stream().anyMatch(pckg -> unlimitedGetter.apply(pckg));
			if (!unlimitedPackageFound) {
				Long aggregate = validPackages.stream().map(quotaGetter).reduce(0L, (acc, val) -> acc + val);
				if (aggregate + contingentUpdateValue < 0) {
					Logger.info("The remaining quota in your user contingent for "+name+" is "+aggregate+". Your requests with the change of "+contingentUpdateValue+" can't be processed until you increase your contingent.");
					throw ContingencyException.quotaExceeded(name, aggregate, contingentUpdateValue);
				}
			}
		}
	}

	/**
	 * Subtracts the negative change from the valid packages in list order. Each positive balance
	 * that can't cover the rest is drained in full, until one package covers what remains; an
	 * unlimited counter consumes nothing. Example: balances 3 and 2 with a change of -4: the first
	 * package gets -3, leaving -1 to take; the second gets -1 and the method returns, leaving
	 * balances 0 and 1.
	 */
	private static void consumeQuota(@Nullable Long contingentUpdateValue, @NotNull Function<UsrCntngntPckg, Long> quotaGetter, @NotNull Function<UsrCntngntPckg, Boolean> unlimitedGetter, @NotNull String columnName, @NotNull String name, @NotNull List<UsrCntngntPckg> validPackages, Connection conn) throws ServiceException, UpdateException, SQLException, ContingencyException {
		if(contingentUpdateValue != null && contingentUpdateValue != 0) {
			boolean unlimitedPackageFound = validPackages.stream().anyMatch(pckg -> unlimitedGetter.apply(pckg));
			long valueToConsume = contingentUpdateValue;
			if (unlimitedPackageFound) {
				Logger.info("No need to consume UsrCntngntPckg on column " + columnName + " with valueToConsume " + valueToConsume + " because it's unlimited.");
				return;
			}
			// the negative change is taken from the packages one after another until it is covered
			for (UsrCntngntPckg pckg : validPackages) {
				long pckgValue = quotaGetter.apply(pckg);
				// Packages at zero or below are skipped and keep their balance.
				if (pckgValue > 0) {
					// The package can't cover the rest, so it is brought to exactly zero and the
					// remaining change shrinks by its balance.
					if (pckgValue + valueToConsume < 0) {
						consumePackageColumn(pckg, columnName, (int)(-pckgValue), conn);
						valueToConsume += pckgValue;
					} else {
						// This package covers the rest and is reduced only by the remaining
						// amount, so no later package is touched.
						consumePackageColumn(pckg, columnName, (int)(valueToConsume), conn);
						return;
					}
				}
			}
			// Reached only when the positive balances together were too small. Earlier package
			// writes are still in conn's transaction, and updateContingent rolls them back on this
			// exception.
			if (valueToConsume < 0) {
				Logger.info("The remaining quota in your user contingent for "+name+" is not enough to proceed. Your requests with the remaining change of "+(valueToConsume)+" can't be processed until you increase your contingent.");
				throw ContingencyException.remainingQuotaExceeded(name, valueToConsume);
			}
		}
	}

	/**
	 * Adds valueToConsume, which the callers always pass as a negative number, to one column of
	 * one package row. It does this through an update object that carries only the package id.
	 */
	private static void consumePackageColumn(@NotNull UsrCntngntPckg pckg, @NotNull String columnName, int valueToConsume, @NotNull Connection conn) throws UpdateException, SQLException, ServiceException {
		Objects.requireNonNull(pckg,"pckg is null");
		Objects.requireNonNull(pckg.getId(),"pckg.getId() is null");
		Objects.requireNonNull(columnName,"columnName is null");
		Objects.requireNonNull(conn,"conn is null");
		Logger.info("Will consume UsrCntngntPckg "+pckg+" on column "+columnName+" with valueToConsume "+valueToConsume);

		UsrCntngntPckg updateObject = new UsrCntngntPckg();
		updateObject.setId(pckg.getId());
		int updatedCount = DaoFactory.getDao(UserContingentPackageDao.class).addToColumns(updateObject, CollectionUtil.asList(new String[]{columnName}), CollectionUtil.asList(new Integer[]{Integer.valueOf(valueToConsume)}), conn);
		// Anything other than exactly one changed row is a ServiceException, which makes
		// updateContingent roll back the whole update.
		if (updatedCount != 1) {
			throw new ServiceException("Changing the UsrCntngntPckg with ID " + pckg.getId() + " on column " + columnName + " with valueToConsume " + valueToConsume + " can't be processed because the changed row count is " + updatedCount);
		}
	}
}
