package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.EmailSignConHist;

/**
 * A service	class first and foremost to save data in {@link EmailSignConHist}.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class EmailSignConHistService
{

	@Injected
	private EmailSignConHistRepository historyDao;


	/**
	 * Transforms and returns an {@link EmailSignConHist} with the same values as the param.
	 * 
	 * @param con	the {@link EmailSignCon} to create the {@link EmailSignConHist} from, may not be null
	 * @return	the newly created {@link EmailSignConHist}, never null
	 */
	public EmailSignConHist toHistory(@NotNull final EmailSignCon con)
	{
		// Copies only id, org, recipient, index, flags and suffix. The history row points to its
		// source through emailSignConId.
		Objects.requireNonNull(con);
		final EmailSignConHist	yHist = new EmailSignConHist();

		yHist.setEmailSignConId(con.getId());
		yHist.setOrgId(con.getOrgId());
		yHist.setRecipientName(con.getRecipientName());
		yHist.setConditionIndex(con.getConditionIndex());
		yHist.setSignFlags(con.getSignFlags());
		// A null suffix is stored as "", so history cannot tell a null suffix from an empty one.
		yHist.setPdfFilenameSuffix((con.getPdfFilenameSuffix() == null) ? "" : con.getPdfFilenameSuffix());

		return yHist;
	}

	/**
	 * Transforms a {@link EmailSignCon} into a {@link EmailSignConHist} and saves it in the Repository.
	 * 
	 * @param emailSignCon	a not null {@link EmailSignCon}
	 * @throws SecSignException
	 */
	public void saveInHistory(@NotNull final EmailSignCon emailSignCon) throws SecSignException
	{
		Objects.requireNonNull(emailSignCon, "saveInHistory: emailSignCon must not be null");

		final EmailSignConHist	yShallowEmailSignConHist	= toHistory(emailSignCon);

		this.historyDao.insert(yShallowEmailSignConHist);
	}

	/**
	 * Transforms every {@link EmailSignCon} of the list into an {@link EmailSignConHist} and saves these in the Repository.
	 * 
	 * @param emailSignCons	a {@link List} of {@link EmailSignCon}s to be saved, may be null
	 * @throws SecSignException
	 */
	public void saveAllInHistory(@Nullable final List<EmailSignCon> emailSignCons) throws SecSignException
	{
		// A null list is a no-op. An empty list is still passed to insertAll.
		if (emailSignCons == null) return;
		// All elements are converted before insertAll, so a null element throws before anything is
		// inserted.
		List<EmailSignConHist> yShallowEmailSignConHists = emailSignCons.stream()
				.map(this::toHistory)
				.collect(Collectors.toList());

		historyDao.insertAll(yShallowEmailSignConHists);
	}

	/**
	 * Deletes every {@link EmailSignConHist} that was created for the given orgId.
	 * 
	 * @param orgId	the orgId, may not be null
	 * @return	the amount of deleted rows
	 * @throws ServiceException if the deletion fails
	 */
	public long deleteHistoryByOrgId(@NotNull final Long orgId) throws ServiceException
	{
		Objects.requireNonNull(orgId, "Cannot delete all EmailSignConHist objects for null orgId");
		final EmailSignConHist	yEsch	= new EmailSignConHist();
		yEsch.setOrgId(orgId);

		try
		{
			return this.historyDao.deleteByExample(yEsch);
		}
		catch (SecSignException e)
		{
			throw new ServiceException("Could not delete EmailSignConHist objects for orgId " + orgId, e);
		}
	}

}
