package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailSignCon;

/**
 * This service manages saving {@link EmailSignCon}s in the database, as well as creating {@link EmailSignConHist}s.
 *
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class EmailSignConService
{

	@Injected
	private EmailSignConRepository        signConDao;
	@Injected
	private EmailSignConHistService historyService;
	@Injected
	private RequestContext			sessionContext;


	/**
	 * Is called to apply changes coming from the Client to the database.
	 * Every {@link RecipientInfo} in the provided {@link List} that has a recipient name is saved to the database,
	 * conditions missing from the list are deleted.
	 *
	 * @param recipientInfos	a List of {@link RecipientInfo}s, may not be null
	 * @param orgId	the orgId for which all {@link EmailSignCon}s should be valid
	 * @param userId	the user who is editing the conditions
	 * @return	the newly updated {@link List} of {@link EmailSignCon}s
	 * @see RecipientInfo
	 * @throws ServiceException If an error occurred while trying to parse, update or insert {@link RecipientInfo}s
	 */
	public List<EmailSignCon> updateConditions(
			@NotNull final List<RecipientInfo> recipientInfos,
			@NotNull final Long orgId,
			@NotNull final Long userId)
		throws SecSignException, ServiceException
	{
		Objects.requireNonNull(recipientInfos, "Cannot update condition list: list is null");
		Objects.requireNonNull(orgId, "Cannot update condition list: orgId is null");
		Objects.requireNonNull(userId, "Cannot update condition list: userIdId is null");

		final EmailSignCon						pattern			= new EmailSignCon();
		pattern.setOrgId(orgId);

		// Collectors.toMap throws IllegalStateException if two stored conditions share an id.
		final Map<Long, EmailSignCon>			oldEmailSignCons = this.signConDao.findMatching(pattern).stream()
				.collect(Collectors.toMap(EmailSignCon::getId, Function.identity()));

		// We filter out every condition that has an empty recipientName, as they have been newly added in the UI
		// but the user decided not to choose a recipient yet.
		final List<RecipientInfo>				processedInfos	= recipientInfos.stream()
				.filter(i -> !StringUtils.isEmpty(i.getRecipientName()))
				.collect(Collectors.toList());

		// New entries contribute null ids here, which match no stored condition.
		final List<Long>						updatedIds = processedInfos.stream().map(RecipientInfo::getRecipientId).collect(Collectors.toList());

		// Deletion runs before inserts and updates and uses the filtered list. A stored condition
		// whose recipient name was cleared in the UI is therefore deleted too.
		this.deleteRemovedConditions(oldEmailSignCons.values(), updatedIds);

		final List<EmailSignCon>				newConds		= new ArrayList<>();
		// The index is the position in the filtered list, so indices run from 0 without gaps. For
		// example, entries [A, "", B] get 0 and 1.
		for (int iIndex = 0; iIndex < processedInfos.size(); iIndex++)
		{
			RecipientInfo i	= processedInfos.get(iIndex);
			final EmailSignCon	newEmailSignCon = TransferObject.convertTOToBO(i, new EmailSignCon());

			// A null id means a new condition. Org, user and index come from the arguments, not
			// from the client data.
			if (newEmailSignCon.getId() == null)
			{
				newEmailSignCon.setOrgId(orgId);
				newEmailSignCon.setUserIdId(userId);
				newEmailSignCon.setConditionIndex(iIndex);

				newConds.add(newEmailSignCon);
			}
			else
			{
				final EmailSignCon oldEmailSignCon		= oldEmailSignCons.getOrDefault(newEmailSignCon.getId(), null);
				// An id not among this org's conditions aborts with ServiceException. Deletions
				// and earlier updates already done are not undone here.
				if (oldEmailSignCon == null)
				{
					throw new ServiceException("Error while trying to update EmailSignCon: Update provided a condition with id " + newEmailSignCon.getId() + ", but id was not found in the database");
				}

				this.updateCondition(oldEmailSignCon, newEmailSignCon, iIndex);
			}
		}

		this.signConDao.insertAll(newConds);

		// query the final state to return
		return this.signConDao.findMatching(pattern);
	}

	/**
	 * changes holds only the fields that differ, and null means unchanged. newCondition's
	 * recipient name and sign flags must be non-null, or equals throws. The old row goes to
	 * history only when something changed, and before the update.
	 */
	private final void updateCondition(
			@NotNull final EmailSignCon oldCondition,
			@NotNull final EmailSignCon newCondition,
			final int index) throws ServiceException
	{
		Objects.requireNonNull(oldCondition, "updateCondition: oldCondition must not be null");
		Objects.requireNonNull(newCondition, "updateCondition: newCondition must not be null");

		if (index < 0)
		{
			throw new ServiceException("Could not update sign condition: given index " + index + " cannot be negative");
		}

		final EmailSignCon							changes	= new EmailSignCon();
		changes.setRecipientName((newCondition.getRecipientName().equals(oldCondition.getRecipientName()))		? null : newCondition.getRecipientName());
		// Integer.valueOf(...).equals also copes with a null stored index.
		changes.setConditionIndex(Integer.valueOf(index).equals(oldCondition.getConditionIndex())		? null : index);
		changes.setSignFlags((newCondition.getSignFlags().equals(oldCondition.getSignFlags())		? null : newCondition.getSignFlags()));

		boolean updatedFilenameSuffix = false;
		if (!Objects.equals(newCondition.getPdfFilenameSuffix(), oldCondition.getPdfFilenameSuffix()))
		{
			updatedFilenameSuffix = true;
			changes.setPdfFilenameSuffix(newCondition.getPdfFilenameSuffix());

			if (newCondition.getPdfFilenameSuffix() == null)
			{
				// The column is marked explicitly because a null field alone would read as
				// unchanged, as it does for the other fields.
				changes.setNullColumn("pdfFilenameSuffix");
			}
		}

		// Abort if no value changed
		if (changes.getRecipientName() != null
			|| changes.getConditionIndex() != null
			|| changes.getSignFlags() != null
			|| updatedFilenameSuffix)
		{
			// Save the old state to the history before updating
			try {
				this.historyService.saveInHistory(oldCondition);
			} catch (SecSignException ssx) {
				throw new ServiceException("Error while trying to write sign condition with id " + oldCondition.getId() + " into history", ssx);
			}

			final EmailSignCon						oldConditionFilter		= new EmailSignCon();
			oldConditionFilter.setId(oldCondition.getId());

			try {
				Logger.debug("Updating sign condition with id " + oldCondition.getId());
				this.signConDao.update(oldConditionFilter, changes);
			} catch (SecSignException ssx) {
				throw new ServiceException("Error while trying to update sign condition with id " + oldCondition.getId(), ssx);
			}
		}
		else
		{
			Logger.debug("Will not update EmailSignCon "+ oldCondition.getId() +" because no value was changed");
		}
	}

	/**
	 * Deletes every stored condition whose id is not in updatedConditions. History is written
	 * first, so a failing delete can leave history rows for conditions that still exist.
	 */
	private final void deleteRemovedConditions(
			@NotNull Collection<EmailSignCon> currentEmailSignCons,
			@NotNull List<Long> updatedConditions)
		throws ServiceException, SecSignException
	{
		Objects.requireNonNull(currentEmailSignCons, "deleteRemovedConditions: currentEmailSignCons must not be null");
		Objects.requireNonNull(updatedConditions, "deleteRemovedConditions: updatedConditions must not be null");

		final List<EmailSignCon> deletedConditions = currentEmailSignCons.stream()
				.filter(c -> !updatedConditions.contains(c.getId()))
				.collect(Collectors.toList());

		if (deletedConditions.isEmpty()) return;

		// collect the ids in a set
		final Set<Long>							ids		= deletedConditions.stream()
				.map(EmailSignCon::getId)
				.collect(Collectors.toSet());
		Logger.debug("Remove deleted sign conditions from database with ids " + ids);

		try
		{
			// save the deleted conditions to the history
			this.historyService.saveAllInHistory(deletedConditions);

			// prepare deletion
			final EmailSignCon							deleteQueryObj	= new EmailSignCon();
			deleteQueryObj.addCondition("emailSignConId", Entity.IN, ids);

			// delete
			this.signConDao.deleteByExample(deleteQueryObj);
		}
		catch (ValidationException | SecSignException ssx)
		{
			throw new ServiceException("Could not remove deleted sign conditions from the database", ssx);
		}
	}

	/**
	 * Returns all {@link EmailSignCon}s for the given orgId. Sorted ascending by their conditionIndex.
	 *
	 * @param orgId	the orgId for which the conditions shall be returned
	 * @return	a {@link List} of {@link EmailSignCon}s sorted by their conditionIndex, never null. If no conditions exist, an empty {@link List} is returned
	 * @throws SecSignException if an error occured while trying to query the database
	 */
	public List<EmailSignCon> getSortedConditions(
			@NotNull final Long orgId)
		throws SecSignException
	{
		Objects.requireNonNull(orgId, "Cannot get sorted list: orgId is null");

		final EmailSignCon							queryObj	= new EmailSignCon();
		queryObj.setOrgId(orgId);
		queryObj.setOrderBy("conditionIndex ASC");

		return this.signConDao.findMatching(queryObj);
	}

	/**
	 * Builds the default {@link EmailSignCon} for the given orgId from the server settings.
	 * 
	 * @param orgId	the orgId for the default condition
	 * @return	the default, or null if no default recipient name is configured
	 */
	@Nullable
	public EmailSignCon getDefaultCondition(Long orgId)
	{
		// Built from server settings on each call and never persisted. orgId is not checked and
		// may be null.
		final ServerSettings	settings		= this.sessionContext.getServerSettings();
		final String				defaultName	= settings.getDefaultSignConName();
		final boolean				pdfEsigPerm	= settings.isPdfEsigPermitted();

		if (StringUtils.isEmpty(defaultName))
			return null;

		final EmailSignCon		defaultCond	= new EmailSignCon();
		defaultCond.setOrgId(orgId);
		defaultCond.setRecipientName(defaultName);
		// The default always gets index 1.
		defaultCond.setConditionIndex(1);
		defaultCond.setSignFlags(String.valueOf(pdfEsigPerm ? 4 : 0));

		return defaultCond;
	}

    /**
     * Deletes all {@link EmailSignCon} objects that were created for the given orgId
     *
     * @param orgId	the orgId, may not be null
     * @return	the amount of deleted rows
     * @throws ServiceException 
     */
    public long deleteAllConditions(@NotNull final Long orgId) throws ServiceException
    {
        Objects.requireNonNull(orgId, "Cannot delete all EmailSignCon objects for null orgId");
        final EmailSignCon templ = new EmailSignCon();
        templ.setOrgId(orgId);

        try
        {
            return this.signConDao.deleteByExample(templ);
        }
        catch (SecSignException ssx)
        {
            throw new ServiceException("Could not delete EmailSignCon objects for orgId " + orgId, ssx);
        }
    }

}
